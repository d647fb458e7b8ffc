/*
 * Lists share targets for a group chat and sends an invite through the one the user picks. The
 * chat arrives as an intent extra; without it the screen closes at once. Each tapped menu item
 * maps to a ShareAction, and ShareControllerFactory returns the controller for that action.
 * Sharing inside the app sends the chat's id, name, description and icon. The outside targets send
 * a link built from the configured prefix and the chat id, plus a title and message.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.controller.BaseShareController;
import com.qualeto.android.controller.BaseShareOutsideController;
import com.qualeto.android.controller.ShareControllerFactory;
import com.qualeto.android.controller.ShareInsideController;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.InviteMenuItem;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.view.InviteList;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.Arrays;

import roboguice.inject.InjectView;

public class GroupChatInfoInviteActivity extends TrackedRoboActivity {
    private static final String EXTRA_GROUP_CHAT = "groupChat";

    @InjectView(R.id.invite_list) 
    private InviteList inviteListView;
    
    private ShareControllerFactory shareFactory;

    private MobileGroupChat groupChat;

    public static void startFrom(Context context, MobileGroupChat chat) {
        Intent intent = new Intent(context, GroupChatInfoInviteActivity.class);
        intent.putExtra(EXTRA_GROUP_CHAT, chat);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.older_activity_group_chat_info_invite);
        Bundle extra = getIntent().getExtras();
        // A missing extra finishes the activity, so the click listener can assume groupChat is
        // set.
        if (extra != null && extra.containsKey(EXTRA_GROUP_CHAT)) {
            groupChat = (MobileGroupChat) extra.get(EXTRA_GROUP_CHAT);
            // These five items are the only ones added, in this display order, under a null
            // header.
            inviteListView.add(null, Arrays.asList(
                    InviteMenuItem.CHAT, 
                    InviteMenuItem.WEIXIN_TIMELINE, InviteMenuItem.WEIXIN_MESSAGE, 
                    InviteMenuItem.QZONE, InviteMenuItem.QQ));
            inviteListView.setItemClickListener(new InviteList.OnInviteItemClickListener() {
                @Override
                public void onClick(InviteMenuItem item) {
                    // The prefix is read again on every tap rather than cached. The link is the
                    // prefix followed directly by the chat id, so a prefix "P" and chat id "42"
                    // give "P42".
                    String prefix = AppConfigManager.getInstance(
                            GroupChatInfoInviteActivity.this.getApplicationContext())
                            .getConfigModule().getGroupChatSharePrefix();
                    String url = prefix + groupChat.getChatId();
                    ShareAction shareAction = null;
                    // WEIXIN_MESSAGE maps to ShareAction.WEIXIN_FRIEND; any item not listed here
                    // ends the handler without sharing.
                    if (item == InviteMenuItem.WEIXIN_TIMELINE) {
                        shareAction = ShareAction.WEIXIN_TIMELINE;
                    } else if (item == InviteMenuItem.WEIXIN_MESSAGE) {
                        shareAction = ShareAction.WEIXIN_FRIEND;
                    } else if (item == InviteMenuItem.QZONE) {
                        shareAction = ShareAction.QZONE;
                    } else if (item == InviteMenuItem.QQ) {
                        shareAction = ShareAction.QQ;
                    } else if (item == InviteMenuItem.CHAT) {
                        shareAction = ShareAction.CHAT;
                    } else {
                        return;
                    }
                    BaseShareController shareController = 
                            getShareFactory().getControllerByType(shareAction);
                    // The in-app share uses the chat's fields and ignores the link. A controller
                    // of any other type shares nothing.
                    if (shareController instanceof ShareInsideController) {
                        ShareInsideController.ShareInsideGroupChatItem groupChatItem = 
                                new ShareInsideController.ShareInsideGroupChatItem(
                                        groupChat.getChatId(), 
                                        groupChat.getName(), 
                                        groupChat.getDescription(), 
                                        groupChat.getIcon(), null);
                        ((ShareInsideController) shareController).share(groupChatItem);
                    } else if (shareController instanceof BaseShareOutsideController) {
                        ((BaseShareOutsideController) shareController).
                            setMessageTitle(getString(R.string.message_title_share_chat_group));
                        ((BaseShareOutsideController) shareController)
                                .share(
                                    ShareType.GROUP_CHAT, 
                                    shareAction, url, 
                                    getString(R.string.message_share_chat_group, groupChat.getName()), 
                                    groupChat.getIcon());
                    }
                }
            });
        } else {
            finish();
        }
    }
    
    /**
     * The factory is built on first use and reused for every later tap.
     */
    private ShareControllerFactory getShareFactory(){
        if(shareFactory == null){
            shareFactory = new ShareControllerFactory(this);
        }
        return shareFactory;
    }
}
