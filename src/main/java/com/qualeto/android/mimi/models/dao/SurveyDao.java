/*
 * Persists surveys in the survey table, storing the author organization and options as JSON text
 * and linking a circle by circle_id. Reads join survey with circle, so parseSurvey can build the
 * circle from the same row. saveSurvey tries an update first and inserts when no row matched.
 * saveAll wraps a batch of these in one transaction.
 */
package com.qualeto.android.mimi.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.CircleDao;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.models.entities.survey.SurveyOption;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class SurveyDao extends BaseDao {
    /**
     * The TypeReference keeps the generic List<SurveyOption> type so the options JSON is read back
     * as a typed list.
     */
    private static final TypeReference<List<SurveyOption>> optionListType = new TypeReference<List<SurveyOption>>() {};

    public SurveyDao(SQLiteDatabase db) {
        super(db);
    }
    
    public Survey parseSurvey(Cursor c) {
        Survey survey = new Survey();
        survey.setId(c.getString(c.getColumnIndex("survey_id")));
        survey.setContent(c.getString(c.getColumnIndex("content")));

        // A null or empty circle id leaves the survey's circle unset.
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("circle_id")))) {
            survey.setCircle(CircleDao.parse(c));
        }
        // Both JSON columns go through BaseDao, so unreadable JSON results in a null field rather
        // than an exception.
        survey.setAuthorOrg(fromJson(c.getString(c.getColumnIndex("author_org")), Circle.class));
        survey.setOptions(fromJson(c.getString(c.getColumnIndex("options")), optionListType));

        return survey;
    }

    public void insertSurvey(Survey survey) {
        db.insert("survey", null, toValues(survey));
    }
    
    public void saveSurvey(Survey survey) {
        int updateResult = db.update("survey", toValues(survey), "survey_id = ?", new String[] { survey.getId() });
        // Zero updated rows means no survey with this id exists yet, so it is inserted.
        if (updateResult == 0) {
            insertSurvey(survey);
        }
    }
    
    public void saveAll(List<Survey> surveys) {
        db.beginTransaction();
        try {
            for (Survey survey : surveys) {
                saveSurvey(survey);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    public Survey getSurvey(String surveyId) {
        Cursor cur = querySurveyById(surveyId);
        Survey survey;
        // Moves to the first row before the count check; with zero rows the method returns null.
        cur.moveToFirst();
        if (cur.getCount() != 0) {
            survey = parseSurvey(cur);
        } else {
            survey = null;
        }
        AppUtils.closeCursor(cur);
        return survey;
    }
    
    private Cursor querySurveyById(String surveyId) {
        StringBuffer sql = new StringBuffer("SELECT * FROM survey s")
            .append(" LEFT JOIN circle c ON s.circle_id = c.circle_id")
            .append(" WHERE s.survey_id = ?");
        return db.rawQuery(sql.toString(), new String[] { surveyId });
    }
    
    private ContentValues toValues(Survey survey) {
        ContentValues values = new ContentValues();
        values.put("survey_id", survey.getId());
        values.put("content", survey.getContent());
        values.put("author_org", toJson(survey.getAuthorOrg()));
        values.put("options", toJson(survey.getOptions()));
        // When there is no circle, circle_id is left out, so an update keeps whatever circle_id
        // the row already had.
        if (survey.getCircle() != null) {
            values.put("circle_id", survey.getCircle().getId());
        }
        return values;
    }
}
