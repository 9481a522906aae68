// Stand-in for the process engine client API (filenet.vw.api): VWRoleDefinition, a role of an application space.
package filenet.vw.api;

public class VWRoleDefinition implements java.io.Serializable {
	private final String name;
	private String description;
	private String homePageURL;
	private String[] workBasketNames = new String[0];
	private String[] members = new String[0];

	VWRoleDefinition(String name) {
		this.name = name;
	}

	VWRoleDefinition(VWRoleDefinition o) {
		this(o.name);
		this.description = o.description;
		this.homePageURL = o.homePageURL;
		this.workBasketNames = o.workBasketNames.clone();
		this.members = o.members.clone();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHomePageURL() {
		return homePageURL;
	}

	public void setHomePageURL(String homePageURL) {
		this.homePageURL = homePageURL;
	}

	public String[] getWorkBasketNames() {
		return workBasketNames.clone();
	}

	public void setWorkBasketNames(String[] names) {
		this.workBasketNames = names.clone();
	}

	public String[] getMembers() {
		return members.clone();
	}

	public void setMembers(String[] members) {
		this.members = members.clone();
	}
}
