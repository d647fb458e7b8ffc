/*
 * Base class for the steps of the group-chat creation flow. The steps keep no shared state of
 * their own; they read and write the state held by the host activity. Each accessor and update
 * call first checks that the host is a CreateGroupChatActivity, and otherwise does nothing or
 * returns null, so a detached fragment or a different host is tolerated. On every resume the step
 * pushes its title and next-step label into the host, so a subclass that overrides getTitleText or
 * getNextStepText has its text applied each time it becomes visible.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.os.Bundle;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChatInfo;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.chat.CreateGroupChatActivity;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.util.ToastHelper;

public abstract class CreateGroupBaseFragment extends BaseFragment {
    protected EventBus eventBus;
    protected ToastHelper toaster;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseMimiActivity; any other activity makes this cast throw during
        // onCreate.
        eventBus = ((BaseMimiActivity) getActivity()).getEventBus();
        toaster = new ToastHelper(getActivity());
    }

    public String getTitleText() {
        return getResources().getString(R.string.create_group_chat);
    }

    public String getNextStepText() {
        return getResources().getString(R.string.next_step);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and label are reapplied on each resume rather than once at creation, so returning
        // to an earlier step restores that step's own text.
        updateTitle();
        updateNextStep();
    }

    public void updateTitle() {
        if (getActivity() != null && getActivity() instanceof CreateGroupChatActivity) {
            ((CreateGroupChatActivity) getActivity()).updateTitle(getTitleText());
        }
    }

    public void updateNextStep() {
        if (getActivity() != null && getActivity() instanceof CreateGroupChatActivity) {
            ((CreateGroupChatActivity) getActivity()).setMenuNextStepText(getNextStepText());
        }
    }

    /**
     * Subclasses report whether their step is complete; GroupInfoFragment also copies its fields
     * into the shared GroupChatInfo whenever it answers true.
     */
    public abstract boolean isValid();

    public GroupChatInfo getGroupChatInfo() {
        if (getActivity() != null && getActivity() instanceof CreateGroupChatActivity) {
            return ((CreateGroupChatActivity) getActivity()).getGroupChatInfo();
        }
        return null;
    }

    public GroupChat getGroupChat() {
        if (getActivity() != null && getActivity() instanceof CreateGroupChatActivity) {
            return ((CreateGroupChatActivity) getActivity()).getGroupChat();
        }
        return null;
    }


    /**
     * Called after edits and picked images so the host can refresh its menu.
     */
    protected void refreshActivity(boolean valid){
        if (getActivity() != null && getActivity() instanceof CreateGroupChatActivity) {
            ((CreateGroupChatActivity) getActivity()).refreshMenu();
        }
    }

}
