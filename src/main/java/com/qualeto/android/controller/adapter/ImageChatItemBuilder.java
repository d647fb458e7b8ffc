/*
 * Renders image chat messages with rounded corners, sizing each view from the picture's
 * dimensions. getChatItemView inflates the row and attaches its holder, and display then fills it.
 * When the message has no url yet, display shows the local file by path; otherwise it shows the
 * remote thumbnail. In both cases resizeImageMessageView clamps the view between a minimum and a
 * maximum side while keeping the aspect ratio where it can. For the user's own unsent or failed
 * images, a curtain view is shown along with the status indicators.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgImg;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

import org.apache.commons.lang.StringUtils;

public class ImageChatItemBuilder extends BaseChatItemBuilder {
    private int minImageSize;
    private int maxImageSize;
    private int cornerSize;
    private DisplayImageOptions displayImageOptions;

    public ImageChatItemBuilder(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);

        Resources res = context.getResources();
        minImageSize = res.getDimensionPixelOffset(R.dimen.chat_detail_item_image_message_min_size);
        maxImageSize = res.getDimensionPixelOffset(R.dimen.chat_detail_item_image_message_max_size);
        cornerSize = res.getDimensionPixelOffset(R.dimen.image_message_corner_size);

        // considerExifParams lets the loader rotate the bitmap by its EXIF data, which matches the
        // swapped size that getImageOptions reports.
        displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer((new RoundedBitmapDisplayer(cornerSize))).build();
    }

    @Override
    public View getChatItemView(ChatMessage message) {
        View convertView = inflater.inflate(R.layout.older_chat_item_image, null);
        ImageChatItemViewHolder vholder = new ImageChatItemViewHolder(convertView);
        convertView.setTag(R.id.holder_tag, vholder);
        return convertView;
    }

    @Override
    public void display(View convertView, ChatMessage chatMessage, ChatItemStatusViewHolder chatItemStatusViewHolder) {
        ImageChatItemViewHolder vholder = (ImageChatItemViewHolder) convertView.getTag(R.id.holder_tag);
        ChatMsgImg imageMessage = (ChatMsgImg) chatMessage.getChatMsgItem();

        ImageView imageView = vholder.imageView;

        int status = chatMessage.getStatus();

        // Only own messages store the message on the failed view, which is the only case where
        // that view can become visible.
        if(chatMessage.isFromLoginUser()) {
        chatItemStatusViewHolder.failedView.setTag(R.id.chat_message_tag, chatMessage);
        }
        Utils.setVisibility(chatItemStatusViewHolder.failedView,
                (chatMessage.isFromLoginUser() && status == ChatMessage.STATUS_FAILED) ?  View.VISIBLE : View.GONE);
        Utils.setVisibility(chatItemStatusViewHolder.loadingView,
                (chatMessage.isFromLoginUser() && status == ChatMessage.STATUS_SENDING) ?  View.VISIBLE : View.GONE);
        // The curtain covers own images while they are sending or failed. It is hidden for other
        // users' messages and for own messages in normal status.
        Utils.setVisibility(vholder.curtainView,
                (!chatMessage.isFromLoginUser() || status == ChatMessage.STATUS_NORMAL)?  View.GONE : View.VISIBLE);


        // An empty url means the image exists only locally, so its size comes from the file
        // itself, read without decoding pixels.
        if (StringUtils.isEmpty(imageMessage.getUrl())) {
            // Clearing first stops a recycled view from briefly showing the previous image while
            // the loader fetches the file.
            imageView.setImageDrawable(null);

            String filePath = imageMessage.getLocalPath();
            String fileUri = Utils.getFileUriFromPath(filePath);

            BitmapFactory.Options options = getImageOptions(filePath,imageMessage.getImageExifOrientation());
            resizeImageMessageView(imageView, options.outWidth, options.outHeight);
            // The curtain is resized only when it will be visible, and only in this local-file
            // branch.
            if(status != ChatMessage.STATUS_NORMAL) {
                resizeImageMessageView(vholder.curtainView, options.outWidth, options.outHeight);
            }
            ImageLoader.getInstance().displayImage(fileUri, imageView, displayImageOptions);

        } else {
            // Remote images use the width and height stored with the message.
            resizeImageMessageView(imageView, imageMessage.getWidth(), imageMessage.getHeight());
            ImageLoader.getInstance().displayImage(imageMessage.getThumbUrl(), imageView, displayImageOptions);
        }
        // The plain tag holds the message, while the holder stays under R.id.holder_tag.
        convertView.setTag(chatMessage);
    }

    /**
     * With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates no
     * bitmap. The returned options are then used purely as a width and height pair.
     */
    private BitmapFactory.Options getImageOptions(String filePath, int imageExifOrientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // EXIF orientations 6 and 8 are 90-degree rotations, so width and height are swapped
        boolean rotate = imageExifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || imageExifOrientation == ExifInterface.ORIENTATION_ROTATE_270;

        if (rotate) {
            int temp = options.outHeight;
            options.outHeight = options.outWidth;
            options.outWidth = temp;
        }
        return options;
    }

    /**
     * Fits the longer side into the min to max range and scales the shorter side by the same
     * ratio, never below the minimum. With min 100 and max 400, an 800x600 image gets width 400
     * and height 400*600/800 = 300. An 800x100 image gets width 400 and height max(100, 50) = 100,
     * so very long images lose their ratio. Equal sides, including 0x0, take the square branch,
     * which never divides.
     */
    private void resizeImageMessageView(ImageView imageMessageView, int width, int height) {
        ViewGroup.LayoutParams params = imageMessageView.getLayoutParams();

        if (width > height) {
            params.width = Math.max(minImageSize, Math.min(width, maxImageSize));
            // Multiplying before dividing keeps precision in integer arithmetic.
            params.height = Math.max(minImageSize, params.width * height / width);
        } else if (height > width) {
            params.height = Math.max(minImageSize, Math.min(height, maxImageSize));
            params.width = Math.max(minImageSize, params.height * width / height);
        } else {
            params.height = params.width = Math.max(minImageSize, Math.min(width, maxImageSize));
        }
        imageMessageView.setLayoutParams(params);
    }

    private class ImageChatItemViewHolder {
        private ImageView imageView;
        private ImageView curtainView;

        ImageChatItemViewHolder(View convertView) {
            imageView = (ImageView) convertView.findViewById(R.id.image);
            curtainView = (ImageView) convertView.findViewById(R.id.curtain);
        }
    }
}
