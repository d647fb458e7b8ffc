/*
 * Shows text with optional emoticon images and with clickable, colored links for URLs and #...#
 * hashtags, chosen per call by the bit flags of setContent. setContent collects matches into
 * MatchSpan records, attaches a LinkSpan to each and sets the result as the text, and
 * LinkMovementMethod delivers taps to those spans. Tapping a hashtag calls the
 * OnLinkClickListener, and tapping any other span opens WebViewActivity. Two view tags coordinate
 * these taps with long clicks and with the view's own click handling.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MimiTextView extends TextView {

    /**
     * Matches a #, one or more non-# characters and a closing #. In "#a#b#" only "#a#" matches,
     * because the search resumes after it and "b#" has no opening #.
     */
    private static final Pattern hashtagPattern = Pattern.compile("#[^#]+#");


    /**
     * 链接点击，方便回调
     */
    public static interface OnLinkClickListener {
        void onLinkClick(String linkText);
    }

    /**
     * Static, so all instances share it, and every constructor overwrites it from the same
     * dimension.
     */
    private static int emoticonSize = 0;
    private int linkColor = Color.BLUE;
    private OnLinkClickListener linkListener;
    private ArrayList<MatchSpan> spans;

    public MimiTextView(Context context) {
        this(context, null);
    }

    public MimiTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MimiTextView(final Context context, final AttributeSet attrs,
                        final int defStyle) {
        super(context, attrs, defStyle);
        emoticonSize = context
                .getResources()
                .getDimensionPixelSize(
                        R.dimen.secret_card_emoticon_icon_size);
        // ClickableSpans receive taps only under LinkMovementMethod, so it is installed when links
        // are clickable and it is not already set.
        final MovementMethod m = getMovementMethod();
        if ((m == null || !(m instanceof LinkMovementMethod))
                && getLinksClickable()) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        spans = new ArrayList<MimiTextView.MatchSpan>();
    }

    public void setOnLinkClickListener(OnLinkClickListener l) {
        linkListener = l;
    }

    // patternFlag: 1 = url, 2 = hashtag, 4 = emoticon
    public void setContent(String str, int linkColor, int patternFlag) {
        // Flags combine by bitwise OR; for example, 5 enables URLs and emoticons but not hashtags.
        this.linkColor = linkColor;
        // Spans from the previous call are discarded and rebuilt below.
        spans.clear();
        SpannableString spannableString = new SpannableString(str);

        if ((patternFlag & 4) != 0) {
            // With emoticons on, the string is replaced by the helper's spannable, and URL and
            // hashtag matching then runs over that spannable's text, so match offsets refer to it.
            spannableString = SpannableString.valueOf(EmoticonHelper
                    .buildEmoticonSpannable(str, emoticonSize));
        }
        if ((patternFlag & 1) != 0) {
            addMatches(spans, spannableString, Patterns.WEB_URL);
        }
        if ((patternFlag & 2) != 0) {
            // URL matches are added before hashtag matches; text that fits both patterns gets a
            // span from each.
            addMatches(spans, spannableString, hashtagPattern);
        }
        for (int i = 0; i < spans.size(); i++) {
            MatchSpan span = spans.get(i);
            // EXCLUSIVE_EXCLUSIVE keeps a span from growing when text is inserted at its edges.
            spannableString.setSpan(span.span, span.start, span.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannableString);
    }

    private void addMatches(ArrayList<MatchSpan> list, Spannable s,
                            Pattern pattern) {
        // Each successive match becomes a MatchSpan covering [start, end) with its own LinkSpan.
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            MatchSpan span = new MatchSpan();
            span.text = s.subSequence(start, end);
            span.span = new LinkSpan(span.text);
            span.start = start;
            span.end = end;
            list.add(span);
        }
    }

    /**
     * Character range and text of one match, together with the span that will cover it.
     */
    class MatchSpan {
        CharSequence text;
        LinkSpan span;
        int start;
        int end;
    }

    /**
     * 链接点击的实现，默认使用WebViewActivity打开，如果检测为hashTag，则直接回调OnLinkClickListener
     */
    public class LinkSpan extends ClickableSpan {
        private CharSequence text;

        public LinkSpan(CharSequence str) {
            text = str;
        }

        @Override
        public void onClick(View widget) {
            // This reads the outer view's tag; when it is set, the tap is swallowed and the tag
            // reset, so only a later tap opens the link.
            if (getTag(R.id.linkify_text_long_click) != null) {
                setTag(R.id.linkify_text_long_click, null);
            } else {
                // Marks the hosting view so that performClick below swallows the view's own click
                // for this same tap.
                widget.setTag(R.id.linkify_text_click, new Object());
                // matches() requires the whole span text to fit the hashtag pattern; any other
                // span text is passed to WebViewActivity as a URL.
                if (hashtagPattern.matcher(text).matches()) { //如果是hashtag，不做跳转处理

                    if (linkListener != null) {
                        linkListener.onLinkClick(text.toString());
                    }
                } else {
                    WebViewActivity.startWithUrl(getContext(), text.toString(), true);
                }

            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Uses the linkColor from the latest setContent call and drops the default underline.
            ds.setColor(linkColor);
            ds.setUnderlineText(false);
        }

    }

    @Override
    public boolean performClick() {
        // A tag left by LinkSpan.onClick means this click came from a link tap. It is consumed
        // once and cleared, so later plain clicks proceed normally.
        Object tag = getTag(R.id.linkify_text_click);
        if (tag != null) {
            setTag(R.id.linkify_text_click, null);
            return true;
        }
        return super.performClick();
    }

}
