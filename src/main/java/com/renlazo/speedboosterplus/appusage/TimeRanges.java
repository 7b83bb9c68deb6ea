package com.renlazo.speedboosterplus.appusage;

import java.util.Calendar;

public class TimeRanges {

    /**
     * The local day that lies the given number of days back (0 = today), from its midnight to the
     * next midnight.
     */
    public static Calendar[] forDay(int day) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_YEAR, -day);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_YEAR, 1);
        return new Calendar[]{start, end};
    }
}
