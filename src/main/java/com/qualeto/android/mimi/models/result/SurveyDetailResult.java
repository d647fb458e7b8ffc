/*
 * Adds one survey to the base result; the survey is null until setSurvey runs.
 */
package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.survey.Survey;

public class SurveyDetailResult extends ApiResult {
    private Survey survey;

    public SurveyDetailResult(int code, String message) {
        super(code, message);
    }

    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }
}
