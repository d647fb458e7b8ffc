/*
 * Fills the base discover list with secrets near the user's current location. Each load or refresh
 * first asks the location helper for a fix and then passes it to the discover manager, for either
 * a first load or a refresh. If no location is obtained, the refresh spinner stops and a dialog
 * offers a location help page or closes the screen. Paging is turned off, and removals and updates
 * are applied to both the manager and the adapter.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.baidu.location.BDLocation;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.model.domain.DiscoverRequestType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.helper.LocationHelper;

public class NearbySecretListActivity extends BaseDiscoverSecretListActivity{

	@Inject private LocationHelper locationHelper;
	@Inject private DisplayMetrics displayMetrics;
	
	
	public static void startFrom(Context context) {
		context.startActivity(new Intent(context, NearbySecretListActivity.class));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.discover_secret_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		// The toolbar refresh starts the list's refresh indicator before the location request
		// begins.
		case R.id.action_refresh:{
			listView.startRefresh();
			loadNearbySecrets(true);
			retValue = true;
			break;
		}
		default:{
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		}
		return retValue;
	}
	
	/**
	 * A refresh value of true selects the manager's refresh call and false selects the first load;
	 * both run only once a location arrives.
	 */
	private void loadNearbySecrets(final boolean refresh){
		locationHelper.requestLocation(new LocationHelper.OnReceiveLocation() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if(refresh)
					discoverManager.refreshNearbySecrets(location);
				else 
					discoverManager.loadNearbySecrets(location);
			}

			@Override
			public void onLostLocation() {
				// Stops the spinner a refresh may have started, so it does not keep running after
				// the failure.
				listView.stopRefresh();
				AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(NearbySecretListActivity.this, displayMetrics,
						eventManager);
				alertDialogBuilder.setMessage(R.string.dialog_message_get_location_failed);
				alertDialogBuilder.setPositiveButton(R.string.dialog_button_get_location_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens the web page at path "location" and expects a result back.
								WebViewActivity.startForResultWithPath(NearbySecretListActivity.this, "location");
							}
						});
				alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling closes the screen, because nothing can be listed without a
						// location.
						finish();
					}
				});
				alertDialogBuilder.show();
			}
		});
	}
	

	@Override
	protected void load() {
		loadNearbySecrets(false);
	}

	@Override
	protected void refresh() {
		loadNearbySecrets(true);
	}

	/**
	 * Left empty; paging is disabled through enableLoadMore.
	 */
	@Override
	protected void loadMore() {
	}

	@Override
	protected boolean enableLoadMore() {
		return false;
	}

	@Override
	protected DiscoverRequestType requestType() {
		return DiscoverRequestType.NEARBY_FEED;
	}

	@Override
	protected void removeSecretById(String secretId) {
		// Removing from both the manager and the adapter keeps the shown list and the manager's
		// data in step.
		discoverManager.removeSecretById(secretId);
		adapter.remove(secretId);
	}

	@Override
	protected void updateSecret(Secret secret) {
		// The manager update is keyed by the feed type of the adapter's module.
		discoverManager.updateSecret(adapter.getModule().getFeedType(), secret);
		adapter.update(secret);
	}
}
