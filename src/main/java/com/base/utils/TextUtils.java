/*
 * Small helpers for text and request parameters.
 */
package com.base.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

public class TextUtils {

    public static boolean isEmpty(String text) {
        // Whitespace-only text does not count as empty.
        return text == null || text.isEmpty();
    }

    public static boolean hasParameter(HttpServletRequest request, String name) {
        // True even for a parameter present with an empty value.
        return request.getParameter(name) != null;
    }

    public static String getParameter(HttpServletRequest request, String name, String defaultValue) {
        String value = request.getParameter(name);
        return value == null ? defaultValue : value;
    }

    public static Integer getParameter(HttpServletRequest request, String name, int defaultValue) {
        try {
            // A missing parameter throws NullPointerException and a non-number throws
            // NumberFormatException; both are caught and return the default, while " 8 " gives 8.
            return Integer.valueOf(request.getParameter(name).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static String getExceptionInfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // Returns the full stack trace as printStackTrace would print it.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
