// Stand-in for Google Cloud Messaging's client, which is not served on Maven Central: message types
// are read from the intent, and registration ids are issued here and kept per sender.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	static final Map<String, String> sRegistrations = new HashMap<String, String>();
	static GoogleCloudMessaging sInstance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) throw new IOException("MISSING_SENDER");
		String senders = String.join(",", senderIds);
		String id = sRegistrations.get(senders);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sRegistrations.put(senders, id);
		}
		return id;
	}
}
