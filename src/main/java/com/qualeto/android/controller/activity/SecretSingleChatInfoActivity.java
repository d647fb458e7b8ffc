/*
 * Shows the info screen for a one-to-one chat that started from a secret, adding the secret's card
 * and a block-all switch to what the parent class sets up. setupViews treats the inherited chat as
 * a MobileSecretChat: it fills the card from it and seeds the switch from its block state. A tap
 * on the switch starts the parent's block task for TYPE_ALL. reverseCheckedState inverts the
 * switch whenever the parent reverses that type.
 */
package com.qualeto.android.controller.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.BlockType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;

import roboguice.inject.InjectView;

public class SecretSingleChatInfoActivity extends AbsSingleChatInfoActivity {
    @InjectView(R.id.from)
    private TextView fromView;
    @InjectView(R.id.secret_image)
    private ImageView secretImageView;
    @InjectView(R.id.secret_content)
    private TextView secretContentView;
    @InjectView(R.id.block_all)
    private ChatInfoItemCheckBox blockAllCheckBox;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_secret_single_chat_info;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // The cast assumes the inherited chat is a secret chat; any other chat type throws
        // ClassCastException here.
        MobileSecretChat secretChat = (MobileSecretChat) singleChat;
        fromView.setText(R.string.single_chat_info_item_from_secret);
        String secretImageUrl = secretChat.getSecretImageUrl();
        ImageLoader.getInstance().displayImage(secretImageUrl,
                secretImageView);
        // Text is black when the image URL is the default template and white for every other URL.
        secretContentView.setTextColor(Utils.isDefaultSecretTemplate(secretImageUrl) ?
                Color.BLACK : Color.WHITE);
        Utils.setupSecretCardContentView(secretContentView, getResources().getDimensionPixelSize(
                R.dimen.chat_list_item_width));
        secretContentView.setText(secretChat.getSecretContent());

        blockAllCheckBox.setTitle(R.string.single_chat_info_item_block_all_for_secret);
        blockAllCheckBox.setChecked(secretChat.isAllBlocked());
    }

    @Override
    protected void reverseCheckedState(BlockType type) {
        super.reverseCheckedState(type);
        // The block-all switch is the only switch in this class, so the parent handles all other
        // block types.
        if (type == BlockType.TYPE_ALL) {
            blockAllCheckBox.setChecked(!blockAllCheckBox.isChecked());
        }
    }

    public void clickOnSecret(View view) {
        Secret secret = new Secret(((MobileSecretChat) singleChat).getSecretId());
        SecretActivity.startActivityForResult(this, secret.getId(), secret.getSource(), false);
    }

    public void clickOnBlockAll(View view) {
        getBlockTask().execute(singleChat.getChatId(), BlockType.TYPE_ALL,
                blockAllCheckBox.isChecked());
    }
}
