/*
 * Final step of sign-up: shows the phone number, takes the verification code typed by the user,
 * and sends phone, password and code to the auth controller's register call. A countdown view
 * controls re-requesting a code; it starts at 30 seconds on create and restarts after each
 * successful request, and its enable condition checks that the shown phone number is not blank.
 * Code-request outcomes arrive as TextResult events, received only between onStart and onStop
 * while the activity is registered on the event bus. Back and exitActivity both ask for
 * confirmation before the activity finishes.
 */
package com.qualeto.android.mimi.ui.activities.authenticator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.result.TextResult;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownTimerView;

import org.apache.commons.lang.StringUtils;

public class VerificationActivity extends BaseMimiActivity {
    private TextView phoneNumberView;
    private RelativeLayout codeLayout;
    private CountDownTimerView countDownView;
    private EditText codeInput;
    private String phoneNumber, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        findViews();

        Bundle extras = getIntent().getExtras();
        // Expects the extras that start puts in; getExtras returns null when the intent carries
        // none.
        phoneNumber = extras.getString("phoneNumber");
        password = extras.getString("password");
        phoneNumberView.setText(phoneNumber);

        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Switches codeLayout between the focused and plain text-field backgrounds as the
                // code input gains or loses focus.
                AppUtils.setBackgroundResourceKeepPadding(codeLayout,
						hasFocus ? R.drawable.textfield_subfield_focused_holo_light : R.drawable.textfield_subfield_holo_light);
            }
        });

        countDownView.setEnableCondition(new CountDownTimerView.EnableCondition() {
            @Override
            public boolean canEnable() {
                // True only when the displayed phone number has non-whitespace text;
                // StringUtils.isNotBlank treats null, empty and spaces-only text as blank.
                return StringUtils.isNotBlank(phoneNumberView.getText().toString());
            }
        });
        // Starts a 30-second (30000 ms) countdown as soon as the screen opens; onEventMainThread
        // restarts the same length after a successful request.
        countDownView.start(30000L);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means TextResult events posted while
        // the activity is stopped are not delivered here.
        EventBusUtils.ensureRegistered(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusUtils.unregisterIfRegistered(this);
    }

    private void findViews() {
        phoneNumberView = (TextView) findViewById(R.id.phone_number);
        codeLayout = (RelativeLayout) findViewById(R.id.request_verification_code_layout);
        countDownView = (CountDownTimerView) findViewById(R.id.request_verification_code);
        codeInput = (EditText) findViewById(R.id.verification_code);
    }

    @Override
    protected void exitActivity() {
        // Routes through onBackPressed so exiting always shows the quit confirmation.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly: only the confirm button finishes, after reporting the
        // give-up event, and cancel just closes the dialog.
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this,
                getResources().getDisplayMetrics(),
                eventBus);
        builder.setMessage(R.string.verification_quit_dialog_message);
        builder.setNegativeButton(R.string.verification_quit_dialog_cancel, null);
        builder.setPositiveButton(R.string.verification_quit_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EventReporter.onEvent(EventReporter.TrackEvent.REGISTER_GIVE_UP_REGISTER);
                finish();
            }
        });
        builder.show();
    }

    public void clickOnCommit(View view) {
        String code = codeInput.getText().toString();
        // isBlank also rejects whitespace-only input, so no register call is made for it.
        if (StringUtils.isBlank(code)) {
            toastHelper.showResText(R.string.toast_input_verification_code, Toast.LENGTH_SHORT);
        } else {
            HandlerRegistry.getInstance().getAuthController().register(this,
                    phoneNumber, password, code);
        }
    }

    public void clickOnGetVerificationCode(View view) {
        EventReporter.onEvent(EventReporter.TrackEvent.REGISTER_CLICK_ON_GET_VERIFY_CODE);
        // The countdown is not restarted here; that happens only after a successful TextResult
        // event.
        HandlerRegistry.getInstance().getAuthController().requestVerifyCode(this, phoneNumber);
    }

    public void onEventMainThread(TextResult result) {
        // Any TextResult delivered while registered is treated as a code-request outcome: success
        // shows a toast and restarts the 30-second countdown, and failure only shows a toast.
        if (result.isSuccess()) {
            toastHelper.showResText(R.string.toast_quest_verification_code_succeeded, Toast.LENGTH_SHORT);
            countDownView.start(30000L);
        } else {
            toastHelper.showResText(R.string.toast_quest_verification_code_failed, Toast.LENGTH_SHORT);
        }
    }

    public static void start(Context context, String phone, String password) {
        // Both extras are read back in onCreate; unlike the other two start methods, this one
        // launches without asking for a result.
        Intent intent = new Intent(context, VerificationActivity.class);
        intent.putExtra("phoneNumber", phone);
        intent.putExtra("password", password);
        context.startActivity(intent);
    }

}
