package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileSurvey;

/**
 * Wraps the created survey, which is null if never filled.
 */
public class CreateSurveyResp {
    private MobileSurvey survey;

    public MobileSurvey getSurvey() {
        return survey;
    }
}
