/*
 * Builds the header of a secret's detail screen: a secret card, a row of clickable tags, and
 * indicators for the state of the comment list. bind passes the secret to the header card and
 * rebuilds the tag views. setLoadingState toggles the loading, empty and reload indicators
 * independently. Tapping a tag opens the list of secrets for that tag within the secret's circle.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.ui.activities.TagSecretListActivity;
import com.qualeto.android.mimi.ui.widgets.publish.TagSectionBuilder;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class SecretDetailHeaderView extends LinearLayout {
    private SecretHeaderCardView headerCardView;
    private TextView emptyHintView;
    private ProgressBar loadingView;
    private ImageView reloadView;

    private LinearLayout tagsContainer;
    private LinearLayout tagsList;


    public SecretDetailHeaderView(Context context) {
        this(context, null);
    }

    public SecretDetailHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this vertical LinearLayout before the children are looked up.
     */
    public SecretDetailHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.secret_detail_header, this);
        headerCardView = (SecretHeaderCardView) findViewById(R.id.secret_card);
        emptyHintView = (TextView) findViewById(R.id.empty_hint);
        loadingView = (ProgressBar) findViewById(R.id.loading_comments);
        reloadView = (ImageView) findViewById(R.id.reload_comments);
        tagsContainer = (LinearLayout) findViewById(R.id.secret_tags_container);
        tagsList = (LinearLayout) findViewById(R.id.secret_tags_list);
    }

    public void setOnSecretCardClickListener(SecretCardView.SecretCardClickListener secretCardClickListener) {
        headerCardView.setOnSecretCardClickListener(secretCardClickListener);
    }

    /**
     * Each flag controls one view on its own, so loading and error can both show at once. Passing
     * all false hides all three.
     */
    public void setLoadingState(boolean loading, boolean empty, boolean error) {
        AppUtils.setVisibilityIfChanged(loadingView, loading ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(emptyHintView, empty ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(reloadView, error ? View.VISIBLE : View.GONE);
    }

    /**
     * The card is bound with both trailing flags false. Tags are only touched when the secret has
     * a circle, since each tag view needs it for its click target. Old tag views are removed first
     * so a rebind does not append duplicates, and an empty tag list hides the container.
     */
    public void bind(Secret secret, FeedType feedType) {
        headerCardView.bindSecret(secret, feedType, false, false);
        if (secret.getCircle() != null) {
            tagsList.removeAllViews();
            final List<String> tags = secret.getTags();
            AppUtils.setVisibilityIfChanged(tagsContainer, AppUtils.isCollectionEmpty(tags) ? View.GONE : View.VISIBLE);
            if (!AppUtils.isCollectionEmpty(tags)) {
                for (final String tag : tags) {
                    tagsList.addView(createTagView(secret.getCircle(), tag));
                }
            }
        }
    }

    /**
     * Sizes each tag so three fit in a row: rowWidth is the screen width less 60dp and one default
     * horizontal margin, and each tag gets a third of what remains after three 10dp gaps. At
     * density 3 on a 1080px screen with a 48px margin: rowWidth = 1080 - 180 - 48 = 852, gap = 30,
     * width = (852 - 90) / 3 = 254px, and height is 96px.
     */
    private TextView createTagView(final Circle circle, final String tag) {
        TextView tagView = TagSectionBuilder.createTagView(getContext(), tag);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int maxTagsPerRow = 3;
        int rowWidth = dm.widthPixels - AppUtils.dpToPx(dm, 60) - getContext().getResources().getDimensionPixelSize(R.dimen.default_horizontal_margin);
        int gap = AppUtils.dpToPx(dm, 10);
        int width = (rowWidth - (maxTagsPerRow) * gap) / maxTagsPerRow;
        int height = AppUtils.dpToPx(dm, 32);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.rightMargin = gap;
        tagView.setLayoutParams(params);
        tagView.setTextColor(Color.rgb(64, 130, 182));
        tagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TagSecretListActivity.start(getContext(), circle, tag);
            }
        });
        return tagView;
    }

    public SecretHeaderCardView getSecretHeaderCardView() {
        return headerCardView;
    }
}
