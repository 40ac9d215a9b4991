/*
 * Single callback reporting whether a registration succeeded or failed.
 */
package com.solronix.finevu2.wifi;

public interface IFineVuRegListener {
    void onRegisterResult(boolean isSuccess);
}
