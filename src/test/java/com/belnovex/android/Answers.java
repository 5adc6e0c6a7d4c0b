/*
 * Lets a test wait for asynchronous listener calls under Robolectric. The listener records its
 * latest outcome as "complete <code>" or "error <code>", and until keeps idling the main looper,
 * where NetworkUtility posts answers, until a condition holds or ten seconds pass.
 */
package com.belnovex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Test helper: records what a listener was told, and runs the main looper until something holds.
 */
public class Answers implements NetworkUtility.ObjectListener {
    public volatile String said;
    public volatile JSONObject content;

    @Override
    public void onComplete(String code, String message, JSONObject content) {
        // content is set before said, so a caller that sees said from onComplete also sees
        // content.
        this.content = content;
        said = "complete " + code;
    }

    @Override
    public void onError(String code, String message) {
        said = "error " + code;
    }

    /**
     * Returns null if nothing was said within ten seconds.
     */
    public String await() {
        until(() -> said != null);
        return said;
    }

    /**
     * A timeout doesn't fail by itself; the caller's next assertion does.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the main looper got after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
