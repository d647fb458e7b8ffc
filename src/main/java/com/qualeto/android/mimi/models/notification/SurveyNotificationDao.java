/*
 * Stores survey notifications in survey_notification, one row per survey id, holding the whole
 * Survey serialised as JSON plus a message. findBySurveyId rebuilds the entity from that JSON, and
 * insert and deleteAll support NotificationDao's full replace.
 */
package com.qualeto.android.mimi.models.notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.notification.SurveyNotification;
import com.qualeto.android.mimi.models.entities.survey.Survey;

public class SurveyNotificationDao extends BaseDao {

    public SurveyNotificationDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Returns null when no row matches; with several matches only the first is used. The survey's
     * id comes back from inside the JSON, not from the survey_id column.
     */
    public SurveyNotification findBySurveyId(String surveyId) {
        SurveyNotification surveyNotification = null;
        Cursor cursor = db.rawQuery(getSql("SELECT * FROM ", "survey_notification", " WHERE ", "survey_id", " = ", DatabaseUtils.sqlEscapeString(String.valueOf(surveyId))), null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String surveyString = cursor.getString(cursor.getColumnIndex("survey"));
            Survey survey = fromJson(surveyString, Survey.class);
            surveyNotification = new SurveyNotification();
            surveyNotification.setSurvey(survey);
            surveyNotification.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        }
        AppUtils.closeCursor(cursor);
        return surveyNotification;
    }

    public void deleteAll() {
        db.delete("survey_notification", null, null);
    }

    public void insert(SurveyNotification surveyNotification) {
        db.insert("survey_notification", null, toContentValues(surveyNotification));
    }

    private ContentValues toContentValues(SurveyNotification surveyNotification) {
        ContentValues contentValues = new ContentValues();
        // survey_id repeats the id held inside the JSON, so the row can be looked up without
        // parsing it.
        contentValues.put("survey_id", surveyNotification.getSurvey().getId());
        contentValues.put("survey", toJson(surveyNotification.getSurvey()));
        contentValues.put("message", surveyNotification.getMessage());

        return contentValues;
    }

}
