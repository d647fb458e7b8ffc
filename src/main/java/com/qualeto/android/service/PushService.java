/*
 * Keeps a persistent MQTT connection to a push server, subscribes to the configured topics and
 * forwards each incoming message to PushTransferService. Start requests from the system, from ping
 * alarms and from lost connections all go through doStart, which checks authentication and queues
 * handleStart on a single-thread executor, so setup, connecting and subscribing never overlap.
 * Settings are read from a private file, and a changed configuration drops the old client and
 * builds a new one. An AlarmManager broadcast drives the periodic pings, at an interval that
 * depends on network and connection state. The "push_service_started" preference decides whether
 * the service restarts itself and whether on and off messages are sent.
 */
package com.qualeto.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.inject.Inject;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.push.PushTransferService;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.receiver.MqttPingSender;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.MqttDatabasePersistence;
import com.qualeto.android.mimi.util.NamedThreadFactory;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.service.RoboService;
import roboguice.util.SafeAsyncTask;

/**
 * Push service responsible for handling interaction with the push server.
 */
public class PushService extends RoboService implements MqttCallback {

    private static final Logger logger = LoggerFactory.getLogger(PushService.class);
    /**
     * Name of the private file that holds the serialized MqttConf.
     */
    public static final String MQTT_CONF_FILENAME = "mqtt";
    private static final short KEEP_ALIVE_SECONDS = 60 * 7 * 2;
    private static final boolean STARTED_DEFAULT = false;
    /**
     * Extra keys that hand the topic and the raw payload to PushTransferService.
     */
    public static final String MQTT_MSG_RECEIVED_TOPIC = MainApplication.packageName + ".MSGRECVD_TOPIC";
    public static final String MQTT_MSG_RECEIVED_MSG = MainApplication.packageName + ".MSGRECVD_MSG";
    /**
     * Boolean extra that forces initMqttClient to reread the configuration file.
     */
    public static final String MQTT_CONF_UPDATE_INTENT = MainApplication.packageName + ".MQTT_CONF_UPDATE";
    /**
     * Boolean extra that makes doStart log out and stop the service instead of connecting.
     */
    public static final String MQTT_STOP_INTENT = MainApplication.packageName + ".MQTT_STOP";
    @Inject
    private UserService userService;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private MqttPingSender pingSender;
    @Inject
    private PowerManager powerManager;
    @Inject
    private AlarmManager alarmManager;
    private ExecutorService executorService;
    private MqttClient mqttClient;
    private MqttClientPersistence persistence;
    private MqttConf mqttConf;
    private MqttConnectOptions connectOptions;
    /**
     * Set once in onDestroy and read from the executor and callback threads, hence volatile. Once
     * it is true, doStart ignores requests and connectToServer schedules no more pings.
     */
    private volatile boolean shutdown;
    /**
     * Whether the current connection has subscribed. It is reset on connection loss and on
     * disconnect, so the next start subscribes again.
     */
    private boolean subscribed;
    /**
     * Kept so disconnectFromServer can cancel the pending alarm.
     */
    private PendingIntent pingIntent;
    /**
     * Counts the reconnect intervals handed out while the client is offline. It drives the backoff
     * and is reset after a successful connect.
     */
    private int retryCount;
    /**
     * Cached on/off payload built from the client id, cleared on disconnect.
     */
    private MqttMessage identifyMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        connectOptions = new MqttConnectOptions();
        // With a non-clean session the broker keeps the client's subscriptions and queued messages
        // across reconnects.
        connectOptions.setCleanSession(false);

        // Single thread so that tasks executes in sequence.
        executorService = Executors.newSingleThreadExecutor(new NamedThreadFactory(PushService.class.getName()));

        // On releases before Jelly Bean MR2 the service is promoted to the foreground with an
        // empty Notification.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Notification notification = new Notification();
            startForeground(R.id.push_service, notification);
        }

        // The flag is stored in preferences and so survives process death. A service recreated
        // while the flag is still set sends itself a fresh start request.
        boolean started = prefHelper.getPublic(Boolean.class, "push_service_started", STARTED_DEFAULT);
        // Restart service if stopped for some accidental reason.
        if (started) {
            startService(new Intent(this, PushService.class));
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doStart(intent);
        // Sticky, so the system recreates the service after killing it and passes a null intent,
        // which every later step must tolerate.
        return START_STICKY;
    }

    /**
     * The flag is cleared before stopSelf, so onDestroy does not start the service again.
     */
    private void stopService() {
        prefHelper.savePublic(false, "push_service_started");
        stopSelf();
    }

    /**
     * Runs on whichever thread calls it, including the MQTT callback thread through
     * connectionLost. Only the connection work moves to the executor.
     */
    private void doStart(final Intent intent) {
        if (!shutdown) {
            // Without a valid session nothing is connected and the service stops, clearing the
            // restart flag.
            if (!userService.checkAuthentication(true)) {
                logger.debug("Skip to start PushService because of no authentication.");
                stopService();
            } else if (intent != null && intent.getBooleanExtra(MQTT_STOP_INTENT, false)) {
                logger.debug("Stop PushService explicitly.");
                userService.logoutAndClean();
                stopService();
            } else {
                executorService.submit(new Runnable() {

                    @Override
                    public void run() {
                        handleStart(intent);
                    }
                });
            }
        }
    }

    /**
     * Picks one action from the current state. It stops when no client could be built, waits when
     * background data is off, keeps alive or resubscribes when connected, and otherwise connects
     * if the network allows.
     */
    private void handleStart(Intent intent) {
        // initMqttClient basic information firstly.
        initMqttClient(intent);
        if (mqttClient == null) {
            stopService();
        } else if (!networkHelper.isBackgroundDataEnabled()) {
            logger.debug("User has disabled background data.");
        } else if (isOnline()) {
            // Only ping request with extra will check MQTT connection and re-subscribe topics.
            if (intent != null && intent.getBooleanExtra(Constants.Actions.MQTT_PING_ACTION, false)) {
                // The alive publish doubles as a connection check. If anything here throws, the
                // client is disconnected and connected again; if even the disconnect fails the
                // service stops, and onDestroy restarts it while the flag is set.
                try {
                    mqttClient.publish("system/mobile/alive", new MqttMessage());
                    subscribeTopics();
                    // Schedule next ping when ping execute successfully.
                    scheduleNextPing();
                } catch (Throwable t) {
                    logger.warn("MQTT client ping failed.", t);
                    try {
                        disconnect();
                        connectToServer();
                    } catch (MqttException e) {
                        logger.warn("MQTT client disconnect failed, try to restart service...", e);
                        stopSelf();
                    }
                }
            } else {
                // A plain start while connected only subscribes again if an earlier attempt
                // failed.
                subscribeTopics();
            }
        } else {
            logger.debug("MQTT clinet now connecting...");
            if (networkHelper.isConnected()) {
                connectToServer();
                // Register receiver to handle ping alarm, keep only one ping in background.
                if (!pingSender.isListening()) {
                    // The receiver is registered on the application context at most once and is
                    // handed the current client.
                    pingSender.setMqttClient(mqttClient);
                    getApplicationContext().registerReceiver(pingSender, new IntentFilter(Constants.Actions.MQTT_PING_ACTION));
                }
            } else {
                logger.debug("Waiting for network available before reconnect.");
            }
        }
    }

    /**
     * Loads the configuration when none is held or a reload is requested, then builds a client if
     * none exists. After an early return, such as a missing client id or an unreadable file,
     * mqttClient can stay null, and handleStart then stops the service.
     */
    private void initMqttClient(Intent intent) {
        if (mqttConf == null || (intent != null && intent.getBooleanExtra(MQTT_CONF_UPDATE_INTENT, false))) {
            try {
                MqttConf newConf = fileHelper.readPrivate(MQTT_CONF_FILENAME, MqttConf.class);
                if (newConf.getClientId() == null) {
                    logger.debug("Skip connection because MQTT configuration file is not ready.");
                    return;
                }
                // MqttConf equality covers all five fields, so a change to any one of them, even
                // the password alone, replaces the client.
                if (!newConf.equals(mqttConf)) {
                    // In case of client already connected.
                    disconnectFromServer();
                    // disconnectFromServer above also leaves mqttClient null, so the block below
                    // builds a fresh client for the new server and client id.
                    mqttConf = newConf;
                    connectOptions.setUserName(mqttConf.getUsername());
                    String password = mqttConf.getPassword();
                    // Fall back to a default password.
                    if (password == null) password = "<mqtt-default-password>";
                    connectOptions.setPassword(password.toCharArray());
                    logger.debug("MQTT configuration updated.");
                } else {
                    logger.debug("No need to update MQTT configuration.");
                }
            } catch (JacksonMapper.JacksonException e) {
                logger.error("Read MQTT configuration error.", e);
                return;
            }
        }
        if (mqttClient == null) {
            // The database persistence is created once and reused by every client this instance
            // builds.
            if (persistence == null) {
                persistence = new MqttDatabasePersistence(getApplicationContext());
            }
            try {
                mqttClient = new MqttClient(mqttConf.getServer(), mqttConf.getClientId(), persistence);
                mqttClient.setCallback(this);
                // Limits each blocking client call, such as connect or publish, to 20 seconds.
                mqttClient.setTimeToWait(20000L);
            } catch (MqttException e) {
                logger.error("Fail to initial MQTT client with " + mqttConf.getServer() + " and clientId "
                                + mqttConf.getClientId(), e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Extract related MQTT information before some of them destroyed.
        final boolean started = prefHelper.getPublic(Boolean.class, "push_service_started",
                        STARTED_DEFAULT);
        // Blocks new start requests from other threads before cleanup begins.
        shutdown = true;
        unregisterReceiver();
        // Teardown runs in a background task because disconnecting the synchronous client can
        // block.
        new SafeAsyncTask<Void>() {

            @Override
            public Void call() throws Exception {
                if (mqttClient != null) {
                    // Detach the callback first.
                    mqttClient.setCallback(null);
                }
                Utils.shutdownGracefully(executorService, PushService.class.getName());
                persistence = null;
                disconnectFromServer();
                return null;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Uses the flag read before teardown. A service stopped through stopService stays
                // stopped, while any other destruction leads to a restart.
                if (started) {
                    startService(new Intent(PushService.this, PushService.class));
                }
            }
        }.execute();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void connectionLost(Throwable cause) {
        // A partial wake lock keeps the CPU running while the reconnect is queued. The finally
        // block releases it even if doStart throws.
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        PushService.class.getName());
        wl.acquire();
        logger.debug("Connection to the server[" + mqttConf.getServer() + "] lost.");
        // Forces the topics to be subscribed again after the next connect.
        subscribed = false;
        try {
            if (!networkHelper.isConnected()) {
                logger.debug("Waiting for network available before reconnect.");
            } else {
                // A null intent takes the plain start path, which reconnects because the client is
                // no longer connected.
                doStart(null);
            }
        } finally {
            wl.release();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        PushService.class.getName());
        wl.acquire();
        try {
            Intent transferIntent = new Intent(this, PushTransferService.class);
            transferIntent.putExtra(PushService.MQTT_MSG_RECEIVED_TOPIC, topic);
            // The payload is passed on as raw bytes.
            transferIntent.putExtra(PushService.MQTT_MSG_RECEIVED_MSG, message.getPayload());
            startService(transferIntent);            
            logger.debug("Receive message: " + topic + ":" + new String(message.getPayload()));
            // Incoming traffic pushes the next ping a full interval further out.
            scheduleNextPing();
        } finally {
            wl.release();
        }        
    }

    private void subscribeTopics() {
        // The flag skips repeat subscriptions. A failed subscribe leaves it false, so the next
        // ping or start tries again.
        if (!subscribed) {
            try {
                mqttClient.subscribe(mqttConf.getTopics().toArray(new String[mqttConf.getTopics().size()]));
                logger.debug("Subscribed topics: " + mqttConf.getTopics());
                subscribed = true;
            } catch (MqttException e) {
                logger.error(
                                "Subscribe " + mqttConf.getTopics() + " fail. Retry when next signal comes.", e);
            }
        }
    }

    /**
     * Connects with the shared options and subscribes. On the first connect after the flag was
     * cleared, it also announces the device on the on topic. The ping is rescheduled in every
     * outcome unless the service is shutting down, so a failed connect is retried by the alarm
     * with backoff.
     */
    private void connectToServer() {
        try {
            boolean started = prefHelper.getPublic(Boolean.class,
                            "push_service_started", STARTED_DEFAULT);
            // The flag is set before connecting, so even a failed attempt marks the service for
            // restart.
            if (!started) {
                prefHelper.savePublic(true, "push_service_started");
            }
            mqttClient.connect(connectOptions);
            // Reset retry times to zero.
            retryCount = 0;
            logger.debug("MQTT client connected to server " + mqttConf.getServer() + ", clientId "
                            + mqttConf.getClientId());
            subscribeTopics();
            if (!started) {
                try {
                    logger.debug("Sending system/mobile/on message to server.");
                    mqttClient.publish("system/mobile/on", getIdentifyMessage());
                } catch (MqttException e) {
                    logger.error("Fail to publish on message to server.", e);
                }
            }
        } catch (MqttException e) {
            logger.warn("Fail to connect to server " + mqttConf.getServer()
                            + ". We're going to retry when next signal comes.", e);
        } finally {
            if (!shutdown) {
                scheduleNextPing();
            }
        }
    }

    private void unregisterReceiver() {
        if (pingSender.isListening()) {
            getApplicationContext().unregisterReceiver(pingSender);
            pingSender.setMqttClient(null);
        }
    }

    /**
     * Cancels the ping and drops the client. When the client is connected it also sends the off
     * message if the flag is cleared, unsubscribes and disconnects. Both paths leave mqttClient
     * null, so initMqttClient builds a new one.
     */
    private void disconnectFromServer() {
        unregisterReceiver();
        alarmManager.cancel(pingIntent);
        if (mqttClient != null) {
            // A client that is not connected cannot reach the server, so it is only detached.
            if (!mqttClient.isConnected()) {
                mqttClient.setCallback(null);
                mqttClient = null;
                return;
            }
            try {
                boolean started = prefHelper.getPublic(Boolean.class,
                                "push_service_started", STARTED_DEFAULT);
                // Notify the server when the push service was stopped.
                if (!started) {
                    logger.debug("Sending system/mobile/off message to server.");
                    mqttClient.publish("system/mobile/off", getIdentifyMessage());
                }                
                mqttClient.unsubscribe(mqttConf.getTopics().toArray(new String[mqttConf.getTopics().size()]));                
            } catch (MqttException e) {
                logger.error("Fail to publish off message to server.", e);
            } finally {
                // These resets run even if publishing or unsubscribing failed, so the next client
                // starts with a fresh identify payload and a pending subscription.
                subscribed = false;
                identifyMessage = null;
                try {
                    disconnect();
                } catch (MqttException e) {
                    logger.error("MQTT client disconnect failed.", e);
                } finally {
                    mqttClient.setCallback(null);
                    mqttClient = null;
                }
            }            
        }
    }

    /**
     * Builds the payload from the client id bytes once and reuses it until disconnectFromServer
     * clears it.
     */
    private MqttMessage getIdentifyMessage() {
        return identifyMessage != null ? identifyMessage : (identifyMessage = new MqttMessage(mqttConf
                        .getClientId().getBytes()));
    }

    private void disconnect() throws MqttException {
        mqttClient.disconnect();                        
        logger.debug("MQTT client disconneted from server " + mqttConf.getServer());
    }

    /**
     * The same action, request code and FLAG_UPDATE_CURRENT always give one PendingIntent, so
     * cancelling and setting replaces any earlier alarm instead of adding a second. RTC_WAKEUP
     * wakes the device when it fires.
     */
    private void scheduleNextPing() {
        pingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Constants.Actions.MQTT_PING_ACTION),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        int nextPingInterval = getNextPingIntervalInSeconds();
        Calendar pingTime = Calendar.getInstance();
        pingTime.add(Calendar.SECOND, nextPingInterval);
        alarmManager.cancel(pingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, pingTime.getTimeInMillis(), pingIntent);
        logger.debug("Next ping will happen within " + nextPingInterval + " second.");
    }

    /**
     * With no network the wait is 15 minutes. A connected client waits 240 seconds on Wi-Fi and
     * 300 otherwise. With a network but no connection it backs off: 3 seconds for the first retry,
     * 10 for the next six, then 480. For example, retryCount 7 returns 480 and becomes 8.
     */
    private int getNextPingIntervalInSeconds() {
        if (!networkHelper.isConnected()) {
            return 15 * 60;
        }
        if (isOnline()) {
            return networkHelper.isWifiConnected() ? 240 : 300;
        }
        int range = 8 * 60;
        int nextInterval = 0;
        if (retryCount == 0) {
            nextInterval = 3;
        } else if (retryCount <= 6) {
            nextInterval = 10;
        } else {
            nextInterval = range;
        }
        retryCount++;
        return nextInterval;
    }

    private boolean isOnline() {
        // Online means a client exists and reports a live connection, not merely that the network
        // is up.
        return mqttClient != null && mqttClient.isConnected();
    }
    
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        String[] topics = null;
        try {
            topics = token.getTopics();
            logger.debug("One new message delivered[content="
                    + token.getMessage() + ", topics=" + (topics != null ? Arrays.asList(topics) : null) + "].");
        } catch (MqttException e) {
            logger.warn("One new message delivered[topics=" + token.getTopics() + "].", e);
        }
    }

    /**
     * Connection settings read from the private file. equals and hashCode cover every field, while
     * toString leaves out the username and password.
     */
    public static final class MqttConf {
        private String server;
        private String clientId;
        /**
         * Users subscribed topics
         */
        private List<String> topics;
        private String username;
        private String password;

        /**
         * Allows an instance to be created empty and filled from the configuration file.
         */
        MqttConf() {
        }

        public MqttConf(String server, String clientId, List<String> topics, String username,
                        String password) {
            this.server = server;
            this.clientId = clientId;
            this.topics = topics;
            this.username = username;
            this.password = password;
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
            return username;
        }

        public String getPassword() {
            return password;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
            result = prime * result + ((password == null) ? 0 : password.hashCode());
            result = prime * result + ((server == null) ? 0 : server.hashCode());
            result = prime * result + ((topics == null) ? 0 : topics.hashCode());
            result = prime * result + ((username == null) ? 0 : username.hashCode());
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
            if (username == null) {
                if (other.username != null)
                    return false;
            } else if (!username.equals(other.username))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "MqttConf [server=" + server + ", clientId=" + clientId + ", topics=" + topics + "]";
        }

    }
}
