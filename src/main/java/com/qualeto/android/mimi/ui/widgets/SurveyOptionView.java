/*
 * Shows one survey option as an image with a vote button, or, once voted, with its share of votes
 * as a percentage and a bar whose height grows with that share. bind sets all per-option state and
 * is called each time the option or vote totals change; onClick uses the option and voted flag
 * that bind stored, so bind must come before any tap is handled. The bar's full height is measured
 * from the laid-out image once and cached in barMaxHeight for later binds.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.survey.SurveyOption;
import com.qualeto.android.mimi.util.AppUtils;

import java.text.NumberFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurveyOptionView extends RelativeLayout implements View.OnClickListener {
    private static final Logger LOG = LoggerFactory.getLogger(SurveyOptionView.class);

    private SurveyOptionViewHolder holder;

    private SurveyOption option;
    private boolean voted;
    /**
     * Pixel height the bar reaches at 100%; zero until measured after the first layout.
     */
    private int barMaxHeight;
    private int normalColor;
    private int votedColor;
    private int defaultTextColor;
    private int votedTextColor;
    private OptionClickListener listener;

    public interface OptionClickListener {
        void onOptionClick(String surveyOptionId);
    }

    /**
     * Looks up the child views of survey_option_view once, so bind does not search the tree again.
     */
    private static class SurveyOptionViewHolder {
        private ImageView image;
        private TextView voteButton;
        private View votedWrapper;
        private View votedIcon;
        private TextView dataText;
        private ImageView progressBar;

        SurveyOptionViewHolder(View container) {
            image = (ImageView) container.findViewById(R.id.survey_option_image);
            voteButton = (TextView) container.findViewById(R.id.survey_option_vote_btn);
            votedWrapper = container.findViewById(R.id.survey_option_voted_wrapper);
            votedIcon = container.findViewById(R.id.survey_option_voted_icon);
            dataText = (TextView) container.findViewById(R.id.survey_option_data);
            progressBar = (ImageView) container.findViewById(R.id.survey_option_progress_bar);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            LOG.warn("Unable to respond click event. onSurveyOptionsViewClickListener == null");
            return;
        }
        // Only taps on the image count, and only while the option is not voted; the option id
        // comes from the last bind.
        if (v.getId() == holder.image.getId() && !voted)
            listener.onOptionClick(option.getId());
    }

    public void setOnSurveyOptionsViewClickListener(OptionClickListener listener) {
        this.listener = listener;
    }

    public SurveyOptionView(Context context) {
        this(context, null);
    }

    public SurveyOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurveyOptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources resources = context.getResources();
        normalColor = resources.getColor(R.color.survey_card_view_progress_normal);
        votedColor = resources.getColor(R.color.survey_card_view_progress_voted);
        defaultTextColor = Color.WHITE;
        votedTextColor = resources.getColor(R.color.green);

        // Inflates into this view, so the returned root is this view itself and the holder
        // searches it.
        View layout = LayoutInflater.from(context).inflate(R.layout.survey_option_view, this);
        holder = new SurveyOptionViewHolder(layout);
        holder.image.setOnClickListener(this);
    }

    public void bind(SurveyOption option, long totalVoteCount, boolean voted, final boolean highlighted) {
        this.option = option;
        this.voted = voted;
        // voted says whether voting has happened for the survey, while votedByLoginUser marks this
        // option as the signed-in user's pick, shown by votedIcon.
        final boolean votedByLoginUser = option.isVotedByLoginUser();

        AppUtils.setVisibilityIfChanged(holder.voteButton, voted ? View.GONE : View.VISIBLE);
        AppUtils.setVisibilityIfChanged(holder.votedWrapper, voted ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(holder.votedIcon, votedByLoginUser ? View.VISIBLE : View.GONE);
        holder.progressBar.setBackgroundColor(highlighted ? votedColor : normalColor);
        holder.dataText.setTextColor(highlighted ? votedTextColor : defaultTextColor);

        // The image view keeps the URL of its last loaded image as a tag; loading is skipped when
        // the URL matches, e.g. on a rebind with only new vote counts.
        if (!TextUtils.equals(option.getImage().getUrl(), (String) holder.image.getTag(R.id.image_url_tag))) {
            ImageLoader.getInstance().displayImage(option.getImage().getUrl(), holder.image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Remember which image the view shows so it is not loaded again
                    view.setTag(R.id.image_url_tag, imageUri);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }

        // With no votes in total the percentage and bar are left as they were, avoiding division
        // by zero.
        if (voted && totalVoteCount != 0) {
            // Example: 3 votes of 12 gives 0.25, shown as 25% in a locale such as English.
            final float progress = option.getVoteCount() / (float) totalVoteCount;
            holder.dataText.setText(NumberFormat.getPercentInstance().format(progress));

            // Before the first layout the heights are zero, so measuring waits for the next global
            // layout; afterwards the cached height is reused.
            if (barMaxHeight == 0)
                holder.image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so the measurement runs only once per registration.
                        holder.image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // The bar may fill the image height minus the space taken by the
                        // percentage text.
                        barMaxHeight = holder.image.getHeight() - holder.dataText.getHeight();
                        setProgress(progress);
                    }
                });
            else
                setProgress(progress);
        }
    }

    /**
     * Scales the bar to the share, e.g. 200 px times 0.25 gives 50 px; the int cast truncates
     * toward zero.
     */
    private void setProgress(float progress) {
        int progressHeight = (int) (barMaxHeight * progress);
        ViewGroup.LayoutParams barParams = holder.progressBar.getLayoutParams();
        barParams.height = progressHeight;
        holder.progressBar.setLayoutParams(barParams);
    }
}
