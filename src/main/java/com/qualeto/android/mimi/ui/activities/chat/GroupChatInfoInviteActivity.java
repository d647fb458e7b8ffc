/*
 * Lets the user share a group chat through one of five invite targets. The group is read once from
 * the chat cache in onCreate. When it is not there yet, the screen closes without waiting for the
 * load the base class starts. Each chosen item is mapped to a share action and handed to
 * GroupChatShare together with that cached group. Because refreshGroupChat does nothing, later
 * cache updates leave this screen unchanged.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.share.InviteMenuItem;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.share.GroupChatShare;
import com.qualeto.android.mimi.ui.widgets.share.InviteList;

import java.util.Arrays;

public class GroupChatInfoInviteActivity extends GroupChatInfoBaseActivity {

  private InviteList inviteList;

  /**
   * Kept apart from the base class's group field, so updates the base applies there do not reach
   * the share action.
   */
  private GroupChat groupChat;

  public static void start(Context context, String chatId) {
    Intent intent = new Intent(context, GroupChatInfoInviteActivity.class);
    intent.putExtra("chatId", chatId);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_chat_info_invite);
    inviteList = (InviteList) findViewById(R.id.invite_list);

    groupChat = (GroupChat) appContainer.getChatBaseCache().getBase(getChatId());

    if (groupChat == null) {
      finish();
    } else {
      inviteList.addItems(null,
          Arrays.asList(InviteMenuItem.CHAT, InviteMenuItem.WEIXIN_TIMELINE, InviteMenuItem.WEIXIN_MESSAGE, InviteMenuItem.QZONE, InviteMenuItem.QQ));
      inviteList.setItemClickListener(new InviteList.ItemClickListener() {
        @Override
        public void onItemClick(InviteMenuItem item) {
          String url = AppConfigProvider.getInstance(GroupChatInfoInviteActivity.this.getApplicationContext()).getConfig().getGroupChatSharePrefix()
              + groupChat.getChatId();

          ShareAction action;
          // Each listed item has an action; an item outside them returns without sharing.
          if (item == InviteMenuItem.WEIXIN_TIMELINE) {
            action = ShareAction.WEIXIN_TIMELINE;
          } else if (item == InviteMenuItem.WEIXIN_MESSAGE) {
            action = ShareAction.WEIXIN_FRIEND;
          } else if (item == InviteMenuItem.QZONE) {
            action = ShareAction.QZONE;
          } else if (item == InviteMenuItem.QQ) {
            action = ShareAction.QQ;
          } else if (item == InviteMenuItem.CHAT) {
            action = ShareAction.CHAT;
          } else {
            return;
          }
          new GroupChatShare(GroupChatInfoInviteActivity.this, groupChat).share(action);
        }
      });
    }
  }

  /**
   * Nothing here depends on group details, so cache refreshes are ignored.
   */
  @Override
  protected void refreshGroupChat() {
  }
}
