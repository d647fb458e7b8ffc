/*
 * Wraps one survey; getSurvey returns null if the field was never filled.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileSurvey;

/**
 * 问卷详情响应
 *
 */
public class SurveyDetailResp {
    private MobileSurvey survey;

    public MobileSurvey getSurvey() {
        return survey;
    }
}
