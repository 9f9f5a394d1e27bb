/*
 * Supplies the canvas to draw on and receives the outcome of a capture that finishes later.
 */
package com.lanviza.screenshot;

import android.graphics.Canvas;

/**
 * Receives the outcome of a screenshot that finishes asynchronously.
 */
public interface CaptureCallback {
    Canvas getCanvas();

    void onSuccess();

    void onFailure();
}
