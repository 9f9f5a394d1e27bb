/*
 * A test listener that counts calls to both callbacks and keeps the latest arguments for
 * assertions. pixelAt reads the bitmap at a point relative to a view.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.view.View;

import com.lanviza.utils.ScrollViewState;
import com.lanviza.utils.ViewUtils;

import java.util.List;
import java.util.Set;

/**
 * The app's listener in the tests: keeps what it was called with.
 */
class RecordingListener implements ScreenshotListener {
    int calls;
    Bitmap bitmap;
    ScrollViewState scrollViewState;
    Set<List<Float>> encryptedRects;
    List<List<Float>> paintRects;
    /**
     * -1 marks that onCaptured has not run; onScreenshot never changes it.
     */
    long elapsedMillis = -1;

    @Override
    public void onScreenshot(Bitmap bitmap, ScrollViewState scrollViewState, Set<List<Float>> encryptedRects, List<List<Float>> paintRects) {
        calls++;
        this.bitmap = bitmap;
        this.scrollViewState = scrollViewState;
        this.encryptedRects = encryptedRects;
        this.paintRects = paintRects;
    }

    /** The pixel at (x, y) from the view's place on the screen. */
    int pixelAt(View view, int x, int y) {
        final List<Float> rect = ViewUtils.getRectOnScreen(view);
        // Assumes that bitmap pixels equal screen coordinates, so for a view at (0, 120),
        // pixelAt(view, 5, 5) reads (5, 125).
        return bitmap.getPixel(rect.get(0).intValue() + x, rect.get(1).intValue() + y);
    }

    @Override
    public void onCaptured(Bitmap bitmap, long elapsedMillis) {
        calls++;
        this.bitmap = bitmap;
        this.elapsedMillis = elapsedMillis;
    }
}
