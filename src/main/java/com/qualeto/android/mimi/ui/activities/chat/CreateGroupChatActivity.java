/*
 * Runs a three-step wizard for creating a group chat: step 0 shows GroupInfoFragment, step 1
 * GroupPermissionFragment and step 2 GroupChatShareFragment. All steps share one GroupChatInfo,
 * seeded in onCreate from the circle in the launching intent and handed out through
 * getGroupChatInfo. The "menuNextStep" action item calls submitCurrentStep. Step 0 runs a server
 * check, step 1 sends the create request and caches the new chat, and step 2 opens that chat and
 * finishes. Each server step moves on only from its request's onPayload callback. currentStep and
 * currentStepFragment must change together, since the menu state and advanceStep both read the
 * current fragment.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.cache.UserSettingsCache;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChatInfo;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.task.CreateGroupRequest;
import com.qualeto.android.mimi.task.GroupChatCheckRequest;
import com.qualeto.android.mimi.task.MemberCountLoader;
import com.qualeto.android.mimi.ui.creategroup.CreateGroupBaseFragment;
import com.qualeto.android.mimi.ui.creategroup.GroupChatShareFragment;
import com.qualeto.android.mimi.ui.creategroup.GroupInfoFragment;
import com.qualeto.android.mimi.ui.creategroup.GroupPermissionFragment;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateGroupChatActivity extends BaseMimiActivity {
	private static final Logger log = LoggerFactory
			.getLogger(CreateGroupChatActivity.class);
	/**
	 * Label for the next-step action; setMenuNextStepText stores it and rebuilds the menu.
	 */
	private String menuNextStepText;
	private GroupChatInfo groupChatInfo;
	private GroupInfoFragment firstStepFragment;
	private GroupPermissionFragment secondStepFragment;
	private GroupChatShareFragment thirdStepFragment;
	/**
	 * The fragment whose isValid decides both whether the next-step action is enabled and whether
	 * advanceStep moves on.
	 */
	private CreateGroupBaseFragment currentStepFragment;

	/**
	 * Holds -1 until onCreate sets it to 0; then 0 to 2, the indexes that getStepFragment
	 * understands.
	 */
	private int currentStep = -1;
	/**
	 * Set only inside the create request's onPayload, so step 2 and getGroupChat see null before
	 * the chat is created.
	 */
	private GroupChat groupChat;
	private boolean creating = false;

	/**
	 * Starts the wizard with request code 20. Both extras also reach every step fragment, because
	 * showStepFragment passes the intent extras as arguments.
	 */
	public static void start(Activity activity, int quota, FeedCircleSelection circleSelector) {
		Intent intent = new Intent(activity, CreateGroupChatActivity.class);
		intent.putExtra("quota", quota);
		intent.putExtra("circleSelectorType", circleSelector);
		activity.startActivityForResult(intent, 20);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group_chat);
		groupChatInfo = new GroupChatInfo();
		// Assumes the intent has extras and a circle selector; the circle's id becomes the group
		// info id.
		FeedCircleSelection selectorType = (FeedCircleSelection) getIntent().getExtras().get("circleSelectorType");
		groupChatInfo.setCircleSelectorType(selectorType);
        groupChatInfo.setId(selectorType.getCircle().getId());

        UserProfileLoader.getInstance().getProfile();
        groupChatInfo.setCircleDesc(selectorType.getCircle().getName());
        setSubtitle(groupChatInfo.getCircleDesc());
		currentStep = 0;
		currentStepFragment = getStepFragment(currentStep);
		showStepFragment(currentStepFragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Runs again on each invalidateOptionsMenu, so the enabled state and colour reflect the
		// current fragment's validity at that moment.
		final boolean enabled = currentStepFragment.isValid();
		int color = getResources().getColor(
				enabled ? R.color.action_bar_action_enabled_text
						: R.color.action_bar_action_disabled_text);
		ActionMenuItem menuItem = new ActionMenuItem("menuNextStep",
				AppUtils.highlightText(menuNextStepText, color));
		menuItem.setEnabled(enabled);
		addActionItem(menuItem);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemSelected(ActionMenuItem item) {
		if ("menuNextStep".equals(item.getKey())) {
			submitCurrentStep();
		}
	}

	public void refreshMenu() {
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
			// At step 2 the chat already exists, so back leaves with RESULT_OK rather than
			// returning to the permission step.
			if (currentStep == 2) {
				setResult(RESULT_OK);
				finish();
			} else {
				FragmentManager fm = getSupportFragmentManager();
				// The step is decremented before popping. For example, at step 1 with two
				// back-stack entries, currentStep becomes 0 and the pop shows GroupInfoFragment.
				// At step 0 with one entry it becomes -1, getStepFragment returns null, and the
				// activity finishes.
				currentStepFragment = getStepFragment(--currentStep);
				final int count = fm.getBackStackEntryCount();
				if (count > 1) {
					fm.popBackStackImmediate();
				} else {
					finish();
				}
			}
	}

	public void updateTitle(String stepText) {
		setTitle(stepText);
	}

	public void setMenuNextStepText(String nextStepText) {
		menuNextStepText = nextStepText;
		refreshMenu();
	}

	private void submitCurrentStep() {
		switch (currentStep) {
		case 0:
			EventReporter.reportEventWithValue(EventReporter.TrackEvent.CREATE_GROUP_CHAT, "点击发起群聊[下一步]按钮");
			// When the info's hash equals the hash stored as last checked, the server check is
			// skipped and the wizard advances at once.
			if (groupChatInfo.getLastCheckedHashCode() == groupChatInfo
					.hashCode()) {
				advanceStep();
			} else {
				new GroupChatCheckRequest(this) {
					@Override
					protected void onPayload(JsonNode jsonNode,
							JsonNode extras) {
						super.onPayload(jsonNode, extras);
						advanceStep();
					}
				}.setInfo(groupChatInfo);
			}
			break;
		case 1:
			EventReporter.reportEventWithValue(EventReporter.TrackEvent.CREATE_GROUP_CHAT, "点击发起群聊[发起]按钮");
			new CreateGroupRequest(this) {
				@Override
				protected void onPayload(JsonNode jsonNode, JsonNode extras) {
                    // Reloads member counts before the new chat is parsed and cached.
                    new MemberCountLoader(CreateGroupChatActivity.this).load(true,null);
					MobileGroupChat mobileGroupChat = api.parseField(jsonNode,
							MobileGroupChat.class, "chat");
					// groupChat is assigned and cached before advanceStep so the share step and
					// step 2's launch can use it.
					CreateGroupChatActivity.this.groupChat = (GroupChat) AppUtils.toChatBase(mobileGroupChat);
					appModel.getChatBaseCache().saveBase(
							CreateGroupChatActivity.this.groupChat);
					appModel.getSessionCache().saveSession(ChatSession.genChatSessionByChat(CreateGroupChatActivity.this.groupChat));
					advanceStep();
                    // 一个群聊同时计入社团和好友的群聊数
                    UserSettingsCache settingsCache = appModel.getUserSettingsCache();
                    settingsCache.setFeedTypeGroupChatCount(FeedType.ORGANIZATION, settingsCache.getFeedTypeGroupChatCount(FeedType.ORGANIZATION) + 1);
                    settingsCache.setFeedTypeGroupChatCount(FeedType.FRIEND, settingsCache.getFeedTypeGroupChatCount(FeedType.FRIEND) + 1);
				}
			}.setGroup(groupChatInfo);
			break;
		case 2:
			// Opens the chat created in step 1, then finishes with RESULT_OK.
			GroupChatActivity.start(this, this.groupChat.getChatId());
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * Does nothing at the last step or when the current fragment is invalid; currentStep changes
	 * only after the next fragment is shown.
	 */
	private void advanceStep() {
		if (isLastStep(currentStep))
			return;
		int nextStep = currentStep + 1;
		if (currentStepFragment.isValid()) {
			currentStepFragment = getStepFragment(nextStep);
			showStepFragment(currentStepFragment);
			currentStep = nextStep;
		}
	}

	private void showStepFragment(CreateGroupBaseFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		fragment.setArguments(getIntent().getExtras());
		transaction.replace(R.id.container, fragment);
		// One back-stack entry per shown step, which onBackPressed and onActivityResult rely on
		// for their counts.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private boolean isLastStep(int step) {
		if (step == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Each step's fragment is created once and reused, so going back and forward keeps the same
	 * instance; any other step number gives null.
	 */
	private CreateGroupBaseFragment getStepFragment(int step) {
		CreateGroupBaseFragment fragment = null;
		switch (step) {
		case 0:
			if (firstStepFragment == null) {
				firstStepFragment = new GroupInfoFragment();
			}
			fragment = firstStepFragment;
			break;
		case 1:
			if (secondStepFragment == null) {
				secondStepFragment = new GroupPermissionFragment();
			}
			fragment = secondStepFragment;
			break;
		case 2:
			if (thirdStepFragment == null) {
				thirdStepFragment = new GroupChatShareFragment();
			}
			fragment = thirdStepFragment;
			break;
		}
		return fragment;
	}

	public GroupChatInfo getGroupChatInfo() {
		return groupChatInfo;
	}

	public GroupChat getGroupChat() {
		return groupChat;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fm = getSupportFragmentManager();
        // 结果只转发给栈顶的Fragment
        Fragment fragment = fm.getFragments().get(fm.getBackStackEntryCount() - 1);
        if(fragment != null) {
            fragment.onActivityResult(requestCode,resultCode,data);
        }
    }
}
