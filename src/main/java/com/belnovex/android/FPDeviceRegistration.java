/*
 * Registers a device push token for an app key with the server and keeps the locally stored
 * registration data in step with it. register checks its inputs, reads the current app and device
 * attributes, and picks a path. An expired session gets a device-info refresh and a re-run. An
 * unchanged registration gets an "already registered" reply and a device-code post. Changed
 * attributes or a new token lead to a token change, and anything else to a fresh registration.
 * Successful paths save the values through FPUtility and write an XML node keyed by the app key. A
 * token change failing with 404 or 503 wipes that state and falls back to a fresh registration.
 */
package com.belnovex.android;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class FPDeviceRegistration {
    /**
     * Used to reach the FPUtility and BelnoVexManager singletons and to build a NetworkUtility for
     * each request.
     */
    private Context context;
    /**
     * Counter for 5301 retries in changeDeviceToken. It starts at 1 and is only incremented, so
     * there are at most two retries, counted across all calls on this instance.
     */
    private int retryCount = 1;

    protected FPDeviceRegistration(Context context) {
        this.context = context;
    }
    /**
     * Fetches device info and, only on status "200", requests the device tags with no callback.
     * Errors are ignored. It runs after every completed token change, whatever the status.
     */
    private void syncDeviceTag() {
        BelnoVexManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String status, String message, JSONObject content) {
                if("200".equals(status)) {
                    BelnoVexManager.getInstance(context).getDeviceTag(null);
                }
            }

            @Override
            public void onError(String status, String message) {

            }
        });
    }
    /**
     * Posts app key, secret key, token info payload, device type and country. The response is
     * ignored in both callbacks. register calls this only on the already-registered path.
     */
    private void sendDeviceCode(final String appKey, final String secretKey, final int ctCode) {
        HashMap<Object, Object> params = new HashMap<>();

        params.put(FPConstants.getInstance().paramAppKey(), appKey);
        params.put(FPConstants.getInstance().paramSecretKey(), secretKey);
        params.put(FPConstants.getInstance().paramTokenInfo(), FPUtility.initInstance(context).buildEncryptedPayload(appKey));
        // "A" is the device type value sent by every request in this class.
        params.put(FPConstants.getInstance().paramDeviceType(), "A");
        params.put(FPConstants.getInstance().paramCountry(), ctCode);

        NetworkUtility nw = new NetworkUtility(context);
        nw.postRequest(FPConstants.getInstance().beConnectedUrl(), params, new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String status, String message, JSONObject content) {

            }

            @Override
            public void onError(String status, String message) {

            }
        });
    }
    /**
     * Install report; its result is only logged. It follows a successful fresh registration, and a
     * successful token change only when setChgVal is true.
     */
    private void sendInstallApp(final String appKey, final String secretKey, final int ctCode) {
        HashMap<Object, Object> params = new HashMap<>();

        params.put(FPConstants.getInstance().paramAppKey(), appKey);
        params.put(FPConstants.getInstance().paramSecretKey(), secretKey);
        params.put(FPConstants.getInstance().paramDeviceType(), "A");
        params.put(FPConstants.getInstance().paramCountry(), ctCode);

        NetworkUtility nw = new NetworkUtility(context);
        nw.postObjectRequest(FPConstants.getInstance().installAppUrl(), params, new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String status, String message, JSONObject content) {
                FPLogger.d("setInstallApp onComplete", "code : " + status + " | message : " + message);
            }

            @Override
            public void onError(String status, String message) {
                FPLogger.d("setInstallApp onError", "code : " + status + " | message : " + message);
            }
        });
    }

    /**
     * Fresh registration. Unlike changeDeviceToken it sends no token info payload. The appVersion
     * parameter holds the version code and appVersionName holds the name.
     */
    private void sendDeviceRegistration(final String deviceToken, final String appKey, final String secretKey, final int appVersion, final String appVersionName, final String sVer,
                                   final int tz, final int ctCode, final String sdkVersion, final NetworkUtility.ObjectListener callback) {

        HashMap<Object, Object> params = new HashMap<>();

        params.put(FPConstants.getInstance().paramAppKey(), appKey);
        params.put(FPConstants.getInstance().paramSecretKey(), secretKey);
        params.put(FPConstants.getInstance().paramDeviceToken(), deviceToken);
        params.put(FPConstants.getInstance().paramDeviceType(), "A");
        params.put(FPConstants.getInstance().paramAppVersion(), appVersionName);
        params.put(FPConstants.getInstance().paramAppVersionCode(), appVersion);
        params.put(FPConstants.getInstance().paramOsVersion(), sVer);
        params.put(FPConstants.getInstance().paramSdkVersion(), sdkVersion);
        params.put(FPConstants.getInstance().paramTimeZone(), tz);
        params.put(FPConstants.getInstance().paramCountry(), ctCode);

        NetworkUtility nw = new NetworkUtility(context);
        nw.postDeviceRegistration(FPConstants.getInstance().setDeviceUrl(), params, new NetworkUtility.NetworkDeviceListener() {
            @Override
            public void onComplete(String status, String message, String tokenIdx) {
                // "504" is saved like "200" and "201", but the callback below still gets the
                // original status, so callers see 504 even though state was written.
                if("200".equals(status) || "201".equals(status) || "504".equals(status)) {
                    FPUtility.initInstance(context).setTokenIdx(tokenIdx);
                    FPUtility.initInstance(context).setToken(deviceToken);
                    FPUtility.initInstance(context).setAppKey(appKey);
                    FPUtility.initInstance(context).setTzOffset(tz);
                    FPUtility.initInstance(context).setCountryCode(ctCode);
                    FPUtility.initInstance(context).setFpVersion(sdkVersion);
                    FPUtility.initInstance(context).setAppVersionCode(appVersion);
                    FPUtility.initInstance(context).setAppVersionName(appVersionName);
                    FPUtility.initInstance(context).setSystemVersion(sVer);
                    // After saving the new values, a fresh registration also clears push settings,
                    // auto-push flags and device identity; a token change leaves them untouched.
                    FPUtility.initInstance(context).clearPushSettings();
                    FPUtility.initInstance(context).clearAutoPushFlags();
                    FPUtility.initInstance(context).clearDeviceIdentity();

                    sendInstallApp(appKey, secretKey, ctCode);
                    // The file node takes the token idx returned by the server. The stored one is
                    // set above from the same value.
                    FPUtility.initInstance(context).writeXmlNode(appKey, tokenIdx, deviceToken);
                }

                if (callback != null) {
                    // Runs for any status that reaches onComplete, saved or not. Content is always
                    // passed as null.
                    callback.onComplete(status, message, null);
                }
            }

            @Override
            public void onError(String status, String message) {
                if (callback != null) {
                    callback.onError(status, message);
                }
            }
        });
    }

    /**
     * setChgVal adds the paramChange entry to the request and triggers an install report on success.
     */
    private void changeDeviceToken(final String deviceToken, final String appKey, final String secretKey, final int appVersion, final String appVersionName, final String sVer,
                                   final int tz, final int ctCode, final String sdkVersion, final boolean setChgVal, final NetworkUtility.ObjectListener callback) {

        HashMap<Object, Object> params = new HashMap<>();

        params.put(FPConstants.getInstance().paramAppKey(), appKey);
        params.put(FPConstants.getInstance().paramSecretKey(), secretKey);
        // The encrypted token info payload is sent here and in sendDeviceCode, not in
        // sendDeviceRegistration.
        params.put(FPConstants.getInstance().paramTokenInfo(), FPUtility.initInstance(context).buildEncryptedPayload(appKey));
        params.put(FPConstants.getInstance().paramDeviceToken(), deviceToken);
        params.put(FPConstants.getInstance().paramDeviceType(), "A");
        params.put(FPConstants.getInstance().paramAppVersion(), appVersionName);
        params.put(FPConstants.getInstance().paramAppVersionCode(), appVersion);
        params.put(FPConstants.getInstance().paramOsVersion(), sVer);
        params.put(FPConstants.getInstance().paramSdkVersion(), sdkVersion);
        params.put(FPConstants.getInstance().paramTimeZone(), tz);
        params.put(FPConstants.getInstance().paramCountry(), ctCode);

        if(setChgVal) {
            params.put(FPConstants.getInstance().paramChange(), "A");
        }

        NetworkUtility nw = new NetworkUtility(context);
        nw.postDeviceChange(FPConstants.getInstance().changeDeviceTokenUrl(), params, new NetworkUtility.NetworkDeviceListener() {
            @Override
            public void onComplete(String status, String message, String tokenIdx) {
                // Only "200" and "201" save state. Any other status reaching onComplete skips
                // saving but still runs syncDeviceTag and the callback.
                if(status.equals("200") || status.equals("201")) {
                    // The stored token idx comes from getTokenIdxOrFileIdx(appKey), while the file
                    // node below gets the one returned by the server.
                    FPUtility.initInstance(context).setTokenIdx(FPUtility.initInstance(context).getTokenIdxOrFileIdx(appKey));
                    FPUtility.initInstance(context).setToken(deviceToken);
                    FPUtility.initInstance(context).setAppKey(appKey);
                    FPUtility.initInstance(context).setTzOffset(tz);
                    FPUtility.initInstance(context).setCountryCode(ctCode);
                    FPUtility.initInstance(context).setFpVersion(sdkVersion);
                    FPUtility.initInstance(context).setAppVersionCode(appVersion);
                    FPUtility.initInstance(context).setAppVersionName(appVersionName);
                    FPUtility.initInstance(context).setSystemVersion(sVer);

                    FPUtility.initInstance(context).writeXmlNode(appKey, tokenIdx, deviceToken);

                    if(setChgVal) {
                        sendInstallApp(appKey, secretKey, ctCode);
                    }
                }
                // Runs after every completed change, before the caller is told.
                syncDeviceTag();
                if(callback != null) {
                    callback.onComplete(status, message, null);
                }
            }

            @Override
            public void onError(String status, String message) {
                FPLogger.d("chgDeviceToken", "code : " + status + " | message : " + message);
                // 404 and 503 take the same path: the XML node, token idx, token and app keys are
                // wiped, then a fresh registration runs with the same callback. The return keeps
                // the callback from also getting this error.
                if("404".equals(status)) {
                    FPUtility.initInstance(context).deleteXmlNode(appKey);
                    FPUtility.initInstance(context).clearTokenIdx();
                    FPUtility.initInstance(context).clearToken();
                    FPUtility.initInstance(context).clearAppKeys();
                    sendDeviceRegistration(deviceToken, appKey, secretKey, appVersion, appVersionName, sVer,
                            tz, ctCode, sdkVersion, callback);
                    return;
                } else if ("503".equals(status)) {
                    FPUtility.initInstance(context).deleteXmlNode(appKey);
                    FPUtility.initInstance(context).clearTokenIdx();
                    FPUtility.initInstance(context).clearToken();
                    FPUtility.initInstance(context).clearAppKeys();
                    sendDeviceRegistration(deviceToken, appKey, secretKey, appVersion, appVersionName, sVer,
                            tz, ctCode, sdkVersion, callback);
                    return;
                } else if ("5301".equals(status)) {
                    // retry the token change a limited number of times
                    if (retryCount < 3) {
                        retryCount++;
                        changeDeviceToken(deviceToken, appKey, secretKey, appVersion, appVersionName, sVer,
                                tz, ctCode, sdkVersion, setChgVal, callback);
                        return;
                    }
                }
                // Reached by every other error status and by 5301 once retries are used up.
                if (callback != null) {
                    callback.onError(status, message);
                }
            }
        });
    }

    /**
     * Token (901), app key (904) and secret key (903) are checked in that order. The first empty
     * one ends the call with its code and message, so later values are not checked.
     */
    protected void register(final String appKey, final String secretKey, final String deviceToken, final NetworkUtility.ObjectListener callback) {
        if(!FPUtility.initInstance(context).checkNotEmptyOrNotify(deviceToken, "901", "Token 값이 없습니다.", callback)) {
            return;
        }

        if(!FPUtility.initInstance(context).checkNotEmptyOrNotify(appKey, "904", "AppKey 값이 없습니다.", callback)) {
            return;
        }

        if(!FPUtility.initInstance(context).checkNotEmptyOrNotify(secretKey, "903", "SecretKey 값이 없습니다.", callback)) {
            return;
        }

        // The local appVersion holds the version name and appVersionCode the code. They go to the
        // helpers' appVersionName and appVersion parameters respectively.
        final String appVersion = FPUtility.initInstance(context).getVersionName();
        final int appVersionCode = FPUtility.initInstance(context).getVersionCode();
        final String systemVersion =  FPUtility.initInstance(context).getSdkVersionString();
        final String sdkVersion =  FPUtility.initInstance(context).getFingerSdkInt();
        final int timeZoneOffset = FPUtility.initInstance(context).getTimeZoneOffsetMinutes();
        final int countryCode = FPUtility.initInstance(context).getCountryCode();

        // On an expired session, the push flag is read first, device info is fetched, and register
        // re-runs whatever the fetch result is. The return stops this call from also taking the
        // paths below.
        if(FPUtility.initInstance(context).isSessionExpired()) {
            final Boolean isPushEnable = FPUtility.initInstance(context).isPushEnabled();
            BelnoVexManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String status, String message, JSONObject content) {
                    register(appKey, secretKey, deviceToken, new NetworkUtility.ObjectListener() {
                        @Override
                        public void onComplete(String status, String message, JSONObject content) {
                            // After a successful re-run, push is switched off again if it was off
                            // before the refresh.
                            if (!isPushEnable) {
                                BelnoVexManager.getInstance(context).setPushEnable(false, null);
                            }
                            if (callback != null) {
                                callback.onComplete(status, message, null);
                            }
                        }
                        @Override
                        public void onError(String status, String message) {
                            if (callback != null) {
                                callback.onError(status, message);
                            }
                        }
                    });
                }
                @Override
                public void onError(String status, String message) {
                    // Clearing the stored token idx, token and app keys on "404" makes the re-run
                    // skip the stored-token branches.
                    if ("404".equals(status)) {
                        FPUtility.initInstance(context).deleteXmlNode(appKey);
                        FPUtility.initInstance(context).clearTokenIdx();
                        FPUtility.initInstance(context).clearToken();
                        FPUtility.initInstance(context).clearAppKeys();
                    }
                    register(appKey, secretKey, deviceToken, new NetworkUtility.ObjectListener() {
                        @Override
                        public void onComplete(String status, String message, JSONObject content) {
                            if (!isPushEnable) {
                                BelnoVexManager.getInstance(context).setPushEnable(false, null);
                            }
                            if (callback != null) {
                                callback.onComplete(status, message, null);
                            }
                        }
                        @Override
                        public void onError(String status, String message) {
                            if (callback != null) {
                                callback.onError(status, message);
                            }
                        }
                    });
                }
            });
            return;
        }

        // With the same token and app key, each attribute that has a stored value must equal it.
        // Attributes not stored are not compared. Any mismatch leads to a token change without an
        // install report.
        if(deviceToken.equals(FPUtility.initInstance(context).getStoredToken()) && appKey.equals(FPUtility.initInstance(context).getAppKey())) {
            if ((!FPUtility.initInstance(context).isTimeZoneStored() || timeZoneOffset == FPUtility.initInstance(context).getStoredTimeZone()) &&
                    (!FPUtility.initInstance(context).isCountryCodeStored() || countryCode == FPUtility.initInstance(context).getStoredCountryCode()) &&
                    (!FPUtility.initInstance(context).isFpVersionStored() || sdkVersion.equals(FPUtility.initInstance(context).getFpVersion())) &&
                    (!FPUtility.initInstance(context).isAppVersionNameStored() || appVersion.equals(FPUtility.initInstance(context).getAppVersionName())) &&
                    (!FPUtility.initInstance(context).isAppVersionCodeStored() || appVersionCode == FPUtility.initInstance(context).getAppVersionCode()) &&
                    (!FPUtility.initInstance(context).isSystemVersionStored() || systemVersion.equals(FPUtility.initInstance(context).getSystemVersion()))) {
                // The XML node is rewritten with the stored token idx, not a server value, because
                // no request is made on this path.
                FPUtility.initInstance(context).writeXmlNode(appKey, FPUtility.initInstance(context).getTokenIdx(), deviceToken);

                if (callback != null) {
                    // Reported through onError with "504". The device code is posted after the
                    // caller has already been told.
                    callback.onError("504", "이미 등록된 토큰입니다.");
                }
                sendDeviceCode(appKey, secretKey, countryCode);
                return;
            }
            // Reached when token and app key match but at least one stored attribute differs.
            changeDeviceToken(deviceToken, appKey, secretKey, appVersionCode, appVersion, systemVersion,
                    timeZoneOffset, countryCode, sdkVersion, false, callback);
        } else {
            // A stored token idx with the same app key but a new token goes straight to a token
            // change.
            if(FPUtility.initInstance(context).isTokenIdxStored() && appKey.equals(FPUtility.initInstance(context).getAppKey()) && !deviceToken.equals(FPUtility.initInstance(context).getStoredToken())) {
                changeDeviceToken(deviceToken, appKey, secretKey, appVersionCode, appVersion, systemVersion,
                        timeZoneOffset, countryCode, sdkVersion, false, callback);
            } else {
                // compare the stored package name and app key
                if(!FPUtility.initInstance(context).getPackageName().equals(FPUtility.initInstance(context).getFileValue(appKey, FPConstants.getInstance().xmlPackage(), 2)) ||
                        !appKey.equals(FPUtility.initInstance(context).getFileValue(appKey,FPConstants.getInstance().xmlApp(), 3))) {
                    FPLogger.d("regDevice", "Reg Device");
                    sendDeviceRegistration(deviceToken, appKey, secretKey, appVersionCode, appVersion, systemVersion,
                            timeZoneOffset, countryCode, sdkVersion, callback);
                } else {
                    // The file still matches, so the change is sent with setChgVal, which adds the
                    // paramChange entry and sends an install report on success.
                    FPLogger.d("regDevice", "Change Value");
                    changeDeviceToken(deviceToken, appKey, secretKey, appVersionCode, appVersion, systemVersion,
                            timeZoneOffset, countryCode, sdkVersion, true, callback);
                }
            }
        }
    }
}
