/*
 * Binds a group-application result message into a text row in which a join phrase is a link.
 * bindHolder fetches the group application chat from the cache by chat id and appends the join
 * phrase when a non-owner's application was approved. It then marks every occurrence of that
 * phrase with a TextLinkSpan carrying the group chat id, and enables link clicks on the text view.
 * A click reaches linkListener with the phrase and with the view tagged by the group chat id.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupApplicationResult;
import com.qualeto.android.mimi.models.entities.chat.GroupApplicationChat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupApplicationChatItem extends ChatItemRenderer
{
    public GroupApplicationChatItem(Context context)
    {
        super(context);
    }

    @Override
    protected void bindHolder(ChatMessage chatMessage, ViewHolder holder)
    {
        GroupApplicationChat groupApplicationChat = (GroupApplicationChat) appModels.getChatBaseCache().getBase(chatMessage.getChatId());
        ChatMsgGroupApplicationResult msgItem = (ChatMsgGroupApplicationResult) chatMessage.getChatMsgItem();
        String applicationMessage = msgItem.getContent();
        // The phrase is appended only for a member who is not the owner and only once the status
        // is APPROVED; an owner sees the content unchanged.
        if (!groupApplicationChat.isGroupOwner() && msgItem.getStatus() == AppConfigModule.GroupChatApplicationStatus.APPROVED)
        {
            applicationMessage += " 进入群聊";
        }
        SpannableStringBuilder sBuilder = new SpannableStringBuilder(applicationMessage);
        TextLinkSpan[] textSpans = sBuilder.getSpans(0, sBuilder.length(), TextLinkSpan.class);
        for (TextLinkSpan textSpan : textSpans)
        {
            sBuilder.removeSpan(textSpan);
        }

        // Every match in the final text becomes a link to the same group, including any occurrence
        // already present in the server content.
        Matcher matcher = Pattern.compile("进入群聊", Pattern.CASE_INSENSITIVE).matcher(sBuilder);
        while (matcher.find())
        {
            sBuilder.setSpan(new TextLinkSpan(matcher.group(), groupApplicationChat.getGroupChatId()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.contentView.setText(sBuilder);
        // LinkMovementMethod is what lets the TextView pass touches to the ClickableSpans.
        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private ContentClickListener linkListener;
    
    public void setLinkListener(ContentClickListener listener)
    {
        linkListener = listener;
    }
    
    private class TextLinkSpan extends ClickableSpan
    {
        private String groupChatId;
        private String text;

        public TextLinkSpan(String text, String groupChatId)
        {
            this.text = text;
            this.groupChatId = groupChatId;
        }
        
        @Override
        public void onClick(View view)
        {
            // Without a listener the click does nothing. Before forwarding, the view is flagged
            // under linkify_text_click and its plain tag is replaced by the group chat id, both of
            // which the listener can read from the view.
            if (linkListener != null)
            {
                view.setTag(R.id.linkify_text_click, true);
                view.setTag(groupChatId);
                linkListener.onContentClick(view, text);
                view.clearFocus();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            // Links get this fixed opaque color and no underline.
            ds.setColor(Color.argb(0xff, 0x3c, 0xb4, 0x96));
            ds.setUnderlineText(false);
        }
    }
}
