/*
 * Collects the time, address, front and back images, and front and back file names for one alarm
 * entry. Every list starts empty, so the add methods never meet a null list.
 */
package com.solronix.finevu2.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class EventAlarmDetailData {

	private String time;
	private String addr;
	private ArrayList<String> malFrontFileName = new ArrayList<String>();
	private ArrayList<String> malBackFileName = new ArrayList<String>();
	private ArrayList<Bitmap> malFront = new ArrayList<Bitmap>();
	private ArrayList<Bitmap> malBack = new ArrayList<Bitmap>();
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	/**
	 * Returns the live list, not a copy, so a caller's changes alter this object.
	 */
	public ArrayList<Bitmap> getFrontImg() {
		return malFront;
	}
	public void addFrontImg(Bitmap img) {
		malFront.add(img);
	}
	public ArrayList<Bitmap> getBackImg() {
		return malBack;
	}
	public void addBackImg(Bitmap img) {
		malBack.add(img);
	}
	/**
	 * Names and images go into separate lists, and nothing here keeps their indexes aligned.
	 */
	public void addFrontFileName(String name) {
		malFrontFileName.add(name);
	}
	public void addBackFileName(String name) {
		malBackFileName.add(name);
	}
	
}
