/*
 * Shows custom white-text toasts, either through a helper bound to an activity or through one
 * toast shared by the whole app. A helper built on a BaseMimiActivity follows that activity's
 * lifecycle through its event bus. Pause cancels the current toast and blocks new ones, resume or
 * an activity result allows them again, and destroy drops the toast and the context. Both paths
 * reuse an existing toast by changing its text, so rapid calls replace the message instead of
 * queuing new toasts.
 */
package com.qualeto.android.mimi.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.ui.DestroyEvent;
import com.qualeto.android.mimi.ui.PauseEvent;
import com.qualeto.android.mimi.ui.ResumeEvent;
import com.qualeto.android.mimi.ui.ActivityResult;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.EventListener;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToastHelper {

	private static final Logger logger = LoggerFactory.getLogger(ToastHelper.class);

	private Context context;
	private Toast toast;
	private static Toast sharedToast;

	private boolean suppressed;

	public ToastHelper(Context context) {
		this.context = context;
		if (context instanceof BaseMimiActivity) {
			BaseMimiActivity activity = (BaseMimiActivity) context;
			EventBus eventBus = activity.getEventBus();
			eventBus.register(ResumeEvent.class, new EventListener<ResumeEvent>() {
				@Override
				public void onEvent(ResumeEvent e) {
					resume();
				}
			});
            eventBus.register(ActivityResult.class, new EventListener<ActivityResult>() {
                @Override
                public void onEvent(ActivityResult e) {
                    resume();
                }
            });
			eventBus.register(PauseEvent.class, new EventListener<PauseEvent>() {
				@Override
				public void onEvent(PauseEvent e) {
					suspend();
				}
			});
			eventBus.register(DestroyEvent.class, new EventListener<DestroyEvent>() {
				@Override
				public void onEvent(DestroyEvent e) {
					detach();
				}
			});
		}
	}

	private void resume() {
		suppressed = false;
	}

	public void showResText(int stringResId, int duration) {
		if (context != null) {
			showText(context.getString(stringResId), duration);
		}
	}

	public void showText(String msg, int duration) {
		if (!(context instanceof Activity)) {
			// After detach the context is null, which also lands here, so a helper that outlives
			// its activity only logs.
			logger.warn("Toast can not show for a non-activity context. Use static show methØod instead. [context=" + context + ", msg=" + msg + "]");
		} else if(!suppressed) {
			toast = updateToast(toast, context, msg, duration);
		}
	}

	private void suspend() {
		if (toast != null) {
			toast.cancel();
		}
		suppressed = true;
	}

	private void detach() {
		if (toast != null) {
			toast = null;
		}
		context = null;
	}

	private static Toast updateToast(Toast toast, Context context, String msg, int duration) {
		if (toast != null) {
			// Reuse assumes the view is the TextView this method installed when it created the
			// toast.
			TextView textView = (TextView) toast.getView();
			textView.setText(msg);
		} else {
			toast = new Toast(context);
			TextView textView = new TextView(context);
			textView.setBackgroundResource(R.drawable.notice_dialog_bg);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			textView.setText(msg);
			toast.setView(textView);
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.setDuration(duration);
		toast.show();
		return toast;
	}

	public static void showResText(Context context, int stringResId, int duration) {
		showText(context, context.getString(stringResId), duration);
	}

	public static void showText(Context context, String msg, int duration) {
		// The passed context is replaced with the application, so the shared toast does not depend
		// on any one activity; the caller's context is used only for context.getString in
		// showResText.
		context = MainApplication.getInstance();
		sharedToast = updateToast(sharedToast, context, msg, duration);
	}
}
