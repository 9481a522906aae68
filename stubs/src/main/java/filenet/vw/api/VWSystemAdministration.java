// Stand-in for the process engine client API (filenet.vw.api): VWSystemAdministration
package filenet.vw.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the process engine client API (filenet.vw.api): VWSystemAdministration, the web application settings and
 * security groups of an isolated region. A fetched one is a copy; commit writes it back to the region's own.
 */
public class VWSystemAdministration {
	private final VWSystemAdministration source;
	private final Map<String, VWWebApplication> webApps = new LinkedHashMap<String, VWWebApplication>();
	private String securityAdminGroup;
	private String securityConfigGroup;

	/** The region's own settings, kept by the stand-in store. */
	public VWSystemAdministration() {
		this.source = null;
	}

	VWSystemAdministration(VWSystemAdministration source) {
		this.source = source;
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
		if (source != null) {
			synchronized (source) {
				copy(this, source);
			}
		}
	}
}
