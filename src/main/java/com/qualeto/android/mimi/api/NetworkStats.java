/*
 * Counts responses and bytes per URL path while the app is in dev mode, so getStats can show
 * traffic totals. recordResponse, recordPush and recordVoice do nothing unless
 * MainApplication.isDevMode() is true. Each one feeds record, which keeps one RequestStat per key
 * in a map. Push and voice traffic go under the fixed keys "push" and "voice".
 */
package com.qualeto.android.mimi.api;

import com.squareup.okhttp.Response;
import com.qualeto.android.mimi.app.MainApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkStats {
	private static final Logger LOG = LoggerFactory.getLogger(NetworkStats.class);
	private static NetworkStats INSTANCE;

	/**
	 * Keyed by URL path or by one of the fixed names; entries are added but never removed.
	 */
	private Map<String, RequestStat> statsMap = new HashMap<String, RequestStat>();

	private NetworkStats() {
	}

	public static NetworkStats getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NetworkStats();
		}
		return INSTANCE;
	}

	/**
	 * count and bytes start at zero and are raised only by record.
	 */
	public static class RequestStat {
		private String url;
		private int count;
		private long bytes;

		public RequestStat(String url) {
			super();
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public long getBytes() {
			return bytes;
		}

		public void setBytes(long bytes) {
			this.bytes = bytes;
		}
	}

	/**
	 * Returns a new list, but its elements are the same RequestStat objects that record keeps
	 * updating.
	 */
	public List<RequestStat> getStats() {
		List<RequestStat> stats = new ArrayList<RequestStat>();
		for (RequestStat stat: statsMap.values()) {
			stats.add(stat);
		}
		return stats;
	}

	public void recordResponse(Response response) {
		if (MainApplication.isDevMode()) {
			if (response.isSuccessful()) {
				// Only the path is used, so requests that differ just in their query string share
				// one entry.
				String url = response.request().url().getPath();
				try {
					// Size is the body's content length plus the character count of the headers.
					record(url, response.body().contentLength() + measureHeaders(response.headers().toMultimap()));
				} catch (IOException e) {
					LOG.warn(e.toString());
				}
			}
		}
	}
	
	/**
	 * Counts characters of header names and values and skips null keys and any name containing
	 * "TC-Metric". For example, a header "Date" with a 29-character value adds 33.
	 */
	private long measureHeaders(Map<String, List<String>> headers) {
		long bytes = 0L;
		for (Map.Entry<String, List<String>> header: headers.entrySet()) {
			if (header.getKey() != null && !header.getKey().contains("TC-Metric")) {
				bytes += header.getKey().length();
				for (String value: header.getValue()) {
					bytes += value.length();
				}
			}
		}
		
		return bytes;
	}

	/**
	 * For example, two calls for "/a" with 100 and 50 bytes leave count 2 and bytes 150.
	 */
	private void record(String url, long bytes) {
		RequestStat stat = statsMap.get(url);
		if (stat == null) {
			stat = new RequestStat(url);
			statsMap.put(url, stat);
		}
		
		stat.setCount(stat.getCount() + 1);
		stat.setBytes(stat.getBytes() + bytes);
	}

	public void recordPush(long bytes) {
		if (MainApplication.isDevMode()) {
			record("push", bytes);
		}
	}
	
	public void recordVoice(Response response) {
		if (MainApplication.isDevMode() && response.isSuccessful()) {
			try {
				// Voice counts only the body length, without headers.
				record("voice", response.body().contentLength());
			} catch (IOException e) {
				
			}
		}
	}
}
