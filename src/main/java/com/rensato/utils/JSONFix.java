package com.rensato.utils;

import android.text.TextUtils;

/**
 * Class to handle big issue with JSON.null returning the string "null"
 */
public class JSONFix {


    /**
     * Will return null if is a "null" String object
     */
    public static String fix(String value)
    {
        // Only the exact lowercase "null" is mapped. "NULL" and "" come back unchanged.
        if (value != null && !value.equals("null"))
            return value;

        return null;
    }


    /**
     * Will return null if the value is empty or a "null" String object
     */
    public static String fixToNull(String value)
    {
        // Unlike fix, an empty string also becomes null.
        if (TextUtils.isEmpty(value))
            return null;

        if (value.equals("null"))
            return null;

        return value;
    }


    /**
     * In most cases return null value is best, however sometimes it cause issues
     * and an empty string is needed
     */
    public static String fixToEmpty(String value)
    {
        // Both null and "null" become "".
        if (value != null && !value.equals("null"))
            return value;

        return "";
    }


}
