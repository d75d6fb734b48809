/*
 * Copies a subclass's public fields to and from an Android Bundle by reflection, so the object can
 * travel as a Bundle and be rebuilt from one. Both directions take the field list from getFields,
 * skip fields marked BundyIgnore, and store each value under its field name with the "bundy_"
 * prefix. Ints and Strings are stored as they are, enums as their position in the constant list,
 * and other Serializable values as serializables. Any other field type, or a field that can't be
 * accessed, raises an Error.
 */
package com.seltevo.common.Bundies;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class Bundy {

	public Bundy() {
	}

	public Bundy(Bundle bundle) {
		populateFromBundle(bundle);
	}

	// prefix added to public field name prior copying the variable into the bundle
	@BundyIgnore
	private final static String bundyPrefix = "bundy_";

	public void populateFromBundle(Bundle bundle) {
		Field[] fields = getFields();
		for (Field field : fields) {
			// For example, a field named count is read from and written to the key "bundy_count".
			String bundleFieldName = bundyPrefix + field.getName();
			if (field.isAnnotationPresent(BundyIgnore.class)) {
				continue;
			}

			try {
				if (field.getType() == int.class) {
					// Bundle.getInt returns 0 for a missing key, and getString returns null, so
					// absent keys reset fields rather than leaving them unchanged.
					field.setInt(this, bundle.getInt(bundleFieldName));
				} else if (field.getType() == String.class) {
					field.set(this, bundle.getString(bundleFieldName));
				} else if (field.getType().isEnum()) {
					field.set(this, intToEnum(bundle, field, bundleFieldName));
				} else if (Serializable.class.isAssignableFrom(field.getType())) {
					field.set(this, bundle.getSerializable(bundleFieldName));
				} else {
					throw new Error("Could not read field " + this.getClass().getName() + "." + field.getName()
							+ " from bundle, type " + field.getType().getName() + " is not known");
				}
			} catch (IllegalAccessException ex) {
				throw new Error("Could not access field " + field.getName() + ": " + ex.getMessage());
			}
		}
	}

	/**
	 * Maps the stored index back to a constant by position, so the enum's declaration order must
	 * match the one used when writing. For example, 2 gives the third constant; a missing key
	 * reads 0 and gives the first, and an index past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Object intToEnum(Bundle bundle, Field field, String bundleFieldName) {
		int intValue = bundle.getInt(bundleFieldName);
		Object[] enumvalues = field.getType().getEnumConstants();
		return enumvalues[intValue];
	}

	public Bundle ToBundle() {
		return ToBundle(null);
	}

	public Bundle ToBundle(BundyToBundleOptions options) {
		Field[] fields = getFields();
		Bundle bundle = new Bundle();
		for (Field field : fields) {
			String bundleFieldName = bundyPrefix + field.getName();
			if (field.isAnnotationPresent(BundyIgnore.class)) {
				continue;
			}

			try {
				if (field.getType() == int.class) {
					bundle.putInt(bundleFieldName, field.getInt(this));
				} else if (field.getType() == String.class) {
					bundle.putString(bundleFieldName, (String) field.get(this));
				} else if (field.getType().isEnum()) {
					bundle.putInt(bundleFieldName, EnumToInt(field));
				} else if (Serializable.class.isAssignableFrom(field.getType())) {
					bundle.putSerializable(bundleFieldName, (Serializable) field.get(this));
				} else {
					throw new Error("Could not write field " + this.getClass().getName() + "." + field.getName()
							+ " to bundle, type " + field.getType().getName() + " is not known");
				}
			} catch (IllegalAccessException ex) {
				throw new Error("Could not access field " + field.getName() + ": " + ex.getMessage());
			}
		}

		return bundle;
	}

	/**
	 * Finds the constant by identity and stops at the first match; for constants {A, B, C} holding
	 * B, the result is 1. A null field value matches nothing and ends in the Error below.
	 */
	private int EnumToInt(Field field) throws IllegalAccessException {
		Object value = field.get(this);
		Object[] enumvalues = field.getType().getEnumConstants();
		int intVal = -1;
		for (int i = 0; i < enumvalues.length && intVal == -1; i++) {
			if (enumvalues[i] == value) {
				intVal = i;
			}
		}

		if (intVal == -1) {
			throw new Error("Could not write field " + this.getClass().getName() + "." + field.getName()
					+ " to bundle, enum value " + value + " was not found in vlaue list");
		}
		return intVal;
	}

	/**
	 * getFields returns public fields, inherited ones included; synthetic fields and names
	 * starting with "$" are dropped so only declared data is copied.
	 */
	private Field[] getFields() {
		Field[] fields = getClass().getFields();
		ArrayList<Field> fieldsList = new ArrayList<Field>();

		for (Field field : fields) {
			if (!field.isSynthetic() && !field.getName().startsWith("$")) {
				fieldsList.add(field);
			}
		}
		fields = new Field[fieldsList.size()];
		fields = fieldsList.toArray(fields);
		return fields;
	}

}
