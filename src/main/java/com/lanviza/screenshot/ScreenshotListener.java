/*
 * Receives capture results: onScreenshot gets a bitmap drawn from the views along with its
 * metadata, and onCaptured gets a bitmap handed in by a provider along with the time taken.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;

import com.lanviza.utils.ScrollViewState;

import java.util.List;
import java.util.Set;

/**
 * Implemented by the app. A rect is [left, top, right, bottom] in bitmap pixels.
 */
public interface ScreenshotListener {
    /**
     * All arguments are null when no screenshot was taken.
     */
    void onScreenshot(Bitmap bitmap, ScrollViewState scrollViewState, Set<List<Float>> encryptedRects, List<List<Float>> paintRects);

    void onCaptured(Bitmap bitmap, long elapsedMillis);
}
