/*
 * Gathers the app's shared literal values in one class: storage key strings, broadcast and intent
 * action strings, command names such as the RPC_ strings, and integer codes for regions, request
 * and result codes, push types, handler messages, device states, commands, event types and errors.
 * Nothing here computes anything. Any code that writes a key, action or code and any code that
 * reads it stay in step only by referring to the same field. Integer codes are unique only within
 * their own group, and several groups start again from 0 or 1. Four fields are not final and so
 * can change at runtime.
 */
package com.solronix.finevu2;

/**
 * Has no methods or instance fields; every member is static, so it is used only by naming
 * Constants.FIELD.
 */
public class Constants {
    /**
     * The PREF_ strings are key names, so their values, not the Java field names, are what gets
     * stored. Changing any value leaves data saved under the old string unreachable through the
     * new one, while renaming the field alone changes nothing on disk.
     */
    final public static String PREF_NAME = "finevu";
    final public static String PREF_COOKIE = "PREF_COOKIE";
    final public static String PREF_KEY_LOGIN_TYPE = "PREF_KEY_LOGIN_TYPE";
    final public static String PREF_KEY_LOGIN_TOKEN = "PREF_KEY_LOGIN_TOKEN";
    final public static String PREF_KEY_LOGIN_EMAIL = "PREF_KEY_LOGIN_EMAIL";
    final public static String PREF_KEY_WIFI_SSID = "PREF_KEY_WIFI_SSID";
    final public static String PREF_KEY_WIFI_PW = "PREF_KEY_WIFI_PW";
    final public static String PREF_KEY_SET_REGION = "PREF_KEY_SET_REGION";
    final public static String PREF_KEY_CUTOFF_VOLT = "PREF_KEY_CUTOFF_VOLT";
    final public static String PREF_KEY_PARKING_MODE = "PREF_KEY_PARKING_MODE";
    /**
     * Unlike most keys here, this value is a lowercase string that differs from the field name, so
     * stored data is found under that string, not under the field name.
     */
    final public static String PREF_KEY_WIFI_STATE = "wifi_org_state";
    final public static String PREF_KEY_MOTION_EVENT = "PREF_KEY_MOTION_EVENT";
    final public static String PREF_KEY_IMPACT_EVENT = "PREF_KEY_IMPACT_EVENT";
    final public static String PREF_KEY_MIC_ON_OFF = "PREF_KEY_MIC_ON_OFF";
    final public static String PREF_KEY_POWER_ON_OFF = "PREF_KEY_POWER_ON_OFF";
    final public static String PREF_KEY_REC_START_TIME = "PREF_KEY_REC_START_TIME";
    final public static String PREF_KEY_REC_STOP_TIME = "PREF_KEY_REC_STOP_TIME";
    final public static String PREF_KEY_IMPACT_EVENT_LIST = "PREF_KEY_IMPACT_EVENT_LIST";
    final public static String PREF_KEY_CURRENT_VOLT = "PREF_KEY_CURRENT_VOLT";
    final public static String PREF_KEY_BBX_STATE = "PREF_KEY_BBX_STATE";
    final public static String PREF_KEY_BBX_PREV_STATE = "PREF_KEY_BBX_PREV_STATE";
    final public static String PREF_KEY_OREO_POPUP = "PREF_KEY_OREO_POPUP";
    final public static String PREF_KEY_AUTO_RUN_POPUP = "PREF_KEY_AUTO_RUN_POPUP";
    final public static String PREF_KEY_ANDROID10_GUIDE = "PREF_KEY_ANDROID10_GUIDE";
    final public static String PREF_KEY_FW_VER = "PREF_KEY_FW_VER";
    final public static String PREF_KEY_FW_FILE_LINK = "PREF_KEY_FW_FILE_LINK";
    final public static String PREF_KEY_FW_FILE_CRC = "PREF_KEY_FW_FILE_CRC";
    final public static String PREF_KEY_FW_ZIP_PATH = "PREF_KEY_FW_ZIP_PATH";
    /**
     * These two keys also use short values that do not repeat the field name, so a search by field
     * name will not find them in stored data.
     */
    final public static String PREF_KEY_MODEL = "model";
    final public static String PREF_KEY_SN = "SN";
    final public static String PREF_KEY_PARKINGCAM_VER = "PREF_KEY_PARKINGCAM_VER";

    /**
     * Broadcast actions are matched by exact string, so senders and receivers must both use these
     * fields. BR_PARIKING_IMPACT is named as it stands, and its value is spelled differently from
     * its name.
     */
    final public static String BR_MODEM_CONNECTED = "com.solronix.finevu2.modem_connected";
    final public static String BR_MODEM_DISCONNECTED = "com.solronix.finevu2.modem_disconnected";
    final public static String BR_SERVER_CONNECTED = "com.solronix.finevu2.server_connected";
    final public static String BR_BT_READ_CMD = "com.solronix.finevu2.bt_read";
    final public static String BR_PARIKING_IMPACT = "com.solronix.finevu2.parking_impact";
    final public static String CONNECTION_EVENT_BROKEN_CHANNEL = "CONNECTION_EVENT_BROKEN_CHANNEL";

    /**
     * A relative folder path with forward slashes and no leading slash, so it has to be joined to
     * some base directory before use.
     */
    final static public String FOLDER_CAPTURE_IMG = "Pictures/FineVu/Capture";
    /**
     * Region codes run from 0 to 12 with no gaps, thirteen values in all, declared on one
     * statement.
     */
    final static public int REGION_US = 0, REGION_EU = 1, REGION_UK = 2, REGION_CN = 3, REGION_HK = 4, REGION_JP = 5,
            REGION_MY = 6, REGION_SG = 7, REGION_KR = 8, REGION_TW = 9, REGION_VN = 10, REGION_AU = 11, REGION_NZ = 12;

    /**
     * Request codes run from 1000 to 1008 with none repeated. The result codes at 2000 and 2001
     * sit outside this range, so no request value equals a result value.
     */
    final static public int REQUEST_LOGIN = 1000, REQUEST_PLAYER = 1001,
            REQUEST_CONNECT_DEVICE_SECURE = 1002, REQUEST_SIGNOUT = 1003, REQUEST_ADD_MODEM = 1004, REQUEST_SETTING_APPLY = 1005, REQUEST_ML_FINISH = 1006, REQUEST_PERMISSION_NOTI = 1007,
            REQUEST_SET_AUTOSTART = 1008;

    /**
     * Push type codes run from 0 to 14 without gaps, then jump to 20, 21 and 22, which leaves 15
     * to 19 unassigned. A new value placed in that gap would not collide with any existing one.
     */
    final public static int FCM_PARKING_IMPACT = 0, FCM_PARKING_LOW_BATT = 1, FCM_PARKING_HIGH_TEMP = 2,
            FCM_PARKING_TEMP_OFF = 3, FCM_PARKING_LOW_BATT_OFF = 4,
            FCM_PARKING_TIME_OFF = 5, FCM_POWER_OFF = 6,
            FCM_ECALL = 7, FCM_ACC_OFF = 8,
            FCM_PARKING_IMAGE = 9,
            FCM_PARKING_IMPACT_IMAGE = 10, FCM_CAPTURE_IMAGE = 11,
            FCM_PARKING_CAM = 12, FCM_TOW = 13, FCM_IMG_UPLOADED = 14,
            FCM_EXPIRED_30 = 20, FCM_EXPIRED_7 = 21, FCM_EXPIRED = 22;

    final public static int RESULT_PLAYER_USER_FINISHED = 2000, RESULT_PLAYER_UNEXPECTED = 2001;

    /**
     * Message codes are 1, 4 through 9 and 100; 2 and 3 are not assigned in this group.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_EXIT = 6;
    public static final int MESSAGE_UPDATE_GPRMC = 7;
    public static final int MESSAGE_SEND_GPRMC = 8;
    public static final int MESSAGE_WEATHER = 9;
    public static final int MESSAGE_NOTI_GPS_ERR = 100;

    public static final String AGREMENT_URL_KR = "http://terms.example:8196/terms/app/terms.html";
    public static final String AGREMENT_URL_EN = "http://terms.example:8196/terms/app/terms_eng.html";
    public static final String AGREMENT_URL_JP = "http://terms.example:8196/terms/app/terms_jpn.html";
    public static final String APPSERVICE_URL = "http://terms.example:8196/terms/app/terms_1.html";
    public static final String LOCATION_URL = "http://terms.example:8196/terms/app/terms_2.html";
    public static final String PERSONAL_URL = "http://terms.example:8196/terms/app/terms_3.html";
    public static final String PERSONAL_RULE_URL = "http://terms.example:8196/terms/app/terms_6.html";
    /**
     * The value ends in an empty query parameter, so the full address is built by appending that
     * parameter's value to this prefix. The test variant directly below has the same shape.
     */
    public static final String CONNECTED_PAY_URL = "http://prepay.example/mobile/select?sid="; //결제서버 url.
    public static final String CONNECTED_PAY_TEST_URL = "http://prepay-dev.example:8181/mobile/select?sid="; //결제서버 url.

    /**
     * Device state codes run from 0 to 13, fourteen distinct values. They overlap in number with
     * other groups such as the region codes, so a bare int says nothing about its group.
     */
    final static public int STATE_DRIVING = 0;
    final static public int STATE_PARKING_IMPACT = 1;
    final static public int STATE_PARKING = 2;
    final static public int STATE_PARKING_LOW_BATT = 3;
    final static public int STATE_PARKING_BATT_OFF = 4;
    final static public int STATE_TEMP_OFF = 5;
    final static public int STATE_POWER_OFF = 6;
    final static public int STATE_TOW = 7;
    final static public int STATE_CABLE_ERR = 8;
    final static public int STATE_KEY_CHECKING_1 = 9;
    final static public int STATE_KEY_CHECKING_2 = 10;
    final static public int STATE_BOOTING = 11;
    final static public int STATE_FLEET_DISCONNECTED = 12;
    final static public int STATE_LOW_POWER_MODE = 13;


    /**
     * Plain action names without a package prefix, unlike the BR_ actions above; matching is still
     * by exact string.
     */
    public static final String ACTION_BBX_INFO = "ACTION_BBX_INFO";
    public static final String ACTION_RECV_ERR = "ACTION_RECV_ERR";
    public static final String ACTION_VIDEO_FILE_SHARE = "ACTION_VIDEO_FILE_SHARE";
    public static final String ACTION_START_WIFI = "ACTION_START_WIFI";
    public static final String ACTION_START_FTP = "ACTION_START_FTP";
    public static final String ACTION_LTE_REMOCON_FAIL = "ACTION_LTE_REMOCON_FAIL";

    /**
     * Command strings whose values do not mirror the field names, for example RPC_GET_INFO holds a
     * value ending in VerReq, so when tracing traffic, search by value rather than by field name.
     */
    public static final String RPC_GET_SETTING = "bbxGetSetting";
    public static final String RPC_SET_SETTING = "bbxsettingReq";
    public static final String RPC_SETTING_RESET = "bbxsettingReset";
    public static final String RPC_GET_INFO = "bbxVerReq";
    public static final String RPC_GET_STATE = "bbxStateReq";
    public static final String RPC_GET_RC_VAL = "bbxrcStateReq";
    public static final String RPC_REMOCON_REC = "bbxrcERec";
    public static final String RPC_REMOCON_MIC = "bbxrcMic";
    public static final String RPC_REMOCON_CAPTURE = "bbxcapimgReq";
    public static final String RPC_REMOCON_LED = "bbxrcLed";
    public static final String RPC_REMOCON_LCD = "bbxrcLcd";
    public static final String RPC_REMOCON_VOL = "bbxrcAdasVol";
    public static final String RPC_REMOCON_OFF = "bbxpwroffReq";
    public static final String RPC_REMOCON_ON = "bbxpwronReq";
    public static final String RPC_FORMAT = "bbxFormat";


    /**
     * Command codes run from 0 to 7 without gaps.
     */
    public static final int CMD_GET_REMOTE_CONTROLLER_SETTING = 0;
    public static final int CMD_SEND_REMOCON = 1;
    public static final int CMD_SEND_START_WIFI = 2;
    public static final int CMD_SEND_STOP_WIFI = 3;
    public static final int CMD_SEND_GET_BBX_SETTING = 4;
    public static final int CMD_SEND_SET_BBX_SETTING = 5;
    public static final int CMD_SEND_RESET_BBX_SETTING = 6;
    public static final int CMD_SEND_MEM_FORMAT = 7;

    /**
     * Event type codes run from 0 to 9. The three AI variants take 6, 7 and 8, right after
     * EVENT_TYPE_PARKING_IMPACT at 5, so all four impact-related values form one run from 5 to 8.
     */
    public static final int EVENT_TYPE_POWER_OFF = 0;
    public static final int EVENT_TYPE_TEMP_OFF = 1;
    public static final int EVENT_TYPE_LOW_BATT = 2;
    public static final int EVENT_TYPE_LOW_BATT_OFF = 3;
    public static final int EVENT_TYPE_TOW = 4;
    public static final int EVENT_TYPE_PARKING_IMPACT = 5;
    public static final int EVENT_TYPE_PARKING_IMPACT_AI_LOW = 6;
    public static final int EVENT_TYPE_PARKING_IMPACT_AI_MID = 7;
    public static final int EVENT_TYPE_PARKING_IMPACT_AI_HIGH = 8;
    public static final int EVENT_TYPE_MODEM_LOW_OFF = 9;

    /**
     * Declared out of numeric order: ERR_CRC_FW_SAFE_DRIVE is 3 and ERR_CRC_SAFE_DRIVE is 2, so
     * the values, not the declaration order, decide any comparison or switch.
     */
    public static final int ERR_WIFI_OFF_BY_USER = 0;
    public static final int ERR_CRC_FW = 1;
    public static final int ERR_CRC_FW_SAFE_DRIVE = 3;
    public static final int ERR_CRC_SAFE_DRIVE = 2;


    /**
     * Holds the same string as DEFAULT_BBX_IP below, so changing one without the other leaves the
     * two fields with different values.
     */
    public static final String BBX_IP = "192.168.42.1";

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";


    /**
     * These two actions use a different package prefix from the BR_ actions. A receiver registered
     * with one prefix does not match a broadcast sent with the other, so both sides must use these
     * exact fields.
     */
    public static final String ACTION_FINISH = "com.solronix.finevudev.action_finish";
    public static final String ACTION_TIMEOUT = "com.solronix.finevudev.action_timeout";
    public static final String ACTION_SMARTCONTROL = "ACTION_SMARTCONTROL";
    public static final String ACTION_SMARTCONTROL_SETTING = "ACTION_SMARTCONTROL_SETTING";
    public static final String ACTION_DOWNLOAD_FILE_LIST_ITEM_DELETE = "ACTION_DOWNLOAD_FILE_LIST_ITEM_DELETE";
    public static final String ACTION_DOWNLOAD_FILE_LIST_ITEM_REFRESH = "ACTION_DOWNLOAD_FILE_LIST_ITEM_REFRESH";

    /**
     * Unlike most int constants here, this one is not a code in a group but a single standalone
     * value.
     */
    final public static int TIME_I_BTN_RELEASE = 10000;
    public static final String ACTION_UPDATE_PROGRESS = "com.solronix.finevu2.ACTION_UPDATE_PROGRESS";
    public static final String ACTION_UPDATE_UI = "com.solronix.finevu2.ACTION_UPDATE_UI";
    public static final String DOWNLOAD_EVENT_DOWNLOAD_FAILED= "DOWNLOAD_EVENT_DOWNLOAD_FAILED";


    public static final String INSUFFICIENT_SPACE_BROADCAST_MSG = "INSUFFICIENT_SPACE_BROADCAST_MSG";


    final public static String DEFAULT_BBX_IP = "192.168.42.1";

    /**
     * Extra keys rather than actions; the value is what gets written into an intent, so sender and
     * reader must share the field.
     */
    public static final String INTRO_LOGIN = "IntroActivity.login";
    public static final String LOGOUT_EXTRA = "myinfoactivity.logout";

    /**
     * Identifiers for the supported social login providers, kept as lowercase strings. The value
     * stored under PREF_KEY_LOGIN_TYPE would be compared against these exactly.
     */
    final public static String LOGIN_TYPE_GOOGLE = "google";
    final public static String LOGIN_TYPE_KAKAO = "kakao";
    final public static String LOGIN_TYPE_NAVER = "naver";


    /**
     * Mutable runtime flags rather than constants. isDebug starts false because Java defaults an
     * uninitialised static boolean to false, and isWriteLog is set false explicitly; any class can
     * change either one.
     */
    public static boolean isDebug;
    public static boolean isWriteLog = false;

    /**
     * Neither field is final, unlike the surrounding constants, so any class may reassign them.
     * NOTI_FOREGROUND starts at 1000, the same number as REQUEST_LOGIN, but the two belong to
     * separate groups.
     */
    public static String NOTI_CMD = "noti_cmd";
    public static int NOTI_FOREGROUND = 1000;

    public static final String PREF_KEY_PARK_START= "PREF_KEY_PARK_START";
    public static final String PREF_KEY_PARK_LAT= "PREF_KEY_PARK_LAT";
    public static final String PREF_KEY_PARK_LON= "PREF_KEY_PARK_LON";
    public static final String PREF_KEY_PARKING_IMG_NAME= "PREF_KEY_PARKING_IMG_NAME";
    /**
     * Also a relative path, in the same folder tree as FOLDER_CAPTURE_IMG but with a different
     * final folder, so the two kinds of images stay apart.
     */
    public static final String FOLDER_PARKING_IMG = "Pictures/FineVu/ParkingImg";
    public static final String PREF_KEY_PARKING_REC_CNT= "PREF_KEY_PARKING_REC_CNT";


    public static final String PREF_KEY_MODEM_REG= "PREF_KEY_MODEM_REG";
    public static final String PREF_KEY_MODEM_SN= "PREF_KEY_MODEM_SN";
    public static final String PREF_KEY_MODEM_SN_CHECKED= "PREF_KEY_MODEM_SN_CHECKED";
    public static final String PREF_KEY_BADGE_COUNT= "PREF_KEY_BADGE_COUNT";
    public static final String PREF_KEY_FCM_TOKEN= "PREF_KEY_FCM_TOKEN";
    public static final String PREF_KEY_AD_TIME= "PREF_KEY_AD_TIME";
    public static final String PREF_KEY_SAFEDRIVE_ZIP_PATH="PREF_KEY_SAFEDRIVE_ZIP_PATH";
    public static final String PREF_KEY_SAFEDRIVE_FILE_CRC="PREF_KEY_SAFEDRIVE_FILE_CRC";
    public static final String PREF_KEY_SAFEDRIVE_FILE_LINK="PREF_KEY_SAFEDRIVE_FILE_LINK";
    public static final String PREF_KEY_SAFEDRIVE_SERVER_VER="PREF_KEY_SAFEDRIVE_SERVER_VER";
    public static final String PREF_KEY_LTE_MODEL="PREF_KEY_LTE_MODEL";
    public static final String PREF_KEY_LTE_ONLY="PREF_KEY_LTE_ONLY";
    public static final String PREF_KEY_MODEM_VER="PREF_KEY_MODEM_VER";
    public static final String PREF_KEY_SET_PUSH_PARKING_EVENT="PREF_KEY_SET_PUSH_PARKING_EVENT";
    public static final String PREF_KEY_SET_PUSH_POWER_OFF="PREF_KEY_SET_PUSH_POWER_OFF";
    public static final String PREF_KEY_SET_PUSH_HIGH_TEMP_OFF="PREF_KEY_SET_PUSH_HIGH_TEMP_OFF";
    public static final String PREF_KEY_SET_PUSH_LOW_BATT="PREF_KEY_SET_PUSH_LOW_BATT";
    public static final String PREF_KEY_SET_PUSH_LOW_BATT_OFF="PREF_KEY_SET_PUSH_LOW_BATT_OFF";
    public static final String PREF_KEY_SET_PUSH_PARKING_TIME="PREF_KEY_SET_PUSH_PARKING_TIME";
    /**
     * The field name and its value share the spelling PUST. Renaming the field is harmless, but
     * changing the string would orphan any stored setting.
     */
    public static final String PREF_KEY_SET_PUST_PARKING_IMPACT="PREF_KEY_SET_PUST_PARKING_IMPACT";
    public static final String PREF_KEY_SET_PUSH_SAVE_PIC="PREF_KEY_SET_PUSH_SAVE_PIC";
    public static final String PREF_KEY_SET_PUSH_UPDATE="PREF_KEY_SET_PUSH_UPDATE";
    public static final String PREF_KEY_SET_PUSH_E_CALL="PREF_KEY_SET_PUSH_E_CALL";
    public static final String PREF_KEY_SET_PUSH_CAM="PREF_KEY_SET_PUSH_CAM";
    public static final String PREF_KEY_SET_PUSH_TOW="PREF_KEY_SET_PUSH_TOW";
    public static final String PREF_KEY_SET_PUSH_DEPART="PREF_KEY_SET_PUSH_DEPART";
    public static final String PREF_KEY_SET_PUSH_CAR_POS="PREF_KEY_SET_PUSH_CAR_POS";
    public static final String PREF_KEY_SET_PUSH_BATTERY="PREF_KEY_SET_PUSH_BATTERY";
    public static final String PREF_KEY_LTE_SENSOR="PREF_KEY_LTE_SENSOR";
    public static final String PREF_KEY_LTE_DRIVER="PREF_KEY_LTE_DRIVER";
    public static final String PREF_KEY_CONNECTED_EXPIRED="PREF_KEY_CONNECTED_EXPIRED";
    public static final String PREF_KEY_CONNECTED_EXPIRED_30="PREF_KEY_CONNECTED_EXPIRED_30";
    public static final String PREF_KEY_CONNECTED_EXPIRED_7="PREF_KEY_CONNECTED_EXPIRED_7";
    public static final String PREF_KEY_LTE_PAUSED="PREF_KEY_LTE_PAUSED";
    public static final String PREF_KEY_LTE_EXPIRED="PREF_KEY_LTE_EXPIRED";
    public static final String PREF_KEY_LTE_EXPIRED_30="PREF_KEY_LTE_EXPIRED_30";
    public static final String PREF_KEY_LTE_EXPIRED_7="PREF_KEY_LTE_EXPIRED_7";
    public static final String PREF_KEY_LTE_VEHICLE="PREF_KEY_LTE_VEHICLE";


    public static final String PREF_KEY_BLOCK_NOTI_VER="PREF_KEY_BLOCK_NOTI_VER";
    public static final String PREF_KEY_SERVER_NOTI_VER= "PREF_KEY_SERVER_NOTI_VER";
    /**
     * Like the keys on the following lines, this value does not follow the PREF_KEY_ naming
     * pattern, so stored data must be found under the literal value.
     */
    public static final String PREF_KEY_AGREE_1806= "agreement_1806";
    public static final String PREF_KEY_1901_NOTI= "PREF_KEY_1901_NOTI";
    public static final String PREF_KEY_AGREE_USAGE= "agreement_usage";
    public static final String PREF_KEY_CLIENTIP = "clientIP";



    public static final String BR_LTE_CAPTURE_DOWNLOADED = "BR_LTE_CAPTURE_DOWNLOADED";
    public static final String BR_SHOW_NEW_ICON = "BR_SHOW_NEW_ICON";
    public static final String PREF_KEY_PARK_CAM = "PREF_KEY_PARK_CAM";
    public static final String PREFKEY_DRIVING_HABBIT_SCORE = "PREFKEY_DRIVING_HABBIT_SCORE";
    public static final String PREFKEY_DRIVING_HABBIT_DISTANCE = "PREFKEY_DRIVING_HABBIT_DISTANCE";
    public static final String PREFKEY_DRIVING_HABBIT_COUNT = "PREFKEY_DRIVING_HABBIT_COUNT";
    public static final String PREF_KEY_FW_SERVER_VER = "PREF_KEY_FW_SERVER_VER";
    public static final String PREF_KEY_GOOGLEPLAY_APP_VER = "PREF_KEY_GOOGLEPLAY_APP_VER";
    public static final String PREF_KEY_BBX_VOLT = "PREF_KEY_BBX_VOLT";
    public static final String PREF_KEY_CAR_NAME = "PREF_KEY_CAR_NAME";
    public static final String PREF_KEY_ADAS_SPK_VOL = "PREF_KEY_ADAS_SPK_VOL";
    public static final String PREF_KEY_AUTO_LOGIN = "PREF_KEY_AUTO_LOGIN";

    /**
     * The two values differ by 100, which leaves room for other values between them.
     */
    public static final int VERSION_AI_1 = 100;
    public static final int VERSION_AI_2 = 200;


    public static final String PARKINGCAM_VER_FIELD_NAME = "speedcam_parking";
    public static final String SPEEDCAM_VER_FIELD_NAME = "speedcam";
    public static final int FUNC_LX5000_SUPPORT_AI2 = 900006;
    public static final int FUNC_LXQ1000_SUPPORT_AI2 = 100007;
    public static final int FUNC_GX2000_SUPPORT_LED = 100004;
    public static final int FUNC_GX2000_SUPPORT_P_WIFI = 100009;
    public static final int FUNC_X2000_SUPPORT_P_WIFI = 100006;

    public static final int AI_IMPACT_MIN_TRUST = 20;

    /**
     * Direction codes run from 1 to 8 with no gaps. 0 is not assigned in this group, so a 0 cannot
     * match any of these named codes.
     */
    public static final int AI_IMPACT_FL = 1;
    public static final int AI_IMPACT_FRONT = 2;
    public static final int AI_IMPACT_FR = 3;
    public static final int AI_IMPACT_RIGHT = 4;
    public static final int AI_IMPACT_RR = 5;
    public static final int AI_IMPACT_REAR = 6;
    public static final int AI_IMPACT_RL = 7;
    public static final int AI_IMPACT_LEFT = 8;

    /**
     * Written in the same style as the other PREF_ keys, with the value equal to the field name.
     */
    public static final String PREF_KEY_LED_ON_OFF = "PREF_KEY_LED_ON_OFF";
    public static final String PREF_KEY_LCD_ON_OFF = "PREF_KEY_LCD_ON_OFF";
}
