/*
 * Tests the Setting screen against a local SiteServer, which serves files from a temporary folder,
 * and, for the push switches, a PushServer. open builds the activity with a "mode" extra and
 * drains the main looper so that setup work is done before any check. setUp makes AsyncTask work
 * run inline. The checks cover the title art for each mode, labels in the saved language, switch
 * preferences and their effect on the server's device record, the version labels, the market link
 * and the result code on leaving.
 */
package kr.co.prileno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.belnovex.android.Answers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import kr.co.prileno.utils.CommonUtils;
import stubs.PushServer;
import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Each test gets an empty root for SiteServer; tests write files such as inc/version.json into
     * it before they open the screen.
     */
    @Rule
    public TemporaryFolder siteFiles = new TemporaryFolder();

    private Application app;
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        site = new SiteServer(siteFiles.getRoot()).start();
        // the version fetch runs at once, so that the screen is complete after setup
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private ActivityController<Setting> open(String mode) {
        ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class,
                new Intent(app, Setting.class).putExtra("mode", mode)).setup();
        // Runs whatever setup posted to the main looper, so the screen is settled before a test
        // reads it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static String text(Setting setting, int id) {
        return ((TextView) setting.findViewById(id)).getText().toString();
    }

    @Test
    public void modeChoosesTheTitleArt() {
        Setting global = open("global").get();
        assertEquals(R.drawable.bg_global, shadowOf(((FrameLayout) global.findViewById(R.id.bgTitle)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.title_global2, shadowOf(((ImageView) global.findViewById(R.id.ivTitle)).getDrawable()).getCreatedFromResId());

        Setting travel = open("travel").get();
        assertEquals(R.drawable.bg_travel, shadowOf(((FrameLayout) travel.findViewById(R.id.bgTitle)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.title_travel2, shadowOf(((ImageView) travel.findViewById(R.id.ivTitle)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void labelsFollowTheSavedLanguageAndALanguageButtonSwitchesIt() {
        // Saved before open so that the screen starts in Japanese.
        CommonUtils.setPref(app, "languageType", "ja");
        ActivityController<Setting> controller = open("global");
        assertEquals("設定", text(controller.get(), R.id.tvSetting));

        // The click is expected to save "ko", relabel the screen in Korean and show the selected
        // image btn_ko_ov on the button.
        controller.get().findViewById(R.id.btnKo).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ko", CommonUtils.getPref(app, "languageType"));
        assertEquals("설정", text(controller.get(), R.id.tvSetting));
        assertEquals(R.drawable.btn_ko_ov, shadowOf(((ImageView) controller.get().findViewById(R.id.btnKo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void switchesStoreTheirStateAndQnaAndNoticeChangeTheDevice() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        PushServer push = new PushServer(app.getString(R.string.fp_app_key), app.getString(R.string.fp_secret_key)).start();
        try {
            // The device is registered first, with the app's keys, so that the switches' requests
            // reach a Device the server knows.
            Robolectric.buildService(IntentService.class).create().get().onNewToken("token-s");
            Answers.until(() -> push.deviceWithToken("token-s") != null);
            PushServer.Device device = push.deviceWithToken("token-s");
            // CommonUtils.idx is static and set directly. With "12" and mode "global", the test
            // expects identity "global-12" when Q&A is switched off and "global12" when it is
            // switched back on.
            CommonUtils.idx = "12";
            Setting setting = open("global").get();

            // The pref is checked only after the server shows the matching identity, since each
            // click's request is expected to finish after the click returns.
            setting.findViewById(R.id.swQa).performClick();
            Answers.until(() -> "global-12".equals(device.identity));
            assertEquals("N", CommonUtils.getPref(app, "globalqna"));
            setting.findViewById(R.id.swQa).performClick();
            Answers.until(() -> "global12".equals(device.identity));
            assertEquals("Y", CommonUtils.getPref(app, "globalqna"));

            // Two clicks leave swPersonal on again; the test then waits for the server's tags to
            // include globalnotice and expects the pref to read "Y".
            setting.findViewById(R.id.swPersonal).performClick();
            setting.findViewById(R.id.swPersonal).performClick();
            Answers.until(() -> device.tags.contains("globalnotice"));
            assertEquals("Y", CommonUtils.getPref(app, "globalnotice"));

            // swSound changes only the local pref; the identity stays "global12" from the last Q&A
            // click.
            setting.findViewById(R.id.swSound).performClick();
            assertEquals("N", CommonUtils.getPref(app, "Sound"));
            assertEquals("global12", device.identity);
        } finally {
            push.stop();
        }
        // A screen opened after the server has stopped shows swSound unchecked, so the switch
        // state is expected to be read back from the saved pref.
        assertEquals(false, ((Switch) open("global").get().findViewById(R.id.swSound)).isChecked());
    }

    @Test
    public void versionsComeFromTheSiteAndLabelsStayPlainWithoutIt() throws Exception {
        // With no inc/version.json on the site, both labels stay without a version in parentheses.
        Setting plain = open("global").get();
        assertEquals("Installed version", text(plain, R.id.tvInstalled));
        assertEquals("Latest version", text(plain, R.id.tvLastest));

        File version = new File(siteFiles.getRoot(), "inc/version.json");
        version.getParentFile().mkdirs();
        // Once the file exists, the installed label is expected to show 1.0.0 and the latest label
        // to show the file's android.versionName, 2.0.0.
        Files.write(version.toPath(), "{\"android\":{\"versionName\":\"2.0.0\"}}".getBytes(StandardCharsets.UTF_8));
        Setting fetched = open("global").get();
        assertEquals("Installed version(1.0.0)", text(fetched, R.id.tvInstalled));
        assertEquals("Latest version(2.0.0)", text(fetched, R.id.tvLastest));
    }

    @Test
    public void updateOpensTheMarket() {
        Setting setting = open("global").get();
        setting.findViewById(R.id.btnUpdate).performClick();
        Intent market = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI carries the app's package name as its id.
        assertEquals("market://details?id=kr.co.prileno", market.getDataString());
    }

    /**
     * Both the menu button and Back are expected to finish the screen with result -1, which is
     * Activity.RESULT_OK.
     */
    @Test
    public void menuAndBackFinishWithResultMinusOne() {
        Setting menu = open("global").get();
        menu.findViewById(R.id.btnMenu).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(-1, shadowOf(menu).getResultCode());

        Setting back = open("global").get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(-1, shadowOf(back).getResultCode());
    }
}
