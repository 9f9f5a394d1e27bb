/*
 * Tests masking of web elements matched by CSS selectors, using a 200 x 150 WebView in a white
 * FrameLayout whose shadow page holds a red #secret and a blue .public. With selectors set, the
 * capture finishes only once the looper runs, and finish checks that exactly one report came. The
 * cases cover blacking out every match, following a scroll and a moved root, giving up when
 * something changes mid-capture or nothing matches, WebViewMasker's answers per start, quote
 * escaping, options fixed at start, and option A's overlay.
 */
package com.lanviza.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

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
        webView = new WebView(activity) { }; // an app's subclass, which does not declare onDraw
        content.addView(webView, new FrameLayout.LayoutParams(200, 150));
        // Elements are placed in CSS pixels; at the default scale of 1 they land on the same
        // WebView pixels, so #secret covers (10, 10) to (60, 40).
        page = Shadow.extract(webView);
        page.addElement("#secret", new RectF(10, 10, 60, 40), Color.RED);
        page.addElement(".public", new RectF(80, 10, 140, 40), Color.BLUE);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScreenshotTaker taker(String... selectors) {
        return new ScreenshotTaker(new CaptureSettings(View.NO_ID, new HashSet<>(Arrays.asList(selectors))), listener);
    }

    private void capture(ScreenshotTaker taker) {
        taker.capture(new View[]{activity.getWindow().getDecorView()});
    }

    private void finish() {
        // A second of looper time lets the shadow's posted replies and every masking step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, listener.calls);
    }

    @Test
    public void hiddenElementIsMaskedBlack() {
        // Adds a second #secret and a #card element: every match of every selector must turn
        // black, while .public at (100, 25) stays blue.
        page.addElement("#secret", new RectF(10, 60, 60, 90), Color.RED);
        page.addElement("#card", new RectF(80, 60, 140, 90), Color.GREEN);
        capture(taker("#secret", "#card"));
        finish();

        assertEquals(Color.BLACK, listener.pixelAt(webView, 30, 25));
        assertEquals(Color.BLACK, listener.pixelAt(webView, 30, 75));
        assertEquals(Color.BLACK, listener.pixelAt(webView, 100, 75));
        assertEquals(Color.BLUE, listener.pixelAt(webView, 100, 25));
    }

    @Test
    public void maskFollowsScrolledPageInRootBelowScreenTop() {
        // The root moves down 60 px and the page scrolls 20 px, so #secret shows at WebView y -10
        // to 20; (30, 10) is masked only if both shifts are applied.
        content.setTranslationY(60);
        webView.scrollTo(0, 20);
        shadowOf(Looper.getMainLooper()).idle();
        taker("#secret").capture(new View[]{content});
        finish();

        assertEquals(Color.BLACK, listener.pixelAt(webView, 30, 10));
        assertEquals(Color.BLUE, listener.pixelAt(webView, 100, 10));
    }

    @Test
    public void pageChangeDuringCaptureGivesNoScreenshot() {
        capture(taker("#secret"));
        // A DOM mutation, a scroll and a new WebView each happen after the capture starts but
        // before the looper runs, and each must end in a null bitmap.
        page.mutate();
        finish();
        assertNull(listener.bitmap);

        listener.calls = 0;
        capture(taker("#secret"));
        webView.scrollTo(0, 20);
        finish();
        assertNull(listener.bitmap);

        listener.calls = 0;
        capture(taker("#secret"));
        content.addView(new WebView(activity));
        finish();
        assertNull(listener.bitmap);
    }

    @Test
    public void selectorWithoutMatchGivesNoScreenshot() {
        // A selector with no match and an empty selector, which the shadow answers as null, both
        // end without a screenshot.
        capture(taker("#missing"));
        finish();
        assertNull(listener.bitmap);

        listener.calls = 0;
        capture(taker(""));
        finish();
        assertNull(listener.bitmap);
    }

    @Test
    public void maskerReportsEachStartOnce() {
        // Counts onSuccess and onFailure; getCanvas returns a fresh 320 x 470 canvas on every
        // call.
        final int[] successesAndFailures = new int[2];
        final CaptureCallback output = new CaptureCallback() {
            @Override
            public Canvas getCanvas() {
                return new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
            }

            @Override
            public void onSuccess() {
                successesAndFailures[0]++;
            }

            @Override
            public void onFailure() {
                successesAndFailures[1]++;
            }
        };
        final List<View> views = Collections.singletonList(activity.getWindow().getDecorView());
        final PaintCallback painter = new PaintCallback(output.getCanvas(), views, new ArrayList<List<Float>>(),
                new CaptureSettings(View.NO_ID, Collections.<String>emptySet()), new ScreenshotOptions());
        final WebViewMasker masker = new WebViewMasker(Collections.singleton("#secret"), views, painter, output);
        masker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second start on the same masker must report again, which gives two successes and no
        // failures.
        masker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertArrayEquals(new int[]{2, 0}, successesAndFailures);

        // An empty selector set must report exactly one failure.
        new WebViewMasker(Collections.<String>emptySet(), views, painter, output).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertArrayEquals(new int[]{2, 1}, successesAndFailures);
    }

    @Test
    public void withoutWebViewTheScreenIsNotMasked() {
        content.removeView(webView);
        shadowOf(Looper.getMainLooper()).idle();
        capture(taker("#secret"));
        finish();
        // Without a WebView the painter still runs, and it records the single root.
        assertEquals(1, listener.paintRects.size());
    }

    @Test
    public void selectorWithQuoteReachesItsElement() {
        // The selector contains a quote and a backslash. The shadow reads the script's quoted
        // string and undoes backslash escapes, so the element is found only if both characters
        // were escaped.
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
        // Option D is switched off before the looper runs, yet the EditText must still be black,
        // because the options are taken when the capture starts.
        taker.setOptionD(false);
        finish();

        assertEquals(Color.BLACK, listener.pixelAt(editText, 5, 5));
    }

    @Test
    public void optionADrawsWebViewThroughOverlay() {
        // There are no selectors, so this capture finishes without idling.
        final ScreenshotTaker taker = new ScreenshotTaker(new CaptureSettings(View.NO_ID, Collections.<String>emptySet()), listener);
        // With drawing turned off for the WebView, plain drawing leaves the background white where
        // the page would be.
        webView.setWillNotDraw(true);
        capture(taker);
        assertEquals(Color.WHITE, listener.pixelAt(webView, 30, 25));

        // With option A on, the overlay drawn at the WebView's rect brings the page's colours
        // back.
        taker.setOptionA(true);
        capture(taker);
        assertEquals(Color.RED, listener.pixelAt(webView, 30, 25));
        assertEquals(Color.BLUE, listener.pixelAt(webView, 100, 25));
    }
}
