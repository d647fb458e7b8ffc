/*
 * Base for the steps of a group-chat creation flow, run inside a host screen. On each resume it
 * pushes the left and right top-bar labels to the host, and subclasses change them by overriding
 * getLeftTopText and getRightTopText. Its helpers forward to the host only when it is a
 * CreateGroupChatActivity; otherwise they do nothing or return null.
 */
package com.qualeto.android.controller.fragment;

import com.google.inject.Inject;
import com.qualeto.android.controller.activity.CreateGroupChatActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupChatInfo;
import com.qualeto.android.util.ContextToast;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;

public abstract class CreateGroupBaseFragment extends RoboFragment {
	
	@Inject
	protected ContextToast contextToast;
	
	@Inject
	protected EventManager eventManager;
	
	public String getLeftTopText(){
		return getResources().getString(R.string.create_group_chat);
	}
	
	public String getRightTopText(){
		return getResources().getString(R.string.next_step);
	}
	
	/**
	 * Runs on every resume so the host's bar shows this step's labels rather than those of the
	 * step shown before.
	 */
	@Override
	public void onResume(){
		super.onResume();
		setLeftTopText();
		setRightTopText();
	}
	
	public void setLeftTopText(){
		if(getActivity() != null && getActivity() instanceof CreateGroupChatActivity){
			CreateGroupChatActivity activity = (CreateGroupChatActivity)getActivity();
			activity.setLeftTopText(getLeftTopText());
		}
	}
	
	public void setRightTopText(){
		if(getActivity() != null && getActivity() instanceof CreateGroupChatActivity){
			CreateGroupChatActivity activity = (CreateGroupChatActivity)getActivity();
			activity.setRightTopText(getRightTopText());
		}
	}
	
	/**
	 * Subclasses return whether the step's input is complete; the result is meant to be passed to
	 * updateNextStep.
	 */
	public abstract boolean check();
	
	public GroupChatInfo getGroupChatInfo(){
		if(getActivity() != null && getActivity() instanceof CreateGroupChatActivity){
			CreateGroupChatActivity activity = (CreateGroupChatActivity)getActivity();
			return activity.getGroupChatInfo();
		}
		// Null when detached or hosted by another activity, so callers must check before use.
		return null;
	}
	
	public MobileGroupChat getMobileGroupChat(){
		if(getActivity() != null && getActivity() instanceof CreateGroupChatActivity){
			CreateGroupChatActivity activity = (CreateGroupChatActivity)getActivity();
			return activity.getMobileGroupChat();
		}
		return null;
	}
	
	protected void updateNextStep(boolean enable){
		if(getActivity() != null && getActivity() instanceof CreateGroupChatActivity){
			CreateGroupChatActivity activity = (CreateGroupChatActivity)getActivity();
			activity.updateNextStep(enable);
		}
	}
}
