/*
 * Builds a themed alert dialog around a custom layout holding a title, an optional subtitle, an
 * optional round avatar and a text input. The constructor inflates the layout once and keeps its
 * views. setTitleAndImage fills them, show styles the buttons, and getInputText reads what the
 * user typed.
 */
package com.qualeto.android.mimi.models.share;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;

public class ShareAlertDialog extends ThemedAlertDialogBuilder {
    private LayoutInflater inflater;

    private EditText contentInput;
    private ImageView avatarView;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private TextView subTitleView;
    private TextView titleView;

    public ShareAlertDialog(Context context, DisplayMetrics displayMetrics, EventBus eventBus) {
        super(context, displayMetrics, eventBus);
        inflater = LayoutInflater.from(context);
        // Inflated with a null parent because the dialog hosts the view through setView below.
        View v = inflater.inflate(R.layout.share_alert_dialog_layout, null);
        contentInput = (EditText) v.findViewById(R.id.content);
        avatarView = (ImageView) v.findViewById(R.id.avatar);
        subTitleView = (TextView) v.findViewById(R.id.sub_title);
        titleView = (TextView) v.findViewById(R.id.title);
        // The avatar options that follow cache in memory and on disk, decode to RGB_565, and round
        // the corners with a radius equal to the avatar size dimension.
        setView(v);
        // 头像图片的显示选项
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size)))
                .build();
    }

    /**
     * title is a string resource id. A null subtitle or avatar URL hides that view. Nothing here
     * makes a hidden view visible again, so a later call with a value leaves it hidden.
     */
    public void setTitleAndImage(int title, String subTitle, String avatarUrl) {
        titleView.setText(title);
        if (subTitle == null) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setText(subTitle);
        }
        if (avatarUrl == null) {
            avatarView.setVisibility(View.GONE);
        } else {
            // The image loader loads the avatar asynchronously, using the rounded, cached options.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(avatarUrl, avatarView, imageOptions);
        }
    }

    @Override
    public AlertDialog show() {
        // The buttons exist only once the dialog is shown, so their backgrounds are set after
        // super.show(). A button that was never configured comes back null and is skipped.
        AlertDialog dialog = super.show();
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setBackgroundResource(R.drawable.alert_btn_bg);
        }
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setBackgroundResource(R.drawable.alert_btn_bg);
        }
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setBackgroundResource(R.drawable.alert_btn_bg);
        }
        return dialog;
    }

    /**
     * Reads the text at call time; the result may be empty.
     */
    public String getInputText() {
        return contentInput.getText().toString();
    }
}
