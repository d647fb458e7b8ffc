/*
 * Builds titled sections of clickable tag chips, laid out three per row, and reports chip clicks
 * and "clear" clicks to one listener. The constructor computes the chip width and margin once from
 * the screen width. createSection then inflates the section layout and fills it row by row. The
 * builder itself is the click listener for every chip, so clicks arrive as the chip's text. The
 * listener may be null, and then clicks are ignored.
 */
package com.qualeto.android.mimi.ui.widgets.publish;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class TagSectionBuilder implements View.OnClickListener {
    private Context context;
    private ViewGroup container;
    private TagSectionListener listener;

    private int tagWidth, tagMargin;

    public TagSectionBuilder(Context context, ViewGroup container, TagSectionListener listener) {
        this.context = context;
        this.container = container;
        this.listener = listener;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Three chips share the screen width minus four 16dp gaps. For example, if 16dp converts
        // to 32px on a 1080px-wide screen, each chip is (1080 - 128) / 3 = 317px wide.
        tagWidth = (displayMetrics.widthPixels - AppUtils.dpToPx(displayMetrics, 16) * 4) / 3;
        tagMargin = AppUtils.dpToPx(displayMetrics, 8);
    }

    public View createSection(String title, List<String> tags, boolean clearable) {
        View section = LayoutInflater.from(context).inflate(R.layout.tag_section, container, false);

        TextView titleText = (TextView) section.findViewById(R.id.tag_section_title);
        TextView clearText = (TextView) section.findViewById(R.id.tag_section_clear);
        LinearLayout tagsContainer = (LinearLayout) section.findViewById(R.id.tag_section_tags_container);

        titleText.setText(title);

        // The clear control is visible and wired to onClear only for clearable sections; otherwise
        // it is GONE.
        AppUtils.setVisibilityIfChanged(clearText, clearable ? View.VISIBLE : View.GONE);

        if (clearable) {
            clearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClear();
                    }
                }
            });
        }

        LinearLayout tagRow = null;
        int size = tags.size();
        for (int i = 0; i < size; i++) {
            // A new row starts at every third tag. A row is attached once it holds three tags or
            // when the last tag is placed, so 7 tags give rows of 3, 3 and 1. An empty list adds
            // no rows.
            if (i % 3 == 0) {
                tagRow = new LinearLayout(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = tagMargin;
                lp.bottomMargin = tagMargin;
                tagRow.setLayoutParams(lp);
            }
            tagRow.addView(createTag(tags.get(i)));

            int index = i + 1;
            if (index % 3 == 0 || i == size - 1) {
                tagsContainer.addView(tagRow);
            }
        }

        return section;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Every chip shares this handler, so the tag is identified by its displayed text
            // rather than by its position.
            listener.onTagClick(((TextView) v).getText().toString());
        }
    }

    private TextView createTag(String tagName) {
        TextView tag = createTagView(context, tagName);

        // Each chip gets the computed fixed width, with tagMargin on both sides. Long names are
        // cut with an ellipsis by createTagView.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tagWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = tagMargin;
        lp.rightMargin = tagMargin;
        tag.setLayoutParams(lp);
        tag.setOnClickListener(this);

        return tag;
    }
    
    /**
     * Static so that other screens can build a chip with the same look. It sets no layout params
     * or click listener; createTag adds those.
     */
    public static TextView createTagView(Context context, String tagName) {
        TextView tag = new TextView(context);
        tag.setBackgroundResource(R.drawable.btn_bg_tag_1);
        tag.setGravity(Gravity.CENTER);
        tag.setText(tagName);
        tag.setEllipsize(TextUtils.TruncateAt.END);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        return tag;
    }

    public static interface TagSectionListener {
        public void onTagClick(String tagName);

        public void onClear();
    }


}
