/*
 * Holds category names next to a list of circle groups. No code here ties the two lists together,
 * so any pairing by index is left to the caller.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileRecommendedCircle;

import java.util.List;

/**
 * 推荐群响应
 *
 */
public class RecommendCirclesResp {
    // 分类名称
    private List<String> industryNames;
    // 二维列表，分组的推荐群
    private List<List<MobileRecommendedCircle>> circles;

    public List<String> getIndustryNames() {
        return industryNames;
    }

    public List<List<MobileRecommendedCircle>> getCircles() {
        return circles;
    }
}
