/*
 * Lists the group chats of one category, taken from the group list result that the shared manager
 * already holds, and opens a guest info screen when a group is tapped. The category comes from the
 * launching intent. A square category is looked up by id and titled with the name passed in. Any
 * other type uses the type's own title resource and the chats of that type. If the manager holds
 * no result, the screen finishes at once without filling the list.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Inject;
import com.qualeto.android.controller.adapter.OrgInfoGroupChatListAdapter;
import com.qualeto.android.controller.manager.GroupListManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupListResult;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.List;

public class MoreGroupChatListActivity extends TrackedRoboActivity {

	/**
	 * Intent extra keys; the id and name are set only by startFromSquare and read only for the
	 * square type.
	 */
	private static final String EXTRA_CATEGORY_TYPE = "categoryType";
	private static final String EXTRA_CATEGORY_ID = "categoryId";
	private static final String EXTRA_CATEGORY_NAME = "categoryName";
	private ListView listView;
	private OrgInfoGroupChatListAdapter adapter;
	@Inject private DisplayMetrics displayMetrics;
	private GroupListResult.CategoryType type;
	
	private GroupListManager groupListManager;
	
	public static void startFrom(Context context,GroupListResult.CategoryType type){
		Intent intent = new Intent(context, MoreGroupChatListActivity.class);
		intent.putExtra(EXTRA_CATEGORY_TYPE, type);
		context.startActivity(intent);
	}
	
	/**
	 * Square categories need both an id to select their chats and a display name for the title.
	 */
	public static void startFromSquare(Context context,String categoryId,String categoryName){
		Intent intent = new Intent(context, MoreGroupChatListActivity.class);
		intent.putExtra(EXTRA_CATEGORY_TYPE, GroupListResult.CategoryType.SQUARE);
		intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
		intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
		context.startActivity(intent);
	}
	
	public void clickOnGroup(View view)
	{
		// The adapter stores each row's group chat under this tag.
		MobileGroupChat groupChat = (MobileGroupChat)view.getTag(R.id.group_chat_tag);
		GroupChatInfoGuestActivity.startFrom(this, groupChat);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_group_chat_list);
		listView = (ListView) findViewById(R.id.org_listview);
		adapter = new OrgInfoGroupChatListAdapter(this, displayMetrics);
		listView.setAdapter(adapter);
		
		groupListManager = ManagerCenter.getInstance().getGroupListManager();
		GroupListResult allGroupListResult = groupListManager.getAllGroupListResult();
		// With no cached result there is nothing to show, so the activity finishes and the adapter
		// stays empty.
		if(allGroupListResult == null){
			finish();
		}else{
			// Both launch helpers put this extra; the screen must be started with it, because the
			// non-square branch calls type.getResId().
			type = (GroupListResult.CategoryType) getIntent().getExtras().get(EXTRA_CATEGORY_TYPE);
			List<MobileGroupChat> groupChats;
			if(type == GroupListResult.CategoryType.SQUARE){
				setTitle(getIntent().getStringExtra(EXTRA_CATEGORY_NAME));
				groupChats = allGroupListResult.getGroupChatsBySquareCategoryId(
						getIntent().getStringExtra(EXTRA_CATEGORY_ID));
			}else{
				setTitle(type.getResId());
				groupChats = allGroupListResult.getGroupChatsByType(type);
			}
			adapter.set(groupChats);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows each time the screen returns to the foreground, so they reflect the
		// current state of the shared group objects.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onHomePressed() {
		onBackPressed();
		super.onHomePressed();
	}
	
}
