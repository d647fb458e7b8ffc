/*
 * Sends local broadcasts to callbacks chosen by action string, all through one BroadcastReceiver
 * registered with LocalBroadcastManager. Each add puts its actions into a shared IntentFilter and
 * map, so a later add for the same action replaces its callback. unregister detaches the receiver
 * and drops the map.
 */
package com.qualeto.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class BroadcastManager {

	private Context context;
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	private Map<String, BroadcastAction> broadcasts;
	
	public interface BroadcastAction{
		void onReceive(Context context, Intent intent);
	}
	
	public BroadcastManager(Context context){
		this.context = context;
		broadcasts = new HashMap<String, BroadcastAction>();
		intentFilter = new IntentFilter();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(broadcasts != null){
					broadcasts.get(intent.getAction()).onReceive(context, intent);
				}
			}
		};
	}
	
	public void unregister(){
		if(receiver != null){
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
			broadcasts = null;
		}
	}
	
	public BroadcastManager add(BroadcastAction broadcastAction, String ... actions){
		if(actions.length > 0){
			for(String action : actions){
				intentFilter.addAction(action);
				broadcasts.put(action, broadcastAction);
			}
			// The receiver is unregistered first so it is not registered twice, then registered
			// again with the enlarged filter; an empty actions list changes nothing.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
		}
		return this;
	}
}
