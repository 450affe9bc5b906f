package com.mivorio.dev391844.app598321;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads the dates feeds give: RFC 822 (with or without weekday and seconds) and ISO 8601. */
public class DateParser {
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm z",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    /** @return the date, or null when the text is in none of the known forms */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
