/*
 * Variant of IdOperationTask that plays a fade animation on an ImageView while the operation runs,
 * starting it in onPreExecute and clearing it in onFinally.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.qualeto.android.controller.HttpAsyncTaskCallback;
import com.qualeto.android.mimi.R;

public class AnimationOperationTask extends IdOperationTask {

    private ImageView view;

    public AnimationOperationTask(Context context, String idName) {
        super(context, idName);
    }

    public void execute(String url, String id, HttpAsyncTaskCallback callback, ImageView view) {
        // cancel() runs before the view is replaced. The view must be set before execution because
        // both hooks use it without a null check.
        cancel();
        this.view = view;
        execute(url, id, callback);
    }

    @Override
    protected void onPreExecute() throws Exception {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_fade_out));
    }

    @Override
    protected void onFinally() throws RuntimeException {
        view.clearAnimation();
    }
}
