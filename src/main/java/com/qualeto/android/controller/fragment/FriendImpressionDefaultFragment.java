/*
 * Shows one friend-impression question at a time, picked at random from the question list in
 * AppConfigManager's config module. One button swaps in a different question and the other
 * forwards a write request to a QuestionButtonListener. onCreateView resolves the listener, binds
 * the views, loads the list and fills the first question through getNextQuestion, which the change
 * button also uses. getQuestion hands whatever text is on screen to the host activity.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.controller.exp.impression.FriendImpressionActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.AppConfigModule;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.Utils;

import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

import roboguice.fragment.RoboFragment;

public class FriendImpressionDefaultFragment extends RoboFragment implements FriendImpressionActivity.QuestionProvider {
    private Button changeQuestionBtn;
    private Button writeQuestionBtn;
    private TextView questionView;
    private List<String> questions;
    private QuestionButtonListener listener;

    public interface QuestionButtonListener {
        void onWriteQuestion();
    }

    /**
     * Android re-creates fragments through the no-argument constructor, so a listener given to the
     * other constructor is not carried over; onCreateView then falls back to the host activity's
     * listener.
     */
    public FriendImpressionDefaultFragment() {
        super();
    }

    public FriendImpressionDefaultFragment(QuestionButtonListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (listener == null && getActivity() instanceof FriendImpressionActivity) {
            listener = ((FriendImpressionActivity) getActivity()).questionButtonListener;
        }
        View view = inflater.inflate(R.layout.friend_impression_change_question, null);
        changeQuestionBtn = (Button) view.findViewById(R.id.change_question);
        writeQuestionBtn = (Button) view.findViewById(R.id.write_question);
        questionView = (TextView) view.findViewById(R.id.question_default);
        questions = AppConfigManager.getInstance(getActivity()).getConfigModule().getFriendImpressionQuestions();
        questionView.setText(getNextQuestion());
        changeQuestionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                questionView.setText(getNextQuestion());
            }
        });
        writeQuestionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onWriteQuestion();
                }
            }
        });
        return view;
    }

    private void reloadQuestions() {
        AppConfigManager.getInstance(getActivity()).syncFromRemoteCallback(new AppConfigManager.ConfigCallback() {
            @Override
            public void onFinish(AppConfigModule cacheConfigModule) {
                questions = AppConfigManager.getInstance(getActivity()).getConfigModule().getFriendImpressionQuestions();
            }
        });
    }

    private String getNextQuestion() {
        // A null or empty list starts an asynchronous config sync and returns the localized
        // default question; the synced list is only seen by later calls.
        if (Utils.isEmpty(questions)) {
            reloadQuestions();
            return getActivity().getString(R.string.friend_impression_default_question);
        }
        Random randomGenerator = new Random();

        // The text on screen is the value to avoid, so the first call compares against whatever
        // text the layout starts with.
        String question = questionView.getText().toString();
        String result = questions.get(randomGenerator.nextInt(questions.size()));

        // Draws again while the pick equals the shown text; with a single question the size check
        // ends the loop and that question is returned again. Example: questions A, B and C with B
        // shown: each draw of B is rejected until A or C comes up.
        while (StringUtils.equals(question, result) && questions.size() > 1) {
            result = questions.get(randomGenerator.nextInt(questions.size()));
        }
        return result;
    }

    @Override
    public String getQuestion() {
        return questionView.getText().toString();
    }
}
