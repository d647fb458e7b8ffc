/*
 * Wraps the created secret; getSecret returns null if the field was never filled.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileSecret;

/**
 * 创建Secret响应
 *
 */
public class SecretCreateResp {
    private MobileSecret secret;

    public MobileSecret getSecret() {
        return secret;
    }
}
