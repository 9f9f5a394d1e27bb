/*
 * Holds the privacy settings read by the painting and web masking steps: one view id whose views
 * get protected, and CSS selectors of web elements to hide.
 */
package com.lanviza.screenshot;

import android.view.View;

import java.util.Set;

public class CaptureSettings {
    private final int secureViewId;
    private final Set<String> hiddenSelectors;

    /**
     * @param secureViewId id of the views to protect, or View.NO_ID for none
     * @param hiddenSelectors CSS selectors of web elements to hide
     */
    public CaptureSettings(int secureViewId, Set<String> hiddenSelectors) {
        this.secureViewId = secureViewId;
        this.hiddenSelectors = hiddenSelectors;
    }

    public boolean hasSecureViewId() {
        // View.NO_ID is -1, which is also what getId returns for a view that has no id, so an id
        // of -1 always means none.
        return secureViewId != View.NO_ID;
    }

    public int getSecureViewId() {
        return secureViewId;
    }

    public Set<String> getHiddenSelectors() {
        return hiddenSelectors;
    }
}
