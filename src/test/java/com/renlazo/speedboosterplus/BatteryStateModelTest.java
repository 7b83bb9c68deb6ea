/*
 * Unit tests for BatteryStateModel's percentage and charging-status text, each built from a level,
 * scale and status through one helper.
 */
package com.renlazo.speedboosterplus;

import android.os.BatteryManager;

import com.renlazo.speedboosterplus.util.BatteryStateModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BatteryStateModelTest {

    private static BatteryStateModel state(int level, int scale, int status) {
        BatteryStateModel state = new BatteryStateModel();
        state.setLevel(level);
        state.setScale(scale);
        state.setStatus(status);
        return state;
    }

    @Test
    public void percentageIsTruncatedAndZeroWithoutLevelOrScale() {
        // 2 of 3 is 66.67 percent and reads 66, so the fraction is truncated; a negative level or
        // scale yields 0.
        assertEquals(66, state(2, 3, 0).getPercentage());
        assertEquals(100, state(100, 100, 0).getPercentage());
        assertEquals(0, state(-1, 100, 0).getPercentage());
        assertEquals(0, state(50, -1, 0).getPercentage());
    }

    @Test
    public void onlyTheChargingStatusReadsCharging() {
        assertEquals("Charging", state(1, 1, BatteryManager.BATTERY_STATUS_CHARGING).getChargingStatus());
        // Full keeps its own text, while a discharging status and an unknown status of 0 both read
        // as not charging.
        assertEquals("Full", state(1, 1, BatteryManager.BATTERY_STATUS_FULL).getChargingStatus());
        assertEquals("Not charging", state(1, 1, BatteryManager.BATTERY_STATUS_DISCHARGING).getChargingStatus());
        assertEquals("Not charging", state(1, 1, 0).getChargingStatus());
    }
}
