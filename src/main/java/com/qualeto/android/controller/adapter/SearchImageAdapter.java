/*
 * Shows image search results as thumbnails of a fixed width, each scaled to keep its aspect ratio
 * with a cap on height. The width is computed once from the screen. getView derives each row's
 * height from the result's dimensions, reuses view holders and loads the thumbnail through
 * Universal Image Loader. The image view's image_url_tag records the URL whose load has started,
 * and displayImage skips the load when that URL is unchanged, so a row bound again to the same
 * result is not reloaded. The result list can be replaced, appended to or cleared, each followed
 * by notifyDataSetChanged.
 */
package com.qualeto.android.controller.adapter;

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
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileImageSearch;

import java.util.ArrayList;
import java.util.List;

public class SearchImageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MobileImageSearch> images;
    private int imageViewWidth;

    public SearchImageAdapter(Context context, DisplayMetrics metrics) {
        inflater = LayoutInflater.from(context);
        // Half the screen width minus 15 dp: on a 1080 px screen where 15 dp is 45 px this gives
        // 540 - 45 = 495 px.
        imageViewWidth = metrics.widthPixels / 2 - Utils.dipToPixels(metrics, 15);
        images = new ArrayList<MobileImageSearch>();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public MobileImageSearch getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //等比例缩放，宽度固定为imageViewWidth
        MobileImageSearch imageSearch = getItem(position);
        // Multiplying before dividing keeps integer precision: width 495 and a 400x600 image give
        // 495*600/400 = 742. A reported width of zero throws ArithmeticException.
        int imgViewHeight = imageViewWidth * imageSearch.getHeight() / imageSearch.getWidth();
        // The cap is four times the width: with width 495, a 100x1000 image would get 4950 and is
        // cut to 1980.
        imgViewHeight = Math.min(imgViewHeight, imageViewWidth * 4);//限制图片最大高度

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_image_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            // New views get fresh RelativeLayout params with both sizes, while recycled views only
            // change their height because the width is the same for every row.
            viewHolder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageViewWidth,
                    imgViewHeight));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.imageView.getLayoutParams().height = imgViewHeight;
        }
        displayImage(viewHolder, imageSearch.getThumbUrl());
        // A keyed tag stores the result without overwriting the holder kept in the plain tag.
        convertView.setTag(R.id.image_search_tag, imageSearch);
        return convertView;
    }

    private void displayImage(final ViewHolder vHolder, String url) {
        //上一次的url与现在的一样，则不用再次加载
        if (url != null && !url.equals(vHolder.imageView.getTag(R.id.image_url_tag))) {
            ImageLoader.getInstance().displayImage(
                    url,
                    vHolder.imageView,
                    null,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Recording the URI here is what lets the check above skip a reload
                            // for the same URL.
                            view.setTag(R.id.image_url_tag, imageUri);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            // The failed URI is held for the retry handler below.
                            final String failedUri = imageUri;
                            Utils.setVisibility(vHolder.reloadView, View.VISIBLE);
                            vHolder.reloadView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the reload view hides it and restarts the load.
                                    Utils.setVisibility(vHolder.reloadView, View.GONE);
                                    // The retry runs only while the view still records the failed
                                    // URL, so if the row has since been bound to another image,
                                    // the click only hides the reload view.
                                    if (failedUri != null && failedUri.equals(
                                            vHolder.imageView.getTag(R.id.image_url_tag))) {
                                        // Clearing the tag is needed because otherwise
                                        // displayImage would see the same URL and skip the load.
                                        vHolder.imageView.setTag(R.id.image_url_tag, null);
                                        displayImage(vHolder, failedUri);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            Utils.setVisibility(vHolder.reloadView, View.GONE);
                            Utils.setVisibility(vHolder.loadingView, View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    },
                    new ImageLoadingProgressListener() {

                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current,
                                                     int total) {
                            // The loading view appears only once progress is reported, and
                            // onLoadingComplete hides it again.
                            Utils.setVisibility(vHolder.loadingView, View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Caches the image, loading and reload views and is stored as the row view's plain tag.
     */
    private static class ViewHolder {
        private ImageView imageView;
        private View loadingView;
        private View reloadView;

        private ViewHolder(View convertView) {
            imageView = (ImageView) convertView.findViewById(R.id.image);
            loadingView = convertView.findViewById(R.id.loading);
            reloadView = convertView.findViewById(R.id.reload);
        }
    }

    public void setSearchResult(List<MobileImageSearch> searchResult) {
        // The list is kept by reference, so later calls to addSearchResult and clear change the
        // list passed in here.
        this.images = searchResult;
        this.notifyDataSetChanged();
    }

    public void addSearchResult(List<MobileImageSearch> searchResult) {
        // New results are appended after the existing ones, so rows already shown keep their
        // positions.
        this.images.addAll(searchResult);
        this.notifyDataSetChanged();
    }

    public void clear() {
        // The current list is emptied in place rather than replaced.
        this.images.clear();
        this.notifyDataSetChanged();
    }
}
