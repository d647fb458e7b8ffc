/*
 * Stores tag lists in the user part of PreferenceStore: a map of hot tag lists under one key, and
 * a single list of latest tags. The hot tag map is read once and then kept in memory, and every
 * setHotTags call writes the whole map back.
 */
package com.qualeto.android.mimi.models.cache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.util.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotTagCache {

    private static final TypeReference<Map<String, List<String>>> tagListType = new TypeReference<Map<String, List<String>>>() {
    };

    private PreferenceStore prefs;

    private Map<String, List<String>> hotTags;

    public HotTagCache() {
        prefs = AppModels.getInstance().getPreferenceStore();
    }

    public void setHotTags(String key, List<String> tagList) {
        // Going through loadHotTags first makes sure hotTags is loaded and non-null before the
        // full map is saved.
        loadHotTags().put(key, tagList);
        prefs.saveUserValue(hotTags, "hot_tags");
    }

    public List<String> getLatestTags() {
        return prefs.getUserValue(AppConstants.TypeRefs.stringListType, "latest_tags", new ArrayList<String>());
    }

    public void setLatestTags(List<String> tags) {
        if (tags == null) {
            prefs.removeUserValue("latest_tags");
        } else {
            prefs.saveUserValue(tags, "latest_tags");
        }
    }

    private Map<String, List<String>> loadHotTags() {
        if (hotTags == null) {
            hotTags = prefs.getUserValue(tagListType, "hot_tags", new HashMap<String, List<String>>());
        }
        return hotTags;
    }

}
