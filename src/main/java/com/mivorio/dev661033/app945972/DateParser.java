package com.mivorio.dev661033.app945972;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads feed dates: RSS's RFC 822 dates (with or without the weekday), ISO dates and bare years.
 */
public final class DateParser
{
    private static final String[] PATTERNS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"};

    /**
     * Returns null when the text is null or no pattern reads it.
     */
    public static Date parse(String text)
    {
        if (text==null)
        {
            return null;
        }
        for (String pattern : PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try
            {
                return format.parse(text.trim());
            }
            catch (ParseException e)
            {
                // Not this pattern; try the next.
            }
        }
        return null;
    }
}
