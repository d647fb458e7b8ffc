/*
 * Keeps one MQTT client connected to the broker named in a cached configuration, subscribes its
 * topics, and hands each arriving payload to PushTransferService as intent extras. Each start
 * intent carries one boolean extra that picks a path: config update, keep-alive tick, signal,
 * stop, or a plain start. Each path ends in initMqttConfig, initClientAndConnect, connectToServer
 * or subscribeTopics. Connect and subscribe outcomes arrive through listeners, which reset or bump
 * the retry counters and post delayed messages to main-looper handlers. The flags connecting,
 * subscribed and destroyed are shared by these callbacks, and the service stops itself whenever
 * the user is not logged in.
 */
package com.qualeto.android.mimi.push;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AlarmPingSender;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.IProguardKeeper;
import roboguice.util.SafeAsyncTask;
import com.qualeto.android.mimi.util.AppConstants;

import java.util.Arrays;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that keeps an MQTT connection to the push server and forwards
 * arriving messages to {@link PushTransferService}.
 */
public class PushService extends Service implements MqttCallback {
	private static final Logger LOG = LoggerFactory.getLogger(PushService.class);
	/** Intent extra keys for the topic and payload of an arrived message. */
	public static final String TOPIC_EXTRA = MainApplication.getInstance().getPackageName() + ".MSGRECVD_TOPIC";
	public static final String MESSAGE_EXTRA = MainApplication.getInstance().getPackageName() + ".MSGRECVD_MSG";
	
	/** 启动push service需要更新mqtt conf是发送的intent extra */
	public static final String ACTION_MQTT_CONF_UPDATE = MainApplication.getInstance().getPackageName() + ".MQTT_CONF_UPDATE";
	/**
	 * 停止push service的Intent extra
	 */
	public static final String ACTION_MQTT_STOP = MainApplication.getInstance().getPackageName() + ".MQTT_STOP";

	
	private AppModels models;

	/**
	 * Last accepted configuration; it is replaced only when a newly read config differs by equals,
	 * and the unsubscribe, log and connect calls read server and topics from it.
	 */
	private MqttConf mqttConf;
	/**
	 * Created lazily in initMqttClient under the app's files directory and reused across client
	 * rebuilds; onDestroy sets it to null.
	 */
	private MqttClientPersistence persistence;
	/**
	 * Built once in onCreate; initMqttConfig rewrites the user name and password on every accepted
	 * config change, and connectToServer passes it to each connect.
	 */
	private MqttConnectOptions connectOptions;
	private MqttAsyncClient client;
	/**
	 * Set in onDestroy so that retry messages which still fire afterwards do nothing.
	 */
	private boolean destroyed;
	/**
	 * True only after a subscribe succeeds; a new client, connection loss, subscribe failure and
	 * disconnect all clear it, and subscribeTopics does nothing while it is true.
	 */
	private boolean subscribed;
	private MqttMessage lastMessage;
	private KeepAliveScheduler keepAlive;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Set just before client.connect and cleared by every connect outcome, by a synchronous
	 * connect exception and by connectionLost, so that overlapping connect calls are skipped.
	 */
	private boolean connecting = false;

	/**
	 * Listener callbacks post here so that client rebuilds and subscribes run on the main looper
	 * rather than on the thread that delivered the callback.
	 */
	private Handler mainHandler  = new Handler(Looper.getMainLooper());
	/**
	 * Used only by reconnect: on success and on failure alike it rebuilds the client from the
	 * current mqttConf and connects, so a new config is applied even when the disconnect fails.
	 */
	private IMqttActionListener disconnectListener =  new IMqttActionListener() {
		
		@Override
		public void onSuccess(IMqttToken arg0) {
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					LOG.info("diconnect onSuccess, connect now  ");
					initClientAndConnect();
				}
			});
		}
		
		@Override
		public void onFailure(IMqttToken arg0, Throwable arg1) {
			LOG.error("diconnect onFailure.");
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					LOG.info("diconnect onSuccess, connect now  ");
					initClientAndConnect();
				}
			});
			
		}
	};

	/**
	 * Index into the delay table in scheduleSubscribeRetry; a successful subscribe resets it to 0,
	 * and so does a retry attempt made while offline.
	 */
	private int subscribeRetryCount = 0;
	/**
	 * Retries use message what 0, so removeMessages(0) cancels any retry still queued.
	 */
	private Handler subscribeRetryHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			LOG.info("start retry subscribeTopics");
			if(!destroyed) {
				subscribeTopics();
			}
		}
	};

	private IMqttActionListener subscribeListener =  new IMqttActionListener() {
		
		@Override
		public void onSuccess(IMqttToken arg0) {
			// A success cancels any retry still queued from an earlier failure, so it cannot fire
			// again.
			subscribeRetryHandler.removeMessages(0);
			LOG.debug("Subscribed onSuccess, topic: " + mqttConf.getTopics().toString());
			subscribed = true;
			subscribeRetryCount = 0;
		}
		
		@Override
		public void onFailure(IMqttToken arg0, Throwable arg1) {
			LOG.debug("Subscribed failed, topic: " + mqttConf.getTopics().toString());
			subscribed = false;
			scheduleSubscribeRetry();
		}
	};
	private IMqttActionListener publishListener = new IMqttActionListener() {

		@Override
		public void onFailure(IMqttToken token, Throwable ex) {
			LOG.info("public onFailure, topics:" + (token.getTopics() == null ? "" : token.getTopics().toString()));
		}

		@Override
		public void onSuccess(IMqttToken token) {
			LOG.info("public onSuccess, topics:" + (token.getTopics() == null ? "" : token.getTopics().toString()));
		}
	};
	private IMqttActionListener connectListener =  new IMqttActionListener() {
		
		@Override
		public void onSuccess(IMqttToken arg0) {
			LOG.info("Connect to server onSuccess, call subscribeTopics now");
			connectRetryHandler.removeMessages(0);
			// Subscribing starts 3000 ms after the connect succeeds, on the main looper.
			mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					subscribeTopics();
				}
			}, 3000);
			// Resetting here makes the next failure start the delay table again at 1 s.
			connectRetryCount = 0;
			connecting = false;
		}
		
		@Override
		public void onFailure(IMqttToken arg0, Throwable arg1) {
			LOG.error("Connect to server onFailure, exception: ", arg1);
			connecting = false;
			scheduleConnectRetry();
		}
	};
	private int connectRetryCount = 0;
	private Handler connectRetryHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			LOG.info("start retry connect to server");
			if(!destroyed) {
				connectToServer();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.debug("onCreate");

		models = AppModels.getInstance();

		connectOptions = new MqttConnectOptions();
		
		// With a persistent session the broker keeps this client id's subscriptions and queued QoS
		// 1 and 2 messages across reconnects.
		connectOptions.setCleanSession(false); 
		// Keep-alive is given in seconds, so the broker expects traffic or a ping at least every
		// 270 s.
		connectOptions.setKeepAliveInterval(270); 
		
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Run in the foreground on platforms before Android 4.3.
			startForeground(R.id.push_service, new Notification());
		}
		// The keep-alive alarm is scheduled before the first connect attempt and cancelled in
		// onDestroy.
		keepAlive = new KeepAliveScheduler(this);
		keepAlive.scheduleNextKeep();
		// The config must be loaded first because the client needs its server and client id; if
		// none is ready, mqttConf stays null and no client is built.
		initMqttConfig();
		initClientAndConnect();
		
	}
	/**
	 * The given extra name is put on the intent as boolean true, and handleStartCommand matches
	 * it; a null or empty name gives a plain start. Any exception from startService is only
	 * logged.
	 */
	public static void startPushService(String extra) {
		try {
			Intent intent = new Intent(MainApplication.getInstance(), PushService.class);
			if (!TextUtils.isEmpty(extra)) {
				intent.putExtra(extra, true);
			}
			intent.setAction("start");
			MainApplication.getInstance().startService(intent);
		}catch(Exception e){
			LOG.error("startPushService error:", e);
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOG.debug("onStartCommand");
		handleStartCommand(intent);
		
		// START_STICKY lets the system restart the service after a kill with a null intent, which
		// the else branch of handleStartCommand handles as a plain start.
		return START_STICKY;
	}
	/**
	 * The extras are checked in a fixed order and the first match wins; an intent carrying both
	 * the config-update and stop extras, for example, only runs the config update.
	 */
	private synchronized void handleStartCommand(Intent intent) {
		LOG.info("doStartCommand");
		if (!models.getUserService().isLoggedIn()) {
			LOG.debug("Skip to start PushService because of no authentication.");
			stopPushService();
			return ;
		}
		if(intent != null) {
			if (intent.getBooleanExtra(ACTION_MQTT_CONF_UPDATE, false)) {
				onMqttConfigUpdated();
			} else if (intent.getBooleanExtra(AppConstants.Actions.mqttServiceKeepAction, false)) {
				onKeepAction();
			} else if(intent.getBooleanExtra(AppConstants.Actions.mqttSignalAction, false)){
				onSignalAction();
			} else if (intent.getBooleanExtra(ACTION_MQTT_STOP, false)) {
				onStopAction();
			} else {
				LOG.info("doStartCommand intent extra null,  normal start");
				// Plain start: a connected client only needs its topics subscribed, otherwise the
				// config is reloaded and a connect attempt is made.
				if (isConnected()){ 
					subscribeTopics();
				} else {
					initMqttConfig();
					initClientAndConnect();
				} 
				keepAlive.scheduleNextKeep();
			}
		} else {
			LOG.info("doStartCommand normal start intent null, isOnline:" + isConnected());
			if (isConnected()) {
				subscribeTopics();
			} else {
				initMqttConfig();
				initClientAndConnect();
			}
			keepAlive.scheduleNextKeep();
		}
	}
	/**
	 * With no client yet, it builds one and connects. If the config changed while connected,
	 * reconnect disconnects and disconnectListener rebuilds the client. A change seen while
	 * disconnected rebuilds nothing here.
	 */
	private void onMqttConfigUpdated() {
		boolean isConfigChanged = initMqttConfig();

		LOG.info("onMqttConfigUpdated: "+ isConfigChanged+ " client null: "+ (client == null) + " inOnline: " + isConnected());

		if (client == null) {
			initClientAndConnect();
		} else if (isConfigChanged && isConnected()) {
			reconnect();
		}

	}
	
	private void onKeepAction() {
		LOG.info("onKeepAction, isOnline: "+ isConnected() +"  ");
		keepAlive.scheduleNextKeep();
		if (isConnected()){
			subscribeTopics();
		} else {
	        initMqttConfig();
			initClientAndConnect();
		}
	}

	/**
	 * The config is reloaded, but an existing client is reused as is, so a changed server or
	 * client id only takes effect once the client is rebuilt.
	 */
	private void onSignalAction() {
		LOG.info("onSignalAction, isOnline: "+ isConnected()+ "  client null: "+ (client == null));
        initMqttConfig();
        if (client == null){
			initClientAndConnect();
		} else {
			connectToServer();
		}
        
	}
	
	/**
	 * The disconnect runs on the calling thread, and stopPushService then clears the started flag,
	 * so onDestroy will not restart the service.
	 */
	private void onStopAction(){
		LOG.info("onStopAction");
		disconnectFromServer();
		stopPushService();
		return;
	}
	
	/**
	 * A connected client is disconnected with a 20 s quiesce timeout and rebuilt by
	 * disconnectListener; a disconnected one just retries its connect; with no client it does
	 * nothing.
	 */
	private void reconnect() {
		LOG.error("reconnecting, client null: "+ (client == null) + "  isOnline: "+ isConnected());
		if (client != null){
			if (!client.isConnected()) {
				connectToServer();
			} else {
				try {
					client.disconnect(20 * 1000,null,disconnectListener);
				} catch (MqttException e) {
					LOG.error("reconnect, diconnect failed  ", e);
				}
			}
		}
	}
		
	/**
	 * A new client is built only when the config has a client id; otherwise any existing client is
	 * reused for the connect.
	 */
	private void initClientAndConnect() {
		LOG.debug("initClientAndConnectToServer  mqttConf: "+ (mqttConf == null ? "null" : mqttConf.toString()));
		if (mqttConf != null && mqttConf.getClientId() != null) {
			initMqttClient();
		}
		if (client != null) {
			connectToServer();
		}
	}
	
	/**
	 * The flag must be cleared before stopSelf because onDestroy reads it to decide whether to
	 * start the service again.
	 */
	private void stopPushService() {
		models.getAppStatePrefs().setPushServiceStarted(false);
		this.stopSelf();
	}
	
	/**
	 * The previous client is closed before it is replaced, and a fresh client starts with no
	 * subscriptions, so subscribed is reset.
	 */
	private void initMqttClient() {
		LOG.debug("initMqttclient null:"+ (client == null));
		if (persistence == null) {
			persistence = new MqttDefaultFilePersistence(getFilesDir().getAbsolutePath());
		}
		if (client != null) {
			try {
				client.close();
			} catch (MqttException e) {
				LOG.error("Fail to close MQTT client.", e);
			}
		}
		try{
			client = new MqttAsyncClient(mqttConf.getServer(), mqttConf.getClientId(), persistence, new AlarmPingSender(this));
			subscribed = false;
		} catch (MqttException e) {
			LOG.error("Fail to initial MQTT client with " + mqttConf.getServer() + " and clientId " + mqttConf.getClientId(), e);
		}
	}
	
	/**
	 * Returns true only when a config with a non-null client id was read and differs from the
	 * current one. Any exception during the read is logged and yields false, leaving mqttConf and
	 * connectOptions unchanged.
	 */
	private boolean initMqttConfig(){
		boolean isConfigChanged = false;
		try {
			MqttConf configNew = models.getFileCache().readAs("mqtt", MqttConf.class);
			LOG.debug("initMqttConfig configNew:"+configNew.toString() + "  old:" + mqttConf );
			
			if (configNew.getClientId() == null) {
				LOG.debug("Skip connection because MQTT configuration file is not ready.");
				return false;
			}
			
			// equals compares all seven fields, so a change in platform or alias alone also counts
			// as changed and can trigger a reconnect.
			if (!configNew.equals(mqttConf)) {
				mqttConf = configNew;
				
				connectOptions.setUserName(mqttConf.getUsername());
				String password = mqttConf.getPassword();
				if (password == null) {
					// Fall back to a fixed password when none is configured.
					password = "MQTT_DEFAULT_PASSWORD";
				}
				connectOptions.setPassword(password.toCharArray());
				
				LOG.debug("MQTT configuration updated.");
				isConfigChanged = true;
			} else {
				LOG.debug("No need to update MQTT configuration.");
				isConfigChanged = false;
			}
		} catch (Exception ex) {
			LOG.error("Read MQTT configuration error.", ex);
			isConfigChanged = false;
		}
		return isConfigChanged;
	}
	
	@Override
	public void onDestroy() {
		LOG.debug("onDestroy");
		// Read before teardown so that the background task can restart the service afterwards.
		final boolean wasStarted = models.getAppStatePrefs().isPushServiceStarted();
		releaseWakeLock();
		destroyed = true;
		subscribeRetryHandler.removeMessages(0);
		connectRetryHandler.removeMessages(0);
		// Teardown runs in a background task. onFinally restarts the service with a plain start if
		// the started flag was set, so a destroy not requested through stopPushService brings it
		// back.
		new SafeAsyncTask<Void>() {
			@Override
			public Void call() {
				if (client != null) {
					client.setCallback(null);
				}
				persistence = null;
				disconnectFromServer();
				return null;
			}
			@Override
			protected void onFinally() {
				LOG.debug("onFinally started:" + wasStarted);
				if(wasStarted) {
		    		startPushService(null);			
		    	}
			}
		}.execute();
		keepAlive.cancelAlarm();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			stopForeground(true);
		}
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Handles connection lost event. Once the connection to the server lost
	 * unexpectedly, it schedules a reconnect if the network is available.
	 */
	@Override
	public void connectionLost(Throwable ex) {
		// The wake lock covers the reconnect decision. When offline, no retry is scheduled and a
		// later start intent or signal has to reconnect.
		connecting = false;
		acquireWakeLock();
		LOG.debug("Connection to the server["
				+ mqttConf.getServer() + "] lost.");
		subscribed = false;
		try {
			if (!models.getNetworkStatus().isOnline()) {
				LOG.debug("Waiting for network available before reconnect.");
				return;
			}          
			scheduleConnectRetry();
		} finally {
			releaseWakeLock();
		}
	}

	@Override
	public void messageArrived(final String topic, final MqttMessage message) {		
		// Messages that arrive after logout are dropped, and the service stops.
		if (!models.getUserService().isLoggedIn()) {
			stopPushService();
			LOG.info("messageArrived, skip this message because of no authentication.");
			return;
		}

		// Holding the wake lock keeps the CPU awake while the payload is handed off; it is
		// released after the try even if startService throws.
		acquireWakeLock();
		try {
			Intent intent = new Intent(this, PushTransferService.class);
			intent.putExtra(TOPIC_EXTRA, topic);
			// The payload is passed as the raw byte array; only the log line decodes it with the
			// platform charset.
			intent.putExtra(MESSAGE_EXTRA, message.getPayload());
			intent.setAction("start");
			startService(intent);						
			String msgString =  new String(message.getPayload());
			LOG.debug("Receive message: "+topic + ":" + msgString + "  size:" + msgString.getBytes().length);
		}catch(Exception e){
			LOG.error("start PushTransferService error, " + e);
		}
		releaseWakeLock();
	}
	
	/**
	 * The lock is created once and reused; acquire with a timeout releases it by itself after 5 s
	 * if releaseWakeLock is not reached.
	 */
	private void acquireWakeLock() {
		LOG.info("acquire wakelock");
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(MainApplication.getInstance().POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName() + "LOAD_MESSAGE");		
		}
		try {
			wakeLock.acquire(5000);
		}catch(Exception e) {
			LOG.error("acquire wakelock failed, " + e);
		}
	}

	private void releaseWakeLock() {
		LOG.info("release wakelock");
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();		
		}
	}
	
	/**
	 * Subscribes all topics in one call and does nothing when already subscribed; client and
	 * mqttConf must be non-null. Here only a synchronous exception schedules a retry; asynchronous
	 * results go to subscribeListener.
	 */
	private void subscribeTopics() {
		LOG.info("subscribeTopics  subscribed: " + subscribed + " isOnline: " + isConnected());
		if (!subscribed) {
			try {
				
				String[] topics = mqttConf.getTopics().toArray(new String[mqttConf.getTopics().size()]);
				int[] qos = new int[topics.length];
				// Every topic is requested at QoS 2, exactly-once delivery.
				for(int i = 0; i < qos.length; i++) {
					qos[i] = 2;
				}
				client.subscribe(topics,qos,null,subscribeListener);
				
				LOG.debug("Subscribed topics: " + mqttConf.getTopics().toString());
			} catch (MqttException ex) {
				subscribed = false;
				scheduleSubscribeRetry();
				LOG.error("Subscribe " + mqttConf.getTopics() 
						+ " fail. Retry when next signal comes.", ex);
			}
		}
	}
	
	/**
	 * Schedules another subscribe attempt with a growing delay while the
	 * network is available.
	 */
	private void scheduleSubscribeRetry() {
		if (models.getNetworkStatus().isOnline()) {
			long retryTimeout;
			// Delays grow per consecutive failure: count 0 waits 1 s, count 1 waits 5 s, count 2
			// waits 20 s, and any later count waits 120 s; the count is bumped after the delay is
			// picked.
			switch (subscribeRetryCount) {
			case 0:
				retryTimeout = 1000;
				break;
			case 1:
				retryTimeout = 5000;
				break;
			case 2:
				retryTimeout = 20000;
				break;
			default:
				retryTimeout = 120000; 
			}			
			subscribeRetryCount ++;
			LOG.info("retryCount: " + subscribeRetryCount +"  retry subscribe after: "+ retryTimeout);
			subscribeRetryHandler.sendEmptyMessageDelayed(0, retryTimeout);
		}
		else
		{
			LOG.info("network unavailable, don't retry subcribe and wait for the network signal.");
			// Resetting while offline makes the first retry after the network returns wait only 1
			// s.
			subscribeRetryCount = 0;
		}
	}
	
	/**
	 * Connects the MQTT client to the message broker server unless it is
	 * already online or connecting.
	 * 
	 * A failed connect attempt is logged, not thrown.
	 */
	private synchronized void connectToServer() {

		try {
			// Every connect attempt marks the service as started, so onDestroy will restart it
			// unless stopPushService cleared the flag.
			if (!models.getAppStatePrefs().isPushServiceStarted()) {
				models.getAppStatePrefs().setPushServiceStarted(true);
			}

			LOG.info("connectToServer isOnline: " + isConnected()+ " isConnecting: " + connecting);
			// isConnected means the client is connected, not that the network is up. The connecting
			// flag stops a second connect while one is pending, and every listener outcome clears
			// it. client must be non-null here.
			if (!isConnected() && !connecting) {
				// The callback is set again on each attempt because disconnectFromServer clears
				// it.
				client.setCallback(this);
				// Connect the client
				connecting = true;
				client.connect(connectOptions,null,connectListener);
				
				LOG.debug("MQTT client connected to server "+ mqttConf.getServer()
						+ ", clientId " + mqttConf.getClientId());
			}
		}catch (MqttException ex) {
			LOG.warn("Fail to connect to server "+ mqttConf.getServer()
					+ ". We're going to retry when next signal comes.", ex);
			// A synchronous failure only clears the connecting flag; no retry is scheduled from
			// here.
			connecting = false;
		} 
	}

	/**
	 * Same delay table as subscribe retries; for example, after three straight failures the count
	 * is 2, the wait is 20 s, and the count becomes 3.
	 */
	private void scheduleConnectRetry() {
		if (models.getNetworkStatus().isOnline())
		{
			long retryTimeout;
			switch (connectRetryCount) {
			case 0:
				retryTimeout = 1000;
				break;
			case 1:
				retryTimeout = 5000;
				break;
			case 2:
				retryTimeout = 20000;
				break;
			default:
				retryTimeout = 120000; 
			}			
			connectRetryCount ++;
			LOG.info("retryCount: " + connectRetryCount +"  retry connect to server after: "+ retryTimeout);
			connectRetryHandler.sendEmptyMessageDelayed(0, retryTimeout);
		}
		else
		{
			LOG.info("network unavailable, don't retry and wait for the network signal.");
			connectRetryCount = 0;
		}
	}
	
	/**
	 * Unsubscribes the topics and disconnects the client if it is connected,
	 * and always clears the client's callback.
	 */
	private void disconnectFromServer() {		
		// Unsubscribes, then disconnects, logging each error. The callback is cleared on every
		// path where a client exists, so no further connectionLost or messageArrived reaches this
		// service.
		if (client != null) {
			if (client.isConnected()) {
					try {
						client.unsubscribe(mqttConf.getTopics().toArray(
								new String[mqttConf.getTopics().size()]));
					} catch (MqttException ex) {
						LOG.error("Fail to publish off message to server.", ex);
					} finally {
						subscribed = false;
						lastMessage = null;
						
						try {
							disconnectClient();
						} catch(MqttException ex) {
							LOG.error("MQTT client disconnect failed.", ex);
						}
						finally {
							client.setCallback(null);
						}
					}
			} else {
				client.setCallback(null);
			}	
		}		
	}

	/**
	 * Disconnect client from server.
	 * 
	 * @throws MqttException
	 */
	private void disconnectClient() throws MqttException {		
		client.disconnect();
		LOG.debug("MQTT client disconneted from server " + mqttConf.getServer());
	}

	/**
	 * New message delivered.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// Only logs the delivered message and its topics.
		try{
			String[] topics = token.getTopics();
			LOG.debug("One new message delivered[content=" + token.getMessage() 
					+ ", topics=" + (topics != null ? Arrays.asList(topics) : null) + "].");
		} catch (MqttException e) {
			LOG.warn("One new message delivered[topics=" + token.getTopics() + "].", e);
		}
	}
	
	/**
	 * Reports the client's session state, not whether the network is up.
	 */
	private boolean isConnected() {
		return client != null && client.isConnected();
	}


	/**
	 * <p>Connection parameter between push app and push server.</p>
	 * 
	 *
	 */
	public static final class MqttConf implements IProguardKeeper {
		public static final String PLATFORM_MQTT = "MQTT";
		
		private String server;
		
		/**
		 * A null client id marks the config as not ready: initMqttConfig ignores such a config and
		 * initClientAndConnect builds no client from it.
		 */
		private String clientId;
		private List<String> topics;
		/**
		 * MQTT username
		 */
		private String userName;
		
		/**
		 * MQTT password
		 */
		private String password;
		private String pushPlatform;
		private String alias;
	
		/**
		 * Leaves every field null, so a config built this way counts as not ready until its fields
		 * are set.
		 */
		MqttConf() {
		}
		
		public MqttConf(String server, String clientId, List<String> topic, 
				String userName, String password, String pushPlatform, String alias) {
			super();
			this.server = server;
			this.clientId = clientId;
			this.topics = topic;
			this.userName = userName;
			this.password = password;
			this.pushPlatform = pushPlatform;
			this.alias = alias;
		}
		
		public String getServer() {
			return server;
		}
		
		public String getClientId() {
			return clientId;
		}
		
		public List<String> getTopics() {
			return topics;
		}
		
		public String getUsername() {
			return userName;
		}
		
		public String getPassword() {
			return password;
		}
		
		public String getPushPlatform() {
			return pushPlatform;
		}

		public String getAlias() {
			return alias;
		}
		
		@Override
		public int hashCode() {
			// Mixes the same seven fields that equals compares, so equal configs always hash
			// alike.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((clientId == null) ? 0 : clientId.hashCode());
			result = prime * result
					+ ((password == null) ? 0 : password.hashCode());
			result = prime * result
					+ ((server == null) ? 0 : server.hashCode());
			result = prime * result
					+ ((topics == null) ? 0 : topics.hashCode());
			result = prime * result
					+ ((userName == null) ? 0 : userName.hashCode());
			result = prime * result
					+ ((pushPlatform == null) ? 0 : pushPlatform.hashCode());
			result = prime * result
					+ ((alias == null) ? 0 : alias.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof MqttConf))
				return false;
			MqttConf other = (MqttConf) obj;
			if (clientId == null) {
				if (other.clientId != null)
					return false;
			} else if (!clientId.equals(other.clientId))
				return false;
			if (password == null) {
				if (other.password != null)
					return false;
			} else if (!password.equals(other.password))
				return false;
			if (server == null) {
				if (other.server != null)
					return false;
			} else if (!server.equals(other.server))
				return false;
			if (topics == null) {
				if (other.topics != null)
					return false;
			} else if (!topics.equals(other.topics))
				return false;
			if (userName == null) {
				if (other.userName != null)
					return false;
			} else if (!userName.equals(other.userName))
				return false;
			if (pushPlatform == null) {
				if (other.pushPlatform != null)
					return false;
			} else if (!pushPlatform.equals(other.pushPlatform))
				return false;
			if (alias == null) {
				if (other.alias != null)
					return false;
			} else if (!alias.equals(other.alias))
				return false;
			return true;
		}

		@Override
		public String toString() {
			// User name and password are left out, so logging a config through this method prints
			// no credentials.
			return "MqttConf [server=" + server + ", clientId=" + clientId
					+ ", topics=" + topics + ", pushPlatform=" + pushPlatform + ", alias=" + alias + "]";
		}
	}
}
