package com.belnovex.android;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The SDK's FCM listener: an app extends it and gets each message's data as a Bundle, keys as
 * sent. A new token registers the device with the keys the app gave BelnoVexManager.
 */
public abstract class BelnoVexFcmListener extends FirebaseMessagingService {

	public abstract void onMessage(Context context, Bundle message);

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Bundle message = new Bundle();
		// Every data value is a String. Keys keep the form they were sent in, with no prefix added
		// or removed.
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			message.putString(entry.getKey(), entry.getValue());
		}
		onMessage(this, message);
	}

	@Override
	public void onNewToken(String token) {
		// The keys are read from BelnoVexManager at this moment. They stay null until the app
		// calls setAppKey and setAppSecret, so a token that arrives before that sees null.
		new FPDeviceRegistration(this).register(BelnoVexManager.appKey, BelnoVexManager.appSecret, token, null);
	}
}
