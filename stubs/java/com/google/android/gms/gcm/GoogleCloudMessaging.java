/* Stand-in for Google Cloud Messaging of play-services-gcm (not served by any registry): a plain
 * stand-in. register() makes a registration id for a sender list and keeps it for this process;
 * getMessageType() reads the type a GCM message intent carries. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final Map<String, String> registrations = new HashMap<String, String>();
	private static GoogleCloudMessaging instance;
	Context context;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
			instance.context = context;
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		String key = Arrays.toString(senderIds);
		synchronized (registrations) {
			String id = registrations.get(key);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				registrations.put(key, id);
			}
			return id;
		}
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
