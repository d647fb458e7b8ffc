/*
 * Wraps the system notification list; getSysNotifications returns the stored list itself, or null
 * when it was never set.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;

import java.util.List;

/**
 * 系统通知列表响应
 *
 */
public class SysNotificationsResp {
    private List<MobileSysNotification> sysNotifications;

    public List<MobileSysNotification> getSysNotifications() {
        return sysNotifications;
    }
}
