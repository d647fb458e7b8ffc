/*
 * Counts down toward a stop time measured on SystemClock.elapsedRealtime, calling onTick each
 * interval and onFinish once the time has passed. A Handler message drives the loop. start posts
 * the first message at once, each handled message computes what remains and reposts itself, and
 * cancel removes pending messages. start and the handler share the timer's lock.
 */
package com.qualeto.android.mimi.models.support;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class RealtimeCountdownTimer {
    private long millisInFuture;
    private long countdownInterval;
    private long stopTimeMillis;
    private boolean running;
    
    public RealtimeCountdownTimer() {
    }
    
    /**
     * Removing the pending message stops further onTick and onFinish calls; start can begin a new
     * countdown afterwards.
     */
    public final void cancel() {
        mHandler.removeMessages(MSG);
        running = false;
    }
    
    public synchronized final RealtimeCountdownTimer start(long millisInFuture, long countdownInterval) {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countdownInterval;
        running = true;
        
        // A zero or negative duration finishes at once without any tick.
        if (millisInFuture <= 0) {
            running = false;
            onFinish();
        } else {
            stopTimeMillis = SystemClock.elapsedRealtime() + this.millisInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
        
        return this;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    /**
     * Moves the stop time to duration from now without reposting, so the next handled message uses
     * the new time. A zero or negative duration also cancels and calls onFinish.
     */
    public void resetDuration(long duration) {
        if (duration <= 0) {
            cancel();
            onFinish();
        }
        millisInFuture = duration;
        stopTimeMillis = SystemClock.elapsedRealtime() + millisInFuture;
    }
    
    protected abstract void onTick(long millisUntilFinished);
    protected abstract void onFinish();
    
    private static final int MSG = 1;


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            synchronized (RealtimeCountdownTimer.this) {
                final long millisLeft = stopTimeMillis - SystemClock.elapsedRealtime();
                
                if (millisLeft <= 0) {
                    running = false;
                    onFinish();
                } else if (millisLeft < countdownInterval) {
                    onTick(millisLeft);
                    
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    // Example: an interval of 1000 with an onTick that takes 2300 ms gives delay
                    // -1300, which is raised to -300 and then to 700.
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + countdownInterval - SystemClock.elapsedRealtime();
                    
                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += countdownInterval;

                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };

}
