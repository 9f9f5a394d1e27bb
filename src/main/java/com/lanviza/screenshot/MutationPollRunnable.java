/*
 * Runs after the delay for each WebView whose count was zero; the one that lowers the count to
 * zero decides the capture.
 */
package com.lanviza.screenshot;

import android.os.Handler;
import android.webkit.WebView;

class MutationPollRunnable implements Runnable {

    final CountResultCallback callback;

    MutationPollRunnable(CountResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (this.callback.reader.masker.pendingCount.decrementAndGet() == 0) {
            boolean usable = true;
            // Only scale and scroll are compared here; a WebView deactivated earlier, or by this
            // check, makes the capture fail.
            for (WebView webView : this.callback.reader.masker.states.keySet()) {
                this.callback.reader.masker.compareState(webView, true);
                usable = usable && this.callback.reader.masker.states.get(webView).isActive();
            }
            // drawer is null when no selector matched any element.
            if (this.callback.drawer != null && usable) {
                new Handler().post(new CanvasDrawRunnable(this));
            } else {
                this.callback.reader.masker.output.onFailure();
            }
        }
    }

}
