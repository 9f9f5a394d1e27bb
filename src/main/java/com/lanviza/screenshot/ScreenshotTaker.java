/*
 * Builds a screenshot bitmap of the visible root views and hands it to the listener, masking
 * configured web elements on the way. capture sorts the views by z-order, sizes the bitmap to the
 * widest and tallest view, and calls takeScreenshot, which either paints and finishes at once or,
 * when hidden selectors exist, passes the work to a WebViewMasker that finishes later through the
 * shared CaptureCallback. The option setters change the options object whose E and F flags decide
 * what a successful capture reports.
 */
package com.lanviza.screenshot;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.utils.Messages;
import com.lanviza.utils.ScrollViewState;
import com.lanviza.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenshotTaker implements ScreenshotSource {
    private final ScreenshotListener listener;
    private final CaptureSettings settings;
    private ScreenshotOptions options = new ScreenshotOptions();

    public ScreenshotTaker(CaptureSettings settings, ScreenshotListener listener) {
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Each guard below ends the capture with four nulls: no views, API below 11 with a secure view
     * id set, or a width or height of zero or less.
     */
    private void takeScreenshot(final int width, final int height, final CaptureSettings settings, final List<View> views, final ScreenshotListener listener) {
        try {
            if (views.size() < 1) {
                listener.onScreenshot(null, null, null, null);
            } else if (Build.VERSION.SDK_INT < 11 && settings.hasSecureViewId()) {
                Log.v(Constants.LOG_TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
                listener.onScreenshot(null, null, null, null);
            } else if (width <= 0 || height <= 0) {
                listener.onScreenshot(null, null, null, null);
            } else {
                final Bitmap screenshot;
                try {
                    // ARGB_8888 uses four bytes a pixel, so a 1080 by 2400 area needs about 10 MB.
                    screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError error) {
                    // either running low on memory or Bitmap is too big
                    Log.e(Constants.LOG_TAG, Messages.SCREENSHOT_OUT_OF_MEMORY);
                    listener.onScreenshot(null, null, null, null);
                    return;
                }

                // CSS selectors of web elements to hide
                final Set<String> selectors = settings.getHiddenSelectors();
                final List<List<Float>> paintRectList = new ArrayList<>();
                // Both the direct path and WebViewMasker finish through this object.
                final CaptureCallback callback = new CaptureCallback() {
                    // Set by whichever of onSuccess or onFailure runs first, so the listener hears
                    // one result and later calls do nothing.
                    private boolean finished = false;
                    private Bitmap current = screenshot;
                    @Override
                    public synchronized Canvas getCanvas() {
                        final Bitmap last = current;
                        // The copy keeps everything painted so far; the previous bitmap is then
                        // recycled, so the canvas built below on the first bitmap must not be
                        // drawn on after the first call here.
                        final Bitmap next = last.copy(screenshot.getConfig(), true);
                        last.recycle();
                        current = next;
                        return new Canvas(next);
                    }

                    @Override
                    public synchronized void onSuccess() {
                        if (finished) {
                            return;
                        }
                        finished = true;
                        final HashSet<List<Float>> encryptedRects = new HashSet<>();
                        // Scroll view state and encrypted rectangles are computed only on success,
                        // after all painting, and are left out of the report unless optionF or
                        // optionE is set.
                        final ScrollViewState scrollViewState = ViewUtils.captureScrollViewState(views, settings, width, height, encryptedRects);
                        listener.onScreenshot(current, options.optionF ? scrollViewState : null,
                                options.optionE ? encryptedRects : null, paintRectList);
                    }

                    @Override
                    public synchronized void onFailure() {
                        if (finished) {
                            return;
                        }
                        finished = true;
                        listener.onScreenshot(null, null, null, null);
                    }
                };
                // PaintCallback is given this canvas on the first bitmap; mask drawing in
                // CanvasDrawRunnable uses a later copy from getCanvas.
                final Canvas canvas = new Canvas(screenshot);
                final PaintCallback paintCallback = new PaintCallback(canvas, views, paintRectList, settings, options.getSettings());
                if (selectors.size() > 0) {
                    // The masker reports through callback, possibly after takeScreenshot has
                    // returned.
                    final WebViewMasker masker = new WebViewMasker(selectors, views, paintCallback, callback);
                    masker.start();
                } else {
                    // no hidden web elements configured, finish right away
                    paintCallback.onPaint(null);
                    Log.v(Constants.LOG_TAG, "Took a screenshot with " + selectors.size() + " hidden web elements");
                    callback.onSuccess();
                }
            }
        } catch (Throwable t) {
            // Any error thrown while this method runs reports four nulls to the listener directly.
            Log.e(Constants.LOG_TAG, Messages.SCREENSHOT_ERROR, t);
            listener.onScreenshot(null, null, null, null);
        }
    }


    /**
     * Returns the tallest view's height, or 0 for an empty list, which takeScreenshot treats as
     * nothing to capture.
     */
    private static int maxHeight(List<View> views) {
        int maxHeight = 0;
        for (View view : views) {
            if (maxHeight < view.getHeight()) {
                maxHeight = view.getHeight();
            }
        }
        return maxHeight;
    }

    /**
     * Same as maxHeight for widths; views 300 and 1080 wide give 1080.
     */
    private static int maxWidth(List<View> views) {
        int maxWidth = 0;
        for (View view : views) {
            if (maxWidth < view.getWidth()) {
                maxWidth = view.getWidth();
            }
        }
        return maxWidth;
    }

    /**
     * Returns shown views in ascending z order, sorting a copy so the caller's array keeps its
     * order; null gives an empty list.
     */
    private static List<View> sortedVisibleViews(View[] views) {
        if (views == null) {
            return new ArrayList<>();
        } else {
            // sort views based on rendering order
            View[] copy = Arrays.copyOf(views, views.length);
            // Below API 21 the array order is kept; from 21 on, Arrays.sort is stable, so views
            // with equal z keep their array order.
            if (Build.VERSION.SDK_INT >= 21) {
                // View.getZ() requires API 21
                Arrays.sort(copy, new Comparator<View>() {
                    @Override
                    @TargetApi(21)
                    public int compare(View o1, View o2) {
                        return Float.compare(o1.getZ(), o2.getZ());
                    }
                });
            }
            List<View> rootViews = new ArrayList<>();
            for (View rootView : copy) {
                // Views that are not shown are left out of both sizing and painting.
                if (rootView.isShown()) {
                    rootViews.add(rootView);
                }
            }
            return rootViews;
        }
    }

    @Override
    public void capture(View[] rootViews) {
        final List<View> views = sortedVisibleViews(rootViews);
        // Width and height are separate maxima, so views of 1080x300 and 600x2400 give a 1080x2400
        // bitmap.
        final int width = maxWidth(views), height = maxHeight(views);
        takeScreenshot(width, height, settings, views, listener);
    }

    /**
     * optionE and optionF are read when a capture succeeds, so changing them during a capture
     * affects that capture's report.
     */
    public void setOptionA(boolean optionA) {
        options.optionA = optionA;
    }

    public void setOptionB(boolean optionB) {
        options.optionB = optionB;
    }

    public void setOptionC(boolean optionC) {
        options.optionC = optionC;
    }

    public void setOptionD(boolean optionD) {
        options.optionD = optionD;
    }

    public void setOptionE(boolean optionE) {
        options.optionE = optionE;
    }

    public void setOptionF(boolean optionF) {
        options.optionF = optionF;
    }
}
