/*
 * Coordinates masking of page elements in every WebView under the root views, chaining
 * asynchronous stages through one shared pending counter that each evaluate call raises and each
 * callback lowers, so the callback reaching zero starts the next stage. start installs a
 * MutationObserver per WebView, VisualStateStarter waits for visual-state callbacks, then
 * PaintCallback is handed the drawer built here, which queries each selector's element boxes;
 * MutationCountReader reads the mutation counts and MutationPollRunnable draws the masks.
 * WebViewState snapshots are compared between stages, and any change or failure ends the capture
 * through output.onFailure().
 */
package com.lanviza.screenshot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class WebViewMasker {
    /**
     * Milliseconds CountResultCallback waits before posting each MutationPollRunnable.
     */
    static final long DELAY = 64;
    /**
     * Every stage reports success or failure here.
     */
    final CaptureCallback output;
    private final PaintCallback paintCallback;
    private final Drawer drawer;

    /**
     * Outstanding asynchronous results of the current stage; the callback whose decrement reaches
     * zero starts the next stage.
     */
    final AtomicInteger pendingCount = new AtomicInteger(0);
    final List<View> views;
    /**
     * Source of the visual-state request id.
     */
    final Random random = new Random();
    /**
     * Snapshot recorded per WebView when its observer is installed; compareState deactivates
     * entries, and MutationPollRunnable requires every entry to be active.
     */
    final Map<WebView, WebViewState> states = new HashMap<>();
    /**
     * Set while the Drawer runs its queries, and the rectangles that they found, both reset by
     * start().
     */
    boolean drawing = false;
    /**
     * Holds screen-space rectangles already clipped to their WebView.
     */
    final List<RectF> masks = new ArrayList<>();

    public WebViewMasker(final Set<String> selectors, final List<View> views, final PaintCallback paintCallback, final CaptureCallback output) {
        // The drawer, and the MutationCountReader inside it, are built once per masker, so its
        // selectors are fixed here.
        this.drawer = createDrawer(selectors);
        this.paintCallback = paintCallback;
        this.output = output;
        this.views = views;
    }

    /**
     * VisualStateResultCallback hands this drawer to PaintCallback.
     */
    final Drawer getDrawer() {
        return drawer;
    }

    /**
     * Every call raises pendingCount, even below API 19, where the callback gets null
     * synchronously instead of a script result.
     */
    final void evaluate(final WebView webView, final String script, final ValueCallback<String> callback) {
        pendingCount.incrementAndGet();
        // evaluateJavascript exists from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, callback);
        } else {
            callback.onReceiveValue(null);
        }
    }

    /**
     * Records the WebView's starting state and installs a body MutationObserver that counts
     * attribute, child-list and subtree changes; when the last install reply arrives,
     * VisualStateStarter begins. Each WebView gets its own starter, but only the one whose reply
     * lowers the count to zero runs.
     */
    private void installObserver(final WebView webView, final PaintCallback paintCallback) {
        final Starter starter = createVisualStateStarter(views, paintCallback);
        states.put(webView, new WebViewState(webView));

        final String script = "(function() {"+
                "    const body = document.getElementsByTagName('body')[0];"+
                "    const config = { attributes: true, childList: true, subtree: true };"+
                "    const callback = function(mutations) {"+
                "        body._lanviza_mutation_counter++;"+
                "    };"+
                "    const observer = new MutationObserver(callback);"+
                "    observer.observe(body, config);"+
                "    body._lanviza_mutation_counter = 0;"+
                "    body._lanviza_mutation_observer = observer;"+
                "})();";

        evaluate(webView, script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Detects a change while the observer was being installed.
                checkState(webView);
                if (pendingCount.decrementAndGet() == 0) {
                    starter.start();
                }
            }
        });
    }

    /**
     * Compares every WebViewState field, so a new drawing time or cache also deactivates the
     * WebView.
     */
    void checkState(WebView webView) {
        compareState(webView, false);
    }

    /**
     * With offsetOnly, only scale and scroll are compared; otherwise every field in
     * WebViewState.equals is compared. Any difference deactivates the recorded state, which later
     * makes the capture fail. A WebView with no recorded state appeared after start, so it is
     * recorded deactivated.
     */
    void compareState(WebView webView, boolean offsetOnly) {
        final WebViewState oldState = states.get(webView);
        // A fresh snapshot is taken on every call, but a recorded one is never replaced, so later
        // checks still compare against the state from installation.
        final WebViewState newState = new WebViewState(webView);
        if (oldState == null) {
            states.put(webView, newState);
            newState.deactivate();
        } else if (offsetOnly) {
            if (!oldState.hasSameScroll(newState)) {
                oldState.deactivate();
            }
        } else if (!oldState.equals(newState)) {
            oldState.deactivate();
        }
    }

    private MaskScanner createMutationReader(final Set<String> selectors) {
        return new MutationCountReader(this, selectors);
    }

    /**
     * The outer drawer runs once per start: it queries each selector in each WebView, collects
     * element boxes as screen rectangles into masks, and when the last query returns passes a
     * mask-painting drawer, or null, to the mutation scanner.
     */
    private Drawer createDrawer(final Set<String> selectors) {
        final MaskScanner scanner = createMutationReader(selectors);
        return new Drawer() {
            // Builds a script returning an array of [left, top, right, bottom] viewport boxes for
            // every element matching the selector.
            private String selectorScript(String selector) {
                // escape the selector for a single-quoted JavaScript string
                final String escaped = selector == null ? null
                        : selector.replace("\\", "\\\\").replace("'", "\\'");
                // Example: a[title='x'] becomes a[title=\'x\'], so the quote does not end the
                // string.
                return "(function() {" +
                        "    var elements = document.querySelectorAll('"+escaped+"');" +
                        "    var output = [];" +
                        "    for (var i=0; i<elements.length; i++) {" +
                        "        var box = elements[i].getBoundingClientRect();" +
                        "        var size = [box.left, box.top, box.right, box.bottom];" +
                        "        output.push(size);" +
                        "    }" +
                        "    return output;" +
                        "})();";
            }

            @Override
            public void draw(final Canvas canvas, final Drawer parent) {
                // Re-entry guard. Only start() resets the flag, so this Drawer runs its queries at
                // most once a start.
                if (drawing) {
                    return;
                }
                // A null canvas fails the capture before the guard is set, so a later call may
                // still run.
                if (canvas == null) {
                    output.onFailure();
                    return;
                }
                // Set before any query starts, so a reentrant call from parent.draw returns at
                // once.
                drawing = true;
                int count = 0;
                for (final View root : views) {
                    for (final WebView webView : ViewUtils.findViewsOfType(root, WebView.class)) {
                        // compare current and recorded state of web view
                        checkState(webView);

                        // count feeds only the no-WebView check below and the first-WebView case
                        // when there are no selectors.
                        count += 1;
                        if (selectors.size() > 0) {
                            for (final String selector : selectors) {
                                final String script = selectorScript(selector);
                                // One callback per selector and WebView; it keeps root and webView
                                // for the coordinate conversion.
                                final ValueCallback<String> rectCallback = new ValueCallback<String>() {

                                    private RectF toRect(double left, double top, double right, double bottom) {
                                        return new RectF(toPixels(left), toPixels(top),
                                                toPixels(right), toPixels(bottom));
                                    }

                                    // Converts CSS pixels to screen pixels: densityDpi / 160 times
                                    // page scale, divided by density. Example: densityDpi 480 and
                                    // density 3.0 cancel, so x 100 at scale 2.5 gives 250.
                                    private float toPixels(double x) {
                                        final DisplayMetrics displayMetrics = root.getContext().getResources().getDisplayMetrics();
                                        final float density = displayMetrics.densityDpi / 160.0f;
                                        return (float) x * density * webView.getScale() / displayMetrics.density;
                                    }

                                    // Moves a rectangle from viewport coordinates, which the
                                    // page's scroll is already applied to, into screen
                                    // coordinates, those of the screenshot. Example: WebView at
                                    // screen y 200 gives offsetY 200.
                                    private RectF offsetToScreen(RectF input, View from) {
                                        final int[] locationOnScreen = new int[2];
                                        from.getLocationOnScreen(locationOnScreen);
                                        int offsetX = locationOnScreen[0];
                                        int offsetY = locationOnScreen[1];
                                        return new RectF(input.left + offsetX, input.top + offsetY,
                                                input.right + offsetX, input.bottom + offsetY);
                                    }

                                    // Intersects the rectangle with the WebView's screen bounds.
                                    // Example: a WebView from y 200 to 1700 clips a box spanning y
                                    // 150 to 400 to 200 to 400; a box wholly outside ends with top
                                    // past bottom or left past right.
                                    private RectF clipToView(RectF input, View view) {
                                        final int[] viewXY = new int[2];
                                        view.getLocationOnScreen(viewXY);
                                        final RectF viewRect = new RectF(viewXY[0], viewXY[1],
                                                viewXY[0] + view.getWidth(), viewXY[1] + view.getHeight());
                                        return new RectF(Math.max(input.left, viewRect.left),
                                                Math.max(input.top, viewRect.top),
                                                Math.min(input.right, viewRect.right),
                                                Math.min(input.bottom, viewRect.bottom));
                                    }

                                    @Override
                                    public void onReceiveValue(final String json) {
                                        if (json == null) {
                                            Log.w(Constants.LOG_TAG, "Skipping WebView screenshot due to api level incompatibility");
                                            output.onFailure();
                                        } else {
                                            // detect screen mutation after querying CSS selector
                                            checkState(webView);
                                            Drawer drawer = null;
                                            try {
                                                // The reply is the script's array of four-number
                                                // arrays; an entry with fewer numbers throws
                                                // JSONException and fails the capture.
                                                final JSONArray array = new JSONArray(json);
                                                // Every matching element is masked. With no match in
                                                // any query, drawer stays null, which
                                                // MutationPollRunnable treats as failure.
                                                for (int i = 0; i < array.length(); i++) {
                                                    final JSONArray box = array.getJSONArray(i);
                                                    final double left = box.getDouble(0),
                                                            top = box.getDouble(1),
                                                            right = box.getDouble(2),
                                                            bottom = box.getDouble(3);
                                                    final RectF input = toRect(left, top, right, bottom);
                                                    // The box is shifted to screen coordinates first,
                                                    // because clipToView compares against the WebView's
                                                    // screen bounds.
                                                    masks.add(clipToView(offsetToScreen(input, webView), webView));
                                                }
                                                if (masks.size() > 0) {
                                                    // create closure for Drawer instance
                                                    drawer = new Drawer() {
                                                        @Override
                                                        public void draw(Canvas canvas, Drawer parent) {
                                                            final Paint paint = new Paint();
                                                            paint.setColor(Color.BLACK);
                                                            for (RectF rect : masks) {
                                                                canvas.drawRect(rect, paint);
                                                            }
                                                        }
                                                    };
                                                }
                                                // Only the last outstanding query starts the
                                                // mutation scan, and its drawer paints the masks that
                                                // every query found.
                                                if (pendingCount.decrementAndGet() == 0) {
                                                    // last pending query: check for page mutations before applying the mask
                                                    scanner.scan(drawer);
                                                }
                                            } catch (JSONException e) {
                                                // A malformed reply fails the capture without
                                                // lowering pendingCount.
                                                Log.e(Constants.LOG_TAG, "Error during receiving selector rect: ", e);
                                                output.onFailure();
                                            }
                                        }
                                    }
                                };
                                // draw the parent drawer onto the canvas before querying the selector
                                parent.draw(canvas, null);
                                evaluate(webView, script, rectCallback);
                            }
                        } else {
                            // With no selectors there is nothing to query, and the first WebView
                            // ends the capture as a failure.
                            if (count == 1) {
                                webView.resumeTimers();
                                output.onFailure();
                            }
                        }
                    }
                }
                // No WebView under any root: paint without a drawer and succeed immediately.
                if (count == 0) {
                    paintCallback.onPaint(null);
                    output.onSuccess();
                }
            }
        };
    }

    private Starter createVisualStateStarter(final List<View> views, final PaintCallback paintCallback) {
        return new VisualStateStarter(this, views, paintCallback);
    }

    /**
     * postVisualStateCallback needs API 23. Clears any state, pending count, guard and masks left
     * from an earlier run.
     */
    public void start() {
        if (Build.VERSION.SDK_INT >= 23) {
            Log.v(Constants.LOG_TAG, "Installing WebView mutation observers...");
            states.clear();
            pendingCount.set(0);
            drawing = false;
            masks.clear();
            int count = 0;
            for (View view : views) {
                for (WebView webView : ViewUtils.findViewsOfType(view, WebView.class)) {
                    count += 1;
                    // Each install raises pendingCount, so the starter waits for every WebView's
                    // reply.
                    installObserver(webView, paintCallback);
                }
            }
            // With no WebView there are no replies to wait for, so painting and success happen
            // here.
            if (count == 0) {
                paintCallback.onPaint(null);
                Log.v(Constants.LOG_TAG, "Took a screenshot with 0 WebViews");
                output.onSuccess();
            }
        } else {
            // API older than Android 6
            int count = 0;
            // Only counts WebViews; with none, the capture succeeds without masking.
            for (View view : views) {
                for (WebView webView : ViewUtils.findViewsOfType(view, WebView.class)) {
                    count += 1;
                }
            }
            if (count > 0) {
                // fail screenshot, web views require apis new than current one
                output.onFailure();
            } else {
                paintCallback.onPaint(null);
                Log.v(Constants.LOG_TAG, "Took a screenshot with 0 WebViews");
                output.onSuccess();
            }
        }
    }

    /**
     * Begins the stage that follows observer installation.
     */
    interface Starter {
        void start();
    }

    /**
     * Receives the mask drawer, or null, once every selector query has returned.
     */
    interface MaskScanner  {
        void scan(Drawer drawer);
    }
}
