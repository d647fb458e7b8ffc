/*
 * Single-chat info screen for a chat that started from a secret. On top of
 * AbsSingleChatInfoActivity it adds the secret's image and text, a way to open the secret, and a
 * block-all switch. refreshViews looks up its views on every refresh, before the parent's refresh
 * runs, and then fills them from the chat cast to SecretSingleChat. Blocking goes through the
 * parent's block task. When the parent reports a TYPE_ALL toggle, this screen inverts the
 * block-all box.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.BlockType;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * 来自秘密会话信息
 */
public class SecretSingleChatInfoActivity extends AbsSingleChatInfoActivity {
    
    private TextView fromView;
    private ImageView secretImageView;
    private TextView secretContentView;
    private ChatInfoItemCheckBox blockAllCheckBox;
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_secret_single_chat_info;
    }
    
    @Override
    protected void refreshViews() {
        findViews();
        super.refreshViews();
        
        SecretSingleChat secretChat = (SecretSingleChat) chat;
        fromView.setText(R.string.single_chat_info_item_from_secret);
        
        String bgImageUrl = secretChat.getSecretImageUrl();
        ImageLoader.getInstance().displayImage(bgImageUrl, secretImageView);
        // Text is black over the default background and white over any other image.
        // AppUtils.isDefaultBackground decides this from the same URL that is passed to the image
        // loader.
        secretContentView.setTextColor(AppUtils.isDefaultBackground(bgImageUrl) ? Color.BLACK : Color.WHITE);
        secretContentView.setText(secretChat.getSecretContent());
        
        blockAllCheckBox.setTitle(R.string.single_chat_info_item_block_all_for_secret);
        blockAllCheckBox.setChecked(secretChat.isAllBlocked());
    }
    
    private void findViews() {
        fromView = (TextView) findViewById(R.id.from);
        secretImageView = (ImageView) findViewById(R.id.secret_image);
        secretContentView = (TextView) findViewById(R.id.secret_content);
        blockAllCheckBox = (ChatInfoItemCheckBox) findViewById(R.id.block_all);
    }
    
    @Override
    protected void toggleBlockOther(BlockType blockType) {
        super.toggleBlockOther(blockType);
        if (blockType == BlockType.TYPE_ALL) {
            blockAllCheckBox.setChecked(!blockAllCheckBox.isChecked());
        }
    }
    
    public void clickOnSecret(View v) {
        // Opens the secret using the id stored on the chat, showing the ALL feed type.
        SecretActivity.start(this, ((SecretSingleChat) chat).getSecretId(), FeedType.ALL, false);
    }
    
    /**
     * Sends the box's current checked state with TYPE_ALL to the shared task returned by
     * getBlockTask.
     */
    public void clickOnBlockAll(View v) {
        getBlockTask().setParams(chat.getChatId(), BlockType.TYPE_ALL, blockAllCheckBox.isChecked());
    }
}
