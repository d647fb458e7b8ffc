/*
 * A guided first-post dialog. It shows one suggested question at a time, lets the user cycle
 * through the questions and type a comment, then hands the question and comment to a listener. The
 * index of the question on screen is stored as the question TextView's tag. Both the switch and
 * next-step handlers read that tag back. Each button press and the back press reports a tracking
 * event, and backing out also finishes the host activity.
 */
package com.qualeto.android.mimi.ui.widgets.publish;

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

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.Guidance;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;

import java.util.List;

public class BeginnerPostSecretDialog extends Dialog {

    private TextView questionText;
    private EditText commentInput;
    private Button nextButton;

    /**
     * Must contain at least one entry: onCreate immediately shows index 0, and get(0) on an empty
     * list throws.
     */
    private List<Guidance> guidances;
    private Activity activity;
    private OnNextStepListener nextStepListener;

    public BeginnerPostSecretDialog(Activity activity, List<Guidance> guidances) {
        super(activity, R.style.BeginnerPostSecretDialog);
        this.activity = activity;
        this.guidances = guidances;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.beginner_post_secret_dialog);
        questionText = (TextView) findViewById(R.id.question);
        commentInput = (EditText) findViewById(R.id.comment);
        nextButton = (Button) findViewById(R.id.next_step);

        // The first question must be shown before any click handler runs, because both handlers
        // read the index from the question's tag.
        showGuidance(0);
        Button switchQuestion = (Button) findViewById(R.id.swich_question);
        switchQuestion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                EventReporter.reportEventWithValue(EventReporter.TrackEvent.BEGINNER_POST_SECRET_GUIDANCE, "换个问题的点击次数");

                // Cycles through the questions and wraps around. With 3 guidances, index 2 gives
                // nextIndex 3, which is greater than 2, so the index returns to 0.
                int currentIndex = (Integer) questionText.getTag();
                int nextIndex = currentIndex + 1;
                if (nextIndex > guidances.size() - 1) {
                    nextIndex = 0;
                }

                showGuidance(nextIndex);
            }
        });

        // The IME action is set to UNSPECIFIED, and the editor listener below treats that action
        // as "done": it hides the soft keyboard and consumes the event. Any other action id is not
        // handled.
        commentInput.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED){
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    AppUtils.hideSoftInput(imm, v.getApplicationWindowToken());
                    handled = true;
                }

                return handled;
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The next button is enabled only while the comment is non-empty. A comment of
                // only spaces still counts as non-empty, though it is trimmed when the content is
                // built.
                nextButton.setEnabled(org.apache.commons.lang.StringUtils.isNotEmpty(s.toString()));
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEventWithValue(EventReporter.TrackEvent.BEGINNER_POST_SECRET_GUIDANCE, "下一步的点击次数");
                // The dialog is dismissed before the listener runs, so the listener is free to
                // open the next screen. With no listener set, the click only dismisses.
                dismiss();
                if (nextStepListener != null) {
                    // The question text already carries its surrounding # marks. For example,
                    // guidance "X" with comment " hi " yields the content "#X#hi".
                    String content = questionText.getText().toString()
                            + commentInput.getText().toString().trim();
                    Guidance guidance = guidances.get((Integer) questionText.getTag());
                    nextStepListener.onNextStep(v, guidance, content);
                }
            }
        });

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The dialog is 96% of the display width, truncated to an int: a 1080-pixel display gives
        // 1036.
        lp.width = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.96);
        getWindow().setAttributes(lp);
    }

    /**
     * The question is shown wrapped in # marks, and the index is recorded as the tag so the
     * handlers can map the text back to its Guidance.
     */
    private void showGuidance(int index) {
        questionText.setText("#" + guidances.get(index).getContent() + "#");
        questionText.setTag(index);
    }

    @Override
    public void onBackPressed() {
        // Backing out does more than close the dialog: it also finishes the host activity.
        EventReporter.reportEventWithValue(EventReporter.TrackEvent.BEGINNER_POST_SECRET_GUIDANCE, "取消新手提问浮层的次数");
        dismiss();
        activity.finish();
    }

    public static interface OnNextStepListener {
        /**
         * content is the combined question-and-comment string built on the next-step click.
         */
        public void onNextStep(View v, Guidance guidance, String content);
    }

    public void setNextStepListener(OnNextStepListener nextStepListener) {
        this.nextStepListener = nextStepListener;
    }
}
