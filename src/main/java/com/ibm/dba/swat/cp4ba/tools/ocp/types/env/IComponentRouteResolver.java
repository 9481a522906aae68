/*
 * Declares lookups that return the Route exposing the OPS service, Gitea and the mail client.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;

public interface IComponentRouteResolver {

	public Route getOPSRoute();

	public Route getGiteaRoute();

	public Route getMailClientRoute();

}
