/*
 * Carries one load of circle feed items with time bounds, a count of new items and guidances keyed
 * by position. It also holds the circle itself with its lock info, school and company counts,
 * description, image, labels and participation status. Only description, image and participation
 * status have setters; the other fields can only be read here.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCircle;
import com.qualeto.mimi.model.domain.mobile.MobileCircleLockInfo;
import com.qualeto.mimi.model.domain.mobile.MobileFeed;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.status.MobileCircleParticipationStatus;

import java.util.List;
import java.util.Map;

public class MyCircleSecretsResp {
    private List<MobileFeed> secrets;
    /**
     * These bounds are Long wrappers, so either one can be null.
     */
    private Long minTime;
    private Long maxTime;
    private int numNewFeeds;
    /**
     * Maps each Integer position to a list of guidances, the same shape as in FeedResp.
     */
    private Map<Integer, List<MobileGuidance>> posToGuidances;
    private MobileCircle cirlce;
    /**
     * Both counts are primitive and default to 0 when never set.
     */
    private int schoolCount;
    private int companyCount;
    private MobileCircleLockInfo circleLockInfo;
    private String circleDescription;
    private String circleImage;
    private List<String> labels;
    /**
     * Readable and writable through the getter and setter below.
     */
    private MobileCircleParticipationStatus participationStatus;

    public int getCompanyCount() {
        return companyCount;
    }

    public int getSchoolCount() {
        return schoolCount;
    }

    public Map<Integer, List<MobileGuidance>> getPosToGuidances() {
        return posToGuidances;
    }

    public List<MobileFeed> getSecrets() {
        return secrets;
    }

    public Long getMinTime() {
        return minTime;
    }

    public Long getMaxTime() {
        return maxTime;
    }

    public int getNumNewFeeds() {
        return numNewFeeds;
    }

    public MobileCircle getCirlce() {
        return cirlce;
    }

    public String getCircleDescription() {
        return circleDescription;
    }

    public void setCircleDescription(String circleDescription) {
        this.circleDescription = circleDescription;
    }

    public MobileCircleLockInfo getCircleLockInfo() {
        return circleLockInfo;
    }

    public String getCircleImage() {
        return circleImage;
    }

    public void setCircleImage(String circleImage) {
        this.circleImage = circleImage;
    }

    public List<String> getLabels() {
        return labels;
    }

    public MobileCircleParticipationStatus getParticipationStatus() {
        return participationStatus;
    }

    public void setParticipationStatus(MobileCircleParticipationStatus participationStatus) {
        this.participationStatus = participationStatus;
    }
}
