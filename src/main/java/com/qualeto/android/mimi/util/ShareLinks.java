/*
 * Helpers for sharing content. They pick a random share title and template image for a circle, tag
 * links with UTM parameters, and report share actions as named events. They also shorten a link
 * through the Weibo short-URL service before handing it to a listener. The title strings and the
 * application context are loaded once when the class is first used, and each random pick draws
 * from a fresh Random.
 */
package com.qualeto.android.mimi.util;

import android.app.Activity;
import android.content.Context;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;

import java.io.File;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class ShareLinks {
    private static final Context context = MainApplication.getInstance();

    /**
     * Format strings; getCircleShareTitle passes the circle name as their single argument.
     */
    private static final String[] circleTitles = context.getResources().getStringArray(R.array.share_template_circle_title);

    public static enum ShareTemplate {
        TEMPLATE_1(R.drawable.share_template_circle_image_1),
        TEMPLATE_2(R.drawable.share_template_circle_image_2),
        TEMPLATE_3(R.drawable.share_template_circle_image_3),
        TEMPLATE_4(R.drawable.share_template_circle_image_4),
        TEMPLATE_5(R.drawable.share_template_circle_image_5),
        TEMPLATE_6(R.drawable.share_template_circle_image_6);

        private String fileName;
        private int imageResId;

        private ShareTemplate(int imageResId) {
            // Names come from the zero-based ordinal, so TEMPLATE_1 caches as
            // share_template_circle_image_0.jpg and TEMPLATE_6 as
            // share_template_circle_image_5.jpg.
            this.fileName = "share_template_circle_image_" + ordinal() + ".jpg";
            this.imageResId = imageResId;
        }

        public String getFileName() {
            return fileName;
        }

        public int getImageResId() {
            return imageResId;
        }
    }

    public static String getCircleShareTitle(Circle circle) {
        // Picks one title uniformly; an empty array makes nextInt throw.
        return String.format(circleTitles[new Random().nextInt(circleTitles.length)], circle.getName());
    }

    public static ShareTemplate randomTemplate() {
        ShareTemplate[] values = ShareTemplate.values();
        return values[new Random().nextInt(values.length)];
    }

    public static String randomTemplatePath() {
        return randomTemplateFile().getAbsolutePath();
    }

    public static File randomTemplateFile() {
        ShareTemplate template = randomTemplate();
        // The drawable is resolved through AppUtils.getResourceCacheFile under the template's file
        // name, so successive calls may return different ones of the six images.
        return AppUtils.getResourceCacheFile(context, template.getFileName(), template.getImageResId());
    }

    /**
     * Appends with '&' when the url already has a query string, otherwise with '?'. utm_campaign
     * is always source_medium, plus "_campaign" only when StringUtils.isNotEmpty(campaign) is true. For example,
     * "p?id=1" with s, m, c gives "p?id=1&utm_source=s&utm_medium=m&utm_campaign=s_m_c". No value
     * is URL-encoded.
     */
    public static String appendUtmParams(String url, String source, String medium, String campaign) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append(url.contains("?") ? "&" : "?");
        sb.append("utm_source=");
        sb.append(source);
        sb.append("&utm_medium=");
        sb.append(medium);
        sb.append("&utm_campaign=");
        sb.append(source);
        sb.append("_");
        sb.append(medium);
        if (StringUtils.isNotEmpty(campaign)) {
            sb.append("_");
            sb.append(campaign);
        }
        return sb.toString();
    }

    public static void trackShareAction(Activity activity, String eventKey, ShareAction action) {
        // Actions whose name resource id is 0 are not reported.
        if (action.nameResId() != 0) {
            EventReporter.reportNamed(eventKey, activity.getString(action.nameResId()));
        }
    }

    public static interface OnShareUrlListener {
        void onUrlReady(String url);
    }

    public static void shortenAndShare(final Activity activity, final String origin, final OnShareUrlListener listener) {
        // The activity must be a BaseMimiActivity, since its event bus is handed to the callback.
        // The callback shows a loading dialog, and the listener gets either the short URL or the
        // original one when shortening fails.
        WeiboShortUrl.shortenUrl(origin, new WeiboShortUrl.ShortUrlCallback(activity, ((BaseMimiActivity) activity).getEventBus(), origin) {
            @Override
            protected void onUrlShortened(String url) {
                listener.onUrlReady(url);
            }
        });
    }
}
