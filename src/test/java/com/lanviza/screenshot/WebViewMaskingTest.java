package com.lanviza.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanviza.stubs.ShadowPageWebView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewMaskingTest {
    private Activity activity;
    private FrameLayout content;
    private WebView webView;
    private ShadowPageWebView page;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new FrameLayout(activity);
        content.setBackgroundColor(Color.WHITE);
        webView = new WebView(activity);
        content.addView(webView, new FrameLayout.LayoutParams(200, 150));
        page = Shadow.extract(webView);
        page.addElement("#secret", new RectF(10, 10, 60, 40), Color.RED);
        page.addElement(".public", new RectF(80, 10, 140, 40), Color.BLUE);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScreenshotTaker taker(String selector) {
        return new ScreenshotTaker(new CaptureSettings(View.NO_ID, Collections.singleton(selector)), listener);
    }

    private void capture(ScreenshotTaker taker) {
        taker.capture(new View[]{activity.getWindow().getDecorView()});
    }

    private void finish() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, listener.calls);
    }

    @Test
    public void hiddenElementIsMaskedBlack() {
        capture(taker("#secret"));
        finish();

        assertEquals(Color.BLACK, listener.pixelAt(webView, 30, 25));
        assertEquals(Color.BLUE, listener.pixelAt(webView, 100, 25));
    }

    @Test
    public void pageChangeDuringCaptureGivesNoScreenshot() {
        capture(taker("#secret"));
        page.mutate();
        finish();
        assertNull(listener.bitmap);

        listener.calls = 0;
        capture(taker("#secret"));
        webView.scrollTo(0, 20);
        finish();
        assertNull(listener.bitmap);
    }

    @Test
    public void selectorWithoutMatchGivesNoScreenshot() {
        capture(taker("#missing"));
        finish();
        assertNull(listener.bitmap);
    }

    @Test
    public void withoutWebViewTheScreenIsNotMasked() {
        content.removeView(webView);
        shadowOf(Looper.getMainLooper()).idle();
        capture(taker("#secret"));
        finish();
        assertEquals(1, listener.paintRects.size());
    }

    @Test
    public void selectorWithQuoteReachesItsElement() {
        page.addElement("p[title='it\\'s']", new RectF(10, 60, 60, 90), Color.GREEN);
        capture(taker("p[title='it\\'s']"));
        finish();

        assertEquals(Color.BLACK, listener.pixelAt(webView, 30, 75));
    }

    @Test
    public void optionsStayAsTheCaptureStarted() {
        final EditText editText = new EditText(activity);
        content.addView(editText, new FrameLayout.LayoutParams(100, 60, Gravity.BOTTOM));
        shadowOf(Looper.getMainLooper()).idle();
        final ScreenshotTaker taker = taker("#secret");
        taker.setOptionD(true);
        capture(taker);
        taker.setOptionD(false);
        finish();

        assertEquals(Color.BLACK, listener.pixelAt(editText, 5, 5));
    }

    @Test
    public void optionADrawsWebViewThroughOverlay() {
        final ScreenshotTaker taker = new ScreenshotTaker(new CaptureSettings(View.NO_ID, Collections.<String>emptySet()), listener);
        webView.setWillNotDraw(true);
        capture(taker);
        assertEquals(Color.WHITE, listener.pixelAt(webView, 30, 25));

        taker.setOptionA(true);
        capture(taker);
        assertEquals(Color.RED, listener.pixelAt(webView, 30, 25));
        assertEquals(Color.BLUE, listener.pixelAt(webView, 100, 25));
    }
}
