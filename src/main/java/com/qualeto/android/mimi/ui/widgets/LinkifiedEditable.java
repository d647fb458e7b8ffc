/*
 * Editable text buffer that adds emoticon images, clickable web links and clickable #tag#
 * hashtags, chosen by a bit mask (4, 2, 1). The constructor runs the enabled passes over the
 * initial text. replace then sends each plain inserted chunk through a new instance with the same
 * mask, so typed text is converted as well, and it rebuilds hashtag spans whenever an edit touches
 * a '#'. A nested factory lets a TextView use this class as its Editable, and taps on hashtags
 * reach an OnSpanClickListener.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.URLUtil;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkifiedEditable extends SpannableStringBuilder {
	private OnSpanClickListener spanClickListener;

	// flag bits: 4 = emoticons, 2 = urls, 1 = hashtags
	private int flags = 4;
	private int emoticonSize = 0;
	
	public LinkifiedEditable(CharSequence text, int flag, int emoticonSize) {
		// Null text becomes an empty buffer. With bit 4 set, EmoticonHelper converts the string
		// first, so URL and hashtag matching below run over the converted text.
		super(text == null ? "" : (AppUtils.hasFlag(flag, 4) ? EmoticonHelper.buildEmoticonSpannable(text.toString(), emoticonSize) : text));
		if (AppUtils.hasFlag(flag, 2)) {
			linkifyUrls();
		}
		if (AppUtils.hasFlag(flag, 1)) {
			linkifyHashtags();
		}

		this.flags = flag;
		this.emoticonSize = emoticonSize;
	}

	public LinkifiedEditable(CharSequence text, int flag) {
		this(text, flag, EmoticonHelper.getDefaultIconSize());
	}
		
	@Override
	public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
		// Only non-Spannable text is processed. The instance built below is itself Spannable, so
		// it goes straight to super.replace and is not converted twice.
		if (!(tb instanceof Spannable)) {
			if (tb.length() > 0) {
				if (AppUtils.hasFlag(flags, 1)) {
					// 当前文本中包含'#'，或当前文本为两个'#'间的内容时，要移除所有hashtagspan并重新加载，以避免hashtagspan未能删除的情况
					if (tb.toString().contains("#") || 
							(length() > start && start > 0 && subSequence(start - 1, start + 1).toString().contains("##"))) {
						// Example: inserting 'x' at start 3 of 'ab##' checks characters 2 and 3,
						// finds '##' and triggers a rebuild. The length passed in is the length
						// before this edit is applied.
						removeHashtagSpans(length());
					}
				}
				
				// The inserted chunk gets its own spans from a nested instance with the same mask
				// and emoticon size. The listener is copied so hashtag taps inside the chunk reach
				// the same handler.
				LinkifiedEditable editablePart = new LinkifiedEditable(tb, flags, emoticonSize);
				if ( spanClickListener != null)
					editablePart.setSpanClickListener(spanClickListener);
				tb = editablePart;
			} else {
				// delete case
				if (AppUtils.hasFlag(flags, 1)) {
					// delete部分包含'#'时,要移除所有hashtagspan并重新加载
					if (subSequence(start, end).toString().contains("#")) {
						removeHashtagSpans(length());
					}	
				}
			}
		}
		
		// Deletions and Spannable inserts arrive here unchanged.
		return super.replace(start, end, tb, tbstart, tbend);
	}
	
	/**
	 * The rebuild is handed to ThreadUtils.runOnMainThread. Spans up to endPoint are removed, and
	 * linkifyHashtags then rescans the whole text.
	 */
	private void removeHashtagSpans(final int endPoint) {
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (HashtagSpan span : getSpans(0, endPoint, HashtagSpan.class)) {
					removeSpan(span);
				}
				linkifyHashtags();
			}
		});
	}
	
	/**
	 * A non-null listener triggers a hashtag scan when bit 1 is off, and then bit 2 is ORed into
	 * flags. A null listener only changes the field.
	 */
	public void setSpanClickListener(OnSpanClickListener listener) {
		spanClickListener = listener;
		
		if (listener != null) {	
			if (!AppUtils.hasFlag(flags, 1)) {
				linkifyHashtags();
			}
			flags |= 2;
		}
	}
	
	public void linkifyHashtags() {
		// A hashtag is a '#', one or more non-'#' characters and a closing '#'. Example: in
		// '#a#b#' only '#a#' matches, because find resumes after the closing '#'.
		Pattern pattern = Pattern.compile("#[^#]+#", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(this);
		
		while (matcher.find()) {
			setSpan(new HashtagSpan(matcher.group()), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
		
	public void linkifyUrls() {
		// Each match gets its own ClickableSpan that captures the matched text. URLUtil.guessUrl
		// turns that text into a full URL only when it is tapped.
		Matcher matcher = Patterns.WEB_URL.matcher(this);
		
		while (matcher.find()) {
			final String url = matcher.group();
		    setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String guessedUrl = URLUtil.guessUrl(url);
					// A long-click tag means this tap ends a long press, so the tag is cleared and
					// nothing opens. Otherwise a click tag is set before the web view is started.
					if (widget.getTag(R.id.linkify_text_long_click) != null) {
						widget.setTag(R.id.linkify_text_long_click, null);
					} else {
						widget.setTag(R.id.linkify_text_click, new Object());
						WebViewActivity.startWithUrl(widget.getContext(), guessedUrl, true);
						widget.clearFocus();
					}
				}
				
			}, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Clickable span for one hashtag. It holds the full match, including both '#' characters, and
	 * is drawn in a fixed opaque colour with no underline.
	 */
	private class HashtagSpan extends ClickableSpan {
		private String hashtag;
		
		public HashtagSpan(String hashtag) {
			this.hashtag = hashtag;
		}
		
		@Override
		public void onClick(View widget) {
			// Without a listener the tap does nothing. The long-click tag check works as it does
			// in linkifyUrls.
			if (spanClickListener != null) {
				if (widget.getTag(R.id.linkify_text_long_click) != null) {
					widget.setTag(R.id.linkify_text_long_click, null);
				} else {
					widget.setTag(R.id.linkify_text_click, Boolean.TRUE);
					spanClickListener.onSpanClick(widget, hashtag);
					widget.clearFocus();
				}
			}
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(Color.argb(255, 60, 180, 150));
			ds.setUnderlineText(false);
		}
	}

	/**
	 * An existing LinkifiedEditable is returned as is, so its spans and listener are kept. Any
	 * other source is wrapped using the factory's mask and emoticon size.
	 */
	public static class LinkifiedEditableFactory extends Editable.Factory {
		private int flags;
		private int emoticonSize;

		public LinkifiedEditableFactory(int flags) {
			this(flags, EmoticonHelper.getDefaultIconSize());
		}

		public LinkifiedEditableFactory(int flags, int emoticonSize) {
			this.flags = flags;
			this.emoticonSize = emoticonSize;
		}

		@Override
		public Editable newEditable(CharSequence source) {
			if (source instanceof LinkifiedEditable) {
				return (LinkifiedEditable)source;
			}
			return new LinkifiedEditable(source, flags, emoticonSize);
		}
	}
	
	public static interface OnSpanClickListener {
		void onSpanClick(View view, String hashtag);
	}
}
