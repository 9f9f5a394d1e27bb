/*
 * Holds the log tag used across the library; the private constructor keeps the class from being
 * instantiated.
 */
package com.lanviza;

public final class Constants {
    public static final String LOG_TAG = "Lanviza";

    private Constants() {
    }
}
