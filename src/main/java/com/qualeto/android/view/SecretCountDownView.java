/*
 * Shows a countdown as text, refreshed by a RealtimeCountdownTimer and reported on each tick and
 * at the end to an optional callback. The end time is kept on the elapsed-realtime clock. When the
 * view leaves the window the timer is cancelled, and on reattach it restarts with whatever time
 * remains. Setting any visibility other than VISIBLE cancels the countdown until countDown is
 * called again.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.models.support.RealtimeCountdownTimer;
import com.qualeto.android.util.Utils;

public class SecretCountDownView extends TextView {
	private RealtimeCountdownTimer countDownTimer;
	private SecretCountdownCallback secretCountdownCallback;
	private long countDownEndTime;
	private boolean countingDown;
	private boolean resumeOnAttach;

	public SecretCountDownView(Context context) {
		super(context);
	}

	public SecretCountDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SecretCountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the starting text at once, builds the timer on first use and reuses it afterwards, and
	 * records the end time before starting so a later reattach can resume from it.
	 */
	public void countDown(long millisInFuture) {
		setText(Utils.getSecretCountDownDesc(millisInFuture));
		if (countDownTimer == null) {
			countDownTimer = new RealtimeCountdownTimer() {
				@Override
				protected void onTick(long millisUntilFinished) {
					setText(Utils.getSecretCountDownDesc(millisUntilFinished));
					if (secretCountdownCallback != null) {
						secretCountdownCallback
								.onCountdownTick(millisUntilFinished);
					}
				}

				@Override
				protected void onFinish() {
					// Cleared so that a finished countdown is not resumed on reattach.
					countingDown = false;
					setText(Utils.getSecretCountDownDesc(0));
					if (secretCountdownCallback != null) {
						secretCountdownCallback.onCountdownFinish(SecretCountDownView.this);
					}
				}
			};
		}
		// elapsedRealtime keeps counting during sleep and ignores wall clock changes.
		countDownEndTime = SystemClock.elapsedRealtime() + millisInFuture;
		countingDown = true;
		countDownTimer.start(millisInFuture, 1000);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (resumeOnAttach) {
			resumeOnAttach = false;
			// Clamped at 0; for example, an end time of 50,000 ms at a current time of 62,000 ms
			// gives 0 rather than -12,000.
			countDown(Math.max(0, countDownEndTime - SystemClock.elapsedRealtime()));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only a running countdown is marked for resume.
		if (countingDown && countDownTimer != null) {
			countDownTimer.cancel();
			resumeOnAttach = true;
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Stops the timer and clears the resume flag, so the countdown does not restart on
		// reattach.
		if (visibility != VISIBLE && countDownTimer != null) {
			countDownTimer.cancel();
			countingDown = false;
			resumeOnAttach = false;
		}
	}

	public void setCountdownCallback(
			SecretCountdownCallback secretCountdownCallback) {
		this.secretCountdownCallback = secretCountdownCallback;
	}

	public interface SecretCountdownCallback {
		void onCountdownTick(long millisUntilFinished);
		void onCountdownFinish(View view);
	}
}
