package com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONObject;

/**
 * An entry template of a P8 repository as the navigator lists and saves it: id, name, type
 * (document or folder), target class, default save location, options, security and custom layout.
 * As a result of a save or delete it carries success or the error.
 */
public class P8EntryTemplate extends AbstractBaseResult {

	public enum TYPE {
		DOCUMENT("document"),
		FOLDER("folder");

		public final String label;

		private TYPE(String label) {
			this.label = label;
		}

		public static TYPE parse(String value) {
			for (TYPE type : values()) {
				if (type.label.equalsIgnoreCase(value)) return type;
			}
			throw new IllegalArgumentException(value + " is not a valid entry template type. Valid are [document, folder]");
		}
	}

	private JSONObject entryTemplate;

	public P8EntryTemplate(JSONObject entryTemplate) {
		this.entryTemplate = entryTemplate;
	}

	public P8EntryTemplate(String errorMessage) {
		this.entryTemplate = new JSONObject();
		setError(errorMessage);
	}

	/**
	 * Reads a save or delete reply: "errors" is a failure.
	 */
	public void setJSON(JSONObject json) {
		if (json.has("errors")) {
			setError(json.toString(1));
		}
	}

	public String getId() {
		return entryTemplate.optString("id", null);
	}

	public String getName() {
		return entryTemplate.optString("name", null);
	}

	public JSONObject getJSON() {
		return entryTemplate;
	}

	@Override
	public String toString() {
		return isFailure() ? "Error: " + getErrorMessage() : "EntryTemplate: '" + getName() + "' (" + getId() + "), type '" + entryTemplate.optString("type") + "'";
	}
}
