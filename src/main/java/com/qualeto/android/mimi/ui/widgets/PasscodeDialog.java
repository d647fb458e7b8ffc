/*
 * Builds an alert dialog for entering a passcode. A transparent EditText takes the keystrokes
 * while each TextView child of the password container shows one character. The number of those
 * children sets the passcode length, and the confirm button stays disabled until the input is
 * exactly that long. setPasscodeButton must be called before show, because show attaches the
 * handler that passes the entered text to the listener and then dismisses the dialog. The ordinary
 * setPositiveButton overloads are marked deprecated.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PasscodeDialog extends ThemedAlertDialogBuilder {
	private PasscodeListener passcodeListener;
	private Button confirmButton;
	private EditText passcodeInput;
	private List<TextView> passcodeViews;
	
	public PasscodeDialog(Context context, DisplayMetrics displayMetrics, EventBus eventBus) {
		super(context, displayMetrics, eventBus);
		
		View dialogView = LayoutInflater.from(context).inflate(R.layout.password_dialog, null);
		
		ViewGroup container = (LinearLayout) dialogView.findViewById(R.id.password_container);
		passcodeViews = new ArrayList<TextView>();
		// Only direct TextView children count, in layout order, and any other children are
		// skipped. Example: four TextViews give a four-character passcode.
		int l = container.getChildCount();
		for (int i = 0; i < l; i++) {
			View child = container.getChildAt(i);
			if (child instanceof TextView) {
				passcodeViews.add((TextView) child);
			}
		}
		final int digitCount = passcodeViews.size();
		
		// invisible input field; each typed character is mirrored into one of the digit views
		passcodeInput = (EditText) dialogView.findViewById(R.id.passcode);
		// The length filter caps input at digitCount, so afterTextChanged never sees more
		// characters than there are views.
		passcodeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(digitCount)});
		// TYPE_CLASS_PHONE brings up a phone keypad. Transparent text and background plus a hidden
		// cursor leave only the digit views visible.
		passcodeInput.setInputType(InputType.TYPE_CLASS_PHONE);
		passcodeInput.setCursorVisible(false);
		passcodeInput.setTextColor(Color.TRANSPARENT);
		passcodeInput.setBackgroundColor(Color.TRANSPARENT);
		passcodeInput.setSingleLine();
		passcodeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every view is rewritten on each change, so deleting a character also clears its
				// view. Example: with four views and text '12', the views show '1', '2', '', ''
				// and the button stays disabled.
				int len = s.length();
				for (int i = 0; i < digitCount; i++) {
					TextView view = passcodeViews.get(i);
					if (i < len) {
						view.setText(String.valueOf(s.charAt(i)));
					} else {
						view.setText("");
					}
				}
				// confirmButton is null until show has run, so edits made before that only update
				// the views.
				if (confirmButton != null) {
					confirmButton.setEnabled(len == digitCount);
				}
			}
		});
				
		setView(dialogView);
	}
	
	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show(); 
		
		// Forces the soft keyboard to stay visible whenever the hidden input gains focus.
		passcodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		// The positive button exists only after super.show(), which is why it is looked up and
		// disabled here rather than in the constructor.
		confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		confirmButton.setEnabled(false);
		
		// Setting the button's own click listener replaces the builder's handling. The new handler
		// reads the passcode first and then dismisses the dialog.
		if (passcodeListener != null) {
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					passcodeListener.onPasscodeEntered(passcodeInput.getText().toString());
					dialog.dismiss();
				}
			});
		}
		
		return dialog;
	}
	
	@Deprecated
	@Override
	public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		// Routes through the CharSequence overload, so both deprecated forms end at the same super
		// call.
		return setPositiveButton(getContext().getString(textId), listener);
	}

	@Deprecated
	@Override
	public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		return super.setPositiveButton(text, listener);
	}
	
	public AlertDialog.Builder setPasscodeButton(int resId, PasscodeListener listener) {
		return setPasscodeButton(getContext().getString(resId), listener);
	}
	
	public AlertDialog.Builder setPasscodeButton(CharSequence buttonText, PasscodeListener listener) {
		passcodeListener = listener;
		
		// The button is registered with a null DialogInterface listener, and its real handler is
		// attached in show.
		return super.setPositiveButton(buttonText, null);
	}
	
	public static interface PasscodeListener {
		void onPasscodeEntered(String passcode);
	}
}
