/*
 * Wraps one chat preview; getPreview returns null when the field was never filled.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatPreview;

/**
 * 预览聊天响应
 *
 */
public class PreviewResp {
    private MobileChatPreview preview;

    public MobileChatPreview getPreview() {
        return preview;
    }
}
