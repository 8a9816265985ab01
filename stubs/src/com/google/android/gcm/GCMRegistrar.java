// Stand-in for Google Cloud Messaging (com.google.android.gcm.GCMRegistrar): registers nothing,
// so the device never has a registration id.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		Log.i("GCMRegistrar", "No push service here; not registering");
	}
}
