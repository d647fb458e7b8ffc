package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileOrganizationV2;

import java.util.List;

/**
 * One page of circles in a category. Unlike most responses it has setters, so an instance can
 * change after it is built. Primitive fields default to 0 or false.
 */
public class CategoryCirclesResp {
    private List<MobileOrganizationV2> circles;
    private int totalCount;
    private boolean displayMore;
    private int page;

    public List<MobileOrganizationV2> getCircles() {
        return circles;
    }

    public void setCircles(List<MobileOrganizationV2> circles) {
        this.circles = circles;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isDisplayMore() {
        return displayMore;
    }

    public void setDisplayMore(boolean displayMore) {
        this.displayMore = displayMore;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
