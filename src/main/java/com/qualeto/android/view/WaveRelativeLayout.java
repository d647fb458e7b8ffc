package com.qualeto.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;

/**
 * A RelativeLayout which draws expanding waves around its icon view.
 */
public class WaveRelativeLayout extends RelativeLayout {
	/**
	 * On each draw a wave loses 3 alpha and grows 1px. Starting from 190, its alpha turns negative
	 * after 64 draws, and it is then removed.
	 */
	private static final int DELTA_ALPHA = 3;
	private static final float DELTA_R = 1;
	private static final int MAX_ALPHA = 190;

	private static Paint paint;

	private boolean started;
	private ImageView iconView;
	private float minRadius;
	private float maxRadius;
	private int waveWidth;
	private float centerX;
	private float centerY;
	private ArrayList<Wave> waves;
	private Wave cWave;
	private long startTime = -1;

	private DisplayMetrics displayMetrics;

	private float deltaW = 0;

	public WaveRelativeLayout(Context context) {
		this(context, null);
	}

	public WaveRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WaveRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		// Wave.draw replaces the alpha byte with setAlpha, so only the RGB part of this colour
		// shows.
		paint.setColor(0x96ffffff);

		waves = new ArrayList<WaveRelativeLayout.Wave>();
		displayMetrics = context.getResources().getDisplayMetrics();
		waveWidth = Utils.dipToPixels(displayMetrics, 5);

		// start waves by default
		start();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (iconView == null) {
			iconView = (ImageView) findViewById(R.id.icon);
			if (iconView == null) {
				stop();
				return;
			}
		}

		float cR = iconView.getHeight() / 2f;
		// padding outer
		minRadius = cR - waveWidth;
		maxRadius = getWidth() / 2f;
		// The width shrinks by deltaW for each pixel of growth, so it reaches zero at maxRadius.
		// For example, icon 100px, waveWidth 10px and layout 300px wide give minRadius 40,
		// maxRadius 150 and deltaW 10/110 ≈ 0.09.
		deltaW = waveWidth / (maxRadius - minRadius);

		// Both raw screen locations: Utils.getLocationOnScreen wraps x into the screen width.
		int[] icon = new int[2];
		int[] origin = new int[2];
		iconView.getLocationOnScreen(icon);
		getLocationOnScreen(origin);
		centerX = icon[0] - origin[0] + cR;
		centerY = icon[1] - origin[1] + cR;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (started) {
			canvas.save();

			// -1 marks the first frame, which starts the first wave.
			if (startTime == -1) {
				startTime = SystemClock.uptimeMillis();
				cWave = addWave();
			}

			// The factor is 1, so a new wave starts once the current one's alpha falls to 75. That
			// is 39 draws after it began (190 - 39*3 = 73).
			if (cWave != null && cWave.alpha <= (MAX_ALPHA / MAX_ALPHA) * 75) {
				cWave = addWave();
				startTime = SystemClock.uptimeMillis();
			}

			drawWave(canvas);
			canvas.restore();
		}

		super.onDraw(canvas);

		// Invalidating on every frame keeps the animation running while started.
		if (started) {
			invalidate();
		}

	}

	private void drawWave(Canvas canvas) {
		synchronized (waves) {
			// Going backwards lets remove(i) run without skipping the next wave. addWave and stop
			// guard the list with the same lock.
			for (int i = waves.size() - 1; i >= 0; i--) {
				Wave wave = waves.get(i);
				if (wave.radius > maxRadius || wave.alpha < 0) {
					waves.remove(i);
					continue;
				}
				wave.draw(canvas);
			}
		}
	}

	private Wave addWave() {
		synchronized (waves) {
			Wave wave = new Wave(minRadius, waveWidth, deltaW, centerX, centerY);
			waves.add(wave);
			return wave;
		}
	}

	public void start() {
		started = true;
		invalidate();
	}

	public void stop() {
		started = false;
		synchronized (waves) {
			waves.clear();
		}
		invalidate();
	}

	/**
	 * same with stop, but keeps the existing waves.
	 */
	public void pause() {
		// The kept waves are not drawn until start() is called again, because onDraw skips drawing
		// while stopped.
		started = false;
		invalidate();
	}

	/**
	 * The wave data convinently packed.
	 * <p>
	 * Call {@link #draw(Canvas)} to let the wave modify the data and draw onto
	 * the canvas. Additionally the wave radius would be 1 larger per one call,
	 * as well as lower down the alpha and the width.
	 */
	private static class Wave {
		/**
		 * Alpha value of the wave. The larger wave would become the more
		 * transparent.
		 */
		private int alpha = MAX_ALPHA;

		private float radius;

		private float waveWidth;

		// we need to decrease waveWidth gradually to the inner circle
		private float deltaW;

		// image center
		private float centerX;
		private float centerY;

		public Wave(float radius, float waveWidth, float deltaW, float centerX, float centerY) {
			this.radius = radius;
			this.waveWidth = waveWidth;
			this.deltaW = deltaW;
			this.centerX = centerX;
			this.centerY = centerY;
		}

		/** Draw the waves onto the canvas. */
		public void draw(Canvas canvas) {
			paint.setAlpha(alpha);
			paint.setStrokeWidth(waveWidth);
			canvas.drawCircle(centerX, centerY, radius, paint);

			// modify the data
			alpha -= DELTA_ALPHA;
			radius += DELTA_R;
			waveWidth -= deltaW;
		}
	}
}
