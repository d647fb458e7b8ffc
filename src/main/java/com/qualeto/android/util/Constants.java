/*
 * Gathers the app's shared constant values into static nested classes grouped by use: stored key
 * strings, status and request codes, default settings, file and folder names, Jackson type
 * references and broadcast action names. Every field is static final and nothing here changes at
 * run time. Most values are literal strings or numbers. ContactSync.TYPE and the Actions strings
 * are built from MainApplication.packageName when their nested class is first initialized, so that
 * field must already hold the package name by then. The TypeRef entries and the boxed Long in
 * Defaults are objects created once and shared by all callers.
 */
package com.qualeto.android.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.entity.Secret;

import java.util.List;

public class Constants {

    /**
     * Charset name for APIs that take a charset as a string, such as new String(bytes, UTF8).
     */
    public static final String UTF8 = "UTF-8";
    /**
     * Carriage return followed by line feed, the two-character line ending used by HTTP and MIME
     * text.
     */
    public static final String CRLF = "\r\n";
    /**
     * The spaces are part of the constant, so joining "A", SEG and "B" gives "A • B".
     */
    public static final String SEG = " • ";

    /**
     * Key strings for flags, counters and settings. What gets stored is the string, not the
     * constant name, and some strings differ from their names: HAS_SHOWED_REMARK_CHAT_GUIDANCE is
     * "has_show_remark_chat_guidance" and SHARED_APP_TO_WEIXIN_TIMELINE is
     * "shared_to_weixin_timeline". Search by the string when tracing saved data. Changing a string
     * leaves anything saved under the old key unreachable.
     */
    public static class SharedPrefKeys {
        public static final String CHAT_SOUND_SETTINGS = "chat_sound_settings";
        public static final String CHAT_VIBRATION_SETTINGS = "chat_vibration_settings";
        public static final String NOTIFY_ON_BAR_SETTINGS = "notify_on_bar_settings";
        public static final String CHAT_DISTURB_SETTINGS = "chat_disturb_settings";
        public static final String ORGANIZATION_SECRET_CREATED_SETTINGS = "organization_secret_created_settings";
        /**
         * The same name in Defaults holds an "HH:mm" string, "00:00", and CHAT_DISTURB_TIME_TO
         * likewise has a counterpart there.
         */
        public static final String CHAT_DISTURB_TIME_FROM = "chat_disturb_time_from";
        public static final String CHAT_DISTURB_TIME_TO = "chat_disturb_time_to";
        public static final String SECRET_CREATED_SETTINGS = "secret_created_settings";
        public static final String SECRET_UPDATED_SETTINGS = "secret_updated_settings";
        /**
         * Keys from here through RECENT_VIEW_ORGS use camelCase strings, unlike the snake_case
         * keys around them. Keep each string exactly as written.
         */
        public static final String FRIEND_COUNT = "friendCount";
        public static final String FEED_TYPE_GROUP_CHAT_COUNT = "feedTypeGroupChatCount";
        public static final String FEED_TYPE_GROUP_CHAT_TODAY_MSG_COUNT = "feedTypeGroupChatTodayMsgCount";
        public static final String SHARE_SMALL_CIRCLE = "shareSmallCircle";
        public static final String PHONE_NUMBER = "phoneNumber";
        public static final String RECENT_VIEW_ORGS = "recentViewOrgs";
        public static final String KEYBOARD_HEIGHT = "keyboard_height";
        public static final String FIRST_ENTER_SINGLE_CHAT_ACTIVITY = "first_enter_single_chat_activity";
        public static final String FIRST_ENTER_GROUP_CHAT_ACTIVITY = "first_enter_group_chat_activity";
        public static final String HAS_SHOWED_REMARK_CHAT_GUIDANCE = "has_show_remark_chat_guidance";
        public static final String PUSH_SERVICE_STARTED = "push_service_started";
        public static final String UNSUBSCRIBE_NOTIFICATION_GUIDANCE_DISPLAY_CONDITION = "unsubscribe_notification_guidance_display_condition";
        public static final String FIRST_M_COMMENT_PROMPT = "first_m_comment_prompt";
        public static final String UNREAD_CHAT_MESSAGE_COUNT = "unread_chat_message_count";
        public static final String LAST_UNLINK_DATE = "last_unlink_date";
        public static final String AS_NORMAL_USER_GROUP_IDS = "as_normal_user_group_ids";
        public static final String CONTACT_UNAUTHORIZED = "contact_unauthorized";
        public static final String LAST_CHECK_UPDATE_DATE = "last_check_update_date";
        public static final String UNREAD_NEW_RED_ENVELOPE_COUNT = "unread_new_red_envelope_count";
        public static final String TIMES_ENTER_SINGLE_CHAT_ACTIVITY = "times_enter_single_chat_activity";
        public static final String LATEST_VERSION_NAME = "latest_version_name";
        public static final String UNREAD_CHAT_MESSAGE_COUNT_FROM_SERVICE = "unread_chat_message_count_from_service";
        public static final String FIRST_ORG_GUIDANCE = "first_org_guidance";
        public static final String FIRST_NEARBY_GUIDANCE = "first_nearby_guidance";
        public static final String UNREAD_FRIEND_FEED_COUNT = "unread_friend_feed_count";
        public static final String UNREAD_ORGANIZATION_FEED_COUNT = "unread_organization_feed_count";
        public static final String UNREAD_NOTIFICATION_COUNT = "unread_notification_count";
        /**
         * The string ends in a capital "Count", unlike the other unread_* keys, so lookups must
         * match it case for case.
         */
        public static final String UNREAD_NEW_GROUP_CHAT_COUNT = "unread_new_group_chat_Count";
        public static final String VOICE_CHANGE_MODE = "voice_change_mode";
        public static final String VOICE_NORMAL_MODE = "voice_normal_mode";
        public static final String CLOSE_PASSWORD_LOCK = "close_password_lock";
        public static final String SELECTED_VOICE_AUDITION_POSITION = "selected_voice_audition_position";
        public static final String VOICE_RECORD_FIRST = "voice_record_first";
        public static final String GENDER_APPEAL_FORBIDDEN = "gender_appeal_forbidden";
        public static final String FIRST_ENTER_VOICE_AUDITION = "first_enter_voice_audition";
        public static final String FIRST_ENTER_PUBLISH_SECRET_PAGE = "first_enter_publish_secret_page";
        public static final String FIRST_SCREENSHOTS = "first_scheenshots";
       public static final String ENABLE_PUSH_NOTIFY_SETTINGS = "enable_push_notify_settings";
        public static final String SHARED_APP_TO_WEIXIN_TIMELINE = "shared_to_weixin_timeline";
        public static final String APP_CONFIG_VERSION = "app_config_version";
        public static final String LOCK_PASSWORD = "lock_password";
        public static final String LAST_REQUEST_VERIFICATION_CODE_TIMESTAMP = "last_request_verification_code_timestamp";
        public static final String LOCATION_VALIDATION = "location_validation";
        public static final String NOTIFY_UPLOAD_CONTACTS = "notify_upload_contacts";
        public static final String NEARBY_LOGIN_USER = "nearby_login_user";
        public static final String DEV = "dev";
     public static final String MASK_GUIDANCE = "mask_guidance";
        public static final String GROUP_CHAT_NOTIFICATION = "group_chat_notification";
    }
    
    /**
     * SUCCESS is 0 and the failures run from -1000 to -1005, one code per cause. LOADING is -1,
     * outside that band, so a status is told apart by exact comparison. A plain "less than zero"
     * test would count LOADING as an error.
     */
    public static class StatusCode {
        public static final int LOADING = -1;

        public static final int SUCCESS = 0;
        public static final int ERR_NETWORK_ERROR = -1000;
        public static final int ERR_NETWORK_CONNECTION = -1001;
        public static final int ERR_JACKSON = -1002;
        public static final int ERR_AUTHENTICATION = -1003;
        public static final int ERR_OWN = -1004;
        public static final int ERR_INTERRUPTED = -1005;
    }
    
    /**
     * Values run from 0 to 45 with no repeats, so a returned result can be matched to the screen
     * that asked for it. A new entry should take 46. The short type keeps every code within 16
     * bits.
     */
    public static class RequestCode {
        public static final short PUBLISH_SECRET_ACTIVITY = 0;
        public static final short SECRET_ACTIVITY = 1;
        public static final short IMAGE_CAPTURE_ACTIVITY = 2;
        public static final short IMAGE_PICK_ACTIVITY = 3;
        public static final short CROP_IMAGE_ACTIVITY = 4;
        public static final short RESET_PASSWORD_ACTIVITY = 5;
        public static final short REGION_SELECTION_ACTIVITY = 6;
        public static final short WEB_VIEW_ACTIVITY = 7;
        public static final short SYS_NOTIFICATION_DETAIL_ACTIVITY = 8;
        public static final short SINGLE_CHAT_ACTIVITY = 9;
        public static final short SEARCH_IMAGE_ACTIVITY = 10;
        public static final short SETTINGS_ACTIVITY = 11;
        public static final short CHAT_SELECT_IMAGE_ACTIVITY = 12;
        public static final short GALLERY_PICKER_ACTIVITY = 13;
        public static final short CHAT_IMAGE_ACTIVITY = 14;
        public static final short CHAT_INFO_TEXT_EDIT_ACTIVITY = 15;
        public static final short GROUP_CHAT_INFO_PASSWORD_ACTIVITY = 16;
        public static final short CREATE_GROUP_CHAT_INFO_ACTIVITY = 17;
        public static final short CREATE_GROUP_CHAT_ICON_ACTIVITY = 18;
        public static final short CREATE_GROUP_CHAT_INVITE_ACTIVITY = 19;
        public static final short CREATE_GROUP_CHAT_NAME_ACTIVITY = 20;
        public static final short SINGLE_CHAT_INFO_ACTIVITY = 21;
        public static final short GROUP_CHAT_INFO_MEMBER_ACTIVITY = 22;
        public static final short GROUP_CHAT_INFO_GUEST_ACTIVITY = 23;
        public static final short GROUP_CHAT_ACTIVITY = 24;
        public static final short GROUP_CHAT_LIST_ACTIVITY = 25;
        public static final short CREATE_GROUP_CHAT_FORBIDDEN_ACTIVITY = 26;
        public static final short NEARBY_USER_LIST_ACTIVITY = 27;
        public static final short NEARBY_USER_INTRO_EDIT_ACTIVITY = 28;
        public static final short ANONYMOUS_LETTER_RECEIVERS_ACTIVITY = 29;
        public static final short SEND_ANONYMOUS_LETTER_ACTIVITY = 30;
        public static final short ORG_INFO_ACTIVITY = 31;
        public static final short ORG_SET_ACTIVITY = 32;
        public static final short ASSOCIATED_WEIXIN_ACTIVITY = 33;
        public static final short PRIVACY_SETTINGS_ACTIVITY = 34;
        public static final short PASSWORD_LOCK_ACTIVITY = 35;
        /**
         * These fragment entries share one numbering with the activities, and codes 36 to 38
         * appear nowhere else in this list.
         */
        public static final short CREATE_GROUP_CHAT_PERMISSION_ITEM_GENDER_FRAGMENT = 36;
        public static final short CREATE_GROUP_CHAT_PERMISSION_ITEM_ORGANIZATION_FRAGMENT = 37;
        public static final short CREATE_GROUP_CHAT_PERMISSION_ITEM_PASSWORD_FRAGMENT = 38;
        public static final short SET_GROUP_CHAT_PERMISSION_ACTIVITY = 39;
        public static final short USER_PROFILE_ACTIVITY = 40;
        public static final short VOICE_AUDITION_ACTIVITY = 41;
        public static final short ORG_SECRET_LIST_ACTIVITY = 42;
        public static final short RESELECT_ORG_ACTIVITY = 43;
        public static final short APPEAL_GENDER_ACTIVITY = 44;
        public static final short APPEAL_ORG_ACTIVITY = 45;
    }
    
    public static class Weixin {
        public static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";
        public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    }
    
    /**
     * The two ids differ, so a failed chat message and a failed comment are shown as separate
     * notifications rather than one replacing the other.
     */
    public static class NotificationId {
        public static final int CHAT_MESSAGE_SEND_FAILED_ID = 409;
        public static final int COMMENT_SEND_FAILED_ID = 500;
    }
    
    /**
     * The event is identified by the string value, not the constant name. For example,
     * RED_ENVELOPE_UMENG_CLICK_EVENT_ID is "redEnvelope".
     */
    public static class UmengEventKeys {
        public static final String RED_ENVELOPE_UMENG_CLICK_EVENT_ID = "redEnvelope";
        public static final String BEGINNER_POST_SECRET_GUIDANCE = "beginner_post_secret_guidance";
        public static final String SCREENSHOT_USER = "screenshot_user";
        public static final String PASSWORD_LOCK = "password_lock";
        public static final String CREATE_GROUP_CHAT = "create_group_chat";
        public static final String JOIN_GROUP_CHAT = "join_group_chat";
        public static final String NO_KNOCK_QUESTION = "no_knock_question";
    }
    
    /**
     * Fallback values. Times are "HH:mm" strings and durations are in milliseconds.
     */
    public static class Defaults {
        public static final int CHAT_MESSAGE_RETAIN_COUNT = 100;
        public static final String CHAT_DISTURB_TIME_TO = "08:00";
        public static final String CHAT_DISTURB_TIME_FROM = "00:00";
        public static final byte CONTACTS_ALGO_VERSION = 0X01;
        public static final int INIT_TEMPLATE_ID = 1;
        public static final int PASSWORD_MIN_LENGTH = 6;
        /**
         * 5*60*1000L = 300000 ms, or five minutes. The trailing L makes the last multiply long.
         * The type is a boxed Long, so one shared object is unboxed wherever a long is needed.
         */
        public final static Long CHAT_DEFAULT_TOTAL_TIME = 5*60*1000L;
        /**
         * 30*1000L = 30000 ms, or thirty seconds.
         */
        public final static long REQUEST_VERIFICATION_CODE_INTERVAL = 30*1000L;
    }
    
    /**
     * TYPE is built once, when this class is first used, from whatever MainApplication.packageName
     * holds then. For example, package "a.b" gives "a.b.contactsync", and later changes to that
     * field are not seen.
     */
    public static class ContactSync {
        public static final String TYPE_KEY = "contactsUploadType";
        public static final String TYPE = MainApplication.packageName + ".contactsync";
    }
    
    /**
     * Each value is a separate bit (1, 2, 4), so types combine with | and are tested with &. For
     * example, ROUTINE | NOTIFY is 5, and 5 & ALL is 0.
     */
    public static class ContactsUploadType {
        public static final int ROUTINE = 1;
        public static final int ALL = 2;
        public static final int NOTIFY = 4;
    }
    
    /**
     * Plain base names, with no directory part or extension.
     */
    public static class FileName {
        public static final String USER_SETTINGS = "user_settings";
        public static final String SYNCED_CONTACTS = "contacts";
        public static final String MAX_AS_READ_MSG_IDS = "max_as_read_msg_ids";
        public static final String CONFIG_MODULE = "config";
        public static final String HAS_READ_VOICES = "hasReadVoices";
        public static final String ORGANIZATION = "organization";
        public static final String QUOTA = "quota";
        public static final String LOCAL_COMMENTS = "localComments";
        public static final String APP_USER_INFO = "app_user_info";
        public static final String DEBUG = "debug";

    }
    
    /**
     * Folder names, likewise with no path separators.
     */
    public static class FolderName {
        public static final String CHAT_MESSAGES = "chat_messages";
        public static final String CHATS = "chats";

    }
    
    /**
     * Looked up by exact name, so case and spelling must match wherever the value is declared.
     */
    public static class MetaDataKeys {
        public static final String UMENG_CHANNEL = "UMENG_CHANNEL";
        public static final String QUALETO_CODE_VERSION = "QUALETO_CODE_VERSION";
    }
    
    /**
     * Key strings for values passed between screens; the sender and the receiver must use the same
     * constant. PHONE_NUMBER has the same string as SharedPrefKeys.PHONE_NUMBER but belongs to a
     * different key space.
     */
    public static class Extras {
        public static final String CHAT = "chat";
        public static final String IMAGE_PATH = "imagePath";
        public static final String POST_SECRET_INTENT = "postSecretIntent";
        public static final String EXTRA_IS_NEW_USER = "is_new_user";
        public static final String PHONE_NUMBER = "phoneNumber";
        public static final String COUNTRY = "country";
        public static final String SECRET = "secret";
        public static final String CHAT_ID = "chatId";
        public static final String GROUP_CHAT_MEMBER_COUNT = "groupChatMemberCount";
        public static final String NOTIFICATION_ID = "notificationId";
        public static final String PUSH_TYPE_NAME = "pushTypeName";
        public static final String START_FROM_PUSH_NOTIFICATION = "startFromPushNotification";
        public static final String CHAT_SHARE_ITEM = "chatShareItem";
        public static final String POST_TO_FEED_TYPE = "postToFeedType";
    }
    
    /**
     * Java erases generic types at run time, so List<String>.class cannot be written. Each
     * anonymous TypeReference subclass instead records the full generic type for Jackson's
     * readValue. Each instance is created once and reused.
     */
    public static class TypeRef {
        public static final TypeReference<List<String>> LIST_STRING =  new TypeReference<List<String>>(){};
        public static final TypeReference<List<Secret>> LIST_MOBILE_SECRET = new TypeReference<List<Secret>>(){};

    }
    
    /**
     * Relative paths with no leading slash, written as the resource followed by the action.
     */
    public static class RequestPath {
        public static final String SECRET_REPORT = "secret/report";
        public static final String COMMENT_REPORT = "comment/report";
        public static final String CHAT_REPORT = "chat/report";
    }
    
    /**
     * Property names as they appear in serialized data. The exact spelling, including "Setted",
     * must match the key.
     */
    public static class FieldName {
        public static final String FIELD_GENDER_SETTED = "genderSetted";
        public static final String FIELD_NEARBY_ENABLED = "nearbyEnabled";
        public static final String FIELD_TRANSIENT_IMAGE_READ_ENABLED = "transientImageReadEnabled";
    }

    /**
     * Kinds are numbered 0 to 8 with no gaps, and COUNT is 9, the number of kinds, so it can size
     * an array indexed by kind or bound a loop. A new kind takes 9 and COUNT moves to 10.
     */
    public static class GuidanceType {
        public static final int CIRCLE = 0;
        public static final int FRIEND = 1;
        public static final int FRIEND_OF_FRIEND = 2;
        public static final int LOCATION = 3;
        public static final int LIKE = 4;
        public static final int COMMENT = 5;
        public static final int BACK_TO_TOP = 6;
        public static final int NOTIFICATION = 7;
        public static final int REMARK_CHAT = 8;
        public static final int COUNT = 9;
    }

    /**
     * Each string is prefixed with the package name; for example, package "a.b" makes
     * MQTT_PING_ACTION "a.b.action.MQTT_PING". The strings are computed once, when Actions is
     * first used, so MainApplication.packageName must be set before then, and later changes to it
     * are not reflected. PUSH_MSG_RECEIVED_ACTION ends in "RECVD", not the constant's full word.
     */
    public static class Actions {
        public static final String PUSH_MSG_RECEIVED_ACTION = MainApplication.packageName + ".action.PUSH_MSG_RECVD";
        public static final String MQTT_PING_ACTION = MainApplication.packageName + ".action.MQTT_PING";
        public static final String UPDATE_GROUP_CHAT_ACTION = MainApplication.packageName + ".action.UPDATE_GROUP_CHAT";
        public static final String UPDATE_GROUP_CHAT_MEMBER_COUNT_ACTION = MainApplication.packageName + ".action.UPDATE_GROUP_CHAT_MEMBER_COUNT";
    }
}
