/*
 * Supplies the namespace lookups shared by the environment adapters. The constructor copies the
 * namespace list and the CP4BA namespace from the input once. Each resolve method then either
 * returns that namespace or asks the namespace list for a common-service or ADS ML service
 * namespace.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespaces;

public abstract class AbstractNSResolver extends Constants implements IComponentNSResolver
{
	protected InputData inputData;
	protected Namespaces namespaces;
	protected Namespace cp4baNS;

	protected AbstractNSResolver(final InputData inputData)
	{
		this.inputData = inputData;
		this.namespaces = inputData.namespaces;
		this.cp4baNS = inputData.cp4baNS;
	}

	@Override
	public Namespace resolveCP4BANS()
	{
		return this.cp4baNS;
	}

	@Override
	public Namespace resolveCSGlobalNamespace()
	{
		return this.namespaces.getCommonServiceGlobalNamespace();
	}
	
	@Override
	public Namespace resolveCSLocalNamespace()
	{
		// The scoped common-service namespace is looked up relative to the CP4BA namespace, so it
		// depends on which CP4BA namespace was given.
		return this.namespaces.getCommonServiceScopedNamespace(this.cp4baNS);
	}
	
	@Override
	public Namespace resolveOPSServiceNamespace()
	{
		return this.namespaces.getADSMLServiceServiceNamespace();
	}
}
