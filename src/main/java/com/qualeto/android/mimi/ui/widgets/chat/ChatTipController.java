/*
 * Shows tips one at a time in a single TextView: it slides each in, hides it after five seconds
 * and slides it out before the next. show queues a new tip, and showNext takes the queue head as
 * currentTip and re-enters show. For the current tip, show calls showCurrent, which sets icon and
 * text and starts the slide-in. The visible flag turns true only when a slide-in ends and false
 * when a slide-out ends. One reused hide task, posted to the main-thread handler, drives the
 * timing.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows queued tips in a text view with slide in / slide out animations.
 */
public class ChatTipController
{
    private Context context;
    private TextView textView;
    private boolean visible;
    private Tip currentTip;
    private boolean paused;

    private Handler handler = ThreadUtils.getMainHandler();
    /**
     * Pending tips in arrival order; a tip leaves the queue when it becomes current.
     */
    private List<Tip> queue = new ArrayList<>();
    
    public ChatTipController(Context context, TextView textView)
    {
        this.context = context;
        this.textView = textView;
    }

    public void show(Tip tip)
    {
        if (tip != null)
        {
            // A tip that is already current is not queued but shown again, which updates its text
            // and restarts the five second timer.
            if (currentTip != tip)
            {
                enqueue(tip);

                if (!visible)
                {
                    // During a slide-in the new tip waits in the queue.
                    Animation running = textView.getAnimation();
                    // When the view is hidden and idle, showNext shows the queue head at once. A
                    // tip queued during a slide-in is picked up only after the current tip's hide
                    // task fires and its slide-out ends.
                    if (running == null || running.hasEnded())
                    {
                        showNext();
                    }
                }
                else
                {
                    // While another tip is showing, it is slid out now. The slide-out's end calls
                    // showNext, which takes the queue head, and that may be an earlier tip than
                    // this one.
                    hideCurrent();
                }
            }
            else
            {
                showCurrent();
            }
        }
    }

    public void showCurrent()
    {
        // Nothing happens while paused or when there is no current tip.
        if (paused || currentTip == null)
        {
            return;
        }

        // An icon resource of 0 clears the left drawable, so a previous tip's icon does not
        // remain.
        if(currentTip.getIconRes() != 0)
        {
            textView.setCompoundDrawablesWithIntrinsicBounds(currentTip.getIconRes(), 0, 0, 0);
        }
        else
        {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        textView.setText(currentTip.getText());
        if (visible)
        {
            // Removing the pending hide task first keeps only one scheduled, so the tip hides five
            // seconds after the latest show.
            handler.removeCallbacks(getHideTask());
            handler.postDelayed(getHideTask(), 5000);
        }
        else
        {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);
            // fillAfter keeps the view at the animation's end position after it finishes.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    visible = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            textView.startAnimation(animation);
            handler.removeCallbacks(getHideTask());
            handler.postDelayed(getHideTask(), 5000);
        }
    }

    private void enqueue(Tip tip)
    {
        // Tip does not override equals, so contains matches only the same instance; a separately
        // built tip with the same text is queued again.
        if(!queue.contains(tip))
        {
            queue.add(tip);
        }
    }

    private void hideCurrent()
    {
        // Nothing happens when the view is not visible, which includes the span of a slide-in, so
        // a hide request then is dropped.
        if (visible)
        {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    visible = false;
                    // Chains to the next queued tip. With an empty queue the view stays hidden and
                    // currentTip keeps the last tip.
                    showNext();
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            textView.startAnimation(animation);
        }
    }

    private void showNext()
    {
        if (!AppUtils.isCollectionEmpty(queue))
        {
            // Assigned before show, so that show sees currentTip == tip and goes straight to
            // showCurrent instead of queuing the tip again.
            currentTip = queue.remove(0);
            show(currentTip);
        }
    }

    private Runnable hideTask;

    /**
     * Created lazily and reused, so that removeCallbacks cancels the exact runnable that was
     * posted.
     */
    private Runnable getHideTask()
    {
        if (hideTask == null)
        {
            hideTask = new Runnable()
            {
                @Override
                public void run()
                {
                    hideCurrent();
                }
            };
        }
        return hideTask;
    }
    
    /**
     * A tip's optional text and left icon resource; iconRes 0 means no icon.
     */
    public static class Tip 
    {
        private String text;

        private int iconRes;

        public Tip()
        {
        }

        public Tip(int iconRes)
        {
            this.iconRes = iconRes;
        }
        
        public String getText()
        {
            return text;
        }

        public void setText(String text)
        {
            this.text = text;
        }

        public int getIconRes()
        {
            return iconRes;
        }
    }
}
