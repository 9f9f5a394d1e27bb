/*
 * Holds fixed log texts for two failures, and both of them end with no screenshot taken.
 */
package com.lanviza.utils;

/**
 * Log messages.
 */
public final class Messages {
    public static final String SCREENSHOT_OUT_OF_MEMORY = "Not enough memory for the screenshot bitmap, no screenshot taken";
    public static final String SCREENSHOT_ERROR = "Error during taking a screenshot, no screenshot taken";

    private Messages() {
    }
}
