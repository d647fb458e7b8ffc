/*
 * Maps a ChatMessage type code to an ItemViewType and returns one builder per view type. Each
 * builder is created lazily on the first request for that type and reused afterwards. The Context
 * given on that first request is the one the builder is built with; contexts passed on later calls
 * are ignored for that type. The DisplayMetrics given at construction go to every builder except
 * the GROUP_MEMBER and SYSTEM ones, which take only a context. An unknown type code throws
 * UnsupportedOperationException.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.util.DisplayMetrics;

import com.qualeto.android.controller.IChatItemBuilder;
import com.qualeto.android.model.domain.ChatMessage;

public class MessageItemBuilderFactory
{
    /**
     * Each builder field stays null until a message of its type is first requested, then holds
     * that single shared instance.
     */
    private TextChatItemBuilder mTextChatItemBuilder;
    private VoiceChatItemBuilder mVoiceMessageChatItemBuilder;
    private ImageChatItemBuilder mImageChatItemBuilder;
    private TransientImageChatItemBuilder mTransientImageChatItemBuilder;
    private SecretMessageChatItemBuilder mSecretMessageChatItemBuilder;
    private GroupMemberMessageChatItemBuilder mGroupMemberMessageChatItemBuilder;
    private SystemMessageChatItemBuilder mSystemMessageChatItemBuilder;
    private SummonsMessageChatItemBuilder mSummonsMessageChatItemBuilder;
    private GroupChatMessageChatItemBuilder mGroupMessageChatItemBuilder;
    /**
     * Shared by all builders that take metrics, so they size their content from the same screen
     * values.
     */
    private DisplayMetrics displayMetrics;

    public MessageItemBuilderFactory(DisplayMetrics displayMetrics)
    {
        this.displayMetrics = displayMetrics;
    }

    /**
     * The first call with a VOICE message creates a VoiceChatItemBuilder with this context; every
     * later VOICE call returns that same object.
     */
    public IChatItemBuilder getChatItemBuilder(Context context, ChatMessage chatMessage)
    {
        ItemViewType itemViewType = getItemViewType(chatMessage.getType());
        switch (itemViewType)
        {
            case TEXT:
                if (mTextChatItemBuilder == null)
                    mTextChatItemBuilder = new TextChatItemBuilder(context, displayMetrics);
                return mTextChatItemBuilder;

            case VOICE:
                if (mVoiceMessageChatItemBuilder == null)
                    mVoiceMessageChatItemBuilder = new VoiceChatItemBuilder(context, displayMetrics);
                return mVoiceMessageChatItemBuilder;

            case IMAGE:
                if (mImageChatItemBuilder == null)
                    mImageChatItemBuilder = new ImageChatItemBuilder(context, displayMetrics);
                return mImageChatItemBuilder;

            case TRANSIENT_IMAGE:
                if (mTransientImageChatItemBuilder == null)
                    mTransientImageChatItemBuilder = new TransientImageChatItemBuilder(context, displayMetrics);
                return mTransientImageChatItemBuilder;

            case SECRET:
                if (mSecretMessageChatItemBuilder == null)
                    mSecretMessageChatItemBuilder = new SecretMessageChatItemBuilder(context, displayMetrics);
                return mSecretMessageChatItemBuilder;

            // The group-member builder is constructed without display metrics, unlike most others.
            case GROUP_MEMBER:
                if (mGroupMemberMessageChatItemBuilder == null)
                    mGroupMemberMessageChatItemBuilder = new GroupMemberMessageChatItemBuilder(context);
                return mGroupMemberMessageChatItemBuilder;

            case GROUP_CHAT:
                if (mGroupMessageChatItemBuilder == null)
                    mGroupMessageChatItemBuilder = new GroupChatMessageChatItemBuilder(context, displayMetrics);
                return mGroupMessageChatItemBuilder;

            // The system builder is likewise constructed with the context alone.
            case SYSTEM:
                if (mSystemMessageChatItemBuilder == null)
                    mSystemMessageChatItemBuilder = new SystemMessageChatItemBuilder(context);
                return mSystemMessageChatItemBuilder;

            case SUMMONS:
                if (mSummonsMessageChatItemBuilder == null)
                    mSummonsMessageChatItemBuilder = new SummonsMessageChatItemBuilder(context, displayMetrics);
                return mSummonsMessageChatItemBuilder;
            }

        // Every ItemViewType constant has a case above, so this line gives the method a required
        // exit and runs only for a constant that has no case.
        throw new UnsupportedOperationException("Unsupported itemViewType : " + itemViewType);
    }

    /**
     * Translates ChatMessage.Type codes one to one; any other int throws here, before a builder is
     * chosen.
     */
    public ItemViewType getItemViewType(int type)
    {
        ItemViewType itemViewType;
        switch (type)
        {
        case ChatMessage.Type.TEXT:
            itemViewType = ItemViewType.TEXT;
            break;
        case ChatMessage.Type.VOICE:
            itemViewType = ItemViewType.VOICE;
            break;
        case ChatMessage.Type.IMAGE:
            itemViewType = ItemViewType.IMAGE;
            break;
        case ChatMessage.Type.TRANSIENT_IMAGE:
            itemViewType = ItemViewType.TRANSIENT_IMAGE;
            break;
        case ChatMessage.Type.SECRET:
            itemViewType = ItemViewType.SECRET;
            break;
        case ChatMessage.Type.GROUP_MEMBER:
            itemViewType = ItemViewType.GROUP_MEMBER;
            break;
        case ChatMessage.Type.SYSTEM:
            itemViewType = ItemViewType.SYSTEM;
            break;
        case ChatMessage.Type.GROUP_CHAT:
            itemViewType = ItemViewType.GROUP_CHAT;
            break;
        case ChatMessage.Type.SUMMONS:
            itemViewType = ItemViewType.SUMMONS;
            break;
        default:
            throw new UnsupportedOperationException("Unsupported messageType : " + type);
        }
        return itemViewType;
    }

    public enum ItemViewType
    {
        /**
         * ordinal() follows this declaration order, which differs from the order of the switch
         * cases above.
         */
        TEXT, IMAGE, TRANSIENT_IMAGE, SECRET, GROUP_MEMBER, GROUP_CHAT, SYSTEM, SUMMONS, VOICE;
    }
}
