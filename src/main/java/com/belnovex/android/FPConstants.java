package com.belnovex.android;

/**
 * Names the SDK uses: the preference file and its keys, the request parameters, the node names of
 * the shared device file, the push server's URLs and the JCA algorithms. Keys that start with "d"
 * are the older names in the default preference file, which migrateLegacyPrefs moves to the
 * current ones.
 */
public class FPConstants {

	/**
	 * When true, the shared device file on external storage is part of registration; it is read and
	 * written only where storage access is granted.
	 */
	public static boolean fileAccessEnabled = true;

	static final String restUrl = "https://api-v2.notify.example/rest/v3/";

	private static FPConstants instance;

	protected static FPConstants getInstance() {
		if(instance == null) {
			instance = new FPConstants();
		}
		return instance;
	}

	// preference file
	protected String pn() { return "belnovex_prefs"; }

	// preference keys
	protected String ak() { return "ak"; }
	protected String apr() { return "apr"; }
	protected String avc() { return "avc"; }
	protected String avn() { return "avn"; }
	protected String cc() { return "cc"; }
	protected String cd() { return "cd"; }
	protected String cm() { return "cm"; }
	protected String dt() { return "dt"; }
	protected String fpv() { return "fpv"; }
	protected String i() { return "i"; }
	protected String iei() { return "iei"; }
	protected String pk() { return "pk"; }
	protected String pr() { return "pr"; }
	protected String sv() { return "sv"; }
	protected String ti() { return "ti"; }
	protected String tn() { return "tn"; }
	protected String tz() { return "tz"; }

	// keys of one entry in the cm list
	protected String dcmi() { return "id"; }
	protected String dcmird() { return "rd"; }

	// older keys in the default preference file
	protected String dak() { return "fp_ak"; }
	protected String dapr() { return "fp_apr"; }
	protected String davc() { return "fp_avc"; }
	protected String davn() { return "fp_avn"; }
	protected String dcc() { return "fp_cc"; }
	protected String ddt() { return "fp_dt"; }
	protected String dfpv() { return "fp_fpv"; }
	protected String di() { return "fp_i"; }
	protected String diei() { return "fp_iei"; }
	protected String dpr() { return "fp_pr"; }
	protected String dsv() { return "fp_sv"; }
	protected String dti() { return "fp_ti"; }
	protected String dtn() { return "fp_tn"; }
	protected String dtz() { return "fp_tz"; }

	// request parameters
	protected String pa() { return "chg"; }
	protected String pak() { return "app_key"; }
	protected String paiv() { return "app_ver_code"; }
	protected String pav() { return "app_ver"; }
	protected String pd() { return "device_token"; }
	protected String pdc() { return "country"; }
	protected String pdt() { return "device_type"; }
	protected String pov() { return "os_ver"; }
	protected String psk() { return "secret_key"; }
	protected String psv() { return "sdk_ver"; }
	protected String pti() { return "token_info"; }
	protected String ptz() { return "timezone"; }

	// the token info sent as pti: token idx and UTC time
	protected String fis() { return "%s|%s"; }

	// push server
	protected String sd() { return restUrl + "setDevice.jsp"; }
	protected String cdt() { return restUrl + "chgDeviceToken.jsp"; }
	protected String bc() { return restUrl + "beConnected.jsp"; }
	protected String sia() { return restUrl + "setInstallApp.jsp"; }

	// JCA names
	protected String era() { return "RSA"; }
	protected String erap() { return "RSA/ECB/PKCS1Padding"; }
	protected String esa() { return "SHA-256"; }

	// shared device file
	protected String xfp() { return "BELNOVEX"; }
	protected String xpkg() { return "PKG"; }
	protected String xak() { return "APP"; }
	protected String xakatr() { return "key"; }
	protected String xix() { return "IDX"; }
	protected String xtk() { return "TOKEN"; }
	protected String xml() { return "MODEL"; }
	protected String xos() { return "OS"; }
	protected String xsk() { return "SDKVER"; }
}
