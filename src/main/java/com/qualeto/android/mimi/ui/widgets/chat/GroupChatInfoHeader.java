package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * Header of the group chat info screens: the group's icon, topic, description and level. Clicks
 * on its items go to the ClickCallback with the item's section.
 */
public class GroupChatInfoHeader extends FrameLayout implements View.OnClickListener {

    public enum HeaderSection {
        AVATAR, TOPIC, DESCRIPTION, LEVEL
    }

    public interface ClickCallback {
        void onItemClick(View item, HeaderSection section);
    }

    private ImageView avatarView;
    private ChatInfoItemSummaryView topicView;
    private ChatInfoItemSummaryView descriptionView;
    private ChatInfoItemTitleView levelView;
    private ClickCallback callback;

    public GroupChatInfoHeader(Context context) {
        this(context, null);
    }

    public GroupChatInfoHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupChatInfoHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.group_chat_info_header, this);

        avatarView = (ImageView) findViewById(R.id.avatar);
        topicView = (ChatInfoItemSummaryView) findViewById(R.id.topic);
        descriptionView = (ChatInfoItemSummaryView) findViewById(R.id.description);
        levelView = (ChatInfoItemTitleView) findViewById(R.id.level);
    }

    /**
     * Safe to call again with a changed group. The owner's items are shown as editable.
     */
    public void setupViews(GroupChat group) {
        ImageLoader.getInstance().displayImage(group.getIcon(), avatarView,
                AppUtils.buildAvatarOptions(getResources().getDimensionPixelSize(R.dimen.group_chat_info_icon_size)));
        topicView.setSummaryText(group.getName());
        descriptionView.setSummaryText(group.getDescription());

        if (group.isOwner()) {
            int color = getResources().getColor(R.color.group_chat_info_item_editable);
            topicView.setContentBackground(R.drawable.item_background_holo_light);
            topicView.setSummaryTextColor(color);
            descriptionView.setContentBackground(R.drawable.item_background_holo_light);
            descriptionView.setSummaryTextColor(color);
        }
    }

    public void setCallback(ClickCallback callback) {
        this.callback = callback;
        avatarView.setOnClickListener(this);
        topicView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);
        levelView.setContentBackground(R.drawable.item_background_holo_light);
        levelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == avatarView) {
            callback.onItemClick(v, HeaderSection.AVATAR);
        } else if (v == topicView) {
            callback.onItemClick(v, HeaderSection.TOPIC);
        } else if (v == descriptionView) {
            callback.onItemClick(v, HeaderSection.DESCRIPTION);
        } else if (v == levelView) {
            callback.onItemClick(v, HeaderSection.LEVEL);
        }
    }
}
