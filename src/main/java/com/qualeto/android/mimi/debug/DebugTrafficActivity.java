/*
 * Shows network traffic figures on the shared debug layout. refresh puts a refresh row first, then
 * a line per NetworkStats request stat (call count, URL, byte size), then this app UID's byte and
 * packet totals from TrafficStats. Only the refresh row gets a listener and tag 1, so it is the
 * one row that reaches onItemClick, which rebuilds the whole list.
 */
package com.qualeto.android.mimi.debug;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.NetworkStats;
import com.qualeto.android.mimi.api.NetworkStats.RequestStat;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView.TextItemListener;
import com.qualeto.android.mimi.util.AppUtils;

import java.text.DecimalFormat;
import java.util.List;

public class DebugTrafficActivity extends BaseMimiActivity implements TextItemListener {

	private LinearLayout container;
	private DisplayMetrics metrics;

	public static void launch(Context context) {
		context.startActivity(new Intent(context, DebugTrafficActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		metrics = new DisplayMetrics();
		// metrics has to be filled before refresh(), because addHeader converts its 16dp padding
		// through it.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		container = (LinearLayout) this.findViewById(R.id.container);
		refresh();
	}

	private void refresh() {
		// Clearing first makes a refresh replace the previous rows instead of stacking a new set
		// below them.
		container.removeAllViews();
		SectionTextItemView itemView = new SectionTextItemView(this);
		itemView.setName("点击刷新");
		itemView.setListener(this);
		itemView.setTag(Integer.valueOf(1));
		container.addView(itemView);

		addHeader("请求统计：");
		List<RequestStat> stats = NetworkStats.getInstance().getStats();
		for (int i = 0; i < stats.size(); i++) {
			RequestStat stat = stats.get(i);
			// A stat with count 3 and 1536 bytes renders as "[3] " plus the URL, followed by the
			// separator and "1.5k".
			addItem("[" + stat.getCount() + "] " + stat.getUrl() + "：" + formatBytes(stat.getBytes()));
		}

		showDeviceTraffic();
	}

	private void showDeviceTraffic() {
		addHeader("开机到现在的无秘的流量统计：");
		// TrafficStats counts per UID since boot; where the platform does not support this it
		// returns UNSUPPORTED (-1), which formats as "-1b".
		addItem("recv：" + formatBytes(TrafficStats.getUidRxBytes(Process.myUid())));
		addItem("send：" + formatBytes(TrafficStats.getUidTxBytes(Process.myUid())));
		// Packet counts are shown as plain numbers, not passed through formatBytes.
		addItem("recv_packets：" + TrafficStats.getUidRxPackets(Process.myUid()));
		addItem("send_packets：" + TrafficStats.getUidTxPackets(Process.myUid()));
	}

	private void addHeader(String text) {
		TextView tv = new TextView(this);
		tv.setPadding(AppUtils.dpToPx(metrics, 16.0F), 4, AppUtils.dpToPx(metrics, 16.0F), 4);
		tv.setText(text);
		container.addView(tv);
	}

	/**
	 * Sets no listener and no tag, so these rows never reach onItemClick and its Integer cast.
	 */
	private void addItem(String key) {
		SectionTextItemView itemView = new SectionTextItemView(this);
		itemView.setName(key);
		container.addView(itemView);
	}

	private String formatBytes(long sizeInBytes) {
		DecimalFormat format = new DecimalFormat("#.##");
		double srcSize = sizeInBytes;
		// Same strict thresholds as the memory screen: 2097152 bytes gives "2m", and 2048 gives
		// "2k".
		if (srcSize > 1024D * 1024) {
			return format.format(srcSize / (1024D * 1024)) + "m";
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
			refresh();
			break;

		default:
			break;
		}
	}
}
