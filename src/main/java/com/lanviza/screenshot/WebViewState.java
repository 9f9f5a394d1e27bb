/*
 * Snapshot of a WebView's scroll, scale and drawing state, used to tell whether the WebView
 * changed between two points of a capture. equals compares every recorded field and hasSameScroll
 * only scale and scroll; the active flag starts true and, once deactivated, stays false for the
 * life of the object.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;

public class WebViewState {
    private final float scale;
    private final int scrollX;
    private final int scrollY;
    private final int[] drawableState;
    private final Bitmap drawingCache;
    private final int persistentCache;
    private final long drawingTime;
    private final long drawingId;
    private final int contentHeight;
    /**
     * Only deactivate changes this; WebViewMasker reads it to decide whether the capture may
     * succeed.
     */
    private boolean active = true;

    public WebViewState(final WebView view) {
        // computeScroll is called first so the scroll offsets are read after the view updates its
        // scroll position.
        view.computeScroll();
        scale = view.getScale();
        scrollX = view.getScrollX();
        scrollY = view.getScrollY();
        drawableState = view.getDrawableState();
        drawingCache = view.getDrawingCache();
        persistentCache = view.getPersistentDrawingCache();
        drawingTime = view.getDrawingTime();
        if (Build.VERSION.SDK_INT >= 29) {
            drawingId = view.getUniqueDrawingId();
        } else {
            // Below API 29 getUniqueDrawingId is unavailable, so both snapshots hold 0 and this
            // field never differs there.
            drawingId = 0;
        }
        contentHeight = view.getContentHeight();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof WebViewState) {
            final WebViewState compare = (WebViewState) other;
            // Scale is compared exactly as a float, so 1.0 against 1.0001 counts as a change.
            final boolean sameScroll = this.scale == compare.scale
                    && this.scrollX == compare.scrollX
                    && this.scrollY == compare.scrollY;
            boolean sameState = this.drawableState.length == compare.drawableState.length;
            if (sameState) {
                for (int i = 0; i < this.drawableState.length; i++) {
                    sameState = sameState && this.drawableState[i] == compare.drawableState[i];
                }
            }
            // Two caches match when both are null, or both exist with the same generation id and
            // the same pixels; one null and one present differ.
            boolean sameCache = this.drawingCache == null && compare.drawingCache == null;
            sameCache = sameCache || this.drawingCache != null && compare.drawingCache != null
                    && this.drawingCache.getGenerationId() == compare.drawingCache.getGenerationId()
                    && this.drawingCache.sameAs(compare.drawingCache);
            final boolean samePersistentCache = persistentCache == compare.persistentCache;
            final boolean sameDrawingTime = drawingTime == compare.drawingTime;
            final boolean sameDrawingId = drawingId == compare.drawingId;
            final boolean sameContentHeight = contentHeight == compare.contentHeight;
            return sameScroll && sameState && samePersistentCache && sameDrawingTime
                    && sameDrawingId && sameContentHeight && sameCache;
        }
        return false;
    }

    public boolean hasSameScroll(WebViewState otherState) {
        return this.scale == otherState.scale
                && this.scrollX == otherState.scrollX
                && this.scrollY == otherState.scrollY;
    }

    public boolean isActive() {
        return active;
    }

    public void deactivate() {
        active = false;
    }
}
