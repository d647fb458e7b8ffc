/*
 * Collects free-text feedback about one circle and submits it. onCreate reads the circle from the
 * intent, sets the title from its name and watches the edit text. onCreateOptionsMenu adds a
 * submit action item, and every text change recolours its title through updateSubmitState.
 * Choosing submit passes the circle id and text to a CircleAdviceRequest created on first use; its
 * payload callback shows a toast and finishes the activity.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.task.CircleAdviceRequest;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.util.ToastHelper;

import org.apache.commons.lang.StringUtils;

public class CircleFeedbackActivity extends BaseMimiActivity implements TextWatcher {
    public static void start(Context context, Circle circle) {
        Intent intent = new Intent(context, CircleFeedbackActivity.class);
        intent.putExtra("circle", circle);
        context.startActivity(intent);
    }

    /**
     * Created on the first submit by getAdviceRequest and reused for later submits.
     */
    private CircleAdviceRequest submitter;
    private Circle circle;
    private ActionMenuItem submitItem;
    private TextView titleView;
    private EditText suggestEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_circle_feed_back);

        Intent intent = getIntent();
        circle = (Circle) intent.getSerializableExtra("circle");

        titleView = (TextView) findViewById(R.id.title);
        suggestEdit = (EditText) findViewById(R.id.suggest);
        suggestEdit.addTextChangedListener(this);

        titleView.setText(getString(R.string.circle_feed_back_title, circle.getName()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        submitItem = new ActionMenuItem("submit", getString(R.string.action_submit));
        addActionItem(submitItem);
        // Starts in the disabled colour because the edit text is empty when the menu is built.
        updateSubmitState(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(ActionMenuItem item) {
        if (StringUtils.equals(item.getKey(), "submit")) {
            // The circle id and the untrimmed text are handed to the request through setParams;
            // only the title colour reflects whether the text is empty.
            getAdviceRequest().setParams(circle.getId(), suggestEdit.getText().toString());
        } else {
            super.onItemSelected(item);
        }
    }

    public CircleAdviceRequest getAdviceRequest() {
        if (submitter == null) {
            submitter = new CircleAdviceRequest(this) {
                @Override
                protected void onPayload(JsonNode payload, JsonNode extras) {
                    ToastHelper.showText(CircleFeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT);
                    CircleFeedbackActivity.this.finish();
                }
            };
        }
        return submitter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty text, even only spaces, yields the enabled colour; an empty string yields
        // the disabled colour.
        updateSubmitState(!StringUtils.isEmpty(s.toString()));
    }

    public void updateSubmitState(boolean clickable) {
        // Before the menu exists, invalidateOptionsMenu triggers onCreateOptionsMenu, which
        // creates submitItem and calls back here with false.
        if (submitItem == null) {
            invalidateOptionsMenu();
        } else {
            // The span covers the whole title, and updateItem pushes the recoloured item to the
            // action bar helper.
            SpannableString submitTxt = new SpannableString(submitItem.getTitle());
            submitTxt.setSpan(new ForegroundColorSpan(getResources().getColor(clickable ? R.color.action_bar_action_enabled_text : R.color.action_bar_action_disabled_text)), 0, submitTxt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            submitItem.setTitle(submitTxt);
            getActionBarHelper().updateItem(submitItem);
        }
    }
}
