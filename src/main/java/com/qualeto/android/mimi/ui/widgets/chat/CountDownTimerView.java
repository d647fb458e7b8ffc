package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * "Get verification code" button that counts down before it can be pressed again. When the count
 * ends it shows its label again and is enabled only if the EnableCondition allows it.
 */
public class CountDownTimerView extends TextView {

	public interface EnableCondition {
		boolean canEnable();
	}

	private EnableCondition enableCondition;
	private CountDownTimer timer;

	public CountDownTimerView(Context context) {
		super(context);
	}

	public CountDownTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableCondition(EnableCondition enableCondition) {
		this.enableCondition = enableCondition;
	}

	public void start(long millisInFuture) {
		if (timer != null) {
			timer.cancel();
		}
		setEnabled(false);
		setText(String.valueOf(AppUtils.toCeilSeconds(millisInFuture)));
		timer = new CountDownTimer(millisInFuture, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				setText(String.valueOf(AppUtils.toCeilSeconds(millisUntilFinished)));
			}

			@Override
			public void onFinish() {
				timer = null;
				setText(R.string.get_verification_code);
				setEnabled(enableCondition == null || enableCondition.canEnable());
			}
		};
		timer.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDetachedFromWindow();
	}
}
