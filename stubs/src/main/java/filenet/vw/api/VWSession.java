// Stand-in for the process engine client API (filenet.vw.api): VWSession, a logon to one connection point of the in-memory store.
package filenet.vw.api;

import standin.FileNetStore;

public class VWSession {
	private String bootstrapCEURI;
	private String user;
	private String connectionPointName;

	public void setBootstrapCEURI(String uri) {
		this.bootstrapCEURI = uri;
	}

	public void logon(String user, String password, String connectionPointName) throws VWException {
		try {
			FileNetStore.authenticate(user, password);
		} catch (RuntimeException e) {
			throw new VWException(e.getMessage());
		}
		if (FileNetStore.connectionPoint(connectionPointName) == null) {
			throw new VWException("Connection point '" + connectionPointName + "' not found");
		}
		this.user = user;
		this.connectionPointName = connectionPointName;
	}

	/** A copy of the queues and application spaces of the connection point's isolated region. */
	public VWSystemConfiguration fetchSystemConfiguration() throws VWException {
		return new VWSystemConfiguration(connectionPointName, FileNetStore.systemConfiguration(connectionPointName));
	}

	/** A copy of the web application settings and security groups of the connection point's isolated region. */
	public VWSystemAdministration fetchSystemAdministration() throws VWException {
		return new VWSystemAdministration(connectionPointName, FileNetStore.systemAdministration(connectionPointName));
	}

	@Override
	public String toString() {
		return "VWSession " + user + "@" + connectionPointName + " (" + bootstrapCEURI + ")";
	}
}
