/*
 * Lets the user edit one chat text field in a single EditText built in code, then returns the
 * updated chat to the caller. The EditContentType passed in picks the screen title. startFrom
 * packs the type, chat, starting text and allowEmpty flag into the intent, and onCreate reads them
 * back. When empty input is not allowed, a text watcher tracks whether the text is non-blank and
 * keeps the Save action's enabled state and colour in step with it. Pressing Save trims the text
 * and hands it to ChatInfoEditTask; on success the task's chat is set as the result and the screen
 * closes.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.ChatInfoEditTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileChat;

import org.apache.commons.lang.StringUtils;

/**
 * 群公告、群名称、好友备注的编辑界面
 */

public class ChatInfoTextEditActivity extends TrackedRoboActivity {
    /**
     * Keys shared by startFrom and onCreate. The chat travels under the literal key "chat", which
     * is also the key saveContent uses in the result intent.
     */
    private static final String EXTRA_CONTENT_TYPE = "contentType";
    private static final String EXTRA_CONTENT = "content";
    private static final String EXTRA_ALLOW_EMPTY = "allowEmpty";

    private EditText editText;
    @Inject
    private InputMethodManager inputMethodManager;
    private MenuItem saveMenuItem;
    private SpannableString saveText;
    private ChatInfoEditTask.EditContentType contentType;
    private ChatInfoEditTask changeContentTask;
    private MobileChat chat;
    /**
     * True when the current text is non-blank. It is only updated when allowEmpty is false, and it
     * drives the Save item's enabled state and colour.
     */
    private boolean hasContent;
    /**
     * When true, Save keeps the enabled-colour title set in onCreateOptionsMenu, and the text
     * watcher never changes it.
     */
    private boolean allowEmpty;

    /**
     * Starts the editor for a result under CHAT_INFO_TEXT_EDIT_ACTIVITY. The type and chat must be
     * Serializable, because onCreate reads them back with getSerializable.
     */
    public static void startFrom(Activity activity, ChatInfoEditTask.EditContentType contentType, MobileChat chat, String content, boolean allowEmpty) {
        Intent intent = new Intent(activity, ChatInfoTextEditActivity.class);
        intent.putExtra(EXTRA_CONTENT_TYPE, contentType);
        intent.putExtra("chat", chat);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_ALLOW_EMPTY, allowEmpty);
        activity.startActivityForResult(intent, Constants.RequestCode.CHAT_INFO_TEXT_EDIT_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // These casts must match what startFrom stored. An absent type reads as null, and
        // setupActionBar then falls back to the app name.
        contentType = (ChatInfoEditTask.EditContentType) extras.getSerializable(EXTRA_CONTENT_TYPE);
        chat = (MobileChat) extras.getSerializable("chat");

        String content = extras.getString(EXTRA_CONTENT);
        allowEmpty = extras.getBoolean(EXTRA_ALLOW_EMPTY);
        // setupActionBar reads contentType, so the extras must be unpacked first.
        setupActionBar();

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setPadding(20, 20, 20, 20);

        editText = new EditText(this);
        editText.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(content);
        // Puts the cursor after the starting text: content "abc" puts it at 3, and null content
        // puts it at 0.
        editText.setSelection(content == null ? 0 : content.length());

        linearLayout.addView(editText);
        setContentView(linearLayout);
        // The watcher is added after setText, so filling in the starting text does not run it.
        // hasContent keeps its false default until the first edit.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!allowEmpty) {
                    hasContent = StringUtils.isNotBlank(s.toString());
                    // Text can change before the menu has been built. invalidateOptionsMenu makes
                    // the system call onCreateOptionsMenu, which applies hasContent itself.
                    if (saveMenuItem == null) {
                        invalidateOptionsMenu();
                    } else {
                        updateSaveMenuItem();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_info_text_edit_actions, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // With allowEmpty set, Save always gets the enabled-colour title and is never disabled by
        // this class.
        if (allowEmpty) {
            saveMenuItem.setTitle(getActionText(true));
        } else {
            // Otherwise the title and enabled state follow hasContent, so updateSaveMenuItem needs
            // saveMenuItem assigned just above.
            updateSaveMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onHomePressed() {
        // Uses the edit field's window token to close the soft keyboard before the base class
        // handles the home press.
        Utils.hideSoftKeyboard(inputMethodManager, editText.getWindowToken());
        super.onHomePressed();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        boolean result;
        switch (itemId) {
            // Save is consumed here; every other item goes to the base class.
            case R.id.action_save:
                saveContent();
                result = true;
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

    private void setupActionBar() {
        int title;
        // Maps the content type to a title resource. Any other value, including null, gets
        // app_name.
        if (contentType == ChatInfoEditTask.EditContentType.TYPE_NAME) {
            title = R.string.group_chat_info_item_topic;
        } else if (contentType == ChatInfoEditTask.EditContentType.TYPE_DESCRIPTION) {
            title = R.string.group_chat_info_item_description;
        } else if (contentType == ChatInfoEditTask.EditContentType.TYPE_REMARK) {
            title = R.string.single_chat_info_item_remark;
        } else {
            title = R.string.app_name;
        }

        setTitle(title);
    }

    /**
     * Builds the coloured save title for either state and stores it in saveText.
     */
    private SpannableString getActionText(boolean enable) {
        String name = getString(R.string.action_save);
        int color = getResources().getColor(enable ? R.color.action_bar_action_enabled_text : R.color.action_bar_action_disabled_text);
        // saveText only ever holds the most recently built title.
        saveText = Utils.getColorString(name, color);
        return saveText;
    }

    private void updateSaveMenuItem() {
        // The title and enabled flag are rewritten only when the enabled state differs from
        // hasContent. Keystrokes that keep the text non-blank therefore do no work.
        if (saveMenuItem.isEnabled() != hasContent) {
            saveMenuItem.setTitle(getActionText(hasContent));
            saveMenuItem.setEnabled(hasContent);
        }
    }

    private void saveContent() {
        // One task object is created on the first press and reused for later presses.
        if (changeContentTask == null) {
            changeContentTask = new ChatInfoEditTask(this);
        }

        // Trims leading and trailing whitespace. With allowEmpty set, a blank entry such as "  "
        // is sent as "".
        String text = StringUtils.trim(editText.getText().toString());
        changeContentTask.execute(chat.getChatId(), text, contentType, new ChatInfoEditTask.ChatInfoSetTaskCallback() {
            @Override
            public void onSuccess(final MobileChat chat) {
                Intent intent = new Intent();
                intent.putExtra("chat", chat);
                // This chat parameter shadows the field. The chat returned by the task, not the
                // one passed in, goes back under "chat".
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailed() {
            }
        });
    }

}
