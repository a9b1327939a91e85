package com.LanmeRo.Best;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates of episodes: the RFC 822 form of RSS feeds ("Tue, 15 Dec 2026 13:29:06 GMT",
 * "+0100" offsets, the day name and the seconds optional) and the ISO 8601 form of Atom feeds
 * ("2026-12-15T13:29:06Z", "+01:00" offsets, fractions of a second, or the date alone).
 */
public final class DateParser {

    private static final String[] FORMATS = {
            // RFC 822
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm Z",
            // ISO 8601
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date the text names, or null when it is null or in none of the forms. */
    public static Date parse(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            f.setLenient(false);
            // Forms without a zone are read as UTC.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pos = new ParsePosition(0);
            Date date = f.parse(s, pos);
            if (date != null && pos.getIndex() == s.length())
                return date;
        }
        return null;
    }
}
