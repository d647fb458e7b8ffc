/*
 * Chat-info screen for anonymous-letter single chats; it extends the shared single-chat info
 * screen with its own layout, a block checkbox and a button that starts a new anonymous letter
 * through the WeChat entry activity.
 */
package com.qualeto.android.mimi.ui.activities.lab;

import android.os.Bundle;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.chat.AbsSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.android.mimi.wxapi.WXEntryActivity;

public class AnonymousLetterSingleChatInfoActivity extends AbsSingleChatInfoActivity {

    private ChatInfoItemCheckBox blockOtherCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViews();
        // blockOtherCheckBox is null until findViews runs, so the lookup must come first.
        blockOtherCheckBox.setLineMatch(true);
    }

    private void findViews() {
        blockOtherCheckBox = (ChatInfoItemCheckBox) findViewById(R.id.block_other);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_anonymous_single_chat_info;
    }


    /**
     * Click handler bound in the layout; it passes this screen's display metrics and event bus to
     * the WeChat entry activity.
     */
    public void clickOnStartFromAnonymousLetter(View view) {
        WXEntryActivity.sendAnonymousLetter(this,getResources().getDisplayMetrics(),eventBus);
    }
}
