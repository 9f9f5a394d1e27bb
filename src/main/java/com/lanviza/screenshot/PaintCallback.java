/*
 * Draws a list of root views onto one canvas at their screen positions and records where each root
 * landed. onPaint either paints at once or hands a painting Drawer to a masking Drawer, which
 * decides when that painting happens. paint walks the roots in list order, so later roots cover
 * earlier ones, and for each root applies the option-driven steps in a fixed order. paintRects
 * belongs to the caller and is rewritten on every paint.
 */
package com.lanviza.screenshot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanviza.utils.ViewUtils;

import java.util.List;

/**
 * Paints the root views onto the screenshot canvas, each at its place on the screen, and records
 * their rects in paintRects.
 */
public class PaintCallback {
    private final Canvas canvas;
    private final List<View> views;
    private final List<List<Float>> paintRects;
    private final CaptureSettings settings;
    private final ScreenshotOptions options;

    PaintCallback(Canvas canvas, List<View> views, List<List<Float>> paintRects, CaptureSettings settings, ScreenshotOptions options) {
        this.canvas = canvas;
        this.views = views;
        this.paintRects = paintRects;
        this.settings = settings;
        this.options = options;
    }

    /**
     * Paints now when masking is null; otherwise masking draws, given a drawer that paints.
     */
    void onPaint(Drawer masking) {
        // The painter paints on the canvas it is handed, not on the field, so a masking drawer may
        // supply a different one.
        final Drawer painter = new Drawer() {
            @Override
            public void draw(Canvas canvas, Drawer parent) {
                paint(canvas);
            }
        };
        if (masking == null) {
            painter.draw(canvas, null);
        } else {
            masking.draw(canvas, painter);
        }
    }

    private void paint(Canvas canvas) {
        // Cleared first so that the list holds exactly one rect per root, in drawing order, even
        // when paint runs more than once.
        paintRects.clear();
        for (View root : views) {
            final List<Float> rect = ViewUtils.getRectOnScreen(root);
            if (options.optionC && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                final WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    // The dim goes over everything drawn so far but before this root, so a dialog
                    // stays clear above a dimmed activity: with dimAmount 0.5 the alpha is
                    // round(127.5) = 128, and red under it becomes rgb(127, 0, 0).
                    canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
                }
            }
            drawAt(canvas, root, rect);
            paintRects.add(rect);
            // Each WebView is drawn again through a WebViewOverlayView placed at the WebView's own
            // screen rect, on top of the root that was just drawn.
            if (options.optionA) {
                for (WebView webView : ViewUtils.findViewsOfType(root, WebView.class)) {
                    final WebViewOverlayView overlay = new WebViewOverlayView(root.getContext());
                    overlay.setWebView(webView);
                    drawAt(canvas, overlay, ViewUtils.getRectOnScreen(webView));
                }
            }
            // The hasSecureViewId check stops the loop from blacking out every view that has no
            // id, since those views also report View.NO_ID.
            if (options.optionB && settings.hasSecureViewId()) {
                for (View view : ViewUtils.findViewsOfType(root, View.class)) {
                    if (view.getId() == settings.getSecureViewId()) {
                        cover(canvas, view);
                    }
                }
            }
            // Covers are drawn right after their own root, so a root drawn later can still paint
            // over them.
            if (options.optionD) {
                for (EditText editText : ViewUtils.findViewsOfType(root, EditText.class)) {
                    cover(canvas, editText);
                }
            }
        }
    }

    /**
     * Draws view into rect.
     */
    private static void drawAt(Canvas canvas, View view, List<Float> rect) {
        // The clip is set in screen coordinates before the translate, so for a rect [0, 120, 100,
        // 170] the view draws from (0, 120) and nothing spills outside. save and restore keep the
        // clip and the shift from reaching the next root.
        canvas.save();
        canvas.clipRect(rect.get(0), rect.get(1), rect.get(2), rect.get(3));
        canvas.translate(rect.get(0), rect.get(1));
        view.draw(canvas);
        canvas.restore();
    }

    /**
     * Fills the view's screen rect with opaque black, with no clip, over whatever is already on
     * the canvas.
     */
    private static void cover(Canvas canvas, View view) {
        final List<Float> rect = ViewUtils.getRectOnScreen(view);
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(rect.get(0), rect.get(1), rect.get(2), rect.get(3), paint);
    }
}
