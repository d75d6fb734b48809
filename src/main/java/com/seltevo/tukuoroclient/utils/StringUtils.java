/*
 * Null-or-empty checks over any number of strings or text fields.
 */
package com.seltevo.tukuoroclient.utils;

import android.widget.EditText;

public class StringUtils {

	public static boolean notEmpty(CharSequence... args) {
		// True only if every argument is non-null and non-empty; with no arguments it returns
		// true, so empty() returns false.
		for (CharSequence s : args) if (s == null || s.toString().equals("")) return false;
		return true;
	}
	
	public static boolean notEmpty(EditText... args) {
		for (EditText ed : args) if (ed == null || ed.getText().toString().equals("")) return false;
		return true;
	}
	
	public static boolean empty(EditText... args) {
		return !notEmpty(args);
	}
	
	public static boolean empty(CharSequence... args) {
		return !notEmpty(args);
	}
}
