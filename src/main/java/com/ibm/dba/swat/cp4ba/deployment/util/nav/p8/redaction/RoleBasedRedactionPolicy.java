/*
 * Models a redaction policy that keeps its reasons, editor roles and viewer roles as lists of
 * names. It is built either from reason and role objects or from the navigator's JSON. isModified
 * records whether anything changed after construction, and the list add and remove methods flag a
 * change only when the list really changes. toJSON writes the same field shape that the JSON
 * constructor reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A redaction policy: the redaction reasons it covers and the roles that edit or view them.
 * Reasons and roles are referenced by name (the navigator keeps their ids).
 */
public class RoleBasedRedactionPolicy {

	/**
	 * Null for a policy built in code; only the JSON constructor sets it.
	 */
	private String id;
	private String name;
	private String description;
	private List<String> reasons = new ArrayList<String>();
	private List<String> editors = new ArrayList<String>();
	private List<String> viewers = new ArrayList<String>();
	/**
	 * Both constructors leave this false. Only the setters and list mutators below set it, and
	 * nothing in this class clears it.
	 */
	private boolean isModified;

	/**
	 * Only the names of the given reasons and roles are kept. A null list throws
	 * NullPointerException in the for-each loop.
	 */
	public RoleBasedRedactionPolicy(String name, String description, List<RoleBasedRedactionReason> reasons, List<RoleBasedRedactionRole> editors, List<RoleBasedRedactionRole> viewers) {
		this.name = name;
		this.description = description;
		for (RoleBasedRedactionReason reason : reasons) this.reasons.add(reason.getName());
		for (RoleBasedRedactionRole role : editors) this.editors.add(role.getName());
		for (RoleBasedRedactionRole role : viewers) this.viewers.add(role.getName());
	}

	public RoleBasedRedactionPolicy(JSONObject json) {
		this.id = json.optString("id", null);
		this.name = json.optString("name", null);
		this.description = json.optString("description", null);
		// A missing array is read as empty. Each element is cast to String, so a non-string entry
		// throws ClassCastException.
		for (Object o : json.optJSONArray("reasons", new JSONArray())) this.reasons.add((String) o);
		for (Object o : json.optJSONArray("editors", new JSONArray())) this.editors.add((String) o);
		for (Object o : json.optJSONArray("viewers", new JSONArray())) this.viewers.add((String) o);
	}

	public String getId() { return this.id; }
	public String getName() { return this.name; }
	public String getDescription() { return this.description; }

	/**
	 * Marks the policy modified even when the new name equals the old one.
	 */
	public void setName(String name) {
		this.name = name;
		this.isModified = true;
	}

	public void setDescription(String description) {
		this.description = description;
		this.isModified = true;
	}

	public boolean hasReason(String name) { return this.reasons.contains(name); }
	public boolean hasEditorRole(String name) { return this.editors.contains(name); }
	public boolean hasViewerRole(String name) { return this.viewers.contains(name); }

	/**
	 * The && short-circuits, so add runs only when the name is absent, and |= keeps an earlier
	 * true. For example, adding reason "PII" twice stores "PII" once and sets the flag only on the
	 * first call.
	 */
	public void addReason(RoleBasedRedactionReason reason) { this.isModified |= !this.reasons.contains(reason.getName()) && this.reasons.add(reason.getName()); }
	public void addEditorRole(RoleBasedRedactionRole role) { this.isModified |= !this.editors.contains(role.getName()) && this.editors.add(role.getName()); }
	public void addViewerRole(RoleBasedRedactionRole role) { this.isModified |= !this.viewers.contains(role.getName()) && this.viewers.add(role.getName()); }
	/**
	 * List.remove(Object) drops the first equal entry and reports whether there was one, so
	 * removing an absent name leaves the flag as it was.
	 */
	public void removeReason(String name) { this.isModified |= this.reasons.remove(name); }
	public void removeEditorRole(String name) { this.isModified |= this.editors.remove(name); }
	public void removeViewerRole(String name) { this.isModified |= this.viewers.remove(name); }

	public boolean isModified() {
		return this.isModified;
	}

	/**
	 * A null id drops the "id" key, so a policy created in code is written without one.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("id", this.id).put("name", this.name).put("description", this.description)
				.put("reasons", new JSONArray(this.reasons)).put("editors", new JSONArray(this.editors)).put("viewers", new JSONArray(this.viewers));
	}

	@Override
	public String toString() {
		return "Redaction policy '" + this.name + "', reasons " + this.reasons + ", editors " + this.editors + ", viewers " + this.viewers;
	}
}
