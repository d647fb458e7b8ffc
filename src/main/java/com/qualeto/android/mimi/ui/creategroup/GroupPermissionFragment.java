/*
 * Last step of group creation, where the creator chooses between a circle-limited group and an
 * open one, and whether joining needs a validation question. The views are built in onCreateView,
 * but the shared GroupChatInfo is fetched only in onActivityCreated, which then seeds the radios,
 * the checkbox and the question from it. After that, every radio, checkbox and question edit
 * writes straight back into the same object. onPause writes the question once more, clearing it
 * when validation is off.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChatInfo;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.chat.CreateGroupChatActivity;
import com.qualeto.android.mimi.ui.widgets.SectionCheckBoxItemView;
import com.qualeto.android.mimi.ui.widgets.SectionCustomView;
import com.qualeto.android.mimi.ui.widgets.SectionListView;
import com.qualeto.android.mimi.ui.widgets.SectionRadioGroupView;
import com.qualeto.android.mimi.ui.widgets.SectionRadioItemView;
import com.qualeto.android.mimi.util.AppUtils;

public class GroupPermissionFragment extends CreateGroupBaseFragment implements SectionCheckBoxItemView.CheckBoxListener, SectionRadioItemView.RadioItemListener {

    private SectionRadioItemView limitedItem;
    private SectionRadioItemView allowedItem;
    private SectionRadioGroupView permissionGroup;
    private SectionListView validationContainer;
    private SectionCheckBoxItemView validationCheckBox;
    private SectionCustomView validationQuestionView;
    private EditText questionEdit;
    private GroupChatInfo groupInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.create_group_permission, null);
        limitedItem = (SectionRadioItemView)contentView.findViewById(R.id.create_group_chat_permission_limited);
        allowedItem = (SectionRadioItemView)contentView.findViewById(R.id.create_group_chat_permission_allowed);
        limitedItem.setListener(this);
        allowedItem.setListener(this);
        permissionGroup = (SectionRadioGroupView)contentView.findViewById(R.id.create_group_chat_permission_container);
        // Registers both items with the group, which onActivityCreated and onSelectionChanged use
        // to select one of them.
        permissionGroup.addItem(limitedItem);
        permissionGroup.addItem(allowedItem);
        validationContainer = (SectionListView)contentView.findViewById(R.id.create_group_chat_validation_container);
        validationCheckBox = (SectionCheckBoxItemView)contentView.findViewById(R.id.create_group_chat_validation);
        validationCheckBox.setListener(this);
        validationQuestionView = (SectionCustomView)contentView.findViewById(R.id.create_group_chat_validation_question);
        ((LinearLayout.LayoutParams)validationQuestionView.getLayoutParams()).height = AppUtils.dpToPx(displayMetrics, 88.0F);
        // The question field is built in code with no background, no padding and text anchored at
        // the top, so it fills the 88dp custom section.
        questionEdit = new EditText(getActivity());
        questionEdit.setHint(getResources().getString(R.string.create_group_chat_validation_question_hint));
        questionEdit.setBackgroundDrawable(null);
        questionEdit.setGravity(Gravity.TOP);
        questionEdit.setPadding(0, 0, 0, 0);
        questionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes through on every keystroke. This needs groupInfo, which onActivityCreated
                // assigns before its setText call can fire this watcher.
                groupInfo.setValidationQuestion(s.toString());
            }
        });
        validationQuestionView.setView(questionEdit, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        groupInfo = ((CreateGroupChatActivity)getActivity()).getGroupChatInfo();
        // Circle feeds get their own wording for the limited option; either string is formatted
        // with the circle description.
        int resId = groupInfo.getCircleSelectorType().getFeedType() == FeedType.CIRCLE
                ? R.string.create_group_chat_permission_limited_for_circle
                : R.string.create_group_chat_permission_limited;
        limitedItem.setName(getResources().getString(resId, groupInfo.getCircleDesc()));
        // The group is open unless GroupChatInfo marks it as circle-limited.
        permissionGroup.selectItem(groupInfo.isCircleLimited() ? limitedItem : allowedItem);
        validationCheckBox.setChecked(groupInfo.isValidationNeeded());
        AppUtils.setVisibilityIfChanged(validationQuestionView, groupInfo.isValidationNeeded() ? View.VISIBLE : View.GONE);
        // Dividers are recomputed after the question section's visibility may have changed.
        validationContainer.updateDividers();
        // A stored question is restored only when validation is on, matching onPause, which stores
        // an empty question otherwise.
        if(groupInfo.isValidationNeeded()) {
            questionEdit.setText(groupInfo.getValidationQuestion());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turning validation off drops the typed question from GroupChatInfo; for example, "Who
        // invited you?" typed with the box unchecked is saved as an empty string.
        groupInfo.setValidationQuestion(groupInfo.isValidationNeeded() ? questionEdit.getText().toString() : "");
    }

    @Override
    public String getNextStepText() {
        return getResources().getString(R.string.create_group_chat_initiate);
    }

    @Override
    public boolean isValid() {
        // Both choices always have a value, so this step never blocks; its next-step label is the
        // initiate text.
        return true;
    }

    @Override
    public void onCheckedChanged(SectionCheckBoxItemView view, boolean checked) {
        // The question section's visibility follows the checkbox; the question text stays in the
        // field and is reconciled in onPause.
        groupInfo.setValidationNeeded(checked);
        AppUtils.setVisibilityIfChanged(validationQuestionView, checked ? View.VISIBLE : View.GONE);
        validationContainer.updateDividers();
    }

    @Override
    public void onSelectionChanged(SectionRadioItemView view, boolean isChecked) {
        permissionGroup.selectItem(view);
        // Only the limited item sets circle-limited; selecting the allowed item clears it.
        groupInfo.setCircleLimited(view == limitedItem);
    }
}
