/*
 * Renders the body of an image chat message inside the frame that ChatItemBase builds.
 * createContentView reuses a view tagged with an ImageHolder, or inflates one. It shows a curtain
 * over the sender's own images while they are not in normal status, sizes the container between
 * fixed minimum and maximum dimensions, and hands the picture to the shared ImageLoader. An image
 * with no remote URL yet is loaded from its local file, with its size read from the file header
 * and swapped for EXIF rotation. Otherwise the server's width, height and thumbnail URL are used.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgImgBase;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ImageSizeUtils;

public class ChatImageItem extends ChatItemBase
{
    private int imageMinHeight;
    private int imageMaxHeight;
    private int imageMinWidth;
    private int imageMaxWidth;
    private int imageCornerSize;

    private DisplayImageOptions imageOptions;

    public ChatImageItem(Context context, DisplayMetrics metrics)
    {
        super(context, metrics);
        Resources resources = context.getResources();
        this.imageMinHeight = resources.getDimensionPixelOffset(R.dimen.chat_detail_item_image_message_min_height);
        this.imageMaxHeight = resources.getDimensionPixelOffset(R.dimen.chat_detail_item_image_message_max_height);
        this.imageMinWidth = resources.getDimensionPixelOffset(R.dimen.chat_detail_item_image_message_min_width);
        this.imageMaxWidth = resources.getDimensionPixelOffset(R.dimen.chat_detail_item_image_message_max_width);
        imageCornerSize = resources.getDimensionPixelOffset(R.dimen.image_message_corner_size);
        // Images are cached in memory and on disk and follow EXIF orientation. They decode as
        // RGB_565 (two bytes per pixel, no alpha) and are drawn with corners rounded by
        // imageCornerSize pixels.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(imageCornerSize)).build();
    }

    @Override
    public View createContentView(ChatMessage message, View convertView, ViewGroup parent)
    {
        // The holder tag identifies a view this class built. A recycled view from another message
        // type fails the check, and a new one is inflated.
        if (convertView == null || !(convertView.getTag(R.id.holder_tag) instanceof ImageHolder))
        {
            convertView = inflater.inflate(R.layout.chat_item_image, parent, false);
            convertView.setTag(R.id.holder_tag, new ImageHolder(convertView));
        }
        ImageHolder imageHolder = (ImageHolder) convertView.getTag(R.id.holder_tag);

        ChatMsgImgBase imageItem = (ChatMsgImgBase) message.getChatMsgItem();
        ImageView imageView = imageHolder.imageView;

        int status = message.getStatus();
        // The curtain appears only on messages sent by the login user whose status differs from
        // STATUS_NORMAL.
        AppUtils.setVisibilityIfChanged(imageHolder.curtainView, message.isFromLoginUser() && status != ChatMessage.STATUS_NORMAL ? View.VISIBLE
                : View.GONE);

        if (org.apache.commons.lang.StringUtils.isEmpty(imageItem.getUrl()))
        //no url yet, load from the local path
        {
            // Clears any bitmap left from the message this recycled view last showed, so it is not
            // seen while the local file loads.
            imageView.setImageDrawable(null);
            String localPath = imageItem.getLocalPath();
            String uri = AppUtils.toFileUri(localPath);
            int exifOrientation = imageItem.getImageExifOrientation();
            final BitmapFactory.Options imageSize = readImageSize(localPath, exifOrientation);
            // The container is sized before the load starts, so the row already has its final size
            // when the bitmap arrives.
            ImageSizeUtils.resize(imageHolder.container, imageSize.outWidth, imageSize.outHeight, imageMaxWidth, imageMaxHeight, imageMinWidth,
                    imageMinHeight);
            ImageLoader.getInstance().displayImage(uri, imageView, imageOptions);
        }
        else
        {
            ImageSizeUtils.resize(imageHolder.container, imageItem.getWidth(), imageItem.getHeight(), imageMaxWidth, imageMaxHeight, imageMinWidth,
                    imageMinHeight);
            ImageLoader.getInstance().displayImage(imageItem.getThumbUrl(), imageView, imageOptions);
        }

        // The plain tag holds the message, while the holder stays under the R.id.holder_tag key,
        // so neither overwrites the other.
        convertView.setTag(message);
        return convertView;
    }

    /**
     * Reads only the image bounds: with inJustDecodeBounds set, decodeFile fills outWidth and
     * outHeight without allocating pixels. For a 90 or 270 degree EXIF rotation the two are
     * swapped. For example, a 4000x3000 file marked ROTATE_90 reports 3000 wide by 4000 high,
     * matching how it is displayed.
     */
    private BitmapFactory.Options readImageSize(String localPath, int exifOrientation)
    {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, option);

        boolean needReverse = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270;
        if (needReverse)
        {
            int temp = option.outHeight;
            option.outHeight = option.outWidth;
            option.outWidth = temp;
        }

        return option;
    }

    /**
     * Caches the image row's child views so that a recycled view skips the findViewById lookups.
     */
    protected class ImageHolder
    {
        private View container;
        protected ImageView imageView;
        private ImageView curtainView;
        protected TextView readTipsView;

        ImageHolder(View root)
        {
            this.container = root.findViewById(R.id.container);
            this.imageView = (ImageView) root.findViewById(R.id.image);
            this.curtainView = (ImageView) root.findViewById(R.id.curtain);
            readTipsView = (TextView) root.findViewById(R.id.read_tips);
        }
    }
}
