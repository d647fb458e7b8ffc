/*
 * Decides whether and how to alert the user about chat messages, using switches read through
 * PreferenceStore: a global push switch, a set of muted dialog ids, a quiet-hours window, and
 * sound and vibration switches. notifyChat posts a status-bar notification with only the global
 * switch applied. notifyGroupChat also applies mute and quiet hours and asks the system for
 * default sound or vibration. alertChat posts nothing and instead plays the preloaded clip and a
 * short vibration itself.
 */
package com.qualeto.android.mimi.models.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;

import java.util.Calendar;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatNotifier {

    private static Logger logger = LoggerFactory.getLogger(ChatNotifier.class);
    private NotificationManager notificationManager = (NotificationManager) MainApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * At most four clips can play at once, on the notification audio stream.
     */
    private SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0);
    /**
     * Field initializers run in declaration order, so soundPool already exists here; the clip is
     * loaded once per instance and its id is reused by playSoundAndVibrate.
     */
    private int soundId = soundPool.load(MainApplication.getInstance(), R.raw.chat_new_msg, 1);
    private PreferenceStore preferences = AppModels.getInstance().getPreferenceStore();

    public void notifyChat(Context context, Intent intent, String message, int requestCode)
    {
        // Flags 0 means no system default sound, vibration or lights, and no mute or quiet-hours
        // check is made on this path.
        postNotification(context, intent, message, requestCode, 0);
    }

    /**
     * 顶部通知栏 显示通知
     */
    public void notifyGroupChat(Context context, Intent intent, String message, int requestCode, String dialogId)
    {
        // Both checks must pass: a muted dialog, or a current time inside the quiet-hours window,
        // means nothing is posted.
        if(!isGroupNotificationOff(dialogId) && !isInDisturbTime(context))
        {
            int flags = buildFlags(context, dialogId);
            postNotification(context, intent, message, requestCode, flags);
        }
    }

    public void alertChat(Context context, String dialogId)
    {
        if (preferences.getUserValue(boolean.class, "enable_push_notify_settings", true) &&
                !isGroupNotificationOff(dialogId) &&
                !isInDisturbTime(context)) {
            playSoundAndVibrate(context);
        }
    }

    private void postNotification(Context context, Intent intent, String message, int requestCode, int flags)
    {
        if (preferences.getUserValue(boolean.class, "enable_push_notify_settings", true)) {
            NotificationCompat.Builder builder = buildNotification(context, intent, message);
            // Replaces the content intent set by buildNotification with one keyed by requestCode,
            // so different codes get separate PendingIntents while a repeated code updates the
            // extras of the existing one.
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setDefaults(flags);

            try {
                // The notification id equals requestCode, so posting again with the same code
                // replaces the earlier notification.
                notificationManager.notify(requestCode, builder.build());
            } catch (SecurityException e) {
                final String exceptionMsg = e.getMessage();
                // Only these two messages are logged and swallowed; StringUtils.contains returns
                // false for a null message, so any other SecurityException, including one with no
                // message, is rethrown to the caller.
                if (org.apache.commons.lang.StringUtils.contains(exceptionMsg, "does not have android.permission.UPDATE_APP_OPS_STATS")
                        || org.apache.commons.lang.StringUtils.contains(exceptionMsg, "Binder invocation to an incorrect interface")) {
                    logger.error("Fail to create notification. Exception: " + exceptionMsg);
                } else {
                    throw e;
                }
            }
        }
    }

    private int buildFlags(Context context, String dialogId)
    {
        // Example with nothing stored: sound defaults to off and vibration to on, so the result is
        // DEFAULT_VIBRATE alone.
        int flags = 0;
        if(isSoundEnabled(context) && !isGroupNotificationOff(dialogId)  )
        {
            flags = flags | Notification.DEFAULT_SOUND;
        }
        if(isVibrationEnabled(context) && !isGroupNotificationOff(dialogId))
        {
            flags = flags | Notification.DEFAULT_VIBRATE;
        }
        return flags;
    }

    private NotificationCompat.Builder buildNotification(Context context, Intent intent, String message)
    {
        // Request code 0 with FLAG_UPDATE_CURRENT means intents that compare equal share one
        // PendingIntent. postNotification replaces this content intent with one keyed by the
        // notification id, so each notification keeps its own extras.
        PendingIntent pendingIntent=PendingIntent.getActivity(context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once it is tapped; the title is always the app
        // name, and the message is both text and ticker.
        NotificationCompat.Builder builder=new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setTicker(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        return builder;
    }

    private boolean isSoundEnabled(Context context)
    {
        return preferences.getUserValue(boolean.class, "chat_sound_settings", false);
    }

    private boolean isVibrationEnabled(Context context)
    {
        return preferences.getUserValue(boolean.class, "chat_vibration_settings", true);
    }

    private boolean isInDisturbTime(Context context){
        // Quiet hours default to on with a 00:00 to 08:00 window, so with no stored settings a
        // group message at 07:30 is neither posted nor sounded.
        boolean disturb = preferences.getUserValue(boolean.class, "chat_disturb_settings", true);
        if (disturb) {
            String from = preferences.getUserValue(String.class, "chat_disturb_time_from", "00:00");
            String to = preferences.getUserValue(String.class, "chat_disturb_time_to", "08:00");
            return isInTimeRange(from, to);
        }
        return false;
    }

    public boolean isGroupNotificationOff(String groupId){
        // The stored set holds muted dialog ids; with no set stored, or no user preferences, every
        // dialog counts as unmuted.
        Set<String> groups = preferences.getUserValue(new TypeReference<Set<String>>() {
        }, "group_chat_notification", null);
        if (groups == null) return false;
        return groups.contains(groupId);
    }

    private void playSoundAndVibrate(Context context)
    {
        // Plays at full volume on both channels at normal rate; each vibration below lasts 200
        // milliseconds.
        if(isSoundEnabled(context))
        {
            // priority: 1, loop: 0 (no repeat)
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
        if(isVibrationEnabled(context))
        {
            final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }


    public static void cancelAll()
    {
        // Static, so it fetches its own manager instead of using the instance field; it clears
        // every notification this app has shown.
        final NotificationManager notificationManager = (NotificationManager) MainApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    private boolean isInTimeRange(String from, String to){
        // Times are expected as hours:minutes and are turned into minutes since midnight for
        // comparison with the current local time; a wrong format or a non-numeric part makes the
        // answer false.
        String[] fs = from.split(":");
        String[] ts = to.split(":");
        if (fs.length != 2 || ts.length != 2) {
            logger.error("Unsupported time format. " + from + ", " + to);
            return false;
        }
        try {
            int fh = Integer.valueOf(fs[0]);
            int fm = Integer.valueOf(fs[1]);
            int th = Integer.valueOf(ts[0]);
            int tm = Integer.valueOf(ts[1]);
            Calendar calendar = Calendar.getInstance();
            int ch = calendar.get(Calendar.HOUR_OF_DAY);
            int cm = calendar.get(Calendar.MINUTE);
            int ft = fh * 60 + fm;
            int tt = th * 60 + tm;
            int ct = ch * 60 + cm;
            // Same-day window with both ends inclusive: 00:00 to 08:00 gives 0 to 480, so 08:00 is
            // inside and 08:01 is not.
            if (ft < tt) {
                return ct >= ft && ct <= tt;
            }
            // Window that wraps past midnight: for 22:00 to 08:00 (1320, 480), 05:00 (300) and
            // 23:00 are inside and 12:00 (720) is outside; equal ends make every minute count as
            // inside.
            return ct < ft ? !(ct>tt): true;
        } catch (Exception e) {
            return false;
        }
    }
}
