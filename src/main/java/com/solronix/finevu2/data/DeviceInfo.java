/*
 * Plain value holder for the camera's self-report, with no behaviour of its own. The identity
 * fields (version, model name, serial, safe drive) have getters and setters. The date, time,
 * voltage, g-sensor, speed, latitude and longitude fields have setters only, so this class stores
 * them but cannot return them.
 */
package com.solronix.finevu2.data;

/**
 * What the camera reports about itself in its device-info reply. All values are kept as Strings;
 * the numeric ones (voltage, g-sensor, speed, position) arrive as ints and are stored as text.
 */
public class DeviceInfo {

    /**
     * Each field stays null until its setter is called.
     */
    private String version;
    private String modelName;
    private String serial;
    private String safeDrive;

    /**
     * Only setters exist for these seven fields.
     */
    private String date;
    private String time;
    private String voltage;
    private String gSensor;
    private String speed;
    private String latitude;
    private String longitude;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSafeDrive() {
        return safeDrive;
    }

    public void setSafeDrive(String safeDrive) {
        this.safeDrive = safeDrive;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public void setgSensor(String gSensor) {
        this.gSensor = gSensor;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
