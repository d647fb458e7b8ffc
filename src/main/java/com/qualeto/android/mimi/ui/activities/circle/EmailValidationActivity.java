/*
 * First step of verifying an organization through an email address. The intent supplies the
 * organization and its allowed email domains. The user types the local part and picks an "@domain"
 * suffix from a dialog. Next is enabled while the prefix is non-empty, and onNextClicked sends the
 * combined address to the shared OrgValidationApi. The observer opens the code-entry screen on
 * status 0 and shows a toast for other statuses except -1. With no domains, a hint layout with a
 * link to SupplementEmailActivity replaces the input layout.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.OrgValidationApi;
import com.qualeto.android.mimi.models.entities.circle.OrgValidationResult;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.observers.OrgValidationObserver;
import com.qualeto.android.mimi.ui.activities.BaseNextActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EmailValidationActivity extends BaseNextActivity {
    public static void start(Context context, OrganizationV2 organization, ArrayList<String> emailDomains) {
        Intent intent = new Intent(context, EmailValidationActivity.class);
        intent.putExtra("org", organization);
        intent.putStringArrayListExtra("emails", emailDomains);
        context.startActivity(intent);
    }
    private OrganizationV2 org;
    private List<String> domains;
    private EditText prefixEdit;
    private TextView suffixView;
    private OrgValidationApi validator;
    /**
     * Built once on the first suffix tap, then reused and shown again.
     */
    private AlertDialog domainDialog;
    /**
     * The last address submitted, kept so the observer can pass it to the code-entry screen.
     */
    private String email;
    private OrgValidationObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        org = (OrganizationV2) bundle.getSerializable("org");
        domains = bundle.getStringArrayList("emails");

        // The API comes from the HandlerRegistry singleton, so the observer added below is deleted
        // in onDestroy.
        validator = HandlerRegistry.getInstance().getOrgValidationApi();
        setContentView(R.layout.activity_email_validation);
        setupViews();

        observer = new OrgValidationObserver() {
            @Override
            protected void onValidateEmail(OrgValidationResult result) {
                super.onValidateEmail(result);
                // Status 0 opens code entry with the address sent; -1 shows nothing; any other
                // status shows the server message, or a default text when that message is empty.
                if (result.getStatusCode() == 0) {
                    EmailValidationCodeActivity.start(EmailValidationActivity.this, org.getId(), email);
                } else if (result.getStatusCode() != -1) {
                    toastHelper.showText(StringUtils.isEmpty(result.getErrMsg()) ? getString(R.string.toast_email_validation_failed) : result.getErrMsg(), Toast.LENGTH_SHORT);
                }

            }
        };
        validator.addObserver(observer);
    }

    private void setupViews() {
        TextView textView = (TextView) findViewById(R.id.org_name);
        textView.setText(org.getName());

        // True when the domain list is null or has zero entries; it selects which layout is
        // visible and whether the suffix is tappable.
        final boolean empty = domains == null || domains.size() == 0;

        prefixEdit = ((EditText) findViewById(R.id.email_prefix));
        prefixEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Re-evaluates the Next button on each keystroke; isNextEnabled decides the
                // outcome.
                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        suffixView = (TextView) findViewById(R.id.email_suffix);
        if (!empty) {
            suffixView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (domainDialog == null) {
                        // Each item is the domain prefixed with "@", in list order, so dialog
                        // index i matches domains.get(i); for example, ["a.com", "b.org"] becomes
                        // "@a.com" and "@b.org".
                        String[] items = new String[domains.size()];
                        int position = 0;
                        for (String domain : domains) {
                            items[position] = "@" + domain;
                            position++;
                        }
                        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(EmailValidationActivity.this, displayMetrics, eventBus);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                suffixView.setText("@" + domains.get(i));
                            }
                        });
                        domainDialog = builder.create();
                    }
                    domainDialog.show();
                }
            });
            // Preselects the first domain as the suffix.
            suffixView.setText("@" + domains.get(0));
        }

        ((TextView) findViewById(R.id.domian_empty)).setText(getString(R.string.email_domains_empty_hint, org.getName()));
        findViewById(R.id.suplement_email_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupplementEmailActivity.start(EmailValidationActivity.this, org);
            }
        });
        // Exactly one of the two layouts is visible: the empty-domain hint when there are no
        // domains, otherwise the email input.
        AppUtils.setVisibilityIfChanged(findViewById(R.id.empty_email_domain_layout), empty ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(findViewById(R.id.email_input_layout), empty ? View.GONE : View.VISIBLE);
    }

    @Override
    protected boolean isNextEnabled() {
        // prefixEdit is null until setupViews runs after super.onCreate, so any earlier call
        // returns false instead of failing.
        return prefixEdit != null && prefixEdit.length() != 0;
    }

    @Override
    protected String getNextTitle() {
        return getString(R.string.next_step);
    }

    @Override
    protected void onNextClicked() {
        email = prefixEdit.getText().toString() + suffixView.getText();
        validator.validateEmail(org.getId(), email.trim());
    }

    @Override
    protected void onDestroy() {
        if (validator != null)
            validator.deleteObserver(observer);
        // Dismissed so the dialog window does not outlive the activity.
        if (domainDialog != null)
            domainDialog.dismiss();
        super.onDestroy();
    }
}
