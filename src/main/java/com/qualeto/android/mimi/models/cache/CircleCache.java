package com.qualeto.android.mimi.models.cache;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.dao.OrgCategoryDao;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.CircleDao;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps organizations, counts and categories per key in memory. Organizations and categories are
 * also written through to the database.
 */
public class CircleCache extends ObservableCache {
    private OrgCategoryDao orgCategoryDao;
    private CircleDao circleDao;
    private Map<String, List<OrganizationV2>> organizationsByKey;  //一级圈或二级圈下圈子的缓存，包括organization和orgCategory
    private Map<String, Integer> organizationCountByKey;
    private Map<String, List<CircleCategory>> categoriesByKey;     //一级圈下圈子的缓存

    public CircleCache(SQLiteDatabase db) {
        orgCategoryDao = new OrgCategoryDao(db);
        circleDao = new CircleDao(db);
        organizationsByKey = new HashMap<String, List<OrganizationV2>>();
        organizationCountByKey = new HashMap<String, Integer>();
        categoriesByKey = new HashMap<String, List<CircleCategory>>();
    }

    public void saveCircles(List<Circle> circles){
        circleDao.saveCircles(circles);
    }

    /**
     * Memory is updated first, then the circle rows, then the category list stored for this key in
     * orgCategoryDao.
     */
    public void saveCategories(String key, List<CircleCategory> categories){
        categoriesByKey.put(key, categories);
        circleDao.saveCircles(categories);
        orgCategoryDao.replaceCategories(key, categories);
    }

    /**
     * On a memory miss this reads orgCategoryDao. That result is not put into the map, so every miss
     * reads the store again.
     */
    public List<CircleCategory> getCategories(String key){
        List<CircleCategory> categories = categoriesByKey.get(key);
        if (categories == null) categories = orgCategoryDao.getCategoriesByOrg(key);
        return categories;
    }

    public void saveOrganizations(String key, List<OrganizationV2> organizations, boolean append) {
        if (!append&&organizationsByKey.get(key)!=null){
            organizationsByKey.get(key).addAll(organizations);
        }else{
            organizationsByKey.put(key, organizations);
            circleDao.saveCircles(organizations);
            orgCategoryDao.replaceOrganizations(key, organizations);
        }
    }

    /**
     * Uses the same fallback as getCategories, reading orgCategoryDao by category.
     */
    public List<OrganizationV2> getOrganizations(String key) {
        List<OrganizationV2> organizations = organizationsByKey.get(key);
        if (organizations == null) organizations = orgCategoryDao.getOrganizationsByCategory(key);
        return organizations;
    }

    public void saveOrganizationCount(String key, int count) {
        organizationCountByKey.put(key, count);
    }

    /**
     * Storing null keeps the key, but getOrganizations still treats it as a miss and reads
     * orgCategoryDao. The count is set to 0.
     */
    public void clearOrganizations(String key) {
        organizationsByKey.put(key, null);
        organizationCountByKey.put(key, 0);
    }

    public List<OrganizationV2>  getOrganizationsPreview(String key) {
        List<OrganizationV2> organizations = getOrganizations(key);
        if (organizations!=null&&organizations.size()>10)
            organizations = organizations.subList(0, 9);
        return organizations;
    }

    public int getOrganizationCount(String key) {
        Integer count = organizationCountByKey.get(key);
        return count == null ? 0 : count;
    }

}
