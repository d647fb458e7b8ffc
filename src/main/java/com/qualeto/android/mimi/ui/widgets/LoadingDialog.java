/*
 * Progress dialog with the same style, layout and optional message as EventLoadingDialog, but with
 * no event-bus link, so only its caller closes it.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

@Deprecated
public class LoadingDialog extends Dialog {

	private String message;

	private TextView textView;

	public LoadingDialog(Context context) {
		super(context, R.style.ProgressingDialog);
	}

	public LoadingDialog(Context context, int messageRes) {
		this(context);
		message = context.getString(messageRes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.progressing_dialog);

		textView = (TextView) findViewById(R.id.progressing_text);
		if (message != null) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(message);
		}
	}

	/**
	 * This takes effect only if called before the dialog is first created, because onCreate is
	 * where the message is copied into the text view.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
