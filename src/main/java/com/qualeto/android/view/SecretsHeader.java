/*
 * Shows a list header with a title, an action label and a one-line summary of group chats,
 * inflated from a layout into this LinearLayout. It is filled either for a friend circle or for an
 * organization, and both paths choose the summary text through updateGroupsItemView. Callers
 * attach the handlers for the action label and the group line with setOnClickListeners, which can
 * be called before or after a display method.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

public class SecretsHeader extends LinearLayout {
	private TextView titleView;
	private TextView groupsItemView;
	private TextView addFriendView;

	public SecretsHeader(Context context) {
		this(context, null);
	}

	public SecretsHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SecretsHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.secrets_header, this);

		titleView = (TextView) findViewById(R.id.title);
		addFriendView = (TextView) findViewById(R.id.add_friend);
		groupsItemView = (TextView) findViewById(R.id.groups);
	}

	public void setOnClickListeners(OnClickListener friendsItemOnClickListener, OnClickListener groupsItemonClickListener) {
		addFriendView.setOnClickListener(friendsItemOnClickListener);
		groupsItemView.setOnClickListener(groupsItemonClickListener);
	}

	/**
	 * The title comes from Utils.getFriendCountDesc for the friend count. A group count of zero or
	 * less shows the "none" text, and the today count is then ignored.
	 */
	public void displayCircleHeader(long friendCount, long groupChatCount, long groupChatTodayMsgCount){
		Utils.setVisibility(addFriendView, View.VISIBLE);
		addFriendView.setText(R.string.add_friend);
		titleView.setText(Utils.getFriendCountDesc(getContext(), friendCount));

		if (groupChatCount > 0) {
			updateGroupsItemView(groupChatCount, groupChatTodayMsgCount);
		} else {
			groupsItemView.setText(getContext().getString(R.string.circle_secrets_group_chat_none));
		}

	}

	/**
	 * When organization is null, nothing is changed, and the header keeps whatever it showed
	 * before.
	 */
	public void displayOrganizationHeader(MobileOrganization organization, long groupChatCount, long groupChatTodayMsgCount){
		if(organization != null){
			Utils.setVisibility(addFriendView, View.VISIBLE);
			addFriendView.setText(R.string.more_org);
			titleView.setText(organization.getName());

			if (groupChatCount > 0) {
				updateGroupsItemView(groupChatCount, groupChatTodayMsgCount);
			} else {
				// Converts the organization's type into the local OrganizationType by ordinal.
				// Both enums must therefore declare their constants in the same order, and an
				// ordinal past the local enum's length throws.
				OrganizationType orgType = OrganizationType.values()[organization.getType().ordinal()];
				groupsItemView.setText(getContext().getString(R.string.org_no_group_of_org, orgType.getOrgMemberText(getResources())));
			}
		}
	}

	/**
	 * Only called with a positive group count. For example, 3 groups with 5 messages today uses
	 * the description format with both numbers, while 3 groups with 0 today uses the count-only
	 * format with 3.
	 */
	private void updateGroupsItemView(long groupChatCount, long groupChatTodayMsgCount){
		if (groupChatTodayMsgCount > 0) {
			groupsItemView.setText(getContext().getString(R.string.circle_secrets_group_chat_desc, groupChatCount, groupChatTodayMsgCount));
		} else {
			groupsItemView.setText(getContext().getString(R.string.circle_secrets_group_count, groupChatCount));
		}
	}
}
