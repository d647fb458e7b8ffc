/*
 * Shares content inside the app by recording the CHAT action and the item's share type, then
 * opening ShareToChatActivity with the item. The nested item classes carry what that screen needs
 * for a secret or a group chat. Each item fixes its share type in its constructor.
 */
package com.qualeto.android.controller;

import android.app.Activity;

import com.qualeto.android.controller.activity.ShareToChatActivity;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;

import java.io.Serializable;

public class ShareInsideController extends BaseShareController {

    public ShareInsideController(Activity pActivity) {
        super(pActivity);
    }

    /**
     * The inherited shareAction and shareType are set before registerUmengEvent runs, so that call
     * sees this share's values.
     */
    public void share(ShareInsideItemBase innerItem) {

        shareAction = ShareAction.CHAT;
        shareType = innerItem.getShareType();

        registerUmengEvent();
        ShareToChatActivity.startForShare(activity, innerItem);

    }

    /**
     * Base of the items passed to ShareToChatActivity; it implements Serializable, and subclasses
     * add their own fields.
     */
    public static class ShareInsideItemBase implements Serializable {
        /**
         * A fixed serialVersionUID keeps serialized items readable after compatible changes to the
         * class.
         */
        private static final long serialVersionUID = 3335028292499022220L;
        protected ShareType shareType;

        public ShareInsideItemBase(ShareType shareType) {
            this.shareType = shareType;
        }

        public ShareType getShareType() {
            return shareType;
        }

        /**
         * The setter can replace the type fixed by a subclass constructor, and share then records
         * the replaced type.
         */
        public void setShareType(ShareType shareType) {
            this.shareType = shareType;
        }

    }

    /**
     * Holds the id, content and image URL of a secret to share into a chat.
     */
    public static class ShareInsideSecrectItem extends ShareInsideItemBase {
        private static final long serialVersionUID = 5183134119829630837L;

        private String secrectId;
        private String secrectContent;
        private String secrectImage;

        public ShareInsideSecrectItem(String id, String content, String imageUrl) {
            // The type is fixed to SECRET, matching what share records for this item.
            super(ShareType.SECRET);
            secrectId = id;
            secrectContent = content;
            secrectImage = imageUrl;
        }

        public String getSecrectId() {
            return secrectId;
        }

        public void setSecrectId(String secrectId) {
            this.secrectId = secrectId;
        }

        public String getSecrectContent() {
            return secrectContent;
        }

        public void setSecrectContent(String secrectContent) {
            this.secrectContent = secrectContent;
        }

        public String getSecrectImage() {
            return secrectImage;
        }

        public void setSecrectImage(String secrectImage) {
            this.secrectImage = secrectImage;
        }
    }

    /**
     * Holds a group chat's id, name, description and icon, plus the text to send with it.
     */
    public static class ShareInsideGroupChatItem extends ShareInsideItemBase {
        private static final long serialVersionUID = -5665619303905979120L;

        private String groupChatId;
        private String groupChatName;
        private String groupChatDesc;
        private String groupChatIcon;
        private String textToSend;

        public ShareInsideGroupChatItem(String groupChatId, String name,
                                        String desc, String icon, String textToSend) {
            // The type is fixed to GROUP_CHAT, and the remaining arguments are stored as given
            // without checks.
            super(ShareType.GROUP_CHAT);

            groupChatDesc = desc;
            groupChatIcon = icon;
            this.groupChatId = groupChatId;
            groupChatName = name;
            this.textToSend = textToSend;
        }

        public String getGroupChatId() {
            return groupChatId;
        }

        public void setGroupChatId(String groupChatId) {
            this.groupChatId = groupChatId;
        }

        public String getGroupChatName() {
            return groupChatName;
        }

        public void setGroupChatName(String groupChatname) {
            groupChatName = groupChatname;
        }

        public String getGroupChatDesc() {
            return groupChatDesc;
        }

        public void setGroupChatDesc(String groupChatDesc) {
            this.groupChatDesc = groupChatDesc;
        }

        public String getGroupChatIcon() {
            return groupChatIcon;
        }

        public void setGroupChatIcon(String groupChatIcon) {
            this.groupChatIcon = groupChatIcon;
        }

        public String getTextToSend() {
            return textToSend;
        }

        public void setTextToSend(String textToSend) {
            this.textToSend = textToSend;
        }
    }
}
