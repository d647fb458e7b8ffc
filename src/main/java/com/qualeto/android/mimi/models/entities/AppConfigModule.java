/*
 * Holds the app's server-sent configuration: share prefixes and URL, invitation titles, feature
 * flags, the default avatar URL, two question lists, minimum visibility scores and hot-word lists
 * keyed by image search type. The long constructor fills every value, and isValid then reports
 * whether the required strings, lists and map keys are present. Only two flags have setters, so
 * the other values stay as the constructor set them. The nested types convert inactive-member and
 * application-status domain objects, and MeterTable precomputes a decibel-to-level curve.
 */
package com.qualeto.android.mimi.models.entities;

import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChatApplicationStatus;
import com.qualeto.mimi.model.domain.mobile.MobileInactiveMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfigModule {
	private String guidanceSharePrefix;
	private String invitationShareUrl;
	private String secretSharePrefix;

	private String friendAddSharePrefix;
	private String groupChatSharePrefix;
	private String promotionSharePrefix;
	private String circleSecretSharePrefix;
	private String pollSharePrefix;

	private boolean freeSmsInvitationEnabled;
	private boolean allContactsInvitationEnabled;
	private boolean mustShareInvitation;
	private String invitationFriendTitle;
	private String invitationShareTitle;
	private boolean redEnvelopeEnabled;
	private boolean voiceChatMessageEnabled;
	private boolean guideSettingOrganization;
	private boolean canPublishInCircleWithoutOrganization;

	private String defaultUserProfileAvatarUrl;

	private List<String> friendImpressionQuestions;
	private List<String> knockQuestions;

	/**
	 * The -5 default appears both here and in the constructor, so the no-arg constructor and a
	 * null Integer argument give the same threshold.
	 */
	private int minCommentVisibleScore = -5;
	private int minSecretVisibleScore = -5;

	/**
	 * The constructor always puts both SECRET and CHAT_ICON entries, even when their lists are
	 * null. Other types have no entry.
	 */
	private Map<ImageSearchHotsType, List<String>> imageSearchWords = new HashMap<ImageSearchHotsType, List<String>>();

	public AppConfigModule(String guidanceSharePrefix, String invitationShareUrl, String secretSharePrefix,
			String friendAddSharePrefix, String groupChatSharePrefix, String promotionSharePrefix,
			String circleSecretSharePrefix, String pollSharePrefix, boolean freeSmsInvitationEnabled,
			boolean allContactsInvitationEnabled, boolean mustShareInvitation, boolean redEnvelopeEnabled,
			boolean voiceChatMessageEnabled, boolean guideSettingOrganization,
			boolean canPublishInCircleWithoutOrganization,
			String invitationFriendTitle, List<String> hotWords, String invitationShareTitle,
			List<String> chatGroupIconHotWords, String defaultUserProfileAvatarUrl,
			List<String> friendImpressionQuestions, List<String> knockQuestions, Integer minCommentVisibleScore,
			Integer minSecretVisibleScore) {
		super();
		this.guidanceSharePrefix = guidanceSharePrefix;
		this.invitationShareUrl = invitationShareUrl;
		this.secretSharePrefix = secretSharePrefix;
		this.friendAddSharePrefix = friendAddSharePrefix;
		this.groupChatSharePrefix = groupChatSharePrefix;
		this.promotionSharePrefix = promotionSharePrefix;
		this.circleSecretSharePrefix = circleSecretSharePrefix;
		this.pollSharePrefix = pollSharePrefix;
		this.freeSmsInvitationEnabled = freeSmsInvitationEnabled;
		this.allContactsInvitationEnabled = allContactsInvitationEnabled;
		this.mustShareInvitation = mustShareInvitation;
		this.invitationFriendTitle = invitationFriendTitle;
		this.invitationShareTitle = invitationShareTitle;
		this.redEnvelopeEnabled = redEnvelopeEnabled;
		this.voiceChatMessageEnabled = voiceChatMessageEnabled;
		this.guideSettingOrganization = guideSettingOrganization;
		this.canPublishInCircleWithoutOrganization = canPublishInCircleWithoutOrganization;
		// The put happens even when hotWords is null, so isValid's containsKey check still passes
		// with a null list.
		this.imageSearchWords.put(ImageSearchHotsType.SECRET, hotWords);
		this.imageSearchWords.put(ImageSearchHotsType.CHAT_ICON, chatGroupIconHotWords);
		this.defaultUserProfileAvatarUrl = defaultUserProfileAvatarUrl;
		this.friendImpressionQuestions = friendImpressionQuestions;
		this.knockQuestions = knockQuestions;
		// A null Integer falls back to -5, matching the field default; for example, null in gives
		// -5 out.
		this.minCommentVisibleScore = minCommentVisibleScore != null ? minCommentVisibleScore : -5;
		this.minSecretVisibleScore = minSecretVisibleScore != null ? minSecretVisibleScore : -5;
	}

	/**
	 * Leaves every string null and the map empty, so isValid returns false until values are
	 * supplied some other way.
	 */
	public AppConfigModule() {
	}

	public List<String> getFriendImpressionQuestions() {
		return friendImpressionQuestions;
	}

	public String getGuidanceSharePrefix() {
		return guidanceSharePrefix;
	}

	public String getInvitationShareUrl() {
		return invitationShareUrl;
	}

	public String getSecretSharePrefix() {
		return secretSharePrefix;
	}

	public String getFriendAddSharePrefix() {
		return friendAddSharePrefix;
	}

	public String getGroupChatSharePrefix() {
		return groupChatSharePrefix;
	}
	
	public String getInvitationShareTitle() {
		return invitationShareTitle;
	}

	public String getPromotionSharePrefix() {
		return promotionSharePrefix;
	}

	public String getCircleSecretSharePrefix() {
		return circleSecretSharePrefix;
	}

	public String getPollSharePrefix() {
		return pollSharePrefix;
	}

	public boolean isAllContactsInvitationEnabled() {
		return allContactsInvitationEnabled;
	}

	public boolean isFreeSmsInvitationEnabled() {
		return freeSmsInvitationEnabled;
	}

	public void setFreeSmsInvitationEnabled(boolean freeSmsInvitationEnabled) {
		this.freeSmsInvitationEnabled = freeSmsInvitationEnabled;
	}

	public boolean isVoiceChatMessageEnabled() {
		return voiceChatMessageEnabled;
	}

	public boolean isMustShareInvitation() {
		return mustShareInvitation;
	}

	public String getInvitationFriendTitle() {
		return invitationFriendTitle;
	}

	/**
	 * Returns null for any type the constructor did not store, and also for a stored null list.
	 */
	public List<String> getImageSearchWords(ImageSearchHotsType type) {
		return imageSearchWords.get(type);
	}

	public String getDefaultUserProfileAvatarUrl() {
		return defaultUserProfileAvatarUrl;
	}

	public List<String> getKnockQuestions() {
		return knockQuestions;
	}

	public boolean isRedEnvelopeEnabled() {
		return redEnvelopeEnabled;
	}

	public boolean isGuideSettingOrganization() {
		return guideSettingOrganization;
	}

	public boolean isCanPublishInCircleWithoutOrganization() {
		return canPublishInCircleWithoutOrganization;
	}

	public void setCanPublishInCircleWithoutOrganization(
			boolean canPublishInCircleWithoutOrganization) {
		this.canPublishInCircleWithoutOrganization = canPublishInCircleWithoutOrganization;
	}

	public int getMinCommentVisibleScore() {
		return minCommentVisibleScore;
	}

	public int getMinSecretVisibleScore() {
		return minSecretVisibleScore;
	}
	
	/**
	 * Requires the eight share strings, both titles, the avatar URL, both question lists and both
	 * map keys. The boolean flags and the two scores are never checked, because primitives always
	 * hold some value.
	 */
	public boolean isValid() {
		return guidanceSharePrefix != null
				&& invitationShareUrl != null
				&& secretSharePrefix != null
				&& friendAddSharePrefix != null 
				&& groupChatSharePrefix != null 
				&& promotionSharePrefix != null 
				&& circleSecretSharePrefix != null 
				&& pollSharePrefix != null 
				&& invitationFriendTitle != null 
				&& invitationShareTitle != null 
				&& imageSearchWords.containsKey(ImageSearchHotsType.SECRET)
				&& imageSearchWords.containsKey(ImageSearchHotsType.CHAT_ICON)
				&& defaultUserProfileAvatarUrl != null
				&& friendImpressionQuestions != null
				&& knockQuestions != null;
	}

	@Override
	public String toString() {
		return "AppConfigModule [guidanceSharePrefix=" + guidanceSharePrefix + ", invitationShareUrl="
				+ invitationShareUrl + ", secretSharePrefix=" + secretSharePrefix + ", friendAddSharePrefix="
				+ friendAddSharePrefix + ", groupChatSharePrefix=" + groupChatSharePrefix + ", promotionSharePrefix="
				+ promotionSharePrefix + ", circleSecretSharePrefix=" + circleSecretSharePrefix + ", pollSharePrefix="
				+ pollSharePrefix + ", freeSmsInvitationEnabled=" + freeSmsInvitationEnabled
				+ ", allContactsInvitationEnabled=" + allContactsInvitationEnabled + ", mustShareInvitation="
				+ mustShareInvitation + ", redEnvelopeEnabled=" + redEnvelopeEnabled + ", voiceChatMessageEnabled="
				+ voiceChatMessageEnabled + ", guideSettingOrganization=" + guideSettingOrganization
				+ ", canPublishInCircleWithoutOrganization=" + canPublishInCircleWithoutOrganization
				+ ", invitationFriendTitle=" + invitationFriendTitle + ", hotWords="
				+ imageSearchWords.get(ImageSearchHotsType.SECRET) + ", invitationShareTitle="
				+ invitationShareTitle + ", chatGroupIconHotWords=" + imageSearchWords.get(ImageSearchHotsType.CHAT_ICON)
				+ ", defaultUserProfileAvatarUrl=" + defaultUserProfileAvatarUrl + ", friendImpressionQuestions"
				+ friendImpressionQuestions + ", knockQuestions" + knockQuestions + "]";
	}

	/**
	 * Pairs a ScopedUser with the number of days that user has been inactive.
	 */
	public static class InactiveMember {
		private ScopedUser user;
		private long inactiveDays;

		/**
		 * Package-private so that parseInactiveMember can build an empty instance and fill its
		 * fields directly.
		 */
		InactiveMember() {
		}

		public InactiveMember(ScopedUser user, long inactiveDays) {
			super();
			this.user = user;
			this.inactiveDays = inactiveDays;
		}

		public ScopedUser getUser() {
			return user;
		}

		public long getInactiveDays() {
			return inactiveDays;
		}

		@Override
		public String toString() {
			return "InactiveMember [user=" + user + ", inactiveDays=" + inactiveDays + "]";
		}

		/**
		 * A null input yields null. Otherwise the user goes through ScopedUser.parseScopedUser and
		 * the day count is copied unchanged.
		 */
		public static InactiveMember parseInactiveMember(MobileInactiveMember mobileInactiveMember) {
			if (mobileInactiveMember == null) {
				return null;
			}
			InactiveMember result = new InactiveMember();
			result.user = ScopedUser.parseScopedUser(mobileInactiveMember.getUser());
			result.inactiveDays = mobileInactiveMember.getInactiveDays();
			return result;
		}
		
		/**
		 * The input list must be non-null, or the for-each loop throws NullPointerException. Order
		 * is kept, and a null element becomes a null entry.
		 */
		public static List<InactiveMember> parseInactiveMembers(List<MobileInactiveMember> mobileInactiveMembers) {
			List<InactiveMember> result = new ArrayList<InactiveMember>();
			for (MobileInactiveMember item : mobileInactiveMembers) {
				result.add(parseInactiveMember(item));
			}
			
			return result;
		}
	}

	public enum GroupChatApplicationStatus {
		PROCESSING, APPROVED, REJECTED;

		public static GroupChatApplicationStatus parseGroupChatApplicationStatus(
				MobileGroupChatApplicationStatus mobileStatus) {
			// Matches by constant name, so these constants must share names with
			// MobileGroupChatApplicationStatus. An unknown name throws IllegalArgumentException,
			// and a null status throws NullPointerException.
			return GroupChatApplicationStatus.valueOf(mobileStatus.name());
		}
	}

	/**
	 * Lookup table with one entry per decibel step from 0 dB at index 0 down to minDecibels at the
	 * last index. Each entry is the amplitude normalised to the range 0 to 1 and then raised to
	 * 1/root.
	 */
	public static class MeterTable {
		private float[] table;
		private float minDecibels;
		private int size;
		private float root;

		private float decibelResolution;
		private float scaleFactor;

		/**
		 * minDecibels is expected to be negative and size above 1. With minDecibels -80 and size
		 * 5, the step is -20 dB and scaleFactor is -0.05, so a reading of -40 dB times scaleFactor
		 * gives index 2.
		 */
		public MeterTable(float minDecibels, int size, float root) {
			this.minDecibels = minDecibels;
			this.size = size;
			this.root = root;

			// decibel增量
			this.decibelResolution = minDecibels / (size - 1);
			// 音量数字大小
			this.scaleFactor = 1.0f / decibelResolution;
			// Must run after decibelResolution is set, because every table entry is derived from
			// that step.
			calculate();
		}

		/**
		 * Null when minDecibels was zero or positive, since calculate then returns before
		 * allocating the table.
		 */
		public float[] getTable() {
			return table;
		}

		public float getScaleFactor() {
			return scaleFactor;
		}

		private void calculate() {
			if (minDecibels >= 0) {
				return;
			}
			table = new float[size];
			double amp = decibelToAmp(minDecibels);
			// Subtracting the floor amplitude and dividing by this range maps minDecibels to 0 and
			// 0 dB to 1. With -80 dB, index 2 (-40 dB) gives (0.01-0.0001)/0.9999, about 0.0099.
			double ampRange = 1.0 - amp;
			// A root of 2 takes square roots, which lifts quiet values; the 0.0099 above becomes
			// about 0.0995.
			double roots = 1.0f / root;

			for (int idx = 0; idx < size; idx++) {
				double decibel = idx * this.decibelResolution;
				double val = decibelToAmp(decibel);
				val = (val - amp) / ampRange;
				val = Math.pow(val, roots);
				table[idx] = (float) val;
			}
		}

		private double decibelToAmp(double decibels) {
			// Converts decibels to amplitude as 10^(dB/20), so -20 dB gives 0.1 and 0 dB gives 1.
			return Math.pow(10.0, 0.05 * decibels);
		}

	}
}
