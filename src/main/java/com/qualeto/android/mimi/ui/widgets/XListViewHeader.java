/*
 * Pull-to-refresh header whose inner layout height follows the pull but never drops below a
 * configured offset. State moves among 0 (idle), 1 (can refresh) and 2 (refreshing). setState
 * shows a progress bar instead of the arrow while refreshing, and flips the arrow with short
 * rotations between 0 and 1.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public class XListViewHeader extends LinearLayout {
	
	private LinearLayout headerLayout;
	private RelativeLayout contentView;
	private ImageView arrowView;
	private ProgressBar progressBar;
	private Animation rotateUpAnimation;
	private Animation rotateDownAnimation;
	
	// 0: no refresh, 1: can refresh, 2: refreshing
	private int state = 0;
	
	/**
	 * Minimum and starting height of the inner layout, in pixels.
	 */
	private int headerOffset;
	
	public XListViewHeader(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XListView);
		// Read as a pixel size from the first XListView attribute and used as pixels below.
		headerOffset = a.getDimensionPixelSize(0, 0);
		a.recycle();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, headerOffset);
		
		headerLayout = (LinearLayout) LayoutInflater.from(context).inflate(
		        R.layout.xlist_view_header, null);
		
		addView(headerLayout, lp);
		setGravity(Gravity.BOTTOM);
		contentView = (RelativeLayout)findViewById(R.id.xlist_view_header_content);
		arrowView = (ImageView)findViewById(R.id.xlist_view_header_arrow);
		progressBar = (ProgressBar)findViewById(R.id.xlist_view_header_progressbar);
		
		// Both rotations pivot on the arrow's centre and last 180 ms. fillAfter keeps the end
		// angle, so the arrow stays flipped while in state 1.
		rotateUpAnimation = new RotateAnimation(  
				0.0f, 180.0f,  
				Animation.RELATIVE_TO_SELF, 0.5f,  
				Animation.RELATIVE_TO_SELF, 0.5f);  
		rotateUpAnimation.setDuration(180);  
		rotateUpAnimation.setFillAfter(true);  
		rotateDownAnimation = new RotateAnimation(  
				-180.0f, 0.0f,  
				Animation.RELATIVE_TO_SELF, 0.5f,  
				Animation.RELATIVE_TO_SELF, 0.5f);  
		rotateDownAnimation.setDuration(180);  
		rotateDownAnimation.setFillAfter(true);
	}
	
	public RelativeLayout getViewContent(){
		return contentView;
	}
	public void setState(int state){
		// Repeating the current state is ignored, so animations are not restarted.
		if(state == this.state) return;
		
		// Only state 2 shows the spinner. Every other state shows the arrow.
		if (state == 2) {
			arrowView.clearAnimation();
			arrowView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
        } else {
        	arrowView.setVisibility(View.VISIBLE);
        	progressBar.setVisibility(View.INVISIBLE);
        }
		
		switch(state){
			case 1:
				if(this.state != 1){
					arrowView.clearAnimation();
					arrowView.startAnimation(rotateUpAnimation);
				}
			break;
			
			// Going idle rotates the arrow back down only when leaving state 1. Leaving state 2
			// just clears its animation. State 2 needs no case here.
			case 0:
				if(this.state == 1){
					
					arrowView.clearAnimation();
					arrowView.startAnimation(rotateDownAnimation);
				}
				if(this.state == 2){
					arrowView.clearAnimation();
				}
			break;
		}
		
		// Updated last because the switch compares against the previous state.
		this.state = state;
		
	}

    public int getHeaderOffset() {
        return headerOffset;
    }

    /**
     * Also resizes the inner layout to the new height at once, even if it had been pulled taller.
     */
    public void setHeaderOffset(int headerOffset) {
        this.headerOffset = headerOffset;

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
        lp.height = this.headerOffset;
        headerLayout.setLayoutParams(lp);
    }

    public void setVisibleHeight(int height) {
        // With an offset of 40 px, a request for 10 becomes 40, while 120 is applied unchanged.
        if (height < headerOffset) {
            height = headerOffset;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
        lp.height = height;
        headerLayout.setLayoutParams(lp);
    }
	
	public int getVisibleHeight(){
		return headerLayout.getLayoutParams().height;
	}
	
	public int getState(){
		return state;
	}
}
