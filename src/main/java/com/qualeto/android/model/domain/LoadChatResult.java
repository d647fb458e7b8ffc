/*
 * Wraps a list of chat previews so it can be passed as one object. The list is stored as given and
 * can be replaced through setPreviews.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobilePreview;

import java.util.List;

public class LoadChatResult {
    private List<MobilePreview> previews;

    public LoadChatResult(List<MobilePreview> previews) {
        this.previews = previews;
    }

    public List<MobilePreview> getPreviews() {
        return previews;
    }

    public void setPreviews(List<MobilePreview> previews) {
        this.previews = previews;
    }
}
