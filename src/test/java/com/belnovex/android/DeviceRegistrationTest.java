/*
 * Tests, under Robolectric, that device registration and the manager's calls against a local
 * PushServer give the expected answer texts and leave matching records on both sides: the server's
 * Device entries and the values FPUtility stores on the device. setUp starts a new server with the
 * same key and secret the manager is given, so requests pass its key check, and tearDown stops it
 * after each test. Each test gets its own server, so its device idx numbering starts again at "1".
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    /**
     * This pair is the only one the server accepts; a request carrying any other key or secret
     * gets 401, as aWrongSecretIsRefusedByTheServer checks.
     */
    static final String KEY = "key-1";
    static final String SECRET = "secret-1";

    private PushServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new PushServer(KEY, SECRET).start();
        context = RuntimeEnvironment.getApplication();
        // a device has a primary external storage; Robolectric's must be added
        ShadowEnvironment.addExternalDir("sdcard");
        // Set again before every test because aWrongSecretIsRefusedByTheServer replaces the secret
        // through the same static setter.
        BelnoVexManager.setAppKey(KEY);
        BelnoVexManager.setAppSecret(SECRET);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs one registration and blocks in Answers.await until its result text arrives, such as
     * "complete 200" or "error 504".
     */
    private String register(String token) {
        Answers answers = new Answers();
        new FPDeviceRegistration(context).register(KEY, SECRET, token, answers);
        return answers.await();
    }

    @Test
    public void registersANewDeviceAndStoresWhatTheServerGave() {
        assertEquals("complete 200", register("token-a"));

        // The server's record is found by its current token; the idx the device stored must be the
        // one the server handed out.
        PushServer.Device device = server.deviceWithToken("token-a");
        FPUtility utility = FPUtility.initInstance(context);
        assertEquals(device.idx, utility.getTokenIdx());
        assertEquals("token-a", utility.getStoredToken());
        assertEquals(KEY, utility.getAppKey());
    }

    @Test
    public void theSameTokenAgainIsAlreadyRegistered() {
        register("token-a");
        // A second registration of the same token is expected to end with the server's 504 answer
        // and to add no second Device.
        assertEquals("error 504", register("token-a"));
        assertEquals(1, server.devices().size());
    }

    @Test
    public void aNewTokenChangesTheKnownDevice() {
        register("token-a");
        String idx = FPUtility.initInstance(context).getTokenIdx();

        // The stored idx stays the same, and the server's existing Device is expected to carry
        // token-b instead of a new entry being made.
        assertEquals("complete 200", register("token-b"));
        assertEquals(1, server.devices().size());
        assertEquals("token-b", server.devices().get(idx).token);
    }

    @Test
    public void aDeviceTheServerNoLongerKnowsIsRegisteredAnew() {
        register("token-a");
        String idx = FPUtility.initInstance(context).getTokenIdx();
        // After the clear, the device holds an idx the server no longer knows. Registration is
        // still expected to finish with 200 under a new idx, which the device then stores: the
        // first run gets "1" and the new record "2".
        server.devices().clear();

        assertEquals("complete 200", register("token-b"));
        PushServer.Device device = server.deviceWithToken("token-b");
        assertNotEquals(idx, device.idx);
        assertEquals(device.idx, FPUtility.initInstance(context).getTokenIdx());
    }

    @Test
    public void anEmptyTokenOrKeyIsRefusedWithoutARequest() {
        // said is read at once, without await, so each refusal is expected to arrive
        // synchronously; the empty device list afterwards shows that no request reached the
        // server.
        Answers answers = new Answers();
        new FPDeviceRegistration(context).register(KEY, SECRET, "", answers);
        assertEquals("error 901", answers.said);
        new FPDeviceRegistration(context).register("", SECRET, "token-a", answers);
        assertEquals("error 904", answers.said);
        new FPDeviceRegistration(context).register(KEY, "", "token-a", answers);
        assertEquals("error 903", answers.said);
        assertTrue(server.devices().isEmpty());
    }

    @Test
    public void managerCallsChangeTheServersRecord() {
        register("token-a");
        PushServer.Device device = server.deviceWithToken("token-a");
        BelnoVexManager manager = BelnoVexManager.getInstance(context);

        // Each manager call gets its own Answers and is awaited before the server's Device is
        // checked.
        Answers identity = new Answers();
        manager.setIdentity("global12", identity);
        assertEquals("complete 200", identity.await());
        assertEquals("global12", device.identity);
        assertEquals("global12", FPUtility.initInstance(context).getIdentity());

        Answers tag = new Answers();
        manager.setTag("globalnotice", tag);
        tag.await();
        assertTrue(device.tags.contains("globalnotice"));
        Answers removed = new Answers();
        manager.removeTag("globalnotice", removed);
        removed.await();
        assertFalse(device.tags.contains("globalnotice"));

        Answers push = new Answers();
        manager.setPushEnable(false, push);
        push.await();
        assertFalse(device.push);
        assertFalse(FPUtility.initInstance(context).isPushEnabled());
    }

    @Test
    public void aWrongSecretIsRefusedByTheServer() {
        register("token-a");
        // Only the secret changes after registration, so the device is known, but the
        // getDeviceInfo request fails the key check and comes back as 401.
        BelnoVexManager.setAppSecret("wrong");
        Answers info = new Answers();
        BelnoVexManager.getInstance(context).getDeviceInfo(info);
        assertEquals("error 401", info.await());
    }
}
