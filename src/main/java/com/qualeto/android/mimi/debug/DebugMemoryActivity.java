/*
 * Shows a memory report on the shared debug layout: Java runtime heap figures, native heap
 * figures, a row that runs garbage collection, and names taken from SearchHistory. Every row is
 * rebuilt by refresh, which onCreate calls and the gc row calls again after System.gc. Rows carry
 * an Integer tag, and onItemClick acts only on tag 1. metrics must be filled before refresh,
 * because addHeader converts its padding through it.
 */
package com.qualeto.android.mimi.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.SearchHistory;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView.TextItemListener;
import com.qualeto.android.mimi.util.AppUtils;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DebugMemoryActivity extends BaseMimiActivity implements TextItemListener {

	private LinearLayout container;
	private DisplayMetrics metrics;

	public static void launch(Context context) {
		context.startActivity(new Intent(context, DebugMemoryActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		container = (LinearLayout) this.findViewById(R.id.container);
		metrics = new DisplayMetrics();
		// This fills metrics in place; it has to run before refresh(), whose headers read it for
		// padding.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		refresh();
	}

	private void refresh() {
		// Clearing first makes each refresh replace the report rather than append a second copy
		// under the first.
		container.removeAllViews();

		addHeader("Runtime信息：");
		// maxMemory is the heap ceiling the VM will try to use, totalMemory is what it currently
		// holds, and freeMemory is the unused part of totalMemory.
		addItem("maxMemory：" + formatBytes(Runtime.getRuntime().maxMemory()), 0);
		addItem("totalMemory：" + formatBytes(Runtime.getRuntime().totalMemory()), 0);
		addItem("freeMemory：" + formatBytes(Runtime.getRuntime().freeMemory()), 0);
		addHeader("NativeHeap信息：");
		addItem("NativeHeapSize：" + formatBytes(Debug.getNativeHeapSize()), 0);
		addItem("NativeHeapAllocatedSize：" + formatBytes(Debug.getNativeHeapAllocatedSize()), 0);
		addItem("NativeHeapFreeSize：" + formatBytes(Debug.getNativeHeapFreeSize()), 0);

		addHeader("");
		// Tag 1 is the only value onItemClick handles; it runs System.gc and then rebuilds this
		// list.
		addItem("执行gc查看内存泄露, 多执行几次", 1);

		addHeader("以下Activity可能存在内存泄露：");
		List<String> activities = SearchHistory.getInstance().getHistory();
		for (int i = 0; i < activities.size(); i++) {
			String activity = activities.get(i);
			// Skips entries matched against "Debug" or "NavigationActivity"; the rest are listed
			// with tag 0, so clicking them does nothing.
			if (StringUtils.startsWith(activity, "Debug") || StringUtils.startsWith(activity, "NavigationActivity")) {
				continue;
			}
			addItem(activity, 0);
		}
	}

	private void addHeader(String text) {
		TextView tv = new TextView(this);
		// Horizontal padding is 16dp converted to pixels, while the vertical 4 is passed as raw
		// pixels.
		tv.setPadding(AppUtils.dpToPx(metrics, 16.0F), 4, AppUtils.dpToPx(metrics, 16.0F), 4);
		tv.setText(text);
		container.addView(tv);
	}

	private void addItem(String key, int tag) {
		SectionTextItemView itemView = new SectionTextItemView(this);
		itemView.setName(key);
		// Boxed so that onItemClick can unbox it with an Integer cast.
		itemView.setTag(Integer.valueOf(tag));
		itemView.setListener(this);
		container.addView(itemView);
	}

	/**
	 * Thresholds are strict, so exactly 1048576 bytes yields "1024k", 1536 yields "1.5k" and 500
	 * yields "500b". The "#.##" pattern keeps at most two decimals and drops trailing zeros.
	 */
	private String formatBytes(long sizeInBytes) {
		DecimalFormat format = new DecimalFormat("#.##");
		double srcSize = sizeInBytes;
		if (srcSize > 1024 * 1024) {
			return format.format(srcSize / (1024 * 1024)) + "m";
		}
		if (srcSize > 1024) {
			return format.format(srcSize / 1024) + "k";
		}
		return format.format(srcSize) + "b";
	}

	@Override
	public void onItemClick(SectionTextItemView itemView) {
		int position = (Integer) itemView.getTag();
		switch (position) {
		case 1:
			System.gc();
			refresh();
			break;

		default:
			break;
		}
	}
}
