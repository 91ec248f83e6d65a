package com.elmelia.ads.mp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public final class MVDONetworkManager {

	private static final int TIMEOUT_MS = 15000;

	/**
	 * Returns the whole response body, read before the connection is closed. A connect timeout
	 * throws ConnectTimeoutException, a read timeout SocketTimeoutException, and a status outside
	 * 2xx ClientProtocolException.
	 */
	public static InputStream doGet(String url) throws ConnectTimeoutException, SocketTimeoutException,
			ClientProtocolException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			try {
				connection.connect();
			} catch (SocketTimeoutException e) {
				throw new ConnectTimeoutException("Connect to " + url + " timed out");
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299)
				throw new ClientProtocolException("HTTP status " + status + " for " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return new ByteArrayInputStream(out.toByteArray());
		} finally {
			connection.disconnect();
		}
	}

	public static boolean isInternetAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * The active network's type name in lower case, e.g. "wifi" or "mobile"; "none" without one.
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info == null ? "none" : info.getTypeName().toLowerCase(Locale.ENGLISH);
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
