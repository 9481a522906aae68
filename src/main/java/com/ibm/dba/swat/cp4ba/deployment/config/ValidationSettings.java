/*
 * Holds the settings Validation reads from the config file, together with the messages gathered
 * while reading them. The reader creates the lists once and fills them in place. Capabilities are
 * set as a whole through setCapabilities and stay null until then.
 */
package com.ibm.dba.swat.cp4ba.deployment.config;

import com.ibm.dba.swat.cp4ba.tools.ocp.CAPABILITY;
import com.ibm.dba.swat.cp4ba.tools.ocp.IValidationSettings;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings read by Validation.getValidationSettings from the config file: start message, command
 * line parameter definitions, required capabilities, and the messages found while reading them.
 */
public class ValidationSettings implements IValidationSettings {
	public String startMessage;
	public final List<String> errorMessages = new ArrayList<String>();
	public final List<String> warningMessages = new ArrayList<String>();
	public final List<Validation.CmdLineValidationParam> cmdLineValidationArgs = new ArrayList<Validation.CmdLineValidationParam>();
	private List<CAPABILITY> capabilities;

	public void addCmdLineParamValidation(Validation.CmdLineValidationParam param) {
		cmdLineValidationArgs.add(param);
	}

	public void setCapabilities(List<CAPABILITY> capabilities) {
		this.capabilities = capabilities;
	}

	@Override
	public List<CAPABILITY> getCapabilities() {
		return capabilities;
	}

	/**
	 * Returns null, not an empty list, so a caller must check for null before iterating.
	 * getRequiredRoutes below behaves the same way.
	 */
	@Override
	public List<Namespace.NAMESPACE> getRequiredNamespaces() {
		return null;
	}

	@Override
	public List<Route.ROUTE> getRequiredRoutes() {
		return null;
	}
}
