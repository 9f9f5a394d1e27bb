/*
 * Starts the visual-state stage once every mutation observer is installed: it posts one
 * visual-state callback per WebView under the root views, all sharing one random request id, and
 * raises the masker's pending count for each so that VisualStateResultCallback can tell when the
 * last has completed.
 */
package com.lanviza.screenshot;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.utils.ViewUtils;

import java.util.List;

class VisualStateStarter implements WebViewMasker.Starter {

    final List<View> views;

    final PaintCallback paintCallback;
    final WebViewMasker masker;

    VisualStateStarter(WebViewMasker masker, List<View> views, PaintCallback paintCallback) {
        this.masker = masker;
        this.views = views;
        this.paintCallback = paintCallback;
    }

    @Override
    public void start() {
        final long requestId = Math.abs(masker.random.nextLong());
        int count = 0;
        for (View view : views) {
            for (WebView webView : ViewUtils.findViewsOfType(view, WebView.class)) {
                masker.checkState(webView);

                count += 1;
                masker.pendingCount.incrementAndGet();
                // Below API 23 the first WebView fails the capture and ends the loop.
                if (Build.VERSION.SDK_INT >= 23) {
                    webView.postVisualStateCallback(requestId, new VisualStateResultCallback(this, webView, requestId));
                } else {
                    // api older than Android 6
                    masker.output.onFailure();
                    return;
                }
            }
        }
        // With no WebView found nothing is posted, so painting and success happen here directly.
        if (count == 0) {
            Log.v(Constants.LOG_TAG, "Took a screenshot with 0 WebViews");
            paintCallback.onPaint(null);
            masker.output.onSuccess();
        }
    }
}
