/*
 * Radio-style group over a list of section rows, where selectItem marks one registered item
 * selected and clears the rest. Items are kept in a separate registry filled by addItem, not taken
 * from the view's children.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class SectionRadioGroupView extends SectionListView {
    private List<SectionRadioItemView> items = new ArrayList<SectionRadioItemView>();
    private SectionRadioItemView selectedItem;

    public SectionRadioGroupView(Context context) {
        this(context, null);
    }

    public SectionRadioGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionRadioGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addItem(SectionRadioItemView item) {
        // Duplicate registrations are ignored, compared with equals.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void selectItem(SectionRadioItemView item) {
        // Reselecting the current item does nothing; passing null, or an item never added,
        // deselects every registered item.
        if (selectedItem != item) {
            selectedItem = item;
            for (SectionRadioItemView itemView : items) {
                itemView.setItemSelected(itemView == item);
            }
        }
    }
}
