/*
 * Abstract base for section rows. The constructor reads a name and icon from the SectionItemView
 * styleable attributes, inflates section_list_item, keeps its name label and extContainer in an
 * ItemViewHolder, lets the subclass fill extContainer through initContent, and then adds the row
 * to fill this view. The setters later change the label text and icon through that holder.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public abstract class SectionItemView extends AbsSectionItemView {
    protected ItemViewHolder holder;

    public SectionItemView(Context context) {
        this(context, null);
    }

    public SectionItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SectionItemView);
        // Read by position, so the indices depend on the declared order of the styleable's
        // attributes.
        CharSequence name = a.getText(0);
        Drawable icon = a.getDrawable(1);
        a.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout's own root params are not applied; the
        // MATCH_PARENT params are given at addView below.
        RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.section_list_item, null);
        holder = new ItemViewHolder(content);
        holder.nameView.setText(name);
        holder.nameView.setTextColor(Color.BLACK);

        if (icon != null) {
            setIcon(icon);
        }

        // Runs before subclass constructors and field initializers, so subclasses must not rely on
        // their own fields being set here.
        initContent();

        addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    public void setName(int id){
        holder.nameView.setText(id);
    }
    public void setName(String text){
        holder.nameView.setText(text);
    }

    public String getName(){
        return (String) holder.nameView.getText();
    }

    public void setIcon(int id){
        Drawable icon = resources.getDrawable(id);
        setIcon(icon);
    }

    private void setIcon(Drawable icon) {
        // Scaled to a 32 dp square; setCompoundDrawables uses the drawable's bounds as they are,
        // so they must be set first.
        int iconSize = AppUtils.dpToPx(displayMetrics, 32.0F);
        icon.setBounds(0, 0, iconSize, iconSize);
        holder.nameView.setCompoundDrawables(icon, null, null, null);
    }

    protected abstract void initContent();

    static class ItemViewHolder {
        TextView nameView;
        RelativeLayout extContainer;

        public ItemViewHolder(View content) {
            this.nameView = (TextView) content.findViewById(R.id.section_item_name);
            this.extContainer = (RelativeLayout) content.findViewById(R.id.section_item_ext);
        }
    }

}
