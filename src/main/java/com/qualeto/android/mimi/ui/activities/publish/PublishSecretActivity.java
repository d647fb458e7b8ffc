package com.qualeto.android.mimi.ui.activities.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Guidance;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.ui.widgets.publish.BeginnerPostSecretDialog;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

/**
 * Publishes a secret: its text on a template background (drawable "l_" plus the template id) or on
 * a chosen image, to the friend feed, the organization or a circle.
 */
public class PublishSecretActivity extends BaseMimiActivity {
    private static final String EXTRA_GUIDANCE = "guidance";
    private static final String EXTRA_BEGINNER_GUIDANCES = "startBeginnerGuidance";

    private EditText secretContentView;
    private ImageView bgImageView;
    private CheckBox strangerEnabled;
    private FeedType postToFeedType;
    private Guidance guidance;
    private String circleId;
    private String imagePath;
    private int templateId;
    private PublishSecretTask publishSecretTask;

    public static Intent newIntentWithGuidance(Context context, String imagePath, Guidance guidance, FeedType postToFeedType) {
        Intent intent = new Intent(context, PublishSecretActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra(EXTRA_GUIDANCE, guidance);
        intent.putExtra("postToFeedType", postToFeedType);
        return intent;
    }

    public static void startWithGuidance(Activity activity, String imagePath, Guidance guidance, List<Guidance> beginnerGuidances, FeedType postToFeedType) {
        Intent intent = newIntentWithGuidance(activity, imagePath, guidance, postToFeedType);
        if (beginnerGuidances != null) {
            intent.putExtra(EXTRA_BEGINNER_GUIDANCES, new ArrayList<Guidance>(beginnerGuidances));
        }
        activity.startActivityForResult(intent, 0);
    }

    public static void startForCircleImage(Activity activity, String circleId, String circleName, String imagePath, FeedType postToFeedType) {
        Intent intent = newIntentWithGuidance(activity, imagePath, null, postToFeedType);
        intent.putExtra("circleId", circleId);
        intent.putExtra("circleName", circleName);
        activity.startActivityForResult(intent, 0);
    }

    public static void startForCircleTag(Activity activity, String circleId, String circleName, String tag, FeedType postToFeedType) {
        Intent intent = newIntentWithGuidance(activity, null, null, postToFeedType);
        intent.putExtra("circleId", circleId);
        intent.putExtra("circleName", circleName);
        intent.putExtra("content", "#" + tag + "#");
        activity.startActivityForResult(intent, 0);
    }

    public static void startForCircle(Activity activity, String circleId, String content, FeedType postToFeedType) {
        Intent intent = newIntentWithGuidance(activity, null, null, postToFeedType);
        intent.putExtra("circleId", circleId);
        intent.putExtra("content", content == null ? null : "#" + content + "#");
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mimi_publish_secret);
        secretContentView = (EditText) findViewById(R.id.secret_content);
        bgImageView = (ImageView) findViewById(R.id.bg_image);
        strangerEnabled = (CheckBox) findViewById(R.id.operation_bar_stranger_enabled);

        Intent intent = getIntent();
        guidance = (Guidance) intent.getSerializableExtra(EXTRA_GUIDANCE);
        postToFeedType = (FeedType) intent.getSerializableExtra("postToFeedType");
        // Missing extras fall back to the circle feed.
        if (postToFeedType == null) {
            postToFeedType = FeedType.CIRCLE;
        }
        circleId = intent.getStringExtra("circleId");
        String circleName = intent.getStringExtra("circleName");
        if (circleName == null && postToFeedType == FeedType.ORGANIZATION && userService.getAppOrganization() != null) {
            circleName = userService.getAppOrganization().getName();
        }
        if (circleName == null) {
            circleName = getString(R.string.feed_type_circle);
        }
        secretContentView.setHint(getString(R.string.publish_secret_content_hint, circleName));
        if (guidance != null) {
            secretContentView.setText("#" + guidance.getSubject() + "#");
        } else if (intent.getStringExtra("content") != null) {
            secretContentView.setText(intent.getStringExtra("content"));
        }

        imagePath = intent.getStringExtra("imagePath");
        if (StringUtils.isNotEmpty(imagePath)) {
            bgImageView.setImageBitmap(ImageUtils.decodeFile(imagePath, displayMetrics.widthPixels));
        } else {
            showTemplate(new Random().nextInt(30) + 1);
        }

        List<Guidance> beginnerGuidances = (List<Guidance>) intent.getSerializableExtra(EXTRA_BEGINNER_GUIDANCES);
        if (!AppUtils.isCollectionEmpty(beginnerGuidances)) {
            BeginnerPostSecretDialog dialog = new BeginnerPostSecretDialog(this, beginnerGuidances);
            dialog.setNextStepListener(new BeginnerPostSecretDialog.OnNextStepListener() {
                @Override
                public void onNextStep(View v, Guidance guidance, String content) {
                    PublishSecretActivity.this.guidance = guidance;
                    secretContentView.setText(content);
                    toastHelper.showResText(R.string.beginner_post_guidance_done, Toast.LENGTH_SHORT);
                }
            });
            dialog.show();
        }
    }

    /**
     * The template id selects the drawable field named "l_" plus the id; an id with no such field
     * keeps the current background.
     */
    private void showTemplate(int newTemplateId) {
        try {
            int drawableResId = R.drawable.class.getField("l_" + newTemplateId).getInt(null);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableResId);
            bgImageView.setImageBitmap(bitmap);
            templateId = newTemplateId;
            // Template 1 is the default light template; all others get white text.
            secretContentView.setTextColor(newTemplateId == 1 ? Color.BLACK : Color.WHITE);
        } catch (Exception e) {
            toastHelper.showResText(R.string.toast_process_template_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addActionItem(new ActionMenuItem("publishSecret", 0, getString(R.string.action_publish_secret)));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(ActionMenuItem item) {
        if ("publishSecret".equals(item.getKey())) {
            String content = secretContentView.getText().toString();
            if (publishSecretTask == null) {
                publishSecretTask = new PublishSecretTask(this);
            }
            publishSecretTask.content = content;
            publishSecretTask.execute();
        } else {
            super.onItemSelected(item);
        }
    }

    private class PublishSecretTask extends ApiRequestTask {
        private String content;

        PublishSecretTask(Context context) {
            super(context);
        }

        @Override
        public Object runInBackground(Future future) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("content", content);
            params.put("strangerEnabled", strangerEnabled.isChecked());
            params.put("type", postToFeedType);
            if (circleId != null) {
                params.put("circleId", circleId);
            }
            if (guidance != null) {
                params.put("guidanceId", guidance.getId());
            }
            // Without an image only the template id is sent; with one, the file is uploaded.
            if (StringUtils.isEmpty(imagePath)) {
                params.put("bid", templateId);
                return api.postForm("secret/create", params);
            }
            params.put("file", new File(imagePath));
            return api.postMultipart("secret/create", params);
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
