/*
 * Decides whether and how to alert the user about new messages, reading every switch from
 * PreferencesHelper at call time. Background chat messages go through notifyChatOnBackground,
 * which checks the per-chat block set and quiet hours and then posts a system notification through
 * the private notify. notifyCommon posts a notification without sound or vibration and skips those
 * checks. In the foreground, notifyChatOnForeground posts nothing and instead plays the preloaded
 * SoundPool clip and vibrates directly. The switch enable_push_notify_settings, on by default,
 * gates both paths.
 */
package com.qualeto.android.controller;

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
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.util.Calendar;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationHelper
{
    @Inject
    private NotificationManager notificationManager;

    private static Logger logger = LoggerFactory.getLogger(NotificationHelper.class);

    @Inject
    private PreferencesHelper prefHelper;

    /**
     * Created once in the constructor and kept for the singleton's lifetime; soundId is the handle
     * from load that play needs.
     */
    private SoundPool soundPool;
    private int soundId;

    @Inject
    public NotificationHelper(Context context)
    {
        // At most four clips play at once, on the notification audio stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0);
        soundId = soundPool.load(context, R.raw.chat_new_msg, 1);
    }

    /**
     * Passes defaults of 0, so there is no default sound or vibration. Only the master switch in
     * notify applies, not the block set or quiet hours.
     */
    public void notifyCommon(Context context, Intent notifyIntent, String message, int notificationId)
    {
        notify(context, notifyIntent, message, notificationId, 0);
    }

    /**
     * The alert is dropped when the chat is blocked or the clock is inside quiet hours. Otherwise
     * the sound and vibration flags come from getDefaults.
     */
    public void notifyChatOnBackground(Context context, Intent notifyIntent, String message, int notificationId, String chatId)
    {
        if (!isChatBlocked(chatId) && !inNoDisturbedTimeRange(context))
        {
            notify(context, notifyIntent, message, notificationId, getDefaults(context, chatId));
        }
    }

    /**
     * Nothing reaches the notification shade here. The user only hears or feels the alert, under
     * the same switch, block and quiet-hour checks as the background path.
     */
    public void notifyChatOnForeground(Context context, String chatId)
    {
        if (prefHelper.getPrivate(boolean.class, "enable_push_notify_settings", true))
        {
            if (!isChatBlocked(chatId) && !inNoDisturbedTimeRange(context))
            {
                playSoundAndVibration(context);
            }
        }
    }

    private void notify(Context context, Intent notifyIntent, String message, int notificationId, int defaults)
    {
        // Reads true when the key has never been written.
        if (prefHelper.getPrivate(boolean.class, "enable_push_notify_settings", true))
        {
            NotificationCompat.Builder mBuilder = getCommonNotificationBuilder(context, notifyIntent, message);
            mBuilder.setDefaults(defaults);
            // Because the request code is the notification id, reposting under the same id updates
            // that intent's extras and replaces the visible notification.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, notificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            try
            {
                // Some system builds throw a SecurityException here; the known cases are only logged.
                notificationManager.notify(notificationId, mBuilder.build());
            }
            catch (SecurityException e)
            {
                String msg = e.getMessage();
                if (StringUtils.contains(msg, "does not have android.permission.UPDATE_APP_OPS_STATS") || StringUtils.contains(msg, "Binder invocation to an incorrect interface"))
                {
                    logger.error("Fail to create notification. Exception: " + msg);
                }
                else
                {
                    // A SecurityException with any other message still reaches the caller.
                    throw e;
                }
            }
        }
    }

    /**
     * Builds the mask for setDefaults. With the stored defaults (sound false, vibration true) and
     * an unblocked chat, it returns DEFAULT_VIBRATE alone; a blocked chat gives 0.
     */
    private int getDefaults(Context context, String chatId)
    {
        int defaults = 0;
        if (isChatSoundEnabled(context) && !isChatBlocked(chatId))
        {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (isChatVibrationEnabled(context) && !isChatBlocked(chatId))
        {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        return defaults;
    }

    private NotificationCompat.Builder getCommonNotificationBuilder(Context context, Intent notifyIntent, String message)
    {
        // Request code 0 with FLAG_UPDATE_CURRENT: intents that differ only in extras share one
        // PendingIntent; notify() replaces it with one keyed by the notification id.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.app_name))
                .setContentText(message).setWhen(System.currentTimeMillis()).setTicker(message).setAutoCancel(true).setContentIntent(resultPendingIntent);
    }

    private boolean isChatSoundEnabled(Context context)
    {
        return prefHelper.getPrivate(boolean.class, "chat_sound_settings", false);
    }

    private boolean isChatVibrationEnabled(Context context)
    {
        return prefHelper.getPrivate(boolean.class, "chat_vibration_settings", true);
    }

    /**
     * Returns false unless chat_disturb_settings is on; the window then falls back to 00:00
     * through 08:00 if no times were saved.
     */
    private boolean inNoDisturbedTimeRange(Context context)
    {
        boolean inTimeRange = false;
        if (prefHelper.getPrivate(boolean.class, "chat_disturb_settings", false))
        {
            String disturbFrom = prefHelper.getPrivate(String.class, "chat_disturb_time_from", "00:00");
            String disturbTo = prefHelper.getPrivate(String.class, "chat_disturb_time_to", "08:00");
            inTimeRange = inTimeRange(disturbFrom, disturbTo);
        }
        return inTimeRange;
    }

    private boolean isChatBlocked(String chatId)
    {
        // The anonymous TypeReference subclass keeps the full Set<String> type so the stored value
        // is read back as a typed set.
        Set<String> blockGroupChatIds = prefHelper.getPrivate(new TypeReference<Set<String>>()
        {
        }, "group_chat_notification", null);
        // No stored set means no chat is blocked.
        return blockGroupChatIds == null ? false : blockGroupChatIds.contains(chatId);
    }

    private void playSoundAndVibration(Context context)
    {
        if (isChatSoundEnabled(context))
        {
            // Full volume on both channels, priority 1, no loop and normal rate.
            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
        if (isChatVibrationEnabled(context))
        {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A fixed 200 ms buzz, separate from the system pattern used by background
            // notifications.
            vibrator.vibrate(200);
        }
    }

    /**
     * Converts both times and the current local time to minutes since midnight and compares them,
     * with both ends inclusive. A string without exactly one colon is logged and gives false, and
     * so does a non-numeric part, whose parse exception is swallowed.
     */
    private boolean inTimeRange(String startTimeStr, String endTimeStr)
    {
        boolean inRange = false;
        String[] startTime = startTimeStr.split(":");
        String[] endTime = endTimeStr.split(":");
        if ((startTime.length == 2) && (endTime.length == 2))
        {
            try
            {
                int startHour = Integer.valueOf(startTime[0]);
                int startMinute = Integer.valueOf(startTime[1]);
                int endHour = Integer.valueOf(endTime[0]);
                int endMinute = Integer.valueOf(endTime[1]);
                Calendar calendar = Calendar.getInstance();
                int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
                int nowMinute = calendar.get(Calendar.MINUTE);
                // For 22:30 to 07:00, start is 1350 and end is 420, so the wrapping branch runs:
                // 23:00 (1380) is inside and 12:00 (720) is not.
                int start = startHour * 60 + startMinute;
                int end = endHour * 60 + endMinute;
                int now = nowHour * 60 + nowMinute;
                // When start equals end, the else branch makes the whole day quiet, since every
                // minute is at least or at most that value.
                if (start < end)
                {
                    inRange = (now >= start) && (now <= end);
                }
                else
                {
                    // The range wraps past midnight.
                    inRange = (now >= start) || (now <= end);
                }
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            logger.error("Unsupported time format. " + startTimeStr + ", " + endTimeStr);
        }
        return inRange;
    }
}
