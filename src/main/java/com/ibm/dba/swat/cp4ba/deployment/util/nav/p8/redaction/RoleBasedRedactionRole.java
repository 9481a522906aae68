package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8ConnectionConfigurationDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A redaction role of a repository: viewers see the content under a policy's redactions, editors
 * may change the redactions. The assignees of an editor role must also be repository-level
 * redaction editors; adding one that is not yet marks the role as having new assignees, which the
 * caller stores with the repository's redaction permissions before saving the role.
 */
public class RoleBasedRedactionRole {

	public enum TYPE {
		EDITOR("editor"),
		VIEWER("viewer");

		public final String label;

		private TYPE(String label) {
			this.label = label;
		}

		public static TYPE parse(String value) {
			for (TYPE type : values()) {
				if (type.label.equalsIgnoreCase(value)) return type;
			}
			throw new IllegalArgumentException(value + " is not a valid redaction role type. Valid are [editor, viewer]");
		}
	}

	private String id;
	private String name;
	private String description;
	private TYPE type;
	private List<RoleBasedRedactionAssignee> assignees = new ArrayList<RoleBasedRedactionAssignee>();
	private P8ConnectionConfigurationDetails conDetails;
	private boolean hasNewAssignees;

	private RoleBasedRedactionRole(TYPE type, String name, String description, P8ConnectionConfigurationDetails conDetails) {
		this.type = type;
		this.name = name;
		this.description = description;
		this.conDetails = conDetails;
	}

	/**
	 * A role as the navigator lists it; conDetails are those of the role's repository.
	 */
	public RoleBasedRedactionRole(JSONObject json, P8ConnectionConfigurationDetails conDetails) {
		this(TYPE.parse(json.getString("type")), json.optString("name", null), json.optString("description", null), conDetails);
		this.id = json.optString("id", null);
		JSONArray arr = json.optJSONArray("assignees", new JSONArray());
		for (int i = 0; i < arr.length(); i++) {
			this.assignees.add(new RoleBasedRedactionAssignee(arr.getJSONObject(i)));
		}
	}

	public static RoleBasedRedactionRole createViewerRole(String name, String description, List<RoleBasedRedactionAssignee> assignees) {
		RoleBasedRedactionRole role = new RoleBasedRedactionRole(TYPE.VIEWER, name, description, null);
		for (RoleBasedRedactionAssignee assignee : assignees) {
			role.addAssignee(assignee);
		}
		return role;
	}

	public static RoleBasedRedactionRole createEditorRole(P8ConnectionConfigurationDetails conDetails, String name, String description, List<RoleBasedRedactionAssignee> assignees) {
		RoleBasedRedactionRole role = new RoleBasedRedactionRole(TYPE.EDITOR, name, description, conDetails);
		for (RoleBasedRedactionAssignee assignee : assignees) {
			role.addAssignee(assignee);
		}
		return role;
	}

	public String getId() { return this.id; }
	public String getName() { return this.name; }
	public TYPE getType() { return this.type; }

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * An assignee of an editor role that is no repository-level redaction editor yet is made one.
	 */
	public void addAssignee(RoleBasedRedactionAssignee assignee) {
		this.assignees.add(assignee);
		if (this.type == TYPE.EDITOR && !this.conDetails.hasRedactionEditor(assignee.getShortName())) {
			this.conDetails.addRedactionRoleEditor(assignee);
			this.hasNewAssignees = true;
		}
	}

	public boolean hasAssigneeByName(String name) {
		for (RoleBasedRedactionAssignee assignee : assignees) {
			if (name.equals(assignee.getName()) || name.equals(assignee.getDistinguishedName())) return true;
		}
		return false;
	}

	public boolean hasAssigneeByDisplayName(String displayName) {
		for (RoleBasedRedactionAssignee assignee : assignees) {
			if (displayName.equals(assignee.getDisplayName())) return true;
		}
		return false;
	}

	public void removeAssigneeByDisplayName(String displayName) {
		this.assignees.removeIf(assignee -> displayName.equals(assignee.getDisplayName()));
	}

	public boolean hasNewAssignees() {
		return this.hasNewAssignees;
	}

	public void resetHasNewAssignees() {
		this.hasNewAssignees = false;
	}

	public JSONObject toJSON() {
		JSONArray arr = new JSONArray();
		for (RoleBasedRedactionAssignee assignee : assignees) {
			arr.put(assignee.toJSON());
		}
		return new JSONObject().put("id", this.id).put("name", this.name).put("description", this.description).put("type", this.type.label).put("assignees", arr);
	}

	@Override
	public String toString() {
		return "Redaction role '" + this.name + "' (" + this.type.label + "), assignees " + this.assignees;
	}
}
