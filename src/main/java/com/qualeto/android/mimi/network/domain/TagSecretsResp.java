/*
 * Holds a page of feeds with max and min ids kept as strings. The class does not compare or parse
 * these ids.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileFeed;

import java.util.List;

/**
 * Tag Secrets响应
 *
 */
public class TagSecretsResp {
    private List<MobileFeed> secrets;
    private String maxId;
    private String minId;

    public List<MobileFeed> getSecrets() {
        return secrets;
    }

    public String getMaxId() {
        return maxId;
    }

    public String getMinId() {
        return minId;
    }
}
