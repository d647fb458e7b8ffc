package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCircleCategory;

import java.util.List;

/**
 * Circle categories. totalCount is primitive, so it reads 0 if never filled.
 */
public class CategoriesResp {
    private List<MobileCircleCategory> categories;
    private int totalCount;

    public List<MobileCircleCategory> getCategories() {
        return categories;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
