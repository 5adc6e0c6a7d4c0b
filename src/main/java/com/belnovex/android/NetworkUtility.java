/*
 * Each request runs on a shared thread pool, and its result comes back through a Handler on the
 * main looper. post() turns the parameter map into a URL-encoded form body, posts it and parses
 * the reply as JSON, or builds a failure object. postObjectRequest sorts the reply into onComplete
 * or onError, postDeviceRegistration narrows the content to its "idx", and getBitmap uses the same
 * thread path for images.
 */
package com.belnovex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts requests to the push server as forms, off the main thread, and hands its answer to the
 * listener on the main thread. The server answers {"code", "message", "content"}: an answer with
 * content went through and reaches onComplete, one without reaches onError. A request that gets no
 * answer ends in onError with code "-1".
 */
public class NetworkUtility {

	public interface ObjectListener {
		void onComplete(String code, String message, JSONObject content);

		void onError(String code, String message);
	}

	public interface NetworkDeviceListener {
		void onComplete(String code, String message, String idx);

		void onError(String code, String message);
	}

	public interface NetworkBitmapListener {
		void onComplete(String code, String message, Bitmap bitmap);

		void onError(String code, String message);
	}

	/**
	 * One pool for every instance, since callers such as BelnoVexManager make a new NetworkUtility
	 * for each call; idle threads are reused and new ones are made when none is free.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Bound to the main looper, so it can be created on any thread and still delivers callbacks on
	 * the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Takes the caller's context; the requests need nothing from it.
	 */
	protected NetworkUtility(Context context) {
	}

	protected void postRequest(String url, HashMap<Object, Object> params, ObjectListener listener) {
		postObjectRequest(url, params, listener);
	}

	protected void postObjectRequest(final String url, final HashMap<Object, Object> params, final ObjectListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// post() always returns an object, a failure object included, so answer is never
				// null here.
				final JSONObject answer = post(url, params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null listener still sends the request; only the answer is dropped.
						if (listener == null) {
							return;
						}
						// optJSONObject is null when "content" is missing or not an object.
						// {"code":"200","message":"OK","content":{}} reaches onComplete even with
						// empty content, while {"code":"401","message":"bad key"} reaches onError
						// with "401".
						JSONObject content = answer.optJSONObject("content");
						if (content != null) {
							listener.onComplete(answer.optString("code"), answer.optString("message"), content);
						} else {
							listener.onError(answer.optString("code"), answer.optString("message"));
						}
					}
				});
			}
		});
	}

	protected void postDeviceChange(String url, HashMap<Object, Object> params, NetworkDeviceListener listener) {
		postDeviceRegistration(url, params, listener);
	}

	/**
	 * The same request, handing on the device's idx from the answer's content.
	 */
	protected void postDeviceRegistration(String url, HashMap<Object, Object> params, final NetworkDeviceListener listener) {
		postObjectRequest(url, params, new ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject content) {
				// optString yields "" when the content has no "idx".
				listener.onComplete(code, message, content.optString("idx"));
			}

			@Override
			public void onError(String code, String message) {
				listener.onError(code, message);
			}
		});
	}

	/**
	 * Downloads the image at the URL; one that can't be had or read ends in onError.
	 */
	protected void getBitmap(final String url, final NetworkBitmapListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// decodeStream returns null, not an exception, for data it can't decode, so a
					// non-image answer also ends in onError below.
					bitmap = BitmapFactory.decodeStream(conn.getInputStream());
				} catch (IOException e) {
					FPLogger.e("NetworkUtility", url, e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Copied into a final local so the Runnable posted to the main thread can read it.
				final Bitmap image = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (image != null) {
							listener.onComplete("200", "OK", image);
						} else {
							listener.onError("-1", "No image at " + url);
						}
					}
				});
			}
		});
	}

	private JSONObject post(String url, HashMap<Object, Object> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<Object, Object> param : params.entrySet()) {
				// The separator goes before every pair but the first, so {tag: "a b", identity:
				// "x"} becomes "tag=a+b&identity=x", in the map's iteration order.
				if (form.length() > 0) {
					form.append('&');
				}
				// String.valueOf turns a null key or value into the text "null".
				form.append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body is written and closed before getInputStream, which sends the request and
			// waits for the reply.
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// getInputStream throws IOException for an HTTP error status, so such a reply takes
			// the "-1" path and its body is not read.
			return new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
		} catch (IOException | JSONException e) {
			FPLogger.e("NetworkUtility", url, e);
			JSONObject failed = new JSONObject();
			try {
				failed.put("code", "-1");
				// String.valueOf keeps a null exception message as "null".
				failed.put("message", String.valueOf(e.getMessage()));
			} catch (JSONException ignored) {
			}
			return failed;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads in 8 KB chunks until end of stream, then closes the stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toByteArray();
	}
}
