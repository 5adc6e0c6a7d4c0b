/*
 * Unit tests for FPUtility helpers under Robolectric: the numeric country code taken from the
 * default locale, the device file on external storage, the character filter on input, and the
 * result when public-key encryption fails.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FPUtilityTest {

    @Test
    public void countryCodeIsTheNumericCodeOfTheLocalesCountry() {
        // The country of Locale.KOREA is KR, whose ISO 3166 numeric code is 410.
        Locale.setDefault(Locale.KOREA);
        assertEquals(410, FPUtility.initInstance(RuntimeEnvironment.getApplication()).getCountryCode());
    }

    @Test
    public void sharedDeviceFileIsWrittenReadBackAndDeletedWithStorageAccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An external directory and the storage permission are set up first, because the test
        // needs them for writeXmlNode to reach the file.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        FPUtility utility = FPUtility.initInstance(app);
        FPConstants names = FPConstants.getInstance();
        // xmlFilePath is a private static field, read by reflection so the test can truncate the
        // file directly; path.get(null) works only because the field is static.
        Field path = FPUtility.class.getDeclaredField("xmlFilePath");
        path.setAccessible(true);

        utility.writeXmlNode("key-1", "7", "token-a");
        assertEquals("7", utility.getFileValue("key-1", names.xmlIdx(), 4));
        assertEquals("key-1", utility.getFileValue("key-1", names.xmlApp(), 3));
        assertEquals(app.getPackageName(), utility.getFileValue("key-1", names.xmlPackage(), 2));

        // After deleteXmlNode, a lookup for the same key is expected to give "" rather than null.
        utility.deleteXmlNode("key-1");
        assertEquals("", utility.getFileValue("key-1", names.xmlIdx(), 4));

        // an empty file, as a failed write leaves it, is written anew
        new FileOutputStream((String) path.get(null)).close();
        utility.writeXmlNode("key-1", "8", "token-b");
        assertEquals("8", utility.getFileValue("key-1", names.xmlIdx(), 4));
    }

    @Test
    public void isSafeInputRefusesTheListedCharacters() {
        FPUtility utility = FPUtility.initInstance(RuntimeEnvironment.getApplication());
        // Letters and spaces pass, while a semicolon, parentheses, a plus sign or comment markers
        // each make the input refused.
        assertTrue(utility.isSafeInput("hello world"));
        assertFalse(utility.isSafeInput("a;b"));
        assertFalse(utility.isSafeInput("f(x)"));
        assertFalse(utility.isSafeInput("1+1"));
        assertFalse(utility.isSafeInput("/* note */"));
    }

    @Test
    public void aPublicKeyThatCantEncryptSendsNoPlainText() {
        FPUtility utility = FPUtility.initInstance(RuntimeEnvironment.getApplication());
        // The test expects an empty string, and not the input passed through unencrypted, when
        // encryption with this key fails.
        assertEquals("", utility.encryptWithPublicKey("bm90IGEga2V5", "7|202612130000"));
    }
}
