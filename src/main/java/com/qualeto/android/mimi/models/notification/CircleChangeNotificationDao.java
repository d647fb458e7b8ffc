/*
 * Stores and loads circle change notifications in the circle_change_notification table, one row
 * per circle id, with the list of messages kept as a JSON string. NotificationDao drives it:
 * findByCircleId rebuilds the entity when an index row points at a circle change, and insert
 * writes the detail row during a full replace.
 */
package com.qualeto.android.mimi.models.notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.notification.CircleChangeNotification;

import java.util.List;

public class CircleChangeNotificationDao extends BaseDao {

    public CircleChangeNotificationDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Returns null when no row matches the escaped circle id; if several rows match, only the
     * first is read. The circle id set on the result is the argument itself, not a value read from
     * the column.
     */
    public CircleChangeNotification findByCircleId(String circleId) {
        CircleChangeNotification circleChangeNotification = null;
        Cursor cursor = db.rawQuery(getSql("SELECT * FROM ", "circle_change_notification", " WHERE ", "circle_id", " = ", DatabaseUtils.sqlEscapeString(String.valueOf(circleId))), null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String messages = cursor.getString(cursor.getColumnIndex("messages"));
            circleChangeNotification = new CircleChangeNotification();
            circleChangeNotification.setCircleId(circleId);
            // The anonymous TypeReference keeps the generic element type, so the stored JSON array
            // comes back as a List<String> and not as a raw list.
            circleChangeNotification.setMessages(fromJson(messages, new TypeReference<List<String>>() {
            }));
        }
        AppUtils.closeCursor(cursor);
        return circleChangeNotification;
    }

    public void insert(CircleChangeNotification circleChangeNotification) {
        ContentValues contentValues = toContentValues(circleChangeNotification);
        db.insert("circle_change_notification", null, contentValues);
    }

    public ContentValues toContentValues(CircleChangeNotification circleChangeNotification) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("circle_id", circleChangeNotification.getCircleId());
        // Messages go through the shared BaseDao JSON helper, the counterpart of the fromJson call
        // in findByCircleId.
        contentValues.put("messages", toJson(circleChangeNotification.getMessages()));

        return contentValues;
    }
}
