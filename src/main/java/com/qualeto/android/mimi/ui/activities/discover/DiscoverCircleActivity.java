package com.qualeto.android.mimi.ui.activities.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.apdaters.CustomTabAdapter;
import com.qualeto.android.mimi.ui.apdaters.RecommendPagerAdapter;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;

/**
 * Recommended circles, one tab per RecommendType: circles to follow and circles to join.
 */
public class DiscoverCircleActivity extends BaseMimiActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DiscoverCircleActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_circle);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        CustomTabPageIndicator tabIndicator = (CustomTabPageIndicator) findViewById(R.id.indicator);
        RecommendPagerAdapter pagerAdapter = new RecommendPagerAdapter(getSupportFragmentManager(), 0);
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setTabAdapter(new CustomTabAdapter(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)));
        tabIndicator.setViewPager(viewPager);
    }
}
