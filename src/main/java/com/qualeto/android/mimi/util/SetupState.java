/*
 * Puts a home-screen shortcut for the app on the launcher and checks whether one already exists.
 * addShortcut broadcasts the launcher install-shortcut intent, which opens NavigationActivity.
 * hasShortcut queries the launcher's favorites provider for a row titled with the app name. It
 * finds that provider's authority by scanning installed packages for one guarded by the launcher
 * settings read or write permission. All methods are static and use the application context read
 * when the class loads.
 */
package com.qualeto.android.mimi.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupState {
    private static final Logger logger = LoggerFactory.getLogger(SetupState.class);

    private static Context context = MainApplication.getInstance();

    public static void addShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        String titleName = context.getResources().getString(R.string.app_name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, titleName);
        // duplicate=false asks the launcher not to add a second icon with the same name.
        shortcut.putExtra("duplicate", false);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                context, R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        Intent intent;
        intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, NavigationActivity.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(shortcut);
    }

    public static boolean hasShortcut() {
        String centerAuth = getLauncherAuthority();
        boolean hasShortcut = false;
        Uri uri = Uri.parse("content://" + centerAuth + "/favorites?notify=true");
        Cursor cr = null;
        try {
            cr = context.getContentResolver().query(uri, new String[] { "title" }, "title=?",
                    new String[] { context.getString(R.string.app_name) }, null);
            // A null cursor, as when no provider answers the authority, leaves the result false.
            if (cr != null && cr.getCount() > 0) {
                hasShortcut = true;
            }
        } catch (RuntimeException e) {
            // Query failures such as a missing READ_SETTINGS permission report true, so callers
            // treat the shortcut as present and do not add one.
            logger.error("Permission denial when query from ContentResolver ", e);
            hasShortcut = true; // suppress checking
        } finally {
            AppUtils.closeCursor(cr);
        }
        return hasShortcut;
    }

    private static String getLauncherAuthority() {
        PackageManager pk = context.getPackageManager();
        List<PackageInfo> lists = pk.getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (null == lists) {
            return "com.android.launcher2.settings";
        }
        // The first provider whose read or write permission is the launcher settings permission
        // wins; with none found, or a null package list, the launcher2 default authority is used.
        for (PackageInfo pi : lists)
        {
            ProviderInfo[] providers = pi.providers;
            if (null == providers) {
                continue;
            }
            for (ProviderInfo info : providers)
            {
                if (null == info) {
                    continue;
                }
                if (StringUtils.equals("com.android.launcher.permission.READ_SETTINGS", info.readPermission)
                        || StringUtils.equals("com.android.launcher.permission.READ_SETTINGS", info.writePermission)) {
                    return info.authority;
                }
            }
        }
        return "com.android.launcher2.settings";
    }
}
