/*
 * Checks two paths. When ExternalScreenshotProvider's Runnable succeeds, its bitmap arrives
 * through onCaptured together with the elapsed time. When the Runnable throws, the fallback
 * ScreenshotTaker draws the views and reports through onScreenshot.
 */
package com.lanviza.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalScreenshotProviderTest {
    private final RecordingListener listener = new RecordingListener();
    /**
     * The provider and the fallback share one RecordingListener, so calls counts answers from
     * either path.
     */
    private final ScreenshotTaker fallback = new ScreenshotTaker(new CaptureSettings(View.NO_ID, Collections.<String>emptySet()), listener);
    private ExternalScreenshotProvider provider;

    @Test
    public void providerAnswersWithBitmapAndElapsedTime() {
        final Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The Runnable reads the provider field at run time and answers synchronously, so the
        // result is in before capture returns.
        provider = new ExternalScreenshotProvider(new Runnable() {
            @Override
            public void run() {
                provider.onCaptured(bitmap);
            }
        }, fallback, listener);

        provider.capture(new View[0]);

        assertEquals(1, listener.calls);
        assertSame(bitmap, listener.bitmap);
        assertTrue(listener.elapsedMillis >= 0 && listener.elapsedMillis < 10000);
    }

    @Test
    public void throwingProviderHandsOverToFallback() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider = new ExternalScreenshotProvider(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("no screen capture");
            }
        }, fallback, listener);

        provider.capture(new View[]{activity.getWindow().getDecorView()});

        assertEquals(1, listener.calls);
        assertEquals(activity.getWindow().getDecorView().getWidth(), listener.bitmap.getWidth());
        // elapsedMillis keeps its initial -1, which shows that the answer came through
        // onScreenshot and not through onCaptured.
        assertEquals(-1, listener.elapsedMillis);
    }
}
