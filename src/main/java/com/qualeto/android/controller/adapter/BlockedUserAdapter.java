/*
 * Turns a flat list of Secret objects into rows that each bind two consecutive entries, so row n
 * shows list indices 2n and 2n+1. getView inflates or reuses a row, takes the pair from getItem
 * and passes each half to displayBlockedUserItem. That method fills a SecretViewHolder and starts
 * an asynchronous load through ImageLoader, whose callbacks toggle the loading and reload views.
 * All methods read the one users list; setUsers replaces it, while updateUser and remove change it
 * in place and refresh the view.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户Secret汇总的adapter。
 * <p>每一行左右各展示一个secret，行高为屏幕宽度的一半；
 * secret数量为单数时，最后一行的右侧位置不可见。
 */
public class BlockedUserAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int screenHalfWidth;
    /**
     * Holds the very list passed to setUsers, so remove also changes the caller's list.
     */
    private List<Secret> users;

    public BlockedUserAdapter(Context context, int screenWidth) {
        // Integer division drops an odd pixel, e.g. a width of 1081 gives 540.
        this.screenHalfWidth = screenWidth / 2;
        this.inflater = LayoutInflater.from(context);
        this.users = new ArrayList<Secret>();
    }

    public void setUsers(List<Secret> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Rounds the half up: 5 secrets give 2 + 1 = 3 rows, and an empty list gives 0.
        return users.size() / 2 + users.size() % 2;
    }

    @Override
    public Secret[] getItem(int position) {
        int posLeft = position * 2;
        int posRight = posLeft + 1;
        Secret[] userPair = new Secret[2];
        userPair[0] = users.get(posLeft);
        // On the last row of an odd list posRight equals the size, e.g. size 5 and position 2 give
        // indices 4 and 5, so the right slot is null and later hidden.
        userPair[1] = users.size() == posRight ? null : users.get(posRight);
        return userPair;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.blocked_user_list_item, parent, false);
            // The height is set only when a row is first inflated; recycled rows keep it.
            convertView.getLayoutParams().height = screenHalfWidth;
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A reused row still shows its previous pair, so every view is reset below.
            holder = ((ViewHolder) convertView.getTag());
        }

        Secret[] userPair = getItem(position);
        displayBlockedUserItem(holder.leftViewHolder, userPair[0]);
        displayBlockedUserItem(holder.rightViewHolder, userPair[1]);
        return convertView;
    }

    private void displayBlockedUserItem(final SecretViewHolder holder, Secret user) {
        if (null == user) {
            // INVISIBLE, unlike GONE, keeps the empty half's space in the layout.
            holder.container.setVisibility(View.INVISIBLE);
            return;
        }

        holder.container.setVisibility(View.VISIBLE);
        // The tag is rewritten on each bind so it follows the recycled view to its current Secret.
        holder.container.setTag(user);
        holder.contentView.setText(user.getContent());
        Utils.setVisibility(holder.coverView, user.isBlocked() ? View.VISIBLE : View.GONE);
        final String url = user.getImageUrl();
        displayImage(url, holder);
        // A default template URL gets black text and the grey more icon; any other gets white text
        // and the normal icon.
        boolean defaultTemplate = Utils.isDefaultSecretTemplate(url);
        holder.contentView.setTextColor(defaultTemplate ? Color.BLACK : Color.WHITE);
        holder.moreView.setImageResource(defaultTemplate ? R.drawable.ic_card_more_grey : R.drawable.ic_card_more);
    }

    private void displayImage(final String url, final SecretViewHolder vHolder) {
        // Start and cancel callbacks do nothing, so a cancelled load leaves the indicators as they
        // were.
        ImageLoader.getInstance().displayImage(url, vHolder.imageView, null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Utils.setVisibility(vHolder.reloadView, View.VISIBLE);
                // A click hides the button and calls displayImage again with the same URL and
                // holder, which registers fresh listeners for the retry.
                vHolder.reloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.setVisibility(vHolder.reloadView, View.GONE);
                        displayImage(url, vHolder);
                    }
                });
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Both indicators are cleared only on success; a failure leaves the loading view
                // as it was.
                Utils.setVisibility(vHolder.reloadView, View.GONE);
                Utils.setVisibility(vHolder.loadingView, View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // The loading view appears only once progress is reported, not when loading
                // starts.
                Utils.setVisibility(vHolder.loadingView, View.VISIBLE);

            }
        });
    }

    public boolean updateUser(Secret target) {
        for (Secret user : users) {
            // Matches by id with equals, so each listed Secret needs a non-null id; only the first
            // match is changed.
            if (user.getId().equals(target.getId())) {
                // Only these counters and flags are copied; content and image URL stay as they
                // were.
                user.setCommentCounts(target.getCommentCounts());
                user.setLikedCounts(target.getLikedCounts());
                user.setLikedByCurUser(target.isLikedByCurUser());
                user.setSubscribed(target.isSubscribed());
                user.setBlocked(target.isBlocked());
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    public boolean remove(Secret target) {
        for (Secret user : users) {
            if (user.getId().equals(target.getId())) {
                // Removing inside the for-each is possible only because the method returns at once
                // and the loop never advances again.
                users.remove(user);
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Secret> getUsers() {
        return users;
    }

    private static final class ViewHolder {
        private SecretViewHolder leftViewHolder;
        private SecretViewHolder rightViewHolder;

        private ViewHolder(View convertView) {
            // Both halves live inside one row layout and are found by their ids.
            leftViewHolder = new SecretViewHolder(convertView.findViewById(R.id.left_secret));
            rightViewHolder = new SecretViewHolder(convertView.findViewById(R.id.right_secret));
        }
    }

    private static final class SecretViewHolder {
        private View container;
        private ImageView imageView;
        private View loadingView;
        private ImageView reloadView;
        private TextView contentView;
        private View coverView;
        private ImageView moreView;

        private SecretViewHolder(View view) {
            this.container = view;
            this.imageView = (ImageView) container.findViewById(R.id.image);
            this.contentView = (TextView) container.findViewById(R.id.secret_content_text);
            this.moreView = (ImageView) container.findViewById(R.id.more);
            this.coverView = container.findViewById(R.id.cover);
            this.loadingView = container.findViewById(R.id.loading);
            this.reloadView = (ImageView) container.findViewById(R.id.reload);

        }
    }

}
