/*
 * Builds and fills the chat row for a voice message. It places the play icon and duration label on
 * the sender's side and sizes the row by clip length. getChatItemView inflates the row and stores
 * a VoiceChatItemViewHolder as its plain tag, and display casts that tag back, so display must be
 * given a row made by this builder. display also decides which shared status views show (loading,
 * failed, unread) by combining the message's send status with the voice clip's own status.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgVoice;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

public class VoiceChatItemBuilder extends BaseChatItemBuilder{
    /**
     * Holds the duration label and play icon, found once when the row is inflated, so display
     * reaches them without searching the view tree.
     */
    public static class VoiceChatItemViewHolder {
        private TextView durationView;
        private ImageView playVoiceView;

        VoiceChatItemViewHolder(View convertView) {
            durationView = (TextView) convertView.findViewById(R.id.duration);
            playVoiceView = (ImageView) convertView.findViewById(R.id.play_voice);
        }

        public TextView getDurationView() {
            return durationView;
        }

        public ImageView getPlayVoiceView() {
            return playVoiceView;
        }
    }

    /**
     * Appended after the value from Utils.mills2second to form the duration label.
     */
    private static final String SECOND_STRING = "″";
    private int loginUserColor;
    private int converserColor;
    private ChatManager chatManager;
    /**
     * Row width for a zero-length clip: 80 dp converted to pixels for this display.
     */
    private int layoutMinWidth;

    public VoiceChatItemBuilder(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
        Resources res = context.getResources();

        loginUserColor = res.getColor(R.color.chat_voice_duration_login_user);
        converserColor = res.getColor(R.color.chat_voice_duration_converser);
        chatManager = ManagerCenter.getInstance().getChatManager();
        layoutMinWidth = Utils.dipToPixels(displayMetrics, 80);
    }

    @Override
    public View getChatItemView(ChatMessage message) {
        // Inflated without a parent. The holder goes into the plain tag, which display reads back.
        View convertView = inflater.inflate(R.layout.older_chat_item_voice, null);
        convertView.setTag(new VoiceChatItemViewHolder(convertView));
        return convertView;
    }

    @Override
    public void display(View childView, ChatMessage message, ChatItemStatusViewHolder chatItemStatusViewHolder) {
        VoiceChatItemViewHolder vholder = (VoiceChatItemViewHolder) childView.getTag();
        ChatMsgVoice msgVoice = (ChatMsgVoice) message.getChatMsgItem();
        long duration = msgVoice.getDuration();
        vholder.durationView.setTextColor(message.isFromLoginUser() ? loginUserColor : converserColor);
        vholder.durationView.setText(Utils.mills2second(duration) + SECOND_STRING);
        RelativeLayout.LayoutParams durationParams = (RelativeLayout.LayoutParams) vholder.durationView.getLayoutParams();
        RelativeLayout.LayoutParams playVoiceParams = (RelativeLayout.LayoutParams) vholder.playVoiceView.getLayoutParams();

        // The user's own messages pin the icon to the right edge with the duration to its left,
        // and received messages mirror this. Each rule set with 0 clears its opposite, so params
        // that already carry the other side's rules end up with a single anchor.
        if (message.isFromLoginUser()) {
            playVoiceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            playVoiceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            durationParams.addRule(RelativeLayout.ALIGN_TOP, vholder.playVoiceView.getId());
            durationParams.addRule(RelativeLayout.ALIGN_BOTTOM, vholder.playVoiceView.getId());
            durationParams.addRule(RelativeLayout.LEFT_OF, vholder.playVoiceView.getId());
            durationParams.addRule(RelativeLayout.RIGHT_OF, 0);
            vholder.playVoiceView.setImageResource(R.drawable.ic_voice_login_user);
            // Padding is mirrored between the two sides: 4 dp toward the duration label, 6 dp
            // toward the outer edge, and 12 dp top and bottom.
            vholder.playVoiceView.setPadding(Utils.dipToPixels(displayMetrics,4), Utils.dipToPixels(displayMetrics,12), Utils.dipToPixels(displayMetrics,6), Utils.dipToPixels(displayMetrics,12));
        } else {
            playVoiceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            playVoiceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            durationParams.addRule(RelativeLayout.ALIGN_TOP, vholder.playVoiceView.getId());
            durationParams.addRule(RelativeLayout.ALIGN_BOTTOM, vholder.playVoiceView.getId());
            durationParams.addRule(RelativeLayout.LEFT_OF, 0);
            durationParams.addRule(RelativeLayout.RIGHT_OF, vholder.playVoiceView.getId());
            vholder.playVoiceView.setImageResource(R.drawable.ic_voice_converser);
            vholder.playVoiceView.setPadding(Utils.dipToPixels(displayMetrics,6), Utils.dipToPixels(displayMetrics,12), Utils.dipToPixels(displayMetrics,4), Utils.dipToPixels(displayMetrics,12));
        }

        // For example, with layoutMinWidth 200 px and loginUserMessageMaxWidth 600 px, a 15-second
        // clip gives 200 + 400 * 15 / 60 = 300 px.
        ViewGroup.LayoutParams params = childView.getLayoutParams();
        // 宽度随时长从最小宽度线性增长，60 秒时达到最大宽度
        params.width = layoutMinWidth + (loginUserMessageMaxWidth - layoutMinWidth) * Utils.mills2second(duration) / 60;
        childView.setLayoutParams(params);
        // Uses a keyed tag, so the holder stored with setTag(Object) stays in place.
        childView.setTag(R.id.chat_message_tag, message);

        // Only the user's own messages take sending or failed state from ChatMessage.getStatus.
        // Received messages start with both views hidden.
        boolean showSendingView = false;
        boolean showFailedView = false;
        if(message.isFromLoginUser()){
            showSendingView = message.getStatus() == ChatMessage.STATUS_SENDING ? true :false;
            showFailedView = message.getStatus() == ChatMessage.STATUS_FAILED ? true :false;
        }
        chatItemStatusViewHolder.failedView.setTag(R.id.chat_message_tag, message);
        // The clip's own status can override those flags. DOWNLOADING forces the loading view and
        // FAILED forces the failed view, for received messages too, while INIT and PLAYING leave
        // the flags as computed and only choose the icon. For example, a received clip that is
        // still downloading shows the loading view and, by the check below, no unread mark.
        switch (msgVoice.getStatus()){
            case INIT:{
                if(message.isFromLoginUser()){
                    vholder.playVoiceView.setImageResource(R.drawable.ic_voice_login_user);
                }else{
                    vholder.playVoiceView.setImageResource(R.drawable.ic_voice_converser);
                }
                break;
            }
            // PLAYING swaps to the play drawables and has Utils start their animation. INIT sets
            // the same still icon that was chosen above.
            case PLAYING:{
                if(message.isFromLoginUser()){
                    vholder.playVoiceView.setImageResource(R.drawable.play_voice_login_user);
                }else{
                    vholder.playVoiceView.setImageResource(R.drawable.play_voice_converser);
                }
                Utils.playAnimationDrawable(vholder.playVoiceView);
                break;
            }
            case DOWNLOADING:{
                showSendingView = true;
                showFailedView = false;
                break;
            }
            case FAILED:{
                showSendingView = false;
                showFailedView = true;
                break;
            }
        }
        Utils.setVisibility(chatItemStatusViewHolder.loadingView, showSendingView ? View.VISIBLE : View.GONE);
        Utils.setVisibility(chatItemStatusViewHolder.failedView, showFailedView ? View.VISIBLE : View.GONE);
        // 1,必须为接收消息 2,语音未播放 3,发送消息状态不成功
        Utils.setVisibility(chatItemStatusViewHolder.unreadView, !message.isFromLoginUser()
                && !chatManager.isVoiceRead(message)
                && !showSendingView
                && !showFailedView ? View.VISIBLE : View.GONE);
    }

}
