/*
 * Read-only holder for one driving-history entry. Gson fills the fields by name, except for the
 * renamed try field.
 */
package com.solronix.finevu2.fineServer;

import com.google.gson.annotations.SerializedName;

public class DrivingHistoryItem {
    /**
     * Gson maps the JSON key "try", which is a reserved word in Java, onto this field.
     */
    @SerializedName(value = "try")
    int mTry;
    long tid;
    long startTs;
    long endTs;
    String dis;
    String tripId;

    public String getTripid() {
        return tripId;
    }

    public long getStartTs() {
        return startTs;
    }

    public long getEndTs() {
        return endTs;
    }

    public String getDis() {
        // A missing distance reads as "0" rather than null.
        return (dis == null) ? "0" : dis;
    }

    public int getTry() {
        return mTry;
    }

    public long getTid() {
        return tid;
    }
}
