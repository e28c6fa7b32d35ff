package io.repro.android.actor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * The date in local time as digits down to the millisecond, e.g. 20261216153045123.
     */
    public static String toyyyyMMddHHmmssSSSString(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(date);
    }
}
