/*
 * Lets the user type a custom question and tells the host activity, which must implement
 * QuestionInputListener, whether the input is blank or filled. Attaching reports blank and sets
 * the write-question title; detaching reports filled and restores the main title. The typed text
 * serves as the label.
 */
package com.qualeto.android.mimi.ui.friendimpression;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.LabelProvider;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;

import org.apache.commons.lang.StringUtils;

public class WriteQuestionFragment extends BaseFragment implements TextWatcher, LabelProvider {
	private EditText questionInput;
	/**
	 * Obtained lazily from the host activity by getListener and cached after the first call.
	 */
	private QuestionInputListener listener;

	public interface QuestionInputListener {
		public void onInputFilled();

		public void onInputBlank();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friend_impression_write_question, null);
		questionInput = (EditText) view.findViewById(R.id.question);
		questionInput.addTextChangedListener(this);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// Reports blank before any text is typed, and detaching reports filled again, so the
		// host's state matches the screen it returns to.
		getListener().onInputBlank();
		getActivity().setTitle(R.string.label_friend_impression_write_question);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		getListener().onInputFilled();
		getActivity().setTitle(R.string.label_friend_impression_title);
		super.onDetach();
	}

	@Override
	public String getLabel() {
		return questionInput.getText().toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only an empty string counts as blank; isEmpty does not trim, so a single space counts as
		// filled.
		if (StringUtils.isEmpty(s.toString())) {
			getListener().onInputBlank();
		} else {
			getListener().onInputFilled();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	private QuestionInputListener getListener() {
		if (null == listener) {
			// The cast throws ClassCastException if the host activity does not implement
			// QuestionInputListener.
			listener = (QuestionInputListener) getActivity();
		}
		return listener;
	}
}
