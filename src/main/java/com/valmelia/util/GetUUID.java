package com.valmelia.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GetUUID {
	/** This device's id: made on the first call, then kept in SharedPreferences. */
	public static String getMyUUID(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String uuid = preferences.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString("uuid", uuid).apply();
		}
		return uuid;
	}
}
