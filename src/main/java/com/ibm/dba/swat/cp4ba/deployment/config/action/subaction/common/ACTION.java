package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common;

import java.util.Arrays;
import java.util.List;

/**
 * Action of a sub action on an entity. Each sub action accepts only some of them, given as one of
 * the lists below when parsing.
 */
public enum ACTION {
	ADD("add"),
	DELETE("delete"),
	UPDATE("update"),
	REMOVE("remove"),
	COPY("copy"),
	IMPORT("import");

	public static final List<ACTION> ADD_DELETE_UPDATE = Arrays.asList(ADD, DELETE, UPDATE);
	public static final List<ACTION> ADD_REMOVE = Arrays.asList(ADD, REMOVE);
	public static final List<ACTION> ADD_REMOVE_UPDATE = Arrays.asList(ADD, REMOVE, UPDATE);
	public static final List<ACTION> IMPORT_COPY_UPDATE_DELETE = Arrays.asList(IMPORT, COPY, UPDATE, DELETE);

	public final String label;
	public final String labelUpper;

	private ACTION(String label) {
		this.label = label;
		this.labelUpper = label.toUpperCase();
	}

	/**
	 * Matches the label ignoring case among the allowed actions; anything else throws.
	 */
	public static ACTION parse(List<ACTION> allowed, String str) {
		for (ACTION value : allowed) {
			if (value.label.equalsIgnoreCase(str)) {
				return value;
			}
		}
		throw new IllegalArgumentException(str + " is not a known action - Allowed are " + allowed);
	}
}
