/*
 * Maps each appeal kind to the relative url path used when that appeal is submitted.
 */
package com.qualeto.android.mimi.models.entities.circle;

public enum AppealType {
    MODIFY_GENDER("appeal/gender"),     //性别申述
    MODIFY_ORG("appeal/organization"); //组织更改申述

    private String url;

    AppealType(String url)
    {
        this.url = url;
    }

    public String url()
    {
        return url;
    }
}
