/*
 * Routes a share into the app's own chat. ChatShare records the share action and type on fields it
 * inherits, tracks the click, then opens the chat-picking activity with a parameter object. The
 * parameter classes form a small Serializable hierarchy. Each subclass fixes its ShareType in its
 * constructor, so the type a receiver reads always matches the subclass it holds.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;

import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.entities.share.ShareType;
import com.qualeto.android.mimi.ui.activities.share.ShareToChatActivity;

import java.io.Serializable;

public class ChatShare extends ShareEventBase {
    public ChatShare(Activity activity) {
        super(activity);
    }

    /**
     * The action and type are set before trackClick and the activity start, so any tracking that
     * reads them sees this share's values. params must be non-null because its type is read
     * directly.
     */
    public void share(ShareParams params) {
        shareAction = ShareAction.CHAT;
        shareType = params.type;
        trackClick();
        ShareToChatActivity.start(activity, params);
    }

    /**
     * Every field here and in the subclasses is a String or the ShareType enum, so the whole
     * object, subclass fields included, can be serialized.
     */
    public static class ShareParams implements Serializable {
        private static final long serialVersionUID = 3335028292499022220L;

        protected ShareType type;

        public ShareParams(ShareType type) {
            this.type = type;
        }

        public ShareType getType() {
            return type;
        }
    }

    /**
     * Carries one secret's id, content and image URL, with the type fixed to SECRET.
     */
    public static class SecretShareParams extends ShareParams {
        private static final long serialVersionUID = 5183134119829630837L;
        private String id;
        private String content;
        private String imageUrl;

        public SecretShareParams(String id, String content, String imageUrl) {
            super(ShareType.SECRET);
            this.id = id;
            this.content = content;
            this.imageUrl = imageUrl;
        }

        public String getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Carries a group's id, name, description, image URL and content, with the type fixed to
     * GROUP_CHAT.
     */
    public static class GroupChatShareParams extends ShareParams {
        private static final long serialVersionUID = -5665619303905979120L;
        private String groupId;
        private String groupName;
        private String description;
        private String imageUrl;
        private String content;

        public GroupChatShareParams(String groupId, String groupName, String description, String imageUrl, String content) {
            super(ShareType.GROUP_CHAT);
            this.description = description;
            this.imageUrl = imageUrl;
            this.groupId = groupId;
            this.groupName = groupName;
            this.content = content;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getContent() {
            return content;
        }

        /**
         * This is the only setter in the hierarchy: content can be replaced after construction,
         * while every other field keeps the value it was built with.
         */
        public void setContent(String content) {
            this.content = content;
        }
    }

}
