/*
 * A report made against one chat message. It holds the reporter's id and avatar, the reason, a
 * deleted flag, the ban id it belongs to and the reported message. The static parser maps mobile
 * report records into these objects, and getDisplayTime formats the report time once and caches
 * it.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.qualeto.android.mimi.models.chat.mapper.ChatMsgMapperFactory;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessageReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatMessageReport {

	private String id;
	/**
	 * JSON-ignored cache, filled on the first getDisplayTime call.
	 */
	@JsonIgnore
	private String displayTime;
	private Date reportTime;
	private String reportUserAvatar;
	private String reportUserId;
	private boolean deleted;
	private String reason;
	private String banId;

	private ChatMessage message;

	public String getBanId() {
		return banId;
	}

	public void setBanId(String banId) {
		this.banId = banId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getReportTime() {
		return reportTime;
	}

	public void setReportTime(Date reportTime) {
		this.reportTime = reportTime;
	}

	public String getReportUserAvatar() {
		return reportUserAvatar;
	}

	public void setReportUserAvatar(String reportUserAvatar) {
		this.reportUserAvatar = reportUserAvatar;
	}

	public String getReportUserId() {
		return reportUserId;
	}

	public void setReportUserId(String reportUserId) {
		this.reportUserId = reportUserId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public ChatMessage getMessage() {
		return message;
	}

	public void setMessage(ChatMessage message) {
		this.message = message;
	}

	/**
	 * Formats with a month and day that are not zero-padded and a 24-hour time. The result is
	 * cached, so a later setReportTime does not change the text already returned.
	 */
	public String getDisplayTime() {
		if (displayTime == null)
			displayTime = AppUtils.formatDate("yyyy-M-d HH:mm",
					reportTime);
		return displayTime;
	}

	/**
	 * Every report gets the same given banId. When AppUtils.isCollectionEmpty treats the input as
	 * empty, an empty new list comes back and no mapper is made.
	 */
	public static List<ChatMessageReport> parseChatMessageReports(
			String banId, List<MobileChatMessageReport> reports) {

		List<ChatMessageReport> reportList = new ArrayList<ChatMessageReport>();
		if (!AppUtils.isCollectionEmpty(reports)) {
			final ChatMsgMapperFactory factory = new ChatMsgMapperFactory();
			for (MobileChatMessageReport item : reports) {
				ChatMessageReport report = new ChatMessageReport();
				report.setBanId(banId);
				report.setDeleted(item.isDeleted());
				report.setReason(item.getReason());
				report.setReportTime(item.getReportTime());
				report.setId(item.getId());
				// The report user is dereferenced for both the avatar and the id, so each record
				// needs one.
				report.setReportUserAvatar(item.getReportUser().getAvatar());
				report.setReportUserId(item.getReportUser().getId());
				// The mapper is chosen from the record's message value, and the report's own id is
				// passed as the mapper's second argument.
				ChatMessage message = factory.<Object, ChatMessage> mapperFor(
						item.getMessage()).toChatMessage(item.getMessage(),
						item.getId());
				report.setMessage(message);
				reportList.add(report);
			}
		}
		return reportList;
	}
}
