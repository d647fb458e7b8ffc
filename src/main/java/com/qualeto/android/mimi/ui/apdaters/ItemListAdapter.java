/*
 * Generic list adapter that inflates the subclass's row layout and binds each row through an
 * ItemHolder. getView creates a holder for a new row and stores it as the row's tag. It routes the
 * row's clicks and long clicks to the optional listeners, while recycled rows reuse their tagged
 * holder. The holder fills the text, subtitle and image from four abstract accessors. It also
 * stores the bound item on the root layout under R.id.item_tag, so listeners can read the item
 * from the clicked view.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.OnViewClickListener;
import com.qualeto.android.mimi.ui.OnViewLongClickListener;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListAdapter<E> extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    protected LayoutInflater inflater;

    protected OnViewClickListener clickListener;

    protected OnViewLongClickListener longClickListener;

    /**
     * Replaced whole by setItems; it must be non-null, because getCount calls size on it.
     */
    protected List<E> items;

    public ItemListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<E>();
    }

    protected abstract int getLayoutResId();

    protected abstract ItemHolder<E> createHolder(int position, View convertView);

    public void setItems(List<E> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<E> getItems() {
        return items;
    }

    public void setOnItemClickListener(OnViewClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnViewLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder<E> holder;
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutResId(), parent, false);
            holder = createHolder(position, convertView);
            // The holder goes in the view's plain tag slot, which the else branch reads back when
            // the row is recycled.
            convertView.setTag(holder);

            // The adapter itself listens to every row, and this wiring happens once per inflated
            // view rather than on each bind.
            holder.rootLayout.setOnClickListener(this);
            holder.rootLayout.setOnLongClickListener(this);
        } else {
            holder = (ItemHolder<E>) convertView.getTag();
        }

        holder.bind(getItem(position));

        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onViewClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Without a listener, the long click is reported as not handled.
        return longClickListener != null && longClickListener.onViewLongClick(v);
    }


    public static abstract class ItemHolder<E> {
        public RelativeLayout rootLayout;
        private View imageContainer;
        private View imageCover;
        public ImageView imageView;
        public TextView contentView;
        public TextView infoView;

        public Context context;
        public Resources resources;

        public ItemHolder(View itemView) {
            // The row layout's root must be a RelativeLayout, or this cast throws.
            rootLayout = (RelativeLayout) itemView;
            imageContainer = itemView.findViewById(R.id.secret_vertical_item_image_container);
            imageCover = itemView.findViewById(R.id.secret_vertical_item_image_cover);
            imageView = (ImageView) itemView.findViewById(R.id.secret_vertical_item_image);
            contentView = (TextView) itemView.findViewById(R.id.secret_vertical_item_content);
            infoView = (TextView) itemView.findViewById(R.id.secret_vertical_item_info);

            context = rootLayout.getContext();
            resources = context.getResources();
        }

        public void bind(E item) {
            // Tagging the root lets click listeners, which only receive the view, find out which
            // item was clicked.
            rootLayout.setTag(R.id.item_tag, item);
            bindContent(item);
            bindInfo(getSubtitle(item));
            bindImage(item);
        }

        private void bindContent(E item) {
            EmoticonHelper.setEmoticonText(contentView, getContent(item));
            contentView.setTextColor(resources.getColor(isContentHighlighted(item) ? R.color.secret_vertical_item_content_highlight : R.color.secret_vertical_item_content));
        }

        private void bindInfo(String subtitle) {
            // A null or empty subtitle hides the info view and leaves its earlier text in place.
            if (!StringUtils.isEmpty(subtitle)) {
                infoView.setText(subtitle);
            }

            AppUtils.setVisibilityIfChanged(infoView, StringUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }

        protected void bindImage(E item) {
            String imageUrl = getImageUrl(item);
            // A path that AppUtils.isBackgroundPath accepts is not loaded and hides the image
            // container; highlighted content hides the cover over the image.
            if (!AppUtils.isBackgroundPath(imageUrl)) {
                ImageLoader.getInstance().displayImage(imageUrl, imageView);
            }

            AppUtils.setVisibilityIfChanged(imageCover, isContentHighlighted(item) ? View.GONE : View.VISIBLE);
            AppUtils.setVisibilityIfChanged(imageContainer, AppUtils.isBackgroundPath(imageUrl) ? View.GONE : View.VISIBLE);
        }

        public abstract String getContent(E item);

        public abstract String getSubtitle(E item);

        public abstract String getImageUrl(E item);

        public abstract boolean isContentHighlighted(E item);
    }

}
