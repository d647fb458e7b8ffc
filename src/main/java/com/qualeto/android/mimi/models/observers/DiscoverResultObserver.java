/*
 * Sorts DiscoverResultData by status code into three abstract callbacks that every subclass must
 * implement: -1 goes to onDiscoverError, 0 to onDiscoverSuccess, and any other code to
 * onDiscoverFailed.
 */
package com.qualeto.android.mimi.models.observers;

import com.qualeto.android.mimi.models.entities.discover.DiscoverResultData;

import java.util.Observable;
import java.util.Observer;

public abstract class DiscoverResultObserver implements Observer {

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        // The instanceof check drops notifications with other payload types, including null,
        // without calling anything.
        if (data instanceof DiscoverResultData) {
            DiscoverResultData discoverResultData = (DiscoverResultData) data;
            if (discoverResultData.getStatusCode() == -1) {
                onDiscoverError(discoverResultData);
            } else if (discoverResultData.getStatusCode() == 0) {
                onDiscoverSuccess(discoverResultData);
            } else {
                onDiscoverFailed(discoverResultData);
            }

        }
    }
    
    protected abstract void onDiscoverError(DiscoverResultData result);

    protected abstract void onDiscoverSuccess(DiscoverResultData result);
    
    protected abstract void onDiscoverFailed(DiscoverResultData result);
    
}
