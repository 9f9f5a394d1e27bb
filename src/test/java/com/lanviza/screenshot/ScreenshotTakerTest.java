/*
 * Exercises ScreenshotTaker over two windows: an activity with coloured strips, a secure view, an
 * EditText and a ScrollView, and a dialog showing a blue square. The tests check the bitmap's size
 * and config, that each root is drawn at its place with later roots on top, that having no shown
 * root still gives a report with nothing in it, and how options change both the pixels and the
 * metadata. With no selectors, these captures finish before capture returns, so the looper is not
 * idled afterwards.
 */
package com.lanviza.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanviza.utils.ViewUtils;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTakerTest {
    private static final int SECURE_ID = 7;

    private Activity activity;
    private LinearLayout content;
    private View red;
    private View secure;
    private View editText;
    private ScrollView scrollView;
    private Dialog dialog;
    private View blue;
    private final RecordingListener listener = new RecordingListener();
    private final ScreenshotTaker taker = new ScreenshotTaker(new CaptureSettings(SECURE_ID, Collections.<String>emptySet()), listener);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 120, 0, 0);
        red = add(new View(activity), 50, Color.RED);
        secure = add(new View(activity), 40, Color.GREEN);
        secure.setId(SECURE_ID);
        editText = add(new EditText(activity), 80, Color.YELLOW);
        // The ScrollView is 100 px high with a 400 px child, so it can scroll, and a later
        // scrollTo(0, 30) stays in range.
        scrollView = add(new ScrollView(activity), 100, Color.WHITE);
        final View page = new View(activity);
        page.setMinimumHeight(400);
        scrollView.addView(page);
        activity.setContentView(content);
        dialog = new Dialog(activity);
        blue = new View(activity);
        blue.setBackgroundColor(Color.BLUE);
        // Gives the dialog a fixed 80 x 80 blue area to sample.
        dialog.setContentView(blue, new ViewGroup.LayoutParams(80, 80));
        dialog.show();
        // Idling runs the layout and the dialog's show, so both windows have positions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T add(T view, int height, int color) {
        view.setBackgroundColor(color);
        content.addView(view, new LinearLayout.LayoutParams(100, height));
        return view;
    }

    private View activityRoot() {
        return activity.getWindow().getDecorView();
    }

    private View dialogRoot() {
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void captureDrawsEachRootAtItsPlace() {
        taker.capture(new View[]{activityRoot(), dialogRoot()});

        assertEquals(1, listener.calls);
        assertEquals(Bitmap.Config.ARGB_8888, listener.bitmap.getConfig());
        // In this capture the bitmap has the size of the activity's decor view.
        assertEquals(activityRoot().getWidth(), listener.bitmap.getWidth());
        assertEquals(activityRoot().getHeight(), listener.bitmap.getHeight());
        assertEquals(Color.RED, listener.pixelAt(red, 5, 5));
        assertEquals(Color.BLUE, listener.pixelAt(blue, 5, 5));
        // paintRects follows drawing order, with one rect per root.
        assertEquals(Arrays.asList(ViewUtils.getRectOnScreen(activityRoot()), ViewUtils.getRectOnScreen(dialogRoot())),
                listener.paintRects);
    }

    @Test
    public void rootsAreDrawnInAscendingZ() {
        // Roots given dialog first still end with the dialog on top and its rect second, and the
        // caller's array is not reordered.
        final View[] roots = {dialogRoot(), activityRoot()};

        taker.capture(roots);

        assertEquals(Color.BLUE, listener.pixelAt(blue, 5, 5));
        assertEquals(ViewUtils.getRectOnScreen(dialogRoot()), listener.paintRects.get(1));
        assertArrayEquals(new View[]{dialogRoot(), activityRoot()}, roots);
    }

    @Test
    public void noShownRootGivesNoScreenshot() {
        dialog.hide();
        // An empty array, null, and an array holding only the hidden dialog each produce one
        // report with null arguments.
        for (View[] roots : Arrays.asList(new View[0], null, new View[]{dialogRoot()})) {
            taker.capture(roots);
            assertNull(listener.bitmap);
            assertNull(listener.paintRects);
        }
        assertEquals(3, listener.calls);
    }

    @Test
    public void optionsChangeWhatIsDrawnAndReported() {
        // The scroll, the dim flag and a 0.5 dim amount are set first, and they leave no trace
        // while the options are off.
        scrollView.scrollTo(0, 30);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.5f);
        final View[] roots = {activityRoot(), dialogRoot()};
        taker.capture(roots);

        assertNull(listener.scrollViewState);
        assertNull(listener.encryptedRects);
        assertEquals(Color.GREEN, listener.pixelAt(secure, 5, 5));
        assertEquals(Color.YELLOW, listener.pixelAt(editText, 5, 5));
        assertEquals(Color.RED, listener.pixelAt(red, 5, 5));

        // Per PaintCallback, B covers the secure view, C dims below dimming windows and D covers
        // EditTexts.
        taker.setOptionB(true);
        taker.setOptionC(true);
        taker.setOptionD(true);
        taker.setOptionE(true);
        taker.setOptionF(true);
        taker.capture(roots);

        // The secure rect comes back unchanged because the secure view lies wholly inside the
        // bitmap, so clipping has no effect.
        assertEquals(Collections.singleton(ViewUtils.getRectOnScreen(secure)), listener.encryptedRects);
        // scrollY 30 comes from the earlier scrollTo; the ScrollView is the first scrollable view
        // in the tree.
        assertEquals(30, listener.scrollViewState.scrollY);
        assertEquals(ViewUtils.getRectOnScreen(scrollView), listener.scrollViewState.rect);
        assertEquals(Color.BLACK, listener.pixelAt(secure, 5, 5));
        assertEquals(Color.BLACK, listener.pixelAt(editText, 5, 5));
        // The dim uses alpha round(0.5 * 255) = 128 black over red, which leaves 127 of red's 255.
        assertEquals(Color.rgb(127, 0, 0), listener.pixelAt(red, 5, 5));
        // The dialog is drawn after its own dim, so its blue stays pure.
        assertEquals(Color.BLUE, listener.pixelAt(blue, 5, 5));
    }
}
