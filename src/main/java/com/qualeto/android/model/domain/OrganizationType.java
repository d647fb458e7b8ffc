/*
 * Maps an organization's type to string resources for the type name and the member name. A missing
 * organization or type becomes NONE.
 */
package com.qualeto.android.model.domain;

import android.content.res.Resources;

import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

public enum OrganizationType {
	COMPANY(R.string.company, R.string.colleague),

	SCHOOL(R.string.school, R.string.classmate),

	NONE(R.string.none_org, R.string.none_org);

	private int typeId;
	private int memberId;

	OrganizationType(int typeId, int memberId) {
		this.typeId = typeId;
		this.memberId = memberId;
	}

	public String getOrgMemberText(Resources res) {
		return res.getString(memberId);
	}

	public String getOrgTypeText(Resources res) {
		return res.getString(typeId);
	}
	
	/**
	 * Matches by constant name. For example, a type named SCHOOL gives SCHOOL here. A name with no
	 * constant in this enum makes valueOf throw IllegalArgumentException.
	 */
	public static OrganizationType getOrgTypeBy(MobileOrganization organization) {
		if (organization == null || organization.getType() == null)
			return NONE;
		else {
			return OrganizationType.valueOf(organization.getType().name());
		}
	}
}
