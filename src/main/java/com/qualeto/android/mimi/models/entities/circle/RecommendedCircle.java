/*
 * Wraps a Circle with added and new flags for a recommendation, built from MobileRecommendedCircle
 * records. The single-record parse returns null when the record holds no circle, and the list
 * parse drops those nulls. The list parse returns a new list, which is empty when
 * AppUtils.isCollectionEmpty reports the input empty.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.mimi.model.domain.mobile.MobileRecommendedCircle;

import java.util.ArrayList;
import java.util.List;

public class RecommendedCircle {

    private Circle circle;

    private boolean isAdded;
    private boolean isNew;

    /**
     * The constructor is package-private, so outside this package instances come only from parse.
     */
    RecommendedCircle(Circle circle, boolean isAdded, boolean isNew) {
        this.circle = circle;
        this.isAdded = isAdded;
        this.isNew = isNew;
    }

    public Circle getCircle() {
        return circle;
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setIsAdded(boolean isAdded) {
        this.isAdded = isAdded;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public static RecommendedCircle parse(MobileRecommendedCircle mCircle) {
        // mCircle itself must be non-null, since only its circle is null-checked.
        if (mCircle.getCircle() == null) {
            return null;
        }
        return new RecommendedCircle(Circle.parseCircle(mCircle.getCircle()), mCircle.isAdded(), mCircle.isNew());
    }

    public static List<RecommendedCircle> parse(List<MobileRecommendedCircle> mCircles) {
        List<RecommendedCircle> recommendedCircles = new ArrayList<RecommendedCircle>();
        if (AppUtils.isCollectionEmpty(mCircles)) {
            return recommendedCircles;
        }
        for (MobileRecommendedCircle mCircle : mCircles) {
            RecommendedCircle recommendedCircle = RecommendedCircle.parse(mCircle);
            if (recommendedCircle != null) {
                recommendedCircles.add(recommendedCircle);
            }
        }
        return recommendedCircles;
    }
}
