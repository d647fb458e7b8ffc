package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCircle;

import java.util.List;

/**
 * Circles matching a search, null if never filled.
 */
public class CircleSearchResp {
    private List<MobileCircle> circles;

    public List<MobileCircle> getCircles() {
        return circles;
    }
}
