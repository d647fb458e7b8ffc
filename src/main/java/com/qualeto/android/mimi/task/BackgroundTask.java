package com.qualeto.android.mimi.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.util.ToastHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.ClosedByInterruptException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.util.SafeAsyncTask;

/**
 * Base for background tasks: call (or runInBackground) runs on a pool thread, every hook on the
 * handler's thread, the main thread by default. Exceptions that no hook handles are logged, written
 * to the daily error log and passed to onFailure.
 */
public abstract class BackgroundTask<T> extends SafeAsyncTask<Object> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected Context context;

    /**
     * Runs runInBackground with the task's own future, and hands that future to onResponse.
     */
    private static class InnerTask<T> extends SafeAsyncTask.Task<Object> {
        private BackgroundTask<T> delegate;
        private Future<Void> future;

        public InnerTask(BackgroundTask<T> delegate) {
            super(delegate);
            this.delegate = delegate;
        }

        @Override
        protected Object doCall() throws Exception {
            return delegate.runInBackground(future);
        }

        @Override
        protected void doSuccess(final Object r) throws Exception {
            postToUiThreadAndWait(new Callable<Object>() {
                @SuppressWarnings("unchecked")
                public Object call() throws Exception {
                    delegate.onResponse((T) r, future);
                    return null;
                }
            });
        }
    }

    protected BackgroundTask(Context context) {
        this(context, null);
    }

    protected BackgroundTask(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public Object call() throws Exception {
        return null;
    }

    public Object runInBackground(Future future) throws Exception {
        return call();
    }

    @Override
    public FutureTask<Void> future() {
        InnerTask<T> task = new InnerTask<T>(this);
        future = new FutureTask<Void>(task);
        task.future = future;
        return future;
    }

    protected void onResponse(T response, Future<Void> future) {
        onResult(response);
    }

    protected void onResult(T result) {
    }

    @Override
    protected void onInterrupted(Exception e) {
        onError(e);
    }

    /**
     * Interruptions and timeouts: expected after a cancel, so only warned about.
     */
    protected void onError(Exception e) {
        logger.warn("Ignore " + e.getClass() + ": " + e.getMessage());
    }

    @Override
    protected void onException(Exception e) {
        if (e instanceof ClosedByInterruptException) {
            onError(e);
        } else if (!handleException(e)) {
            logger.error(e.toString(), e);
            reportError(e);
            onFailure(e);
        }
    }

    /**
     * A full storage is told to the user and needs nothing more.
     */
    protected boolean handleException(Exception e) {
        String message = e.getMessage();
        if (!(e instanceof IOException) || message == null || !message.contains("No space left on device")) {
            return false;
        }
        ToastHelper.showResText(context, R.string.toast_storage_full, Toast.LENGTH_SHORT);
        return true;
    }

    /**
     * Appends the stack trace to the day's error log, log/error.log.yyyy-MM-dd.
     */
    protected void reportError(Exception e) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.append(time).append("    ");
        e.printStackTrace(pw);
        try {
            FileUtils.writeStringToFile(FileCache.getTmpFile(context, "log/error.log." + time.substring(0, 10)),
                    sw.toString(), "UTF-8", true);
        } catch (IOException ex) {
            logger.error("Fail to write error log to file: " + ex.getMessage());
        }
    }

    protected void onFailure(Exception e) {
    }

    @Override
    protected void onFinally() {
        onPostExecute();
    }

    protected void onPostExecute() {
    }

    /**
     * A task that never started or already finished returns false and calls no hook.
     */
    public boolean cancel() {
        if (isIdle()) {
            return false;
        }
        boolean cancelled = cancel(true);
        if (cancelled) {
            onCancel();
        }
        return cancelled;
    }

    protected void onCancel() {
    }

    public boolean isIdle() {
        return future == null || future.isDone();
    }
}
