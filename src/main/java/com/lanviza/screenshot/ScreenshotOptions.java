/*
 * Holds six flags that are read during a capture. A new instance has every flag false, which is
 * Java's default for boolean fields.
 */
package com.lanviza.screenshot;

/**
 * Options set through ScreenshotTaker, all off by default.
 */
class ScreenshotOptions {
    boolean optionA;
    boolean optionB;
    boolean optionC;
    boolean optionD;
    boolean optionE;
    boolean optionF;

    /**
     * Returns a copy, so that options set during a capture do not change it.
     */
    ScreenshotOptions getSettings() {
        // Every field has to be copied here; a flag that is added to the class but left out of
        // this list would always read false in a snapshot.
        final ScreenshotOptions copy = new ScreenshotOptions();
        copy.optionA = optionA;
        copy.optionB = optionB;
        copy.optionC = optionC;
        copy.optionD = optionD;
        copy.optionE = optionE;
        copy.optionF = optionF;
        return copy;
    }
}
