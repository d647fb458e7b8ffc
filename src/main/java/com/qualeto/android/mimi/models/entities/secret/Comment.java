/*
 * Client-side comment model, built either locally from typed text or from a server MobileComment.
 * parseComment copies the server fields and converts nested replies through parseComments, which
 * calls parseComment again for each entry, so a whole reply tree is converted in one call. A
 * comment created from text starts with a null status, while a parsed one is marked SUCCESS.
 */
package com.qualeto.android.mimi.models.entities.secret;

import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.mimi.model.domain.mobile.MobileComment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Comment {
	/**
	 * parseComment sets SUCCESS; the content constructor leaves status null until setStatus is
	 * called.
	 */
	public enum CommentStatus {
		SENDING, FAILED, SUCCESS
	}

	private String id;
	private String content;
	private ScopedUser scopedUser;
	private Date commentTime;
	private int floor;
	private long likedCount;
	private boolean likedByCurUser;
	private boolean isSecretAuthor;
	private boolean canDelete;
	private boolean allowConversation;
	private boolean isHot;
	private boolean isBlocked;
	/**
	 * Boxed so a null server value is kept as null; unlike the other flags, callers of
	 * isFromCircle must handle null before unboxing.
	 */
	private Boolean isFromCircle;
	
	private String source;

	private CommentStatus status;

	private List<Comment> replies;// 回复别人的comments
	private long replyCount;// 别人回复自己的数量
	
	private ScopedUser repliedScopedUser;//被回复者信息
	
	/**
	 * Neither id is filled by parseComment; both stay null unless set through their setters.
	 */
	private String rootCommentId;
	private String repliedCommentId;

	private boolean dislikedByCurUser;
	private long dislikedCount;

	public Comment() {
	}

	/**
	 * Content is converted by EmoticonHelper.toFormattedIds before it is stored, and the time is
	 * read from the device clock at construction; id and status stay null until set.
	 */
	public Comment(String content) {
		this.content = EmoticonHelper.toFormattedIds(content);
		this.commentTime = new Date(System.currentTimeMillis());
		this.scopedUser = new ScopedUser(null, null, null, true);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ScopedUser getScopedUser() {
		return scopedUser;
	}

	public void setScopedUser(ScopedUser scopedUser) {
		this.scopedUser = scopedUser;
	}

	public Date getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(Date commentTime) {
		this.commentTime = commentTime;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public long getLikedCount() {
		return likedCount;
	}

	public void setLikedCount(long likedCount) {
		this.likedCount = likedCount;
	}

	public boolean isLikedByCurUser() {
		return likedByCurUser;
	}

	public void setLikedByCurUser(boolean likedByCurUser) {
		this.likedByCurUser = likedByCurUser;
	}

	public long getDislikedCount() {
		return dislikedCount;
	}

	public void setDislikedCount(long dislikedCount) {
		this.dislikedCount = dislikedCount;
	}

	public boolean isDislikedByCurUser() {
		return dislikedByCurUser;
	}

	public void setDislikedByCurUser(boolean dislikedByCurUser) {
		this.dislikedByCurUser = dislikedByCurUser;
	}

	public boolean isSecretAuthor() {
		return isSecretAuthor;
	}

	public void setSecretAuthor(boolean isSecretAuthor) {
		this.isSecretAuthor = isSecretAuthor;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isAllowConversation() {
		return allowConversation;
	}

	public void setAllowConversation(boolean allowConversation) {
		this.allowConversation = allowConversation;
	}

	public boolean isHot() {
		return isHot;
	}

	public void setHot(boolean isHot) {
		this.isHot = isHot;
	}
	
	public boolean isBlocked() {
		return isBlocked;
	}

	public Boolean isFromCircle() {
		return isFromCircle;
	}

	public void setIsFromCircle(Boolean isFromCircle) {
		this.isFromCircle = isFromCircle;
	}

	public void setBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public CommentStatus getStatus() {
		return status;
	}

	public void setStatus(CommentStatus status) {
		this.status = status;
	}

	/**
	 * Lazily creates an empty list, so this never returns null. The returned list is the stored
	 * instance, so adding to it changes this comment's replies.
	 */
	public List<Comment> getReplies() {
		if (replies == null) {
			replies = new ArrayList<Comment>();
		}
		return replies;
	}

	/**
	 * Stores the given reference; null is allowed, and getReplies will then create a fresh empty
	 * list.
	 */
	public void setReplies(List<Comment> replies) {
		this.replies = replies;
	}
	
	public long getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(long replyCount) {
		this.replyCount = replyCount;
	}

	public ScopedUser getRepliedScopedUser() {
		return repliedScopedUser;
	}

	public void setRepliedScopedUser(ScopedUser repliedScopedUser) {
		this.repliedScopedUser = repliedScopedUser;
	}

	public String getRootCommentId() {
		return rootCommentId;
	}

	public void setRootCommentId(String rootCommentId) {
		this.rootCommentId = rootCommentId;
	}

	public String getRepliedCommentId() {
		return repliedCommentId;
	}

	public void setRepliedCommentId(String repliedCommentId) {
		this.repliedCommentId = repliedCommentId;
	}

	/**
	 * Returns null for null input; otherwise fields are assigned directly rather than through
	 * setters.
	 */
	public static Comment parseComment(MobileComment mobileComment) {
		if (mobileComment == null) {
			return null;
		}

		Comment comment = new Comment();
		comment.id = mobileComment.getId();
		comment.content = mobileComment.getContent();
		comment.scopedUser = ScopedUser.parseScopedUser(mobileComment.getScopedUser());
		comment.commentTime = mobileComment.getCommentTime();
		comment.floor = mobileComment.getFloor();
		comment.likedCount = mobileComment.getLikedCount();
		comment.likedByCurUser = mobileComment.isLikedByCurUser();
		comment.dislikedByCurUser = mobileComment.isDislikedByCurUser();
		comment.dislikedCount = mobileComment.getDislikedCount();
		comment.isSecretAuthor = mobileComment.isSecretAuthor();
		comment.canDelete = mobileComment.isCanDelete();
		comment.allowConversation = mobileComment.isAllowConversation();
		comment.isHot = mobileComment.isHot();
		comment.isBlocked = mobileComment.isBlocked();
		comment.isFromCircle = mobileComment.isFromCircle();
		comment.source = mobileComment.getSource();
		comment.status = CommentStatus.SUCCESS;
		
		comment.repliedScopedUser = ScopedUser.parseScopedUser(mobileComment.getRepliedScopedUser());
		// The server reply count is boxed, so null is checked before unboxing into the primitive
		// field. For example, null becomes 0 and 5 stays 5.
		comment.replyCount = mobileComment.getReplyCount() == null ? 0 : mobileComment.getReplyCount();
		
		// Recursion depth follows the server's reply nesting; a null or empty reply list yields an
		// empty list, never null.
		comment.replies = parseComments(mobileComment.getReplies());
		
		return comment;
	}

	/**
	 * Always returns a new mutable list; null and empty input both give an empty list. Null
	 * entries parse to null and are dropped, so the result can be shorter than the input.
	 */
	public static List<Comment> parseComments(
			List<MobileComment> comments) {
		List<Comment> resList = new ArrayList<Comment>();
		if (comments != null && !comments.isEmpty()) {
			for (MobileComment comment : comments) {
				Comment parseComment = parseComment(comment);
				if (parseComment != null) {
					resList.add(parseComment);
				}
			}
		}
		return resList;
	}

}
