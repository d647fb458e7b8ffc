/*
 * Shows notifications two per row as cards, each with the secret's content, its image and the
 * counts of new likes and comments. setNotifications first removes entries whose secret is not
 * subscribed. getCount and getItem then pair what remains: row n holds items 2n and 2n+1, with a
 * null right slot when the total is odd. getView sizes each new row's height to half the screen
 * width and fills both slots. Image loading shows a reload button on failure, and clicking it
 * restarts the load.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.Notification;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationAdapter extends BaseAdapter
{
    /**
     * Prefix placed before a formatted count on the like and comment labels.
     */
    private static final String PLUS = "+";

    /**
     * Used as the row height and passed as the target width for image loading.
     */
    private int screenHalfWidth;

    private LayoutInflater inflater;

    private List<Notification> notifications;

    private int defaultTemplateInfoItemTextColor;

    public NotificationAdapter(Context context, int screenWidth)
    {
        inflater = LayoutInflater.from(context);
        notifications = new ArrayList<Notification>();
        // Integer division, so a width of 1081 gives 540.
        screenHalfWidth = screenWidth / 2;
        defaultTemplateInfoItemTextColor = context.getResources().getColor(R.color.default_template_info_item_text_color);
    }

    public void setNotifications(List<Notification> notifications)
    {
        // filterNotifications edits the passed list in place and returns it, so the caller's list
        // also loses the unsubscribed entries.
        this.notifications = filterNotifications(notifications);
        notifyDataSetChanged();
    }

    /**
     * Returns at the first unread notification; an empty list gives false.
     */
    public boolean hasUnread()
    {
        for (Notification notification : notifications)
        {
            if (notification.isRead() == false)
            {
                return true;
            }
        }
        return false;
    }

    public List<Notification> getNotifications()
    {
        return notifications;
    }

    @Override
    public int getCount()
    {
        // Ceiling of size/2: 5 items give 2 + 1 = 3 rows, 4 items give 2, and 0 items give 0.
        return (notifications.size() / 2) + (notifications.size() % 2);
    }

    @Override
    public Notification[] getItem(final int position)
    {
        Notification[] notificationPair = new Notification[2];
        // With 5 items, position 2 gives left index 4 and right index 5; 5 equals the size, so the
        // right slot is null.
        int posLeft = position * 2;
        int posRight = posLeft + 1;
        notificationPair[0] = notifications.get(posLeft);
        notificationPair[1] = notifications.size() == posRight ? null : notifications.get(posRight);
        return notificationPair;
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View ret = convertView;
        ViewHolder vHolder = null;

        if (ret == null)
        {
            ret = inflater.inflate(R.layout.notification_list_item, parent, false);
            // The height is set only when a row is inflated; recycled rows keep it.
            ret.getLayoutParams().height = screenHalfWidth;
            vHolder = new ViewHolder(ret);
            // This adapter stores its holder in the view's plain tag, not a keyed one.
            ret.setTag(vHolder);
        }
        else
        {
            vHolder = (ViewHolder) ret.getTag();
        }

        Notification[] notificationPair = getItem(position);

        displayNotificationItem(vHolder.leftViewHolder, notificationPair[0]);
        displayNotificationItem(vHolder.rightViewHolder, notificationPair[1]);

        return ret;
    }

    private void displayNotificationItem(final NotificationViewHolder vHolder, final Notification notification)
    {
        if (notification == null)
        {
            // INVISIBLE rather than GONE keeps the empty right slot taking up its space in the
            // row.
            vHolder.container.setVisibility(View.INVISIBLE);
        }
        else
        {
            vHolder.container.setVisibility(View.VISIBLE);
            // The card and its "more" button both carry the notification, and are retagged each
            // time because holders are recycled.
            vHolder.container.setTag(notification);

            vHolder.content.setText(notification.getSecret().getContent());

            // The cover is shown only over cards that are already read.
            Utils.setVisibility(vHolder.cover, notification.isRead() ? View.VISIBLE : View.GONE);

            int numAboutComment = notification.getNumAboutComment();
            // The badge is hidden when the count is zero or the card is read; an unread card with
            // 3 comments shows PLUS followed by Utils.getFormattedNum(3).
            if (numAboutComment == 0 || notification.isRead())
            {
                Utils.setVisibility(vHolder.numNewComment, View.GONE);
            }
            else
            {
                Utils.setVisibility(vHolder.numNewComment, View.VISIBLE);
                vHolder.numNewComment.setText(PLUS + Utils.getFormattedNum(numAboutComment));
            }

            int numAboutLike = notification.getNumAboutLike();
            if (numAboutLike == 0 || notification.isRead())
            {
                Utils.setVisibility(vHolder.numNewLike, View.GONE);
            }
            else
            {
                Utils.setVisibility(vHolder.numNewLike, View.VISIBLE);
                vHolder.numNewLike.setText(PLUS + Utils.getFormattedNum(numAboutLike));
            }

            String imageUrl = notification.getSecret().getImageUrl();

            displayImage(imageUrl, vHolder, screenHalfWidth);

            // A default template gets grey icons, the default info-text color and black content;
            // any other image gets coloured icons and white text.
            boolean isDefaultTemplate = Utils.isDefaultSecretTemplate(imageUrl);

            vHolder.numNewLike.setCompoundDrawablesWithIntrinsicBounds(
                    !isDefaultTemplate ? R.drawable.ic_card_like : R.drawable.ic_card_like_grey, 0, 0, 0);
            int infoItemTextColor = isDefaultTemplate ? defaultTemplateInfoItemTextColor : Color.WHITE;
            vHolder.numNewLike.setTextColor(infoItemTextColor);
            vHolder.numNewComment.setCompoundDrawablesWithIntrinsicBounds(
                    !isDefaultTemplate ? R.drawable.ic_card_comment : R.drawable.ic_card_comment_grey, 0, 0, 0);
            vHolder.numNewComment.setTextColor(infoItemTextColor);

            vHolder.content.setTextColor(!isDefaultTemplate ? Color.WHITE : Color.BLACK);
            vHolder.more.setImageResource(!isDefaultTemplate ? R.drawable.ic_card_more : R.drawable.ic_card_more_grey);
            vHolder.more.setTag(notification);
        }
    }

    private void displayImage(final String url, final NotificationViewHolder vHolder, final int targetWidth)
    {
        // Hides any reload button left from an earlier failure on this recycled holder before the
        // new load starts.
        Utils.setVisibility(vHolder.reload, View.GONE);
        ImageLoader.getInstance().displayImage(url, vHolder.image, null, new ImageLoadingListener()
        {

            @Override
            public void onLoadingStarted(String imageUri, View view)
            {

            }

            @Override
            public void onLoadingFailed(final String imageUri, View view, FailReason failReason)
            {
                // Each failure installs a fresh click listener; clicking hides the button and
                // calls displayImage again with the same URI and holder.
                Utils.setVisibility(vHolder.reload, View.VISIBLE);
                vHolder.reload.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Utils.setVisibility(vHolder.reload, View.GONE);
                        displayImage(imageUri, vHolder, targetWidth);
                    }
                });
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                // Success hides both the reload button and the loading indicator.
                Utils.setVisibility(vHolder.reload, View.GONE);
                Utils.setVisibility(vHolder.loading, View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {

            }
        }, new ImageLoadingProgressListener()
        {

            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total)
            {
                // The indicator stays INVISIBLE while no bytes have arrived and becomes VISIBLE
                // from the first progress step onward.
                Utils.setVisibility(vHolder.loading, current == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }


    private List<Notification> filterNotifications(List<Notification> notifications)
    {
        // Removes through the iterator so the loop can delete entries without a
        // ConcurrentModificationException; the list must support remove().
        for (Iterator<Notification> it = notifications.iterator(); it.hasNext();)
        {
            Notification n = it.next();
            if(!n.getSecret().isSubscribed()) it.remove();
        }
        return notifications;
    }

    private static final class ViewHolder
    {
        /**
         * The two card slots come from the row's left_notification and right_notification views.
         */
        private NotificationViewHolder leftViewHolder;
        private NotificationViewHolder rightViewHolder;

        private ViewHolder(View view)
        {
            leftViewHolder = new NotificationViewHolder(view.findViewById(R.id.left_notification));
            rightViewHolder = new NotificationViewHolder(view.findViewById(R.id.right_notification));
        }
    }

    private static final class NotificationViewHolder
    {
        private RelativeLayout container;
        private ImageView image;
        private TextView numNewLike;
        private TextView numNewComment;
        private TextView content;
        private ImageView more;
        private View cover;
        private View loading;
        private ImageView reload;

        private NotificationViewHolder(View view)
        {
            // The slot view itself is the card's RelativeLayout; the loading and reload views are
            // looked up inside it.
            container = (RelativeLayout) view;
            image = (ImageView) view.findViewById(R.id.image);
            numNewLike = (TextView) view.findViewById(R.id.num_new_like);
            numNewComment = (TextView) view.findViewById(R.id.num_new_comment);
            content = (TextView) view.findViewById(R.id.secret_content_text);
            more = (ImageView) view.findViewById(R.id.more);
            cover = view.findViewById(R.id.cover);
            loading = container.findViewById(R.id.loading);
            reload = (ImageView) container.findViewById(R.id.reload);
        }
    }
}
