package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.controller.IChatItemBuilder;
import com.qualeto.android.controller.activity.ChatMessageCenter;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
    /**
     * Starts at -1 so the first recalculation always clears any stored display times.
     */
    private int preCalcTimePointDay = -1;//前一次显示时间时对应的天数

    protected List<ChatMessage> chatMessages;
    protected DisplayMetrics displayMetrics;
    protected Context context;
    private View.OnLongClickListener onLongClickListener;
    private MessageItemBuilderFactory itemBuilderFactory;
    private String firstUnreadMsgId;//第一条未读消息的message id

    public ChatAdapter(Context context, DisplayMetrics displayMetrics) {
        this.context = context;
        this.displayMetrics = displayMetrics;
        this.chatMessages = new ArrayList<ChatMessage>();

        this.itemBuilderFactory = new MessageItemBuilderFactory(displayMetrics);

    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public void setChatMessages(List<ChatMessage> chatMessages) {
        // A null list is ignored and the current messages stay in place.
        if (null != chatMessages) {
            this.chatMessages = chatMessages;
            notifyDataSetChanged();
        }
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage chatMessage = getItem(position);
        // The view type is the enum ordinal, so it always falls within the getViewTypeCount range.
        return itemBuilderFactory.getItemViewType(chatMessage.getType()).ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return MessageItemBuilderFactory.ItemViewType.values().length;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = getItem(position);
        IChatItemBuilder chatItemBuilder = itemBuilderFactory.getChatItemBuilder(context, message);
        //没有对应的消息构建器。
        if (null == chatItemBuilder) {
            return null;
        }
        // Only BaseChatItemBuilder instances receive the long-click listener and the first unread
        // id; other builders get neither.
        if (chatItemBuilder instanceof BaseChatItemBuilder) {
            BaseChatItemBuilder baseChatItemBuilder = (BaseChatItemBuilder) chatItemBuilder;
            //设置相关内容
            baseChatItemBuilder.setOnLongClickListener(onLongClickListener);
            baseChatItemBuilder.setFirstUnreadMsgId(firstUnreadMsgId);

        }
        return chatItemBuilder.getView(message, convertView, parent);
    }

    public void clear() {
        chatMessages.clear();
        notifyDataSetChanged();
    }

    public void addChatMessage(ChatMessage chatMessage) {
        //去重
        if (!chatMessages.contains(chatMessage)) {
            chatMessages.add(chatMessage);
        }
        notifyDataSetChanged();
    }

    public ChatMessage getChatMessageById(String messageId) {
        for (ChatMessage message : chatMessages) {
            if (message.getMsgId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        //在数据发生重置和变换的时候,处理时间的显示问题
        resetTimePoint();
        super.notifyDataSetChanged();
    }

    /**
     * 重新计算时间显示
     */
    private void resetTimePoint() {
        long preMessageTime = 0;
        ChatMessage curMessage = null;
        //本轮时间，对应本轮消息是哪一天的
        int nowCalcTimePointDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        for (int i = 0; i < chatMessages.size(); i++) {
            curMessage = chatMessages.get(i);
            // 0 marks the first message, which always gets a time point.
            preMessageTime = i == 0 ? 0 : chatMessages.get(i - 1).getTime();
            long curMessageTime = curMessage.getTime();
            //如果上次设置时间的时候和现在不是同一天，那么重置自动生成的显示时间
            if (preCalcTimePointDay != nowCalcTimePointDay) {
                curMessage.setDisplayTime(null);
            }

            //第一条消息，或与前一条消息间隔超过5分钟
            if (preMessageTime == 0 || curMessageTime - preMessageTime > 5 * 60 * 1000) {
                curMessage.setNeedShowTimePoint(true);
                //生成的显示时间
                if (null == curMessage.getDisplayTime()) {
                    curMessage.setDisplayTime(Utils.calcDisplayTimePoint(new Date(curMessage.getTime())));
                }
            } else {
                //如果已经有显示时间了，那么需要显示时间
                curMessage.setNeedShowTimePoint(null != curMessage.getDisplayTime());
            }

        }
        // Saved only after the loop, so every message in one pass is judged against the same day.
        this.preCalcTimePointDay = nowCalcTimePointDay;
    }

    public void removeSendFailedMessage(ChatMessage chatMessage) {
        ChatMessageCenter.getInstance().removeSendFailedMessage(chatMessage);
        chatMessages.remove(chatMessage);
        notifyDataSetChanged();
    }

    public void calUnreadPosition(int unreadSize) {
        // With 20 messages and 3 unread, the first unread is at index 17. A result out of range,
        // such as 0 unread, keeps the previous id.
        int position = chatMessages.size() - unreadSize;
        if (position >= 0 && position < chatMessages.size()) {
            firstUnreadMsgId = chatMessages.get(position).getMsgId();
        }
    }

    public boolean isLastSucMessageSendFromLoginUser() {
        // Scans from the newest message. Messages whose status is not 0 are skipped, and only the
        // newest status-0 message decides the result.
        for (int i = chatMessages.size() - 1; i >= 0; i--) {
            if (chatMessages.get(i).getStatus() != ChatMessage.STATUS_NORMAL) {
                continue;
            }
            ChatMessage chatMessage = chatMessages.get(i);
            return chatMessage.isUserMessage() && chatMessage.isFromLoginUser();
        }
        return false;
    }

}
