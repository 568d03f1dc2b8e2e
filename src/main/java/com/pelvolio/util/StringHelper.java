package com.pelvolio.util;

public class StringHelper {

    /**
     * Removes every whitespace character, inside the text too.
     */
    public static String trimAllBlank(String s) {
        return s.replaceAll("\\s", "");
    }
}
