package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Horizontal bar showing the time left of a chat that destroys itself. It ticks each second and
 * reports the end through its CountdownCallback.
 */
public class CountDownProgressBar extends ProgressBar {

    public interface CountdownCallback {
        void onTick(long leftTimeInMillis);

        void onFinish(View progressView);
    }

    private CountdownCallback callback;
    private CountDownTimer timer;

    public CountDownProgressBar(Context context) {
        this(context, null);
    }

    public CountDownProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public CountDownProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCountdownCallback(CountdownCallback callback) {
        this.callback = callback;
    }

    /**
     * Restarts the countdown: the bar spans totalTimeInMs and starts full at remainTimeInMs.
     */
    public void start(long totalTimeInMs, long remainTimeInMs) {
        stop();
        setMax((int) totalTimeInMs);
        setProgress((int) remainTimeInMs);
        timer = new CountDownTimer(remainTimeInMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setProgress((int) millisUntilFinished);
                if (callback != null) {
                    callback.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                setProgress(0);
                timer = null;
                if (callback != null) {
                    callback.onFinish(CountDownProgressBar.this);
                }
            }
        };
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
