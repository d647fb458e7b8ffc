/*
 * A feed card inflated from card_contact_unauthorized. Its repair button opens WebViewActivity at
 * path "contacts", and updateRepairState switches the button between the repair and repairing
 * texts and shows or hides a spinner.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.util.AppUtils;

public class ContactUnauthorizedCardView extends FeedCard {

    private View repairContactView;
    private TextView buttonTextView;
    private ProgressBar progressBar;
    /**
     * Assigned in createContentView, which FeedCard's constructor runs before this class's
     * constructor body. The value survives only because the field has no initializer; an
     * initializer would reset it to null after super returns.
     */
    private View cardView;


    public ContactUnauthorizedCardView(Context context) {
        this(context, null);
    }

    public ContactUnauthorizedCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactUnauthorizedCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        repairContactView = findViewById(R.id.repair_contact);
        buttonTextView = (TextView) findViewById(R.id.button_text);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        // 强制高宽呈1:1比例
        cardView.getLayoutParams().height = screenWidth;

        repairContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the card's context to Activity, so the card must be created with an
                // Activity context.
                WebViewActivity.startWithPath((Activity)getContext(), "contacts");
            }
        });
    }

    @Override
    protected View createContentView(Context context) {
        cardView = LayoutInflater.from(context).inflate(R.layout.card_contact_unauthorized, this, false);
        return cardView;
    }

    public void updateRepairState(int repairState) {
        // Only 1 means repairing. Any other value, including 0 or a negative, shows the idle
        // repair text and hides the spinner.
        if (repairState == 1) {
            buttonTextView.setText(R.string.card_secret_unauthorized_button_repairing);
            AppUtils.setVisibilityIfChanged(progressBar, View.VISIBLE);
        } else {
            buttonTextView.setText(R.string.card_secret_unauthorized_button_repair);
            AppUtils.setVisibilityIfChanged(progressBar, View.GONE);
        }
    }
}
