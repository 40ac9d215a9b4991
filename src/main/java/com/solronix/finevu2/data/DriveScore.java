/*
 * A serializable holder for drive-score figures: score, accel, deaccel, dist, overSpeed and count
 * as ints, a date string, and a flag saying whether data is present. Every int starts at 0.
 */
package com.solronix.finevu2.data;

import java.io.Serializable;

public class DriveScore implements Serializable {

    private int score = 0;
	private int accel = 0;
	private int deaccel = 0;
	private String date;
	private int dist = 0;
    private int overSpeed = 0;
    private int count =  0;
    /**
     * A boxed Boolean that starts at false. setData accepts null, and unboxing a null result of
     * getData into a boolean throws NullPointerException.
     */
    private Boolean isData = false;

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getAccel() {
		return accel;
	}

	public void setAccel(int accel) {
		this.accel = accel;
	}

	public int getDeaccel() {
		return deaccel;
	}

	public void setDeaccel(int deaccel) {
		this.deaccel = deaccel;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getDist() {
		return dist;
	}

	public void setDist(int dist) {
		this.dist = dist;
	}

    public int getOverSpeed() {
        return overSpeed;
    }

    public void setOverSpeed(int overSpeed) {
        this.overSpeed = overSpeed;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Boolean getData() {
        return isData;
    }

    public void setData(Boolean data) {
        isData = data;
    }
}
