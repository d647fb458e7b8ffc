/*
 * Composes a poll from a text description and exactly two images, uploads it to an organization or
 * circle feed, and finishes with RESULT_OK when the upload succeeds. Tapping either image wrapper
 * records it as imageTarget and opens a dialog offering camera, album or image search. A picked
 * image is sent to cropping, and the cropped path is stored for that wrapper, compressed and
 * previewed. updateSendButton enables publishing only with both images and a description of at
 * most 120 units. The outcome arrives as a ConflictResult on the event bus, hence registration in
 * onCreate and removal in onDestroy.
 */
package com.qualeto.android.mimi.ui.activities.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.result.ConflictResult;
import com.qualeto.android.mimi.task.ImageCompressTask;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.activities.BaseImageHandlerActivity;
import com.qualeto.android.mimi.ui.activities.CropImageActivity;
import com.qualeto.android.mimi.ui.activities.SearchImageActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class PublishSurveyActivity extends BaseImageHandlerActivity implements View.OnClickListener {
    private FeedType feedType;
    private EditText descInput;
    private FrameLayout firstImageWrapper, secondImageWrapper;
    private ImageView firstImageView, secondImageView;
    /**
     * Cropped image paths per slot; both must be non-null before publishing is enabled or
     * attempted.
     */
    private String firstImagePath, secondImagePath;
    /**
     * The wrapper tapped last; it decides which path slot and which view receive the next cropped
     * image.
     */
    private ViewGroup imageTarget;
    private AlertDialog imageDialog;
    /**
     * Created in onCreateOptionsMenu, so both are null until the menu exists, a case
     * updateSendButton handles.
     */
    private ActionMenuItem publishItem, countTipsItem;
    private ImageCompressTask imageCompressTask;
    private Circle circle;
    /**
     * Inflated only while the first-time flag is set; stays null otherwise.
     */
    private View noticeView;

    public static void start(Activity activity, FeedType feedType, Circle circle) {
        Intent intent = new Intent(activity, PublishSurveyActivity.class);
        intent.putExtra("postToFeedType", feedType);
        intent.putExtra("circle", circle);
        // Request code 56 identifies this screen's result to the caller; both extras are read back
        // in onCreate.
        activity.startActivityForResult(intent, 56);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_survey);
        // Must be registered before any upload starts, because the upload result comes back only
        // through onEvent.
        EventBusUtils.ensureRegistered(this);
        this.feedType = (FeedType) getIntent().getSerializableExtra("postToFeedType");
        this.circle = (Circle) getIntent().getSerializableExtra("circle");
        // feedType and circle must be read before updateTitle, which branches on both.
        updateTitle();
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        countTipsItem = new ActionMenuItem("countTips");
        publishItem = new ActionMenuItem("publish", getString(R.string.action_publish_secret));
        addActionItem(countTipsItem);
        addActionItem(publishItem);
        // Gives the newly created items their initial enabled state and count text.
        updateSendButton();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(ActionMenuItem actionItem) {
        if ("publish".equals(actionItem.getKey())) {
            // Returns silently when either image or the description is missing.
            if (firstImagePath == null || secondImagePath == null) {
                return;
            }
            String content = descInput.getText().toString();
            if (StringUtils.isBlank(content)) {
                return;
            }
            String discoverId = null;
            // Target id: the app organization's id for organization feeds when one exists,
            // otherwise the circle's id, otherwise null.
            if (feedType == FeedType.ORGANIZATION && userService.getAppOrganization() != null) {
                discoverId = userService.getAppOrganization().getId();
            } else if (circle != null) {
                discoverId = circle.getId();
            }
            HandlerRegistry.getInstance().getSurveyApi().uploadSurvey(this, feedType, discoverId, content, Arrays.asList(new String[]{firstImagePath, secondImagePath}));
        }
    }

    public void onEvent(ConflictResult result) {
        if (result.isSuccess()) {
            // Storing false keeps bindViews from inflating the first-time notice on later visits.
            settingsStore.saveUserValue(Boolean.FALSE, "first_show_poll_notice_message");
            setResult(RESULT_OK);
            finish();
        } else {
            String message = result.getMessage();
            // Prefers the server's message; a blank one falls back to the generic failure text.
            if (StringUtils.isNotBlank(message)) {
                toastHelper.showText(message, Toast.LENGTH_SHORT);
            } else {
                toastHelper.showText(getString(R.string.toast_publish_survey_failed), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected void onUnhandledResult(int requestCode, Intent data) {
        if (requestCode == 10) {
            // Picked image goes to cropping first
            onImageSelected(data.getStringExtra("path"));
        } else if (requestCode == 4) {
            // Cropped image is assigned to the wrapper that was tapped
            if (imageCompressTask == null) {
                // Created on the first crop result and reused for later ones.
                imageCompressTask = new ImageCompressTask(this);
            }
            String path = data.getStringExtra("path");
            // A result arriving without a prior tap is assigned to the first slot.
            if (imageTarget == null) {
                imageTarget = firstImageWrapper;
            }
            if (imageTarget == firstImageWrapper) {
                firstImagePath = path;
            } else {
                secondImagePath = path;
            }
            // The path is stored and the button refreshed before compression starts, independent
            // of the preview bitmap.
            updateSendButton();
            imageCompressTask.start(path, new ImageCompressTask.BitmapListener() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    // The preview goes to whichever wrapper imageTarget names when the callback
                    // runs.
                    showImage(bitmap);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so no further events reach this finished
        // activity.
        EventBusUtils.unregisterIfRegistered(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View target) {
        // Only the two wrappers set imageTarget before the dialog opens; other views are ignored.
        if (target == firstImageWrapper || target == secondImageWrapper) {
            imageTarget = (ViewGroup) target;
            getImageDialog().show();
        }
    }

    @Override
    protected void onImageSelected(String url) {
        // A null or empty url does not start cropping.
        if (!StringUtils.isEmpty(url)) {
            int width = firstImageWrapper.getWidth();
            int height = firstImageWrapper.getHeight();
            int windowWidth = displayMetrics.widthPixels;
            // The first size is the window width scaled by the wrapper's aspect ratio: a 300 by
            // 200 wrapper on a 1080-pixel-wide window gives 1080 * 300 / 200 = 1620, with 1080 as
            // the second; multiplying before dividing keeps integer precision.
            CropImageActivity.startWithRect(this, url, windowWidth * width / height, windowWidth);
        }
    }

    private void showImage(Bitmap bitmap) {
        if (imageTarget != null) {
            ImageView imageView = imageTarget == firstImageWrapper ? firstImageView : secondImageView;
            // With no ImageView stored for the slot, a full-size one replaces the wrapper's
            // background and children before the bitmap is set.
            if (imageView == null) {
                imageView = new ImageView(this);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageTarget.setBackgroundDrawable(null);
                imageTarget.removeAllViews();
                imageTarget.addView(imageView);
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    private void updateTitle() {
        String title = null;
        // An organization feed without an organization falls to the final else, and a circle feed
        // without a circle leaves title null; both show the default circle text.
        if (feedType == FeedType.ORGANIZATION && userService.getAppOrganization() != null) {
            title = userService.getAppOrganization().getName();
        } else if (feedType == FeedType.CIRCLE) {
            if (circle != null) {
                title = circle.getName();
            }
        } else {
            title = getString(R.string.feed_type_circle);
        }
        setSubtitle(title != null ? title : getString(R.string.feed_type_circle));
    }

    private void updateSendButton() {
        // Before the menu exists, invalidating it leads to onCreateOptionsMenu, which creates both
        // items and calls this method again.
        if (publishItem == null || countTipsItem == null) {
            invalidateOptionsMenu();
            return;
        }
        String content = descInput.getText().toString();
        // Length comes from EmoticonHelper on the trimmed text, so emoticons are counted by its
        // rules rather than by characters.
        int contentLength = EmoticonHelper.measureEmoticonLength(content.trim());
        boolean enabled = (
                (StringUtils.isNotBlank(content) || contentLength > 0) && contentLength <= 120
        ) && firstImagePath != null && secondImagePath != null;
        publishItem.setIconRes(enabled ? R.drawable.ic_send_btn_enabled : R.drawable.ic_send_btn_disabled);
        publishItem.setEnabled(enabled);
        getActionBarHelper().updateItem(publishItem);
        // Only an overflow is shown: 125 units gives -5 in light red, while 120 or fewer shows
        // nothing.
        int diff = 120 - contentLength;
        if (diff < 0) {
            countTipsItem.setTitle(AppUtils.highlightText(String.valueOf(diff), getResources().getColor(R.color.light_red)));
        } else {
            countTipsItem.setTitle("");
        }
        getActionBarHelper().updateItem(countTipsItem);
    }

    private void bindViews() {
        descInput = (EditText) findViewById(R.id.poll_desc_input);
        firstImageWrapper = (FrameLayout) findViewById(R.id.poll_image_wrapper_1);
        secondImageWrapper = (FrameLayout) findViewById(R.id.poll_image_wrapper_2);
        // The flag defaults to true, so the notice appears until a poll is published successfully.
        boolean firstShow = settingsStore.getUserValue(boolean.class, "first_show_poll_notice_message", true);
        if (firstShow) {
            noticeView = ((ViewStub) findViewById(R.id.notice_message)).inflate();
        }
        firstImageWrapper.setOnClickListener(this);
        secondImageWrapper.setOnClickListener(this);
        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = editable.toString();
                boolean hide = !StringUtils.isEmpty(content);
                // Any text hides the notice and emptying the field shows it again; the send button
                // is refreshed on every edit.
                AppUtils.setVisibilityIfChanged(noticeView, hide ? View.GONE : View.VISIBLE);
                updateSendButton();
            }
        });
    }

    private AlertDialog getImageDialog() {
        // Built once and reused for both wrappers, since imageTarget records which slot is being
        // filled.
        if (imageDialog == null) {
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
            builder.setItems(R.array.image_operation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Positions 0, 1 and 2 start the camera, the album and image search; any other
                    // position does nothing.
                    switch (which) {
                        case 0:
                            clickOnCamera(null);
                            break;
                        case 1:
                            clickOnAlbum(null);
                            break;
                        case 2:
                            SearchImageActivity.start(PublishSurveyActivity.this, ImageSearchHotsType.CHAT_ICON, false);
                            break;
                    }
                }
            });
            imageDialog = builder.create();
        }
        return imageDialog;
    }
}
