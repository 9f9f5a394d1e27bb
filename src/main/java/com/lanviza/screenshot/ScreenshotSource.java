/*
 * Starts a screenshot of the given root views; capture returns nothing.
 */
package com.lanviza.screenshot;

import android.view.View;

public interface ScreenshotSource {
    void capture(View[] rootViews);
}
