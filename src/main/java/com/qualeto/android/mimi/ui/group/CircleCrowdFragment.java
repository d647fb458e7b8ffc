/*
 * Lists the available crowd splits for a circle type and lets the user pick one. The circle
 * observer is added when the view is created, and the splits request is sent in onActivityCreated,
 * after onCreate has read circleType. Picking a row opens a confirm dialog, which requests the
 * user profile. The same observer receives that profile result, then persists it or shows an
 * error. The observer is removed in onDestroyView.
 */
package com.qualeto.android.mimi.ui.group;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.observers.StatusResultObserver;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.ui.OnCircleSelectedListener;
import com.qualeto.android.mimi.ui.apdaters.circle.CrowdSplitAdapter;

import java.util.List;

public class CircleCrowdFragment extends CrowdSplitFragment {

    public static CircleCrowdFragment newInstance(FragmentManager fragmentManager, Circle.CircleType circleType) {
        // An instance already in the FragmentManager under this class name is returned unchanged,
        // so the circleType passed here is applied only when a new fragment is created.
        CircleCrowdFragment fragment = (CircleCrowdFragment) fragmentManager.findFragmentByTag(CircleCrowdFragment.class.getName());
        if (fragment == null) {
            fragment = new CircleCrowdFragment();
            Bundle args = new Bundle();
            args.putSerializable("circleType", circleType);
            fragment.setArguments(args);
        }
        return fragment;
    }

    private ListView listView;
    private CrowdSplitAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crowd_split_container, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        circleManager.addObserver(circleObserver);
        // createAdapter must run before any click, because the item listener reads the adapter
        // field it assigns.
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row clicks and the adapter's own selection callback both lead to the same
                // confirm dialog.
                showConfirmDialog(adapter.getCircle(position));
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        circleManager.requestCircleSplits(circleType);
    }

    public BaseAdapter createAdapter() {
        adapter = new CrowdSplitAdapter(getActivity(), new OnCircleSelectedListener() {
            @Override
            public void onCircleSelected(Circle circle) {
                showConfirmDialog(circle);
            }
        });
        return adapter;
    }

    public void showCircles(List<Circle> circles) {
        adapter.setCircles(circles);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        circleManager.deleteObserver(circleObserver);
    }

    private StatusResultObserver circleObserver = new StatusResultObserver() {
        @Override
        protected void onCircleSplitsSuccess(ApiResponse response) {
            // The splits response data is expected to be a List of Circle and is cast without
            // checking.
            List<Circle> circles = (List<Circle>) response.getData();
            showCircles(circles);

        }

        @Override
        protected void onCircleSplitsFailed(ApiResponse response) {
            toaster.showResText(R.string.get_crowd_error_message, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onUserProfileSuccess(ApiResponse response) {
            // This profile result comes from the confirm dialog's requestUserProfile call.
            persistSetting(response.getData());
        }

        @Override
        protected void onUserProfileFailed(ApiResponse response) {
            showError(response);
        }
    };
}
