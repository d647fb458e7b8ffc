/*
 * Wraps app update info; the getter name getAppUpdateInfo differs from the field name
 * mobileAppUpdateInfo.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileAppUpdateInfo;

/**
 * 应用更新检查响应
 *
 */
public class UpdateCheckResp {
    private MobileAppUpdateInfo mobileAppUpdateInfo;

    public MobileAppUpdateInfo getAppUpdateInfo() {
        return mobileAppUpdateInfo;
    }
}
