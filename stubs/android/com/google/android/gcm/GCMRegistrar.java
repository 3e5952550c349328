/*
 * Stand-in for Google's push registration (GCM client library and its server), which can't be had here.
 * register() issues the registration id itself, in place of Google's push server, and all state is kept in
 * the app's SharedPreferences, so that a later start sees the id of an earlier one.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// This stub only logs, unlike the library, which throws when the device cannot receive
		// push.
		Log.i(TAG, "device supports push: " + android.os.Build.MODEL);
	}

	/** The app must declare its own C2D_MESSAGE permission, as Google's library asks. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/** Registers the device; a device that has an id keeps it, as Google's server answers the same id again. */
	public static void register(Context context, String... senderIds) {
		if (getRegistrationId(context).length() == 0) {
			// The id is stored at once and no onRegistered callback follows, unlike the library,
			// which answers later.
			String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
			prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
			Log.i(TAG, "registered " + regId + " for " + senderIds[0]);
		}
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void unregister(Context context) {
		prefs(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
		Log.i(TAG, "unregistered");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
