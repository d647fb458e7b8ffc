/*
 * Shows a queue of short notices in one TextView, one at a time. Each notice slides in from the
 * right, stays for five seconds, then slides out before the next one appears. Pending items wait
 * in list, and curLayerData is the item being shown; it is removed from the queue when picked. The
 * show flag becomes true only when the slide-in ends and false when the slide-out ends, and
 * update, called after each slide-out, pulls the next item. While onScroll is set, nothing new is
 * shown and a visible notice is hidden.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChatAnimLayer {

    /**
     * How long a notice stays up, in milliseconds, before the hide runnable slides it out.
     */
    private static final long DEFAULT_DELAY_TIME = 5000;
    private Context context;
    private TextView layerView;
    private boolean show;
    private boolean onScroll;

    public static class LayerData {
        private String text;
        private int drawableResId;

        public LayerData() {}

        public LayerData(int drawableResId) {
            this.drawableResId = drawableResId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getDrawableResId() {
            return drawableResId;
        }

        public void setDrawableResId(int drawableResId) {
            this.drawableResId = drawableResId;
        }

    }

    public ChatAnimLayer(Context context, TextView layerView) {
        this.context = context;
        this.layerView = layerView;
    }

    public boolean isShow() {
        return show;
    }

    /**
     * Starting a scroll hides a visible notice and clears show at once, before the slide-out's own
     * end callback runs. Ending a scroll resumes the queue, but the notice hidden this way was
     * already dequeued, so it does not come back.
     */
    public void setOnScroll(boolean onScroll) {
        this.onScroll = onScroll;
        if (onScroll) {
            if (show) {
                hide();
                show = false;
            }
        } else {
            update();
        }
    }

    private Handler handler = ThreadUtils.getMainHandler();

    private Runnable runnable;
    private LayerData curLayerData;
    private List<LayerData> list = new ArrayList<ChatAnimLayer.LayerData>();

    /**
     * Reuses one Runnable so that removeCallbacks can cancel the pending hide scheduled by an
     * earlier postDelayed.
     */
    private Runnable getRunnable() {
        if (runnable == null) {
            runnable = new Runnable() {

                @Override
                public void run() {
                    hide();
                }
            };
        }
        return runnable;
    }

    /**
     * A new item is queued. It is displayed now only if nothing is shown and no animation is
     * running; if a notice is visible, that notice is slid out so the queue advances. Passing the
     * current item again refreshes its text and timer instead. Null is ignored.
     */
    public void show(LayerData layerData) {
        if (layerData != null) {
            if (curLayerData != layerData) {
                add(layerData);
                if (!show) {
                    Animation running = layerView.getAnimation();
                    if (running == null || running.hasEnded()) {
                        update();
                    }
                } else {
                    hide();
                }
            } else {
                show();
            }
        }
    }

    public void show() {
        // Does nothing during a scroll or before any item has been dequeued.
        if (!onScroll && curLayerData != null) {
            // A resource id of 0 means no icon, so any icon left over from an earlier item is
            // cleared.
            if (curLayerData.getDrawableResId() != 0) {
                layerView.setCompoundDrawablesWithIntrinsicBounds(
                        curLayerData.getDrawableResId(), 0, 0, 0);
            } else {
                layerView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            layerView.setText(curLayerData.getText());
            // Already visible: only the text and the five-second timer are refreshed.
            if (show) {
                handler.removeCallbacks(getRunnable());
                handler.postDelayed(getRunnable(), DEFAULT_DELAY_TIME);
            } else {
                Animation animation = AnimationUtils.loadAnimation(context,
                        R.anim.slide_in_right);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setDuration(200);
                // Fill-after keeps the view at the slide-in end position once the 200 ms animation
                // finishes.
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        show = true;
                    }
                });
                layerView.startAnimation(animation);
                // The hide is timed from the start of the slide-in, so the notice rests fully
                // visible for about 4.8 s.
                handler.postDelayed(getRunnable(), DEFAULT_DELAY_TIME);
            }

        }
    }

    private void add(LayerData layerData) {
        // LayerData does not override equals, so only the very same instance counts as a
        // duplicate.
        if (!list.contains(layerData)) {
            list.add(layerData);
        }
    }

    private void hide() {
        if (show) {
            Animation animation = AnimationUtils.loadAnimation(context,
                    R.anim.slide_out_right);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    show = false;
                    // Chains to the next queued item once the slide-out has finished.
                    update();
                }
            });
            layerView.startAnimation(animation);
        }

    }

    private void update() {
        if (!onScroll && !Utils.isEmpty(list)) {
            // Removing the head means each queued item is shown once; show(curLayerData) then
            // matches curLayerData and goes straight to show().
            curLayerData = list.remove(0);
            show(curLayerData);
        }
    }

}
