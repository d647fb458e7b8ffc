/*
 * Carries one page of feed results: a page mark, guidance entries keyed by integer position,
 * promotions and lock information. No code here assigns the fields, so each getter returns the
 * stored value, or Java's default when nothing was stored.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCircleLockInfo;
import com.qualeto.mimi.model.domain.mobile.MobileFeed;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

import java.util.List;
import java.util.Map;

public class FeedResp {
    private List<MobileFeed> feeds;
    private String pageMark;
    /**
     * These Boolean wrappers and the Integer numHide can be null, unlike the primitive numNewFeeds
     * and allData, which default to 0 and false.
     */
    private Boolean buildingFeed;
    private Boolean smallCircle;
    private Integer numHide;
    private int numNewFeeds;
    /**
     * Each Integer position maps to a list of guidances for that position.
     */
    private Map<Integer, List<MobileGuidance>> posToGuidances;
    private List<MobilePromotion> promotions;
    private boolean allData;
    private MobileCircleLockInfo organizationLockInfo;

    public List<MobileFeed> getFeeds() {
        return feeds;
    }

    public String getPageMark() {
        return pageMark;
    }

    public Boolean getBuildingFeed() {
        return buildingFeed;
    }

    public Boolean getSmallCircle() {
        return smallCircle;
    }

    public Integer getNumHide() {
        return numHide;
    }

    public int getNumNewFeeds() {
        return numNewFeeds;
    }

    public Map<Integer, List<MobileGuidance>> getPosToGuidances() {
        return posToGuidances;
    }

    public List<MobilePromotion> getPromotions() {
        return promotions;
    }

    public boolean isAllData() {
        return allData;
    }

    public MobileCircleLockInfo getOrganizationLockInfo() {
        return organizationLockInfo;
    }
}
