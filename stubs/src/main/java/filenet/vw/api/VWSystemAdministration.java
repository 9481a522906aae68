// Stand-in for the process engine client API (filenet.vw.api): VWSystemAdministration
package filenet.vw.api;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.FileNetStore;

/**
 * Stand-in for the process engine client API (filenet.vw.api): VWSystemAdministration, the web application settings and
 * security groups of an isolated region. A fetched one is a copy; commit makes it the region's own.
 */
public class VWSystemAdministration implements java.io.Serializable {
	/** The connection point of a fetched copy, null for the region's own. */
	private final String connectionPoint;
	private final Map<String, VWWebApplication> webApps = new LinkedHashMap<String, VWWebApplication>();
	private String securityAdminGroup;
	private String securityConfigGroup;

	/** The region's own settings, kept by the stand-in store. */
	public VWSystemAdministration() {
		this.connectionPoint = null;
	}

	VWSystemAdministration(String connectionPoint, VWSystemAdministration source) {
		this.connectionPoint = connectionPoint;
		copy(source, this);
	}

	private static void copy(VWSystemAdministration from, VWSystemAdministration to) {
		to.webApps.clear();
		for (VWWebApplication w : from.webApps.values()) {
			to.webApps.put(w.getType(), new VWWebApplication(w));
		}
		to.securityAdminGroup = from.securityAdminGroup;
		to.securityConfigGroup = from.securityConfigGroup;
	}

	public VWWebApplication[] getWebApplications() {
		return webApps.values().toArray(new VWWebApplication[0]);
	}

	public VWWebApplication createWebApplication(String type) {
		VWWebApplication w = new VWWebApplication(type);
		webApps.put(type, w);
		return w;
	}

	public void deleteWebApplication(String type) {
		webApps.remove(type);
	}

	public String getSecurityAdminGroup() {
		return securityAdminGroup;
	}

	public void setSecurityAdminGroup(String group) {
		this.securityAdminGroup = group;
	}

	public String getSecurityConfigGroup() {
		return securityConfigGroup;
	}

	public void setSecurityConfigGroup(String group) {
		this.securityConfigGroup = group;
	}

	public void commit() throws VWException {
		if (connectionPoint != null) {
			FileNetStore.commit(connectionPoint, new VWSystemAdministration(null, this));
		}
	}
}
