/*
 * Links feed rows to organizations through org_feed and reads organization-square secrets back as
 * OrgSecret objects that carry their Organization. parse combines OrganizationDao.parse and
 * SecretDao.parse on one joined row. save pairs each OrgSecret of a module with the feed id stored
 * for it.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.entity.OrgSecret;
import com.qualeto.android.model.entity.Organization;
import com.qualeto.android.model.entity.Secret;

import java.util.ArrayList;
import java.util.List;

public class OrganizationFeedDao extends AbsDao {
	private static final String TABLE = "org_feed";

	private static final String COL_FEED_ID = "feed_id";
	private static final String COL_ORG_ID = "org_id";	

	public static OrgSecret parse( OrgSecret orgSecret, Cursor cursor) {
		Organization org= OrganizationDao.parse(new Organization(), cursor);
		OrgSecret result = (OrgSecret) SecretDao.parse(orgSecret, cursor);
		result.setOrganization(org);
		return result;
	}

	public List<Secret> getOrganizationSecrets() {
		List<Secret> orgSecrets = new ArrayList<Secret>();

		// Only ORG_SQUARE feeds are read, compared by ordinal. The inner joins drop feeds that
		// lack an org_feed link or an organization row.
		int feedType = FeedType.ORG_SQUARE.ordinal();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		cursor = db.rawQuery("SELECT * FROM " + TABLE + " of INNER JOIN " + "feed"
				+ " f ON of.feed_id = f.id INNER JOIN " + "secret" + " s ON f.secret_id = s.secret_id " +
				"INNER JOIN " + "organization" + " o ON of.org_id = o.org_id WHERE f." + "type" + " = " + feedType, null);

		while (cursor.moveToNext()) {
			OrgSecret orgSecret = parse(new OrgSecret(), cursor);
			orgSecrets.add(orgSecret);
		}

		close();

		return orgSecrets;
	}
	
	/**
	 * according feedIds and secrets save organizations
	 */
	public void save(List<Long> feedIds,BaseFeedModule feedModule){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<Secret> secrets =feedModule.getSecrets();
		// feedIds and secrets are paired by index, so when the sizes differ nothing is written.
		// Example: 3 secrets with ids [11, 12, 13] link each OrgSecret to the id at its index,
		// while 3 secrets with 2 ids write no rows.
		if(feedIds.size() == secrets.size()){
			db.beginTransaction();
			try {
				for(int i = 0; i < feedIds.size(); i++){
					Secret secret =secrets.get(i);
					if(secret instanceof OrgSecret){
						db.insert(TABLE, null,
								getValues(feedIds.get(i),((OrgSecret)secret).getOrganization().getId()));
					}
				}
				db.setTransactionSuccessful();
			}  finally {
				db.endTransaction();
				close();
			}
		}
	}

	private ContentValues getValues(long feedId,String orgId) {
		ContentValues values = new ContentValues();
		values.put(COL_FEED_ID, feedId);
		values.put(COL_ORG_ID, orgId);

		return values;
	}

}
