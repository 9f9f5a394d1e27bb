/*
 * Stand-in for the browser engine, which Robolectric's WebView lacks: a shadow of WebView, named in
 * robolectric.properties, holding a page of elements (selector, rect in CSS pixels, colour) and a
 * scale. It runs the library's three scripts against the page, posts replies on the main looper,
 * lays the WebView out at its size and draws the elements. A selector query answers rects relative
 * to the scrolled viewport, and an empty selector, a syntax error in a page, answers null.
 */
package com.lanviza.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private static final String QUERY = "querySelectorAll('";

    @RealObject
    private WebView webView;
    private final List<String> selectors = new ArrayList<>();
    private final List<RectF> rects = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private float scale = 1;
    private Integer mutations;

    /**
     * Adds an element to the page, matched by selector, at a rect in CSS pixels.
     */
    public void addElement(String selector, RectF rect, int color) {
        selectors.add(selector);
        rects.add(rect);
        colors.add(color);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Changes the page, as a DOM mutation does: counted while an observer is on.
     */
    public void mutate() {
        if (mutations != null) {
            mutations++;
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, final ValueCallback<String> callback) {
        final String reply;
        // Unlike a real WebView, which runs the script inside the page, this stub recognises only
        // three scripts by their text and answers "null" to any other script.
        if (script.contains("new MutationObserver(")) {
            mutations = 0;
            reply = "null";
        } else if (script.contains("observer.disconnect()")) {
            reply = mutations == null ? "null" : "[" + mutations + "]";
            mutations = null;
        } else if (script.contains(QUERY)) {
            final int start = script.indexOf(QUERY) + QUERY.length();
            final StringBuilder selector = new StringBuilder();
            for (int i = start; script.charAt(i) != '\''; i++) {
                if (script.charAt(i) == '\\') {
                    i++;
                }
                selector.append(script.charAt(i));
            }
            final JSONArray matches = new JSONArray();
            final float x = webView.getScrollX() / scale, y = webView.getScrollY() / scale;
            for (int i = 0; i < selectors.size(); i++) {
                if (selectors.get(i).equals(selector.toString())) {
                    final RectF rect = rects.get(i);
                    matches.put(new JSONArray(Arrays.asList(rect.left - x, rect.top - y, rect.right - x, rect.bottom - y)));
                }
            }
            reply = selector.length() == 0 ? "null" : matches.toString();
        } else {
            reply = "null";
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(reply);
                }
            });
        }
    }

    @Implementation
    protected void postVisualStateCallback(final long requestId, final WebView.VisualStateCallback callback) {
        // The callback is posted at once with nothing rendered first, whereas a real WebView calls
        // onComplete only once the current page state is ready to be drawn.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(requestId);
            }
        });
    }

    @Implementation
    protected float getScale() {
        return scale;
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(ViewReflector.class, webView).onMeasure(widthMeasureSpec, heightMeasureSpec);
        webView.setWillNotDraw(false);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        // Paints each element as a solid rectangle at its rect times the scale, where a real
        // WebView would render web content.
        final Paint paint = new Paint();
        for (int i = 0; i < rects.size(); i++) {
            final RectF rect = rects.get(i);
            paint.setColor(colors.get(i));
            canvas.drawRect(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale, paint);
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
