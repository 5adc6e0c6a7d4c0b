/*
 * Checks which URL MainActivity's WebView loads: the "url" extra when the intent has one,
 * otherwise the start page.
 */
package kr.co.prileno;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the activity with the given intent, runs it through setup, and returns the last URL
     * the WebView's shadow recorded as loaded.
     */
    private static String loaded(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void showsTheLinkItWasGivenElseTheStartPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        assertEquals("http://global-app.travel.example/", loaded(intent));
        assertEquals("http://global-app.travel.example/event?id=3", loaded(intent.putExtra("url", "http://global-app.travel.example/event?id=3")));
    }
}
