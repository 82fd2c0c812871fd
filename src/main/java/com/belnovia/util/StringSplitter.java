package com.belnovia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits strings at a literal separator.
 */
public class StringSplitter {
    private StringSplitter() {}

    /**
     * Splits text at each occurrence of the literal separator; empty pieces are dropped.
     */
    public static String[] split(String text, String separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int i;
        while ((i = text.indexOf(separator, start)) != -1) {
            // Skips the empty piece between two adjacent separators or before a leading separator.
            if (i > start)
                parts.add(text.substring(start, i));
            start = i + separator.length();
        }
        // A trailing separator adds no empty last piece.
        if (start < text.length())
            parts.add(text.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
