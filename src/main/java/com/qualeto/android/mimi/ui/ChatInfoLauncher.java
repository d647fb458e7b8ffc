/*
 * Opens the info screen that matches a chat's concrete type. The chat id is resolved through the
 * app-wide chat cache, and the first matching instanceof check picks an activity class. That
 * activity is started for a result, with the id passed along as an extra. A chat of any other
 * type, or a null result from the cache, is only logged.
 */
package com.qualeto.android.mimi.ui;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.AnonymousLetterSingleChat;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.FriendImpressionSingleChat;
import com.qualeto.android.mimi.models.entities.chat.FriendRegSingleChat;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.chat.NearbySingleChat;
import com.qualeto.android.mimi.models.entities.chat.SecretInvitationSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.ui.activities.chat.GroupSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.activities.chat.NewFriendSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.activities.chat.SecretInvitationSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.activities.chat.SecretSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.activities.lab.AnonymousLetterSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.activities.lab.FriendImpressionSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.activities.lab.NearbySingleChatInfoActivity;
import com.qualeto.android.util.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatInfoLauncher {
  private static final Logger LOGGER = LoggerFactory.getLogger(ChatInfoLauncher.class);

  /**
   * The activity argument both builds the Intent and later receives the result under
   * Constants.RequestCode.SINGLE_CHAT_INFO_ACTIVITY, so its onActivityResult is where that code
   * shows up.
   */
  public static void openChatInfo(Activity activity, String chatId) {
    ChatBase chat = AppModels.getInstance().getChatBaseCache().getBase(chatId);

    final Class chatInfoClass;
    // If the cache returns null, every instanceof test is false and control falls to the warning
    // branch, so nothing is launched.
    if (chat instanceof SecretSingleChat) {
      chatInfoClass = SecretSingleChatInfoActivity.class;
    } else if (chat instanceof GroupSingleChat) {
      chatInfoClass = GroupSingleChatInfoActivity.class;
    } else if (chat instanceof NearbySingleChat) {
      chatInfoClass = NearbySingleChatInfoActivity.class;
    } else if (chat instanceof AnonymousLetterSingleChat) {
      chatInfoClass = AnonymousLetterSingleChatInfoActivity.class;
    } else if (chat instanceof FriendRegSingleChat) {
      chatInfoClass = NewFriendSingleChatInfoActivity.class;
    } else if (chat instanceof FriendImpressionSingleChat) {
      chatInfoClass = FriendImpressionSingleChatInfoActivity.class;
    } else if (chat instanceof SecretInvitationSingleChat) {
      chatInfoClass = SecretInvitationSingleChatInfoActivity.class;
    } else {
      LOGGER.warn("Unsupported chat type : " + chat);
      return;
    }
    Intent i = new Intent(activity, chatInfoClass);
    // The id travels under the key "chatId" and is the only data the started screen receives from
    // this call.
    i.putExtra("chatId", chatId);
    activity.startActivityForResult(i, Constants.RequestCode.SINGLE_CHAT_INFO_ACTIVITY);
  }
}
