/*
 * Shows a circle's tags as a three-column grid of fixed-size text cells and opens that tag's
 * secret list when one is tapped. onCreate reads the CircleTags extra put by start and closes the
 * screen if the circle or its tags are missing. It then sizes each cell from the screen width and
 * sets the grid's height from the row count. TagAdapter builds TagTextView cells that share one
 * layout-params object, and its tagAt lookup serves both display and onItemClick.
 */
package com.qualeto.android.mimi.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.CircleTags;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class CircleTagsActivity extends BaseMimiActivity implements AdapterView.OnItemClickListener {
	private CircleTags circleTags;
	private TagAdapter tagAdapter;
	
    public static void start(Context context, CircleTags circleTags) {
    	Intent intent = new Intent(context, CircleTagsActivity.class);
    	intent.putExtra("circleTags", circleTags);
    	context.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_tags);

		Intent intent = getIntent();
		circleTags = (CircleTags) intent.getSerializableExtra("circleTags");
		// Without a circle or at least one tag there is nothing to show, and getCircle is used
		// below and on click, so the screen closes instead.
		if (circleTags == null || circleTags.getCircle() == null || AppUtils.isCollectionEmpty(circleTags.getTags())) {
			finish();
			return;
		}
		
		setSubtitle(circleTags.getCircle().getName());

		GridView grid = (GridView) findViewById(R.id.tags_grid);
		
		int hSpacing = AppUtils.dpToPx(displayMetrics, 12f);
		// Screen width minus both side margins and the two gaps between three columns, split three
		// ways: 1080 px wide with 48 px margins and 36 px spacing gives (1080 - 96 - 72) / 3 = 304
		// px.
		int itemWidth = (displayMetrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.default_horizontal_margin) * 2 - hSpacing * 2) / 3;
		int itemHeight = AppUtils.dpToPx(displayMetrics, 32f);
		
		grid.setHorizontalSpacing(hSpacing);
		grid.setVerticalSpacing(hSpacing);
		grid.setOnItemClickListener(this);
		List<String> tags = circleTags.getTags();
		tagAdapter = new TagAdapter(this, tags, itemWidth, itemHeight);
		grid.setAdapter(tagAdapter);
		
		// Grid shows three tags per row; size it to fit all rows
		int vMargin = getResources().getDimensionPixelSize(R.dimen.default_horizontal_margin);
		// Rounds up: 7 tags give 7 / 3 = 2 rows, plus one for the remainder, so 3 rows.
		int tagLines = tags.size() / 3;
		if (tags.size() % 3 > 0) {
			tagLines++;
		}
		
		// With 3 rows this is 3 item heights, 2 spacings between rows and a margin at top and
		// bottom.
		int height = tagLines * itemHeight + (tagLines - 1) * hSpacing + vMargin * 2;
		grid.getLayoutParams().height = height;
	}
	
	private static class TagAdapter extends BaseAdapter {
		private Context context;
		private List<String> tags;
		private AbsListView.LayoutParams itemLayoutParams;

		public TagAdapter(Context context,
				List<String> tags, int itemWidth, int itemHeight) {
			super();
			this.context = context;
			this.tags = tags;
			itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);
		}

		@Override
		public int getCount() {
			return tags.size();
		}

		public String tagAt(int position) {
			return tags.get(position);
		}

		@Override
		public Object getItem(int position) {
			return tagAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; clicks are resolved by position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
            if (convertView == null) {
            	// New cells get the shared params, so each has the width and height computed in
            	// onCreate.
            	v = new TagTextView(context);
            	v.setLayoutParams(itemLayoutParams);
            } else {
                v = convertView;
            }
            String tag = tagAt(position);
            TagTextView tv = (TagTextView)v;
            tv.setText(tag);
			return v;
		}
	}
	
	private static class TagTextView extends TextView {
		public TagTextView(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
			setBackgroundResource(R.drawable.btn_bg_tag_1);
			setSingleLine();
			setEllipsize(TextUtils.TruncateAt.END);
			setTextColor(Color.rgb(0x1a, 0x1c, 0x1e));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String tag = tagAdapter.tagAt(position);
		if (tag != null) {
			TagSecretListActivity.start(this, circleTags.getCircle(), tag);
		}
	}
}
