/*
 * Views a burn-after-reading image sent in a chat message or report. start opens it for result
 * with request code 51 and a zoom-in animation, and onCreate stores the chat id, message id and
 * source. Once the bitmap has loaded, displayBitmap sends a read request to the server, marks the
 * cached item read and shows a tips view. The image appears only while that view is held down,
 * with a two-second countdown, and releasing it or letting the countdown end finishes the
 * activity. Back closes at once before the image loads and asks for confirmation after.
 */
package com.qualeto.android.mimi.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.support.RealtimeCountdownTimer;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 查看阅后即焚图片的界面
 */
public class TransientImageActivity extends ImageActivity implements View.OnClickListener {
  private RealtimeCountdownTimer countDownTimer;
  private TextView countdownView;
  private TextView tipsView;
  private String chatId;
  private String messageId;
  private boolean isFromReport;
  /**
   * Becomes true in displayBitmap and switches back-press handling from an immediate finish to the
   * confirmation dialog.
   */
  private boolean imageShown;

  public static void start(final Activity activity, final String chatId, final String imageUrl, final String thumbnailUrl, final String messageId, final boolean isFromReport) {
    final Intent intent = createIntent(activity, TransientImageActivity.class, imageUrl, thumbnailUrl);
    intent.putExtra("chatId", chatId);
    intent.putExtra("messageId",messageId);
    intent.putExtra("isFromReport", isFromReport);
    activity.startActivityForResult(intent, 51);
    activity.overridePendingTransition(R.anim.img_zoom_in_center,0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate, whose image load may already mark this message read.
    chatId = getIntent().getStringExtra("chatId");
    messageId = getIntent().getStringExtra("messageId");
    isFromReport = getIntent().getBooleanExtra("isFromReport", false);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initViews() {
    super.initViews();
    countdownView = (TextView) findViewById(R.id.countdown);
    tipsView = (TextView) findViewById(R.id.tips);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_transient_image;
  }

  @Override
  public void onBackPressed() {
      // Replaces the default back behaviour entirely, so every back press goes through
      // confirmQuit.
      confirmQuit();
  }

  private void confirmQuit() {
    // Before the bitmap has loaded nothing has been marked read, so the activity closes without a
    // prompt.
    if (!imageShown) {
      finish();
    } else {
      ThemedAlertDialogBuilder builder =
        new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
      builder.setMessage(R.string.quit_prompt_dialog_messsage);
      builder.setNegativeButton(R.string.quit_prompt_dialog_button_cancle, null);
      builder.setPositiveButton(R.string.quit_prompt_dialog_button_quit, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialogInterface, final int i) {
          if (isFromReport) {
            appContainer.getReportCache().markTransientImageRead(chatId,messageId);
          } else {
            appContainer.getMessageCache().markTransientImageRead(chatId,messageId);
          }
          finish();
        }
      });
      builder.show();
    }
  }

  @Override
  protected void displayBitmap(final String imageKey, final View view, final Bitmap bitmap) {
    // The read call goes to the report or the message endpoint, and the matching cache is updated,
    // depending on isFromReport.
    if (isFromReport) {
      new ReadReportTask(TransientImageActivity.this).execute();
      appContainer.getReportCache().markTransientImageRead(chatId,messageId);
    } else {
      new ReadMessageTask(TransientImageActivity.this).execute();
      appContainer.getMessageCache().markTransientImageRead(chatId,messageId);
    }
    imageShown = true;

    // super.displayBitmap is not called here, so the loaded bitmap reaches photoView only from the
    // ACTION_DOWN branch below.
    AppUtils.setVisibilityIfChanged(tipsView, View.VISIBLE);
    tipsView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            photoView.setImageBitmap(bitmap);
            AppUtils.setVisibilityIfChanged(tipsView, View.INVISIBLE);
            startCountdown(2000);
            break;
          case MotionEvent.ACTION_UP:
            finish();
        }
        // Returning true consumes ACTION_DOWN, which is what makes the view receive the later
        // ACTION_UP.
        return true;
      }
    });
  }

  private void startCountdown(long duration) {
    AppUtils.setVisibilityIfChanged(countdownView, View.VISIBLE);
    countdownView.setText(formatSeconds(duration));
    // The timer is created once and reused, so pressing again restarts the same instance with a
    // new duration.
    if (countDownTimer == null) {
      countDownTimer = new RealtimeCountdownTimer() {
        @Override
        protected void onTick(long millisUntilFinished) {
          countdownView.setText(formatSeconds(millisUntilFinished));
        }

        @Override
        protected void onFinish() {
          finish();
        }
      };
    }
    // Ticks every 1000 ms; with 2000 ms the label reads 2, then 1, and onFinish closes the screen.
    countDownTimer.start(duration, 1000);
  }

  private String formatSeconds(long millis) {
    // Rounds up so a partial second still counts: 2000 gives 2, 1500 gives 2, 999 gives 1 and 0
    // gives 0.
    return String.valueOf((int) Math.ceil(millis / 1000.0));
  }

  private class ReadMessageTask extends ApiRequestTask {
    @Override
    public Object call() {
      return buildRequest();
    }

    protected ReadMessageTask(final Context context) {
      super(context, true);
    }

    public JsonNode buildRequest() {
      Map<String, Object> requestParams = new HashMap<String, Object>();
      // The server gets the message id under "mid"; ReadReportTask sends the same field as "rid"
      // to the report endpoint.
      requestParams.put("mid", messageId);
      return api.postForm("chat/read/message", requestParams);
    }
  }

  private class ReadReportTask extends ApiRequestTask {
    @Override
    public Object call() {
      return buildRequest();
    }

    protected ReadReportTask(final Context context) {
      super(context, true);
    }

    public JsonNode buildRequest() {
      Map<String, Object> requestParams = new HashMap<String, Object>();
      requestParams.put("rid", messageId);
      return api.postForm("chat/read/report", requestParams);
    }
  }

}
