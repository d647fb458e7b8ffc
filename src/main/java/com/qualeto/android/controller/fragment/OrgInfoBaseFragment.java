package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeto.android.controller.activity.OrgInfoActivity;
import com.qualeto.android.controller.manager.GroupListManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;

import java.util.Observable;
import java.util.Observer;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;

public abstract class OrgInfoBaseFragment extends RoboFragment implements Observer, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    private LoadingDialog progressDialog;

    protected GroupListManager groupListManager;

    protected ContextToast contextToast;
    protected EventManager eventManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (OrgInfoActivity) getActivity();
        groupListManager = ManagerCenter.getInstance().getGroupListManager();
        groupListManager.addObserver(this);
        eventManager = RoboGuice.getInjector(getActivity()).getInstance(EventManager.class);
        contextToast = RoboGuice.getInjector(getActivity()).getInstance(ContextToast.class);
        progressDialog = new LoadingDialog(mActivity);
        progressDialog.setOnShowListener(this);
        progressDialog.setOnDismissListener(this);
    }

    protected OrgInfoActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (OrgInfoActivity) activity;
        mActivity.updateActionBar();
    }

    @Override
    public void onDestroy() {
        groupListManager.deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    protected void setProgressBarIndeterminateVisibility(boolean b) {
        mActivity.setProgressBarIndeterminateVisibility(b);
    }

    public void showProgressDialog() {
        progressDialog.show();
    }

    public void hideProgressDialog() {
        progressDialog.dismiss();
    }

    @Override
    public void onShow(DialogInterface dialog) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    public abstract String getTitle();
    public boolean nextable() {
        return true;
    }

    public abstract String getNextText();
    public abstract void onNext();

    protected String getOrgTypeName(){
        return mActivity.getOrgType().getOrgTypeText(getResources());
    }
}
