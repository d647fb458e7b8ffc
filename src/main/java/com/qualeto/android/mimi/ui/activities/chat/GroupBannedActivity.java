/*
 * Shows the reports behind one member's ban in a group chat and lets the user lift the ban or kick
 * the member. start passes chatId, banId and userId as intent extras, and onCreate reads them
 * back. The ban details are then loaded through ChatBanHandler with the shared banListener. The
 * listener's three callbacks, for detail, cancel and kick, refresh the report list or update the
 * banned-member cache. After a successful cancel or kick the screen closes. On failure, only a
 * non-blank error message is toasted.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatBanHandler;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.ChatReportAdapter;
import com.qualeto.android.mimi.ui.widgets.MainTabItem;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupBannedActivity extends BaseMimiActivity implements View.OnClickListener {
    private static final Logger LOG = LoggerFactory.getLogger(GroupBannedActivity.class);

    private String banId;
    private String userId;
    private String chatId;
    private ListView bannedListView;
    private Button unbannedButton;
    private Button kickOutButton;
    private ChatBanHandler banManager;

    private ChatReportAdapter adapter;
    /**
     * Shared by loadBanDetail, cancelBan and kickMember. It reads the banId, chatId and userId
     * fields, so those must be set before any of these requests are made.
     */
    private ChatBanHandler.BanCallback banListener = new ChatBanHandler.BanCallback() {
        @Override
        protected void onCancel(boolean success, int errorCode, String errorMsg) {
            if (success) {
                // After a lifted ban the member leaves the banned cache through removeMember,
                // while a kick uses dropMember. The two outcomes are recorded through different
                // cache calls.
                appContainer.getBannedMemberCache().removeMember(chatId, userId);
                toastHelper.showResText(R.string.unbanned_suc, Toast.LENGTH_LONG);
                finish();
            } else if (StringUtils.isNotBlank(errorMsg)) {
                toastHelper.showText(errorMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onDetail(boolean success, int errorCode, String errorMsg) {
            if (success) {
                // The detail response is not read directly. The list is rebuilt from the report
                // cache under banId.
                adapter.setReports(appContainer.getReportCache().getReports(banId));
            } else if (StringUtils.isNotBlank(errorMsg)) {
                toastHelper.showText(errorMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onKick(boolean success, int errorCode, String errorMsg) {
            if (success) {
                appContainer.getBannedMemberCache().dropMember(chatId, userId);
                toastHelper.showResText(R.string.kick_out_suc, Toast.LENGTH_LONG);
                finish();
            } else if (StringUtils.isNotBlank(errorMsg)) {
                toastHelper.showText(errorMsg, Toast.LENGTH_LONG);
            }
        }
    };

    public static void start(Context context , String chatId, String banId, String userId) {
        Intent intent = new Intent(context, GroupBannedActivity.class);
        // If this activity is already in the task, the activities above it are cleared instead of
        // stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("chatId", chatId);
        intent.putExtra("banId", banId);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_banned);
        initViews();
        // The adapter is attached before the extras are read, so onResume can fill it right after
        // onCreate.
        adapter = new ChatReportAdapter(this, getResources().getDisplayMetrics());
        bannedListView.setAdapter(adapter);

        banId = getIntent().getStringExtra("banId");
        userId = getIntent().getStringExtra("userId");
        chatId = getIntent().getStringExtra("chatId");
        GroupChat chat = (GroupChat)appContainer.getChatBaseCache().getBase(chatId);
        // Kicking is left enabled only for the group owner. Lifting the ban stays available to
        // anyone who reaches this screen.
        if(!chat.isOwner()){
            kickOutButton.setEnabled(false);
        }
        banManager = HandlerRegistry.getInstance().getChatBanHandler();
        // The result arrives through onDetail, which swaps in the cached reports for this ban.
        banManager.loadBanDetail(banId, banListener);
    }

    private void initViews(){
        bannedListView = (ListView)findViewById(R.id.banned_list);
        unbannedButton = (Button)findViewById(R.id.unbanned);
        kickOutButton = (Button)findViewById(R.id.kick_out);

        unbannedButton.setOnClickListener(this);
        kickOutButton.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Shows whatever reports are already cached for banId at once. onDetail replaces them once
        // the detail request returns.
        adapter.setReports(appContainer.getReportCache().getReports(banId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group_banned_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_banned_rule:
                handled = true;
                ThemedAlertDialogBuilder b = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
                b.setTitle(R.string.banned_rule_dialog_title);
                b.setMessage(R.string.banned_rule_dialog_message);
                b.setNeutralButton(R.string.default_negative_button_text_only, null);
                b.show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.unbanned:
                ThemedAlertDialogBuilder b = new ThemedAlertDialogBuilder(GroupBannedActivity.this, displayMetrics, eventBus);
                b.setTitle(R.string.unbanned_dialog_title);
                b.setMessage(R.string.unbanned_dialog_message);
                b.setNegativeButton(R.string.cancel, null);
                b.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The request runs only after the user confirms. On success
                                // onCancel updates the cache and closes the screen.
                                banManager.cancelBan(banId, banListener);
                            }
                        });
                b.show();
                break;
            case R.id.kick_out:
                b = new ThemedAlertDialogBuilder(GroupBannedActivity.this, displayMetrics, eventBus);
                b.setTitle(R.string.kick_out_dialog_title);
                b.setMessage(R.string.kick_out_dialog_message);
                b.setNegativeButton(R.string.cancel, null);
                b.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The kick request passes only userId. On success onKick updates
                                // the banned cache for this chat and closes the screen.
                                banManager.kickMember(userId, banListener);
                            }
                        });
                b.show();
                break;
        }
    }

    @Override
    protected void navigateToFeed() {
        // Goes back to the main navigation screen with the chat tab selected.
        NavigationActivity.startWithTab(this, MainTabItem.MainNaviTab.CHAT.name());
    }
}
