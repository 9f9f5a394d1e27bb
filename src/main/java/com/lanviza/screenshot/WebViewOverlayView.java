package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * View that draws the given WebView by invoking its onDraw method through reflection.
 */
public class WebViewOverlayView extends View {

    private WebView webView;

    public WebViewOverlayView(Context context) {
        super(context);
    }

    void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * onDraw is protected, so it is called reflectively. It is looked up on WebView, which declares
     * it, and the call reaches a subclass's override. Every error, including running out of memory,
     * is swallowed and nothing is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (webView != null) {
                Method method = WebView.class.getDeclaredMethod("onDraw", Canvas.class);
                method.setAccessible(true);
                method.invoke(webView, canvas);
            }
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
    }
}
