package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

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
        Locale.setDefault(Locale.KOREA);
        assertEquals(410, FPUtility.initInstance(RuntimeEnvironment.getApplication()).getCountryCode());
    }

    @Test
    public void sharedDeviceFileIsWrittenReadBackAndDeletedWithStorageAccess() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        FPUtility utility = FPUtility.initInstance(app);
        FPConstants names = FPConstants.getInstance();

        utility.writeXmlNode("key-1", "7", "token-a");
        assertEquals("7", utility.getFileValue("key-1", names.xix(), 4));
        assertEquals("key-1", utility.getFileValue("key-1", names.xak(), 3));
        assertEquals(app.getPackageName(), utility.getFileValue("key-1", names.xpkg(), 2));

        utility.deleteXmlNode("key-1");
        assertEquals("", utility.getFileValue("key-1", names.xix(), 4));
    }
}
