/*
 * Fluent builder that fills one Bundle with string and boolean values.
 */
package com.seltevo.tukuoroclient.utils;

import android.os.Bundle;

public class BundleBuilder {

	private Bundle bundle = new Bundle();
	
	public BundleBuilder Put(String name, String value) {
		bundle.putString(name, value);
		return this;
	}
	
	/**
	 * String.valueOf turns a null value into the text "null" instead of storing null.
	 */
	public BundleBuilder Put(String name, CharSequence value) {
		bundle.putString(name, String.valueOf(value));
		return this;
	}
	
	public BundleBuilder Put(String name, boolean value) {
		bundle.putBoolean(name, value);
		return this;
	}
	
	public Bundle build() {
		return bundle;
	}
}
