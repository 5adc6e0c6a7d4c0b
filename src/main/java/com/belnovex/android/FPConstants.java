package com.belnovex.android;

/**
 * Names the SDK uses: the preference file and its keys, the request parameters, the node names of
 * the shared device file, the push server's URLs and the JCA algorithms. The legacyPref keys are
 * the older names in the default preference file, which migrateLegacyPrefs moves to the current
 * ones.
 */
public class FPConstants {

	/**
	 * When true, the shared device file on external storage is part of registration; it is read and
	 * written only where storage access is granted.
	 */
	public static boolean fileAccessEnabled = true;

	/**
	 * Every server URL is this base with a page name appended directly, so the trailing slash must
	 * stay. For example, setTagUrl is restUrl + "setTag.jsp".
	 */
	static final String restUrl = "https://api-v2.notify.example/rest/v3/";

	private static FPConstants instance;

	/**
	 * The instance is made lazily on first use. Every name below comes from a method, not a field.
	 */
	protected static FPConstants getInstance() {
		if(instance == null) {
			instance = new FPConstants();
		}
		return instance;
	}

	// preference file
	protected String prefsName() { return "belnovex_prefs"; }

	// preference keys
	protected String prefAppKey() { return "ak"; }
	/**
	 * These strings are the keys values are saved under. Changing one leaves data saved under the
	 * old key unread. prefLastCheckTime, prefCampaignEntries and prefPublicKey have no older name
	 * below.
	 */
	protected String prefAutoPushRegistered() { return "apr"; }
	protected String prefAppVersionCode() { return "avc"; }
	protected String prefAppVersionName() { return "avn"; }
	protected String prefCountryCode() { return "cc"; }
	protected String prefLastCheckTime() { return "cd"; }
	protected String prefCampaignEntries() { return "cm"; }
	protected String prefDeviceTokens() { return "dt"; }
	protected String prefFpVersion() { return "fpv"; }
	protected String prefIdentity() { return "i"; }
	protected String prefIdentitySet() { return "iei"; }
	protected String prefPublicKey() { return "pk"; }
	protected String prefPushEnabled() { return "pr"; }
	protected String prefSystemVersion() { return "sv"; }
	protected String prefTokenIdx() { return "ti"; }
	protected String prefToken() { return "tn"; }
	protected String prefTimeZone() { return "tz"; }

	// keys of one entry in the campaign entry list
	protected String campaignEntryId() { return "id"; }
	/**
	 * These are the fields of each entry in the list saved under prefCampaignEntries.
	 */
	protected String campaignEntryDate() { return "rd"; }

	// older keys in the default preference file
	protected String legacyPrefAppKey() { return "fp_ak"; }
	/**
	 * These must stay exactly as written, because they are the names values saved earlier are
	 * found under.
	 */
	protected String legacyPrefAutoPushRegistered() { return "fp_apr"; }
	protected String legacyPrefAppVersionCode() { return "fp_avc"; }
	protected String legacyPrefAppVersionName() { return "fp_avn"; }
	protected String legacyPrefCountryCode() { return "fp_cc"; }
	protected String legacyPrefDeviceTokens() { return "fp_dt"; }
	protected String legacyPrefFpVersion() { return "fp_fpv"; }
	protected String legacyPrefIdentity() { return "fp_i"; }
	protected String legacyPrefIdentitySet() { return "fp_iei"; }
	protected String legacyPrefPushEnabled() { return "fp_pr"; }
	protected String legacyPrefSystemVersion() { return "fp_sv"; }
	protected String legacyPrefTokenIdx() { return "fp_ti"; }
	protected String legacyPrefToken() { return "fp_tn"; }
	protected String legacyPrefTimeZone() { return "fp_tz"; }

	// request parameters
	protected String paramChange() { return "chg"; }
	/**
	 * These are form field names in every request. A change here changes what the server receives.
	 */
	protected String paramAppKey() { return "app_key"; }
	protected String paramAppVersionCode() { return "app_ver_code"; }
	protected String paramAppVersion() { return "app_ver"; }
	protected String paramDeviceToken() { return "device_token"; }
	protected String paramCountry() { return "country"; }
	protected String paramDeviceType() { return "device_type"; }
	protected String paramOsVersion() { return "os_ver"; }
	protected String paramSecretKey() { return "secret_key"; }
	protected String paramSdkVersion() { return "sdk_ver"; }
	/**
	 * paramTokenInfo is filled from tokenInfoFormat: String.format with idx "17" and time t gives
	 * "17|t". A "|" inside the idx would make the two parts ambiguous.
	 */
	protected String paramTokenInfo() { return "token_info"; }
	protected String paramTimeZone() { return "timezone"; }

	// the token info sent as paramTokenInfo: token idx and UTC time
	protected String tokenInfoFormat() { return "%s|%s"; }

	// push server
	protected String setDeviceUrl() { return restUrl + "setDevice.jsp"; }
	/**
	 * Like the other URLs, these build on restUrl.
	 */
	protected String changeDeviceTokenUrl() { return restUrl + "chgDeviceToken.jsp"; }
	protected String beConnectedUrl() { return restUrl + "beConnected.jsp"; }
	protected String installAppUrl() { return restUrl + "setInstallApp.jsp"; }

	// JCA names
	protected String keyAlgorithm() { return "RSA"; }
	/**
	 * With PKCS#1 v1.5 padding, one encryption takes at most the key size in bytes minus 11. For a
	 * 2048-bit key that is 245 bytes.
	 */
	protected String cipherTransformation() { return "RSA/ECB/PKCS1Padding"; }
	/**
	 * A SHA-256 digest is always 32 bytes.
	 */
	protected String digestAlgorithm() { return "SHA-256"; }

	// shared device file
	protected String xmlRoot() { return "BELNOVEX"; }
	/**
	 * These are the node and attribute names in the shared device file. Renaming any of them makes
	 * files already written unreadable.
	 */
	protected String xmlPackage() { return "PKG"; }
	protected String xmlApp() { return "APP"; }
	protected String xmlAppKeyAttribute() { return "key"; }
	protected String xmlIdx() { return "IDX"; }
	protected String xmlToken() { return "TOKEN"; }
	protected String xmlModel() { return "MODEL"; }
	protected String xmlOs() { return "OS"; }
	protected String xmlSdkVersion() { return "SDKVER"; }
}
