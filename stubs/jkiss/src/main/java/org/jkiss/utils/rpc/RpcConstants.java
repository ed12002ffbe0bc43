/*
 * Replacement of outside code (org.jkiss.utils.rpc), written from this project's calls only:
 * the ISO text forms of dates, times and timestamps. The shared formats synchronize their use.
 */
package org.jkiss.utils.rpc;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RpcConstants {

    public static final DateFormat ISO_DATE_FORMAT = new SharedDateFormat("yyyy-MM-dd");
    public static final DateFormat ISO_TIME_FORMAT = new SharedDateFormat("HH:mm:ss");
    public static final DateFormat ISO_TIMESTAMP_FORMAT = new SharedDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private static final class SharedDateFormat extends SimpleDateFormat {
        SharedDateFormat(String pattern) {
            super(pattern);
        }

        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String source, ParsePosition pos) {
            return super.parse(source, pos);
        }
    }
}
