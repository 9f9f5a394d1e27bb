/*
 * One painting step; PaintCallback passes its view painter as parent, so a masking drawer can wrap
 * it.
 */
package com.lanviza.screenshot;

import android.graphics.Canvas;

/**
 * Draws onto a canvas; parent is the drawer that paints the screen underneath, or null.
 */
public interface Drawer {
    void draw(Canvas canvas, Drawer parent);
}
