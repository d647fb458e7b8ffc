/*
 * Maintains the org_category table, which links organizations and categories. A relation column
 * stores the ordinal of Relation to record which side wrote each link. Each replace method deletes
 * the existing rows for one side and relation, then inserts links inside a transaction, skipping
 * pairs already there. The getters read ids for one side and load each circle through CircleDao,
 * casting it to the expected type.
 */
package com.qualeto.android.mimi.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.entities.circle.CircleDao;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class OrgCategoryDao extends BaseDao {
	/**
	 * Stored as ordinals, so reordering these constants would change the meaning of rows already
	 * in the table.
	 */
	public enum Relation {
		CIRCLE_CATEGORY, 
		CATEGORY_CIRCLE
	}

	public OrgCategoryDao(SQLiteDatabase db) {
		super(db);
	}
	
	/**
	 * 替换圈子组织列表对应的所有的category信息
	 * @param orgId
	 * @param categories
	 */
	public void replaceCategories(String orgId, List<CircleCategory> categories) {
		// The delete runs before the transaction begins, so it stays committed even if a later
		// insert fails.
		deleteByOrg(orgId);
		
		db.beginTransaction();
		try {
			for(CircleCategory category : categories) {
				// A category listed twice is inserted only once, because this query sees the
				// earlier insert in the same transaction.
				Cursor cur = queryRelation(orgId, category.getId(), Relation.CIRCLE_CATEGORY);
				if(cur.getCount()==0) {
					db.insert("org_category", null, buildRelationValues(orgId, category.getId(), Relation.CIRCLE_CATEGORY));
				}
				AppUtils.closeCursor(cur);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 替换Category对应的所有的组织信息
	 * @param categoryId
	 * @param orgs
	 */
	public void replaceOrganizations(String categoryId, List<OrganizationV2> orgs) {
		deleteByCategory(categoryId);
		
		db.beginTransaction();
		try {
			for(OrganizationV2 org : orgs) {
				Cursor cur = queryRelation(org.getId(), categoryId, Relation.CATEGORY_CIRCLE);
				if(cur.getCount()==0) {
					db.insert("org_category", null, buildRelationValues(org.getId(), categoryId, Relation.CATEGORY_CIRCLE));
				}
				AppUtils.closeCursor(cur);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 通过组织获取组织对应的分类
	 * @param orgId
	 * @return
	 */
	public List<CircleCategory> getCategoriesByOrg(String orgId) {
		Cursor cur = queryCategoriesByOrg(orgId);
		List<CircleCategory> categories = new ArrayList<CircleCategory>();
		while(cur.moveToNext()) {
			String id = cur.getString(cur.getColumnIndex("category_id"));
			// Each id found is loaded as a circle and cast to CircleCategory.
			categories.add((CircleCategory)CircleDao.getCircleById(db, id));
		}
		AppUtils.closeCursor(cur);
		return categories;
	}
	
	/**
	 * Reads only rows written with CATEGORY_CIRCLE, that is, those from replaceOrganizations.
	 */
	public List<OrganizationV2> getOrganizationsByCategory(String categoryId) {
		Cursor cur = queryOrgsByCategory(categoryId);
		List<OrganizationV2> organizations = new ArrayList<OrganizationV2>();
		while(cur.moveToNext()) {
			String id = cur.getString(cur.getColumnIndex("org_id"));
			organizations.add((OrganizationV2)CircleDao.getCircleById(db, id));
		}
		AppUtils.closeCursor(cur);
		return organizations;
	}
	
	private Cursor queryRelation(String orgId, String categoryId, Relation relation) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append("org_category").
			append(" WHERE org_id = ?").
			append(" AND category_id = ?").
			append(" AND relation = "+relation.ordinal());
		return db.rawQuery(sql.toString(), new String[]{orgId, categoryId});
	}
	
	private Cursor queryOrgsByCategory(String categoryId) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append("org_category").
			append(" WHERE category_id = ?").
			append(" AND relation = " + Relation.CATEGORY_CIRCLE.ordinal());
		return db.rawQuery(sql.toString(), new String[]{categoryId});
	}
	
	private Cursor queryCategoriesByOrg(String orgId) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append("org_category").
			append(" WHERE org_id = ?").
			append(" AND relation = " + Relation.CIRCLE_CATEGORY.ordinal());
		return db.rawQuery(sql.toString(), new String[]{orgId});
	}
	
	private ContentValues buildRelationValues(String orgId, String categoryId, Relation relation) {
		ContentValues cv = new ContentValues();
		cv.put("org_id", orgId);
		cv.put("category_id", categoryId);
		cv.put("relation", relation.ordinal());
		return cv;
	}
	
	private void deleteByOrg(String orgId) {
		// Removes only this organization's CIRCLE_CATEGORY rows; its CATEGORY_CIRCLE rows are left
		// in place.
		String whereClause = "org_id = ? AND relation = " + Relation.CIRCLE_CATEGORY.ordinal();
		db.delete("org_category", whereClause, new String[]{String.valueOf(orgId)});
	}
	
	private void deleteByCategory(String categoryId) {
		String whereClause = "category_id = ? AND relation = " + Relation.CATEGORY_CIRCLE.ordinal();
		db.delete("org_category", whereClause, new String[]{String.valueOf(categoryId)});
	}
}
