package com.qualeto.android.controller.exp.impression;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.controller.activity.TrackedRoboFragmentActivity;
import com.qualeto.android.controller.fragment.FriendImpressionDefaultFragment;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.friendimpression.WriteQuestionFragment;

/**
 * Friend impression: shows a question to ask friends, picked from the app config, or lets the
 * user write one.
 */
public class FriendImpressionActivity extends TrackedRoboFragmentActivity implements
		WriteQuestionFragment.QuestionInputListener {

	/**
	 * A fragment of this screen that holds the question to ask.
	 */
	public interface QuestionProvider {
		String getQuestion();
	}

	public static void startFrom(Context context) {
		context.startActivity(new Intent(context, FriendImpressionActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_friend_impression);
		setTitle(R.string.label_friend_impression_title);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, new FriendImpressionDefaultFragment(questionButtonListener)).commit();
		}
	}

	/**
	 * Also taken by a FriendImpressionDefaultFragment that the system recreated. The write screen
	 * goes on the back stack, so Back returns to the suggested question.
	 */
	public final FriendImpressionDefaultFragment.QuestionButtonListener questionButtonListener = new FriendImpressionDefaultFragment.QuestionButtonListener() {
		@Override
		public void onWriteQuestion() {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, new WriteQuestionFragment()).addToBackStack(null).commit();
		}
	};

	@Override
	public void onInputFilled() {
	}

	@Override
	public void onInputBlank() {
	}
}
