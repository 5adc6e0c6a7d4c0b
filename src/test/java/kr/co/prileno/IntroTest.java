/*
 * Checks that tapping the Japanese button on Intro saves the choice in preferences, sets both the
 * activity's configuration locale and the JVM default to Locale.JAPAN, and starts MainActivity in
 * a fresh task.
 */
package kr.co.prileno;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.prileno.utils.CommonUtils;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void aLanguageButtonStoresTheChoiceAppliesItAndOpensTheMainScreen() {
        Intro intro = Robolectric.setupActivity(Intro.class);
        intro.findViewById(R.id.btn_jp).performClick();

        assertEquals("check", CommonUtils.getPref(intro, "languageCheck"));
        assertEquals("ja", CommonUtils.getPref(intro, "languageType"));
        assertEquals(Locale.JAPAN, intro.getResources().getConfiguration().locale);
        assertEquals(Locale.JAPAN, Locale.getDefault());

        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Together these flags make MainActivity start a new task that clears the existing one, so
        // Back does not return to Intro.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }
}
