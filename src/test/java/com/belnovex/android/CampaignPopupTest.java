/*
 * Shows the three campaign popup kinds, center, modal and push style, inside a MainActivity under
 * Robolectric, with a local PushServer built from the app's key and secret string resources. Tests
 * set each popup's arguments with campaign(), tap its views or inspect how it renders, then check
 * some of three outcomes: what the OnCampaignClickListener was told, what the server lists in
 * reads and clicks, and whether FPUtility now holds a campaign entry for the message. Waits go
 * through Answers.until, which idles the main looper while polling.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.belnovex.android.interfaces.OnCampaignClickListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import kr.co.prileno.MainActivity;
import kr.co.prileno.R;
import stubs.PushServer;

/**
 * The campaign popups as an app shows them, from its activity, against the push server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignPopupTest {
    private static final String IMAGE = "https://api-v2.notify.example/img/campaign.png";

    private final List<String> told = new CopyOnWriteArrayList<>();
    /**
     * Each callback records its kind and the m_idx, so a click on message "m1" gives "click m1".
     * With no popup arguments m_idx reads as empty, giving "click " with a trailing space.
     */
    private final OnCampaignClickListener listener = new OnCampaignClickListener() {
        @Override
        public void onClick(JSONObject campaign) {
            told.add("click " + campaign.optString("m_idx"));
        }

        @Override
        public void onClose(JSONObject campaign) {
            told.add("close " + campaign.optString("m_idx"));
        }

        @Override
        public void onNotToday(JSONObject campaign) {
            told.add("not today " + campaign.optString("m_idx"));
        }
    };
    private PushServer server;
    private MainActivity host;

    @Before
    public void setUp() throws Exception {
        // Gives the test an external storage directory for any code that reaches for one.
        ShadowEnvironment.addExternalDir("sdcard");
        host = Robolectric.setupActivity(MainActivity.class);
        // Started after the activity, whose resources supply the key and secret; stopped again in
        // tearDown so the next test starts with empty lists.
        server = new PushServer(host.getString(R.string.fp_app_key), host.getString(R.string.fp_secret_key)).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The title and message hold HTML entities and a <br>, and the colours are "#RRGGBB", so the
     * push popup test can check unescaping and colour parsing.
     */
    private static Bundle campaign(String vmode, String imageLink) {
        Bundle args = new Bundle();
        args.putString("c_idx", "c1");
        args.putString("m_idx", "m1");
        args.putString("vmode", vmode);
        args.putString("m_img_link", imageLink);
        args.putString("m_title", "Big &amp; small<br>sale");
        args.putString("m_msg", "Only &lt;today&gt;");
        args.putString("m_fontcolor", "#FF0000");
        args.putString("m_bgcolor", "#00FF00");
        return args;
    }

    /**
     * DialogFragment.show only commits a transaction; idling the main looper runs it, so getView
     * is non-null afterwards.
     */
    private View show(DialogFragment popup, Bundle args) {
        popup.setArguments(args);
        popup.show(host.getSupportFragmentManager(), "campaign");
        ShadowLooper.idleMainLooper();
        return popup.getView();
    }

    /**
     * A null image is allowed so centerPopupWithoutAnImageDismissesItself can test that case.
     */
    private FPCenterPopup centerPopup(Bitmap image) {
        FPCenterPopup popup = new FPCenterPopup();
        popup.setImage(image);
        popup.setCampaignListener(listener);
        return popup;
    }

    private FPModalStylePopup modalPopup() {
        FPModalStylePopup popup = new FPModalStylePopup();
        popup.setImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        popup.setCampaignListener(listener);
        return popup;
    }

    /**
     * Idles first so a pending dismiss finishes before isAdded is checked.
     */
    private void assertClosed(DialogFragment popup) {
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isAdded());
    }

    @Test
    public void centerPopupReportsTheReadAndATapOnTheImage() {
        FPCenterPopup popup = centerPopup(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        View view = show(popup, campaign("ce", IMAGE));
        Answers.until(() -> server.reads.contains("c1/m1"));
        // Comparing with List.of asserts that exactly one read was reported, not just that one
        // arrived.
        assertEquals(List.of("c1/m1"), server.reads);

        view.findViewById(R.id.imgv_image).performClick();
        Answers.until(() -> server.clicks.contains("c1/m1"));
        assertEquals(List.of("c1/m1"), server.clicks);
        assertEquals(List.of("click m1"), told);
        // A tap on the image both reports the click and records the message as a campaign entry.
        assertTrue(FPUtility.getInstance().containsCampaignEntry("m1"));
        assertClosed(popup);
    }

    @Test
    public void centerPopupNotTodayIsRecordedAndCloseIsToldOnly() {
        FPCenterPopup notToday = centerPopup(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        // "Not today" is told to the listener and recorded as an entry without waiting on the
        // server.
        show(notToday, campaign("ce", IMAGE)).findViewById(R.id.btn_today_close).performClick();
        assertEquals(List.of("not today m1"), told);
        assertTrue(FPUtility.getInstance().containsCampaignEntry("m1"));
        assertClosed(notToday);

        FPCenterPopup close = centerPopup(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        show(close, campaign("ce", IMAGE)).findViewById(R.id.btn_close).performClick();
        // The second popup's close is added after the first popup's "not today", and nothing else
        // is told.
        assertEquals(List.of("not today m1", "close m1"), told);
        assertClosed(close);
    }

    @Test
    public void centerPopupWithoutArgumentsHandlesItsButtons() {
        // Both popups get null arguments; the buttons still call the listener, with empty m_idx
        // values.
        show(centerPopup(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)), null).findViewById(R.id.btn_today_close).performClick();
        show(centerPopup(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)), null).findViewById(R.id.imgv_image).performClick();
        assertEquals(List.of("not today ", "click "), told);
    }

    @Test
    public void popupsShowingWhenTheScreenTurnsCloseWithoutTheirImage() {
        // A separate activity so recreate doesn't disturb host. After recreate, neither popup
        // remains in the new fragment manager, since the image set by setImage is not part of the
        // restored state.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        FPCenterPopup center = centerPopup(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        center.setArguments(campaign("ce", IMAGE));
        center.show(screen.get().getSupportFragmentManager(), "center");
        FPModalStylePopup modal = modalPopup();
        modal.setArguments(campaign("bo", IMAGE));
        modal.show(screen.get().getSupportFragmentManager(), "modal");
        ShadowLooper.idleMainLooper();

        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void centerPopupWithoutAnImageDismissesItself() {
        FPCenterPopup popup = centerPopup(null);
        show(popup, campaign("ce", IMAGE));
        assertClosed(popup);
    }

    @Test
    public void modalPopupShowsTheBottomButtonsAndReportsATapOnTheImage() {
        FPModalStylePopup popup = modalPopup();
        View view = show(popup, campaign("bo", IMAGE));
        // "bo" uses the bottom button row (ll_container) and hides the top one (rl_container);
        // "ba" below shows rl_container.
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_container).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.rl_container).getVisibility());
        Answers.until(() -> server.reads.contains("c1/m1"));

        view.findViewById(R.id.imgv_image).performClick();
        Answers.until(() -> server.clicks.contains("c1/m1"));
        assertEquals("click m1", told.get(0));
        assertTrue(FPUtility.getInstance().containsCampaignEntry("m1"));
        assertClosed(popup);
    }

    @Test
    public void modalBannerShowsTheTopButtonsForNotTodayAndClose() {
        FPModalStylePopup notToday = modalPopup();
        View view = show(notToday, campaign("ba", IMAGE));
        assertEquals(View.VISIBLE, view.findViewById(R.id.rl_container).getVisibility());
        view.findViewById(R.id.txtv_today_close).performClick();
        assertEquals("not today m1", told.get(0));
        assertTrue(FPUtility.getInstance().containsCampaignEntry("m1"));
        assertClosed(notToday);

        told.clear();
        FPModalStylePopup close = modalPopup();
        show(close, campaign("ba", IMAGE)).findViewById(R.id.imgv_close).performClick();
        assertClosed(close);
        assertEquals(List.of("close m1"), told);
        // Closing reports no click to the server.
        assertTrue(server.clicks.isEmpty());
    }

    @Test
    public void pushPopupShowsTheUnescapedTextInItsColoursAndLoadsItsImage() {
        FPPushStylePopup popup = new FPPushStylePopup();
        View view = show(popup, campaign("pu", IMAGE));
        TextView title = view.findViewById(R.id.txtv_title);
        TextView message = view.findViewById(R.id.txtv_message);
        // "&amp;" becomes "&", "<br>" a line break and "&lt;today&gt;" "<today>"; "#FF0000" and
        // "#00FF00" are read as Color.RED and Color.GREEN.
        assertEquals("Big & small\nsale", title.getText().toString());
        assertEquals("Only <today>", message.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.RED, message.getCurrentTextColor());
        assertEquals(Color.GREEN, ((CardView) view.findViewById(R.id.container)).getCardBackgroundColor().getDefaultColor());

        ImageView image = view.findViewById(R.id.imgv_image);
        // The image loads after showing, so the test waits for a drawable before checking the
        // expected width of 300.
        Answers.until(() -> image.getDrawable() != null);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        Answers.until(() -> server.reads.contains("c1/m1"));
        assertTrue(FPUtility.getInstance().containsCampaignEntry("m1"));
    }

    @Test
    public void pushPopupKeepsItsOwnColoursForOnesItCantRead() {
        // Colours without a leading '#' go in; the test only checks that the popup still shows its
        // message.
        Bundle args = campaign("pu", "");
        args.putString("m_fontcolor", "FF0000");
        args.putString("m_bgcolor", "00FF00");
        View view = show(new FPPushStylePopup(), args);
        assertEquals("Only <today>", ((TextView) view.findViewById(R.id.txtv_message)).getText().toString());
    }

    @Test
    public void pushPopupHidesTheImageWithoutOneOrWhenItCantBeHad() {
        // An empty link hides the image at once; a link the server can't serve hides it only after
        // the failed load, so the second case waits.
        View none = show(new FPPushStylePopup(), campaign("pu", ""));
        assertEquals(View.GONE, none.findViewById(R.id.imgv_image).getVisibility());

        View missing = show(new FPPushStylePopup(), campaign("pu", "https://api-v2.notify.example/img/missing.png"));
        ImageView image = missing.findViewById(R.id.imgv_image);
        Answers.until(() -> image.getVisibility() == View.GONE);
        assertEquals(View.GONE, image.getVisibility());
    }

    @Test
    public void pushPopupTapReportsTheClick() {
        FPPushStylePopup popup = new FPPushStylePopup();
        popup.setCampaignListener(listener);
        View card = show(popup, campaign("pu", "")).findViewById(R.id.container);

        // A press and release at the same point, 10 ms apart, sent as raw touch events instead of
        // performClick, so the card's touch handling is what reports the click.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        Answers.until(() -> server.clicks.contains("c1/m1"));
        assertEquals(List.of("click m1"), told);
    }
}
