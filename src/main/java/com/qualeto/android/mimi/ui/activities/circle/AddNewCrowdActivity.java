/*
 * Lets the user ask for a new crowd by entering its name and a reason, then sends both through the
 * shared circle API. A SubmitCallback observer is registered on that API in onCreate and removed
 * in onDestroy. On success it toasts and closes the screen; on failure it toasts the server's
 * message. The activity itself is the TextWatcher for both fields, so every edit recolors the
 * submit item to show whether both fields are filled.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.models.observers.StatusResultObserver;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.ToastHelper;

import org.apache.commons.lang.StringUtils;

public class AddNewCrowdActivity extends BaseMimiActivity implements TextWatcher {
    /**
     * Null until the options menu is inflated; updateSubmitState checks for that.
     */
    private MenuItem submitItem;
    private EditText crowdEdit;
    private EditText reasonEdit;
    private CircleApi crowdManager;
    private SubmitCallback crowdObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_crowd);
        crowdManager = HandlerRegistry.getInstance().getCircleApi();
        crowdObserver = new SubmitCallback();
        // Paired with deleteObserver in onDestroy so the observer does not stay registered after
        // the activity ends.
        crowdManager.addObserver(crowdObserver);
        crowdEdit = (EditText) findViewById(R.id.crowd);
        reasonEdit = (EditText) findViewById(R.id.reason);
        crowdEdit.addTextChangedListener(this);
        reasonEdit.addTextChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        crowdManager.deleteObserver(crowdObserver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_actions, menu);
        submitItem = menu.findItem(R.id.action_submit);
        // The menu always starts in the disabled color, even when both fields already hold text,
        // and keeps it until the next edit.
        updateSubmitState(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.action_submit) {
            String crowd = crowdEdit.getText().toString();
            String reason = reasonEdit.getText().toString();
            // If either field is empty, the tap is consumed and nothing is sent.
            if (StringUtils.isNotEmpty(crowd) && StringUtils.isNotEmpty(reason)) {
                crowdManager.applyCrowd(crowd, reason);
            }
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * The flag only picks the title color and the item itself stays enabled, which is why
     * onMenuItemSelected checks the fields again. If the menu does not exist yet, the call asks
     * for it to be built instead.
     */
    private void updateSubmitState(boolean disable) {
        if (submitItem == null) {
            invalidateOptionsMenu();
        } else {
            SpannableString content = new SpannableString(submitItem.getTitle().toString());
            // The span covers the whole title, e.g. 0 to 4 for a four-character title, so all of
            // it takes the chosen color.
            content.setSpan(new ForegroundColorSpan(getResources().getColor(disable ? R.color.action_bar_action_disabled_text : R.color.action_bar_action_enabled_text)), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            submitItem.setTitle(content);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        String crowd = crowdEdit.getText().toString();
        String reason = reasonEdit.getText().toString();
        // Shows disabled when either field is empty; a field holding only spaces counts as filled,
        // since only emptiness is tested.
        updateSubmitState(StringUtils.isEmpty(crowd) || StringUtils.isEmpty(reason));
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    public class SubmitCallback extends StatusResultObserver {
        @Override
        protected void onApplyCrowdSuccess(ApiResponse data) {
            ToastHelper.showResText(AddNewCrowdActivity.this, R.string.add_crowd_success, Toast.LENGTH_SHORT);
            AddNewCrowdActivity.this.finish();
        }

        @Override
        protected void onApplyCrowdFailed(ApiResponse data) {
            // Prefers the server's error message and falls back to the generic failure string when
            // that message is null or empty.
            ToastHelper.showText(AddNewCrowdActivity.this, StringUtils.isEmpty(data.getErrMsg()) ? AddNewCrowdActivity.this.getString(R.string.add_crowd_failed) : data.getErrMsg(), Toast.LENGTH_SHORT);
        }
    }
}
