package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

import com.filenet.api.admin.PEConnectionPoint;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;

/**
 * A logged-on process engine session together with the connection point it was opened on.
 */
public class PESession {

	private final PEConnectionPoint connectionPoint;
	private final VWSession vwSession;
	private VWSystemConfiguration systemConfiguration;

	public PESession(PEConnectionPoint connectionPoint, VWSession vwSession) {
		this.connectionPoint = connectionPoint;
		this.vwSession = vwSession;
	}

	public VWSession getVWSession() {
		return vwSession;
	}

	/**
	 * The system configuration that queue and application space definitions are read from and
	 * committed through. With refresh a new one is fetched from the process engine.
	 */
	public VWSystemConfiguration getSystemConfiguration(boolean refresh) throws VWException {
		if (refresh || systemConfiguration == null) {
			systemConfiguration = vwSession.fetchSystemConfiguration();
		}
		return systemConfiguration;
	}

	public String getIsolatedRegionName() {
		return connectionPoint.get_IsolatedRegion().get_DisplayName();
	}

	public String getObjectStoreName() {
		return connectionPoint.get_IsolatedRegion().get_ObjectStore().get_SymbolicName();
	}

	@Override
	public String toString() {
		return "PESession[connectionPoint=" + connectionPoint.get_Name() + "]";
	}
}
