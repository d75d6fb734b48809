/*
 * Turns intents and bundles into readable log text, and reads back an array stored in a bundle as
 * Serializable, checking each element's type.
 */
package com.seltevo.tukuoroclient.utils;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Array;

public class IntentUtils {

	public static String bundleToString(Bundle bundle) {
		if (bundle == null) {
			return "null";
		}

		StringBuilder sb = new StringBuilder();

		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			// One line per entry; key "id" holding Integer 5 gives id='5' (Integer).
			sb.append(String.format("%s='%s' (%s)", key,
					value == null ? "null" : value.toString(),
					value == null ? "null" : value.getClass().getSimpleName()));
			sb.append("\n");
		}

		return sb.toString();
	}

	public static String IntentToString(Intent intent) {
		if (intent == null) {
			return "null";
		}

		return "Action: " + intent.getAction() + "\n" + "Data: "
				+ intent.getDataString() + "\n"
				+ bundleToString(intent.getExtras());
	}

	/***
	 * Get type-safe serialized array from a bundle (serialized with
	 * intent.putExtra(String name, Serializable value) ).
	 */
	public static <T> T[] getSerializedArray(Bundle params, String name,
			Class<T> type) {

		Serializable obj = params.getSerializable(name);

		if (obj == null) {
			return null;
		}

		// Arrays of primitives such as int[] are not Object[] and are rejected here.
		if (!(obj instanceof Object[])) {
			throw new ClassCastException("Cannot cast type "
					+ obj.getClass().getName() + " to "
					+ Object[].class.getName());
		}

		Object[] arr = (Object[]) obj;

		@SuppressWarnings("unchecked")
		T[] result = (T[]) Array.newInstance(type, arr.length);

		for (int i = 0; i < arr.length; i++) {
			Object item = arr[i];
			// Each element must be an instance of type or a subclass; the first mismatch ends with
			// ClassCastException.
			if (!type.isAssignableFrom(item.getClass())) {
				throw new ClassCastException("Cannot cast type "
						+ item.getClass().getName() + " to " + type.getName());
			}
			result[i] = type.cast(item);
		}

		return result;
	}

}
