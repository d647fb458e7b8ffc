/*
 * Appeal kinds, each carrying the relative path that url() returns.
 */
package com.qualeto.android.model.domain;

public enum AppealType {
    MODIFY_GENDER("appeal/gender"),
    MODIFY_ORG("appeal/organization");

    private String url;

    AppealType (String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
