/*
 * Base for chat rows whose body is a share card with a title, text and image. createContentView
 * reuses a view tagged with a ShareHolder, or inflates the share layout. It then passes the
 * message, view and holder to bindShare, which subclasses implement to fill the card.
 * shareImageOptions gives those subclasses cached RGB_565 image loading with corners rounded by a
 * dimension resource.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;

public abstract class ChatShareItem extends ChatItemBase
{
    private LayoutInflater inflater2;
    protected DisplayImageOptions shareImageOptions;

    public ChatShareItem(Context context, DisplayMetrics metrics)
    {
        super(context, metrics);
        inflater2 = LayoutInflater.from(context);
        shareImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(
                        context.getResources().getDimensionPixelSize(R.dimen.chat_item_share_image_corner_radius)))
                .build();
    }

    @Override
    public View createContentView(ChatMessage message, View convertView, ViewGroup parent)
    {
        // Any view lacking a ShareHolder under holder_tag is replaced by a fresh share layout,
        // including the null one on a row's first render.
        if (convertView == null || !(convertView.getTag(R.id.holder_tag) instanceof ShareHolder))
        {
            convertView = inflater2.inflate(R.layout.chat_item_share, parent, false);
            convertView.setTag(R.id.holder_tag, new ShareHolder(convertView));
        }
        bindShare(message, convertView, (ShareHolder) convertView.getTag(R.id.holder_tag));
        return convertView;
    }

    /**
     * Called on every bind, including for recycled views. Each field an implementation leaves
     * unset keeps what the previous message put there.
     */
    protected abstract void bindShare(ChatMessage message, View view, ShareHolder shareHolder);

    protected static class ShareHolder
    {
        protected TextView titleView;
        protected TextView contentView;
        protected ImageView imageView;

        ShareHolder(View root)
        {
            this.titleView = (TextView) root.findViewById(R.id.title);
            this.contentView = (TextView) root.findViewById(R.id.content);
            this.imageView = (ImageView) root.findViewById(R.id.image);
        }
    }
}
