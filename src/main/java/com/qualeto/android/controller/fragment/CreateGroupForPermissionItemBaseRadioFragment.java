/*
 * Base class for a single-choice picker screen. It inflates a radio-group layout, sets the host
 * activity's title and fills the ExtentedRadioGroup with labels and a starting position supplied
 * by the subclass. When a subclass returns no click listener, each click opens a confirm dialog,
 * with the message from getDialogTitle and the confirm action from getPositiveButtonListener.
 */
package com.qualeto.android.controller.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.activity.TrackedRoboFragmentActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;
import com.qualeto.android.mimi.ui.widgets.ExtentedRadioGroup;

import java.util.List;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;

public abstract class CreateGroupForPermissionItemBaseRadioFragment extends RoboFragment
{
	protected ExtentedRadioGroup radioGroup;
	@Inject
	private DisplayMetrics dm;
	@Inject
	private EventManager em;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.create_group_for_permission_item_gender_and_org, null);

		((TrackedRoboFragmentActivity) getActivity()).setTitle(getTitle());

		radioGroup = (ExtentedRadioGroup) view.findViewById(R.id.permission_items_group);

		ExtentedRadioGroup.OnClickChangeListener listener = getOnClickChangeListener();
		if (listener == null)
		{
			listener = new ExtentedRadioGroup.OnClickChangeListener()
			{
				@Override
				public void onClickChanged(CreateGroupRadio v, int checkedPos)
				{
					showDialog();
				}
			};
		}

		// getRadios and getDefaultRadioPos are called here, so any state a subclass needs must be
		// ready before onCreateView.
		radioGroup.setRadios(getRadios(), getDefaultRadioPos(), listener);

		return view;
	}

	protected abstract String getTitle();

	protected abstract List<String> getRadios();

	protected void showDialog()
	{
		// A new builder is made on every click, so earlier dialogs are not reused.
		AlertDialogBuilder builder = new AlertDialogBuilder(getActivity(), dm, em);
		builder.setMessage(getDialogTitle());
		builder.setPositiveButton(R.string.confirm, getPositiveButtonListener());
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	protected abstract CharSequence getDialogTitle();

	protected int getDefaultRadioPos()
	{
		return 0;
	}

	protected DialogInterface.OnClickListener getPositiveButtonListener()
	{
		// The default null adds no action of its own to the confirm button.
		return null;
	}

	protected ExtentedRadioGroup.OnClickChangeListener getOnClickChangeListener()
	{
		return null;
	}
}
