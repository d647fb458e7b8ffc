/*
 * Keeps the user on a progress screen while cached data is upgraded, then moves on to
 * NavigationActivity. A five-second timer fills the bar while a background thread runs
 * CacheUpgrader.upgrade. Each sets its own flag and calls goToNavigationIfReady, so the screen
 * stays up for at least five seconds and until the upgrade ends. Back is ignored throughout.
 */
package com.qualeto.android.mimi.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.CacheUpgrader;
import com.qualeto.android.mimi.util.ThreadUtils;

public class DataUpgradeActivity extends Activity {

	private boolean timerFinished = false;
	private boolean dataMigrated = false;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_data_upgrade);
		
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		
		new CountDownTimer(5000, 50) {
			@Override
			public void onTick(long millisUntilFinished) {
				// The cast applies to the elapsed time, which is then divided by the 50 ms tick to
				// give 0 to 100; with 2500 ms left the bar reads 2500 / 50 = 50.
				progressBar.setProgress((int)(5000 - millisUntilFinished) / 50);
			}

			@Override
			public void onFinish() {
				progressBar.setProgress(100);
				timerFinished = true;
				goToNavigationIfReady();
			}
		}.start();
		
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				CacheUpgrader.upgrade();
				// The flag is set and checked on the main thread, as the timer's is, so only the
				// second of the two to finish navigates, and only once.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dataMigrated = true;
						goToNavigationIfReady();
					}
				});
			}
		});
	}
	
	private void goToNavigationIfReady() {
		if (dataMigrated && timerFinished) {
			Intent intent = new Intent(this, NavigationActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming the back key, together with the empty onBackPressed, stops the user from
			// leaving the upgrade screen early.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	}
	
	public static void start(Context context) {
		Intent intent = new Intent(context, DataUpgradeActivity.class);
		context.startActivity(intent);
	}
}
