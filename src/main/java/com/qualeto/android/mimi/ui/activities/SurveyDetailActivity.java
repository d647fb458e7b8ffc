/*
 * Shows a single survey in a SurveyCardView, sends votes for it, and rebinds the card whenever a
 * newer copy of the survey arrives from the event bus. The survey passed in the intent is bound at
 * once, and then loadSurvey asks for a fresh copy. SurveyResult and SurveyDetailResult events both
 * replace the stored survey and rebind it with the same feed type.
 */
package com.qualeto.android.mimi.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.models.result.SurveyDetailResult;
import com.qualeto.android.mimi.models.result.SurveyResult;
import com.qualeto.android.mimi.ui.widgets.feed.SurveyCardView;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ToastHelper;

public class SurveyDetailActivity extends BaseMimiActivity {
    private FeedType feedType;
    private Survey survey;

    private SurveyCardView surveyCard;

    public static void startSurvey(Context context, Survey survey) {
        startSurveyWithFeed(context, survey, FeedType.ALL);
    }

    /**
     * A null feedType is stored as FeedType.ALL, so the extra is never null when the screen is
     * started this way.
     */
    public static void startSurveyWithFeed(Context context, Survey survey, FeedType feedType) {
        Intent intent = new Intent(context, SurveyDetailActivity.class);
        intent.putExtra("survey", survey);
        intent.putExtra("feedType", feedType == null ? FeedType.ALL : feedType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_detail);
        EventBusUtils.ensureRegistered(this);

        survey = (Survey) getIntent().getSerializableExtra("survey");
        feedType = (FeedType) getIntent().getSerializableExtra("feedType");
        // Without a survey the screen shows a toast and closes before any view is bound. The event
        // bus registration above is still undone in onDestroy.
        if (survey == null) {
            ToastHelper.showResText(this, R.string.toast_survey_data_error, Toast.LENGTH_LONG);
            finish();
            return;
        }

        surveyCard = (SurveyCardView) findViewById(R.id.survey_card);
        surveyCard.setOnSurveyCardClickListener(new SurveyCardView.OnSurveyCardClickListener(this) {
            @Override
            protected void onOptionClick(String answer) {
                // The vote is sent with the cached feed module for this screen's feed type, which
                // is looked up again on each click.
                FeedModule feed = appContainer.getFeedModuleCache().getFeedModule(SurveyDetailActivity.this.feedType, null);
                HandlerRegistry
                        .getInstance()
                        .getSurveyApi()
                        .vote(SurveyDetailActivity.this, answer, feed);
            }
        });

        surveyCard.bind(survey, feedType);

        // This runs after the first bind, so the survey passed in stays visible until a fresh copy
        // arrives.
        HandlerRegistry.getInstance().getSurveyApi().loadSurvey(this, survey.getId());
    }

    public void onEventMainThread(SurveyResult result) {
        if (!result.isSuccess()) {
            if (TextUtils.isEmpty(result.getMessage())) {
                toastHelper.showResText(R.string.toast_survey_load_error, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
        } else {
            survey = result.getSurvey();
            surveyCard.bind(survey, feedType);
        }
    }

    /**
     * A failed result here is ignored silently, whereas a failed SurveyResult shows a toast.
     */
    public void onEventMainThread(SurveyDetailResult result) {
        if (result.isSuccess()) {
            survey = result.getSurvey();
            surveyCard.bind(survey, feedType);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregisterIfRegistered(this);
    }
}
