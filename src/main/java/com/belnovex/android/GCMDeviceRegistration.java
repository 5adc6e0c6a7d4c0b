/*
 * Registers this device with the push server and keeps a snapshot of the registration in the
 * default SharedPreferences. registerDevice compares the new token, app key and device details
 * with that snapshot and SPUtility's XML records, then picks one of three paths: a fresh setDevice
 * request, a chgDeviceToken request, or no request with a beConnected ping. Success codes write
 * the snapshot back and clear per-registration flags. updateDevice switches push delivery on or
 * off through setBePush, skipping the call when the stored ENABLE flag already matches. The
 * caller's listener is forwarded through each step.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMDeviceRegistration {
	private Context context;
	private SPUtility spUtility;
	/**
	 * Registration snapshot keyed by IDX, TOKEN, APPKEY, TIMEZONE, COUNTRY_CD, FINGER_SDK_INT,
	 * VERSION_CODE, VERSION_NAME and SDK, plus the ENABLE flag; registerDevice and updateDevice
	 * decide what to send by comparing against these.
	 */
	private SharedPreferences preferences;

	protected GCMDeviceRegistration(Context context) {
		super();
		this.context = context;
		this.spUtility = SPUtility.getInstance(context);
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	/**
	 * Called after every chgDeviceToken response. On code 200 it fetches the device tags with no
	 * listener, and errors are ignored.
	 */
	private void checkDeviceInfo() {
		BelnoVexManager.getInstance(this.context).getDeviceInfo(new NetworkUtility.ObjectListener() {
			@Override
			public void onError(String code, String msg) {
			}

			@Override
			public void onComplete(String code, String msg, JSONObject data) {
				if(code.equals("200")) {
					BelnoVexManager.getInstance(GCMDeviceRegistration.this.context).getDeviceTag(null);
				}
			}
		});
	}
	
	/**
	 * Reports the install with the stored app credentials and country code; both outcomes only
	 * reach showLog, so nothing waits on this request.
	 */
	private void sendInstallApp(int countryCode) {
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("appid", GCMConstants.getPushAppId(this.context));
		param.put("appkey", GCMConstants.getPushAppSecretKey(this.context));
		param.put("device_type", "A");
		param.put("country", countryCode);
		
		new NetworkUtility(this.context).requestInstallApp(GCMConstants.installAppUrl, param, new NetworkUtility.ObjectListener() {
			@Override
			public void onError(String code, String msg) {
				GCMConstants.showLog("setInstallApp onError code ::: " + code + "\nmsg ::: " + msg);
			}

			@Override
			public void onComplete(String code, String msg, JSONObject data) {
				GCMConstants.showLog("setInstallApp onComplete code ::: " + code + "\nmsg ::: " + msg);
			}
		});
	}

	/**
	 * First-time registration. The server's device index is stored only when the response
	 * succeeds, and the caller's listener always gets onComplete with null data, so callers must
	 * check the code themselves.
	 */
	private void sendSetDevice(final String rVersionName, final int rVersionCode
			, final String rSdk, final int timezone, final int countryCode, final String rSdkVer
			, final NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("appid", GCMConstants.getPushAppId(this.context));
		param.put("appkey", GCMConstants.getPushAppSecretKey(this.context));
		param.put("device", GCMConstants.getProjectToken(this.context));
		param.put("device_type", "A");
		param.put("appver", rVersionName);
		param.put("appintver", rVersionCode);
		param.put("osver", rSdk);
		param.put("sdkver", rSdkVer);
		param.put("timezone", timezone);
		param.put("country", countryCode);

		new NetworkUtility(this.context).requestSetDevice(GCMConstants.setDeviceUrl, param, new NetworkUtility.NetworkDeviceListener() {

			@Override
			public void onError(String code, String msg) {
				if(listener != null) {
					listener.onError(code, msg);
				}
			}

			@Override
			public void onComplete(String code, String msg, String deviceIdx) {
				// 504 counts as success here along with 200 and 201, so a device the server
				// already knows still has its returned index and snapshot saved.
				if(code.equals("200") || code.equals("201") || code.equals("504")) {
					GCMDeviceRegistration.this.setPref("IDX", deviceIdx);
					GCMDeviceRegistration.this.setPref("TOKEN", GCMConstants.getProjectToken(GCMDeviceRegistration.this.context));
					GCMDeviceRegistration.this.setPref("APPKEY", GCMConstants.getPushAppId(GCMDeviceRegistration.this.context));
					GCMDeviceRegistration.this.setPref("TIMEZONE", timezone);
					GCMDeviceRegistration.this.setPref("COUNTRY_CD", countryCode);
					GCMDeviceRegistration.this.setPref("FINGER_SDK_INT", rSdkVer);
					GCMDeviceRegistration.this.setPref("VERSION_CODE", rVersionCode);
					GCMDeviceRegistration.this.setPref("VERSION_NAME", rVersionName);
					GCMDeviceRegistration.this.setPref("SDK", rSdk);
					// Clearing ENABLE means the next updateDevice call cannot take its already-set
					// shortcut and always sends setBePush after a new registration.
					GCMDeviceRegistration.this.removePref("ENABLE");
					GCMDeviceRegistration.this.removePref("AD_ENABLE");
					GCMDeviceRegistration.this.removePref("IDENTITY");
					GCMDeviceRegistration.this.sendInstallApp(countryCode);
					GCMDeviceRegistration.this.spUtility.saveDeviceInfo(
							GCMDeviceRegistration.this.context
							, GCMConstants.getPushAppId(GCMDeviceRegistration.this.context)
							, deviceIdx
							, GCMConstants.getProjectToken(GCMDeviceRegistration.this.context)
					);
				}
				if(listener != null) {
					listener.onComplete(code, msg, null);
				}
			}
		});
	}

	private void sendChangeDeviceToken(final String rVersionName, final int rVersionCode
			, final String rSdk, final int timezone, final int countryCode, final String rSdkVer
			, final boolean callBePush, final NetworkUtility.ObjectListener listener) {
		final String appId = GCMConstants.getPushAppId(this.context);
		final String appSecret = GCMConstants.getPushAppSecretKey(this.context);
		final String pushToken = GCMConstants.getProjectToken(this.context);
		// Uses the cached IDX if present, otherwise the XML record for this app id. The fallback
		// read runs on every call, because Java evaluates the default argument before getString.
		final String rIdx = this.preferences.getString("IDX", this.spUtility.readXmlValue(this.context, appId, "IDX", 4));
		GCMConstants.showLog(appId);
		GCMConstants.showLog(appSecret);
		GCMConstants.showLog(pushToken);
		GCMConstants.showLog(rIdx);
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("appid", appId);
		param.put("appkey", appSecret);
		param.put("device", pushToken);
		param.put("token_idx", rIdx);
		param.put("appver", rVersionName);
		param.put("appintver", rVersionCode);
		param.put("osver", rSdk);
		param.put("sdkver", rSdkVer);
		param.put("device_type", "A");
		param.put("timezone", timezone);
		param.put("country", countryCode);
		
		// Only the XML-restore path of registerDevice sets callBePush, so only that path asks the
		// server to mark the device active.
		if (callBePush) {
			param.put("active", "A");
		}

		new NetworkUtility(this.context).requestChangeDeviceToken(GCMConstants.chgDeviceTokenUrl, param, new NetworkUtility.NetworkDeviceListener() {
			@Override
			public void onError(String code, String msg) {
				if (code.equals("404")) {
					// Unknown device on the server: clear the stored registration and register anew
					spUtility.removeDeviceInfo(context, appId);
					removePref("IDX");
					removePref("TOKEN");
					removePref("APPKEY");
					// The caller's listener moves to the new registration, so it receives the
					// setDevice result instead of this 404.
					sendSetDevice(rVersionName, rVersionCode, rSdk, timezone, countryCode, rSdkVer, listener);
				} else {
					if(listener != null) {
						listener.onError(code, msg);
					}
				}
				
			}

			@Override
			public void onComplete(String code, String msg, String data) {
				// Only 200 and 201 refresh the snapshot, but checkDeviceInfo and the listener
				// below run for every completed response, whatever its code.
				if(code.equals("200") || code.equals("201")) {
					setPref("IDX", rIdx);
					setPref("TOKEN", pushToken);
					setPref("APPKEY", appId);
					setPref("TIMEZONE", timezone);
					setPref("COUNTRY_CD", countryCode);
					setPref("FINGER_SDK_INT", rSdkVer);
					setPref("VERSION_CODE", rVersionCode);
					setPref("VERSION_NAME", rVersionName);
					setPref("SDK", rSdk);
					spUtility.saveDeviceInfo(context, appId, rIdx, pushToken);
					
					if(callBePush) {
						sendInstallApp(countryCode);
					}
				}
				
				checkDeviceInfo();
				if(listener != null) {
					listener.onComplete(code, msg, null);
				}
			}
		});
	}
	
	/**
	 * Sends active "A" for enabled and "D" for disabled. ENABLE is stored only on code 200, so a
	 * failed or other-coded response leaves the old value and a repeat call will send again.
	 */
	private void setPushEnabled(final boolean enabled, final NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("appid", GCMConstants.getPushAppId(this.context));
		param.put("appkey", GCMConstants.getPushAppSecretKey(this.context));
		param.put("token_idx", GCMConstants.getDeviceIDX(this.context));
		param.put("device_type", "A");
		param.put("active", enabled ? "A" : "D");

		new NetworkUtility(this.context).requestSetBePush(GCMConstants.setBePushUrl, param, new NetworkUtility.ObjectListener() {
			@Override
			public void onError(String code, String msg) {
				if(listener != null) {
					listener.onError(code, msg);
				}
			}

			@Override
			public void onComplete(String code, String msg, JSONObject data) {
				if(code.equals("200")) {
					GCMConstants.showLog("푸시 수신 여부 : " + enabled);
					GCMDeviceRegistration.this.setPref("ENABLE", enabled);
				}
				
				if(listener != null) {
					listener.onComplete(code, msg, data);
				}
			}
		});
	}
	
	/**
	 * Returns false for a null, empty or whitespace-only value, such as "  ". The error code and
	 * message reach the listener only when it is an ObjectListener; other listener types get no
	 * callback.
	 */
	private boolean validateParam(String value, String code, String msg, Object listener) {
		boolean valid = true;
		
		if(value == null || value.trim().equals("")) {
			valid = false;
			
			if(listener != null && listener instanceof NetworkUtility.ObjectListener) {
				((NetworkUtility.ObjectListener)listener).onError(code, msg);
			}
		}
		
		return valid;
	}
	
	/**
	 * Pings the server with the cached IDX, or "" when none is stored; both outcomes are ignored.
	 */
	private void sendBeConnected(int countryCode) {
		String rIdx = getPrefString("IDX");
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("appid", GCMConstants.getPushAppId(context));
		param.put("appkey", GCMConstants.getPushAppSecretKey(context));
		param.put("token_idx", rIdx);
		param.put("device_type", "A");
		param.put("country", countryCode);
		
		new NetworkUtility(context).requestBeConnected(GCMConstants.beConnectedUrl, param, new NetworkUtility.ObjectListener() {
			@Override
			public void onError(String code, String msg) {
				
			}
			
			@Override
			public void onComplete(String code, String msg, JSONObject data) {
				
			}
		});
		
	}
	
	protected final int getPrefInt(String key, int def) {
		return preferences.getInt(key, def);
	}
	
	/**
	 * Missing keys read as "", so comparisons with a stored token or app key are false on a first
	 * run.
	 */
	protected final String getPrefString(String key) {
		return preferences.getString(key, "");
	}
	
	protected final boolean getPrefBoolean(String key, boolean def) {
		return preferences.getBoolean(key, def);
	}
	
	/**
	 * A blank key or a null value is silently ignored. Integer and Boolean are stored as such and
	 * anything else is cast to String, so callers must pass only these three types. commit writes
	 * synchronously, so a following read sees the value.
	 */
	protected final void setPref(String key, Object value) {
		if(key == null || key.trim().equals("")) {
			return;
		}
		
		if(value == null) {
			return;
		}
		
		SharedPreferences.Editor ed = null;
		if(value instanceof Integer) {
			ed = preferences.edit().putInt(key, (Integer) value);
		} else if(value instanceof Boolean) {
			ed = preferences.edit().putBoolean(key, (Boolean) value);
		} else {
			ed = preferences.edit().putString(key, (String) value);
		}
		ed.commit();
	}
	
	/**
	 * commit is synchronous, so a contains check right after this already reflects the removal.
	 */
	protected final void removePref(String key) {
		preferences.edit().remove(key).commit();
		GCMConstants.showLog("saving pref " + preferences.contains(key));
	}
	
	/**
	 * The four checks run in order 904, 903, 902, 901 and stop at the first blank value with one
	 * listener error. The credentials are then stored before any request, because the send methods
	 * read them back through GCMConstants.
	 */
	protected void registerDevice(final String rKey, final String rSecret, final String sender
			, final String pushToken, final String rVersionName, final int rVersionCode
			, final String rSdk, final int timezone, final NetworkUtility.ObjectListener listener) {
		if (!validateParam(rKey, "904", "AppKey 정보가 없거나 잘못되었습니다.", listener)) {
			return;
		}
		if (!validateParam(rSecret, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", listener)) {
			return;
		}
		if (!validateParam(sender, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", listener)) {
			return;
		}
		if (!validateParam(pushToken, "901", "Push 토큰 정보가 없거나 잘못되었습니다.", listener)) {
			return;
		}
		spUtility.init(this.context);
		GCMConstants.setProjectToken(this.context, pushToken);
		GCMConstants.setProjectId(this.context, sender);
		GCMConstants.setPushAppId(this.context, rKey);
		GCMConstants.setPushAppSecretKey(this.context, rSecret);
		
		GCMConstants.showLog("register contains idx : " + this.preferences.contains("IDX"));
		GCMConstants.showLog("register idx : " + getPrefString("IDX"));
		GCMConstants.showLog("register appkey : " + getPrefString("APPKEY"));
		GCMConstants.showLog("register token : " + getPrefString("TOKEN"));
		GCMConstants.showLog("register package name : " + this.spUtility.getPackageName(this.context));
		GCMConstants.showLog("register xml package name : " + this.spUtility.readXmlValue(this.context, rKey, "PACKAGE", 2));
		GCMConstants.showLog("register xml appkey : " + this.spUtility.readXmlValue(this.context, rKey, "APP", 3));
		GCMConstants.showLog("register xml idx : " + this.spUtility.readXmlValue(this.context, this.spUtility.readXmlValue(this.context, rKey, "APP", 3), "IDX", 4));
		
		boolean callBePush = false;
		int countryCode = SPUtility.getCountryCode();
		String fingerSdkVer = GCMConstants.getFingerSdkInt();
		// Same token and app key: only re-send when any stored device detail has changed
		if (pushToken.equals(getPrefString("TOKEN")) && rKey.equals(getPrefString("APPKEY"))) {
			// A key missing from the snapshot counts as unchanged. For example, stored TIMEZONE 9
			// with timezone 0 falls through to a token-change request, but with no TIMEZONE stored
			// the check is skipped.
			if(this.preferences.contains("TIMEZONE") && timezone != getPrefInt("TIMEZONE", -1)) {
				callBePush = false;
			} else if(this.preferences.contains("COUNTRY_CD") && countryCode != getPrefInt("COUNTRY_CD", -1)) {
				callBePush = false;
			} else if (this.preferences.contains("FINGER_SDK_INT") && !fingerSdkVer.equals(getPrefString("FINGER_SDK_INT"))) {
				callBePush = false;
			} else if(this.preferences.contains("VERSION_NAME") && !rVersionName.equals(getPrefString("VERSION_NAME"))) {
				callBePush = false;
			} else if(this.preferences.contains("VERSION_CODE") && rVersionCode != getPrefInt("VERSION_CODE", -1)) {
				callBePush = false;
			} else if(this.preferences.contains("SDK") && !rSdk.equals(getPrefString("SDK"))) {
				callBePush = false;
			} else {
				// When nothing has changed, the listener receives onError with code 504, followed
				// by a beConnected ping and no registration request.
				this.spUtility.saveDeviceInfo(this.context, rKey, this.spUtility.getString("IDX"), pushToken);
				if(listener != null) {
					listener.onError("504", "이미 등록된 토큰입니다.");
				}
				sendBeConnected(countryCode);
				return;
			}
		} else if(this.preferences.contains("IDX") && rKey.equals(getPrefString("APPKEY")) && !pushToken.equals(getPrefString("TOKEN"))) {
			callBePush = false;
			GCMConstants.showLog("change token");
			GCMConstants.showLog("" + this.preferences.contains("IDX"));
			GCMConstants.showLog(getPrefString("IDX"));
			GCMConstants.showLog(getPrefString("APPKEY"));
		} else if(this.spUtility.getPackageName(this.context).equals(this.spUtility.readXmlValue(this.context, rKey, "PACKAGE", 2)) && rKey.equals(this.spUtility.readXmlValue(this.context, rKey, "APP", 3))) {
			callBePush = true;
			GCMConstants.showLog("xml chg");
		} else {
			callBePush = false;
			GCMConstants.showLog("set device");
			// No match in the snapshot or the XML record leads to a full setDevice registration.
			sendSetDevice(rVersionName, rVersionCode, rSdk, timezone, countryCode, fingerSdkVer, listener);
			return;
		}

		sendChangeDeviceToken(rVersionName, rVersionCode, rSdk, timezone, countryCode, fingerSdkVer, callBePush, listener);
	}
	
	/**
	 * Unlike registerDevice, no push token is checked. The credentials are stored first, so
	 * setPushEnabled sends the new app key and secret.
	 */
	protected void updateDevice(String rKey, String rSecret, String sender, boolean enablePush, NetworkUtility.ObjectListener listener) {
		if(!validateParam(rKey, "904", "AppKey 정보가 없거나 잘못되었습니다.", listener)) {
			return;
		}
		if(!validateParam(rSecret, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", listener)) {
			return;
		}
		if(!validateParam(sender, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", listener)) {
			return;
		}
		GCMConstants.setProjectId(context, sender);
		GCMConstants.setPushAppId(context, rKey);
		GCMConstants.setPushAppSecretKey(context, rSecret);
		
		// The request is skipped only when ENABLE was stored before and already equals the
		// requested state; the listener then gets onError with code 201.
		if(preferences.contains("ENABLE") && enablePush == getPrefBoolean("ENABLE", false)) {
			if(listener != null) {
				listener.onError("201", "이미 등록되어 있습니다.");
			}
			return;
		}
		
		setPushEnabled(enablePush, listener);
	}
}
