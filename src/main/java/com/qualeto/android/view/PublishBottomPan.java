/*
 * Hosts one bottom panel at a time for the publish screen, switching among tip, main, template,
 * effect and option panels by clearing this frame and adding a view that is inflated once and then
 * reused. Main, template and effect count as function panels, and the last one shown is kept in
 * latestPan so showFunctionPan can return to it. The effect panel starts a worker thread with its
 * own Looper. Driven by seek bar messages, that worker blurs and brightens the background image
 * taken from the hosting PublishSecretActivity and posts each result back to the main thread.
 * Detaching this view from the window tells the worker to quit.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.viewpagerindicator.IconPageIndicator;
import com.qualeto.android.controller.activity.PublishSecretActivity;
import com.qualeto.android.controller.adapter.TemplatePagerAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.ImageFilterUtil;
import com.qualeto.android.util.Utils;

public class PublishBottomPan extends FrameLayout implements
        SeekBar.OnSeekBarChangeListener {
    private LayoutInflater inflater;
    private View tipPan;
    private View optionPan;

    private View mainPan;
    private TextView effect;

    private View templatePan;

    private View effectPan;
    private SeekBar brightnessSeekBar;
    private SeekBar blurSeekBar;

    /**
     * Created only when the effect panel is first shown. The seek bar callbacks send messages to
     * its handler, and onDetachedFromWindow stops it.
     */
    private DoImageFilterThread doImageFilterThread;

    private int contentViewWidth;
    private int contentViewHeight;

    /**
     * Gates the effect button and is changed only through toggleEffect.
     */
    private boolean effectEnabled;

    /**
     * The last of the main, template or effect panels shown; the tip and option panels never set
     * it.
     */
    private View latestPan;

    public PublishBottomPan(Context context, int contentViewWidth,
            int contentViewHeight) {
        super(context);
        this.contentViewWidth = contentViewWidth;
        this.contentViewHeight = contentViewHeight;
        inflater = LayoutInflater.from(context);
        // A new panel opens on the tip view.
        showTipPan();
    }

    public void showFunctionPan() {
        // Opens the main panel if no function panel has been shown yet; otherwise restores
        // whichever of the three was shown last.
        if (latestPan == null) {
            showMainPan();
        } else {
            removeAllViews();
            addView(latestPan);
        }
    }

    public void showTipPan() {
        removeAllViews();
        if (tipPan == null) {
            // Inflated with attachToRoot false, so the XML layout params are read for a
            // FrameLayout parent without the view being added here. Each show method adds the view
            // itself after removeAllViews, which also keeps a reused view from having two parents.
            tipPan = inflater.inflate(R.layout.publish_bottom_pan_tip, this, false);
            int operationBarHeight = getResources().getDimensionPixelSize(
                    R.dimen.bottom_bar_height);

            // The height left after subtracting a square of the content width and the bottom bar,
            // for example 1920 - 1080 - 144 = 696 px.
            int tipPanHeight = contentViewHeight - contentViewWidth
                    - operationBarHeight;

            FrameLayout.LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, tipPanHeight);
            tipPan.setLayoutParams(params);
        }

        addView(tipPan);
    }

    public void showMainPan() {
        removeAllViews();
        if (mainPan == null) {
            mainPan = inflater.inflate(R.layout.publish_bottom_pan_main, this, false);

            effect = (TextView) mainPan.findViewById(R.id.effect);

            OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                    case R.id.template:
                        showTemplatePan();
                        break;
                    case R.id.effect:
                        // Taps on the effect button do nothing while effects are disabled.
                        if (effectEnabled) {
                            showEffectPan();
                        }
                        break;
                    }
                }
            };

            mainPan.findViewById(R.id.template).setOnClickListener(listener);
            mainPan.findViewById(R.id.effect).setOnClickListener(listener);
        }
        addView(mainPan);
        latestPan = mainPan;
    }

    public void showTemplatePan() {
        removeAllViews();
        if (templatePan == null) {
            templatePan = inflater.inflate(R.layout.publish_bottom_pan_template, this, false);

            ViewPager pager = (ViewPager) templatePan.findViewById(R.id.pager);
            Utils.disableOverScroll(pager);
            // The adapter is given the full screen width.
            TemplatePagerAdapter templatePagerAdapter = new TemplatePagerAdapter(
                    getContext(), getResources().getDisplayMetrics().widthPixels);
            pager.setAdapter(templatePagerAdapter);

            IconPageIndicator indicator = (IconPageIndicator) templatePan
                    .findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            templatePan.findViewById(R.id.back).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMainPan();
                        }
                    });
        }

        addView(templatePan);
        latestPan = templatePan;
    }

    public void showEffectPan() {
        removeAllViews();
        if (effectPan == null) {
            effectPan = inflater.inflate(R.layout.publish_bottom_pan_effect, this, false);
            RelativeLayout container = (RelativeLayout) effectPan.findViewById(R.id.container);
            View seekPan = inflater.inflate(R.layout.publish_bottom_pan_effect_seek,
                    PublishBottomPan.this, false);
            // The context must be a PublishSecretActivity or this cast throws. The worker edits
            // that activity's background image and progress bar.
            ImageView imageview = ((PublishSecretActivity) getContext()).getBgImageView();
            ProgressBar progressbar = ((PublishSecretActivity) getContext())
                    .getLoadFilterEffectProgressbar();
            // The UI handler is bound to the main looper, so the worker can update the image and
            // progress bar on the main thread.
            doImageFilterThread = new DoImageFilterThread(new Handler(
                    Looper.getMainLooper()), imageview, progressbar);
            // The worker's handler exists only once run has prepared its Looper.
            doImageFilterThread.start();
            brightnessSeekBar = (SeekBar) seekPan.findViewById(R.id.brightness);
            brightnessSeekBar.setOnSeekBarChangeListener(this);
            blurSeekBar = (SeekBar) seekPan.findViewById(R.id.blur);
            blurSeekBar.setOnSeekBarChangeListener(this);
            ImageView backButton = (ImageView) effectPan.findViewById(R.id.back);
            container.addView(seekPan);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMainPan();
                }
            });
        }

        addView(effectPan);
        latestPan = effectPan;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.brightness) {
            // Progress is shifted by 127 to a signed brightness; for example, the reset value 60
            // becomes -67.
            int brightness = progress - 127;
            // Drops brightness requests that are still queued, so a fast drag filters only the
            // latest value.
            doImageFilterThread.mHandler.removeMessages(1);
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = brightness;
            doImageFilterThread.mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A blur request is sent only when the finger lifts, not on each progress change, and
        // pending blur requests are dropped first.
        if (seekBar.getId() == R.id.blur) {
            doImageFilterThread.mHandler.removeMessages(0);
            Message msg = Message.obtain();
            msg.what = 0;
            msg.arg1 = seekBar.getProgress();
            doImageFilterThread.mHandler.sendMessage(msg);
        }
    }

    public void showOptionPan() {
        removeAllViews();
        if (optionPan == null) {
            optionPan = inflater.inflate(R.layout.publish_bottom_pan_option, this, false);
        }
        addView(optionPan);
    }

    /**
     * True if any of the three function panels is on screen; isShown also requires every ancestor
     * to be visible.
     */
    public boolean isShownFunctionPan() {
        return (mainPan != null && mainPan.isShown())
                || (templatePan != null && templatePan.isShown())
                || (effectPan != null && effectPan.isShown());
    }

    public boolean isShownOptionPan() {
        return optionPan != null && optionPan.isShown();
    }

    /**
     * Unchanged means blur progress 0 or 1 and brightness progress 60. A seek bar that was never
     * created counts as unchanged, so this returns true before the effect panel exists.
     */
    public boolean isStayTheSame() {
        boolean isStayTheSame = true;
        if (blurSeekBar != null) {
            isStayTheSame = (blurSeekBar.getProgress() == 0 || blurSeekBar
                    .getProgress() == 1) && isStayTheSame == true ? true : false;
        }
        if (brightnessSeekBar != null) {
            isStayTheSame = brightnessSeekBar.getProgress() == 60
                    && isStayTheSame == true ? true : false;
        }
        return isStayTheSame;
    }

    public void resetFilter(Bitmap bitmap) {
        // The bars are reset and the new bitmap handed over only when the filter was changed;
        // otherwise the worker keeps its current bitmaps.
        if (!isStayTheSame()) {
            if (blurSeekBar != null) {
                blurSeekBar.setProgress(0);
            }
            if (brightnessSeekBar != null) {
                // Calling setProgress from code also triggers onProgressChanged, which queues a
                // brightness message of -67 for the worker.
                brightnessSeekBar.setProgress(60);
            }
            if (doImageFilterThread != null) {
                // setBitmap recycles the worker's previous original and blurred bitmaps.
                doImageFilterThread.setBitmap(bitmap);
            }
        }
    }

    public void toggleEffect(boolean enabled) {
        // Returns early when the state is unchanged. The effect button is restyled only if the
        // main panel has already been inflated.
        if (effectEnabled != enabled) {
            effectEnabled = enabled;

            if (effect != null) {
                effect.setTextColor(getContext().getResources().getColor(
                        effectEnabled ? R.color.publish_bottom_pan_item_title
                                : R.color.publish_bottom_pan_item_title_disabled));
                effect.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        effectEnabled ? R.drawable.ic_publish_bottom_pan_effect_enabled
                                : R.drawable.ic_publish_bottom_pan_effect_disabled,
                        0, 0);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (doImageFilterThread != null) {
            doImageFilterThread.quit();
        }
    }

    /**
     * A worker thread that runs its own message loop. Message 0 sets the blur radius and message 1
     * the brightness, each carried in arg1; message -1 stops the loop.
     */
    private static class DoImageFilterThread extends Thread {
        /**
         * Assigned inside run, so it is null until the thread has started its loop; the outer
         * class sends to it from the main thread.
         */
        public Handler mHandler;
        public Handler uiHandler;
        public ImageView imageView;
        public ProgressBar progressBar;
        private Bitmap orgBitmap;
        private Bitmap blurBitmap;
        private Bitmap dstBitmap;
        private int blurRadius;
        /**
         * Both start at 0, which matches the unblurred bitmap first held in blurBitmap.
         */
        private int brightness;

        public DoImageFilterThread(Handler uiHandler, ImageView imageView,
                ProgressBar progressbar) {
            this.uiHandler = uiHandler;
            this.imageView = imageView;
            progressBar = progressbar;
            Drawable drawable = imageView.getDrawable();
            // Without a BitmapDrawable, both bitmaps stay null.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                orgBitmap = ((BitmapDrawable) drawable).getBitmap();
                blurBitmap = orgBitmap;
            }
        }

        // Holds the worker's lock, so the bitmaps are not recycled while a filter still reads them.
        public synchronized void setBitmap(Bitmap bitmap) {
            if (orgBitmap != null && !orgBitmap.isRecycled()) {
                orgBitmap.recycle();
            }
            if (blurBitmap != null && !blurBitmap.isRecycled()) {
                blurBitmap.recycle();
            }
            orgBitmap = bitmap;
            blurBitmap = bitmap;
        }

        @Override
        public void run() {
            Looper.prepare();
            // Created after Looper.prepare, so this handler processes its messages on the worker
            // thread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what != -1) {
                        // Views are touched only through uiHandler, which runs on the main thread.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(VISIBLE);
                            };
                        });
                        // Uses the same lock as setBitmap, so the bitmaps are not swapped or
                        // recycled in the middle of a filter.
                        synchronized (DoImageFilterThread.this) {
                            switch (msg.what) {
                            case 0:
                                // The blur is redone only when the radius changes; otherwise the
                                // cached blurBitmap is reused.
                                if (msg.arg1 != blurRadius) {
                                    blurRadius = msg.arg1;
                                    blurBitmap = ImageFilterUtil.doBlur(orgBitmap,
                                            blurRadius, false);
                                }
                                dstBitmap = blurBitmap;
                                break;
                            case 1:
                                brightness = msg.arg1;
                                break;
                            }
                            // Brightness is always reapplied on top of the blurred bitmap, so
                            // every message yields a result with both current settings. This
                            // overwrites the assignment made in case 0.
                            dstBitmap = ImageFilterUtil.doBrightness(blurBitmap,
                                    brightness);
                        }

                        uiHandler.post(new Runnable() {
                            public void run() {
                                imageView.setImageBitmap(dstBitmap);
                                progressBar.setVisibility(INVISIBLE);
                            };
                        });
                    } else {
                        // Ends Looper.loop, which lets run return and the thread finish.
                        getLooper().quit();
                    }
                }
            };
            Looper.loop();
        }

        public void quit() {
            // Queued behind any pending filter messages, so those run before the loop stops.
            mHandler.sendEmptyMessage(-1);
        }
    }
}
