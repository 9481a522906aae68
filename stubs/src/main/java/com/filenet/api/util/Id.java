// Stand-in for the content engine client API (com.filenet.api): Id, an object identifier in the form {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}.
package com.filenet.api.util;

import java.util.Locale;
import java.util.UUID;

public class Id implements java.io.Serializable {
	private final String value;

	public Id(String id) {
		String s = id.trim().toUpperCase(Locale.ENGLISH);
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1);
		}
		UUID.fromString(s);
		this.value = "{" + s + "}";
	}

	public static Id createId() {
		return new Id(UUID.randomUUID().toString());
	}

	public static boolean isId(String s) {
		try {
			new Id(s);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Id && ((Id) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
