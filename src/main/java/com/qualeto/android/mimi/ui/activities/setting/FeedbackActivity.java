/*
 * Collects feedback and contact details and sends them as one message through FeedbackService. A
 * TextWatcher on the feedback box keeps the send menu item's enabled state and icon in step with
 * the text, and onCreateOptionsMenu sets the same state when the menu is first built. If the text
 * changes before the menu exists, the watcher asks for the menu to be rebuilt instead.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.FeedbackService;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;

import org.apache.commons.lang.StringUtils;

/**
 * Collects feedback text plus contact details. The send action is enabled by StringUtils.isNotBlank applied to the
 * feedback text.
 */
public class FeedbackActivity extends BaseMimiActivity {
    private EditText feedbackEdit;
    private EditText contactEdit;
    /**
     * Null until onCreateOptionsMenu runs; afterTextChanged checks it to decide whether the item
     * can be updated directly.
     */
    private MenuItem sendMenuItem;
    private FeedbackService feedbackService;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViews();
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sendMenuItem == null) {
                    // The text changed before the menu existed, so rebuilding the menu lets
                    // onCreateOptionsMenu find the item and set its state from the current text.
                    invalidateOptionsMenu();
                } else {
                    updateSendButton(StringUtils.isNotBlank(s.toString()));
                }
            }
        });
    }

    private void findViews() {
        feedbackEdit = (EditText) findViewById(R.id.edit_box);
        contactEdit = (EditText) findViewById(R.id.edit_box_contact);
    }

    /**
     * Needs sendMenuItem to be non-null; it is only called after the menu was inflated.
     */
    private void updateSendButton(boolean enabled) {
        sendMenuItem.setEnabled(enabled);
        sendMenuItem.setIcon(enabled ? R.drawable.ic_send_btn_enabled : R.drawable.ic_send_btn_disabled);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_activity_actions, menu);
        sendMenuItem = menu.findItem(R.id.action_send_feedback);
        // Sets the starting state from the current text, so an empty or whitespace-only box starts
        // with send disabled.
        updateSendButton(StringUtils.isNotBlank(feedbackEdit.getText().toString()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send_feedback:
                String feedback = feedbackEdit.getText().toString();
                // Appends the contact text after two newlines and a fixed label, so feedback "hi"
                // with contact "x" becomes "hi", a blank line, then the label followed by "x"; the
                // label resource string is passed as the second argument.
                getFeedbackService().sendFeedback(feedback + "\n\n邮箱或QQ联系方式: " + contactEdit.getText().toString(),
                        getString(R.string.label_feedback));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Created on the first send and reused afterwards.
     */
    private FeedbackService getFeedbackService() {
        if (feedbackService == null) {
            feedbackService = new FeedbackService(this);
        }
        return feedbackService;
    }

    /**
     * Has the shape of a layout onClick handler; opens the web view at the "privacy" path.
     */
    public void clickOnPrivacy(View view) {
        WebViewActivity.startWithPath(this, "privacy");
    }
}
