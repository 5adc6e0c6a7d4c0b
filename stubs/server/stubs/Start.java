/*
 * Starts the app in its host, Robolectric, as Android would: the manifest's application and its
 * launcher activity, with the push server and site stand-ins running; then prints what the screen
 * shows. Run it with the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushServer push = new PushServer(app.getString(app.getResources().getIdentifier("fp_app_key", "string", app.getPackageName())),
                app.getString(app.getResources().getIdentifier("fp_secret_key", "string", app.getPackageName()))).start();
        SiteServer site = new SiteServer(new File("stubs/site")).start();
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            System.out.println(app.getClass().getName() + " started " + activity.getClass().getName() + ":");
            print(activity.getWindow().getDecorView(), "  ");
        } finally {
            push.stop();
            site.stop();
        }
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String shows = "";
        if (view instanceof TextView) {
            shows = " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int art = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            shows = art > 0 ? " @drawable/" + view.getResources().getResourceEntryName(art) : "";
        }
        if (!id.isEmpty() || !shows.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + shows);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
