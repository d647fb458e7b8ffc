/*
 * Footer for an organization search list with three tappable sections: one searches organizations
 * related to the current keyword, one searches nearby organizations, and one runs a keyword
 * search. The keyword is held in one field shared by the related and keyword sections and passed
 * back through the listener when either is tapped. Sections are toggled through
 * AppUtils.setVisibilityIfChanged, and the related section is shown only while the keyword is
 * non-empty. Long keywords are shortened by abbreviate before being highlighted in green.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchOrgFooterView extends LinearLayout implements View.OnClickListener {
    private static final Logger LOG = LoggerFactory.getLogger(SearchOrgFooterView.class);

    /**
     * Click callbacks; the two keyword-based ones get the stored keyword, which may be null or
     * empty.
     */
    public interface OnSearchOrgFooterViewClickListener {
        void onRelatedOrgClick(String organizationName);
        void onKeywordOrgClick(String keyword);
        void onNearbyOrgClick();
    }


    /**
     * Last keyword passed to updateRelatedOrg or showKeywordOrg.
     */
    private String keyword;

    private ViewGroup relatedOrgContainer;
    private TextView relatedOrgText;
    private ViewGroup nearbyOrgContainer;
    private TextView nearbyOrgText;
    private ViewGroup keywordOrgContainer;
    private TextView keywordOrgText;

    private OnSearchOrgFooterViewClickListener listener;

    public SearchOrgFooterView(Context context) {
        this(context, null);
    }

    public SearchOrgFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchOrgFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflates the layout into this view, so the lookups below need that layout to contain all
        // six ids.
        inflate(context, R.layout.view_search_org_footer, this);
        relatedOrgContainer = (ViewGroup) findViewById(R.id.search_related_org_container);
        relatedOrgText = (TextView) findViewById(R.id.search_related_org_text);
        nearbyOrgContainer = (ViewGroup) findViewById(R.id.search_nearby_org_container);
        nearbyOrgText = (TextView) findViewById(R.id.search_nearby_org_text);
        keywordOrgContainer = (ViewGroup) findViewById(R.id.search_keyword_org_container);
        keywordOrgText = (TextView) findViewById(R.id.search_keyword_org_text);

        relatedOrgContainer.setOnClickListener(this);
        nearbyOrgContainer.setOnClickListener(this);
        keywordOrgContainer.setOnClickListener(this);

        // A null keyword hides the related section; the nearby text never changes, so it is built
        // once here.
        updateRelatedOrg(null);
        updateNearbyOrg();
    }

    @Override
    public void onClick(View v) {
        // Without a listener the click is only logged.
        if (null == listener) {
            LOG.warn("OnSecretCommentViewClickListener == null !!!");
            return;
        }
        // Matches by id, so the three containers need distinct ids in the layout.
        if (v.getId() == relatedOrgContainer.getId()) {
            listener.onRelatedOrgClick(keyword);
        } else if (v.getId() == nearbyOrgContainer.getId()) {
            listener.onNearbyOrgClick();
        } else if (v.getId() == keywordOrgContainer.getId()) {
            listener.onKeywordOrgClick(keyword);
        } else {
            LOG.error("Unsupported click event");
        }
    }

    public void setOnSearchOrgFooterViewClickListener(OnSearchOrgFooterViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * An empty or null keyword hides the section; otherwise its text is rebuilt as a prefix, the
     * abbreviated keyword in green, then a suffix.
     */
    public void updateRelatedOrg(String keyword) {
        this.keyword = keyword;
        if (TextUtils.isEmpty(this.keyword)) {
            AppUtils.setVisibilityIfChanged(relatedOrgContainer, GONE);
        } else {
            AppUtils.setVisibilityIfChanged(relatedOrgContainer, VISIBLE);
            String abbreviatedKeyword = abbreviate(this.keyword);
            // Cleared first because the text is built up by appending.
            relatedOrgText.setText("");
            relatedOrgText.append("搜索");
            relatedOrgText.append(" 与");
            SpannableString spannableKeyword = new SpannableString(abbreviatedKeyword);
            spannableKeyword.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.green)), 0, abbreviatedKeyword.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            relatedOrgText.append(spannableKeyword);
            relatedOrgText.append("相关的公司/学校");
        }
    }

    /**
     * Builds the nearby label: plain prefix plus a green phrase.
     */
    private void updateNearbyOrg() {
        nearbyOrgText.setText("");
        nearbyOrgText.append("搜索");
        String nearby = " 附近的公司/学校";
        SpannableString spannableKeyword = new SpannableString(nearby);
        spannableKeyword.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.green)), 0, nearby.length()
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nearbyOrgText.append(spannableKeyword);
    }

    /**
     * Switches the footer into keyword mode: the other sections are hidden, and the text is either
     * a generic black prompt (empty keyword) or a black prefix, the green abbreviated keyword and
     * a black suffix.
     */
    public void showKeywordOrg(String keyword) {
        AppUtils.setVisibilityIfChanged(relatedOrgContainer, GONE);
        AppUtils.setVisibilityIfChanged(nearbyOrgContainer, GONE);
        AppUtils.setVisibilityIfChanged(keywordOrgContainer, VISIBLE);

        // Stored so a later tap reports this keyword.
        this.keyword = keyword;
        keywordOrgText.setText("");
        keywordOrgText.append("搜索");

        if (TextUtils.isEmpty(keyword)) {
            String strKeywordOrg = " 通过关键词查找更多公司/学校";
            SpannableString spannableKeyword = new SpannableString(strKeywordOrg);
            spannableKeyword.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(android.R.color.black)), 0, strKeywordOrg.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            keywordOrgText.append(spannableKeyword);
        } else {
            String nameHint = " 与";
            SpannableString spannableKeyword = new SpannableString(nameHint);
            spannableKeyword.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(android.R.color.black)), 0, nameHint.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            keywordOrgText.append(spannableKeyword);

            String strKeywordOrg = abbreviate(keyword);
            spannableKeyword = new SpannableString(strKeywordOrg);
            spannableKeyword.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.green)), 0, strKeywordOrg.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            keywordOrgText.append(spannableKeyword);

            nameHint = "相关的公司/学校";
            spannableKeyword = new SpannableString(nameHint);
            spannableKeyword.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(android.R.color.black)), 0, nameHint.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            keywordOrgText.append(spannableKeyword);
        }
    }

    /**
     * The related section goes through updateRelatedOrg, so it stays hidden whenever the stored
     * keyword is empty, even if requested.
     */
    public void setSectionsVisible(boolean isRelatedOrgVisible, boolean isNearbyOrgVisible, boolean isKeywordOrgVisible) {
        if (isRelatedOrgVisible) {
            updateRelatedOrg(keyword);
        } else {
            AppUtils.setVisibilityIfChanged(relatedOrgContainer, GONE);
        }
        AppUtils.setVisibilityIfChanged(nearbyOrgContainer, isNearbyOrgVisible ? VISIBLE : GONE);
        AppUtils.setVisibilityIfChanged(keywordOrgContainer, isKeywordOrgVisible ? VISIBLE : GONE);
    }

    public boolean isKeywordOrgVisible() {
        // Only VISIBLE counts; INVISIBLE and GONE both report false.
        return keywordOrgContainer.getVisibility() == VISIBLE;
    }

    /**
     * When AppUtils.measureTextWidth reports more than 6.0, keeps the first six characters and
     * appends "..."; e.g. a name measured at 8.0 becomes its first six characters followed by the
     * dots.
     */
    private String abbreviate(String orgName) {
        if (AppUtils.measureTextWidth(orgName) > 6.0) {
            return orgName.substring(0, 6) + "...";
        }
        return orgName;
    }
}
