/*
 * Plain mutable holder for one detail record, with one getter and setter pair per field. The
 * fields are package-private, so code in this package can also read or write them directly.
 */
package com.solronix.finevu2.fineServer;

/**
 * 서버에서 받은 주행 이력상태 세부 정보 처리
 */

public class DrivingHistoryDetailItem {
    long tid;
    /**
     * Boxed Long, unlike the other numeric fields, so it can be null when never set. Unboxing it
     * without a check would throw.
     */
    Long clt;
    /**
     * Trailing underscore because try is a reserved word in Java.
     */
    int try_;
    /**
     * Coordinates are kept as strings, and nothing here parses them.
     */
    String lat;
    String lon;
    int sp;
    double vlt;
    long tem;
    long tim;

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public Long getClt() {
        return clt;
    }

    public void setClt(Long clt) {
        this.clt = clt;
    }

    public int getTry_() {
        return try_;
    }

    public void setTry_(int try_) {
        this.try_ = try_;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public int getSp() {
        return sp;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public double getVlt() {
        return vlt;
    }

    public void setVlt(double vlt) {
        this.vlt = vlt;
    }

    public long getTem() {
        return tem;
    }

    public void setTem(long tem) {
        this.tem = tem;
    }

    public long getTim() {
        return tim;
    }

    public void setTim(long tim) {
        this.tim = tim;
    }
}
