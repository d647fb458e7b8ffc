/*
 * Keeps a local SQLite table of circles keyed by circle id. It inserts only circles whose id is
 * not in the table yet and rebuilds the right Circle subclass from a row using the stored type
 * name. save() gathers circles from the secret feeds of a FeedModule in the app's feed cache, and
 * saveCircles() takes a ready list. Each runs its checks and inserts in a single transaction.
 */
package com.qualeto.android.mimi.models.entities.circle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class CircleDao extends BaseDao{

    private static final String TABLE = "circle";

    private static final String COL_CIRCLE_ID = "circle_id";

    private static final String COL_CIRCLE_NAME = "circle_name";

    private static final String COL_CIRCLE_TYPE = "circle_type";

    /**
     * Only organization rows fill this column. getValues leaves it unset for crowds and
     * categories.
     */
    private static final String COL_ORG_TYPE = "org_type";

    private static final String COL_CIRCLE_STATUS = "circle_status";

    public CircleDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Reads the row the cursor is already on, so the caller must move the cursor first. A type
     * string that matches no CircleType throws IllegalArgumentException. An ORGANIZATION row also
     * needs valid org type and status names. CIRCLE rows reach the default branch, which logs and
     * returns null.
     */
    public static Circle parse(Cursor cursor) {
        Circle circle;
        String circleId = cursor.getString(cursor.getColumnIndex(COL_CIRCLE_ID));
        String circleName = cursor.getString(cursor.getColumnIndex(COL_CIRCLE_NAME));
        Circle.CircleType circleType = Circle.CircleType.valueOf(cursor.getString(cursor.getColumnIndex(COL_CIRCLE_TYPE)));
        switch (circleType) {
            case ORGANIZATION:
                OrganizationType orgType = OrganizationType.valueOf(cursor.getString(cursor.getColumnIndex(COL_ORG_TYPE)));
                CircleStatus circleStatus = CircleStatus.valueOf(cursor.getString(cursor.getColumnIndex(COL_CIRCLE_STATUS)));
                circle = new OrganizationV2(circleId, circleName, orgType, circleStatus);
                break;
            case CROWD:
                circle = new Crowd(circleId, circleName);
                break;
            case CIRCLE_CATEGORY:
                circle = new CircleCategory(circleId, circleName);
                break;
            default:
                circle = null;
                logger.error("Unsupport circle type:" + circleType);
                break;
        }
        return circle;
    }

    //保存模块中秘密帖子所属的、表中尚未存在的圈子
    public void save(FeedModule module){
        // The feed list comes from the shared cache at call time, so only feeds cached for this
        // module are looked at.
        List<Feed> feedList = AppModels.getInstance().getFeedCache().getFeeds(module);
        db.beginTransaction();
        try {
            for (Feed feed : feedList) {
                // Only SECRET feeds are inspected here. A secret without a circle is skipped.
                if(feed.getFeedItemType() == Feed.FeedItemType.SECRET) {
                    Circle circle = feed.getSecret().getCircle();
                    if (circle != null) {
                        Cursor cursor = queryByCircleId(db, circle.getId());
                        // An existing row is left untouched, so a later name or status change for
                        // that id is not written by this method.
                        if (cursor.getCount() == 0) {
                            db.insert(TABLE, null, getValues(circle));
                        }
                        // The cursor is closed on each pass, so that cursors do not pile up during
                        // a long loop.
                        AppUtils.closeCursor(cursor);
                    }
                }
            }
            // Without this call, endTransaction rolls back every insert. An exception thrown
            // earlier skips it, so nothing from this batch is kept.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveCircles(List<? extends Circle> circleList){
        db.beginTransaction();
        try {
            // Null entries are skipped. Like save(), this inserts only unknown ids and never
            // updates a row.
            for (Circle circle : circleList) {
                if (circle != null) {
                    Cursor cursor = queryByCircleId(db, circle.getId());
                    if (cursor.getCount() == 0) {
                        db.insert(TABLE, null, getValues(circle));
                    }
                    AppUtils.closeCursor(cursor);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the first matching row is parsed, and null is returned when there is none. The finally
     * block closes the cursor even if parse throws.
     */
    public static Circle getCircleById(SQLiteDatabase db, String circleId) {
        Cursor cursor = queryByCircleId(db, circleId);
        try {
            return cursor.moveToNext() ? parse(cursor) : null;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    private static ContentValues getValues(Circle circle) {
        ContentValues values = new ContentValues();
        values.put(COL_CIRCLE_ID, circle.getId());
        values.put(COL_CIRCLE_NAME, circle.getName());
        // An OrganizationV2 stores its own org type and status. Crowds and categories always get
        // NORMAL status and no org type, which matches what parse reads back for each type.
        if (circle instanceof OrganizationV2) {
            values.put(COL_CIRCLE_TYPE, Circle.CircleType.ORGANIZATION.name());
            values.put(COL_ORG_TYPE, ((OrganizationV2) circle).getType().name());
            values.put(COL_CIRCLE_STATUS, ((OrganizationV2) circle).getCircleStatus().name());
        } else if (circle instanceof Crowd) {
            values.put(COL_CIRCLE_TYPE, Circle.CircleType.CROWD.name());
            values.put(COL_CIRCLE_STATUS, CircleStatus.NORMAL.name());
        } else if (circle instanceof CircleCategory) {
            values.put(COL_CIRCLE_TYPE, Circle.CircleType.CIRCLE_CATEGORY.name());
            values.put(COL_CIRCLE_STATUS, CircleStatus.NORMAL.name());
        }
        return values;
    }

    private static Cursor queryByCircleId(SQLiteDatabase db, String circleId) {
        StringBuffer sql = new StringBuffer();

        sql.append("SELECT * FROM ")
                .append(TABLE);
        sql.append(" WHERE " + COL_CIRCLE_ID + " = ?");

        // The id is bound as a selection argument rather than joined into the SQL text.
        return db.rawQuery(sql.toString(), new String[]{circleId});
    }

}
