/*
 * Parses enum constants by exact name; the overloads differ only in what happens on an unknown
 * name: return a default, throw a supplied throwable, or fall back to the first constant.
 */
package com.seltevo.tukuoroclient.utils;

public class EnumUtils {

	public static <T extends Enum<T>> T getEnumValue(Class<T> enumType,
			String name, T defaultValue) {
		try {
			// Enum.valueOf throws IllegalArgumentException for an unknown name but
			// NullPointerException for null, which these catches do not handle.
			return Enum.valueOf(enumType, name);
		} catch (IllegalArgumentException ex) {
			return defaultValue;
		}
	}

	public static <T extends Enum<T>> T getEnumValue(Class<T> enumType,
			String name, Error er) {
		try {
			return Enum.valueOf(enumType, name);
		} catch (IllegalArgumentException ex) {
			throw er;
		}
	}

	public static <T extends Enum<T>> T getEnumValue(Class<T> enumType,
			String name, Exception ex) throws Exception {
		try {
			return Enum.valueOf(enumType, name);
		} catch (IllegalArgumentException exception) {
			throw ex;
		}
	}

	public static <T extends Enum<T>> T getEnumValue(Class<T> enumType,
			String name, Throwable throwable) throws Throwable {
		try {
			return Enum.valueOf(enumType, name);
		} catch (IllegalArgumentException ex) {
			throw throwable;
		}
	}

	/***
	 * Parse given string to the given enum type. Returns the first element of
	 * the enumeration if the string does not match.
	 */
	public static <T extends Enum<T>> T getEnumValue(Class<T> enumType,
			String name) {
		try {
			return Enum.valueOf(enumType, name);
		} catch (IllegalArgumentException ex) {
			// With enum {A, B} and name "C" this returns A.
			return enumType.getEnumConstants()[0];
		}
	}

	/**
	 * Compares declaration order: with enum {LOW, HIGH}, IsFirstHigher(HIGH, LOW) is true because
	 * 1 > 0.
	 */
	public static <T extends Enum<T>> boolean IsFirstHigher(T first, T second) {
		return first.ordinal() > second.ordinal();
	}
}
