/*
 * Turns each web address found in a TextView's text into a clickable span that passes a
 * scheme-completed URL to the listener. It then installs LinkMovementMethod so the spans receive
 * touches.
 */
package com.qualeto.android.model.helper;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

import java.util.regex.Matcher;

public class LinkifyHelper {

    public interface OnLinkClickListener {
        public void onLinkClick(View view, String linkUrl);
    }

    public static void webLinkHandleable(TextView textView, final OnLinkClickListener listener) {
        final String text =textView.getText().toString();
        Matcher mWebUrl = Patterns.WEB_URL.matcher(text);
        // Built from the CharSequence rather than the String, so existing spans are kept; match
        // offsets from the plain text line up with it.
        SpannableStringBuilder style = new SpannableStringBuilder(textView.getText());
        while (mWebUrl.find()) {
            final String finalUrl = mWebUrl.group();
            ClickableSpan myURLSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget)
                {
                    final String url = URLUtil.guessUrl(finalUrl);
                    // A long-click tag left on the view means this click belongs to a long press:
                    // the tag is cleared and the listener is skipped. Otherwise the click tag is
                    // set before the listener runs.
                    if(widget.getTag(R.id.linkify_text_long_click)!=null) {
                        widget.setTag(R.id.linkify_text_long_click,null);
                    }else {

                        widget.setTag(R.id.linkify_text_click, new Object());
                        listener.onLinkClick(widget,url);
                        widget.clearFocus();
                    }
                }
            };
            // Exclusive-inclusive means text inserted right at the end of a link extends the span.
            style.setSpan(myURLSpan, mWebUrl.start(),
                    mWebUrl.end(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        textView.setText(style);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
