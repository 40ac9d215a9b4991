/*
 * Collects the numeric codes the Bluetooth layer uses: single-byte command codes, wider int
 * command codes, remote-control indexes and push types. It holds only static constants, so there
 * is no state and no call order to keep. Byte codes above 0x7F are cast to byte, so they read as
 * negative numbers when compared with a signed byte.
 */
package com.solronix.finevu2.bt;

public class ProtocolCmd {

    /**
     * These codes fit in a byte without a cast, so they keep their positive values, 0 to 8.
     */
    public static final byte CMD_VOICE_CMD = 0;
    public static final byte CMD_POWER_OFF = 1;
    public static final byte CMD_RECORD_START = 0x02;
    public static final byte CMD_RECORD_STOP = 0x03;
    public static final byte CMD_EMGR_RECORD = 0x04;
    public static final byte CMD_MIC_ON = 0x05;
    public static final byte CMD_MIC_OFF = 0x06;
    public static final byte CMD_CAPTURE = 0x07;
    public static final byte CMD_NOTI_VOLTAGE = 0x08;

    public static final byte CMD_BLE_ON_WIFI_OFF = 0x30;
    public static final byte CMD_BLE_OFF_WIFI_ON = 0x31;

    public static final byte CMD_NOTI_PARKING = 0x0A;
    public static final byte CMD_NOTI_IMPACT = 0x0B;
    public static final byte CMD_NOTI_LEAVE = 0x0C;
    public static final byte CMD_NOTI_PARKING_IMPACT = 0x0D;
    public static final byte CMD_NOTI_RECORDING_TIME = 0x0E;

    /**
     * 0x90 is 144, which is past the byte maximum of 127, so the cast stores it as 144 - 256 =
     * -112. Comparing a signed byte with the plain int 0x90 instead of this constant would never
     * match.
     */
    public static final byte CMD_EVENT_NOTI = (byte)0x90;
    /**
     * Both values fit in a byte, so the cast leaves them at 9 and 16.
     */
    public static final byte CMD_NOTI_RECV_PARKING_IMG = (byte)0x09;
    public static final byte CMD_GPS = (byte)0x10;

    /**
     * (byte)0x80 becomes -128, the smallest byte value.
     */
    public static final byte CMD_PIP = (byte)0x80;

    // send file name start/end
    public static final byte CMD_APP_SEND_FILE_NAME_START = 0x20;
    /**
     * The constants are declared START, END, then the body code, but the values run 0x20, 0x21,
     * 0x22 in start, body, end order.
     */
    public static final byte CMD_APP_SEND_FILE_NAME_END = 0x22;
    public static final byte CMD_APP_SEND_FILE_NAME = 0x21;

    // send file data start/end
    public static final byte CMD_APP_SEND_FILE_DATA_START = 0x23;
    /**
     * Data transfer follows the same pattern: start 0x23, body 0x24, end 0x25.
     */
    public static final byte CMD_APP_SEND_FILE_DATA_END = 0x25;
    public static final byte CMD_APP_SEND_FILE_DATA = 0x24;

    // send file name start/end
    public static final byte CMD_BLACKBOX_SEND_FILE_NAME_START = (byte)0xa0;
    /**
     * Each blackbox code is its app counterpart with the 0x80 bit set, e.g. 0x20 | 0x80 = 0xa0,
     * which the cast stores as 160 - 256 = -96.
     */
    public static final byte CMD_BLACKBOX_SEND_FILE_NAME_END = (byte)0xa2;
    public static final byte CMD_BLACKBOX_SEND_FILE_NAME = (byte)0xa1;

    public static final byte CMD_BLACKBOX_SEND_FILE_DATA_START = (byte)0xa3;
    public static final byte CMD_BLACKBOX_SEND_FILE_DATA_END = (byte)0xa5;
    public static final byte CMD_BLACKBOX_SEND_FILE_DATA = (byte)0xa4;

    /**
     * These are int constants rather than byte constants. Several exceed the byte range, e.g. 4210
     * and 0x12C = 300, so they cannot be held in a single signed byte.
     */
    public static final int CMD_ALIVE_CHECK = -1;
    public static final int CMD_WIFI_START_FTP = 4210;
    public static final int CMD_WIFI_STOP_FTP = 4220;
    /**
     * In decimal these are 257, 258, 300 and 301.
     */
    public static final int AMBA_START_SESSION = 0x101;
    public static final int AMBA_STOP_SESSION = 0x102;
    public static final int AMBA_START_WIFI = 0x12C;
    public static final int AMBA_STOP_WIFI = 0x12D;

    public static final byte CMD_SEND_PARKING_IMAGE_REQ = 0x0f;
    public static final byte CMD_SEND_PARKING_IMAGE_SEND = 0x12;
    public static final byte CMD_SEND_PARKING_IMAGE_SEND_DONE = 0x13;

    public static final int REMOCON_LCD = 0;
    public static final int REMOCON_LED = 1;
    public static final int REMOCON_MIC = 2;
    public static final int REMOCON_ADAS_SPK = 3;
    public static final int REMOCON_EMERGENCY_RECORDING = 4;
    public static final int REMOCON_PARKING_MODE_OFF = 5;
    public static final int REMOCON_CAPTURE = 6;
    public static final int REMOCON_POWER = 7;

    /**
     * In decimal these are 4300, 4310, 4320, 4330, 4340, 4230, 4500, 4810, 4800, 4900, 5000 and
     * 5001, in the same range as the FTP codes 4210 and 4220.
     */
    public static final int CMD_BT_GET_SETTING = 0x10cc;
    public static final int CMD_BT_SET_SETTING = 0x10d6;
    public static final int CMD_BT_MEM_FORMAT = 0x10e0;
    public static final int CMD_BT_RESET_SETTING = 0x10ea;
    public static final int CMD_BT_REBOOT = 0x10f4;
    public static final int CMD_BT_RECV_ERR = 0x1086;
    public static final int CMD_BT_GET_INFO = 0x1194;
    public static final int CMD_BT_GET_REMOCON_SETTING = 0x12ca;
    public static final int CMD_BT_REMOCON = 0x12c0;
    public static final int CMD_BT_SYNC = 0x1324;
    public static final int CMD_BT_PUSH = 0x1388;
    public static final int CMD_BT_PARKING_IMAGE = 0x1389;

    /**
     * Push types start at 1, so 0 matches none of them.
     */
    public static final int CMD_BT_PUSH_TYPE_ACC_ON = 1;
    public static final int CMD_BT_PUSH_TYPE_DEPART = 2;
    public static final int CMD_BT_PUSH_TYPE_IMPACT_DRIVE = 3;
    public static final int CMD_BT_PUSH_TYPE_ACC_OFF = 4;
}
