/*
 * Holds app-wide constants: broadcast action names scoped to the running package, a timeout, a
 * Jackson type token, and the default avatar location.
 */
package com.qualeto.android.mimi.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.app.MainApplication;

import java.util.List;

public class AppConstants {

    public static class Actions {
        /**
         * Each name is built from the package name when Actions is first touched, so
         * MainApplication.getInstance() must already be set by then; the prefix keeps these
         * actions distinct from other apps' actions.
         */
        public static final String pushMsgRecvdAction =
                MainApplication.getInstance().getPackageName() + ".action.PUSH_MSG_RECVD";
        public static final String mqttPingAction =
                MainApplication.getInstance().getPackageName() + ".action.MQTT_PING";
        public static final String mqttServiceKeepAction =
            MainApplication.getInstance().getPackageName() + ".action.MQTT_SERVICE_KEEP";
        public static final String mqttSignalAction =
                MainApplication.getInstance().getPackageName() + ".action.MQTT_SIGNAL";

        public static final String updateGroupChatMemberCountAction =
                MainApplication.getInstance().getPackageName() + ".action.UPDATE_GROUP_CHAT_MEMBER_COUNT";
    }

    public static class Timeouts {
        /**
         * 5 * 60 * 1000 = 300000 milliseconds, which is five minutes.
         */
        public static final Long timeoutMillis = 5 * 60 * 1000L;
    }

    public static class TypeRefs {
        /**
         * The anonymous subclass keeps the List<String> element type at runtime, which Jackson
         * reads to deserialize into a list of strings.
         */
        public static final TypeReference<List<String>> stringListType = new TypeReference<List<String>>(){};
    }

    public static String getDefaultAvatarUrl() {
        if (MainApplication.isDevMode()) {
        }
        return "http://avatars.example/resources/avatar/0.png?v6";
    }
}
