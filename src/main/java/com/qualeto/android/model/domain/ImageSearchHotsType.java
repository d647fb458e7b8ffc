/*
 * Two image search targets: a picture for a secret, or a chat icon.
 */
package com.qualeto.android.model.domain;

public enum ImageSearchHotsType {
    // 秘密图片
    SECRET,

    // 聊天图标
    CHAT_ICON
}
