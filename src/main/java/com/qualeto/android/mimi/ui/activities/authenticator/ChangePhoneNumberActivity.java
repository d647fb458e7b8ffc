/*
 * Changes the account's phone number. The user types a local number after a region prefix,
 * requests a verification code, then commits the number, code and password through a
 * ChangePhoneRequest built on first use. On success, the cached files are moved to a folder for
 * the new number, the new number and Set-Cookie value are stored in the user info, per-user
 * preferences are switched, and the screen closes. The verification result arrives as a TextResult
 * event, so the activity is registered with the event bus only between onStart and onStop. A
 * stored timestamp of the last request lets the 30 second resend countdown survive recreation.
 */
package com.qualeto.android.mimi.ui.activities.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.entities.authenticator.Country;
import com.qualeto.android.mimi.models.result.TextResult;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.task.ChangePhoneRequest;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownTimerView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;

import org.apache.commons.lang.StringUtils;

public class ChangePhoneNumberActivity extends BaseMimiActivity implements View.OnClickListener {

    private LinearLayout regionLayout;
    private TextView regionNameView;
    private TextView regionCodeView;
    private TextView phoneNumberField;
    private TextView passwordField;
    private RelativeLayout verificationLayout;
    private EditText verificationCodeField;
    private CountDownTimerView countDownView;
    private Button commitButton;

    /**
     * Built on the first commit by getChangePhoneTask and reused for later commits.
     */
    private ChangePhoneRequest changePhoneTask;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ChangePhoneNumberActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_number);
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so TextResult events reach this screen only while
        // it is started.
        EventBusUtils.ensureRegistered(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusUtils.unregisterIfRegistered(this);
    }

    private void initViews() {
        regionLayout = (LinearLayout) findViewById(R.id.region);

        regionNameView = (TextView) findViewById(R.id.region_name);

        regionCodeView = (TextView) findViewById(R.id.region_code);

        phoneNumberField = (EditText) findViewById(R.id.phone_number);

        passwordField = (EditText) findViewById(R.id.password);

        verificationLayout = (RelativeLayout) findViewById(R.id.request_verification_code_layout);

        countDownView = (CountDownTimerView) findViewById(R.id.request_verification_code);

        verificationCodeField = (EditText) findViewById(R.id.verification_code);

        commitButton = (Button) findViewById(R.id.commit);
        commitButton.setOnClickListener(this);

        // Code binding runs before the phone watcher is attached, and the region shows
        // Country.DEFAULT until a country comes back through onActivityResult.
        bindVerificationCode();

        bindPhoneWatcher();

        showCountry(Country.DEFAULT);
    }

    private void bindPhoneWatcher() {
        phoneNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The region box switches between focused and default field backgrounds along with
                // the phone field's focus, keeping its padding.
                AppUtils.setBackgroundResourceKeepPadding(regionLayout, hasFocus ? R.drawable.textfield_focused_holo_light : R.drawable.textfield_default_holo_light);
            }
        });

        phoneNumberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The resend control is enabled only when StringUtils.isNotBlank holds for the phone text.
                // This is checked again after every edit.
                countDownView.setEnabled(StringUtils.isNotBlank(phoneNumberField.getText().toString()));
            }
        });
    }

    private void bindVerificationCode() {
        verificationCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The verification row around the code field follows that field's focus in the
                // same way.
                AppUtils.setBackgroundResourceKeepPadding(verificationLayout, hasFocus ? R.drawable.textfield_subfield_focused_holo_light : R.drawable.textfield_subfield_holo_light);
            }
        });

        // The condition given to the countdown view is true only while the phone text is
        // non-blank, the same rule the text watcher applies after each edit.
        countDownView.setEnableCondition(new CountDownTimerView.EnableCondition() {
            @Override
            public boolean canEnable() {
                return StringUtils.isNotBlank(phoneNumberField.getText().toString());
            }
        });

        // Resume the 30 second resend countdown if a code was requested recently
        long lastRequestTime = appContainer.getUserSettingsCache().getLastRequestVerificationCodeTimestamp();
        if (lastRequestTime != 0) {
            // Remaining time is 30000 minus the elapsed ms; a request 12000 ms ago leaves 18000 ms
            // to run, while one 31000 ms ago gives a negative value and the plain label instead. A
            // zero timestamp means no request was stored.
            long millisInFuture = 30000L - (System.currentTimeMillis() - lastRequestTime);
            if (millisInFuture > 0) {
                countDownView.start(millisInFuture);
            } else {
                countDownView.setText(R.string.get_verification_code);
            }
        } else {
            countDownView.setText(R.string.get_verification_code);
        }

        countDownView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                clickOnCommit();
                break;
            case R.id.request_verification_code:
                requestVerificationCode();
                break;
        }
    }

    private void clickOnCommit() {
        // Checks stop at the first failure, in this order: phone format, code, password presence,
        // then a password length below 6.
        if (!Patterns.PHONE.matcher(phoneNumberField.getText().toString()).matches()) {
            toastHelper.showResText(R.string.toast_invalid_phone_numbers, Toast.LENGTH_SHORT);
        } else if (StringUtils.isBlank(verificationCodeField.getText().toString())) {
            toastHelper.showResText(R.string.toast_input_verification_code, Toast.LENGTH_SHORT);
        } else if (StringUtils.isBlank(passwordField.getText().toString())) {
            toastHelper.showResText(R.string.toast_input_password, Toast.LENGTH_SHORT);
        } else if (passwordField.getText().length() < 6) {
            toastHelper.showResText(R.string.toast_password_too_short, Toast.LENGTH_SHORT);
        } else {
            // The full number is the region code text followed directly by the typed number with
            // no separator; setParams gets it together with the password, the code and false.
            getChangePhoneTask().setParams(regionCodeView.getText().toString() + phoneNumberField.getText().toString(), passwordField.getText().toString(), verificationCodeField.getText().toString(),false);
        }
    }

    private void requestVerificationCode() {
        // Only the phone format is checked here, and the code is requested for the typed number
        // alone, without the region code that the commit adds in front.
        if (!Patterns.PHONE.matcher(phoneNumberField.getText().toString()).matches()) {
            toastHelper.showResText(R.string.toast_invalid_phone_numbers, Toast.LENGTH_SHORT);
        } else {
            HandlerRegistry.getInstance().getAuthController().requestVerifyCode(this, phoneNumberField.getText().toString());
        }
    }

    private ChangePhoneRequest getChangePhoneTask() {
        if (changePhoneTask == null) {
            changePhoneTask = new ChangePhoneRequest(this) {
                @Override
                protected void onPayload(JsonNode httpContent, JsonNode headers) {
                    // The old number is read before the user info is updated, since
                    // switchUserPrefs needs both the old and the new number.
                    String oldPhoneNumber = ChangePhoneNumberActivity.this.userService.getAppUserInfo().getPhoneNumber();
                    String newPhoneNumber = regionCodeView.getText().toString() + phoneNumberField.getText().toString();
                    // Move the cached chat files to the directory of the new phone number
                    FileCache.rename(
                            appContainer.getFileCache().getDir(true).getPath(),
                            appContainer.getFileCache()
                                    .getSubDir(true, newPhoneNumber).getPath()
                    );

                    // Requires the reply headers to include Set-Cookie; its text becomes the
                    // stored cookie.
                    String cookie = headers.get("Set-Cookie").textValue();
                    ChangePhoneNumberActivity.this.userService.getAppUserInfo().setPhoneNumber(newPhoneNumber);
                    ChangePhoneNumberActivity.this.userService.getAppUserInfo().setCookie(cookie);
                    // The number and cookie are set on the user info first and then written out
                    // once by saveUserInfo.
                    ChangePhoneNumberActivity.this.userService.saveUserInfo();

                    settingsStore.switchUserPrefs(oldPhoneNumber, newPhoneNumber);

                    toastHelper.showResText(R.string.toast_reset_pno_succeeded, Toast.LENGTH_SHORT);

                    ChangePhoneNumberActivity.this.finish();
                }
            };
        }
        return changePhoneTask;
    }

    private void showCountry(Country country) {
        regionNameView.setText(country.getName());
        regionCodeView.setText(country.getCode());
    }

    // Delivered by the event bus with the result of a verification code request
    public void onEventMainThread(TextResult result) {
        if (result.isSuccess()) {
            // A successful request restarts the full 30000 ms countdown and stores the current
            // time, which bindVerificationCode reads to resume the countdown if the screen is
            // recreated.
            toastHelper.showResText(R.string.toast_quest_verification_code_succeeded, Toast.LENGTH_SHORT);
            countDownView.start(30000L);
            appContainer.getUserSettingsCache().updateLastRequestVerificationCodeTimestamp();
        } else {
            toastHelper.showResText(R.string.toast_quest_verification_code_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 6 updates the region name and code, from the country
        // extra.
        if (resultCode == Activity.RESULT_OK && requestCode == 6) {
            showCountry((Country) data.getParcelableExtra("country"));
        }
    }
}
