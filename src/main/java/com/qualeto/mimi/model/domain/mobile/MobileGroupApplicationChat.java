/*
 * Describes a chat about an application to join a group: its status, whether the viewer owns the
 * group, the other party, and the group's id, name and validation question. The full constructor
 * passes the id to MobileChat and stores the rest. The public no-arg constructor leaves every
 * field here null or false for the setters to fill. isGroupOwner has no setter, so the ownership
 * flag comes only from the constructor.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileGroupApplicationChat extends MobileChat {
	private MobileGroupChatApplicationStatus applicationStatus;
	private boolean isGroupOwner;
	private MobileScopedUser converser;
	private String groupChatId;
	private String groupName;
	private String groupValidationQuestion;
	
	public MobileGroupApplicationChat(){
		
	}

	public MobileGroupApplicationChat(String id, MobileGroupChatApplicationStatus status, boolean isGroupOwner, MobileScopedUser converser, String groupChatId, String groupName, String groupValidationQuestion) {
		super(id);
		// The status parameter is stored as applicationStatus; null is accepted and printed as
		// null by toString.
		this.applicationStatus = status;
		this.isGroupOwner = isGroupOwner;
		this.converser = converser;
		this.groupChatId = groupChatId;
		this.groupName = groupName;
		this.groupValidationQuestion = groupValidationQuestion;
	}

	public MobileGroupChatApplicationStatus getApplicationStatus() {
		return applicationStatus;
	}
	
	public boolean isGroupOwner(){
		return isGroupOwner;
	}

	public MobileScopedUser getConverser() {
		return converser;
	}

	public String getGroupChatId() {
		return groupChatId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setConverser(MobileScopedUser converser) {
		this.converser = converser;
	}

	public void setGroupChatId(String groupChatId) {
		this.groupChatId = groupChatId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String getGroupValidationQuestion(){
		return groupValidationQuestion;
	}

	public void setGroupValidationQuestion(String groupValidationQuestion) {
		this.groupValidationQuestion = groupValidationQuestion;
	}

	public void setApplicationStatus(MobileGroupChatApplicationStatus applicationStatus){
		this.applicationStatus = applicationStatus;
	}

	@Override
	public String toString() {
		// Prints only the converser's id, or null when no converser is set,
		// including on instances made by the no-arg constructor.
		return "MobileGroupApplicationChat [applicationStatus="
				+ applicationStatus + ", isGroupOwner=" + isGroupOwner + ", converser="
				+ (converser == null ? null : converser.getId()) + ", groupChatId=" + groupChatId + ", groupName="
				+ groupName + ", groupValidationQuestion=" + groupValidationQuestion
				+ ", super=" + super.toString() + "]";
	}
	
}
