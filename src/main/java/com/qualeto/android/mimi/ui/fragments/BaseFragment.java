/*
 * Base for the app's fragments. onCreate fills the shared fields that subclasses use: the app
 * model singleton, the user service, display metrics and the input method manager. getEventBus
 * looks up the host activity's event bus.
 */
package com.qualeto.android.mimi.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;

public class BaseFragment extends Fragment {
	protected DisplayMetrics displayMetrics;
    protected InputMethodManager inputMethodManager;
    protected AppModels mimiModel;
    protected UserService userService;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs an attached activity, since the input method manager is fetched through
        // getActivity().
        mimiModel = AppModels.getInstance();
        userService = AppModels.getInstance().getUserService();
        displayMetrics = getResources().getDisplayMetrics();
        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }
	
    @Override
    public void onResume() {
        super.onResume();
    }

    protected EventBus getEventBus() {
        // With no host, or a host that is not a BaseMimiActivity, each call returns a new EventBus
        // that no other component holds.
        if ((getActivity() == null) || !(getActivity() instanceof BaseMimiActivity)) {
            return new EventBus();
        }
        return ((BaseMimiActivity) getActivity()).getEventBus();
    }
}
