/*
 * Lists report reasons in a themed dialog and sends a report for the one tapped.
 */
package com.qualeto.android.mimi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.task.ReportTask;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;

import java.util.List;

/**
 * Dialog to show report item
 */
public class ReportDialog extends ThemedAlertDialogBuilder {

  public ReportDialog( Context context, DisplayMetrics metrics, EventBus eventBus) {
    super( context, metrics, eventBus);
  }

  public void showReportDialog(final String path, final String idName, final String id, final List<Violation.ReportItem> reportItems) {
    setTitle(R.string.report_dialog_title);
    // Labels keep the order of reportItems, so the tapped index picks the matching item and its
    // type.
    final String[] items = new String[reportItems.size()];
    for (int i = 0; i < reportItems.size(); ++i) {
      items[i] = reportItems.get(i).getDesc();
    }
    setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Violation.ReportItem ri = reportItems.get(which);
        // The context from the base builder is cast to Activity here and below, so this dialog
        // needs an Activity context.
        new ReportTask((Activity) context).report(path, idName, id, ri.getType());
      }
    });
    // Skips showing while the activity is finishing.
    if (!((Activity)context).isFinishing()) {
      show();
    }
  }
}
