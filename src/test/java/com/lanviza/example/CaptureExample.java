/*
 * Shows a full capture under Robolectric with native graphics. It builds an activity holding text,
 * a password field, a green secure view and a WebView whose shadow page has a red and a blue
 * element. It then captures the decor view with one element hidden and several options on, and
 * writes the result to a PNG. Because a capture with selectors finishes asynchronously, the
 * listener does the writing and the main looper is advanced after capture so that it runs.
 */
package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.screenshot.CaptureSettings;
import com.lanviza.screenshot.ScreenshotListener;
import com.lanviza.screenshot.ScreenshotTaker;
import com.lanviza.stubs.ShadowPageWebView;
import com.lanviza.utils.ScrollViewState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The app's part under Robolectric: captures an activity, hiding one WebView page element, into
 * target/screenshot.png. Run: mvn -B test -Dtest=CaptureExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureExample {
    /**
     * Shared by the secure view and CaptureSettings so that the two match; any id other than
     * View.NO_ID would work.
     */
    private static final int SECURE_ID = 1;

    @Test
    public void capture() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        final TextView text = new TextView(activity);
        text.setText("Hello");
        layout.addView(text);
        final EditText edit = new EditText(activity);
        edit.setText("password");
        layout.addView(edit);
        final View secure = new View(activity);
        secure.setId(SECURE_ID);
        secure.setBackgroundColor(Color.GREEN);
        // Gives the secure view a fixed 120 x 40 area, which option B blacks out.
        layout.addView(secure, new LinearLayout.LayoutParams(120, 40));
        final WebView webView = new WebView(activity);
        layout.addView(webView, new LinearLayout.LayoutParams(300, 120));
        // Shadow.extract returns the ShadowPageWebView that stands behind this WebView. It draws
        // its elements at their CSS rects and answers selector queries. Only #card-number is
        // hidden later, so .banner should stay blue.
        final ShadowPageWebView page = Shadow.extract(webView);
        page.addElement("#card-number", new RectF(10, 10, 150, 50), Color.RED);
        page.addElement(".banner", new RectF(10, 60, 290, 110), Color.BLUE);
        activity.setContentView(layout);
        // Idling the looper runs the pending layout, so the views have sizes and screen positions
        // before the capture reads them.
        shadowOf(Looper.getMainLooper()).idle();

        // There is one selector; per WebViewMaskingTest, an empty selector or one that matches
        // nothing ends with no screenshot.
        final Set<String> hidden = Collections.singleton("#card-number");
        final ScreenshotTaker taker = new ScreenshotTaker(new CaptureSettings(SECURE_ID, hidden), new ScreenshotListener() {
            @Override
            public void onScreenshot(Bitmap bitmap, ScrollViewState scrollViewState, Set<List<Float>> encryptedRects, List<List<Float>> paintRects) {
                // A null bitmap means no screenshot was taken, for instance when the page changed
                // during the capture.
                if (bitmap == null) {
                    System.out.println("No screenshot");
                    return;
                }
                // The path is relative to the working directory; an IOException is rethrown
                // unchecked so that the test fails.
                final File file = new File("target/screenshot.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The quality setting of 100 is ignored for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                System.out.println("Wrote " + file + "; painted roots " + paintRects + "; secure views " + encryptedRects
                        + "; scroll view " + (scrollViewState == null ? "none" : scrollViewState.rect + " at " + scrollViewState.scrollY));
            }

            @Override
            public void onCaptured(Bitmap bitmap, long elapsedMillis) {
            }
        });
        // Per PaintCallback, option B blacks out the secure view and option D blacks out the
        // EditText. E and F are set along with them; ScreenshotTakerTest sees encrypted rects and
        // scroll state only with a similar set of options on.
        taker.setOptionB(true);
        taker.setOptionD(true);
        taker.setOptionE(true);
        taker.setOptionF(true);
        // Only the activity's decor view is captured, so paintRects should hold a single rect.
        taker.capture(new View[]{activity.getWindow().getDecorView()});
        // A second of looper time lets the posted WebView replies and the masking finish, and
        // onScreenshot runs then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
