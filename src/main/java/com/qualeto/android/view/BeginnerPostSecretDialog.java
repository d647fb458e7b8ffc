/*
 * Shows a guidance dialog that presents one question at a time from the supplied MobileGuidance
 * list and collects the user's answer. The question view's tag holds the index of the displayed
 * guidance. The switch button advances that index cyclically, and the next-step button reads it
 * back to pick the guidance passed to the listener. The next-step button is enabled only while the
 * answer box has text. Pressing back dismisses the dialog and also finishes the owning activity,
 * and each of these actions is logged as a MobclickAgent event.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BeginnerPostSecretDialog extends Dialog {

    /**
     * Must hold at least one entry, because onCreate shows index 0 and both buttons index into
     * this list.
     */
    private List<MobileGuidance> guidances;
    private TextView questionView;
    private EditText commentView;
    private Button nextStepButton;
    private OnNextButtonClickListener listener;
    private Activity ownerActivity;

    public BeginnerPostSecretDialog(Activity context,
            List<MobileGuidance> guidances) {
        super(context, R.style.BeginnerPostSecretDialog);
        this.ownerActivity=context;
        this.guidances = guidances;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beginner_post_secret_dialog);
        questionView = (TextView) findViewById(R.id.question);
        commentView = (EditText) findViewById(R.id.comment);
        nextStepButton = (Button) findViewById(R.id.next_step);
        // Sets both the text and the index tag; the click handlers cast the tag to Integer, so it
        // has to be set before any click can happen.
        setQuestionContent(0);
        Button switchQuestionView = (Button) findViewById(R.id.swich_question);
        switchQuestionView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ownerActivity, "beginner_post_secret_guidance", "换个问题的点击次数");
                int current = (Integer) questionView.getTag();
                current++;
                // Wraps to the first question after the last. With three guidances, tag 2 becomes
                // 3, which exceeds 2, so it resets to 0.
                if (current > guidances.size() - 1) {
                    current = 0;
                }
                setQuestionContent(current);
            }
        });
        // The box reports IME_NULL as its editor action, and the listener below hides the keyboard
        // for that action and returns true to mark it handled.
        commentView.setImeOptions(EditorInfo.IME_NULL);
        commentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_NULL) {
                    // hide soft keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    Utils.hideSoftKeyboard(imm, v.getApplicationWindowToken());
                    handled = true;
                }
                return handled;
            }
        });
        commentView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text also enables the button, although the trimmed answer then
                // adds nothing to the content.
                nextStepButton.setEnabled(StringUtils.isNotEmpty(s.toString()));
            }
        });
        nextStepButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ownerActivity, "beginner_post_secret_guidance", "下一步的点击次数");
                // The views can still be read after dismiss, so the content is built from them
                // afterwards.
                dismiss();
                if (listener != null) {
                    // Content is the displayed question, including its surrounding # marks,
                    // followed directly by the trimmed answer with no separator. For example,
                    // question "#Q#" and answer " hi " give "#Q#hi".
                    String content = questionView.getText().toString()
                            + commentView.getText().toString().trim();
                    MobileGuidance guidance = guidances.get((Integer) questionView
                            .getTag());
                    listener.onClick(v, guidance, content);
                }
            }
        });
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is 96% of the display width, truncated to int: a 1080 px display gives 1036.
        params.width = (int) (ownerActivity.getWindowManager().getDefaultDisplay()
                .getWidth() * 0.96);
        getWindow().setAttributes(params);
    }

    private void setQuestionContent(int cur) {
        // Wraps the guidance text in # marks; the next-step handler copies this text into the
        // content as it stands.
        questionView.setText("#" + guidances.get(cur).getContent() + "#");
        questionView.setTag(cur);
    }

    @Override
    public void onBackPressed() {
        MobclickAgent.onEvent(ownerActivity, "beginner_post_secret_guidance", "取消新手提问浮层的次数");
        dismiss();
        // Finishing the owner means that cancelling the guidance also closes the screen behind it.
        ownerActivity.finish();
    }

    public void setOnNextButtonClickListener(OnNextButtonClickListener listener) {
        this.listener = listener;
    }

    public interface OnNextButtonClickListener {

        public void onClick(View v, MobileGuidance guidance, String content);
    }

}
