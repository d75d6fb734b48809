/*
 * Converts objects to and from strings in two formats: Java serialization wrapped in Base64, and
 * JSON via Gson.
 */
package com.seltevo.tukuoroclient.utils;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;

public class SerializationUtils {

	/**
	 * An IOException yields an empty string; Deserialize decodes with the same Base64.DEFAULT
	 * flag.
	 */
	public String SerializeToString(Serializable obj) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			new ObjectOutputStream(baos).writeObject(obj);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * A missing class throws an Error, while an IOException from corrupt or truncated data returns
	 * null after printing the trace.
	 */
	public Object Deserialize(String str) {
		ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(str,
				Base64.DEFAULT));
		try {
			return new ObjectInputStream(bais).readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new Error("Error deserializing", e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String serializeToJsonString(Serializable obj) {
		Gson gson = new Gson();
		return gson.toJson(obj);
	}

	public <T> Object deserializeFromJsonString(String json, Class<T> type) {
		Gson gson = new Gson();
		return gson.fromJson(json, type);
	}

	/**
	 * Use this Type overload for generic targets such as lists, where a Class cannot carry the
	 * element type.
	 */
	public Object deserializeFromJsonString(String json, Type type) {
		Gson gson = new Gson();
		return gson.fromJson(json, type);
	}
}
