package filenet.vw.api;

import standin.FileNetStore;

/** Stand-in for the process engine client API (filenet.vw.api): VWSession, a logon to one connection point of the in-memory store. */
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

	public String getConnectionPointName() {
		return connectionPointName;
	}

	public String getUserName() {
		return user;
	}

	@Override
	public String toString() {
		return "VWSession " + user + "@" + connectionPointName + " (" + bootstrapCEURI + ")";
	}
}
