/*
 * Holds one on/off flag per push notification kind, plus int ids numbered 0 to 13 in the same
 * order as the flag fields. The ids and flags are not linked in code: each flag has its own getter
 * and setter, and nothing in this class maps an id to its flag. Every flag starts false.
 */
package com.solronix.finevu2.data;

public class PushSettingData {

	/**
	 * The ids are consecutive from 0, so they can index an array of 14 entries.
	 */
	public static final int PUSH_ID_PARKING_IMPACT = 0;
	public static final int PUSH_ID_PARKING_LOW_BATT = 1;
	public static final int PUSH_ID_PARKING_HIGH_TEMP = 2;
	public static final int PUSH_ID_PARKING_TEMP_OFF = 3;
	public static final int PUSH_ID_PARKING_LOW_BATT_OFF = 4;
	public static final int PUSH_ID_PARKING_TIME_OFF = 5;
	public static final int PUSH_ID_POWER_OFF = 6;
	public static final int PUSH_ID_ECALL = 7;
	public static final int PUSH_ID_ACC_OFF = 8;
	public static final int PUSH_ID_PARKING_IMG = 9;
	public static final int PUSH_ID_PARKING_IMPACT_IMG = 10;
	public static final int PUSH_ID_CAPTURE_IMG = 11;
	public static final int PUSH_ID_CAM = 12;
	public static final int PUSH_ID_TOW = 13;
	/**
	 * Equals the highest id (13, the same as PUSH_ID_TOW), not the count of 14. A loop that covers
	 * every id must run to this value inclusive.
	 */
	public static final int PUSH_MAX_SIZE = 13;
	
	/**
	 * The flags follow the id order, from parking_impact at id 0 to tow at id 13.
	 */
	private boolean parking_impact;
	private boolean parking_low_batt;
	private boolean parking_high_temp;
	private boolean parking_temp_off;
	private boolean parking_low_batt_off;
	private boolean parking_time_off;
	private boolean power_off;
	private boolean ecall;
	private boolean acc_off;
	/**
	 * This flag is named parking_image, while its id constant is PUSH_ID_PARKING_IMG and the later
	 * image flags use the _img suffix.
	 */
	private boolean parking_image;
	private boolean parking_impact_img;
	private boolean capture_img;
	private boolean cam;
	private boolean tow;
	
	public boolean isParking_impact() {
		return parking_impact;
	}
	public void setParking_impact(boolean parking_impact) {
		this.parking_impact = parking_impact;
	}
	public boolean isParking_low_batt() {
		return parking_low_batt;
	}
	public void setParking_low_batt(boolean parking_low_batt) {
		this.parking_low_batt = parking_low_batt;
	}
	public boolean isParking_high_temp() {
		return parking_high_temp;
	}
	public void setParking_high_temp(boolean parking_high_temp) {
		this.parking_high_temp = parking_high_temp;
	}
	public boolean isParking_temp_off() {
		return parking_temp_off;
	}
	public void setParking_temp_off(boolean parking_temp_off) {
		this.parking_temp_off = parking_temp_off;
	}
	public boolean isParking_low_batt_off() {
		return parking_low_batt_off;
	}
	public void setParking_low_batt_off(boolean parking_low_batt_off) {
		this.parking_low_batt_off = parking_low_batt_off;
	}
	public boolean isParking_time_off() {
		return parking_time_off;
	}
	public void setParking_time_off(boolean parking_time_off) {
		this.parking_time_off = parking_time_off;
	}
	public boolean isPower_off() {
		return power_off;
	}
	public void setPower_off(boolean power_off) {
		this.power_off = power_off;
	}
	public boolean isEcall() {
		return ecall;
	}
	public void setEcall(boolean ecall) {
		this.ecall = ecall;
	}
	public boolean isAcc_off() {
		return acc_off;
	}
	public void setAcc_off(boolean acc_off) {
		this.acc_off = acc_off;
	}
	public boolean isParking_image() {
		return parking_image;
	}
	public void setParking_image(boolean parking_image) {
		this.parking_image = parking_image;
	}
	public boolean isParking_impact_img() {
		return parking_impact_img;
	}
	public void setParking_impact_img(boolean parking_impact_img) {
		this.parking_impact_img = parking_impact_img;
	}
	public boolean isCapture_img() {
		return capture_img;
	}
	public void setCapture_img(boolean capture_img) {
		this.capture_img = capture_img;
	}
	public boolean isCam() {
		return cam;
	}
	public void setCam(boolean cam) {
		this.cam = cam;
	}
	public boolean isTow() {
		return tow;
	}
	public void setTow(boolean tow) {
		this.tow = tow;
	}
	
}
