package com.qualeto.android.mimi.models.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The reasons a user can report content for. The type is what the report request sends; the
 * description is what the report dialog lists.
 */
public class Violation {

	public static class ReportItem {
		private String type;
		private String desc;

		public ReportItem(String type, String desc) {
			this.type = type;
			this.desc = desc;
		}

		public String getType() {
			return type;
		}

		public String getDesc() {
			return desc;
		}
	}

	private static List<ReportItem> build(boolean anonymous) {
		List<ReportItem> items = new ArrayList<ReportItem>();
		items.add(new ReportItem("porn", "Pornography"));
		items.add(new ReportItem("ad", "Advertising"));
		items.add(new ReportItem("abuse", "Personal attack"));
		// Only anonymous content can reveal who someone is without their consent.
		if (anonymous) {
			items.add(new ReportItem("privacy", "Revealing privacy"));
		}
		items.add(new ReportItem("other", "Other"));
		return items;
	}

	public static List<ReportItem> getReportTypeAboutSecret(boolean anonymous) {
		return build(anonymous);
	}

	public static List<ReportItem> getReportTypeAboutChat(boolean anonymous) {
		return build(anonymous);
	}

	public static List<ReportItem> getReportTypeAboutComment(boolean anonymous) {
		return build(anonymous);
	}

	public static List<ReportItem> getReportTypeAboutSurvey() {
		return build(false);
	}
}
