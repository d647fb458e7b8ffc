/*
 * Translates emoticon tokens in chat text into images and back into plain text. A token is either
 * a number wrapped in the two private-use delimiter characters or a short run wrapped in round or
 * square brackets. A lazily built name map resolves both the formatted id and the display name of
 * every Emoticon to its numeric id. buildSpannable covers each token with an ImageSpan: ids within
 * the local enum use bundled drawables, and larger numbered ids show a default image that is
 * replaced when the network image arrives. The class also keeps a most-recent-first list of up to
 * 20 used ids in user preferences, and builds a two-page emoticon panel that switches between all
 * ids and recent ids.
 */
package com.qualeto.android.mimi.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fasterxml.jackson.core.type.TypeReference;
import com.viewpagerindicator.IconPageIndicator;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.Emoticon;
import com.qualeto.android.mimi.models.support.ServerSwitcher;
import com.qualeto.android.mimi.ui.apdaters.emoticon.EmoticonPagerAdapter;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonHelper {
    /**
     * Ids are treated as 1-based positions in Emoticon.values(), so id n maps to values()[n - 1]
     * throughout this class.
     */
    private final static int emoticonCount = Emoticon.values().length;

    /**
     * Built on first use with double-checked locking. The fields are volatile so another thread
     * never sees a half-published reference.
     */
    private volatile static List<Integer> allEmoticonIds = null;
    private volatile static List<Integer> recentEmoticonIds = null;
    private volatile static HashMap<String, Integer> emoticonNameMap = null;
    /**
     * Compiled on first use without locking.
     */
    private static Pattern emoticonPattern = null;
    private static Pattern bracketPattern = null;

    /**
     * Zero means the dimension has not been read from resources yet.
     */
    private static int defaultIconSize = 0;

    /**
     * Returns 0 for ids outside 1..emoticonCount. For example, id 0 or emoticonCount + 1 yields 0
     * instead of an index error.
     */
    public static int getEmoticonIcon(int id) {
        if (id < 1 || id > emoticonCount) {
            return 0;
        }
        int index = id - 1;
        return Emoticon.values()[index].icon();
    }

    /**
     * Built once from Emoticon.values() in enum order. The same list object is returned on every
     * call, so callers share it.
     */
    public static List<Integer> getEmoticonIds() {
        if (allEmoticonIds == null) {
            synchronized (EmoticonHelper.class) {
                if (allEmoticonIds == null) {
                    allEmoticonIds = new ArrayList<>();
                    for (Emoticon emoticon : Emoticon.values()) {
                        allEmoticonIds.add(emoticon.id());
                    }
                }
            }
        }
        return allEmoticonIds;
    }

    /**
     * Loaded once from the user preference key "recent_emoticons", defaulting to an empty list.
     * addRecentEmoticons then mutates this same list in place.
     */
    public static List<Integer> getRecentEmoticonIds() {
        if (recentEmoticonIds == null) {
            synchronized (EmoticonHelper.class) {
                if (recentEmoticonIds == null) {
                    recentEmoticonIds = AppModels.getInstance().getPreferenceStore().getUserValue(new TypeReference<List<Integer>>() {
                    }, "recent_emoticons", new ArrayList<Integer>());
                }
            }
        }
        return recentEmoticonIds;
    }

    /**
     * Moves each resolvable token's id to the front of the recent list and caps the list at 20.
     * For example, with [3, 5] and content holding the token for 5, the list becomes [5, 3].
     * Tokens missing from the name map are skipped. The list is saved after the loop even when
     * nothing matched.
     */
    public static void addRecentEmoticons(String content) {
        List<Integer> recentEmoticonIds = EmoticonHelper.getRecentEmoticonIds();
        Matcher m = getEmoticonPattern().matcher(content);
        while (m.find()) {
            String emoticonName = m.group();
            Integer id = EmoticonHelper.getEmoticonNameMap().get(emoticonName);
            if (id == null) {
                continue;
            }

            // Removes the first earlier occurrence of the id, so re-adding it moves it to the
            // front instead of duplicating it.
            int size = recentEmoticonIds.size();
            for (int i = 0; i < size; i++) {
                if (id.equals(recentEmoticonIds.get(i))) {
                    recentEmoticonIds.remove(i);
                    break;
                }
            }
            recentEmoticonIds.add(0, id);
            // Only one id is added per pass, so the size can reach at most 21; dropping index 20
            // restores the limit.
            if (recentEmoticonIds.size() > 20) {
                recentEmoticonIds.remove(20);
            }
        }

        AppModels.getInstance().getPreferenceStore().saveUserValue(recentEmoticonIds, "recent_emoticons");
    }

    private static Pattern getEmoticonPattern() {
        if (emoticonPattern == null) {
            // Matches either digits between the two delimiter characters, or an opening "(" or "["
            // followed by non-square-bracket characters and a closing "]" or ")". Mixed pairs such
            // as "(abc]" also match.
            emoticonPattern = Pattern.compile("(\uE000\\d+\uE001)|[\\(\\[][^\\[\\]]*[\\]\\)]");
        }
        return emoticonPattern;
    }

    private static Pattern getBracketPattern() {
        if (bracketPattern == null) {
            // The bracket alternative of the emoticon pattern alone; it never matches delimited
            // numeric ids.
            bracketPattern = Pattern.compile("[\\(\\[][^\\[\\]]*[\\]\\)]");
        }
        return bracketPattern;
    }

    /**
     * Each emoticon contributes two keys, its formatted id and its display name, so either
     * spelling resolves to the same id.
     */
    private static HashMap<String, Integer> getEmoticonNameMap() {
        if (emoticonNameMap == null) {
            synchronized (EmoticonHelper.class) {
                if (emoticonNameMap == null) {
                    emoticonNameMap = new HashMap<>();
                    for (Emoticon emoticon : Emoticon.values()) {
                        emoticonNameMap.put(emoticon.formattedId(), emoticon.id());
                        emoticonNameMap.put(emoticon.emotionName(), emoticon.id());
                    }
                }
            }
        }
        return emoticonNameMap;
    }

    public static int getDefaultIconSize() {
        if (defaultIconSize == 0) {
            defaultIconSize = MainApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.default_emoticon_icon_size);
        }
        return defaultIconSize;
    }

    /**
     * Bounds must be set because an ImageSpan draws its drawable at its bounds. Here the drawable
     * becomes a size by size square.
     */
    private static Drawable loadScaledDrawable(int drawableResid, int size) {
        Resources res = MainApplication.getInstance().getResources();
        Drawable drawable;
        drawable = res.getDrawable(drawableResid);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    public static String getEmoticonUrl(int id) {
        return ServerSwitcher.buildUrl("app/emoticon/" + id);
    }

    /**
     * Estimates display width by counting every token as one character, then adding back the text
     * width of tokens the map cannot resolve. For "hi[x]" with [x] unknown, the result is width of
     * "hi" plus one character, plus width("[x]") minus 1, rounded up.
     */
    public static int measureEmoticonLength(String text) {
        Pattern pattern = getEmoticonPattern();
        Matcher matcher = pattern.matcher(text);

        text = matcher.replaceAll("秘");
        double width = AppUtils.measureTextWidth(text);
        // replaceAll 之后匹配器停在末尾, 需重置才能逐个检查匹配项
        matcher.reset();
        while (matcher.find()) {
            if (!getEmoticonNameMap().containsKey(matcher.group())) {
                width += AppUtils.measureTextWidth(matcher.group()) - 1;
            }
        }
        return (int) Math.ceil(width);
    }

    /**
     * Blank input, including null, is returned unchanged. A known token becomes its display name
     * and an unknown one is deleted; for example "a[x]b" with [x] unknown becomes "ab". The
     * matcher keeps scanning the original string, while String.replace rewrites every copy of the
     * match in the working text.
     */
    public static String toPlainText(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }

        Pattern pattern = getEmoticonPattern();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String matchedString = matcher.group();
            Integer id = getEmoticonNameMap().get(matchedString);
            if (id == null) {
                text = text.replace(matchedString, "");
                continue;
            }
            // Delimited numeric tokens found in the map come out as the emoticon's display name.
            text = text.replace(matchedString, Emoticon.values()[id - 1].emotionName());
        }
        return text;
    }

    /**
     * Rewrites only bracketed display names found in the map to their formatted ids. Unknown
     * bracket text and delimited tokens are left as they are.
     */
    public static String toFormattedIds(String text) {
        Pattern pattern = getBracketPattern();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String matchedString = matcher.group();
            if (getEmoticonNameMap().containsKey(matchedString)) {
                text = text.replace(matchedString, Emoticon.values()[getEmoticonNameMap().get(matchedString) - 1].formattedId());
            }
        }
        return text;
    }

    /**
     * Both adapters are sized to the screen width. The recent adapter receives the shared recent
     * list as it stands at creation time. The pager starts on all emoticons. A height of 0 keeps
     * the layout params produced by inflation; any other height sets an explicit screen-width by
     * height frame.
     */
    public static View createEmoticonPanel(Context context, int height, LayoutInflater inflater, ViewGroup container) {
        final EmoticonPagerAdapter allAdapter = new EmoticonPagerAdapter(context, context.getResources().getDisplayMetrics().widthPixels);
        allAdapter.setEmoticons(EmoticonHelper.getEmoticonIds());
        final EmoticonPagerAdapter recentAdapter = new EmoticonPagerAdapter(context, context.getResources().getDisplayMetrics().widthPixels);
        recentAdapter.setEmoticons(EmoticonHelper.getRecentEmoticonIds());

        View view = inflater.inflate(R.layout.bottom_pan_emoticon, container, false);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        AppUtils.disableOverScroll(pager);

        pager.setAdapter(allAdapter);
        final IconPageIndicator indicator = (IconPageIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        final ImageView allButton = (ImageView) view.findViewById(R.id.all);
        final ImageView recentButton = (ImageView) view.findViewById(R.id.recent);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentButton.setImageResource(R.drawable.ic_emoticon_recent_closed);
                allButton.setImageResource(R.drawable.ic_emoticon_all_open);
                pager.setAdapter(allAdapter);
                // The indicator must rebuild its icons after the adapter swap, otherwise it keeps
                // showing the previous adapter's pages.
                indicator.notifyDataSetChanged();
            }
        });
        recentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentButton.setImageResource(R.drawable.ic_emoticon_recent_open);
                allButton.setImageResource(R.drawable.ic_emoticon_all_closed);
                pager.setAdapter(recentAdapter);
                indicator.notifyDataSetChanged();
            }
        });

        if (height != 0) {
            view.setLayoutParams(new FrameLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels, height));
        }
        return view;
    }

    /**
     * The clicked view's tag must hold an Integer emoticon id. The display name is inserted at the
     * cursor. When the cursor is at or past the end (for example, cursor 5 in 5 characters) or is
     * -1, the name is appended instead.
     */
    public static void clickOnEmoticonItem(EditText chatText, View view) {
        int id = (Integer) view.getTag();
        String emoticonName = Emoticon.values()[id - 1].emotionName();
        int cursorPos = chatText.getSelectionStart();
        Editable editable = chatText.getEditableText();
        if (cursorPos >= 0 && cursorPos < editable.length()) {
            editable.insert(cursorPos, emoticonName);
        } else {
            editable.append(emoticonName);
        }
    }

    /**
     * Sends a synthetic DEL key down and up so the EditText deletes exactly as a hardware
     * backspace would.
     */
    public static void clickOnDeleteEmoticonItem(EditText chatText, View view) {
        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
        chatText.onKeyDown(keyEventDown.getKeyCode(), keyEventDown);
        chatText.onKeyUp(keyEventUp.getKeyCode(), keyEventUp);
    }

    public static void setEmoticonText(final TextView textView, CharSequence text) {
        setEmoticonTextWithSize(textView, text, getDefaultIconSize());
    }

    /**
     * Null clears the view. Otherwise the new builder is stored as a tag. The async callback
     * re-sets the text only if that tag still holds the same builder, so a late network image for
     * earlier text cannot overwrite newer text.
     */
    public static void setEmoticonTextWithSize(final TextView textView, CharSequence text, final int size) {
        if (text == null) {
            textView.setText(null);
        } else {
            // Read before setText replaces the content, so it can be restored afterwards.
            final int selectionStart = textView.getSelectionStart();
            OnSpanReady onSpanReady = new OnSpanReady() {

                @Override
                public void onSpanReady(SpannableStringBuilder spannable) {
                    // Identity comparison on purpose: only the exact builder this call created
                    // counts.
                    if (spannable == textView.getTag(R.id.emoticon_builder_tag)) {
                        textView.setText(spannable);
                    }
                }
            };

            SpannableStringBuilder spannable = buildSpannable(text, onSpanReady, ImageSpan.ALIGN_BOTTOM, size);
            textView.setText(spannable);
            textView.setTag(R.id.emoticon_builder_tag, spannable);

            // Clamped to the new length. For example, a selection at 10 with new text of length 6
            // is placed at 6.
            if (textView instanceof EditText) {
                ((EditText) textView).setSelection(Math.min(selectionStart, spannable.length()));
            }
        }
    }

    /**
     * A trailing space is appended unless StringUtils.isBlank(text) holds. Uses baseline alignment and
     * no callback, so remote images update the builder without notifying anyone.
     */
    public static SpannableStringBuilder buildEmoticonSpannable(String text, int size) {

        if (!StringUtils.isBlank(text)) {
            text += " ";
        }

        SpannableStringBuilder spannable = buildSpannable(text, null, ImageSpan.ALIGN_BASELINE, size);

        return spannable;
    }

    /**
     * 本地没有的表情先以默认图占位, 网络图片加载完成后替换并回调 onSpanReady
     */
    public static SpannableStringBuilder buildSpannable(CharSequence text, final OnSpanReady onSpanReady, int align, int iconSize) {
        // Final copies so the anonymous image-loading listener can capture them.
        final int size = iconSize;
        final int alignment = align;

        SpannableStringBuilder spannable;
        // Null text yields an empty builder with no spans.
        if (text == null) {
            spannable = new SpannableStringBuilder("");
        } else {
            spannable = new SpannableStringBuilder(text);
            Pattern pattern = getEmoticonPattern();
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String iconName = matcher.group();
                Integer id = getEmoticonNameMap().get(iconName);
                if (id == null) {
                    // A delimited token missing from the map is parsed as a raw number between the
                    // first and last characters. Digits too large for an int throw
                    // NumberFormatException, and those tokens are skipped, as are ids below 1.
                    // Unknown bracket tokens are skipped as well.
                    if (iconName.startsWith("\uE000")) {
                        try {
                            id = Integer.valueOf(iconName.substring(1, iconName.length() - 1));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        if (id < 1) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                // Ids up to emoticonCount have bundled drawables. Anything larger shows e_default
                // and then loads from the server URL.
                if (id <= emoticonCount) {
                    ImageSpan imageSpan = createImageSpan(loadScaledDrawable(getEmoticonIcon(id), size), alignment);
                    spannable.setSpan(imageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ImageSpan imageSpan = createImageSpan(loadScaledDrawable(R.drawable.e_default, size), alignment);
                    spannable.setSpan(imageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The start and end are captured now because the matcher moves on before the
                    // image arrives.
                    final SpannableStringBuilder finalSpannable = spannable;
                    final int start = matcher.start();
                    final int end = matcher.end();
                    // A failed or cancelled load leaves the default image in place and never calls
                    // onSpanReady.
                    ImageLoader.getInstance().loadImage(getEmoticonUrl(id), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason fail) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Adds a span of the loaded bitmap over the same range, using the same
                            // size and alignment, then notifies the caller if one was given.
                            Drawable drawable = new BitmapDrawable(bitmap);
                            drawable.setBounds(0, 0, size, size);
                            ImageSpan imageSpan = createImageSpan(drawable, alignment);
                            finalSpannable.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (onSpanReady != null) {
                                onSpanReady.onSpanReady(finalSpannable);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                }
            }
        }
        return spannable;
    }

    /**
     * Called from the image loader's completion callback once a network emoticon has been placed
     * into the builder.
     */
    public static interface OnSpanReady {
        void onSpanReady(SpannableStringBuilder spannable);
    }

    private static ImageSpan createImageSpan(Drawable drawable, int alignment) {
        return new ImageSpan(drawable, alignment);
    }
}
