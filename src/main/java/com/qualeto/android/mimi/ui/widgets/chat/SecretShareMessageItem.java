/*
 * Fills a shared secret card with a fixed title, the secret's text with emoticons rendered, and
 * its image, and makes a tap on the card open that secret.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSecret;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.util.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SecretShareMessageItem extends ChatShareItem {


    public SecretShareMessageItem(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
    }

    @Override
    protected void bindShare(ChatMessage message, View wrapper, ShareHolder holder) {
        ChatMsgSecret msgSecret = (ChatMsgSecret) message.getChatMsgItem();

        holder.titleView.setText(context.getString(R.string.message_title_share_secret));
        EmoticonHelper.setEmoticonText(holder.contentView, msgSecret.getSecretContent());

        // When AppUtils.isBackgroundPath accepts the image URL, the thumbnail is hidden instead of
        // loaded; the else branch restores visibility for recycled cards.
        if (AppUtils.isBackgroundPath(msgSecret.getSecretImageUrl())) {
            AppUtils.setVisibilityIfChanged(holder.imageView, View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(msgSecret.getSecretImageUrl(), holder.imageView, shareImageOptions);
            AppUtils.setVisibilityIfChanged(holder.imageView, View.VISIBLE);
        }

        wrapper.setOnClickListener(openSecretListener);
        // The shared listener reads the secret id from the wrapper's tag, so the id is refreshed
        // on every bind.
        wrapper.setTag(msgSecret.getSecretId());
    }

    View.OnClickListener openSecretListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String secretId = (String) v.getTag();

            // context is cast to Activity and must be one; the secret opens with FeedType.ALL and
            // false as fixed arguments.
            SecretActivity.start((Activity) context, secretId, FeedType.ALL, false);
        }
    };

}
