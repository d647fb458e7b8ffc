/*
 * Wraps a list of previews; getPreviews returns the stored list itself, or null if it was never
 * set.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobilePreview;

import java.util.List;

/**
 * 预览列表响应
 *
 */
public class PreviewsResp {
    private List<MobilePreview> previews;

    public List<MobilePreview> getPreviews() {
        return previews;
    }
}
