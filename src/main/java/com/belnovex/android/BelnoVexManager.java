package com.belnovex.android;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The SDK's entry point for an app: its keys, and the device's identity, tags and push setting on
 * the push server. Each call posts the app's keys and the device's token info with its own value,
 * and hands the answer to the listener when there is one.
 */
public class BelnoVexManager {

	private static final String setIdentityUrl = FPConstants.restUrl + "setIdentity.jsp";
	private static final String setTagUrl = FPConstants.restUrl + "setTag.jsp";
	private static final String removeTagUrl = FPConstants.restUrl + "removeTag.jsp";
	private static final String deviceInfoUrl = FPConstants.restUrl + "getDeviceInfo.jsp";
	private static final String tagListUrl = FPConstants.restUrl + "getTagList.jsp";
	private static final String setBePushUrl = FPConstants.restUrl + "setBePush.jsp";
	private static final String checkCampaignUrl = FPConstants.restUrl + "checkCampaignMessage.jsp";
	private static final String campaignReadUrl = FPConstants.restUrl + "setCampaignMessageRead.jsp";

	/**
	 * These are static, so every instance and BelnoVexFcmListener share them. The app must set
	 * them before any request, because each one sends them.
	 */
	static String appKey;
	static String appSecret;

	private static BelnoVexManager instance;
	private Context context;

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void setAppSecret(String secret) {
		appSecret = secret;
	}

	public static BelnoVexManager getInstance(Context context) {
		if (instance == null) {
			instance = new BelnoVexManager();
		}
		// Each call swaps in the given context, so the single instance holds whichever context was
		// passed last. FPUtility is initialised with it before any request builds its params.
		instance.context = context;
		FPUtility.initInstance(context);
		return instance;
	}

	public void setIdentity(final String identity, NetworkUtility.ObjectListener listener) {
		HashMap<Object, Object> params = FPUtility.getInstance().buildParams(appKey, appSecret);
		params.put("identity", identity);
		// The identity is stored on this device only after the server answers "200". Any other
		// code, or an error, leaves the stored value as it was.
		post(setIdentityUrl, params, storingOnSuccess(() -> FPUtility.getInstance().setIdentity(identity), listener));
	}

	public void setTag(String tag, NetworkUtility.ObjectListener listener) {
		HashMap<Object, Object> params = FPUtility.getInstance().buildParams(appKey, appSecret);
		params.put("tag", tag);
		post(setTagUrl, params, listener);
	}

	public void removeTag(String tag, NetworkUtility.ObjectListener listener) {
		HashMap<Object, Object> params = FPUtility.getInstance().buildParams(appKey, appSecret);
		params.put("tag", tag);
		post(removeTagUrl, params, listener);
	}

	public void getDeviceInfo(NetworkUtility.ObjectListener listener) {
		post(deviceInfoUrl, FPUtility.getInstance().buildParams(appKey, appSecret), listener);
	}

	public void getDeviceTag(NetworkUtility.ObjectListener listener) {
		post(tagListUrl, FPUtility.getInstance().buildParams(appKey, appSecret), listener);
	}

	public void setPushEnable(final boolean enable, NetworkUtility.ObjectListener listener) {
		HashMap<Object, Object> params = FPUtility.getInstance().buildParams(appKey, appSecret);
		// The push setting is sent as "Y" or "N", never as a boolean.
		params.put("push", enable ? "Y" : "N");
		// As with setIdentity, the local push setting changes only after a "200" answer.
		post(setBePushUrl, params, storingOnSuccess(() -> FPUtility.getInstance().setPushEnabled(enable), listener));
	}

	/**
	 * Reports a click on a campaign message.
	 */
	public void checkCampaignMessage(String c_idx, String m_idx, NetworkUtility.ObjectListener listener) {
		postCampaign(checkCampaignUrl, c_idx, m_idx, listener);
	}

	/**
	 * Reports that a campaign message was shown.
	 */
	public void setCampaignMessageRead(String c_idx, String m_idx, NetworkUtility.ObjectListener listener) {
		postCampaign(campaignReadUrl, c_idx, m_idx, listener);
	}

	/**
	 * Downloads a message's attached image and hands it on, on the main thread.
	 */
	public void getAttachedImageURL(String url, NetworkUtility.NetworkBitmapListener listener) {
		new NetworkUtility(context).getBitmap(url, listener);
	}

	private void postCampaign(String url, String c_idx, String m_idx, NetworkUtility.ObjectListener listener) {
		HashMap<Object, Object> params = FPUtility.getInstance().buildParams(appKey, appSecret);
		params.put("c_idx", c_idx);
		params.put("m_idx", m_idx);
		post(url, params, listener);
	}

	/**
	 * Runs store when the server answers "200", then hands the answer to the listener if any.
	 */
	private NetworkUtility.ObjectListener storingOnSuccess(final Runnable store, final NetworkUtility.ObjectListener listener) {
		// onComplete is reached only when the answer has content. An answer with content and a
		// code other than "200" still reaches the listener, but nothing is stored.
		return new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject content) {
				if ("200".equals(code)) {
					store.run();
				}
				// The listener may be null. A null listener still sends the request and still
				// stores the value on "200".
				if (listener != null) {
					listener.onComplete(code, message, content);
				}
			}

			@Override
			public void onError(String code, String message) {
				if (listener != null) {
					listener.onError(code, message);
				}
			}
		};
	}

	private void post(String url, HashMap<Object, Object> params, NetworkUtility.ObjectListener listener) {
		// Each request gets its own NetworkUtility, but they all share its one static executor.
		new NetworkUtility(context).postObjectRequest(url, params, listener);
	}
}
