/*
 * Mutable record that builds up one history entry. It gathers scalar values through setters and
 * can collect any number of trip ids.
 */
package com.solronix.finevu2.fineServer;

import java.util.ArrayList;

public class DrivingHistoryItemExt {
    int mTry;
    long tid;
    /**
     * These Long fields stay null until their setters run. The start and end setters take
     * primitive longs and autobox them.
     */
    Long startTs;
    Long endTs;
    Long dis;
    /**
     * Starts empty, and addTripIds appends without checking for duplicates. getTripIds returns
     * this same list, so changes made by a caller alter the record.
     */
    ArrayList<String> tripIds = new ArrayList<>();

    public int getTry() {
        return mTry;
    }

    public long getTid() {
        return tid;
    }

    public Long getStartTs() {
        return startTs;
    }

    public Long getEndTs() {
        return endTs;
    }

    public Long getDis() {
        return dis;
    }

    public ArrayList<String> getTripIds() {
        return tripIds;
    }

    public void setmTry(int mTry) {
        this.mTry = mTry;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    public void setDis(Long dis) {
        this.dis = dis;
    }

    public void addTripIds(String tripId) {
        this.tripIds.add(tripId);
    }
}
