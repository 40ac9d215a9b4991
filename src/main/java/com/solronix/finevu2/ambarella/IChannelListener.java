package com.solronix.finevu2.ambarella;

/**
 * Receives what RemoteCam hears on the camera's command channel (TCP 7878) and data channel
 * (TCP 8787). The type groups follow the masks the receiver switches on: 0x00-0xFF command
 * channel (0x80 and up are errors), 0x200 data channel, and the camera's own commands in
 * 0xF00-0x11FF, whose type equals the reply's msg_id. For those, param is the whole reply JSON
 * text.
 */
public interface IChannelListener {

    // command channel events. param: the message text (String)
    int CMD_CHANNEL_EVENT_LOG = 3;
    // the data channel could not be connected. param: "host:port"
    int CMD_CHANNEL_EVENT_SOCKET_CONNECT_ERROR = 4;
    // param: the session token (Integer), 0 or negative when the camera refused the session
    int CMD_CHANNEL_EVENT_START_SESSION = 23;
    // param: 0 (Integer) once closed, otherwise the token still held
    int CMD_CHANNEL_EVENT_END_SESSION = 24;
    // the camera asks whether this client still holds the session. param: null
    int CMD_CHANNEL_EVENT_QUERY_SESSION_HOLDER = 40;

    // command channel errors. param: the msg_id (Integer) or the reason (String)
    int CMD_CHANNEL_ERROR_TIMEOUT = 128;
    int CMD_CHANNEL_ERROR_INVALID_TOKEN = 129;
    int CMD_CHANNEL_ERROR_BROKEN_CHANNEL = 132;
    int CMD_CHANNEL_ERROR_CONNECT = 134;

    // camera notice: its FTP client went away. param: the message text
    int FINEVU_CMD_FTP_DISCONNECTED = 262;

    // data channel (upload). param: remote path (515, 517), percent as Integer (516), null (518)
    int DATA_CHANNEL_EVENT_PUT_START = 515;
    int DATA_CHANNEL_EVENT_PUT_PROGRESS = 516;
    int DATA_CHANNEL_EVENT_PUT_FINISH = 517;
    int DATA_CHANNEL_EVENT_PUT_MD5 = 518;

    // the camera's own commands: request msg_id = reply msg_id = event type
    int FINEVU_CMD_PING = 4000;
    int FINEVU_CMD_START_APP = 4100;
    int FINEVU_CMD_STOP_APP = 4110;
    int FINEVU_CMD_CAPTURE = 4120;
    int FINEVU_CMD_EMERGENCY_REC = 4130;
    int FINEVU_CMD_FILE_LIST = 4200;
    int FINEVU_CMD_START_FTP = 4210;
    int FINEVU_CMD_STOP_FTP = 4220;
    int FINEVU_CMD_GET_SETTINGS = 4300;
    int FINEVU_CMD_SET_SETTINGS = 4310;
    int FINEVU_CMD_FORMAT = 4320;
    int FINEVU_CMD_FACTORY_RESET = 4330;
    int FINEVU_CMD_REBOOT = 4340;
    int FINEVU_CMD_START_RTSP = 4400;
    int FINEVU_CMD_STOP_RTSP = 4410;
    int FINEVU_CMD_INFO = 4500;
    int FINEVU_CMD_TBT = 4600;
    int FINEVU_CMD_REGISTER = 4700;

    void onChannelEvent(int type, Object param, String... args);
}
