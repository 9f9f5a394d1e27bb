/*
 * Walks view trees and turns view positions into screen rects, for both painting and listener
 * metadata. findViewsOfType does a recursive pre-order walk, and captureScrollViewState combines
 * that walk with getRectOnScreen.
 */
package com.lanviza.utils;

import android.view.View;
import android.view.ViewGroup;

import com.lanviza.screenshot.CaptureSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Returns root and its descendants that are instances of type, depth first in child order.
     */
    public static <T> List<T> findViewsOfType(View root, Class<T> type) {
        final List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level returns its own list and the parent appends it, which keeps
                // pre-order: a group comes before its children, and earlier children come first.
                found.addAll(findViewsOfType(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Returns the view's rect [left, top, right, bottom] on the screen, which is its place in
     * the screenshot.
     */
    public static List<Float> getRectOnScreen(View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Arrays.asList returns a list that compares by value, so equal rects match in tests and
        // collapse in sets. A 100 x 50 view at (0, 120) gives [0, 120, 100, 170].
        return Arrays.asList((float) location[0], (float) location[1],
                (float) (location[0] + view.getWidth()), (float) (location[1] + view.getHeight()));
    }

    /**
     * Adds the rect of each secure view, clipped to width x height, to encryptedRects. Returns the
     * state of the first view that can scroll vertically, or null when there is none.
     */
    public static ScrollViewState captureScrollViewState(List<View> views, CaptureSettings settings, int width, int height, Set<List<Float>> encryptedRects) {
        ScrollViewState scrollViewState = null;
        for (View root : views) {
            for (View view : findViewsOfType(root, View.class)) {
                // Checking hasSecureViewId first keeps views without an id, which also report
                // View.NO_ID, from counting as secure.
                if (settings.hasSecureViewId() && view.getId() == settings.getSecureViewId()) {
                    final List<Float> rect = getRectOnScreen(view);
                    // The rect is clipped to the bitmap: [-10, 450, 90, 500] in a 320 x 470 bitmap
                    // becomes [0, 450, 90, 470].
                    encryptedRects.add(Arrays.asList(Math.max(rect.get(0), 0f), Math.max(rect.get(1), 0f),
                            Math.min(rect.get(2), (float) width), Math.min(rect.get(3), (float) height)));
                }
                // Either scroll direction counts, so a view scrolled to its end still qualifies.
                // Only the first such view across the roots is kept, and its rect is not clipped.
                if (scrollViewState == null && (view.canScrollVertically(1) || view.canScrollVertically(-1))) {
                    scrollViewState = new ScrollViewState(view.getScrollX(), view.getScrollY(), getRectOnScreen(view));
                }
            }
        }
        return scrollViewState;
    }
}
