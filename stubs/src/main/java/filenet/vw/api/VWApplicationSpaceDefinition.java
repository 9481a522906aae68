// Stand-in for the process engine client API (filenet.vw.api): VWApplicationSpaceDefinition, an application space with its users and roles.
package filenet.vw.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class VWApplicationSpaceDefinition implements java.io.Serializable {
	private final String name;
	private String[] authorizedUsers = new String[0];
	private final Map<String, VWRoleDefinition> roles = new LinkedHashMap<String, VWRoleDefinition>();

	VWApplicationSpaceDefinition(String name) {
		this.name = name;
	}

	VWApplicationSpaceDefinition(VWApplicationSpaceDefinition o) {
		this(o.name);
		this.authorizedUsers = o.authorizedUsers.clone();
		for (VWRoleDefinition r : o.roles.values()) {
			roles.put(r.getName(), new VWRoleDefinition(r));
		}
	}

	public String getName() {
		return name;
	}

	public String[] getAuthorizedUsers() {
		return authorizedUsers.clone();
	}

	public void setAuthorizedUsers(String[] users) {
		this.authorizedUsers = users.clone();
	}

	public VWRoleDefinition[] getRoleDefinitions() {
		return roles.values().toArray(new VWRoleDefinition[0]);
	}

	public VWRoleDefinition createRoleDefinition(String name) {
		VWRoleDefinition r = new VWRoleDefinition(name);
		roles.put(name, r);
		return r;
	}

	public void deleteRoleDefinition(String name) {
		roles.remove(name);
	}
}
