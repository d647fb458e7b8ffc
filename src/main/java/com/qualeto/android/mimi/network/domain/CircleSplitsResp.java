package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCircle;

import java.util.List;

/**
 * Circle list, null if never filled.
 */
public class CircleSplitsResp {
    private List<MobileCircle> circles;

    public List<MobileCircle> getCircles() {
        return circles;
    }
}
