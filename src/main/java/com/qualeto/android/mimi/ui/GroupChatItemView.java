/*
 * Inflates one group chat list row per instance and caches its child views. bind then fills those
 * views from a GroupChat each time the row is reused. After binding, the root view is tagged with
 * the GroupChat under group_chat_tag and with this object as its plain tag, so click handlers and
 * adapters can recover both. Owner mode adds an owner description line, and showStatus controls
 * the joined or new marker.
 */
package com.qualeto.android.mimi.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.GroupChatDescriptions;

public class GroupChatItemView {

	private View rootView;
	private ImageView avatarView;
	private TextView nameView;
	private TextView descriptionView;
	private TextView memberView;
	private TextView ownerView;
	private View lineView;
	private View bottomLineView;
	private TextView todayMsgView;
    private ImageView joinedMarkView;

    private DisplayImageOptions avatarOptions;

	private Resources resources;
	/**
	 * False unless the two-argument constructor is used; it is fixed for the lifetime of the row.
	 */
	private boolean ownerMode;

    /**
     * Read on every bind, so a change takes effect at the next bind call.
     */
    private boolean showStatus = true;

	public GroupChatItemView(Context context) {
		// Inflated with a null parent, so the row gets no layout params from any container here.
		if (rootView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(R.layout.group_chat_item, null);
		}
		resources = context.getResources();
		avatarOptions = AppUtils.buildAvatarOptions(context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
		avatarView = (ImageView)rootView.findViewById(R.id.image);
		nameView = (TextView)rootView.findViewById(R.id.name);
        joinedMarkView = (ImageView) rootView.findViewById(R.id.joined_mark);
		descriptionView = (TextView)rootView.findViewById(R.id.description);
		memberView = (TextView)rootView.findViewById(R.id.member);
		ownerView = (TextView)rootView.findViewById(R.id.owner);
		lineView = rootView.findViewById(R.id.line);
		bottomLineView = rootView.findViewById(R.id.bottom_line);
		todayMsgView = (TextView)rootView.findViewById(R.id.today_msg);
	}

	public GroupChatItemView(Context context, boolean ownerMode) {
		this(context);
		this.ownerMode = ownerMode;
	}

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    public void bind(final GroupChat groupChat) {
		ImageLoader.getInstance().displayImage(groupChat.getIcon(), avatarView, avatarOptions);
		nameView.setText(groupChat.getName());

		String description = groupChat.getDescription();
		descriptionView.setText(description);

        // The joined icon is shown for joined groups and the new icon otherwise. The marker is
        // visible only when showStatus is on and the group is either joined or new. INVISIBLE
        // keeps its space so names stay aligned.
        joinedMarkView.setImageResource(groupChat.getStatus() == GroupMemberStatus.JOINED ? R.drawable.ic_group_chat_joined : R.drawable.ic_group_chat_new);
        AppUtils.setVisibilityIfChanged(joinedMarkView, (showStatus && (groupChat.getStatus() == GroupMemberStatus.JOINED || groupChat.isNewGroupChat())) ? View.VISIBLE : View.INVISIBLE);

		// A count of 0 hides the line entirely with GONE, but the text is still formatted below.
		todayMsgView.setVisibility(groupChat.getTodayMsgCount() > 0 ? View.VISIBLE : View.GONE);
		todayMsgView.setText(resources.getString(R.string.group_list_item_today_msg_count, groupChat.getTodayMsgCount()));

		// For example, 12 members with 3 from a circle gives the total-members string followed by
		// the from-circle string with 3. With 0 from a circle, the suffix is omitted.
		String memberText = resources.getString(R.string.group_list_item_member_total,  String.valueOf(groupChat.getMemberCount()));
		if (groupChat.getMemberFromCircleCount() > 0) {
			memberText += resources.getString(R.string.group_list_item_member_from_circle, String.valueOf(groupChat.getMemberFromCircleCount()));
		}
		memberView.setText(memberText);
		AppUtils.setVisibilityIfChanged(memberView, View.VISIBLE);

		if (ownerMode) {
            ownerView.setVisibility(View.VISIBLE);
			ownerView.setText(GroupChatDescriptions.getMasterDescription(ownerView.getContext(), groupChat));
		} else {
			ownerView.setVisibility(View.GONE);
		}

        // The group chat is tagged under its id and the holder as the plain tag; readers must look
        // up the matching key.
        rootView.setTag(R.id.group_chat_tag, groupChat);
		rootView.setTag(this);
	}

	public View getView() {
		return rootView;
	}

	/**
	 * Swaps the inner divider for the bottom divider. bind never reverses this, so the change
	 * persists across later binds.
	 */
	public void showBottomLine() {
		lineView.setVisibility(View.GONE);
		bottomLineView.setVisibility(View.VISIBLE);
	}
}
