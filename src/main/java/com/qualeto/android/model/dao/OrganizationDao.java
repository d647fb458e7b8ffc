/*
 * Stores organizations found in feed data, one row per org id. parse reads an Organization from
 * any cursor row that carries the organization columns. save walks a module's secrets and inserts
 * the organization of each OrgSecret that is not stored yet.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.model.entity.OrgSecret;
import com.qualeto.android.model.entity.Organization;
import com.qualeto.android.model.entity.Secret;

import java.util.List;

public class OrganizationDao extends AbsDao {
	private static final String TABLE = "organization";


	private static final String COL_ORG_ID = "org_id";
	private static final String COL_ORG_NAME = "org_name";
	private static final String COL_ORG_TYPE = "org_type";

	public static Organization parse( Organization org,Cursor cursor) {
		org.setId(cursor.getString(cursor.getColumnIndex(COL_ORG_ID)));
		// The type column holds the OrganizationType ordinal, read back by index into values();
		// reordering the enum changes what stored rows mean.
		org.setType(OrganizationType.values()[cursor.getInt(cursor.getColumnIndex(COL_ORG_TYPE))]);
		org.setName(cursor.getString(cursor.getColumnIndex(COL_ORG_NAME)));
		return org;
	}
	
	public void save(BaseFeedModule feedModule){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<Secret> secrets =feedModule.getSecrets();
		db.beginTransaction();
		try {
			for(Secret secret : secrets){
				if(secret instanceof OrgSecret){
					// The existence check runs on the same connection inside the transaction, so
					// two OrgSecrets with the same organization give one row. Secrets of other
					// types are skipped.
					cursor = queryByOrgId(db, ((OrgSecret)secret).getOrganization().getId());
					if(cursor.getCount() == 0){
						db.insert(TABLE, null,
								getValues(((OrgSecret)secret).getOrganization()));
					}
					cursor.close();
				}
			}
			db.setTransactionSuccessful();
		}  finally {
			db.endTransaction();
			close();
		}
	}
	
	private ContentValues getValues(Organization organization) {
		ContentValues values = new ContentValues();
		values.put(COL_ORG_ID,organization.getId());
		values.put(COL_ORG_NAME, organization.getName());
		values.put(COL_ORG_TYPE, organization.getType().ordinal());

		return values;
	}

	private Cursor queryByOrgId(SQLiteDatabase db, String orgId) {
		StringBuffer sql = new StringBuffer();

		sql.append("SELECT * FROM ");
		sql.append(TABLE);
		sql.append(" WHERE ");
		sql.append(COL_ORG_ID).append(" = ?");


		return db.rawQuery(sql.toString(),new String[] { orgId });		
	}

}
