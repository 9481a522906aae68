package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

/** The OCP stand-in fixture for tests of other actions' packages. */
public class OCPStandInAccess {
	private final OCPStandIn ocp;

	public OCPStandInAccess() throws Exception {
		ocp = new OCPStandIn();
	}

	public ILog log() {return ocp.log;}
	public ILocalConfig localConfig() {return ocp.localConfig;}
	public String resourcesBasePath() {return ocp.resourcesBasePath;}
	public String frontDoorUrl() {return ocp.server.frontDoorUrl();}
	public void setRetrievalConfig(RetrievalConfig rConfig) {ocp.rConfig = rConfig;}
	public void stop() {ocp.stop();}
}
