/*
 * Wraps the survey returned after voting; getSurvey returns null if unfilled.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileSurvey;

/**
 * 问卷投票响应
 *
 */
public class SurveyVoteResp {
    private MobileSurvey survey;

    public MobileSurvey getSurvey() {
        return survey;
    }
}
