/*
 * Normalizes the text's trailing zone, then tries each pattern of FORMATS in order with a new
 * US-locale SimpleDateFormat, and takes the first one that consumes the whole string.
 */
package com.ixlerel.dev14624.app1071807;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 (RSS pubDate) and ISO 8601 forms, or a bare year.
 */
public final class DateParser {

    /**
     * Order matters, because the first full match wins; for example, "2019-05-01" fails every
     * pattern with a time part, because those stop at the missing 'T', and "yyyy-MM-dd" reads it.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    /**
     * Returns the date the text names; a text in none of the known forms gives the start of the epoch, so a
     * non-empty text never gives null. Null or empty text gives null.
     */
    public static Date parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        // ISO 8601 zones ("Z", "+01:00") in the form SimpleDateFormat's Z reads ("+0000", "+0100").
        String date = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date result = new SimpleDateFormat(format, Locale.US).parse(date, position);
            // Requiring the index at the end rejects partial matches: "yyyy-MM-dd" on
            // "2019-05-01T10:00:00+0100" stops after the date, so that text only matches a pattern
            // with a time and zone.
            if (result != null && position.getIndex() == date.length()) {
                return result;
            }
        }
        return new Date(0);
    }
}
