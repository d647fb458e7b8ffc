/*
 * Turns a message's integer type code into a MessageType and hands back a renderer for it. Each
 * renderer is created lazily on the first message of its type and then reused for every later
 * message of that type. The factory therefore holds at most one instance per type, built with the
 * Context passed on that first call. Codes 0 to 6 and 8 to 12 are mapped; code 7 and any other
 * value make toMessageType throw UnsupportedOperationException before a renderer is chosen.
 */
package com.qualeto.android.mimi.ui;

import android.content.Context;
import android.util.DisplayMetrics;

import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.ui.widgets.chat.ChatMessageRenderer;
import com.qualeto.android.mimi.ui.widgets.chat.ChatVoiceItemRenderer;
import com.qualeto.android.mimi.ui.widgets.chat.GroupApplicationChatItem;
import com.qualeto.android.mimi.ui.widgets.chat.GroupBannedMessageItem;
import com.qualeto.android.mimi.ui.widgets.chat.GroupChatShareItem;
import com.qualeto.android.mimi.ui.widgets.chat.GroupMemberMessageRenderer;
import com.qualeto.android.mimi.ui.widgets.chat.ImageMessageItem;
import com.qualeto.android.mimi.ui.widgets.chat.RetractedChatItemView;
import com.qualeto.android.mimi.ui.widgets.chat.SecretShareMessageItem;
import com.qualeto.android.mimi.ui.widgets.chat.SummonsChatItemView;
import com.qualeto.android.mimi.ui.widgets.chat.SysChatItemView;
import com.qualeto.android.mimi.ui.widgets.chat.TextChatItemView;
import com.qualeto.android.mimi.ui.widgets.chat.TransientImageChatItemView;

public class ChatViewFactory {
    /**
     * Declaration order does not follow the numeric codes: SYSTEM is code 5 and GROUP_CHAT is code
     * 6, but they appear in the opposite order here. Never use ordinal() as the message code;
     * always go through toMessageType.
     */
    public enum MessageType {
        TEXT,
        IMAGE,
        TRANSIENT_IMAGE,
        SECRET,
        GROUP_MEMBER,
        GROUP_CHAT,
        SYSTEM,
        SUMMONS,
        VOICE,
        GROUP_APPLICATION_RESULT,
        GROUP_BANNED_MEMBER,
        SYS_RETRACTED
    }

    /**
     * One cached renderer per message type. Each stays null until the first message of that type
     * arrives and is never cleared afterwards.
     */
    private TextChatItemView textWidget;
    private ImageMessageItem imageWidget;
    private TransientImageChatItemView transientImageWidget;
    private SecretShareMessageItem secretWidget;
    private GroupMemberMessageRenderer groupMemberWidget;
    private GroupChatShareItem groupChatWidget;
    private SysChatItemView systemWidget;
    private SummonsChatItemView summonsWidget;
    private ChatVoiceItemRenderer voiceWidget;
    private GroupApplicationChatItem groupApplicationResultWidget;
    private GroupBannedMessageItem groupBannedMemberWidget;
    private RetractedChatItemView sysRetractedWidget;

    /**
     * Passed to the renderer constructors that accept metrics. GROUP_MEMBER, SYSTEM,
     * GROUP_APPLICATION_RESULT, GROUP_BANNED_MEMBER and SYS_RETRACTED renderers receive only the
     * Context.
     */
    private DisplayMetrics displayMetrics;

    public ChatViewFactory(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    /**
     * Returns the shared renderer for the message's type, so two text messages both get the same
     * TextChatItemView object. The context argument is used only when that type's renderer does
     * not exist yet; later calls ignore it. An unknown type code throws from toMessageType.
     */
    public ChatMessageRenderer getMessageView(Context context, ChatMessage message) {
        ChatMessageRenderer view;
        // Throws for unmapped codes, so the switch below only ever sees valid enum constants.
        MessageType type = toMessageType(message.getType());
        switch (type) {
            case TEXT:
                if (textWidget == null) {
                    textWidget = new TextChatItemView(context, displayMetrics);
                }
                view = textWidget;
                break;
            case IMAGE:
                if (imageWidget == null) {
                    imageWidget = new ImageMessageItem(context, displayMetrics);
                }
                view = imageWidget;
                break;
            case TRANSIENT_IMAGE:
                if (transientImageWidget == null) {
                    transientImageWidget = new TransientImageChatItemView(context, displayMetrics);
                }
                view = transientImageWidget;
                break;
            case SECRET:
                if (secretWidget == null) {
                    secretWidget = new SecretShareMessageItem(context, displayMetrics);
                }
                view = secretWidget;
                break;
            case GROUP_MEMBER:
                if (groupMemberWidget == null) {
                    groupMemberWidget = new GroupMemberMessageRenderer(context);
                }
                view = groupMemberWidget;
                break;
            case GROUP_CHAT:
                if (groupChatWidget == null) {
                    groupChatWidget = new GroupChatShareItem(context, displayMetrics);
                }
                view = groupChatWidget;
                break;
            case SYSTEM:
                if (systemWidget == null) {
                    systemWidget = new SysChatItemView(context);
                }
                view = systemWidget;
                break;
            case SUMMONS:
                if (summonsWidget == null) {
                    summonsWidget = new SummonsChatItemView(context, displayMetrics);
                }
                view = summonsWidget;
                break;
            case VOICE:
                if (voiceWidget == null) {
                    voiceWidget = new ChatVoiceItemRenderer(context, displayMetrics);
                }
                view = voiceWidget;
                break;
            case GROUP_APPLICATION_RESULT:
                if (groupApplicationResultWidget == null) {
                    groupApplicationResultWidget = new GroupApplicationChatItem(context);
                }
                view = groupApplicationResultWidget;
                break;
            case GROUP_BANNED_MEMBER:
                if (groupBannedMemberWidget == null) {
                    groupBannedMemberWidget = new GroupBannedMessageItem(context);
                }
                view = groupBannedMemberWidget;
                break;
            case SYS_RETRACTED:
                if (sysRetractedWidget == null) {
                    sysRetractedWidget = new RetractedChatItemView(context);
                }
                view = sysRetractedWidget;
                break;
            // Reachable only if a MessageType constant is added without a matching case here.
            default:
                throw new UnsupportedOperationException("Unsupported itemViewType : " + type);
        }
        return view;
    }

    /**
     * Maps the numeric code to an enum constant. For example, 5 gives SYSTEM and 6 gives
     * GROUP_CHAT. There is no case for 7, so 7, negative values and values above 12 all reach the
     * default.
     */
    public MessageType toMessageType(int msgType) {
        MessageType messageType;
        switch (msgType) {
            case 0:
                messageType = MessageType.TEXT;
                break;

            case 1:
                messageType = MessageType.IMAGE;
                break;

            case 2:
                messageType = MessageType.TRANSIENT_IMAGE;
                break;

            case 3:
                messageType = MessageType.SECRET;
                break;

            case 4:
                messageType = MessageType.GROUP_MEMBER;
                break;

            case 5:
                messageType = MessageType.SYSTEM;
                break;

            case 6:
                messageType = MessageType.GROUP_CHAT;
                break;

            case 8:
                messageType = MessageType.SUMMONS;
                break;

            case 9:
                messageType = MessageType.VOICE;
                break;

            case 10:
                messageType = MessageType.GROUP_APPLICATION_RESULT;
                break;

            case 11:
                messageType = MessageType.GROUP_BANNED_MEMBER;
                break;

            case 12:
                messageType = MessageType.SYS_RETRACTED;
                break;

            default:
                throw new UnsupportedOperationException("Unsupported messageType : " + msgType);
        }
        return messageType;
    }
}
