/*
 * Records a scrollable view's scroll offsets and its screen rect in final fields.
 * ViewUtils.captureScrollViewState builds it from the first scrollable view it meets.
 */
package com.lanviza.utils;

import java.util.List;

/**
 * Scroll offsets of the scroll view in a screenshot, and its rect [left, top, right, bottom] in
 * bitmap pixels.
 */
public class ScrollViewState {
    public final int scrollX;
    public final int scrollY;
    public final List<Float> rect;

    public ScrollViewState(int scrollX, int scrollY, List<Float> rect) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.rect = rect;
    }
}
