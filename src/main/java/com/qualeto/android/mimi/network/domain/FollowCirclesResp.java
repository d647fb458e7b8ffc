/*
 * Holds circles as a list of lists, alongside a flat list of industry names, both exposed only
 * through getters.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCircle;

import java.util.List;

public class FollowCirclesResp {
    private List<List<MobileCircle>> circles;
    private List<String> industryNames;

    public List<String> getIndustryNames() {
        return industryNames;
    }

    public List<List<MobileCircle>> getCircles() {
        return circles;
    }
}
