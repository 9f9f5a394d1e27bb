/*
 * Final step of a masked capture: takes a canvas on a fresh bitmap copy, paints the mask
 * rectangles onto it, then reports success.
 */
package com.lanviza.screenshot;

import android.graphics.Canvas;

class CanvasDrawRunnable implements Runnable {

    final MutationPollRunnable poll;

    CanvasDrawRunnable(MutationPollRunnable poll) {
        this.poll = poll;
    }

    @Override
    public void run() {
        Canvas canvas = poll.callback.reader.masker.output.getCanvas();
        this.poll.callback.drawer.draw(canvas, null);
        this.poll.callback.reader.masker.output.onSuccess();
    }
}
