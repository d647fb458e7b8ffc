/*
 * Holds one boolean setting flag, which is false unless assigned.
 */
package com.qualeto.android.mimi.network.domain;

public class NotifyGroupApplicationSettingResp {
    private boolean notifyGroupChatApplication;

    public boolean isNotifyGroupChatApplication() {
        return notifyGroupChatApplication;
    }
}
