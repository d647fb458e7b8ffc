/*
 * Persists secret notifications in secret_notification, keyed by secret id, with like, comment and
 * reply counts and the login scoped user stored as JSON. A read joins the secret row and its
 * circle so that SecretDao.fromCursor can rebuild the secret from the same cursor. update and
 * insert share toContentValues, and deleteAll supports NotificationDao's full replace.
 */
package com.qualeto.android.mimi.models.notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.secret.SecretDao;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.notification.SecretNotification;

public class SecretNotificationDao extends BaseDao {

    public SecretNotificationDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Because of the INNER JOIN, a notification is found only when its secret row exists. The LEFT
     * JOIN keeps the secret even when its circle row is absent, and the circle columns are then
     * null.
     */
    public SecretNotification findBySecretId(String secretId) {
        String whereClause = getSql(" WHERE ", "sn.secret_id", " = ", DatabaseUtils.sqlEscapeString(String.valueOf(secretId)));
        Cursor cursor = db.rawQuery(getSql("SELECT * FROM ", "secret_notification", " sn INNER JOIN ", "secret", " s ON ", "sn.secret_id", " = ", "s.secret_id", " LEFT JOIN ", "circle", " c ON ", "s.circle_id", " = ", "c.circle_id", whereClause), null);
        cursor.moveToFirst();
        // The counts and the scoped user come from secret_notification columns. The rest of the
        // joined row is left for SecretDao.fromCursor to read.
        int numAboutLike = cursor.getInt(cursor.getColumnIndex("num_about_like"));
        int numAboutComment = cursor.getInt(cursor.getColumnIndex("num_about_comment"));
        int numAboutReply = cursor.getInt(cursor.getColumnIndex("num_about_reply"));
        String loginScopedUser = cursor.getString(cursor.getColumnIndex("login_scoped_user"));

        SecretNotification secretNotification = new SecretNotification();
        secretNotification.setSecret(SecretDao.fromCursor(cursor));
        secretNotification.setNumAboutLike(numAboutLike);
        secretNotification.setNumAboutComment(numAboutComment);
        secretNotification.setNumAboutReply(numAboutReply);
        // Decodes the JSON written by toJson in toContentValues below.
        secretNotification.setLoginScopedUser(fromJson(loginScopedUser, ScopedUser.class));

        AppUtils.closeCursor(cursor);
        return secretNotification;
    }

    /**
     * Rewrites every column of the row whose secret_id equals the notification's secret id. The id
     * is escaped and inlined rather than bound, and nothing changes when no row matches.
     */
    public void update(SecretNotification secretNotification) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("secret_id").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(secretNotification.getSecret().getId())));
        db.update("secret_notification", toContentValues(secretNotification), whereClause.toString(), null);
    }

    public void insert(SecretNotification secretNotification) {
        db.insert("secret_notification", null, toContentValues(secretNotification));
    }

    /**
     * Takes its secret id from the nested Secret, so getSecret() must be non-null here, in insert
     * and in update.
     */
    public static ContentValues toContentValues(SecretNotification secretNotification) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("secret_id", secretNotification.getSecret().getId());
        contentValues.put("num_about_like", secretNotification.getNumAboutLike());
        contentValues.put("num_about_comment", secretNotification.getNumAboutComment());
        contentValues.put("num_about_reply", secretNotification.getNumAboutReply());
        contentValues.put("login_scoped_user", toJson(secretNotification.getLoginScopedUser()));
        return contentValues;
    }

    /**
     * Passing a null where clause removes every row in the table.
     */
    public void deleteAll() {
        db.delete("secret_notification", null, null);
    }
}
