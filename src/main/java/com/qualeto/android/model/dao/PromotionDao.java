/*
 * Keeps a local cache of promotions in the "promotion" table: update replaces the whole table with
 * a given list, and getAll rebuilds MobilePromotion objects from every stored row. Image fields
 * are stored as JSON text through the inherited toJson and fromJson, and boolean fields as the
 * integers 1 and 0. Both public methods get their database from the inherited dbHelper and call
 * the inherited close() when they finish.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.mimi.model.domain.mobile.MobileImage;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

import java.util.ArrayList;
import java.util.List;

public class PromotionDao extends AbsDao {

    private static final String TABLE = "promotion";
    private static final String COL_PROMOTION_ID = "promotion_id";
    private static final String COL_SHARE_CONTENT = "share_content";
    private static final String COL_CONTENT = "content";
    private static final String COL_IMAGE = "image";
    private static final String COL_SHARE_IMAGE = "share_image";
    private static final String COL_REASON = "reason";
    private static final String COL_DISPLAY_POSITION = "display_position";
    private static final String COL_SHAREABLE = "shareable";
    private static final String COL_URL = "url";
    private static final String COL_OPEN_INTERIOR = "open_interior";
    private static final String COL_SHARE_PATH = "share_path";

    /**
     * Replaces all stored promotions with the given list; an empty list leaves the table empty.
     */
    public void update(List<MobilePromotion> promotions) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // Every existing row is removed first, so promotions missing from the new list do not
        // survive.
        db.delete(TABLE, null, null);

        // The inserts are grouped in one transaction that is marked successful only after the loop
        // finishes without an exception.
        db.beginTransaction();
        try {
            for (MobilePromotion p : promotions) {
                ContentValues values = new ContentValues();
                values.put(COL_PROMOTION_ID, p.getId());
                values.put(COL_SHARE_CONTENT, p.getShareContent());
                values.put(COL_CONTENT, p.getContent());
                values.put(COL_REASON, p.getReason());
                values.put(COL_DISPLAY_POSITION, p.getDisplayPosition());
                values.put(COL_URL, p.getUrl());
                values.put(COL_OPEN_INTERIOR, p.isOpenInterior() ? 1 : 0);
                values.put(COL_SHARE_PATH, p.getSharePath());
                // Image objects are written as JSON strings and read back with fromJson as
                // MobileImage in getAll, so both sides must agree on that type.
                values.put(COL_IMAGE, this.toJson(p.getImage()));
                values.put(COL_SHARE_IMAGE, this.toJson(p.getShareImage()));
                values.put(COL_SHAREABLE, p.isShareable() ? 1 : 0);
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            this.close();
        }
    }

    /**
     * Returns one promotion per stored row, or an empty list when the table has no rows.
     */
    public List<MobilePromotion> getAll() {
        List<MobilePromotion> promotions = new ArrayList<MobilePromotion>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(TABLE);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        this.cursor = db.rawQuery(sql.toString(), null);

        while (this.cursor.moveToNext()) {
            // Arguments follow the constructor's parameter order, which is not the order the
            // columns are written in update: content comes before share content here.
            MobilePromotion p = new MobilePromotion(
                    cursor.getString(cursor.getColumnIndex(COL_PROMOTION_ID)),
                    cursor.getString(cursor.getColumnIndex(COL_CONTENT)),
                    cursor.getString(cursor.getColumnIndex(COL_SHARE_CONTENT)),
                    this.fromJson(cursor.getString(cursor.getColumnIndex(COL_IMAGE)), MobileImage.class),
                    this.fromJson(cursor.getString(cursor.getColumnIndex(COL_SHARE_IMAGE)), MobileImage.class),
                    cursor.getString(cursor.getColumnIndex(COL_REASON)),
                    cursor.getInt(cursor.getColumnIndex(COL_DISPLAY_POSITION)),
                    cursor.getString(cursor.getColumnIndex(COL_URL)),
                    cursor.getInt(cursor.getColumnIndex(COL_OPEN_INTERIOR)) == 1,
                    cursor.getString(cursor.getColumnIndex(COL_SHARE_PATH)),
                    cursor.getInt(cursor.getColumnIndex(COL_SHAREABLE)) == 1);
            promotions.add(p);
        }
        this.close();
        return promotions;

    }
}
