/*
 * Extends the view-pager tab indicator so that tabs come from a pluggable TabAdapter instead of
 * fixed text views. notifyDataSetChanged clears the tab strip and reads each page title from the
 * pager adapter. For each page, the TabAdapter creates one CustomTabView, which gets a shared
 * click listener that switches the pager. Each CustomTabView remembers its page index and caps its
 * measured width. setTabAdapter must be called before notifyDataSetChanged runs, because addTab
 * calls into the adapter.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.viewpagerindicator.IcsLinearLayout;
import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.mimi.R;

public class CustomTabPageIndicator extends TabPageIndicator {
    private TabAdapter tabAdapter;

    public CustomTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabPageIndicator(Context context){
        this(context, null);
    }

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CustomTabView tabView = (CustomTabView)view;
            // Reads the current item before setCurrentItem changes it. Only a click on the tab
            // that was already current also calls onTabReselected.
            final int oldSelected = mViewPager.getCurrentItem();
            final int newSelected = tabView.getIndex();
            mViewPager.setCurrentItem(newSelected);
            if (oldSelected == newSelected && mTabReselectedListener != null) {
                mTabReselectedListener.onTabReselected(newSelected);
            }
        }
    };

    /**
     * The adapter builds each tab. Its selected state comes from comparing the tab's index with mSelectedTabIndex
     * when the tab is created.
     */
    private void addTab(int index, CharSequence text) {
        CustomTabView tabView = tabAdapter.createTab(index, text, mMaxTabWidth);
        tabView.setFocusable(true);
        tabView.setOnClickListener(tabClickListener);
        tabView.setSelected(mSelectedTabIndex == index);
        // Every tab is added with the adapter's single LayoutParams instance.
        mTabLayout.addView(tabView, tabAdapter.tabLayoutParams);
    }

    public void setTabAdapter(TabAdapter tabAdapter) {
        this.tabAdapter = tabAdapter;
    }

    @Override
    public void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            if (title == null) {
                title = EMPTY_TITLE;
            }
            addTab(i, title);
        }
        // A stored index at or above count is pulled back to the last tab.
        if (count > 0 && mSelectedTabIndex >= count) {
            // For example, a stored index of 3 with 2 pages becomes 1. With no pages the index is
            // kept.
            mSelectedTabIndex = count - 1;
        }
        // Re-selects the stored index after the tabs are rebuilt.
        setCurrentItem(mSelectedTabIndex);
        requestLayout();
    }

    public IcsLinearLayout getTabLayout() {
        return mTabLayout;
    }

    public abstract static class TabAdapter {
        private LinearLayout.LayoutParams tabLayoutParams;
        protected Context context;

        public TabAdapter(Context context) {
            // Default tabs are 0 wide with weight 1 and full height, so they share the strip's
            // width equally.
            this(context, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        public TabAdapter(Context context, LinearLayout.LayoutParams tabLayoutParams) {
            this.context = context;
            this.tabLayoutParams = tabLayoutParams;
        }

        /**
         * Called once per page on every notifyDataSetChanged. index is the page position and
         * maxWidth is the indicator's width cap.
         */
        protected abstract CustomTabView createTab(int index, CharSequence title, int maxWidth);
    }

    public static class CustomTabView extends FrameLayout {
        private int index;
        private int maxWidth;

        public CustomTabView(Context context, int index, int maxWidth) {
            // Uses the indicator's tab style attribute as the default style, so tabs pick up the
            // theme's tab appearance.
            super(context, null, R.attr.vpiTabPageIndicatorStyle);
            this.index = index;
            this.maxWidth = maxWidth;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures normally first and measures again at exactly maxWidth only when the result
            // exceeds a positive cap. With a cap of 200, a 260 px tab is re-measured to 200. A cap
            // of 0 or less means no limit.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (maxWidth > 0 && getMeasuredWidth() > maxWidth) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }

        public int getIndex() {
            return index;
        }
    }
}
