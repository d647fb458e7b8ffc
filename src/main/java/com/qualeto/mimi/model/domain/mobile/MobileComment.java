/*
 * Carries one comment for a mobile client: its author view, text, time, like and dislike tallies,
 * per-viewer flags and optional reply data. Every multi-argument constructor funnels into the
 * six-argument base constructor. The two public long constructors call the private one, which
 * calls the base with a null replied user and then fills counts and flags. The base copies name
 * and avatar out of the scoped user, so those deprecated fields are snapshots taken at
 * construction. Reply data is either a reply count with nested replies or a replied-to user,
 * depending on the public constructor used, and the other side stays null.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;
import java.util.List;

public class MobileComment {
		private String id;
		private String content;
		private MobileScopedUser scopedUser;
		
		@Deprecated
		private String name;
		@Deprecated
		private String avatar;
		
		private Date commentTime;
		
		/**
		 * Although deprecated, every multi-argument constructor still takes floor and passes it
		 * down the chain to be stored.
		 */
		@Deprecated
		private int floor; 
		
		/**
		 * These defaults of zero and false stand for objects built with the no-arg or six-argument
		 * constructor.
		 */
		private long likedCount = 0;
		private boolean likedByCurUser = false;
		private boolean isSecretAuthor = false;
		private boolean canDelete = false;
		private boolean allowConversation = false;
		private boolean isHot = false;
		/**
		 * No constructor sets this; only setBlocked changes it from false.
		 */
		private boolean isBlocked = false;
		/**
		 * Tri-state: null means no value was given, which differs from false. The getter returns
		 * the boxed value, so unboxing it without a check throws NullPointerException.
		 */
		private Boolean isFromCircle = null;
		private String source;
		
		private long dislikedCount;
		private boolean dislikedByCurUser;
		private String foldReason;
		
		private MobileScopedUser repliedScopedUser;
		
		/**
		 * Boxed, so it stays null unless the replies constructor ran. That constructor boxes its
		 * long argument, so a count of 0 is stored as 0, not null.
		 */
		private Long replyCount;
		private List<MobileComment> replies;
		
		public MobileComment() {
		}
		
		/**
		 * Precondition: mobileScopedUser must be non-null, because its name and avatar are read
		 * here; null throws NullPointerException. repliedScopedUser may be null.
		 */
		public MobileComment(String id, String content, Date commentTime, int floor, MobileScopedUser mobileScopedUser, MobileScopedUser repliedScopedUser) {
			this.id = id;
			this.content = content;
			this.scopedUser = mobileScopedUser;
			this.name = mobileScopedUser.getName();
			this.avatar = mobileScopedUser.getAvatar();
			this.commentTime = commentTime;
			this.floor = floor;
			this.repliedScopedUser = repliedScopedUser;
		}
		
		public MobileComment(String id, String content, Date commentTime, int floor,
				long likedCount, boolean likedByCurUser, boolean isSecretAuthor, boolean canDelete, 
				boolean allowConversation, boolean isHot, Boolean isFromCircle, String source,
				long dislikedCount, boolean dislikedByCurUser, String foldReason,
				long replyCount, MobileScopedUser scopedUser,List<MobileComment> replies
				) {
			// The delegation passes no replied user, so a comment built here has replies but a
			// null repliedScopedUser.
			this(id, content, commentTime, floor, likedCount, likedByCurUser, isSecretAuthor, canDelete, 
					allowConversation, isHot, isFromCircle, source, 
					dislikedCount, dislikedByCurUser, foldReason, scopedUser);
			this.replyCount = replyCount;
			this.replies = replies;
		}
		
		public MobileComment(String id, String content, Date commentTime, int floor,
				long likedCount, boolean likedByCurUser, boolean isSecretAuthor, boolean canDelete, 
				boolean allowConversation, boolean isHot, Boolean isFromCircle, String source,
				long dislikedCount, boolean dislikedByCurUser, String foldReason,
				MobileScopedUser scopedUser, MobileScopedUser repliedScopedUser
				) {
			// Leaves replyCount and replies null; only repliedScopedUser is added on top of the
			// shared setup.
			this(id, content, commentTime, floor, likedCount, likedByCurUser, isSecretAuthor, canDelete, 
					allowConversation, isHot, isFromCircle, source, 
					dislikedCount, dislikedByCurUser, foldReason, scopedUser);
			this.repliedScopedUser = repliedScopedUser;
		}
		
		private MobileComment(String id, String content, Date commentTime, int floor,
				long likedCount, boolean likedByCurUser, boolean isSecretAuthor, boolean canDelete, 
				boolean allowConversation, boolean isHot, Boolean isFromCircle, String source,
				long dislikedCount, boolean dislikedByCurUser, String foldReason,
				MobileScopedUser scopedUser
				) {
			// The language requires this call to come first. It sets id, content, time, floor,
			// author and the name and avatar snapshot, and the lines below then overwrite the
			// field defaults.
			this(id, content, commentTime, floor, scopedUser, null);
			this.likedCount = likedCount;
			this.likedByCurUser = likedByCurUser;
			this.isSecretAuthor = isSecretAuthor;
			this.canDelete = canDelete;
			this.allowConversation = allowConversation;
			this.isHot = isHot;
			this.isFromCircle = isFromCircle;
			this.source = source;
			this.dislikedCount = dislikedCount;
			this.dislikedByCurUser = dislikedByCurUser;
			this.foldReason = foldReason;
		}

		public String getId() {
			return id;
		}

		public String getContent() {
			return content;
		}

		public MobileScopedUser getScopedUser() {
			return scopedUser;
		}

		@Deprecated
		public String getName() {
			return name;
		}

		@Deprecated
		public String getAvatar() {
			return avatar;
		}

		public Date getCommentTime() {
			return commentTime;
		}

		@Deprecated
		public int getFloor() {
			return floor;
		}

		public long getLikedCount() {
			return likedCount;
		}

		public boolean isLikedByCurUser() {
			return likedByCurUser;
		}

		public boolean isSecretAuthor() {
			return isSecretAuthor;
		}

		public boolean isCanDelete() {
			return canDelete;
		}
		
		public boolean isAllowConversation() {
			return allowConversation;
		}
		
		public boolean isHot() {
			return isHot;
		}

		public boolean isBlocked() {
			return isBlocked;
		}

		public Boolean isFromCircle() {
			return isFromCircle;
		}

		public void setBlocked(boolean isBlocked) {
			this.isBlocked = isBlocked;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setContent(String content) {
			this.content = content;
		}

		/**
		 * Leaves name and avatar at the values copied during construction. There is no setter for
		 * name, and avatar changes only through setAvatar.
		 */
		public void setScopedUser(MobileScopedUser scopedUser) {
			this.scopedUser = scopedUser;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setCommentTime(Date commentTime) {
			this.commentTime = commentTime;
		}

		public void setFloor(int floor) {
			this.floor = floor;
		}

		public void setLikedCount(long likedCount) {
			this.likedCount = likedCount;
		}

		public void setLikedByCurUser(boolean likedByCurUser) {
			this.likedByCurUser = likedByCurUser;
		}

		public void setSecretAuthor(boolean isSecretAuthor) {
			this.isSecretAuthor = isSecretAuthor;
		}

		public void setCanDelete(boolean canDelete) {
			this.canDelete = canDelete;
		}

		public void setAllowConversation(boolean allowConversation) {
			this.allowConversation = allowConversation;
		}

		public void setIsFromCircle(Boolean isFromCircle) {
			this.isFromCircle = isFromCircle;
		}

		public String getSource() {
			return source;
		}

		public long getDislikedCount() {
			return dislikedCount;
		}

		public boolean isDislikedByCurUser() {
			return dislikedByCurUser;
		}

		public String getFoldReason() {
			return foldReason;
		}

		public MobileScopedUser getRepliedScopedUser() {
			return repliedScopedUser;
		}
		
		public Long getReplyCount(){
			return replyCount;
		}

		public List<MobileComment> getReplies() {
			return replies;
			
		}

		@Override
		public String toString() {
			// Replies are included, so each nested comment's toString runs in turn, and a deep
			// reply tree yields a long string.
			return "MobileComment [id=" + id + ", content=" + content
					+ ", scopedUser=" + scopedUser + ", name=" + name
					+ ", avatar=" + avatar + ", commentTime=" + commentTime
					+ ", floor=" + floor + ", likedCount=" + likedCount
					+ ", likedByCurUser=" + likedByCurUser
					+ ", isSecretAuthor=" + isSecretAuthor + ", canDelete="
					+ canDelete + ", allowConversation=" + allowConversation
					+ ", isHot=" + isHot + ", isBlocked=" + isBlocked
					+ ", isFromCircle=" + isFromCircle + ", source=" + source
					+ ", dislikedCount=" + dislikedCount
					+ ", dislikedByCurUser=" + dislikedByCurUser
					+ ", foldReason=" + foldReason + ", repliedScopedUser="
					+ repliedScopedUser + ", replyCount=" 
					+ replyCount +", replies=" + replies + "]";
		}
		
		
	}
