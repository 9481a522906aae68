package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;

import java.util.List;

/**
 * What the environment has to offer for a run: the required namespaces, routes and capabilities
 * (null where nothing is required).
 */
public interface IValidationSettings {
	List<Namespace.NAMESPACE> getRequiredNamespaces();
	List<Route.ROUTE> getRequiredRoutes();
	List<CAPABILITY> getCapabilities();
}
