/*
 * Wraps one NotificationCompat.Builder. The setters configure it, createChannel registers a
 * channel with default importance and points the builder at it, and showNotification fills in the
 * title and text from the message's "data.title" and "data.message" strings and posts the result.
 * The builder is kept, so settings carry over to later showNotification calls on the same object.
 */
package com.belnovex.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * Builds and posts a push message's notification: title and message from the message's data.
 */
public class FingerNotification {
	private final Context context;
	private final NotificationCompat.Builder builder;

	public FingerNotification(Context context) {
		this.context = context;
		this.builder = new NotificationCompat.Builder(context);
	}

	public void setIcon(int icon) {
		builder.setSmallIcon(icon);
	}

	public void setLargeIcon(Bitmap icon) {
		builder.setLargeIcon(icon);
	}

	public void setColor(int color) {
		builder.setColor(color);
	}

	/**
	 * Creates the channel (Android O and later) and posts to it.
	 */
	public void createChannel(String id, String name) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
		builder.setChannelId(id);
	}

	public void setVibrate(long[] pattern) {
		builder.setVibrate(pattern);
	}

	public void setSound(Uri sound) {
		builder.setSound(sound);
	}

	public void setLights(int argb, int onMs, int offMs) {
		builder.setLights(argb, onMs, offMs);
	}

	public void showNotification(Bundle message, PendingIntent intent) {
		// Auto-cancel removes the notification once it is tapped and the intent fires.
		builder.setContentTitle(message.getString("data.title"))
				.setContentText(message.getString("data.message"))
				.setAutoCancel(true)
				.setContentIntent(intent);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the current time in milliseconds cut down to an int, so each post normally
		// gets a new id and shows beside earlier ones rather than replacing them.
		manager.notify((int) System.currentTimeMillis(), builder.build());
	}
}
