/*
 * Lists a user's possible relations to a circle and maps the server status enum onto them by
 * constant name.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.mimi.model.domain.mobile.status.MobileCircleParticipationStatus;

public enum CircleParticipationStatus {
    CAN_JOIN, //可以加入
    CAN_SUBSCRIBE, //可关注
    JOINED, //已加入
    SUBSCRIBED, //已关注
    SET;    //已设置

    public static CircleParticipationStatus parse(MobileCircleParticipationStatus mobileCircleCircleParticipationStatus){
        // The server constant's name must match one here exactly, or valueOf throws
        // IllegalArgumentException. A null argument throws NullPointerException.
        return valueOf(mobileCircleCircleParticipationStatus.name());
    }
}
