/*
 * Binds a WeChat account through the app's server. clickOnAssociate sends a WeChat SDK
 * authorization request; a code arriving in onNewIntent starts GetWeixinUserInfoTask, which trades
 * it for a token and user info, builds bindParams and shows the nickname and avatar. Once the
 * avatar loads, a copy of it is added to bindParams. The save action then runs BindingWeixinUser,
 * which uploads bindParams with the edited nickname, stores the returned profile and finishes with
 * RESULT_OK. The avatar copy is deleted after upload or in onDestroy.
 */
package com.qualeto.android.controller.exp.impression;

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

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.qualeto.android.controller.activity.TrackedRoboActivity;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class AssociatedWithWeixinActivity extends TrackedRoboActivity {
    private static final Logger logger = LoggerFactory.getLogger(AssociatedWithWeixinActivity.class);
    @InjectView(R.id.user_info)
    private View userInfoView;
    @InjectView(R.id.associated_with_weixin)
    private View assoView;
    @InjectView(R.id.weixin_icon)
    private ImageView iconView;
    @InjectView(R.id.nick_name_edit)
    private EditText nickNameView;
    @InjectView(R.id.associate_button)
    private Button associateButton;
    @Inject
    protected UserService userService;

    private static final String EXTRA_CODE = "code";
    /**
     * Authorization code from the latest new intent. While it is empty, the save action's title is
     * blank.
     */
    private String code;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private MenuItem saveAction;
    /**
     * Null until GetWeixinUserInfoTask builds it. It holds the token fields, then the avatar File
     * once the image loads, and the name at submit time.
     */
    private Map<String, Object> bindParams;
    private DisplayImageOptions displayImageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associated_with_weixin);
        // Rounded corners whose radius equals the avatar size dimension. RGB_565 uses half the
        // bitmap memory of ARGB_8888.
        displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.friend_impression_avatar_size)))
                .build();

        nickNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled whenever the nickname is non-empty. setText in showUserInfoView
                // also fires this.
                setActionSaveEnable(StringUtils.isNotEmpty(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.associated_with_weixin_activity_actions, menu);
        saveAction = menu.findItem(R.id.action_associated_save);
        // Save starts disabled. The text watcher and the avatar load enable it later.
        setActionSaveEnable(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.action_associated_save) {
            // Requires bindParams, which exists only after GetWeixinUserInfoTask has run.
            new BindingWeixinUser(this).execute();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void setActionSaveEnable(boolean enable) {
        // Before the menu exists there is no item to change, so the menu is rebuilt and
        // onCreateOptionsMenu starts it disabled.
        if (saveAction == null) {
            invalidateOptionsMenu();
        } else {
            // Without an authorization code the title is empty. The color shows whether the action
            // is enabled or disabled.
            String actionStr = StringUtils.isEmpty(code)? "" : getString(R.string.action_associated_save);
            int color = getResources().getColor(enable ? R.color.action_bar_action_enabled_text : R.color.action_bar_action_disabled_text);
            saveAction.setEnabled(enable);
            saveAction.setTitle(Utils.getColorString(actionStr, color));
        }
    }

    public void clickOnAssociate(final View v) {

        String appId = "YOUR_WEIXIN_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        // Needs the WeChat app installed and supporting the API. Otherwise a toast is shown and
        // the activity closes. On success the method returns at once, and the code is picked up
        // later by onNewIntent.
        if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
            SendAuth.Req req = new SendAuth.Req();
            // Asks for profile access, which the userinfo request in GetWeixinUserInfoTask relies
            // on.
            req.scope = "snsapi_userinfo";
            api.sendReq(req);
            return;
        }
        ContextToast.show(this, R.string.associate_weixin_unavailable, Toast.LENGTH_SHORT);
        finish();
    }

    public void showUserInfoView(String iconUrl, String nickName) {
        userInfoView.setVisibility(View.VISIBLE);
        assoView.setVisibility(View.GONE);

        if (StringUtils.isEmpty(iconUrl)) {
            String configUrl = AppConfigManager.getInstance(this).getConfigModule().getDefaultUserProfileAvatarUrl();
            if (configUrl == null) {
                iconUrl = "drawable://" + R.drawable.default_avatar;
            } else {
                iconUrl = configUrl;
            }
        }

        final ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(iconUrl,iconView, displayImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed avatar load shows a toast and closes the activity.
                ContextToast.show(getApplicationContext(),
                        R.string.toast_operation_failed, Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // 将imageview中图像保存起来
                try {
                    // Copies the loaded image into a new .jpg named by the current time, and only
                    // this copy goes into bindParams. BindingWeixinUser and onDestroy delete the
                    // copy, never the cached file.
                    File tmpFile = FileHelper.getImageCacheFile(imageUri);
                    File file = FileHelper.createImageFile(getApplicationContext(), FileUtils.getTempDirectoryPath()
                            + System.currentTimeMillis() + ".jpg");
                    FileUtils.copyFile(tmpFile, file);

                    bindParams.put("avatar", file);
                    setActionSaveEnable(true);
                }catch (Exception e){
                    logger.error("Fail to load weixin avatar.", e);
                    ContextToast.show(getApplicationContext(),
                            R.string.toast_operation_failed, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        // Setting the nickname fires the watcher, which enables save when the name is non-empty.
        nickNameView.setText(nickName);
    }

    public static void startFrom(Activity activity) {
        startFrom(activity, null);
    }

    public static void startFrom(Activity activity, String code) {
        Intent intent = new Intent(activity, AssociatedWithWeixinActivity.class);
        // Empty or null codes are left out of the intent.
        if (!StringUtils.isEmpty(code)) {
            intent.putExtra(EXTRA_CODE, code);
        }
        // Started for result with request code 33, so the caller gets RESULT_OK after a successful
        // binding.
        activity.startActivityForResult(intent, 33);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Overwrites code even when the extra is absent. Only a non-null code starts the lookup.
        code = intent.getStringExtra(EXTRA_CODE);
        if(code != null){
            new GetWeixinUserInfoTask(this).execute(code);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the avatar copy if binding has not already done so. The instanceof check also
        // covers a missing key.
        if (bindParams != null && bindParams.get("avatar") instanceof File) {
            ((File) bindParams.get("avatar")).delete();
        }
        super.onDestroy();
    }

    private class GetWeixinUserInfoTask extends ProgressAsyncTask {
        private String code;

        protected GetWeixinUserInfoTask(Activity activity) {
            super(activity);
        }
        /**
         * Stores the code for call, then starts the task through the inherited no-argument
         * execute.
         */
        public void execute(String code){
            this.code = code;
            execute();
        }

        @Override
        public JsonNode call() throws Exception {
            String appId = "YOUR_WEIXIN_APP_ID";
            String secret = "YOUR_WEIXIN_APP_SECRET";
            // First exchanges the code for an access token, open id, expiry and refresh token,
            // then uses the token and open id for the user info request. headimgurl is the only
            // field checked with has; when it is absent, avatar stays null and showUserInfoView
            // shows the default avatar.
            JsonNode tokenNode =
                    httpHelper.getOutServer("https://api.weixin.qq.com/sns/oauth2/access_token?appid="+appId+"&secret="+secret+"&code="+ code +"&grant_type=authorization_code");
            final String token = tokenNode.get("access_token").textValue();
            final String openId = tokenNode.get("openid").textValue();
            final int expiresIn = tokenNode.get("expires_in").intValue();
            final String refreshToken = tokenNode.get("refresh_token").textValue();

            JsonNode userInfoNode = httpHelper.getOutServer("https://api.weixin.qq.com/sns/userinfo?access_token="+token+"&openid="+openId);
            final String nickName = userInfoNode.get("nickname").textValue();
            final String unionId = userInfoNode.get("unionid").textValue();
            String avatar = null;
            if(userInfoNode.has("headimgurl")){
                avatar = userInfoNode.get("headimgurl").textValue();
            }

            // A new map is built for each code, replacing any earlier one.
            bindParams = new HashMap<String, Object>();
            bindParams.put("accessToken", token);
            bindParams.put("expiresIn", expiresIn);
            bindParams.put("refreshToken", refreshToken);
            bindParams.put("openId", openId);
            bindParams.put("unionId", unionId);

            final String avatarUrl = avatar;
            // View changes are posted to the UI thread. The task itself returns null, so it hands
            // no data onward.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUserInfoView(avatarUrl, nickName);
                }
            });
            return null;
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            super.onOwnException(e);
            contextToast.show(R.string.toast_error, Toast.LENGTH_LONG);
        }
    }

    public class BindingWeixinUser extends ProgressAsyncTask {
        protected BindingWeixinUser(Activity activity) {
            super(activity);
        }

        @Override
        public JsonNode call() throws Exception {
            // The nickname is read when the upload runs, so the latest edit is what gets sent.
            bindParams.put("name", nickNameView.getText().toString());
            JsonNode jsonNode = httpHelper.multipartPost("weixin/binding", bindParams);

            // The copy is deleted only once multipartPost returns. If the post throws, the file
            // stays until onDestroy.
            if(bindParams.containsKey("avatar") && bindParams.get("avatar") instanceof File){
                //删除avatar文件
                File file = (File)bindParams.get("avatar");
                file.delete();
            }
            return jsonNode;
        }

        @Override
        protected void onDataReceived(final JsonNode data, JsonNode extras) throws Exception {
            // Reads the profile field, stores and persists it in the user settings, then closes
            // with RESULT_OK for the caller of startFrom.
            MobileUserProfile profile = httpHelper.parse(data, MobileUserProfile.class, "profile");
                userService.getUserSettings().setProfile(profile);
                userService.persistentUserSettings();
                setResult(RESULT_OK);
                finish();
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            super.onOwnException(e);
            contextToast.show(R.string.toast_server_error, Toast.LENGTH_LONG);
        }

        @Override
        protected void onClientError(int status, int code, String msg) {
            // Client errors show the server's own message instead of a generic toast.
            contextToast.show(msg, Toast.LENGTH_LONG);
        }
    }

}
