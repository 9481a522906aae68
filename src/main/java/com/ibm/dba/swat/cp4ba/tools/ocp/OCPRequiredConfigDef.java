package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;

import java.util.List;

/**
 * The namespaces and routes a set of capabilities needs from OpenShift.
 */
public class OCPRequiredConfigDef {
	public List<Namespace.NAMESPACE> namespaces;
	public List<Route.ROUTE> routes;

	public OCPRequiredConfigDef(List<Namespace.NAMESPACE> namespaces, List<Route.ROUTE> routes) {
		this.namespaces = namespaces;
		this.routes = routes;
	}
}
