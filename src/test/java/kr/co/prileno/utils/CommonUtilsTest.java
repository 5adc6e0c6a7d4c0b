/*
 * Tests CommonUtils: isEmpty on blank and "null" text, string preferences, getStringFromUrl
 * against a local SiteServer, and dismissing the notice dialog.
 */
package kr.co.prileno.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void isEmptyTreatsBlankAndNullTextAsEmpty() {
        assertTrue(CommonUtils.isEmpty(null));
        assertTrue(CommonUtils.isEmpty(""));
        assertTrue(CommonUtils.isEmpty(" "));
        assertTrue(CommonUtils.isEmpty("null"));
        // Spaced-out "null" is expected to count as empty too, so spaces anywhere are ignored, not
        // only at the ends.
        assertTrue(CommonUtils.isEmpty(" n u l l "));
        assertFalse(CommonUtils.isEmpty("a"));
    }

    @Test
    public void prefsGiveEmptyForMissingKeyAndReturnWhatWasSet() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A key that was never set is expected to read as "", not null.
        assertEquals("", CommonUtils.getPref(context, "Sound"));
        CommonUtils.setPref(context, "Sound", "N");
        assertEquals("N", CommonUtils.getPref(context, "Sound"));
    }

    @Test
    public void getStringFromUrlReadsTheBodyAndGivesNullForAMissingFile() throws Exception {
        File root = Files.createTempDirectory("site").toFile();
        Files.write(new File(root, "a.txt").toPath(), "line one\nline two\n".getBytes(StandardCharsets.UTF_8));
        SiteServer site = new SiteServer(root).start();
        try {
            // The two lines come back joined with no separator, so line breaks are dropped when
            // the body is read.
            assertEquals("line oneline two", CommonUtils.getStringFromUrl("http://global-app.travel.example/a.txt"));
            // A file the site lacks is expected to give null rather than an empty string.
            assertNull(CommonUtils.getStringFromUrl("http://global-app.travel.example/missing.txt"));
        } finally {
            site.stop();
        }
    }

    @Test
    public void notifyDialogShowsTheMessageAndItsButtonDismissesIt() {
        Activity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // With null as the last argument, the dialog is still expected to show the message and to
        // close on its positive button.
        CommonUtils.notify_dialog(activity, "hello", null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("hello", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog's button click posts the dismissal to the main looper, so the looper must be
        // idled before isShowing turns false.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
