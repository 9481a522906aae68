/*
 * Builds an in-memory view of a local OpenLDAP server's entries for the environment adapters that
 * extend this base. The constructor copies the connection settings and the cluster version from
 * the input data. A subclass then calls readLDAP with its LDAP details. readLDAP finds the server
 * pod by label, runs ldapsearch inside it through the cluster API and, on success, stores an
 * LDIFManager built from the output. hasLocalLDAP and getLocalLDAPServerManager expose that
 * manager, and updateLogger keeps the manager's logger in step with this object's.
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

public abstract class AbstractLocalLDAPBase extends AbstractNSResolver {
    public static final String CLASSNAME = AbstractLocalLDAPBase.class.getName();

    protected ILog log;
    protected LDIFManager localLDAPServerManager;
    protected boolean disableSSLCheck;
    protected String ocpBaseUrl;
    protected String ocpBearerToken;
    protected CP4BAVERSION cp4baVersion;

    public AbstractLocalLDAPBase(InputData inputData) {
        super(inputData);
        this.log = inputData.log;
        this.disableSSLCheck = inputData.disableSSLCheck;
        this.ocpBaseUrl = inputData.ocpBaseUrl;
        this.ocpBearerToken = inputData.ocpBearerToken;
        cp4baVersion = inputData.cp4baCluster.getCP4BAClusterVersion();
    }

    /**
     * Replaces the logger here and also in the LDAP manager if it already exists, so both write to
     * the same log from then on.
     */
    public void updateLogger(ILog log) {
        this.log = log;
        if (localLDAPServerManager != null) {
            localLDAPServerManager.updateLogger(log);
        }
    }

    /**
     * True only after a readLDAP call has succeeded; a failed read leaves the field as it was.
     */
    public boolean hasLocalLDAP() {
        if (localLDAPServerManager != null) return true;
        return false;
    }

    public LDIFManager getLocalLDAPServerManager() {
        return localLDAPServerManager;
    }

    protected void readLDAP(ILDAPInfo locaLdapBaseInfo, EnvironmentInformation envInfo, Secret customLdifSecret, ConfigMap customLdifConfigMap) {
        Pods pods = OCPManagerUtil.getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, locaLdapBaseInfo.getLDAPNamespace().name, locaLdapBaseInfo.getLDAPPodLabelKey(), locaLdapBaseInfo.getLDAPPodLabelValue(), false);
        List<Pod> openLDAPPods = pods.getPods();            
        if (!openLDAPPods.isEmpty()) {
            // Only the first matching pod is queried, in the order the pod list returns them.
            Pod openLDAPPod = openLDAPPods.get(0);
            
            // The password is put in single quotes, and each quote inside it becomes '\'' so the
            // shell reads it literally. The filter asks for both person and group entries, which
            // together form the current directory content.
            String command = "ldapsearch -x -b \"" + locaLdapBaseInfo.getLDAPSearchBase() + "\" -w '" + String.valueOf(locaLdapBaseInfo.getLDAPBindPassword()).replace("'", "'\\''") + "' -H ldap://localhost:" + locaLdapBaseInfo.getLDAPServerPort() +" -D '" + locaLdapBaseInfo.getLDAPBindUserName() + "' \"(|(objectclass=inetOrgPerson)(objectclass=groupOfNames))\"";
            
            ExecuteCmdResult cmdResult = null;
            int attempts = 0;
            // A new connection is built on each try. attempts is incremented before the check, so
            // a failing command runs at most six times (attempts 1 to 6) before the loop ends.
            do {
                attempts++;
                AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(log, disableSSLCheck, Duration.ZERO, Duration.ofMinutes(1), ocpBaseUrl, ocpBearerToken);
                cmdResult = ExecuteCall.executeCmdInContainer(ocpConnection, openLDAPPod.namespace, openLDAPPod.name, openLDAPPod.getFirstContainerName(), command);
            }while(!cmdResult.isSuccess() && attempts <= 5);

            if (cmdResult.isSuccess()) {
                // A custom LDIF secret, when one is given, takes precedence over the config map.
                // The raw ldapsearch output becomes the manager's picture of the server's current
                // content.
                localLDAPServerManager = customLdifSecret != null ? new LDIFManager(log, envInfo, true, customLdifSecret, locaLdapBaseInfo, cmdResult.getResponse(), false) :  new LDIFManager(log, envInfo, customLdifConfigMap, locaLdapBaseInfo, cmdResult.getResponse(), false);
            } else {
                log.logWarning(CLASSNAME, "init", "Could not read current content from local OpenLDAP server");
            }
        } else {
            // No manager is created on this path, so hasLocalLDAP stays false unless an earlier
            // call already set one.
            log.logWarning(CLASSNAME, "init", "Could not find pod(s) with label '"+ locaLdapBaseInfo.getLDAPPodLabelKey() + "=" + locaLdapBaseInfo.getLDAPPodLabelValue() + "'");
        }

    }
}
