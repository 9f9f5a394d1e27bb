/*
 * Receives a WebView's visual-state completion and, once every WebView posted by
 * VisualStateStarter has completed, hands the masker's drawer to PaintCallback.
 */
package com.lanviza.screenshot;

import android.annotation.TargetApi;
import android.webkit.WebView;

class VisualStateResultCallback extends WebView.VisualStateCallback {

    final WebView webView;
    final VisualStateStarter starter;
    final long requestId;

    VisualStateResultCallback(VisualStateStarter starter, WebView webView, long requestId) {
        this.starter = starter;
        this.webView = webView;
        this.requestId = requestId;
    }

    @Override
    @TargetApi(23)
    public void onComplete(long completedId) {
        this.starter.masker.checkState(this.webView);
        // A callback with a different id does not lower the pending count.
        if (requestId == completedId && this.starter.masker.pendingCount.decrementAndGet() == 0) {
            this.starter.paintCallback.onPaint(this.starter.masker.getDrawer());
            // The second check records any change made while painting.
            this.starter.masker.checkState(this.webView);
        }
    }
}
