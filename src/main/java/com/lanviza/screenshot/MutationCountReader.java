/*
 * Second half of the mutation check: for each WebView under the masker's root views it runs a
 * script that reads and removes the counter and MutationObserver left on the page body, and routes
 * each result to a CountResultCallback together with the mask drawer.
 */
package com.lanviza.screenshot;

import android.view.View;
import android.webkit.WebView;

import com.lanviza.utils.ViewUtils;

import java.util.Set;

class MutationCountReader implements WebViewMasker.MaskScanner {

    final WebViewMasker masker;
    final Set<String> selectors;

    MutationCountReader(WebViewMasker masker, Set<String> selectors) {
        this.masker = masker;
        this.selectors = selectors;
    }

    /**
     * Disconnects the observer and deletes both body properties, so the count can be read once per
     * installation; returns it wrapped in an array.
     */
    private String mutationCountScript() {
        return "(function() {"+
                "    const body = document.getElementsByTagName('body')[0];"+
                "    const count = body._lanviza_mutation_counter;"+
                "    const observer = body._lanviza_mutation_observer;"+
                "    observer.disconnect();"+
                "    delete body._lanviza_mutation_observer;"+
                "    delete body._lanviza_mutation_counter;"+
                "    console.error('we got count ' + count);" +
                "    return [count];"+
                "})();";
    }

    @Override
    public void scan(final Drawer drawer) {
        final String script = mutationCountScript();
        if (selectors.size() > 0) {
            for (View root : masker.views) {
                for (WebView webView : ViewUtils.findViewsOfType(root, WebView.class)) {
                    masker.checkState(webView);
                    // evaluate raises pendingCount once per WebView; each MutationPollRunnable
                    // lowers it again.
                    masker.evaluate(webView, script, new CountResultCallback(this, webView, drawer));
                }
            }
        }
    }

}
