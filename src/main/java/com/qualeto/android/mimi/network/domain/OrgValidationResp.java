/*
 * Pairs a list of organization validation types with a list of email domain strings; each getter
 * returns its list directly.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileOrganizationValidationType;

import java.util.List;

public class OrgValidationResp {
    private List<MobileOrganizationValidationType> validationTypes;
    private List<String> emailDomains;

    public List<MobileOrganizationValidationType> getValidationTypes() {
        return validationTypes;
    }

    public List<String> getEmailDomains() {
        return emailDomains;
    }
}
