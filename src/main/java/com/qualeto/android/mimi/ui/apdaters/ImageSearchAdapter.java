/*
 * Shows image search results as a two-column grid of thumbnails whose heights follow each image's
 * aspect ratio. The constructor fixes a column width from the screen width. getView sizes each
 * cell from that width and hands the thumbnail URL to loadThumbnail, which uses Universal Image
 * Loader and switches the cell's loading and reload indicators. setItems, appendItems and clear
 * change the backing list and notify the grid.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.ImageSearch;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells are recycled through ImageHolder, which is cached in each view's default tag.
 */
public class ImageSearchAdapter extends BaseAdapter {
    private List<ImageSearch> items;
    private LayoutInflater inflater;
    /**
     * Fixed for the adapter's lifetime, so recycled cells only need their height updated, never
     * their width.
     */
    private int columnWidth;

    @Override
    public Object getItem(int position) {
        return getImageSearch(position);
    }

    public ImageSearchAdapter(Context context, DisplayMetrics displayMetrics) {
        inflater = LayoutInflater.from(context);
        // Half the screen width minus a margin; for example, a 1080 px screen where dpToPx yields
        // 45 gives 540 - 45 = 495 px.
        columnWidth = (displayMetrics.widthPixels / 2) - AppUtils.dpToPx(displayMetrics, 15.0F);
        // setItems later replaces this with the caller's own list, so appendItems and clear then
        // modify that list.
        items = new ArrayList<ImageSearch>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ImageSearch getImageSearch(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageSearch imageSearch = getImageSearch(position);
        // Scales the image's height to the column width, multiplying before the integer division;
        // a 400x800 image in a 495 px column gives 800 * 495 / 400 = 990.
        int newHeight = imageSearch.getHeight() * columnWidth / imageSearch.getWidth();
        ImageHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_image_item, parent, false);
            holder = new ImageHolder(convertView);

            // Height is capped at four column widths, so in the example 990 stays under 1980 and
            // very tall images are cut off.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(columnWidth, Math.min(newHeight, columnWidth * 4));
            holder.image.setLayoutParams(params);

            convertView.setTag(holder);
        } else {
            holder = (ImageHolder) convertView.getTag();
            // A recycled cell already has its layout params with the same width, so only the
            // height is rewritten for the new item.
            holder.image.getLayoutParams().height = Math.min(newHeight, columnWidth * 4);
        }
        loadThumbnail(holder, imageSearch.getThumbUrl());

        // Stores the item under its own key, separate from the holder in the default tag, so code
        // holding the cell can recover which result it shows.
        convertView.setTag(R.id.image_search_tag, imageSearch);
        return convertView;
    }

    private void loadThumbnail(final ImageHolder holder, final String url) {
        // Skips loading when this ImageView's URL tag already equals the URL, so rebinding a cell
        // to the same item does not reload it; a null URL leaves the view as it is.
        if (url != null && !url.equals(holder.image.getTag(R.id.image_url_tag))) {
            ImageLoader.getInstance().displayImage(url, holder.image, null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The URL tag is set only once loading starts, and the check above reads it.
                    view.setTag(R.id.image_url_tag, imageUri);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    AppUtils.setVisibilityIfChanged(holder.reloadView, View.VISIBLE);
                    AppUtils.setVisibilityIfChanged(holder.loadingView, View.GONE);
                    // The reload listener captures this holder and URL; clicking it retries only
                    // if the view still shows this URL, and clears the tag first so the equality
                    // check in loadThumbnail lets the retry through.
                    holder.reloadView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.setVisibilityIfChanged(holder.reloadView, View.GONE);
                            if (url.equals(holder.image.getTag(R.id.image_url_tag))) {
                                holder.image.setTag(R.id.image_url_tag, null);
                                loadThumbnail(holder, url);
                            }
                        }
                    });
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    AppUtils.setVisibilityIfChanged(holder.reloadView, View.GONE);
                    AppUtils.setVisibilityIfChanged(holder.loadingView, View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // The loading view appears only once progress is reported and is hidden again
                    // on completion or failure.
                    AppUtils.setVisibilityIfChanged(holder.loadingView, View.VISIBLE);
                }
            });
        }
    }

    public void setItems(List<ImageSearch> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void appendItems(List<ImageSearch> imageSearches) {
        this.items.addAll(imageSearches);
        notifyDataSetChanged();
    }

    public void clear() {
        this.items.clear();
        // Invalidated rather than changed, so the grid treats the old data as gone instead of
        // merely updated.
        notifyDataSetInvalidated();
    }

    private static class ImageHolder {
        private ImageView image;
        private View reloadView;
        private View loadingView;

        private ImageHolder(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.image);
            loadingView = convertView.findViewById(R.id.loading);
            reloadView = convertView.findViewById(R.id.reload);
        }
    }
}
