/*
 * Drives the screen for writing and posting a secret: a text card limited to ten lines and 120
 * display units, drawn over either a numbered built-in template or a cropped user image, with a
 * bottom pan for photo functions and posting options. ShowTemplateTask loads a template bitmap and
 * ProcessImageTask decodes a cropped image. Both write the shared fields templateId and
 * croppedImagePath, which PublishSecretTask later reads to choose between a plain form post
 * carrying the template id and a multipart post carrying an image file. bottomPan stays null until
 * the first layout pass, and showBottomPanFlag records which pan to open once the soft keyboard
 * has finished hiding. Text is saved as a draft on destroy and restored on create when no guidance
 * topic was passed in.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.BaseImageHandlerActivity;
import com.qualeto.android.controller.OnKeyboardVisibilityListener;
import com.qualeto.android.controller.manager.DraftManager;
import com.qualeto.android.controller.manager.FeedManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.task.BaseAsyncTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.CropImageActivity;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.LocationHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ImageUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.BeginnerPostSecretDialog;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.view.PublishBottomPan;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class PublishSecretActivity extends BaseImageHandlerActivity {
    /**
     * Extra key for a single MobileGuidance whose content becomes a "#topic#" prefix in the text.
     */
    private static final String EXTRA_GUIDANCE = "guidance";
    /**
     * Extra key for the list of beginner guidances that opens the beginner dialog when it is not
     * empty.
     */
    private static final String EXTRA_BEGINNER_GUIDANCES = "startBeginnerGuidance";
    /**
     * Values for showBottomPanFlag. 0 is the resting state, meaning the tip pan is shown when the
     * keyboard hides.
     */
    private static final int SHOW_TIP_PAN_AFTER_KEYBOARD_DISMISS = 0;
    private static final int SHOW_FUNCTION_PAN_AFTER_KEYBOARD_DISMISS = 1;
    private static final int SHOW_OPTION_PAN_AFTER_KEYBOARD_DISMISS = 2;
    /**
     * Enforced by the text watcher and the Enter key listener in onCreate.
     */
    private static final int MAX_SECRET_CONTENT_LINES = 10;
    /**
     * Budget in display units, as measured by Utils.getDisplayLength inside LengthFilter.
     */
    private static final int MAX_SECRET_CONTENT_LENGTH = 120;
    @Inject
    private UserService userService;
    @Inject
    private InputMethodManager inputMethodManager;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private LocationHelper locationHelper;
    @InjectView(R.id.secret_content)
    private EditText secretContentView;
    @InjectView(R.id.operation_bar_image_left)
    private ImageView operationBarImageLeft;
    @InjectView(R.id.operation_bar_image_right)
    private ImageView operationBarImageRight;
    @InjectView(R.id.bg_image)
    private ImageView bgImageView;
    @InjectView(R.id.loading_filter_effect)
    private ProgressBar loadFilterEffectProgressbar;
    @InjectView(R.id.operation_bar_stranger_enabled)
    private CheckBox strangerEnabled;
    @InjectView(R.id.scroll)
    private ScrollView scrollView;
    /**
     * Stays null until onCreateOptionsMenu runs, so the text watcher checks it before updating the
     * publish button.
     */
    private MenuItem publishMenuItem;
    private PublishSecretTask publishSecretTask;
    private ShowTemplateTask showTemplateTask;
    /**
     * Non-null only while a user image is the background. A null value means a template is shown,
     * which decides how PublishSecretTask uploads.
     */
    private String croppedImagePath;
    private ProcessImageTask processImageTask;
    /**
     * Built from the first template decoded and then reused for every later template, so all
     * templates share one sample size.
     */
    private BitmapFactory.Options templateOpts;
    private boolean allowChat = true;
    /**
     * Sent as "exp" when publishing.
     */
    private boolean autoRemove = false;
    /**
     * Id of the template currently shown, or 0 while a user image is shown.
     * ShowTemplateTask.execute skips any id equal to this value.
     */
    private int templateId;
    private int contentViewHeight;
    private boolean isKeyBoardShown = false;
    private PublishBottomPan bottomPan;
    private View contentView;
    private int grayColor;
    /**
     * Set by the pan buttons before they hide the keyboard, then read and reset by the keyboard
     * listener.
     */
    private int showBottomPanFlag;
    /**
     * Falls back to FeedType.CIRCLE in onCreate when the intent carries none.
     */
    private FeedType postToFeedType;
    private FeedManager feedManager;
    private MobileGuidance guidance;

    /**
     * The image path, guidance and feed type are read back in onCreate under the same keys.
     */
    public static Intent createIntent(Activity fromActivity, String imagePath, MobileGuidance guidance,FeedType postToFeedType) {
        Intent intent = new Intent(fromActivity, PublishSecretActivity.class);
        intent.putExtra("imagePath", imagePath);

        intent.putExtra(EXTRA_GUIDANCE, guidance);
        intent.putExtra("postToFeedType",postToFeedType);

        return intent;
    }

    /**
     * The guidance list is copied into an ArrayList so it can travel as a Serializable extra. The
     * caller gets the result under PUBLISH_SECRET_ACTIVITY, and RESULT_OK is set after a
     * successful post.
     */
    public static void startFrom(Activity fromActivity, String imagePath, MobileGuidance guidance,List<MobileGuidance> beginnerGuidances,FeedType postToFeedType) {
        Intent intent = createIntent(fromActivity, imagePath, guidance, postToFeedType);
        if (beginnerGuidances != null) {
            intent.putExtra(EXTRA_BEGINNER_GUIDANCES, new ArrayList<MobileGuidance>(beginnerGuidances));
        }
        fromActivity.startActivityForResult(intent, Constants.RequestCode.PUBLISH_SECRET_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asked for early so that a location may already be available when PublishSecretTask reads
        // it.
        locationHelper.requestLocation(true);

        setContentView(R.layout.activity_publish_secret);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            guidance = (MobileGuidance) bundle.getSerializable(EXTRA_GUIDANCE);
            postToFeedType=(FeedType)bundle.getSerializable("postToFeedType");
        }
        if (postToFeedType ==null){
            postToFeedType = FeedType.CIRCLE;
        }
        String organization;
        // The hint names the user's organization only when posting to the organization feed and
        // the user has one. Every other case uses the circle label.
        if(postToFeedType==FeedType.ORGANIZATION && userService.getMyOrganization()!=null){
            organization=userService.getMyOrganization().getName();
        }else{
            organization=getString(R.string.feed_type_circle);
        }
        secretContentView.setHint(getString(R.string.publish_secret_content_hint, organization));

        // A passed image goes to cropping first, and the cropped path comes back through
        // onActivityResult.
        if (StringUtils.isNotEmpty(getIntent().getStringExtra("imagePath"))) {
            CropImageActivity.start(PublishSecretActivity.this, getIntent().getStringExtra("imagePath"));
        }

        contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // The content view has no size until the first layout, and PublishBottomPan needs that
        // width and height. The listener removes itself, so the pan is built and added once.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentViewHeight = contentView.getHeight();
                LinearLayout container = (LinearLayout) findViewById(R.id.container);
                bottomPan = new PublishBottomPan(PublishSecretActivity.this, contentView.getWidth(), contentViewHeight);
                container.addView(bottomPan);
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Guidance text is wrapped in hashes, so "travel" becomes "#travel#". Without
                // guidance, a saved draft is loaded instead.
                if (guidance != null) {
                    initContent("#" + guidance.getContent() + "#");
                } else {
                    ManagerCenter.getInstance().getDraftManager().loadSecretDraft(new DraftManager.LoadDraftCallback() {
                        @Override
                        public void onLoadDraftSuccess(String userId, String draftContent) {
                            initContent(draftContent);
                        }
                    });
                }
            }
        });
        Utils.disableOverScroll(scrollView);
        ViewGroup.LayoutParams layoutParams = secretContentView.getLayoutParams();
        // Setting the height to the screen width makes the text card square.
        layoutParams.height = displayMetrics.widthPixels;
        Utils.setupSecretCardContentView(secretContentView, displayMetrics.widthPixels);
        grayColor = getResources().getColor(R.color.publish_secret_content_hint);
        // Starts with a random template id from 1 to 30. templateId is still 0 here, so the task
        // always runs.
        getShowTemplateTask().execute(new Random().nextInt(30) + 1);
        secretContentView.setFilters(new InputFilter[]{new LengthFilter()});
        // beforeTextChanged keeps where the edit began. If the edit pushes the text past ten
        // lines, afterTextChanged deletes from that point up to the cursor, which removes the text
        // just inserted. For example, a paste that produces 12 lines is removed again.
        secretContentView.addTextChangedListener(new TextWatcher() {
            private int start;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.start = start;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int lineCount = secretContentView.getLineCount();
                if (lineCount > MAX_SECRET_CONTENT_LINES) {
                    s.delete(start, secretContentView.getSelectionEnd());
                }
                // Before the menu exists, invalidating it forces onCreateOptionsMenu to run, and
                // that call also updates the button.
                if (publishMenuItem == null) {
                    invalidateOptionsMenu();
                } else {
                    updatePublishMenuItem();
                }
            }
        });
        secretContentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Swallows Enter once ten lines are reached, so no new line is started. Other keys
                // pass through.
                return keyCode == KeyEvent.KEYCODE_ENTER && secretContentView.getLineCount() >= MAX_SECRET_CONTENT_LINES;
            }
        });
        secretContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                secretContentView.setCursorVisible(true);
                // On finger up the bottom pan is emptied so the keyboard can take its space.
                // Returning false lets the EditText still handle the touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    bottomPan.removeAllViews();
                }
                return false;
            }
        });

        // The beginner dialog fills in both the text and the guidance chosen by the user.
        List<MobileGuidance> beginnerGuidances = (List<MobileGuidance>) getIntent().getSerializableExtra(EXTRA_BEGINNER_GUIDANCES);
        if (!Utils.isEmpty(beginnerGuidances)) {
            BeginnerPostSecretDialog dialog = new BeginnerPostSecretDialog(this, beginnerGuidances);
            dialog.setOnNextButtonClickListener(new BeginnerPostSecretDialog.OnNextButtonClickListener() {
                @Override
                public void onClick(View view, MobileGuidance guidance, String content) {
                    PublishSecretActivity.this.guidance = guidance;
                    secretContentView.setText(content);
                    // Marks the text as coming from the beginner dialog, so pressing publish logs
                    // an extra analytics event.
                    secretContentView.setTag(R.id.publish_secret_umeng_tag, true);
                    contextToast.show(R.string.beginner_post_guidance_done, Toast.LENGTH_SHORT);
                }
            });
            dialog.show();
            MobclickAgent.onEvent(this, "beginner_post_secret_guidance", "新手提问浮层出现的次数");
        }

        // Swaps the bar icons when the keyboard appears. When it hides, the pan requested by
        // showBottomPanFlag is opened.
        Utils.setKeyboardListener(this, displayMetrics, new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible, int keyboardHeight) {
                isKeyBoardShown = visible;
                if (isKeyBoardShown) {
                    operationBarImageLeft.setImageResource(R.drawable.ic_publish_operation_bar_photo);
                    operationBarImageRight.setImageResource(R.drawable.ic_publish_operation_bar_option);
                } else {
                    // Keyboard changes that happen before the first layout are ignored, because
                    // the pan does not exist yet.
                    if (bottomPan == null) {
                        return;
                    }
                    Handler handler = new Handler();
                    // Posting with no delay runs the pan change after the current layout pass.
                    // After showing a requested pan, the flag returns to the tip-pan default.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (showBottomPanFlag == SHOW_FUNCTION_PAN_AFTER_KEYBOARD_DISMISS) {
                                bottomPan.showFunctionPan();
                                operationBarImageLeft.setImageResource(R.drawable.ic_publish_operation_bar_keyboard);
                                showBottomPanFlag = SHOW_TIP_PAN_AFTER_KEYBOARD_DISMISS;
                            } else if (showBottomPanFlag == SHOW_OPTION_PAN_AFTER_KEYBOARD_DISMISS) {
                                bottomPan.showOptionPan();
                                operationBarImageRight.setImageResource(R.drawable.ic_publish_operation_bar_keyboard);
                                showBottomPanFlag = SHOW_TIP_PAN_AFTER_KEYBOARD_DISMISS;
                            } else {
                                bottomPan.showTipPan();
                            }
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * A null content, for example when no draft exists, leaves the field untouched. Otherwise the
     * cursor is put at the end, and on the next loop pass the pan is cleared and the keyboard is
     * opened.
     */
    private void initContent(String content) {
        if (content != null) {
            secretContentView.setText(content);
            secretContentView.setSelection(secretContentView.getText().length());
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    secretContentView.setCursorVisible(true);
                    bottomPan.removeAllViews();
                    secretContentView.requestFocus();
                    inputMethodManager.showSoftInput(secretContentView, 0);
                }
            }, 0);
        }
    }

    /**
     * Text made only of whitespace counts as empty and disables the button. The icon changes only
     * when the enabled state actually flips.
     */
    private void updatePublishMenuItem() {
        boolean hasText = StringUtils.isNotBlank(secretContentView.getText().toString());
        if (publishMenuItem.isEnabled() != hasText) {
            publishMenuItem.setEnabled(hasText);
            publishMenuItem.setIcon(hasText ? R.drawable.ic_send_btn_enabled : R.drawable.ic_send_btn_disabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.publish_activity_actions, menu);
        publishMenuItem = menu.findItem(R.id.action_publish_secret);
        updatePublishMenuItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onHomePressed() {
        quit();
    }

    /**
     * Publishing hides the keyboard and sends the current text with templateId as the background
     * id. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_publish_secret:
                if (BooleanUtils.isTrue((Boolean) secretContentView.getTag(R.id.publish_secret_umeng_tag))) {
                    MobclickAgent.onEvent(this, "beginner_post_secret_guidance", "发布按钮的点击次数");
                }
                Utils.hideSoftKeyboard(inputMethodManager, secretContentView.getWindowToken());
                getOrCreatePublishSecretTask().execute(secretContentView.getText().toString(), templateId);
                handled = true;
                break;
            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    public void clickOnSearch(View view) {
        SearchImageActivity.startFrom(this, ImageSearchHotsType.SECRET);
    }

    /**
     * With the keyboard open, this only sets the flag and hides the keyboard, and the keyboard
     * listener then shows the function pan. With the keyboard closed it toggles: an open function
     * pan is closed and the keyboard returns, otherwise the pan is opened.
     */
    public void clickOnFunctionPan(View view) {
        secretContentView.setCursorVisible(false);
        if (isKeyBoardShown) {
            showBottomPanFlag = SHOW_FUNCTION_PAN_AFTER_KEYBOARD_DISMISS;
            Utils.hideSoftKeyboard(inputMethodManager, secretContentView.getWindowToken());
        } else {
            if (bottomPan.isShownFunctionPan()) {
                bottomPan.removeAllViews();
                inputMethodManager.showSoftInput(secretContentView, 0);
                secretContentView.setCursorVisible(true);
                operationBarImageLeft.setImageResource(R.drawable.ic_publish_operation_bar_photo);
            } else {
                bottomPan.showFunctionPan();
                operationBarImageLeft.setImageResource(R.drawable.ic_publish_operation_bar_keyboard);
                operationBarImageRight.setImageResource(R.drawable.ic_publish_operation_bar_option);
            }
        }
    }

    /**
     * Same flow as clickOnFunctionPan, but for the option pan and the right-hand icon.
     */
    public void clickOnOptionPan(View view) {
        secretContentView.setCursorVisible(false);
        if (isKeyBoardShown) {
            showBottomPanFlag = SHOW_OPTION_PAN_AFTER_KEYBOARD_DISMISS;
            Utils.hideSoftKeyboard(inputMethodManager, secretContentView.getWindowToken());
        } else {
            if (bottomPan.isShownOptionPan()) {
                bottomPan.removeAllViews();
                inputMethodManager.showSoftInput(secretContentView, 0);
                secretContentView.setCursorVisible(true);
                operationBarImageRight.setImageResource(R.drawable.ic_publish_operation_bar_option);
            } else {
                bottomPan.showOptionPan();
                operationBarImageLeft.setImageResource(R.drawable.ic_publish_operation_bar_photo);
                operationBarImageRight.setImageResource(R.drawable.ic_publish_operation_bar_keyboard);
            }
        }
    }

    /**
     * Sent inverted as "cb" when publishing.
     */
    public void clickOnAllowChat(View view) {
        CheckBox checkBox = (CheckBox) view;
        allowChat = checkBox.isChecked();
    }

    public void clickOnAutoRemove(View view) {
        CheckBox checkBox = (CheckBox) view;
        autoRemove = checkBox.isChecked();
    }

    /**
     * The view tag holds the template id. Choosing a template clears croppedImagePath, so the user
     * is asked to confirm before an own image is replaced.
     */
    public void clickOnTemplateItem(View view) {
        final int templateId = (Integer) view.getTag();
        if (croppedImagePath == null) {
            getShowTemplateTask().execute(templateId);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(PublishSecretActivity.this, displayMetrics, eventManager);
            builder.setMessage(R.string.publish_secret_replace_image_dialog_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getShowTemplateTask().execute(templateId);
                }
            });
            builder.show();
        }
    }

    public void clickOnTip(View view) {
        AlertDialogBuilder builder = new AlertDialogBuilder(PublishSecretActivity.this, displayMetrics, eventManager);
        builder.setTitle(R.string.dialog_title_publish_secret_tip);
        builder.setMessage(R.string.dialog_message_publish_secret_tip);
        builder.setNeutralButton(R.string.default_negative_button_text_only, null);
        builder.show();
    }

    /**
     * A first back press closes an open function or option pan and returns to the tip pan. Only a
     * press with neither pan open leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (!bottomPan.isShownFunctionPan() && !bottomPan.isShownOptionPan()) {
            quit();
        } else {
            operationBarImageLeft.setImageResource(R.drawable.ic_publish_operation_bar_photo);
            operationBarImageRight.setImageResource(R.drawable.ic_publish_operation_bar_option);
            bottomPan.showTipPan();
        }
    }

    /**
     * When this is the last live activity, the navigation screen is started first so the app keeps
     * a screen to show.
     */
    private void quit() {
        if (activityService.isLastAlive()) {
            NavigationActivity.startFrom(this, NavigationActivity.LOAD_DATA_TYPE_REFRESH_LIST);
        }
        finish();
    }

    /**
     * Crop and search results both return the image in the "path" extra. One ProcessImageTask is
     * reused for every image.
     */
    @Override
    protected void onActivityResult(int requestCode, Intent data) {
        if (requestCode == Constants.RequestCode.CROP_IMAGE_ACTIVITY || requestCode == Constants.RequestCode.SEARCH_IMAGE_ACTIVITY) {
            if (processImageTask == null) {
                processImageTask = new ProcessImageTask(this);
            }
            processImageTask.execute(data.getStringExtra("path"));
        }
    }

    /**
     * Images handed in by the base class go through cropping before they are shown.
     */
    @Override
    protected void handleImage(String imagePath) {
        CropImageActivity.start(this, imagePath);
    }

    /**
     * The same bitmap also becomes the pan's base for filter effects.
     */
    private void updateSecretViewBackground(Bitmap bitmap) {
        bgImageView.setImageBitmap(bitmap);
        bottomPan.resetFilter(bitmap);
    }

    private PublishSecretTask getOrCreatePublishSecretTask() {
        if (publishSecretTask == null) {
            publishSecretTask = new PublishSecretTask(this);
        }
        return publishSecretTask;
    }

    /**
     * keep is the room left: 120 minus the display length of the text after removing the part
     * being replaced. For example, with dest at length 118 and no selection, keep is 2. Typing
     * "abcde" (5 chars) passes only "ab", typing "a" passes unchanged, and with keep at 0 or less
     * nothing is accepted.
     */
    private static class LengthFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence res;
            int keep = MAX_SECRET_CONTENT_LENGTH - (Utils.getDisplayLength(dest) - (dend - dstart));
            if (keep <= 0) {
                res = "";
            } else if (keep >= end - start) {
                // By the InputFilter contract, returning null accepts the source as it is.
                res = null; // keep original
            } else {
                keep += start;
                // A cut that would split a surrogate pair drops the high surrogate too. If that
                // leaves nothing to insert, an empty string is returned.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        res = "";
                        return res;
                    }
                }
                res = source.subSequence(start, keep);
            }
            return res;
        }
    }

    private ShowTemplateTask getShowTemplateTask() {
        if (showTemplateTask == null) {
            showTemplateTask = new ShowTemplateTask(this);
        }
        return showTemplateTask;
    }

    /**
     * A null bitmap is allowed and is ignored.
     */
    private void recycleDrawable(Bitmap oldBackground) {
        if (oldBackground != null) {
            oldBackground.recycle();
        }
    }

    /**
     * Recycles the bitmap kept as the background view's tag, if one is set. The text is then saved
     * as the draft. After a successful post the text was cleared first, so an empty draft is
     * stored.
     */
    @Override
    protected void onDestroy() {
        recycleDrawable((Bitmap) bgImageView.getTag());
        ManagerCenter.getInstance().getDraftManager().saveSecretDraft(secretContentView.getText().toString());
        super.onDestroy();
    }

    /**
     * Loads template number newTemplateId from the drawable named "l_" plus that id. On success
     * the template replaces any user image, and the text colours are set on every outcome.
     */
    private class ShowTemplateTask extends BaseAsyncTask<Bitmap> {
        private boolean isDefaultTemplate;
        private int newTemplateId;

        protected ShowTemplateTask(Context context) {
            super(context);
        }

        @Override
        public Bitmap call() throws Exception {
            isDefaultTemplate = newTemplateId == 1;
            // Looked up by reflection on R.drawable. An id with no matching field throws
            // NoSuchFieldException.
            int drawableResId = R.drawable.class.getField("l_" + newTemplateId).getInt(null);
            InputStream is = null;
            Bitmap bitmap;
            try {
                TypedValue value = new TypedValue();
                is = PublishSecretActivity.this.getResources().openRawResource(drawableResId, value);
                byte[] bytes = IOUtils.toByteArray(is);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, getTemplateOpts(bytes));
                // A failed decode is turned into an exception instead of being returned as null.
                if (bitmap == null) {
                    throw new IllegalArgumentException("Decode template image error and template id : " + newTemplateId);
                }
            } finally {
                IOUtils.closeQuietly(is);
            }
            return bitmap;
        }

        /**
         * Clears croppedImagePath, turns the filter effect off and records the new template id.
         * The capture helper is reset so the earlier image is no longer used.
         */
        @Override
        protected void onSuccess(Bitmap template) throws Exception {
            if (template != null) {
                updateSecretViewBackground(template);
                croppedImagePath = null;
                bottomPan.toggleEffect(false);
                templateId = newTemplateId;
                getCaptureImageHelper().resetCaptureImage();
            }
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            PublishSecretActivity.this.contextToast.show(R.string.toast_process_template_failed, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onInterrupted(Exception e) {
            PublishSecretActivity.this.contextToast.show(R.string.toast_switch_template_fast, Toast.LENGTH_SHORT);
        }

        /**
         * Template 1 gets black text with a gray hint, and every other template gets white text
         * and hint. This runs on failure too, using the id that was attempted.
         */
        @Override
        protected void onFinally() throws RuntimeException {
            secretContentView.setTextColor(isDefaultTemplate ? Color.BLACK : Color.WHITE);
            secretContentView.setHintTextColor(isDefaultTemplate ? grayColor : Color.WHITE);
        }

        /**
         * A request for the id already shown does nothing. Otherwise any running load is cancelled
         * before the new id is stored and the task is started.
         */
        public void execute(int newTemplateId) {
            if (newTemplateId != templateId) {
                cancel();
                this.newTemplateId = newTemplateId;
                execute();
            }
        }

        /**
         * Decodes only the bounds first, then divides the template width by the screen width using
         * integer division. An odd ratio is raised by one, and the result is at least 1. With a
         * 1080 screen: width 2160 gives 2, width 3240 gives 4, width 720 gives 1. RGB_565 uses
         * half the memory of ARGB_8888.
         */
        private BitmapFactory.Options getTemplateOpts(byte[] bytes) {
            if (templateOpts == null) {
                templateOpts = new BitmapFactory.Options();
                templateOpts.inJustDecodeBounds = true;
                templateOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, templateOpts);
                float sdWidthRate = templateOpts.outWidth / displayMetrics.widthPixels;
                if ((int) (sdWidthRate) % 2 != 0) {
                    sdWidthRate = 1 + (float) Math.floor(sdWidthRate);
                }
                int sample = Math.max(1, (int) sdWidthRate);
                templateOpts.inSampleSize = sample;
                templateOpts.inJustDecodeBounds = false;
            }
            return templateOpts;
        }
    }

    /**
     * Builds the create request from the activity's current state: text, option flags, feed type,
     * guidance and location. The chosen background is sent as a template id or as an image file.
     */
    private class PublishSecretTask extends ProgressAsyncTask {
        private static final String PATH_SECRET_CREATE = "secret/create";
        private String content;
        private int bid;

        protected PublishSecretTask(Activity context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            // May be null, in which case the coordinates are left out.
            BDLocation location = locationHelper.getLocation();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("content", content);
            params.put("exp", autoRemove);
            // "cb" is true when chat is not allowed.
            params.put("cb", !allowChat);
            params.put("strangerEnabled", strangerEnabled.isChecked());
            params.put("type", postToFeedType);
            if (guidance != null) {
                params.put("guidanceId", guidance.getId());
            }
            if (location != null) {
                params.put("lon", location.getLongitude());
                params.put("lat", location.getLatitude());
                params.put("coordtype", locationHelper.getCoordType());
            }
            JsonNode jsonNode;
            // Template background: a plain post carrying the template id as "bid".
            if (croppedImagePath == null) {
                params.put("bid", bid);
                jsonNode = httpHelper.post(PATH_SECRET_CREATE, params);
            } else {
                File imageFile = null;
                // If the pan reports the image unchanged, the cropped file is uploaded. Otherwise
                // the bitmap on screen, for example a filtered one, is written as a JPEG at
                // quality 100 and handed to the media scanner.
                if (bottomPan.isStayTheSame()) {
                    imageFile = new File(croppedImagePath);
                } else {
                    Bitmap bitmap = null;
                    Drawable drawable = bgImageView.getDrawable();
                    if (drawable != null && drawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                    }
                    if (bitmap != null) {
                        imageFile = new File(FileHelper.getOutputMediaDirectory(), System.currentTimeMillis() + ".jpg");
                        FileOutputStream fos = null;
                        try {
                            fos = FileUtils.openOutputStream(imageFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        } catch (Exception e) {
                            logger.error(e.toString(), e);
                            // A failed write returns null, which onDataReceived shows as a filter
                            // failure.
                            return null;
                        } finally {
                            IOUtils.closeQuietly(fos);
                        }
                        Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile));
                        PublishSecretActivity.this.sendBroadcast(localIntent);
                    }
                }
                params.put("file", imageFile);
                jsonNode = httpHelper.multipartPost(PATH_SECRET_CREATE, params);
            }

            return jsonNode;
        }

        /**
         * Null data comes only from a failed image write. Otherwise the returned "secret" is added
         * to the feed manager under postToFeedType. The text is cleared before finishing so that
         * onDestroy saves an empty draft, and RESULT_OK is returned to the caller.
         */
        @Override
        protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
            if (data == null) {
                contextToast.show(R.string.toast_image_filter_failed, Toast.LENGTH_SHORT);
            } else {
                Secret secret = httpHelper.parse(data, new TypeReference<Secret>() {}, "secret");
                if(feedManager==null){
                    feedManager = ManagerCenter.getInstance().getFeedManager();
                }
                feedManager.addSecret(secret, postToFeedType);
                secretContentView.setText("");
                PublishSecretActivity.this.setResult(RESULT_OK, PublishSecretActivity.this.getIntent());
                PublishSecretActivity.this.finish();
            }
        }

        /**
         * Error codes 5, 6 and 7 have their own messages. Any other code shows the server's
         * message, or a generic failure when that message is empty.
         */
        @Override
        protected void onClientError(int statusCode, int errorCode, String errorMessage) {
            switch (errorCode) {
                case 5:
                    contextToast.show(R.string.toast_publish_secret_failed_image_too_big, Toast.LENGTH_SHORT);
                    break;
                case 6:
                    contextToast.show(R.string.toast_publish_secret_failed_invalid_image_format, Toast.LENGTH_SHORT);
                    break;
                case 7:
                    contextToast.show(R.string.toast_account_disabled, Toast.LENGTH_SHORT);
                    break;
                default:
                    if (StringUtils.isEmpty(errorMessage)) {
                        contextToast.show(R.string.toast_publish_secret_failed, Toast.LENGTH_SHORT);
                    } else {
                        contextToast.show(errorMessage, Toast.LENGTH_SHORT);
                    }
                    break;
            }
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_publish_secret_failed, Toast.LENGTH_SHORT);
        }

        /**
         * The arguments are stored before the task starts so that call() can read them.
         */
        public void execute(String content, int bid) {
            this.content = content;
            this.bid = bid;
            execute();
        }

    }

    /**
     * Decodes a cropped or searched image at screen width and makes it the background in place of
     * any template.
     */
    private class ProcessImageTask extends BaseAsyncTask<Bitmap> {
        private String path;
        private LoadingDialog progressDialog;

        protected ProcessImageTask(Activity context) {
            super(context);
        }

        /**
         * The loading dialog is created once. Dismissing it cancels the load.
         */
        @Override
        protected void onPreExecute() throws Exception {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(context);
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 取消图片载入
                        ProcessImageTask.this.cancel();
                    }
                });
            }
            progressDialog.show();
        }

        @Override
        public Bitmap call() throws Exception {
            return ImageUtils.decodeFile(path, displayMetrics.widthPixels);
        }

        /**
         * A null bitmap only shows a toast. On success, templateId becomes 0, so choosing any
         * template afterwards counts as a change. The filter effect is enabled and the text turns
         * white.
         */
        @Override
        protected void onSuccess(Bitmap croppedImage) throws Exception {
            if (croppedImage == null) {
                PublishSecretActivity.this.contextToast.show(R.string.toast_process_image_failed, Toast.LENGTH_SHORT);
            } else {
                updateSecretViewBackground(croppedImage);
                secretContentView.setTextColor(Color.WHITE);
                secretContentView.setHintTextColor(Color.WHITE);
                croppedImagePath = path;
                bottomPan.toggleEffect(true);
                templateId = 0;
            }
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            PublishSecretActivity.this.contextToast.show(R.string.toast_process_image_failed, Toast.LENGTH_SHORT);
        }

        public void execute(String path) {
            this.path = path;
            execute();
        }

        /**
         * Closes the loading dialog whatever the outcome.
         */
        @Override
        protected void onFinally() throws RuntimeException {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public boolean cancel() {
            return super.cancel();
        }
    }

    /**
     * Gives callers outside the activity access to the background image view.
     */
    public ImageView getBgImageView() {
        return bgImageView;
    }

    /**
     * Gives callers outside the activity access to the progress bar for loading filter effects.
     */
    public ProgressBar getLoadFilterEffectProgressbar() {
        return loadFilterEffectProgressbar;
    }
}
