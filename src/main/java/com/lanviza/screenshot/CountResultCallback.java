/*
 * Handles the mutation count that one WebView's page returns, and either schedules the delayed
 * poll or fails the whole capture.
 */
package com.lanviza.screenshot;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanviza.Constants;

class CountResultCallback implements ValueCallback<String> {

    final WebView webView;
    final Drawer drawer;
    final MutationCountReader reader;

    CountResultCallback(MutationCountReader reader, WebView webView, Drawer drawer) {
        this.reader = reader;
        this.webView = webView;
        this.drawer = drawer;
    }

    @Override
    public void onReceiveValue(String count) {
        // Null comes from evaluate below API 19, where no script ran.
        if (count == null) {
            Log.w(Constants.LOG_TAG, "Skipping WebView screenshot due to api level incompatibility");
            this.reader.masker.output.onFailure();
        } else {
            this.reader.masker.checkState(webView);
            // The count comes back JSON-encoded as a one-element array, so "[0]" means no mutation
            // was counted since the observer was installed; any other count fails the capture.
            if (count.equals("[0]")) {
                this.webView.postDelayed(new MutationPollRunnable(this), WebViewMasker.DELAY);
            } else {
                this.reader.masker.output.onFailure();
            }
        }
    }
}
