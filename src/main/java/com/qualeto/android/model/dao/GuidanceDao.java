/*
 * Keeps guidance items in one flat table, with each row tagged with the display position of the
 * Guidance group it came from, and rebuilds that grouping on read.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.qualeto.android.model.domain.Guidance;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;

import java.util.ArrayList;
import java.util.List;

public class GuidanceDao extends AbsDao {

	private static final String TABLE = "guidance";

	/**
	 * Id
	 */
	private static final String COL_GUIDANCE_ID = "guidance_id";

	/**
	 * 内容
	 */
	private static final String COL_CONTENT = "content";

	/**
	 * 图片
	 */
	private static final String COL_IMAGE_URL = "image_url";

	/**
	 * @see Guidance#getDisplayPosition()
	 */
	private static final String COL_DISPLAY_POSITION = "display_position";

	public void update(List<Guidance> gs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The table is cleared before the transaction, so update replaces every stored guidance
		// with the given groups.
		db.delete(TABLE, null, null);

		db.beginTransaction();
		try {
			for (Guidance g : gs) {
				for (MobileGuidance mg : g.getGuidances()) {
					ContentValues values = new ContentValues();
					values.put(COL_GUIDANCE_ID, mg.getId());
					values.put(COL_CONTENT, mg.getContent());
					values.put(COL_IMAGE_URL, mg.getImageUrl());
					// Each MobileGuidance takes its parent group's display position; that column
					// alone regroups them in getAll.
					values.put(COL_DISPLAY_POSITION, g.getDisplayPosition());

					db.insert(TABLE, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

	// display position -> guidances at that position
	public SparseArray<List<MobileGuidance>> getAll() {
		SparseArray<List<MobileGuidance>> gs = new SparseArray<List<MobileGuidance>>();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ");
		sql.append(TABLE);

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		cursor = db.rawQuery(sql.toString(), null);

		while (cursor.moveToNext()) {
			MobileGuidance guidance = new MobileGuidance(cursor.getString(cursor
					.getColumnIndex(COL_GUIDANCE_ID)), cursor.getString(cursor
					.getColumnIndex(COL_CONTENT)), cursor.getString(cursor
					.getColumnIndex(COL_IMAGE_URL)));

			int displayPosition = cursor.getInt(cursor
					.getColumnIndex(COL_DISPLAY_POSITION));

			// Rows at positions 2, 0, 2 end as key 0 with one item and key 2 with two items, in
			// row order. SparseArray.append acts as put when a key is smaller than the largest so
			// far, so keys stay sorted.
			List<MobileGuidance> guidancesTemp = gs.get(displayPosition);

			if (guidancesTemp == null) {
				guidancesTemp = new ArrayList<MobileGuidance>();
				gs.append(displayPosition, guidancesTemp);
			}
			guidancesTemp.add(guidance);
		}
		close();

		return gs;
	}
}
