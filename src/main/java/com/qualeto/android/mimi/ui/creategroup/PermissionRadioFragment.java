/*
 * Template for single-choice permission screens. Subclasses supply the title, the options, the
 * starting position and the dialog text, and may replace the click handling. onCreateView sets the
 * host's title and fills the radio group. A click either runs the subclass's listener or, by
 * default, opens a confirmation dialog whose positive action comes from getConfirmListener.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.ExtentedRadioGroup;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;

import java.util.List;

public abstract class PermissionRadioFragment extends BaseFragment {

    protected ExtentedRadioGroup radioGroup;
    private EventBus eventBus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires a BaseMimiActivity host; the bus is passed on to the themed dialog
        // builder.
        eventBus = ((BaseMimiActivity) getActivity()).getEventBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_group_for_permission_item_gender_and_org, null);
        ((BaseMimiActivity) getActivity()).setTitle(getPermissionTitle());
        radioGroup = (ExtentedRadioGroup) view.findViewById(R.id.permission_items_group);
        ExtentedRadioGroup.OnClickChangeListener listener = getRadioListener();
        // A null listener from the subclass selects the default behaviour, which confirms each
        // click with a dialog.
        if (listener == null) {
            listener = new ExtentedRadioGroup.OnClickChangeListener() {
                @Override
                public void onClickChanged(CreateGroupRadio radio, int pos) {
                    showConfirmDialog();
                }
            };
        }
        radioGroup.setRadios(getRadioOptions(), getDefaultPosition(), listener);
        return view;
    }

    protected void showConfirmDialog() {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(getActivity(), getResources().getDisplayMetrics(), eventBus);
        builder.setMessage(getDialogMessage());
        // With the default null listener, the confirm button runs no extra action; a subclass that
        // needs one overrides getConfirmListener.
        builder.setPositiveButton(R.string.confirm, getConfirmListener());
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * The first option is selected unless a subclass overrides this.
     */
    protected int getDefaultPosition() {
        return 0;
    }

    protected ExtentedRadioGroup.OnClickChangeListener getRadioListener() {
        return null;
    }

    protected DialogInterface.OnClickListener getConfirmListener() {
        return null;
    }

    protected abstract String getPermissionTitle();

    protected abstract List<String> getRadioOptions();

    protected abstract CharSequence getDialogMessage();
}
