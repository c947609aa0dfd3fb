/*
 * Stand-in for Google Play Services' GoogleCloudMessaging: one instance per process, whose
 * registration id is made from the sender ids and a random UUID kept by the instance; the message
 * type is read from the intent's "message_type" extra (a plain message when absent).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	private static GoogleCloudMessaging instance;
	private final String id = UUID.randomUUID().toString();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	public String register(String... senderIds) throws IOException {
		// Returns at once and never throws, unlike the SDK's blocking network call.
		return String.join(",", senderIds) + ":" + id;
	}
}
