package com.obdelio.util;

import java.util.ArrayList;

/**
 * String helpers.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * Returns the fields between separators, empty ones left out. For example, "a||b|" gives
     * {"a", "b"} and "" gives {}.
     */
    public static String[] split(String string, char separator)
    {
        ArrayList<String> list = new ArrayList<String>();
        int start = 0;
        int pos;
        while ((pos = string.indexOf(separator, start)) >= 0) {
            if (pos > start) {
                list.add(string.substring(start, pos));
            }
            start = pos + 1;
        }
        if (start < string.length()) {
            list.add(string.substring(start));
        }
        return list.toArray(new String[list.size()]);
    }
}
