/*
 * Edits whether joining a group chat needs a validation question, and what that question is, for
 * the group whose id arrives in the "chatId" extra. onCreate builds an EditText inside the
 * question row, loads the GroupChat from the chat cache and fills the check box, the question and
 * the permission text from it. Each edit to the question is written onto the GroupChat object the
 * cache returned. Ticking the box shows or hides the question row, but a group that already has a
 * gender limit or a password first gets a warning dialog. Saving goes through
 * GroupChatValidationUpdater, whose callback caches the returned chat and closes the screen.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.task.GroupChatValidationUpdater;
import com.qualeto.android.mimi.ui.activities.BaseSaveActionActivity;
import com.qualeto.android.mimi.ui.widgets.SectionCheckBoxItemView;
import com.qualeto.android.mimi.ui.widgets.SectionCustomView;
import com.qualeto.android.mimi.ui.widgets.SectionListView;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.GroupChatDescriptions;

/**
 * 设置群权限页面
 */
public class SetGroupChatPermissionActivity extends BaseSaveActionActivity
        implements SectionCheckBoxItemView.CheckBoxListener {
    private TextView permissionText;
    private SectionListView validationContainer;
    private SectionCheckBoxItemView validationCheckBox;
    private SectionCustomView validationQuestionView;
    private EditText questionEditText;

    private ThemedAlertDialogBuilder validationDialog;
    private GroupChat groupChat;

    /**
     * Starts for a result with request code 39. Only the id is passed; the chat itself is read
     * back from the cache.
     */
    public static void launch(Activity activity, String chatId) {
        Intent intent = new Intent(activity, SetGroupChatPermissionActivity.class);
        intent.putExtra("chatId", chatId);
        activity.startActivityForResult(intent, 39);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_permission);

        setSaveActionVisible(true);
        setSaveEnabled(true);

        permissionText = (TextView) findViewById(R.id.permission);
        validationContainer = (SectionListView) findViewById(R.id.create_group_chat_validation_container);
        validationCheckBox = (SectionCheckBoxItemView) findViewById(R.id.create_group_chat_validation);
        validationCheckBox.setListener(this);
        validationQuestionView = (SectionCustomView) findViewById(R.id.create_group_chat_validation_question);
        // The cast requires the question row to sit in a LinearLayout. Its height is fixed at 88
        // dp, converted to pixels with the activity's display metrics.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) validationQuestionView.getLayoutParams();
        lp.height = AppUtils.dpToPx(displayMetrics, 88.0F);

        // Built in code with no background and no padding, and with text starting at the top, so
        // it fills the fixed-height row.
        questionEditText = new EditText(this);
        questionEditText.setHint(getResources().getString(R.string.create_group_chat_validation_question_hint));
        questionEditText.setBackgroundDrawable(null);
        questionEditText.setGravity(Gravity.TOP);
        questionEditText.setPadding(0, 0, 0, 0);
        // afterTextChanged writes into groupChat. In onCreate the first text change is the setText
        // after the cache lookup, so groupChat is already assigned by the time this callback first
        // runs.
        questionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                groupChat.setValidationQuestion(s.toString());
            }
        });
        validationQuestionView.setView(questionEditText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Dividers are recalculated once the row is filled, and again whenever setQuestionVisible
        // changes the row.
        validationContainer.updateDividers();

        // The cast requires the cached base for this id to be a GroupChat.
        groupChat = (GroupChat) appContainer.getChatBaseCache().getBase(getIntent().getStringExtra("chatId"));
        validationCheckBox.setChecked(groupChat.isValidationNeeded());
        setQuestionVisible(groupChat.isValidationNeeded());

        questionEditText.setText(groupChat.getValidationQuestion());
        permissionText.setText(GroupChatDescriptions.getPermissionDescription(getResources(), groupChat));
    }

    @Override
    public void onSaveAction() {
        // Sends the current check state and question text. The screen stays open until onUpdated
        // runs. There the returned chat replaces the local one, the description is refreshed, the
        // chat is saved to the cache and the activity finishes.
        getGroupChatUpdater().update(groupChat, validationCheckBox.isChecked(),
                questionEditText.getText().toString(), new GroupChatValidationUpdater.ValidationCallback() {
                    @Override
                    public void onUpdated(GroupChat newChat) {
                        groupChat = newChat;
                        permissionText.setText(GroupChatDescriptions.getPermissionDescription(getResources(), groupChat));
                        appContainer.getChatBaseCache().saveBase(groupChat);
                        finish();
                    }
                });
    }

    /**
     * Set when the warning first appears and never cleared. The warning is therefore shown at most
     * once for each instance of the screen.
     */
    private boolean validationDialogShown;
    @Override
    public void onCheckedChanged(SectionCheckBoxItemView view, boolean isChecked) {
        // The first check on a group with a gender limit or a password opens the warning instead
        // of changing the question row. Confirm calls back into this method, which then passes
        // because the flag is already set.
        if (isChecked && !validationDialogShown && (groupChat.getLimitedGender() != null || groupChat.isNeedPassword())) {
            validationDialogShown = true;
            showValidationDialog();
            return;
        }

        setQuestionVisible(isChecked);
    }

    private GroupChatValidationUpdater groupChatUpdater;
    /**
     * Created on the first save and reused for any later saves.
     */
    private GroupChatValidationUpdater getGroupChatUpdater() {
        if (groupChatUpdater == null) {
            groupChatUpdater = new GroupChatValidationUpdater(this);
        }
        return groupChatUpdater;
    }

    private void showValidationDialog() {
        // Built only once, so its message reflects the group's state at that moment. A group with
        // both a password and a gender limit gets the password word, then "、", then the gender
        // word. A group with only a gender limit gets the gender word alone.
        if (validationDialog == null) {
            validationDialog = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
            
            Resources resources = getResources();
            StringBuilder sb = new StringBuilder();
            if (groupChat.isNeedPassword()) {
                sb.append(resources.getString(R.string.password));
            }
            if (groupChat.getLimitedGender() != null) {
                if (groupChat.isNeedPassword()) {
                    sb.append("、");
                }
                sb.append(resources.getString(R.string.gender));
            }
            validationDialog.setMessage(getResources().getString(R.string.dialog_message_group_chat_validation, sb.toString()));
            validationDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel unticks the box and hides the question row, undoing the tick that
                    // opened the dialog.
                    validationCheckBox.setChecked(false);
                    setQuestionVisible(false);
                }
            });

            validationDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Before the question row is shown, the permission text is replaced with the
                    // no-permission description. groupChat itself is not changed at this point.
                    permissionText.setText(R.string.group_chat_info_permission_non);
                    onCheckedChanged(validationCheckBox, true);
                }
            });
        }
        validationDialog.show();
    }

    /**
     * Recalculates the dividers after any visibility change so the section separators match the
     * row.
     */
    private void setQuestionVisible(boolean visible) {
        AppUtils.setVisibilityIfChanged(validationQuestionView, visible ? View.VISIBLE : View.GONE);
        validationContainer.updateDividers();
    }
}
