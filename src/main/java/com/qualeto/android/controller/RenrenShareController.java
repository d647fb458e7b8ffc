/*
 * Shares the current content to Renren by launching that app's publisher screen with the link,
 * title, description and a thumbnail as extras. share first checks that the app is installed and
 * at least a fixed version code. It then makes sure a Renren account exists on the device, running
 * the add-account flow when none does. Only after that does shareToRenren fetch an image through
 * the share image tasks and start the publisher activity. Each failure along the way ends in a
 * toast instead of an exception.
 */
package com.qualeto.android.controller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.qualeto.android.controller.task.BaseShareImageTask;
import com.qualeto.android.controller.task.ShareDecodeResImageTask;
import com.qualeto.android.controller.task.ShareRemoteImageTask;
import com.qualeto.android.controller.task.ShareSecretCardImageTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.util.ContextToast;

import java.io.File;
import java.io.IOException;

public class RenrenShareController extends BaseShareOutsideController
{
    private static final int RENREN_APP_ID = 0;
    private static final String RENREN_ACCOUNT_TYPE = "com.renren.renren_account_manager";

    public RenrenShareController(Activity activity)
    {
        super(activity);
    }

    @Override
    public void share()
    {
        try
        {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.renren.mobile.android", PackageManager.GET_ACTIVITIES);
            // Builds below this version code are turned away with a not-supported toast before any
            // account work.
            if (packageInfo.versionCode < 7030000)
            {
                ContextToast.show(activity, R.string.toast_renren_not_supported, Toast.LENGTH_SHORT);
                return;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A missing app gets its own toast, and the share stops.
            ContextToast.show(activity, R.string.toast_renren_not_installed, Toast.LENGTH_SHORT);
            return;
        }

        // Counted once the app check passes, even if the account step later fails or is cancelled.
        registerUmengEvent();
        AccountManager accountManager = AccountManager.get(activity);
        Account[] renrenAccount = accountManager.getAccountsByType(RENREN_ACCOUNT_TYPE);
        // With an account present the share goes ahead at once; otherwise addAccount starts the
        // app's sign-in flow from this activity.
        if (renrenAccount.length == 0)
        {
            accountManager.addAccount(RENREN_ACCOUNT_TYPE, null, null, null, activity, new AccountManagerCallback<Bundle>()
            {
                @Override
                public void run(final AccountManagerFuture<Bundle> accountManagerFuture)
                {
                    // A cancelled flow ends quietly, with no toast.
                    if (accountManagerFuture.isCancelled())
                    {
                        return;
                    }
                    // getResult blocks until a result is ready, so it runs on a worker thread.
                    // Every toast, and the share itself, is posted back with runOnUiThread.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle bundle = null;
                            try
                            {
                                // Each exception below leaves bundle null, so after its toast the
                                // share is skipped.
                                bundle = accountManagerFuture.getResult();
                            }
                            catch (OperationCanceledException e)
                            {
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ContextToast.show(activity, R.string.toast_renren_authentication_cancel, Toast.LENGTH_SHORT);
                                    }
                                });
                                logger.warn(e.toString(), e);
                            }
                            catch (AuthenticatorException e)
                            {
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ContextToast.show(activity, R.string.toast_renren_authentication_failed, Toast.LENGTH_SHORT);
                                    }
                                });
                                logger.warn(e.toString(), e);
                            }
                            catch (IOException e)
                            {
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ContextToast.show(activity, R.string.toast_renren_authentication_failed, Toast.LENGTH_SHORT);
                                    }
                                });
                                logger.warn(e.toString(), e);
                            }
                            if (bundle != null)
                            {
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        shareToRenren();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }, null);
        }
        else
        {
            shareToRenren();
        }
    }

    private void shareToRenren()
    {
        // Always prepares an image file first; the publisher is started only from onSuccess.
        getShareImage(new ShareImageCallback()
        {
            @Override
            public void getShareToAppImage(final BaseShareImageTask.Callback callback)
            {
                new ShareDecodeResImageTask(activity).execute("ic_share_logo.jpg", R.drawable.ic_share_logo, callback);
            }

            @Override
            public void getShareToSecretImage(final BaseShareImageTask.Callback callback)
            {
                new ShareSecretCardImageTask(activity).executeThumbnail(secret, null, callback);
            }

            @Override
            public void getCachedImage(BaseShareImageTask.Callback callback)
            {
                new ShareRemoteImageTask(activity).execute(imageUrl, callback);
            }
        }, new BaseShareImageTask.Callback()
        {
            @Override
            public void onSuccess(File imageFile, BaseShareImageTask task)
            {
                Intent intent = new Intent();
                // An explicit component sends the intent straight to the app's publisher activity.
                intent.setComponent(new ComponentName("com.renren.mobile.android", "com.renren.mobile.android.publisher.InputPublisherActivity"));

                Bundle bundle = new Bundle();
                bundle.putString("title", activity.getString(R.string.share_to_renren));
                bundle.putString("tag", "share publish link publisher");
                // 开放最多140个字符
                bundle.putInt("initlength", 0);
                bundle.putInt("maxlength", 140);

                bundle.putBoolean("share_is_form_third_app", true);

                // 申请的应用ID
                bundle.putInt("share_app_id", RENREN_APP_ID);
                bundle.putString("share_title", getMessageTitle()); // 该分享的标题
                bundle.putString("share_description", content); // 分享的描述信息
                // The UTM link for this action, passed without shortening.
                bundle.putString("share_url", getUtmUrl(ShareAction.RENREN, null));
                bundle.putInt("share_type", 3);
                // The thumbnail goes into the extras as raw bytes, not as a file path.
                byte[] thumbData = task.getImageBytes(imageFile);
                bundle.putByteArray("share_thumb_data", thumbData);

                intent.putExtras(bundle);
                try
                {
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // Raised when the installed app has no such publisher activity; the user sees
                    // the not-supported toast.
                    logger.warn(e.toString(), e);
                    ContextToast.show(activity, R.string.toast_renren_not_supported, Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
