/*
 * Shows a report dialog that lists violation descriptions and, when one is tapped, runs ReportTask
 * with the tapped index. Each Violation pairs the description array shown to the user with a type
 * array passed to the task, so the two arrays must keep the same order.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;

import com.qualeto.android.controller.task.ReportTask;
import com.qualeto.android.mimi.R;

import roboguice.event.EventManager;

public class ReportDialogBuilder extends AlertDialogBuilder
{
    public static enum Violation
    {
        SECRET(R.array.violation_types, R.array.violation_type_descs), CHAT(R.array.chat_violation_types, R.array.chat_violation_type_descs);

        private int typesResId;

        private int descsResId;

        private Violation(int typesResId, int descsResId)
        {
            this.typesResId = typesResId;
            this.descsResId = descsResId;
        }

        public int typesResId()
        {
            return typesResId;
        }

        public int descsResId()
        {
            return descsResId;
        }
    }

    public ReportDialogBuilder(Context context, DisplayMetrics displayMetrics, EventManager eventManager)
    {
        super(context, displayMetrics, eventManager);
    }

    /**
     * The context given to the constructor must be an Activity, since both the task and the
     * finishing check cast it.
     */
    public void show(final String path, final String idName, final String id, final Violation violation)
    {
        setTitle(R.string.report_dialog_title);
        setItems(violation.descsResId(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the tapped row's position in the descriptions array and is passed along
                // with the types array id.
                new ReportTask((Activity) context, violation.typesResId()).execute(path, idName, id, which);
            }
        });

        // Skips showing once the activity is finishing, so no dialog is attached to a window that
        // is being torn down.
        if (!((Activity) context).isFinishing())
        {
            show();
        }
    }
}
