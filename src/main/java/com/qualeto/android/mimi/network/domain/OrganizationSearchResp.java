/*
 * Holds organization search results as a list of MobileCircle objects behind one getter.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCircle;

import java.util.List;

public class OrganizationSearchResp {
    private List<MobileCircle> organizations;

    public List<MobileCircle> getOrganizations() {
        return organizations;
    }
}
