/*
 * Base class for background tasks on RoboGuice's RoboAsyncTask that adds a Future-aware layer.
 * future() wraps an InnerTask in a FutureTask and gives that FutureTask back to the inner task, so
 * the call, onSuccess and onFinally overloads receive it. The success and finally handlers are
 * posted to the UI thread, and the worker waits for them. Exceptions are sorted: interrupts are
 * logged as warnings, out-of-storage IOExceptions show a toast, and all others are logged,
 * appended to a per-day error file and passed to onOwnException. Subclasses override call() and
 * the onOwn hooks.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.mimi.util.NamedThreadFactory;
import com.qualeto.android.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

public abstract class BaseAsyncTask<T> extends RoboAsyncTask<T> {
    public static final String ERROR_LOG_FILE_PREFIX = "log/error.log.";
    /**
     * One executor shared by all tasks. Its single thread runs at minimum priority and appends
     * entries one at a time, in submit order.
     */
    private static final ExecutorService FILE_LOGGER_EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory(
            "file-logger") {
        public Thread newThread(Runnable r) {
            Thread t = super.newThread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private static class InnerTask<T> extends SafeAsyncTask.Task<T> {
        private BaseAsyncTask<T> delegate;
        /**
         * Assigned by future() right after construction, so it is null until future() has run.
         */
        private Future<Void> future;

        public InnerTask(BaseAsyncTask<T> delegate) {
            super(delegate);
            this.delegate = delegate;
        }

        protected T doCall() throws Exception {
            return this.delegate.call(this.future);
        }

        protected void doSuccess(final T r) throws Exception {
            postToUiThreadAndWait(new Callable<Object>() {
                public Object call() throws Exception {
                    InnerTask.this.delegate.onSuccess(r, InnerTask.this.future);
                    return null;
                }
            });
        }

        protected void doFinally() throws Exception {
            postToUiThreadAndWait(new Callable<Object>() {
                public Object call() throws Exception {
                    InnerTask.this.delegate.onFinally(InnerTask.this.future);
                    return null;
                }
            });
        }
    }

    protected BaseAsyncTask(Context context) {
        this(context, null);
    }

    protected BaseAsyncTask(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * By default this ignores the future and defers to call(); subclasses may override either
     * method.
     */
    protected T call(Future<Void> future) throws Exception {
        return call();
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public T call() throws Exception {
        return null;
    }

    protected void onSuccess(T t, Future<Void> future) throws Exception {
        onSuccess(t);
    }

    protected void onException(Exception e) throws RuntimeException {
        // A thread blocked in channel I/O throws ClosedByInterruptException when it is
        // interrupted, as cancel(true) does. That case is handled as an interruption, not as an
        // error.
        if (e instanceof ClosedByInterruptException) {
            onInterrupted(e);
        } else if (!checkStorageFull(e)) {
            this.logger.error(e.toString(), e);
            logToFile(e);
            onOwnException(e);
        }
    }

    protected void onInterrupted(Exception e) {
        this.logger.warn("Ignore " + e.getClass() + ": " + e.getMessage());
    }

    protected void onOwnException(Exception e) throws RuntimeException {
    }

    /**
     * Final so that every Throwable is logged and filed; subclasses add their own handling in
     * onOwnThrowable.
     */
    protected final void onThrowable(Throwable t) throws RuntimeException {
        this.logger.error(t.toString(), t);
        logToFile(t);
        onOwnThrowable(t);
    }

    protected void onOwnThrowable(Throwable t) throws RuntimeException {
    }

    protected void onFinally(Future<Void> future) throws RuntimeException {
        onFinally();
    }

    public FutureTask<Void> future() {
        InnerTask<T> task = newTask();
        // The same FutureTask is kept here, where isIdle reads it, and on the inner task, which
        // passes it to the overloads.
        this.future = new FutureTask(task);
        task.future = this.future;
        return this.future;
    }

    protected InnerTask<T> newTask() {
        return new InnerTask(this);
    }

    /**
     * Returns false without cancelling when no run has started or the last run is done. An
     * UnsupportedOperationException from the underlying cancel also gives false.
     */
    public boolean cancel() {
        if (isIdle()) {
            return false;
        }
        try {
            return cancel(true);
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    public boolean isIdle() {
        return this.future == null || this.future.isDone();
    }

    protected void logToFile(final Throwable error) {
        FILE_LOGGER_EXECUTOR.submit(new Runnable() {
            public void run() {
                // The timestamp is taken when the job runs, not when the error occurred. Its first
                // ten characters, the yyyy-MM-dd part, give one file per day, and the full
                // timestamp prefixes the entry.
                String formattedDate = Utils.getFormattedDate("yyyy-MM-dd HH:mm:ss.SSS", Utils.now());
                try {
                    // The last argument, true, makes the write append, so earlier entries from the
                    // same day are kept.
                    FileUtils.writeStringToFile(FileHelper.getTempFile(BaseAsyncTask.this.context,
                            "log/error.log." + formattedDate.substring(0, 10)), BaseAsyncTask.this.getStackTraceString(
                            error, formattedDate), "UTF-8", true);
                } catch (IOException e) {
                    BaseAsyncTask.this.logger.error("Fail to write error log to file: " + e.getMessage());
                }
            }
        });
    }

    private String getStackTraceString(Throwable t, String time) {
        // Returning an empty string makes the append write nothing.
        if (t == null) {
            return "";
        }
        // Unreachable-host failures are not written to the log file
        for (Throwable tmp = t; tmp != null; tmp = tmp.getCause()) {
            if (tmp instanceof UnknownHostException) {
                return "";
            }
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.append(time).append("    ");
        t.printStackTrace(pw);
        return sw.toString();
    }

    protected final boolean checkStorageFull(Exception e) {
        String message = e.getMessage();
        // Matches on the message text, so only an IOException whose message contains that phrase
        // counts. A null message gives false.
        if (!(e instanceof IOException) || message == null || !message.contains("No space left on device")) {
            return false;
        }
        ContextToast.show(this.context, R.string.toast_storage_full, Toast.LENGTH_LONG);
        return true;
    }
}
