/*
 * Adds cluster connection settings and management of a local OpenLDAP server to the namespace
 * resolver. The constructor copies the logger, SSL flag, API URL, bearer token and CP4BA version
 * from the input. readLDAP uses them to find the LDAP pod by label, run ldapsearch inside it and
 * wrap the output in an LDIFManager. localLDAPServerManager stays null until readLDAP succeeds,
 * and that is what hasLocalLDAP reports.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.ExecuteCall;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.AbstractOCPConnection;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.okhttp.OKHttpRequestAdapter;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ExecuteCmdResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ILDAPInfo;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pod;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pods;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;

import java.time.Duration;
import java.util.List;

public abstract class AbstractLocalLDAPBase extends AbstractNSResolver
{
	public final static String CLASSNAME = AbstractLocalLDAPBase.class.getName();

	protected ILog log;
	protected LDIFManager localLDAPServerManager;
	protected boolean disableSSLCheck;
	protected String ocpBaseUrl;
	protected String ocpBearerToken;
	protected CP4BAVERSION cp4baVersion;
	
	
	public AbstractLocalLDAPBase(final InputData inputData)
	{
		super(inputData);
		this.log = inputData.log;
		this.disableSSLCheck = inputData.disableSSLCheck;
		this.ocpBaseUrl = inputData.ocpBaseUrl;
		this.ocpBearerToken = inputData.ocpBearerToken;
		this.cp4baVersion = inputData.cp4baCluster.getCP4BAClusterVersion();
	}
	
	/**
	 * Requires readLDAP to have created the LDIF manager first, since the manager is updated
	 * without a null check.
	 */
	public void updateLogger(final ILog log)
	{
		this.log = log;
		this.localLDAPServerManager.updateLogger(log);
	}


	
	public boolean hasLocalLDAP()
	{
		if ( this.localLDAPServerManager != null )
		{
			return true;
		}
		return false;
	}
	
	public LDIFManager getLocalLDAPServerManager()
	{
		return this.localLDAPServerManager;
	}
	
	
	//
	// helper methods
	//

	protected void readLDAP(final ILDAPInfo locaLdapBaseInfo, final EnvironmentInformation envInfo, final Secret customLdifSecret, final ConfigMap customLdifConfigMap)
	{
		// The LDAP info supplies the namespace, pod label and credentials, so the caller must have
		// filled them in before this call.
		final Pods pods = OCPManagerUtil.getPodsWithLabel(this.log, this.disableSSLCheck, this.ocpBaseUrl, this.ocpBearerToken, this.cp4baVersion, locaLdapBaseInfo.getLDAPNamespace().name, locaLdapBaseInfo.getLDAPPodLabelKey(), locaLdapBaseInfo.getLDAPPodLabelValue());
		final List<Pod> openLDAPPods = pods.getPods();
		if (!openLDAPPods.isEmpty())
		{
			// read ldif from LDAP server itself!
			final Pod openLDAPPod = openLDAPPods.get(0);
			// Only the first matching pod is queried. The password is wrapped in single quotes,
			// with each embedded quote turned into '\'' so the shell keeps it as one argument. The
			// filter returns person and group entries under the search base.
			final String command = new StringBuilder("ldapsearch -x -b \"").append(locaLdapBaseInfo.getLDAPSearchBase()).append("\" -w '").append(String.valueOf(locaLdapBaseInfo.getLDAPBindPassword()).replace("'", "'\\''")).append("' -H ldap://localhost:").append(locaLdapBaseInfo.getLDAPServerPort()).append(" -D '").append(locaLdapBaseInfo.getLDAPBindUserName()).append("' \"(|(objectclass=inetOrgPerson)(objectclass=groupOfNames))\"").toString();
			ExecuteCmdResult cmdResult = null;
			int attempts = 0;
			// Each attempt opens a new connection. The loop checks after incrementing, so it runs
			// at most six times (attempts 1 to 6) and stops at the first success.
			do
			{
				attempts++;
				final AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(this.log, this.disableSSLCheck, Duration.ZERO, Duration.ofMinutes(1), this.ocpBaseUrl, this.ocpBearerToken); // read/write without timeout, 1 minute connect timeout, URL, bearerToken
				cmdResult = ExecuteCall.executeCmdInContainer(ocpConnection, openLDAPPod.namespace, openLDAPPod.name, openLDAPPod.getFirstContainerName(), command);
			}
			while ( cmdResult.isSuccess() == false && attempts <= 5);
			// The secret form is chosen when a secret is given; otherwise the ConfigMap form is
			// used, as the Cloud Pak Deployer adapter does by passing a null secret.
			if (cmdResult.isSuccess())
			{
				// create LDIF management object for current Local LDAP server!
				this.localLDAPServerManager =
						(customLdifSecret != null) ?
								new LDIFManager(this.log, envInfo, true, customLdifSecret, locaLdapBaseInfo, cmdResult.getResponse(), false)
								:
								new LDIFManager(this.log, envInfo, customLdifConfigMap, locaLdapBaseInfo, cmdResult.getResponse(), false)
						;
			}
			else
			{
				this.log.logWarning(AbstractLocalLDAPBase.CLASSNAME, "init", "Could not read current content from local OpenLDAP server");
			}
		}
		else
		{
			this.log.logWarning(AbstractLocalLDAPBase.CLASSNAME, "init", new StringBuilder("Could not find pod(s) with label '").append(locaLdapBaseInfo.getLDAPPodLabelKey()).append("=").append(locaLdapBaseInfo.getLDAPPodLabelValue()).append("'").toString());
		}
	}

}
