/*
 * Base class for group-setup fragments that need a loading dialog, a toast helper, the event bus
 * and the circle API. All of these are built in onCreate, so showProgress and hideProgress must
 * not be called before it. Subclasses implement submit, which is invoked for the top-right
 * title-bar button.
 */
package com.qualeto.android.mimi.ui.group;

import android.os.Bundle;

import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.ui.ChatStateListener;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.mimi.util.ToastHelper;

/**
 * Fragment带progress的父类
 *
 */
public abstract class BaseLoadingFragment extends BaseFragment {
    protected EventBus eventBus;
    protected ToastHelper toaster;
    protected CircleApi circleManager;
    private LoadingDialog progressDialog;
    private ChatStateListener titleBar;

    protected ChatStateListener getTitleBar() {
        // The host activity is cast once and cached. Later calls return the same listener even
        // after the fragment is detached.
        if (titleBar == null) {
            titleBar = (ChatStateListener) getActivity();
        }
        return titleBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.eventBus = ((BaseMimiActivity) getActivity()).getEventBus();
        this.toaster = new ToastHelper(getActivity());
        progressDialog = new LoadingDialog(getActivity());
        circleManager = HandlerRegistry.getInstance().getCircleApi();
    }

    public void showProgress() {
        progressDialog.show();
    }

    public void hideProgress() {
        progressDialog.dismiss();
    }

    /**
     * 点击右上角的按钮
     */
    public abstract void submit();
}
