/*
 * Links the user's account to WeChat. clickOnAssociate sends a WeChat authorization request; the
 * code that comes back arrives through onNewIntent. There FetchAccessTokenTask exchanges the code
 * for tokens and user info, fills bindingParams and shows the avatar and nickname on the UI
 * thread. Once the avatar loads, it is copied to a temp file, added to bindingParams and the save
 * action is enabled. Saving runs BindWeixinTask, which posts the params with the edited nickname
 * as multipart, stores the returned profile and closes with RESULT_OK; the temp avatar is deleted
 * after posting or in onDestroy.
 */
package com.qualeto.android.mimi.ui.activities.lab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fasterxml.jackson.databind.JsonNode;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ToastHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssociatedWithWeixinActivity extends BaseMimiActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(AssociatedWithWeixinActivity.class);

    /** WeChat's web API; the setting weixin.api (system property) or WEIXIN_API points it at a stand-in. */
    private static String weixinApi() {
        // A system property takes precedence over the environment variable, which takes precedence
        // over the default; the value must end in "/" because request paths are appended directly.
        return System.getProperty("weixin.api", System.getenv().getOrDefault("WEIXIN_API", "https://api.weixin.qq.com/"));
    }

    private Button associateButton;
    private ImageView weixinIcon;
    private EditText nickNameEdit;
    private View userInfoView;
    private View associatedView;

    private MenuItem saveMenuItem;

    private DisplayImageOptions avatarOptions;

    /**
     * The authorization code from the latest onNewIntent; while it is empty, the save item has no
     * title.
     */
    private String code;
    /**
     * Null until fetchUserInfo creates it, and a new map replaces the old one on every fetch.
     */
    private Map<String, Object> bindingParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associated_with_weixin);
        initViews();

        // The avatar is shown with rounded corners whose radius is the avatar size dimension;
        // RGB_565 uses two bytes per pixel instead of four.
        avatarOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.friend_impression_avatar_size)))
            .build();

        nickNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty nickname enables saving; clearing the field disables it.
                updateSaveMenu(StringUtils.isNotEmpty(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                //do nothing
            }
        });
    }

    private void initViews() {
        associateButton = (Button)this.findViewById(R.id.associate_button);
        weixinIcon = (ImageView)this.findViewById(R.id.weixin_icon);
        nickNameEdit = (EditText)this.findViewById(R.id.nick_name_edit);
        associatedView = findViewById(R.id.associated_with_weixin);
        userInfoView = findViewById(R.id.user_info);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.associated_with_weixin_activity_actions, menu);
        saveMenuItem = menu.findItem(R.id.action_associated_save);
        // Save starts disabled until text is entered or the avatar finishes loading.
        updateSaveMenu(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_associated_save) {
            new BindWeixinTask(this).execute();
            handled = true;
        } else {
            handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    private void updateSaveMenu(boolean enable) {
        // Before the menu exists, this only asks for it to be rebuilt; onCreateOptionsMenu then
        // sets the item disabled, so the requested state is not applied.
        if (saveMenuItem == null) {
            invalidateOptionsMenu();
        } else {
            // Before a code has arrived, the title is an empty string, so the item shows no text.
            String originalSaveStr = StringUtils.isEmpty(code) ? "" : getString(R.string.action_associated_save);

            int color = getResources().getColor(
                enable ? R.color.action_bar_action_enabled_text
                    : R.color.action_bar_action_disabled_text);
            saveMenuItem.setEnabled(enable);
            saveMenuItem.setTitle(AppUtils.highlightText(originalSaveStr, color));
        }
    }

    public void clickOnAssociate(View view) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        api.registerApp("YOUR_WEIXIN_APP_ID");

        // WeChat must be installed and support the API; otherwise a toast is shown and the screen
        // closes.
        if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
            SendAuth.Req req = new SendAuth.Req();
            // The user-info scope is what allows the later sns/userinfo call to return the
            // nickname, avatar and union id.
            req.scope = "snsapi_userinfo";

            api.sendReq(req);
        } else {
            ToastHelper.showResText(this, R.string.associate_weixin_unavailable, Toast.LENGTH_SHORT);
            finish();
        }
    }

    public void showWeixinInfo(String headPhotoUrl, String nickName) {
        userInfoView.setVisibility(View.VISIBLE);
        associatedView.setVisibility(View.GONE);

        // An empty avatar URL falls back to the configured default avatar and, if none is
        // configured, to a bundled drawable URI.
        if (StringUtils.isEmpty(headPhotoUrl)) {
            String defaultAvatarUrl = AppConfigProvider.getInstance(this).getConfig().getDefaultUserProfileAvatarUrl();
            headPhotoUrl = defaultAvatarUrl != null ? defaultAvatarUrl : "drawable://2130837706";
        }

        ImageLoader.getInstance().displayImage(headPhotoUrl, weixinIcon, avatarOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                //do nothing
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed avatar load ends the screen instead of binding without a picture.
                ToastHelper.showResText(getApplicationContext(), R.string.toast_operation_failed, Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    File cacheFile = FileCache.getKeyedFile(imageUri);

                    // The cached image is copied to a temp file named with the current time in
                    // milliseconds, so the upload uses a file this activity owns and later
                    // deletes.
                    File avatarFile = FileCache.getFile(getApplicationContext(), FileUtils.getTempDirectoryPath() + System.currentTimeMillis() + ".jpg");
                    FileUtils.copyFile(cacheFile, avatarFile);
                    bindingParams.put("avatar", avatarFile);
                    // Enables saving only after the avatar file is in bindingParams.
                    updateSaveMenu(true);
                } catch (Exception e) {
                    LOGGER.error("Fail to load weixin avatar.", e);
                    ToastHelper.showResText(getApplicationContext(), R.string.toast_operation_failed, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                //do nothing
            }
        });
        nickNameEdit.setText(nickName);
    }

    public static void start(Activity activity) {
        start(activity, null);
    }

    public static void start(Activity activity, String code) {
        Intent intent = new Intent(activity, AssociatedWithWeixinActivity.class);
        // The code extra is added only when it is non-empty.
        if (!StringUtils.isEmpty(code)) {
            intent.putExtra("code", code);
        }
        // Request code 33 identifies this screen's result for the caller.
        activity.startActivityForResult(intent, 33);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Each new intent overwrites the code; an intent without one leaves the screen unchanged.
        code = intent.getStringExtra("code");
        if (code != null) {
            new FetchAccessTokenTask(this).execute(code);
        }
    }

    @Override
    protected void onDestroy() {
        // Deletes the temp avatar if it is still in the params, which happens when the screen
        // closes without a successful bind.
        if (bindingParams != null && bindingParams.get("avatar") instanceof File) {
            ((File) bindingParams.get("avatar")).delete();
        }
        super.onDestroy();
    }

    private class FetchAccessTokenTask extends ActivityTask {
        private String code;
        @Override
        public Object call() {
            return fetchUserInfo();
        }

        protected FetchAccessTokenTask(Activity context) {
            super(context);
        }

        /**
         * Stores the code for fetchUserInfo, then starts the task.
         */
        public void execute(String code) {
            this.code = code;
            this.execute();
        }

        public JsonNode fetchUserInfo() {
            // Step one exchanges the authorization code for an access token, an openid, an expiry
            // and a refresh token.
            JsonNode accessTokenJson = httpHelper.getJson(weixinApi() + "sns/oauth2/access_token?appid=YOUR_WEIXIN_APP_ID&secret=YOUR_WEIXIN_APP_SECRET&code=" + code + "&grant_type=authorization_code");
            String accessToken = accessTokenJson.get("access_token").textValue();
            String openId = accessTokenJson.get("openid").textValue();
            int expiresIn = accessTokenJson.get("expires_in").intValue();
            String refreshToken = accessTokenJson.get("refresh_token").textValue();

            // Step two uses the token and openid to get the nickname, union id and optional avatar
            // URL.
            JsonNode userInfoJson = httpHelper.getJson(weixinApi() + "sns/userinfo?" + "access_token=" + accessToken + "&openid=" + openId);
            final String nickname = userInfoJson.get("nickname").textValue();
            final String unionId = userInfoJson.get("unionid").textValue();
            // The avatar URL is optional; when it is absent, null makes showWeixinInfo use the
            // default avatar.
            final String headPhotoUrl = userInfoJson.has("headimgurl") ? userInfoJson.get("headimgurl").textValue() : null;

            // The tokens and ids are stored for the later binding post; the avatar and name are
            // added afterwards.
            bindingParams = new HashMap<String, Object>();
            bindingParams.put("accessToken", accessToken);
            bindingParams.put("expiresIn", expiresIn);
            bindingParams.put("refreshToken", refreshToken);
            bindingParams.put("openId", openId);
            bindingParams.put("unionId", unionId);

            // View updates are posted to the UI thread through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AssociatedWithWeixinActivity.this.showWeixinInfo(headPhotoUrl, nickname);
                }
            });
            // The result is passed on through bindingParams and the UI update, not through the
            // return value.
            return null;
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            toast.showResText(R.string.toast_error, Toast.LENGTH_LONG);
        }
    }

    public class BindWeixinTask extends ActivityTask {
        @Override
        public Object call() {
            return bindAccount();
        }

        protected BindWeixinTask(Activity context) {
            super(context);
        }

        public JsonNode bindAccount() {
            // The nickname is read from the edit box when saving, so the user's edits replace the
            // WeChat nickname.
            bindingParams.put("name", nickNameEdit.getText().toString());
            JsonNode json = httpHelper.postMultipart("weixin/binding", bindingParams);
            // The temp avatar is deleted once the post returns, so onDestroy no longer finds it.
            if (bindingParams.containsKey("avatar") && bindingParams.get("avatar") instanceof File) {
                ((File)bindingParams.get("avatar")).delete();
            }
            return json;
        }

        @Override
        protected void onPayload(JsonNode data, JsonNode json) {
            // Saves the returned profile into the user settings and stores them before returning
            // RESULT_OK.
            UserProfile userProfile = httpHelper.parseField(data, UserProfile.class, "profile");
            AppModels.getInstance().getUserService().getUserSettings().setProfile(userProfile);
            AppModels.getInstance().getUserService().saveUserSettings();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            toast.showResText(R.string.toast_server_error, Toast.LENGTH_LONG);
        }

        @Override
        protected void onServerMessage(int status, int errorCode, String errorMessage) {
            // Shows the server's error text as it was sent.
            toast.showText(errorMessage, Toast.LENGTH_LONG);
        }
    }

}
