/*
 * Caches surveys in an LruCache of 100 entries, falling back to SurveyDao on a miss and keeping
 * only non-null results. saveSurvey writes one survey and notifies both the feed module cache and
 * this cache's observers. saveSurveys writes a batch without notifying anyone.
 */
package com.qualeto.android.mimi.models.cache;

import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.dao.SurveyDao;
import com.qualeto.android.mimi.models.entities.survey.Survey;

import java.util.List;

public class SurveyCache extends ObservableCache {

    private LruCache<String, Survey> surveys;

    private SurveyDao surveyDao;

    public SurveyCache(SQLiteDatabase database) {
        surveys = new LruCache<String, Survey>(100);
        surveyDao = new SurveyDao(database);
    }

    public Survey getSurvey(String surveyId) {
        Survey survey = surveys.get(surveyId);
        if (survey == null) {
            survey = surveyDao.getSurvey(surveyId);
            if (survey != null)
                surveys.put(surveyId, survey);
        }
        return survey;
    }

    public void saveSurvey(Survey survey) {
        // The feed module cache's observers get an UPDATE with a null key before the survey is
        // stored; this cache's observers get the survey id afterwards.
        AppModels.getInstance().getFeedModuleCache().notifyObservers(ObservableCache.ChangeType.UPDATE, null);
        cacheSurvey(survey);
        surveyDao.saveSurvey(survey);
        notifyObservers(ObservableCache.ChangeType.UPDATE, survey.getId());

    }

    public void saveSurveys(List<Survey> surveyList) {
        for (Survey survey : surveyList) {
            cacheSurvey(survey);
        }
        surveyDao.saveAll(surveyList);
    }

    private void cacheSurvey(Survey survey) {
        Survey tempSurvey = getSurvey(survey.getId());
        if (tempSurvey == null || tempSurvey != survey)
            surveys.put(survey.getId(), survey);
    }
}
