/*
 * Shows a progress dialog with an optional message and ties it to an event bus. Showing it
 * subscribes it to DestroyEvent, and an incoming DestroyEvent dismisses it if it is still on
 * screen. Any dismissal, whether from the event or from a caller, unsubscribes it again.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.DestroyEvent;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.EventListener;

/**
 * Loading dialog that closes itself when a DestroyEvent is posted while it is shown.
 */
public class EventLoadingDialog extends Dialog implements
        EventListener<DestroyEvent> {

    private String message;

    private TextView textView;

    protected EventBus eventBus;

    public EventLoadingDialog(Context context, EventBus eventBus) {
        super(context, R.style.ProgressingDialog);

        this.eventBus = eventBus;
    }

    public EventLoadingDialog(Context context, int messageRes, EventBus eventBus) {
        this(context, eventBus);
        // The message is resolved once, at construction. onCreate shows the text view only when
        // the message is non-null, so the one-argument constructor leaves it hidden.
        message = context.getString(messageRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.progressing_dialog);

        textView = (TextView) findViewById(R.id.progressing_text);
        if (message != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }
    }

    @Override
    public void show() {
        super.show();
        // Registration happens after super.show(), so the dialog listens for DestroyEvent only
        // once it has been asked to show.
        eventBus.register(DestroyEvent.class, this);
    }

    @Override
    public void onEvent(DestroyEvent event) {
        // The isShowing check keeps a DestroyEvent from dismissing a dialog that is already
        // closed.
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unregistering here covers every dismissal path, not only the event path, so the dialog
        // stops receiving DestroyEvent once it closes.
        eventBus.unregister(DestroyEvent.class, this);
    }
}
