/*
 * Holds the push service endpoint URLs, built once from a base address. It also has static
 * accessors that store and read the project id, push token, app key and app secret through
 * SPUtility under fixed keys. The setters are protected, so only this package and its subclasses
 * can write the credentials, while the getters are public. Registration calls the setters first
 * and then reads the values back when it builds request parameters.
 */
package com.belnovex.android;

import android.content.Context;

public class GCMConstants {
	/**
	 * This is not final, but every URL below is concatenated from it during class initialisation,
	 * so assigning a new value later leaves all endpoint URLs unchanged.
	 */
	protected static String baseUrl = "https://api-v2.notify.example";
	
	/**
	 * All endpoint URLs share this prefix; for example setDeviceUrl is the base address followed
	 * by /rest/v3/setDevice.jsp.
	 */
	protected static final String restBaseUrl = baseUrl + "/rest/v3/";
	protected static final String setDeviceUrl = restBaseUrl + "setDevice.jsp";
	protected static final String chgDeviceTokenUrl = restBaseUrl + "chgDeviceToken.jsp";
	@Deprecated
	protected static final String pushListUrl = restBaseUrl + "getPushList.jsp";
	@Deprecated
	protected static final String pushListPageUrl = restBaseUrl + "getPushListPage.jsp";
	protected static final String pushContentUrl = restBaseUrl + "getPushContent.jsp";
	protected static final String checkPushUrl = restBaseUrl + "checkPush.jsp";
	protected static final String setBePushUrl = restBaseUrl + "setBePush.jsp";
	protected static final String setBeAdPushUrl = restBaseUrl + "setBeAdPush.jsp";
	protected static final String deviceInfoUrl = restBaseUrl + "getDeviceInfo.jsp";
	@Deprecated
	protected static final String pushImgUrl = restBaseUrl + "getPushImg.jsp";
	protected static final String setTagUrl = restBaseUrl + "setTag.jsp";
	protected static final String removeTagUrl = restBaseUrl + "removeTag.jsp";
	protected static final String removeAllTagUrl = restBaseUrl + "removeAllTag.jsp";
	protected static final String tagListUrl = restBaseUrl + "getTagList.jsp";
	protected static final String setIdentityUrl = restBaseUrl + "setIdentity.jsp";
	protected static final String setIdentityUniqUrl = restBaseUrl + "setIdentity4Uniq.jsp";
	protected static final String removeIdentityUrl = restBaseUrl + "removeIdentity.jsp";
	@Deprecated
	protected static final String appInfoUrl = restBaseUrl + "getAppInfo.jsp";
	protected static final String appReportUrl = restBaseUrl + "getAppReport.jsp";
	protected static final String installAppUrl = restBaseUrl + "setInstallApp.jsp";
	protected static final String beConnectedUrl = restBaseUrl + "beConnected.jsp";
	private static boolean logEnabled = false;
	private static String logTag="Notify Log TAB";
	
	/**
	 * Registration sends this fixed string as sdkver and stores it as FINGER_SDK_INT. Changing it
	 * makes an already registered device look changed, so the next registration sends a
	 * token-change request instead of stopping early.
	 */
	protected static String getFingerSdkInt() {
		return "3105";
	}
	
	/**
	 * Each setter writes one key through SPUtility and the matching getter below reads the same
	 * key, so the key strings must stay paired; for example setPushAppId writes belnovex_app_key,
	 * which getPushAppId reads back.
	 */
	protected static void setProjectId(Context context, String projectId) {
		SPUtility.getInstance(context).putString("belnovex_project_id", projectId);
	}
	
	protected static void setProjectToken(Context context, String projectToken) {
		SPUtility.getInstance(context).putString("belnovex_project_token", projectToken);
	}
	
	protected static void setPushAppId(Context context, String appId) {
		SPUtility.getInstance(context).putString("belnovex_app_key", appId);
	}
	
	protected static void setPushAppSecretKey(Context context, String secretKey) {
		SPUtility.getInstance(context).putString("belnovex_app_secret", secretKey);
	}
	
	/**
	 * setPushEnabled sends this value as token_idx; it is read through SPUtility, not through
	 * GCMDeviceRegistration's own preference helpers.
	 */
	public static String getDeviceIDX(Context context) {
		SPUtility p = SPUtility.getInstance(context);
		
		return p.getString("IDX");
	}
	
	public static String getProjectID(Context context) {
		SPUtility p = SPUtility.getInstance(context);
		
		return p.getString("belnovex_project_id");
	}
	
	public static String getProjectToken(Context context) {
		SPUtility p = SPUtility.getInstance(context);
		
		return p.getString("belnovex_project_token");
	}
	
	public static String getPushAppId(Context context) {
		SPUtility p = SPUtility.getInstance(context);
		
		return p.getString("belnovex_app_key");
	}
	
	public static String getPushAppSecretKey(Context context) {
		SPUtility p = SPUtility.getInstance(context);
		
		return p.getString("belnovex_app_secret");
	}
	
	public static void showLog(String log) {
		// Logging is switched off; the message is discarded.
		boolean enabled = logEnabled;
	}
}
