/*
 * A mutable bean holding one set of device configuration values, read and written only through
 * getters and setters that return or store the field as is. The String and ConfigValue fields stay
 * null until set. The int alarm and allocation fields start at 0, and the four atlan fields start
 * at 1.
 */
package com.solronix.finevu2.data;

public class ConfigData {

	// 시스템

    private String date;
	/**
	 * Date and time are kept as text with no format check, and both stay null until their setters
	 * run.
	 */
	private String time;
	
	/**
	 * Starts at 0 and is returned as is; the setter enforces no range.
	 */
	private int memory_alloction = 0;
	
	// 기본
	
	private ConfigValue resolution;
	/**
	 * These fields hold references to ConfigValue objects, not copies. ConfigValue's fields are
	 * public and mutable, so a change made through a returned reference shows up in this config
	 * too.
	 */
	private ConfigValue framerate;
	private ConfigValue sensitivity;
	
	/**
	 * Volumes are stored as strings here, unlike the int volumes in SettingData, and no parsing
	 * happens in this class.
	 */
	private String mic_vol;
	private String spk_vol;
	
	/**
	 * The alarm values are ints that default to 0, and their setters accept any value unchecked.
	 */
	private int alarm_location = 0;
	private int alarm_event = 0;
	private int alarm_voltage = 0;
	private int alarm_time = 0;
	
	
	
	/**
	 * Cutoff values are strings here, while SettingData keeps its same-named values as ints, so
	 * moving between the two needs a conversion outside these classes.
	 */
	private String cutoff_voltage;
	private String cutoff_time;
	
	private String timezone;


    // atlan route default alarm
    private int atlan_route = 1;
    /**
     * The four atlan values start at 1 rather than 0, so a fresh ConfigData reports them as 1
     * before any setter runs.
     */
    private int atlan_safe = 1;
    private int atlan_distance = 1;
    private int atlan_speed = 1;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getMemory_alloction() {
        return memory_alloction;
    }

    public void setMemory_alloction(int memory_alloction) {
        this.memory_alloction = memory_alloction;
    }

    /**
     * Stores the reference as given, null included, and getResolution returns that same object.
     */
    public void setResolution(ConfigValue pResolution) {
        resolution = pResolution;
    }

    public void setFramerate(ConfigValue pFramerate) {
        framerate = pFramerate;
    }

    public ConfigValue getResolution() {
       return resolution;
    }

    public ConfigValue getFramerate() {
        return framerate;
    }

    public ConfigValue getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(ConfigValue sensitivity) {
        this.sensitivity = sensitivity;
    }

    public String getMic_vol() {
		return mic_vol;
	}

	public void setMic_vol(String mic_vol) {
		this.mic_vol = mic_vol;
	}

	public String getSpk_vol() {
		return spk_vol;
	}

	public void setSpk_vol(String spk_vol) {
		this.spk_vol = spk_vol;
	}

	public int getAlarm_event() {
		return alarm_event;
	}

	public void setAlarm_event(int alarm_event) {
		this.alarm_event = alarm_event;
	}

	public int getAlarm_location() {
		return alarm_location;
	}

	public void setAlarm_location(int alarm_location) {
		this.alarm_location = alarm_location;
	}

	public int getAlarm_time() {
		return alarm_time;
	}

	public void setAlarm_time(int alarm_time) {
		this.alarm_time = alarm_time;
	}

	public int getAlarm_voltage() {
		return alarm_voltage;
	}

	public void setAlarm_voltage(int alarm_voltage) {
		this.alarm_voltage = alarm_voltage;
	}

	public String getCutoff_time() {
		return cutoff_time;
	}

	public void setCutoff_time(String cutoff_time) {
		this.cutoff_time = cutoff_time;
	}

	public String getCutoff_voltage() {
		return cutoff_voltage;
	}

	public void setCutoff_voltage(String cutoff_voltage) {
		this.cutoff_voltage = cutoff_voltage;
	}

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getAtlan_distance() {
        return atlan_distance;
    }

    public void setAtlan_distance(int atlan_distance) {
        this.atlan_distance = atlan_distance;
    }

    public int getAtlan_route() {
        return atlan_route;
    }

    public void setAtlan_route(int atlan_route) {
        this.atlan_route = atlan_route;
    }

    public int getAtlan_safe() {
        return atlan_safe;
    }

    public void setAtlan_safe(int atlan_safe) {
        this.atlan_safe = atlan_safe;
    }

    public int getAtlan_speed() {
        return atlan_speed;
    }

    public void setAtlan_speed(int atlan_speed) {
        this.atlan_speed = atlan_speed;
    }
}
