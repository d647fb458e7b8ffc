/*
 * Runs a three-step wizard for creating a group chat: group info, then permissions, then sharing.
 * Each step is a fragment from getPage. setPage shows it in the container and pushes a back-stack
 * entry. The action-bar "next" item calls submit(), which acts on curStepIndex. Step one checks
 * the info on the server, step two creates the chat and records it locally, and step three opens
 * the new chat. Pages share the GroupChatInfo and the created MobileGroupChat through the getters,
 * and set the next item's label and state through setRightTopText and updateNextStep.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.fragment.CreateGroupBaseFragment;
import com.qualeto.android.controller.fragment.CreateGroupForGroupInfoFragment;
import com.qualeto.android.controller.fragment.CreateGroupForPermissionFragment;
import com.qualeto.android.controller.fragment.CreateGroupForShareFragment;
import com.qualeto.android.controller.manager.FeedManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.task.CheckGroupInfoTask;
import com.qualeto.android.controller.task.CreateChatGroupTask;
import com.qualeto.android.controller.task.SyncQuotaTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.domain.GroupChatInfo;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.List;

/**
 * 创建群聊
 * 
 */
public class CreateGroupChatActivity extends TrackedRoboFragmentActivity {

	/**
	 * Intent extra key for the quota; setPage hands all launch extras, this one included, to every
	 * page as its arguments.
	 */
	public static final String EXTRA_QUOTA = "quota";

	@Inject
	protected ContextToast contextToast;

	/**
	 * Step indices double as the page order; with STEP_SIZE 3, isLastStep is true only for index
	 * 2.
	 */
	private static final int STEP_1 = 0;
	private static final int STEP_2 = 1;
	private static final int STEP_3 = 2;
	private static final int STEP_SIZE = 3;

	/**
	 * Stays -1 until onCreate moves it to STEP_1.
	 */
	private int curStepIndex = -1;

	private CreateGroupForGroupInfoFragment page1;
	private CreateGroupForPermissionFragment page2;
	private CreateGroupForShareFragment page3;
	/**
	 * Fragment for curStepIndex; its check() decides whether the next item is enabled and whether
	 * onNextStep may advance.
	 */
	private CreateGroupBaseFragment curPage;
	private String rightTitle;
	private MobileGroupChat groupChat;
	private GroupChatInfo groupChatInfo;
	private MenuItem nextStep;
	/**
	 * Kept so setRightTopText can redraw the title without changing the enabled state.
	 */
	private boolean enableSubmit = false;

	/**
	 * Launches for a result with request code 20.
	 */
	public static void startFrom(Activity context, int quota) {
		Intent intent = new Intent(context, CreateGroupChatActivity.class);
		intent.putExtra(EXTRA_QUOTA, quota);
		context.startActivityForResult(intent, 20);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group_chat);

		// One shared GroupChatInfo per wizard run; pages fill it in through getGroupChatInfo and
		// both server tasks send it.
		groupChatInfo = new GroupChatInfo();
		curStepIndex = STEP_1;
		curPage = getPage(curStepIndex);
		setPage(curPage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_group_chat_actions, menu);
		nextStep = menu.findItem(R.id.next_step);
		updateNextStep(curPage.check());
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Before the menu is inflated, nextStep is null, so it only invalidates the menu;
	 * onCreateOptionsMenu then calls back here with curPage.check().
	 */
	public void updateNextStep(boolean enable) {
		enableSubmit = enable;
		if (nextStep == null) {
			invalidateOptionsMenu();
		} else {
			int color = getResources().getColor(
					enable ? R.color.action_bar_action_enabled_text
							: R.color.action_bar_action_disabled_text);
			nextStep.setTitle(Utils.getColorString(rightTitle, color));
			nextStep.setEnabled(enable);
		}
	}

	@Override
	public void onBackPressed() {
		// Once the chat exists, back leaves the wizard rather than returning to the forms.
		if (curStepIndex == STEP_3) {
			finish();
			return;
		}

		FragmentManager mgr = getSupportFragmentManager();
		// Example: on step two with two back-stack entries, the index drops to 0 and the pop
		// brings back page1; with a single entry the activity finishes.
		curPage = getPage(--curStepIndex);
		if (mgr.getBackStackEntryCount() > 1) {
			mgr.popBackStackImmediate();
		} else {
			finish();
		}
	}

	public void setLeftTopText(String text) {
		setTitle(text);
	}

	public void setRightTopText(String text) {
		rightTitle = text;
		updateNextStep(enableSubmit);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.next_step) {
			submit();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void submit() {
		switch (curStepIndex) {
		case STEP_1:
			MobclickAgent.onEvent(this, "create_group_chat", "点击发起群聊[下一步]按钮");
			// The server check is skipped when the stored last-checked hash equals the current
			// hash of the info.
			if (groupChatInfo.getLastCheckedHashCode() == groupChatInfo.hashCode()) {
				onNextStep();
				return;
			}
			// The page advances only after the task delivers data; super handles the response
			// first.
			new CheckGroupInfoTask(this) {
				protected void onDataReceived(JsonNode data, JsonNode extras)
						throws Exception {
					super.onDataReceived(data, extras);
					
					onNextStep();
				};
			}.execute(groupChatInfo);
			break;
		case STEP_2:
			MobclickAgent.onEvent(this, "create_group_chat", "点击发起群聊[发起]按钮");
			String password = groupChatInfo.getPassword();
			// Null means no password; otherwise it must have exactly 4 characters, so "12345"
			// shows the error toast and the step stays put.
			if (password != null && password.length() != 4) {
				contextToast.show(getString(R.string.create_group_chat_password_error_tips),
						Toast.LENGTH_SHORT);
				return;
			}

			new CreateChatGroupTask(this) {
				protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
					// After creation it syncs the quota, parses the "chat" node, and adds a chat
					// session. onNextStep must run after groupChat is set, because the share page
					// reads it through getMobileGroupChat. Both the ORGANIZATION and CIRCLE
					// group-chat counts go up by one.
					new SyncQuotaTask(CreateGroupChatActivity.this).execute(true, null);
					groupChat = httpHelper.parse(data, MobileGroupChat.class, "chat");
					// 保存到当前的聊天列表中
					ManagerCenter.getInstance().getChatManager().addChatSessionByGroupChat(groupChat);
					onNextStep();
					
					FeedManager manager = ManagerCenter.getInstance().getFeedManager();
					long count = manager.getGroupChatCount(FeedType.ORGANIZATION);
					manager.saveGroupChatCount(FeedType.ORGANIZATION, count + 1);
					count = manager.getGroupChatCount(FeedType.CIRCLE);
					manager.saveGroupChatCount(FeedType.CIRCLE, count + 1);
				}
			}.execute(groupChatInfo);
			break;
		case STEP_3:
			GroupChatActivity.startFrom(this, groupChat);
			finish();
			break;
		}

	}

	private void onNextStep() {
		// Does nothing on the last step, and advances only if the current page's check passes. The
		// index changes after setPage, so a failed check leaves the state untouched.
		if (isLastStep(curStepIndex)) {
			return;
		}
		int tmp = curStepIndex + 1;
		if (curPage.check()) {
			curPage = getPage(tmp);
			setPage(curPage);
			curStepIndex = tmp;
		}
	}

	private void setPage(CreateGroupBaseFragment page) {
		FragmentManager mgr = getSupportFragmentManager();
		FragmentTransaction trans = mgr.beginTransaction();
		page.setArguments(getIntent().getExtras());
		trans.replace(R.id.container, page);
		// The first page is also pushed, so the back-stack count equals the number of steps shown,
		// which onBackPressed relies on.
		trans.addToBackStack(null);
		trans.commit();
	}

	private boolean isLastStep(int stepIndex) {
		return stepIndex == STEP_SIZE - 1;
	}

	/**
	 * Creates each page lazily and reuses it afterwards; an index outside 0..2 yields null.
	 */
	private CreateGroupBaseFragment getPage(int stepIndex) {
		CreateGroupBaseFragment bFragment = null;
		switch (stepIndex) {
		case STEP_1:
			if (page1 == null) {
				page1 = new CreateGroupForGroupInfoFragment();
			}
			bFragment = page1;
			break;
		case STEP_2:
			if (page2 == null) {
				page2 = new CreateGroupForPermissionFragment();
			}
			bFragment = page2;
			break;
		case STEP_3:
			if (page3 == null) {
				page3 = new CreateGroupForShareFragment();
			}
			bFragment = page3;
			break;
		}
		return bFragment;
	}

	public GroupChatInfo getGroupChatInfo() {
		return groupChatInfo;
	}

	public MobileGroupChat getMobileGroupChat() {
		return groupChat;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FragmentManager mgr = getSupportFragmentManager();
		List<Fragment> fragments = mgr.getFragments();
		// Forwards the result to the fragment at position back-stack count minus one in the
		// manager's list; a null entry is skipped.
		Fragment lastFragment = fragments.get(mgr.getBackStackEntryCount() - 1);
		if (lastFragment != null) {
			lastFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
