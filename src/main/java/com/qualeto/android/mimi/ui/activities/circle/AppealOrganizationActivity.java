/*
 * Collects an appeal about an organization: a reason, a contact and an optional proof image from
 * the camera or album. A picked image is scaled, written as a JPEG to a cached temporary file and
 * previewed beside the image hint. That file is deleted after a successful send, when processing
 * fails, and in onDestroy. The send item follows the reason box. Sending posts a multipart form
 * through an ActivityTask and, on success, sets RESULT_OK and closes. Picking comes from
 * BaseImageHandlerActivity, which reports back through onImageSelected.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.ui.activities.BaseImageHandlerActivity;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ImageUtils;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppealOrganizationActivity extends BaseImageHandlerActivity {
    private static final Logger LOG = LoggerFactory.getLogger(AppealOrganizationActivity.class);

    /**
     * Read from the org extra that start supplies; its name, id and type are used below.
     */
    private OrganizationV2 organization;
    private EditText reasonBox;
    private EditText contactBox;
    private TextView imageHint;
    private MenuItem sendItem;

    /**
     * The processed image waiting to be sent. Null means none is held, which also lets
     * clickOnAddImage open the chooser.
     */
    private File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appeal_organization);
        findViews();
        // getExtras is assumed non-null, as start provides.
        organization = (OrganizationV2) getIntent().getExtras().getSerializable("org");
        ((TextView) findViewById(R.id.org_name)).setText(organization.getName());
        // Shows the placeholder and type-specific hint before any image exists. It must follow
        // findViews and the organization read, since it writes imageHint and checks the
        // organization type.
        showImagePreview(null);
        reasonBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSendState();
            }
        });
    }

    private void findViews() {
        reasonBox = (EditText) findViewById(R.id.edit_box);
        contactBox = (EditText) findViewById(R.id.edit_box_contact);
        imageHint = (TextView) findViewById(R.id.add_image);
    }

    /**
     * Built on first use and reused afterwards.
     */
    private AlertDialog imageDialog;

    public void clickOnAddImage(View view) {
        // Once an image is held, further taps do nothing, so at most one image is attached.
        if (imageFile == null) {
            buildImageDialog().show();
        }
    }

    private AlertDialog buildImageDialog() {
        if (imageDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_select_image);
            builder.setItems(R.array.choose_image_from, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Indices follow the order of the choose_image_from array: 0 opens the camera,
                    // 1 the album, and other values are ignored.
                    switch (which) {
                        case 0:
                            clickOnCamera(null);
                            break;
                        case 1:
                            clickOnAlbum(null);
                            break;
                    }
                }
            });
            imageDialog = builder.create();
        }
        return imageDialog;
    }

    private void updateSendState(boolean enabled) {
        // Requires a non-null sendItem; refreshSendState guards for it.
        sendItem.setEnabled(enabled);
        sendItem.setIcon(enabled ? R.drawable.ic_send_btn_enabled : R.drawable.ic_send_btn_disabled);
    }

    private void refreshSendState() {
        // The first showImagePreview call in onCreate takes this path, so onCreateOptionsMenu
        // later applies the state.
        if (sendItem == null) {
            invalidateOptionsMenu();
        } else {
            // Only the reason decides; neither the image nor the contact is required.
            updateSendState(StringUtils.isNotBlank(reasonBox.getText().toString()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_activity_actions, menu);
        sendItem = menu.findItem(R.id.action_send_feedback);
        updateSendState(StringUtils.isNotBlank(reasonBox.getText().toString()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send_feedback:
                submitAppeal();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void submitAppeal() {
        new ActivityTask(this) {
            @Override
            public Object call() {
                return buildRequest();
            }

            public JsonNode buildRequest() {
                Map<String, Object> params = new HashMap<>();
                params.put("organizationId", organization.getId());
                params.put("reason", reasonBox.getText().toString());
                params.put("contact", contactBox.getText().toString());
                // The image part is left out entirely when no file is held.
                if (imageFile != null) {
                    params.put("image", imageFile);
                }
                return api.postMultipart("appeal/organization", params);
            }

            @Override
            protected void onPayload(JsonNode payload, JsonNode extras) {
                ToastHelper.showResText(AppealOrganizationActivity.this, R.string.toast_appeal_sended, Toast.LENGTH_LONG);
                // The temporary file is no longer needed once the send has succeeded.
                org.apache.commons.io.FileUtils.deleteQuietly(imageFile);
                AppealOrganizationActivity.this.setResult(RESULT_OK, AppealOrganizationActivity.this.getIntent());
                AppealOrganizationActivity.this.finish();
            }

            @Override
            protected void onServerMessage(int statusCode, int errorCode, String errMsg) {
                // For this error code the caller receives RESULT_OK while the activity stays open
                // and shows the toast.
                if (errorCode == MobileErrorCode.GENDER_APPEAL_FORBIDDEN.getCode()) {
                    AppealOrganizationActivity.this.setResult(RESULT_OK, AppealOrganizationActivity.this.getIntent());
                }
                toastHelper.showText(errMsg, Toast.LENGTH_LONG);
            }
        }.execute();
    }

    public static void start(Activity activity, OrganizationV2 organization) {
        Intent intent = new Intent(activity, AppealOrganizationActivity.class);
        intent.putExtra("org", organization);
        // Started for a result, so the caller sees RESULT_OK after a successful appeal or the
        // error code checked in onServerMessage.
        activity.startActivityForResult(intent, Constants.RequestCode.APPEAL_ORG_ACTIVITY);
    }

    private void showImagePreview(String imageUri) {
        Drawable previewDrawable = null;
        // A null uri resets to the placeholder and sets the hint for a company or a school; other
        // types keep whatever hint text was there.
        if (imageUri == null) {
            previewDrawable = getResources().getDrawable(R.drawable.add_org_img);
            if (organization.getType() == OrganizationType.COMPANY) {
                imageHint.setText(R.string.notice_company_image);
            } else if (organization.getType() == OrganizationType.SCHOOL) {
                imageHint.setText(R.string.notice_school_image);
            }
            imageFile = null;
        } else {
            FileOutputStream fs = null;
            try {
                // Passes the screen width in pixels, e.g. 1080 on a 1080-pixel-wide display, to
                // the decoder.
                Bitmap bitmap = ImageUtils.decodeFile(imageUri,
                        getResources().getDisplayMetrics().widthPixels);
                // The current time in milliseconds makes the name differ from one pick to the
                // next.
                imageFile = FileCache.getFile(getApplicationContext(), org.apache.commons.io.FileUtils.getTempDirectoryPath() + System.currentTimeMillis() + ".jpg");
                fs = org.apache.commons.io.FileUtils.openOutputStream(imageFile);
                // Quality 75 on the 0–100 JPEG scale trades file size against detail.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fs);
                previewDrawable = new BitmapDrawable(getResources(), bitmap);
            } catch (IOException e) {
                // On failure the partial file is removed and previewDrawable stays null, so the
                // hint is cleared with no preview.
                org.apache.commons.io.FileUtils.deleteQuietly(imageFile);
                imageFile = null;
                toastHelper.showResText(R.string.toast_process_image_failed, Toast.LENGTH_LONG);
            } finally {
                // Runs on success and failure alike; a stream that was never opened is still null
                // here.
                org.apache.commons.io.IOUtils.closeQuietly(fs);
            }
            imageHint.setText("");
        }

        // 60 dp in pixels, e.g. 120 px at a density of 2, sets the preview's square bounds, which
        // setCompoundDrawables needs before it can draw.
        int size = AppUtils.dpToPx(getResources().getDisplayMetrics(), 60);
        if (previewDrawable != null) {
            previewDrawable.setBounds(0, 0, size, size);
        }
        imageHint.setCompoundDrawables(previewDrawable, null, null, null);

        // Keeps the send item in step after each image change.
        refreshSendState();
    }

    @Override
    protected void onImageSelected(String imageUri) {
        showImagePreview(imageUri);
    }

    @Override
    protected void onDestroy() {
        // Removes a file that was never sent; deleteQuietly ignores null.
        org.apache.commons.io.FileUtils.deleteQuietly(imageFile);
        super.onDestroy();
    }
}
