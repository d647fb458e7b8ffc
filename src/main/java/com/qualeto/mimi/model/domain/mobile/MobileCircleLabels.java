/*
 * Represents a feed item that pairs a circle with its label strings and takes its feed id from
 * that circle.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.List;

/*** 圈子标签信息*/
public class MobileCircleLabels implements MobileFeed {

    private String id;
    private MobileCircle circle;
    private List<String> labels;

    MobileCircleLabels() {}

    public MobileCircleLabels(MobileCircle circle, List<String> labels) {
        // The id is copied from the circle during construction, so passing a null circle throws a
        // NullPointerException here.
        this.id = circle.getId();
        this.circle = circle;
        this.labels = labels;
    }

    @Override
    public String getId() {
        return id;
    }

    public MobileCircle getCircle() {
        return circle;
    }

    public List<String> getLabels() {
        return labels;
    }

    @Override
    public String toString() {
        return "MobileCircleLabels [id=" + id + ", circle=" + circle + ", labels" + labels + "]";
    }
}
