package com.calretro.busquery.prepareData;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Time-of-day and per-route tests used when estimates are filled from schedules.
 */
class DateDiff {

    /**
     * True from 00:00 to 04:59 Taipei time, when schedule times are not filled in.
     */
    public static boolean isLateNight(String routeKey) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        return cal.get(Calendar.HOUR_OF_DAY) < 5;
    }

    /**
     * True for route keys whose come-time-only estimate (-98) is reported as -1. No such route
     * is listed in this code, so every key keeps -98.
     */
    public static boolean needHandle(String routeKey) {
        return false;
    }
}
