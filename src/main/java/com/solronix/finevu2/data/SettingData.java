/*
 * A mutable bean of device settings, each stored as an int that starts at 0 until set. Getters
 * return the field, and setters store the argument without range or value checks, so any int,
 * negative included, is kept as given. The fields fall into groups: image and alarm options, speed
 * values, volumes, memory, sensitivities, cutoff values, screen and LED options, front and rear
 * quality, and a further block of switches.
 */
package com.solronix.finevu2.data;

public class SettingData {

	private int auto_night_vision;
	/**
	 * The field name take_photo_andgle is spelled as it stands, and its accessors use the same
	 * spelling, so renaming it means changing the getter, the setter and every call site together.
	 */
	private int take_photo_andgle;
	private int picture_quality;
	private int rear_connect_alarm;
	
	/**
	 * Speed values are kept as plain ints, and no unit is recorded here.
	 */
	private int ldws_speed;
	private int fcws_speed;
	private int fvma;

	private int safedrive_assist_radius;
	private int vehicle_type;
	/**
	 * An int volume, unlike ConfigData's string spk_vol, so values cannot pass between the two
	 * without conversion.
	 */
	private int  spk_vol;
	private int adas_vol;
	
	private int memory;
	
	/**
	 * There are three sensitivity values plus a rear motion value. Each is stored unchecked, so a
	 * value outside the device's range is not caught here.
	 */
	private int sens_normal;
	private int sens_parking;
	private int sens_motion;
	private int sens_motion_rear;
	private int park_rear_rec;
	
	/**
	 * Cutoff values are ints here, while ConfigData holds its same-named values as strings.
	 */
	private int cutoff_voltage;
	private int cutoff_time;
	private int winter_time;
	
	private int lcd_light;
	private int lcd_light_level;
	private int menu_display;
	private int led_security;

	/**
	 * Front and rear quality are kept apart from picture_quality above, and each has its own
	 * accessors.
	 */
	private int fqual;
	private int rqual;

	// the other version's settings (adapter/*V42)
	private int speedcam;
	private int drive_safety;
	private int rcws;
	private int daw_alert;
	private int pedestrian;
	/**
	 * adasSpeeker is a separate int from adas_vol, so setting one leaves the other unchanged.
	 */
	private int adasSpeeker;
	/**
	 * recordDriving and recordPariking are read through getters only; this class declares no
	 * setter for either.
	 */
	private int recordDriving;
	private int recordPariking;

	public int getAuto_night_vision() {
		return auto_night_vision;
	}



	public void setAuto_night_vision(int auto_night_vision) {
		this.auto_night_vision = auto_night_vision;
	}



	public int getTake_photo_andgle() {
		return take_photo_andgle;
	}

	public void setTake_photo_andgle(int take_photo_andgle) {
		this.take_photo_andgle = take_photo_andgle;
	}



	public int getPicture_quality() {
		return picture_quality;
	}



	public void setPicture_quality(int picture_quality) {
		this.picture_quality = picture_quality;
	}



	public int getRear_connect_alarm() {
		return rear_connect_alarm;
	}



	public void setRear_connect_alarm(int rear_connect_alarm) {
		this.rear_connect_alarm = rear_connect_alarm;
	}



	public int getLdws_speed() {
		return ldws_speed;
	}

	public void setLdws_speed(int ldws_speed) {
		this.ldws_speed = ldws_speed;
	}

	public int getFcws_speed() {
		return fcws_speed;
	}



	public void setFcws_speed(int fcws_speed) {
		this.fcws_speed = fcws_speed;
	}



	public int getFvma() {
		return fvma;
	}

	public void setFvma(int fvma) {
		this.fvma = fvma;
	}

	public int getSafedrive_assist_radius() {
		return safedrive_assist_radius;
	}

	public void setSafedrive_assist_radius(int safedrive_assist_radius) {
		this.safedrive_assist_radius = safedrive_assist_radius;
	}

	public int getVehicle_type() {
		return vehicle_type;
	}

	public void setVehicle_type(int vehicle_type) {
		this.vehicle_type = vehicle_type;
	}

	public int getSpk_vol() {
		return spk_vol;
	}



	public void setSpk_vol(int spk_vol) {
		this.spk_vol = spk_vol;
	}



	public int getAdas_vol() {
		return adas_vol;
	}

	/**
	 * The parameter is named vol, but the value is stored in adas_vol.
	 */
	public void setAdas_vol(int vol) {
		this.adas_vol = vol;
	}

	public int getMemory() {
		return memory;
	}

	public void setMemory(int memory) {
		this.memory = memory;
	}

	public int getSens_normal() {
		return sens_normal;
	}

	public void setSens_normal(int sens_normal) {
		this.sens_normal = sens_normal;
	}

	public int getSens_parking() {
		return sens_parking;
	}

	public void setSens_parking(int sens_parking) {
		this.sens_parking = sens_parking;
	}

	public int getSens_motion() {
		return sens_motion;
	}

	public void setSens_motion(int sens_motion) {
		this.sens_motion = sens_motion;
	}

    public int getSens_motion_rear() {
        return sens_motion_rear;
    }

    /**
     * Assigns without this because the parameter name differs from the field, with the same
     * effect.
     */
    public void setSens_motion_rear(int pSens_motion_rear) {
        sens_motion_rear = pSens_motion_rear;
    }

    public int getPark_rear_rec() {
		return park_rear_rec;
	}

	public void setPark_rear_rec(int park_rear_rec) {
		this.park_rear_rec = park_rear_rec;
	}

	public int getCutoff_voltage() {
		return cutoff_voltage;
	}

	public void setCutoff_voltage(int cutoff_voltage) {
		this.cutoff_voltage = cutoff_voltage;
	}

	public int getCutoff_time() {
		return cutoff_time;
	}

	public void setCutoff_time(int cutoff_time) {
		this.cutoff_time = cutoff_time;
	}

	public int getWinter_time() {
		return winter_time;
	}

	public void setWinter_time(int winter_time) {
		this.winter_time = winter_time;
	}

	public int getLcd_light() {
		return lcd_light;
	}

	public void setLcd_light(int lcd_light) {
		this.lcd_light = lcd_light;
	}

	public int getLcd_light_level() {
		return lcd_light_level;
	}

	public void setLcd_light_level(int lcd_light_level) {
		this.lcd_light_level = lcd_light_level;
	}

	

	public int getMenu_display() {
		return menu_display;
	}



	public void setMenu_display(int menu_display) {
		this.menu_display = menu_display;
	}



	public int getLed_security() {
		return led_security;
	}



	public void setLed_security(int led_security) {
		this.led_security = led_security;
	}



	public int getFqual() {
		return fqual;
	}



	public void setFqual(int fqual) {
		this.fqual = fqual;
	}



	public int getRqual() {
		return rqual;
	}



	public void setRqual(int rqual) {
		this.rqual = rqual;
	}

	
	
	
	
	public int getSpeedcam() {
		return speedcam;
	}

	public void setSpeedcam(int speedcam) {
		this.speedcam = speedcam;
	}

	public int getDrive_safety() {
		return drive_safety;
	}

	public void setDrive_safety(int drive_safety) {
		this.drive_safety = drive_safety;
	}

	public int getRcws() {
		return rcws;
	}

	public void setRcws(int rcws) {
		this.rcws = rcws;
	}

	public int getDaw_alert() {
		return daw_alert;
	}

	public void setDaw_alert(int daw_alert) {
		this.daw_alert = daw_alert;
	}

	public int getPedestrian() {
		return pedestrian;
	}

	public void setPedestrian(int pedestrian) {
		this.pedestrian = pedestrian;
	}

	public int getAdasSpeeker() {
		return adasSpeeker;
	}

	public void setAdasSpeeker(int adasSpeeker) {
		this.adasSpeeker = adasSpeeker;
	}

	public int getRecordDriving() {
		return recordDriving;
	}

	public int getRecordPariking() {
		return recordPariking;
	}
}
