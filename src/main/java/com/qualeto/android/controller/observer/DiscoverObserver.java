/*
 * Routes discover-screen load results along two axes. The Result status code picks the phase: -1
 * is start, 0 is success, and anything else is error. The request type in the DiscoverResultData
 * picks the feed: TOPIC_LIST, ORG_SQUARE_FEED, or any other type, which is treated as secrets.
 * That gives nine empty hooks for subclasses to override. Payloads that are not a Result are
 * ignored.
 */
package com.qualeto.android.controller.observer;

import com.qualeto.android.model.domain.DiscoverRequestType;
import com.qualeto.android.model.domain.DiscoverResultData;
import com.qualeto.android.model.domain.Result;

import java.util.Observable;
import java.util.Observer;

/**
 * 发现Observer
 */

public class DiscoverObserver implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof Result) {
            Result resultObj = (Result) data;
            // The request type is read in every branch, so even start and error results must carry
            // a non-null DiscoverResultData, or this throws.
            DiscoverResultData discoverResultData = (DiscoverResultData) resultObj.getData();
            if (resultObj.getStatusCode() == -1) {
                if (discoverResultData.getRequestType() == DiscoverRequestType.TOPIC_LIST) {
                    onLoadTopicsStart(resultObj);
                } else if (discoverResultData.getRequestType() == DiscoverRequestType.ORG_SQUARE_FEED){
                    onLoadOrgRoamSecretsStart(resultObj);
                } else {
                    // Any request type other than the two tested above, including a new one, lands
                    // in the secrets hooks.
                    onLoadSecretsStart(resultObj);
                }
            } else if (resultObj.getStatusCode() == 0) {
                if (discoverResultData.getRequestType() == DiscoverRequestType.TOPIC_LIST) {
                    onLoadTopicsSuccess(resultObj);
                } else if (discoverResultData.getRequestType() == DiscoverRequestType.ORG_SQUARE_FEED) {
                    onLoadOrgRoamSecretsSuccess(resultObj);
                }else {
                    onLoadSecretsSuccess(resultObj);
                }
            } else {
                if (discoverResultData.getRequestType() == DiscoverRequestType.TOPIC_LIST) {
                    onLoadTopicsError(resultObj);
                }  else if (discoverResultData.getRequestType() == DiscoverRequestType.ORG_SQUARE_FEED) {
                    onLoadOrgRoamSecretsError(resultObj);
                }  else {
                    onLoadSecretsError(resultObj);
                }
            }
        }
    }

    protected void onLoadTopicsStart(Result result) {

    }

    protected void onLoadTopicsSuccess(Result result) {

    }

    protected void onLoadTopicsError(Result result) {

    }

    protected void onLoadSecretsStart(Result result) {

    }

    protected void onLoadSecretsSuccess(Result result) {

    }

    protected void onLoadSecretsError(Result result) {

    }

    protected void onLoadOrgRoamSecretsStart(Result result) {

    }

    protected void onLoadOrgRoamSecretsSuccess(Result result) {

    }

    protected void onLoadOrgRoamSecretsError(Result result) {

    }
}
