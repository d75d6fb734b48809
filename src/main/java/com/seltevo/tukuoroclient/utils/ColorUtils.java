package com.seltevo.tukuoroclient.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;

public class ColorUtils {

	/***
	 * Loads android ColorStateList from the given XML resource id.
	 * 
	 * @param context
	 *            An active context for which to access resources.
	 * @param selectorId
	 *            The resource id where a selector resource is found.
	 * @return the loaded ColorStateList.
	 */
	public static ColorStateList getColorStateList(Context context, int selectorId) {
		try {
			XmlResourceParser parser = context.getResources().getXml(selectorId);
			ColorStateList colorStateList = ColorStateList.createFromXml(
					context.getResources(), parser);
			parser.close();
			return colorStateList;
		} catch (Exception e) {

		}

		throw new Error("Could not get ColotStateList with id " + selectorId);
	}
}
