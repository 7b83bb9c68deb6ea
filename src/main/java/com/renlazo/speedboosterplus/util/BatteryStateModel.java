package com.renlazo.speedboosterplus.util;

import android.os.BatteryManager;

/**
 * The battery as one ACTION_BATTERY_CHANGED broadcast reports it, in the broadcast's own units
 * (temperature in tenths of a degree, voltage in millivolts).
 */
public class BatteryStateModel {

    private boolean present;
    private String technology;
    private int plugged;
    private int scale;
    private int health;
    private int status;
    private int level;
    private int voltage;
    private int temperature;

    public void setPresent(boolean present) {
        this.present = present;
    }

    public void setTechnology(String technology) {
        this.technology = technology;
    }

    public void setPlugged(int plugged) {
        this.plugged = plugged;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    /**
     * The charge in whole percent, truncated: level 2 of scale 3 is 66. 0 when the level or the
     * scale is missing.
     */
    public int getPercentage() {
        if (level > 0 && scale > 0) {
            return (int) (level * 100f / scale);
        }
        return 0;
    }

    public String getChargingStatus() {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "Charging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "Full";
            default:
                return "Not charging";
        }
    }
}
