/*
 * Pairs a date or time value with the Calendar whose time zone UPDUtils uses to shift it to
 * wall-clock time before sending; either may be null.
 */
package com.renritor.jdbc.upd.protocol;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar 정보와 함께 전달되는 날짜/시간 값.
 */
public class UPDValueDateTime implements UPDValue {
    private final Date value;
    private final Calendar calendar;

    public UPDValueDateTime(Date value, Calendar calendar) {
        this.value = value;
        this.calendar = calendar;
    }

    public Date getValue() {
        return value;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
