package com.server.auditor.ssh.client.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates the sync server sends (UTC, "2024-05-01 12:30:00.000"; a 'T' may stand for the
 * space).
 */
public final class DateUtils {

    private static final String SERVER_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Milliseconds since the epoch.
     */
    public static long parse(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date.replace('T', ' ')).getTime();
    }

    /**
     * A date that can't be read is the epoch, so it counts as long past.
     */
    public static Date parseDate(String date) {
        try {
            return new Date(parse(date));
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
