/*
 * Shows a random friend-impression question from the app config, draws another on each button tap
 * and uses the displayed text as its label. When the config has no questions, it shows a default
 * string and starts an asynchronous config refresh whose list is used by later taps.
 */
package com.qualeto.android.mimi.ui.friendimpression;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.LabelProvider;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class ImpressionQuestionFragment extends BaseFragment implements LabelProvider {
	private Button changeQuestionButton;
	private TextView questionText;
	private List<String> questions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friend_impression_change_question, null);
		changeQuestionButton = (Button) view.findViewById(R.id.change_question);
		questionText = (TextView) view.findViewById(R.id.question_default);
		// The list may be null or empty here; pickRandomQuestion falls back to the default string
		// in that case.
		questions = AppConfigProvider.getInstance(getActivity()).getConfig().getFriendImpressionQuestions();
		questionText.setText(pickRandomQuestion());
		changeQuestionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				questionText.setText(pickRandomQuestion());
			}
		});
		return view;
	}

	/**
	 * The refreshed list is only stored; the shown text changes on the next pick, not when the
	 * config arrives.
	 */
	private void loadQuestions() {
		AppConfigProvider.getInstance(getActivity()).refreshConfig(new AppConfigProvider.ConfigCallback() {
			@Override
			public void onConfigLoaded(AppConfigModule config) {
				questions = AppConfigProvider.getInstance(getActivity()).getConfig().getFriendImpressionQuestions();
			}
		});
	}

	private String pickRandomQuestion() {
		String random;
		if (AppUtils.isCollectionEmpty(questions)) {
			loadQuestions();
			random = getActivity().getString(R.string.friend_impression_default_question);
		} else {
			Random rand = new Random();
			String preQuestion = questionText.getText().toString();
			random = questions.get(rand.nextInt(questions.size()));
			// 避免与当前显示的问题重复
			while (StringUtils.equals(preQuestion, random) && questions.size() > 1) {
				random = questions.get(rand.nextInt(questions.size()));
			}
		}
		return random;
	}

	@Override
	public String getLabel() {
		// Returns whatever text is displayed, including the default question.
		return questionText.getText().toString();
	}
}
