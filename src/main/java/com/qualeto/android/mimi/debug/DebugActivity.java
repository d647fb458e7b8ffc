/*
 * Builds the debug menu screen with one clickable row per DebugPage constant, each labelled with
 * the constant's label. A click reads the constant back from the row's tag and opens the traffic
 * or memory screen.
 */
package com.qualeto.android.mimi.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView.TextItemListener;

public class DebugActivity extends BaseMimiActivity implements TextItemListener {

	/**
	 * Constants are turned into rows in declaration order. A new constant gets a row
	 * automatically, but needs its own case in onItemClick, or the default branch ignores its
	 * clicks.
	 */
	private enum DebugPage {
		TRAFFIC("流量"), MEMORY("内存");
		private String label;

		DebugPage(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	private LinearLayout container;

	public static void launch(Context context) {
		context.startActivity(new Intent(context, DebugActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		initViews();
	}

	private void initViews() {
		container = (LinearLayout) this.findViewById(R.id.container);
		for (int i = 0; i < DebugPage.values().length; i++) {
			SectionTextItemView itemView = new SectionTextItemView(this);
			itemView.setName(DebugPage.values()[i].getLabel());
			// The tag carries the enum constant so that onItemClick can cast it back without any
			// lookup table.
			itemView.setTag(DebugPage.values()[i]);
			itemView.setListener(this);
			container.addView(itemView);
		}
	}

	@Override
	public void onItemClick(SectionTextItemView itemView) {
		DebugPage debugPage = (DebugPage) itemView.getTag();
		switch (debugPage) {
		case TRAFFIC:
			DebugTrafficActivity.launch(this);
			break;
		case MEMORY:
			DebugMemoryActivity.launch(this);
			break;

		default:
			break;
		}
	}
}
