/*
 * A feed card that shows a circle's name and up to three of its tags as tappable labels, with an
 * arrow when there are more than three. The constructor finds the layout's child views and
 * computes one shared size for the tag labels. bind colors the card and fills the labels, reusing
 * label views already in the container. Taps on the card or on a tag reach onClick and are passed
 * to a listener set from outside.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.CircleTags;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.ui.widgets.secret.FeedCard;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircleTagsCardView extends FeedCard implements View.OnClickListener{
    private static final Logger logger = LoggerFactory.getLogger(CircleTagsCardView.class);

    private ViewGroup container;
    private TextView titleText;
    private LinearLayout tagsContainer;
    private ImageView arrowImage;

    private View topSpaceView;
    private View bottomSpaceView;

	private int defaultBgColor;
    /**
     * This is the background chosen by the last bind. addTags compares it with defaultBgColor to
     * pick each label's background, so bind sets it before addTags runs.
     */
    private int bgColor;
	private int titleColor1;
    private int titleColor2;
    private int tagTextColor;

    private LinearLayout.LayoutParams tagLayoutParams;
    private CircleTags circleTags;

    private OnCircleTagsCardViewClickListener listener;

	public CircleTagsCardView(Context context) {
		this(context, null);
	}

	public CircleTagsCardView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

    public CircleTagsCardView(Context context, AttributeSet attr, int defStyle){
        super(context, attr, defStyle);
        container = (ViewGroup) findViewById(R.id.container);
        titleText = (TextView) findViewById(R.id.title_text);
        tagsContainer = (LinearLayout) findViewById(R.id.tags_container);
        arrowImage = (ImageView) findViewById(R.id.arrow_img);

        topSpaceView = findViewById(R.id.top_space_view);
        bottomSpaceView = findViewById(R.id.bottom_space_view);

        defaultBgColor = getResources().getColor(R.color.secret_card_view_bg_default);
        titleColor1 = getResources().getColor(R.color.circle_tags_card_view_title_text_color_1);
        titleColor2 = getResources().getColor(R.color.circle_tags_card_view_title_text_color_2);

        tagTextColor = getResources().getColor(R.color.circle_tags_card_view_tag_text_color);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        int itemGap = AppUtils.dpToPx(dm, 10);
        // The width left after two horizontal margins and 20 dp is split into thirds, then the gap
        // is subtracted. For example, with screenWidth 1080 px, 30 px margins, 20 dp as 60 px and
        // a 30 px gap: (1080 - 60 - 60) / 3 - 30 = 290 px per tag.
        int tagWidth = (screenWidth
                - getResources().getDimensionPixelSize(R.dimen.default_horizontal_margin) * 2
                - AppUtils.dpToPx(dm, 20)) / 3 - itemGap;
        int tagHeight = AppUtils.dpToPx(dm, 32);

        tagLayoutParams = new LinearLayout.LayoutParams(tagWidth, tagHeight);
        tagLayoutParams.setMargins(0, 0, itemGap, 0);

        // Only the container gets this listener here; tag labels get it when addTags creates them.
        container.setOnClickListener(this);
    }

	@Override
	protected View createContentView(Context context) {
		return LayoutInflater.from(context).inflate(R.layout.card_circle_tags, this, false);
	}

    /**
     * A container tap counts only while the arrow is visible, which is when the bound circle has
     * more than three tags. A tag tap is passed on only if the label's text is still in the bound
     * tag list, compared by string equality. Without a listener, only a warning is logged.
     */
    @Override
    public void onClick(View v) {
        if (listener == null) {
            logger.warn("Unable to respond click event. onCircleTagsCardViewClickListener == null");
        } else if (v.getId() == container.getId()) {
            if (arrowImage.getVisibility() == View.VISIBLE) {
                listener.onCardClick(circleTags);
            }
        } else if (v instanceof TextView) {
            String selectTag = ((TextView)v).getText().toString();
            if (circleTags.getTags().contains(selectTag)) {
                listener.onTagClick(circleTags.getCircle(), selectTag);
            }
        }
    }

    public void setOnCircleTagsCardViewClickListener(OnCircleTagsCardViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument throws. The first card in a list keeps the default background and shows its
     * top and bottom spacers. Any other card takes the circle's own color. The title color, the
     * arrow drawable and the tag backgrounds then switch on whether the chosen color equals the
     * default.
     */
    public void bind(CircleTags circleTags, boolean isFirstInList){
        this.circleTags = circleTags;
        if (circleTags == null) {
            throw new UnsupportedOperationException("circleTags can not be null.");
        }

        bgColor = isFirstInList ? defaultBgColor : circleTags.getBgColor();
        container.setBackgroundColor(bgColor);

        titleText.setText(circleTags.getCircle().getName() + "的热门标签:");
        titleText.setTextColor(bgColor == defaultBgColor ? titleColor1 : titleColor2);

        if (circleTags.getTags().size() > 3) {
            arrowImage.setImageResource(bgColor == defaultBgColor ? R.drawable.ic_feed_circle_tags_right_arrow_1 : R.drawable.ic_feed_circle_tags_right_arrow_2);
            AppUtils.setVisibilityIfChanged(arrowImage, View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the arrow's space in the layout.
            AppUtils.setVisibilityIfChanged(arrowImage, View.INVISIBLE);
        }

        addTags(circleTags.getTags());

        AppUtils.setVisibilityIfChanged(topSpaceView, isFirstInList ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(bottomSpaceView, isFirstInList ? View.VISIBLE : View.GONE);

    }

    /**
     * Existing label children are reused by index, and a new one is created only where that index
     * has no child. The loop therefore adds labels only up to index two. Children past the shown
     * count are hidden. For example, a card that had three tags and now binds two shows labels 0
     * and 1 and hides label 2.
     */
    private void addTags(List<String> tags) {
        int tagContainerChildSize = tagsContainer.getChildCount();
        int tagSize = Math.min(3, tags.size());
        for(int i = 0; i < tagSize ; i++) {
            TextView tagText =(TextView) tagsContainer.getChildAt(i);

            if (tagText == null) {
                tagText = createTagView();
                tagText.setOnClickListener(this);
                tagsContainer.addView(tagText);
            }

            tagText.setBackgroundResource(bgColor == defaultBgColor ? R.drawable.btn_bg_tag_1 : R.drawable.btn_bg_tag_2);
            tagText.setText(tags.get(i));
            AppUtils.setVisibilityIfChanged(tagText, View.VISIBLE);
        }
        for(int i = tagSize; i< tagContainerChildSize; i++) {
            AppUtils.setVisibilityIfChanged(tagsContainer.getChildAt(i), View.GONE);
        }
    }

    /**
     * All labels share tagLayoutParams. Each is single-line, centered and 14 dp, and is ellipsized
     * at the end so long tags fit the fixed width.
     */
    private TextView createTagView() {
		TextView tagText = new TextView(getContext());
		tagText.setLayoutParams(tagLayoutParams);
		tagText.setSingleLine();
		tagText.setTextColor(tagTextColor);
		tagText.setEllipsize(TextUtils.TruncateAt.END);
		tagText.setGravity(Gravity.CENTER);
		tagText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		return tagText;
	}

	/**
	 * The card tap receives the whole bound CircleTags; a tag tap receives the circle and the
	 * tapped label text.
	 */
	public static interface OnCircleTagsCardViewClickListener {
        void onCardClick(CircleTags circleTags);
        void onTagClick(Circle circle, String tag);
	}
}
