/*
 * Callbacks for timeouts, a broken channel, busy progress, FTP and session start or stop, info and
 * reboot results.
 */
package com.solronix.finevu2.wifi;

public interface IFineVuConnectionListener {
    void onErrorTimeout();

    void onErrorBrokenChannel();

    void onBusyTime(int time, int total);

    void onStartFtp(int errorCode);

    void onStopFtp(int disk, int errorCode);

    void onEventStartSession(int errorCode);

    void onEventStopSession(int errorCode);

    void onFvInfo(Object object);

    void onReboot(int errorCode);
}
