/*
 * A feed card for a survey with two options. bind stores the survey and derives text and link
 * colors from its background color. It then fills the origin label, the destination-circle label,
 * the content, both options, the vote total and the report icon, in that order; the helpers read
 * the colors set first. Taps on the labels, the report icon and the options go to an
 * OnSurveyCardClickListener, whose default methods open circle feed screens or a report dialog.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.models.entities.survey.SurveyOption;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.ReportDialog;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.widgets.MimiTextView;
import com.qualeto.android.mimi.ui.widgets.SurveyOptionView;
import com.qualeto.android.mimi.ui.widgets.secret.FeedCard;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurveyCardView extends FeedCard implements View.OnClickListener, SurveyOptionView.OptionClickListener{

	private static Logger logger = LoggerFactory.getLogger(SurveyCardView.class);

	private Survey survey;
	private FeedType feedType;
	/**
	 * These colors are set at the start of each bind and read by every bind helper.
	 */
	private int infoColor;
	private int contentColor;
	private int linkColor;

    private int defaultBgColor;
    private int specialBgColor;

    private TextView authorOrgInfoView;

	private TextView destCircleInfoView;

	private MimiTextView surveyContentView;
    private LinearLayout optionsView;

    private SurveyOptionView option1View;
    private SurveyOptionView option2View;

    private TextView voteResultView;
    private ImageView reportView;

    private OnSurveyCardClickListener listener;

	public SurveyCardView(Context context) { this(context, null); }

	public SurveyCardView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public SurveyCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		authorOrgInfoView = (TextView) findViewById(R.id.author_org_info);
		destCircleInfoView = (TextView) findViewById(R.id.dest_circle_info);
		surveyContentView = (MimiTextView) findViewById(R.id.survey_content);
        optionsView = (LinearLayout) findViewById(R.id.survey_options);
        option1View = (SurveyOptionView) findViewById(R.id.survey_option_1);
        // Both option views send their clicks back through onOptionClick, which passes the option
        // id on to the listener.
        option1View.setOnSurveyOptionsViewClickListener(this);
        option2View = (SurveyOptionView) findViewById(R.id.survey_option_2);
        option2View.setOnSurveyOptionsViewClickListener(this);

        voteResultView = (TextView) findViewById(R.id.survey_vote_result);
        reportView = (ImageView) findViewById(R.id.survey_report);
        reportView.setOnClickListener(this);

        defaultBgColor = getResources().getColor(R.color.secret_card_view_bg_default);
        specialBgColor = getResources().getColor(R.color.secret_card_view_bg_special);

	}

    @Override
    protected View createContentView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.card_survey, this, false);
    }

    /**
     * Clicks are dispatched by view id. The origin label's tag is null when the survey has neither
     * an author org nor a circle, and the default openAuthorFeeds treats null as the friend feed.
     * A destination-label tap with a null tag is ignored.
     */
    @Override
	public void onClick(View v) {
		if (listener == null) {
			logger.warn("Unable to respond click event. onSurveyCardClickListener == null");
        } else if (v.getId() == reportView.getId()) {
            listener.reportSurvey(survey.getId());
		} else if (v.getId() == authorOrgInfoView.getId()) {
			Circle circle = (Circle)authorOrgInfoView.getTag();
			listener.openAuthorFeeds(circle);
		} else if (v.getId() == destCircleInfoView.getId()) {
			Circle circle = (Circle)destCircleInfoView.getTag();
			if (circle != null) {
				listener.openCircleFeeds(circle);
			}
		}
	}

    @Override
    public void onOptionClick(String optionId) {
        if (listener == null) {
            logger.warn("Unable to respond click event. onSurveyCardClickListener == null");
        } else {
            listener.onOptionClick(optionId);
        }
    }

    /**
     * View.setOnClickListener also marks a view clickable. Any later bind then resets each label's
     * clickable state for its feed type, so bind's choice holds only if bind runs after this call.
     */
    public void setOnSurveyCardClickListener(OnSurveyCardClickListener listener) {
		this.listener = listener;
		authorOrgInfoView.setOnClickListener(this);
		destCircleInfoView.setOnClickListener(this);
	}

	/**
	 * A null survey throws. Info and content text use the first palette only for the default
	 * background. Links use the first palette for the default or the special background. For
	 * example, a special background gets second-palette text with first-palette links.
	 */
	public void bind(Survey survey, FeedType feedType) {
        if (survey == null) {
            throw new UnsupportedOperationException("survey can not be null.");
        }
        this.survey = survey;
        this.feedType = feedType;

        contentView.setBackgroundColor(survey.getBgColor());

        if (survey.getBgColor() == defaultBgColor) {
            infoColor = getResources().getColor(R.color.secret_card_view_info_text_1);
            contentColor = getResources().getColor(R.color.secret_card_view_content_text_1);
        } else {
            infoColor = getResources().getColor(R.color.secret_card_view_info_text_2);
            contentColor = getResources().getColor(R.color.secret_card_view_content_text_2);
        }
        if (survey.getBgColor() == defaultBgColor || survey.getBgColor() == specialBgColor) {
            linkColor = getResources().getColor(R.color.secret_card_view_linkify_text_1);
        } else {
            linkColor = getResources().getColor(R.color.secret_card_view_linkify_text_2);
        }

		bindAuthorOrg(feedType);
		bindDestCircle(feedType);
        bindContent();
        bindOptions();
        bindVoteResult();
        bindReportIcon();
	}

	/**
	 * The label shows the author org if there is one, else the survey's circle, else a fixed label
	 * with a null tag. The tag holds the circle that a tap later opens.
	 */
	private void bindAuthorOrg(FeedType feedType) {
		authorOrgInfoView.setText("");
		Circle authorOrg = survey.getAuthorOrg();
        if (authorOrg != null) {
            authorOrgInfoView.setText(authorOrg.getName());
            authorOrgInfoView.setTag(authorOrg);
        } else {
            Circle circle = survey.getCircle();
            if (circle == null) {
                authorOrgInfoView.setText("朋友圈");
                authorOrgInfoView.setTag(null);
            } else {
                authorOrgInfoView.setText(circle.getName());
                authorOrgInfoView.setTag(circle);
            }
        }
        // Friend feeds keep the label plain and not clickable. Other types start plain, and become
        // link-colored and clickable only for the listed types, or for a CIRCLE feed whose survey
        // circle is a CircleCategory. The check below then turns a CIRCLE feed plain again when
        // the tag is a CircleCategory. So a survey with no author org and a CircleCategory circle
        // ends plain, while one whose author org is not a CircleCategory stays a link.
        if (feedType == FeedType.FRIEND || feedType == FeedType.FRIEND_HOTEST) {
			authorOrgInfoView.setTextColor(infoColor);
			authorOrgInfoView.setClickable(false);
		} else {
			authorOrgInfoView.setTextColor(infoColor);
			authorOrgInfoView.setClickable(false);
			boolean isCircleItemInList = feedType == FeedType.CIRCLE ? survey.getCircle() instanceof CircleCategory : false;
            if (isCircleItemInList ||
            	feedType == FeedType.ALL ||
				feedType == FeedType.SUBJECT ||
                feedType == FeedType.OUTSIDER ||
                feedType == FeedType.BLOCKED ||
				feedType == FeedType.TAG ||
                feedType == FeedType.CIRCLE_SQUARE_ALL ||
                feedType == FeedType.CIRCLE_SQUARE_CO ||
                feedType == FeedType.CIRCLE_SQUARE_SL) {

                authorOrgInfoView.setTextColor(linkColor);
                authorOrgInfoView.setClickable(true);
			}
            Circle tag = (Circle) authorOrgInfoView.getTag();
            if (feedType == FeedType.CIRCLE && tag instanceof CircleCategory) {
                authorOrgInfoView.setTextColor(infoColor);
                authorOrgInfoView.setClickable(false);
            }
        }
    }

	/**
	 * The label can appear only when the survey has both a circle and an author org with different
	 * ids, and only for the listed feed types. The span starts at the prefix length, so only the
	 * circle name is link-colored. In every other case the label ends GONE.
	 */
	private void bindDestCircle(FeedType feedType) {
		destCircleInfoView.setText("");
        Circle c = survey.getCircle();
        if (c != null && survey.getAuthorOrg() != null && !c.getId().equals(survey.getAuthorOrg().getId())) {
            destCircleInfoView.setTextColor(infoColor);
            destCircleInfoView.setClickable(false);
            AppUtils.setVisibilityIfChanged(destCircleInfoView, View.GONE);
            if (feedType == FeedType.ALL ||
                    feedType == FeedType.SUBJECT ||
                    feedType == FeedType.BLOCKED ||
                    feedType == FeedType.TAG ||
                    feedType == FeedType.CIRCLE_SQUARE_ALL ||
                    feedType == FeedType.CIRCLE_SQUARE_CO ||
                    feedType == FeedType.CIRCLE_SQUARE_SL) {
                String prefixText = "发在";
                String displayText = prefixText + c.getName();
                SpannableString linkText = new SpannableString(displayText);
                linkText.setSpan(new ForegroundColorSpan(linkColor), prefixText.length(), linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                destCircleInfoView.setText(linkText);
                destCircleInfoView.setClickable(true);
                destCircleInfoView.setTag(c);
                AppUtils.setVisibilityIfChanged(destCircleInfoView, View.VISIBLE);
            }
        } else {
            AppUtils.setVisibilityIfChanged(destCircleInfoView, View.GONE);
        }
	}

	private void bindContent(){
        // Content is capped at eight lines. Null content becomes an empty string; other content is
        // trimmed before setContent receives it with the link color.
        surveyContentView.setMaxLines(8);
        surveyContentView.setContent((survey.getContent() == null ?  "": survey.getContent().trim()), linkColor, 7);
        surveyContentView.setTextColor(contentColor);
    }

    /**
     * Only the first two options are read; a list with fewer than two throws, and any extra
     * options are ignored. isVoted is true if the user voted for either option. Option 1 gets the
     * flag only when its count is above half the total by integer division. For example, with 3 of
     * 5 votes, 3 > 5/2 = 2, so option 1 is flagged; with 2 and 2, or 0 and 0, option 2 is flagged.
     */
    private void bindOptions(){
        List<SurveyOption> options = survey.getOptions();
        SurveyOption option1 = options.get(0);
        SurveyOption option2 = options.get(1);
        long count1 = option1.getVoteCount();
        long count2 = option2.getVoteCount();

        boolean isVoted = option1.isVotedByLoginUser() || option2.isVotedByLoginUser();
        long voteCount = count1 + count2;

        boolean isVotePartOne = option1.getVoteCount() > (voteCount/2);
        option1View.bind(option1, voteCount, isVoted, isVotePartOne);
        option2View.bind(option2, voteCount, isVoted, !isVotePartOne);
    }

    /**
     * The total of both counts is shown through a format string resource. It reads the same two
     * options as bindOptions, so the same list rules apply.
     */
    private void bindVoteResult() {
        List<SurveyOption> options = survey.getOptions();
        SurveyOption option1 = options.get(0);
        SurveyOption option2 = options.get(1);
        long count1 = option1.getVoteCount();
        long count2 = option2.getVoteCount();

        String result = getResources().getString(R.string.survey_card_voted_result__count,
                count1 + count2);
        voteResultView.setText(result);
        voteResultView.setTextColor(infoColor);
    }

    private void bindReportIcon() {
        reportView.setImageResource(survey.getBgColor() == defaultBgColor ? R.drawable.ic_survey_report_1 : R.drawable.ic_survey_report_2);
    }

	/**
	 * A class with default bodies, so a subclass overrides only the callbacks it needs;
	 * onOptionClick does nothing by default.
	 */
	public static class OnSurveyCardClickListener {
        private Context context;

        public OnSurveyCardClickListener(Context context) {
            this.context = context;
        }

        protected void onOptionClick(String optionId) {
        }

        /**
         * The cast requires the context to be a BaseMimiActivity; any other context throws
         * ClassCastException.
         */
        protected void reportSurvey(String surveyId) {
            EventBus bus = ((BaseMimiActivity)context).getEventBus();
            new ReportDialog(context, context.getResources().getDisplayMetrics(), bus).showReportDialog("survey/report", "id", surveyId,
                    Violation.getReportTypeAboutSurvey());
        }

		/**
		 * A null circle opens the FRIEND feed type; any other circle opens the CIRCLE feed for
		 * that circle.
		 */
		protected void openAuthorFeeds(Circle authorCircle) {
            CircleFeedsActivity.start(context,  authorCircle == null ? FeedType.FRIEND : FeedType.CIRCLE, authorCircle);
        }

		protected void openCircleFeeds(Circle circle) {
            CircleFeedsActivity.start(context, FeedType.CIRCLE, circle);
		}

	}
}
