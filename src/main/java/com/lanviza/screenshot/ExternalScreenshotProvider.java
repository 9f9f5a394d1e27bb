/*
 * Hands capture to an external runnable and times it: capture records the start time, the external
 * code later reports its bitmap through onCaptured, and the listener receives the bitmap with the
 * elapsed milliseconds. If the runnable throws, the fallback source captures the same root views.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;

public class ExternalScreenshotProvider implements ScreenshotSource {

    private final Runnable provider;
    private final ScreenshotSource fallback;
    private final ScreenshotListener listener;

    private long startTime = 0;

    public ExternalScreenshotProvider(final Runnable provider, final ScreenshotSource fallback, final ScreenshotListener listener) {
        this.provider = provider;
        this.fallback = fallback;
        this.listener = listener;
    }

    @Override
    public void capture(View[] rootViews) {
        try {
            startTime = System.currentTimeMillis();
            provider.run();
        } catch (Throwable error) {
            Log.e(Constants.LOG_TAG, "Error during taking screenshots by external provider.", error);
            fallback.capture(rootViews);
        }
    }

    public void onCaptured(Bitmap bitmap) {
        // Before any capture startTime is 0, so the elapsed value is the full current epoch time
        // in milliseconds.
        listener.onCaptured(bitmap, System.currentTimeMillis() - startTime);
    }
}
