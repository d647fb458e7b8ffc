/*
 * Local circle states, converted from the server enum by constant name.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.mimi.model.domain.mobile.status.MobileCircleStatus;

public enum CircleStatus {
    NORMAL, //正常
    LOCKED, //锁定
    SPLITED; //拆分

    public static CircleStatus parseCircleStatus(MobileCircleStatus mobileCircleStatus) {
        // A name with no match throws IllegalArgumentException, and a null argument throws
        // NullPointerException.
        return valueOf(mobileCircleStatus.name());
    }

}
