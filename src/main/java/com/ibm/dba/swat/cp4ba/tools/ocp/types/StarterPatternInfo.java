/*
 * Builds LDAP connection details for an LDAP directory running in a given namespace. The
 * constructor reads the cluster name and a secret through EnvironmentInformation, and takes only
 * the bind password from that secret. It fills every other value with fixed strings. The ILDAPInfo
 * getters then return these stored values unchanged.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

public class StarterPatternInfo implements ILDAPInfo {

    private String cp4baClusterPrefix;

    public Namespace ldapNamespace;
    public String ldapBindUserName;
    public String ldapBindPassword;
    public String ldapSearchBase;
    public String ldapGroupBase;
    public String ldapUserBase;
    public String ldapUserQualifier;

    public StarterPatternInfo(EnvironmentInformation envInfo, Namespace ldapNamespace) {

        // A failed lookup throws a RuntimeException naming the secret and the namespace, so no
        // partly filled instance is ever returned.
        Secret ldapSecret = envInfo.getSecret(ldapNamespace.name, "icp4adeploy-openldap-secret");

        if(ldapSecret.isFailure()) {
            throw new RuntimeException("Could not retrieve secret 'icp4adeploy-openldap-secret' in namespace '" + ldapNamespace.name + "'");
        }

        // Kept only to build the pod label value later; for example, a cluster name of "demo"
        // gives "demo-openldap-deploy".
        this.cp4baClusterPrefix = envInfo.getCP4BAClusterName();
        this.ldapNamespace = ldapNamespace;
        // The bind user and all three bases use the same directory suffix, and users are matched
        // on the uid attribute.
        this.ldapBindUserName = "cn=admin,dc=example,dc=org";
        this.ldapBindPassword = ldapSecret.getData("LDAP_ADMIN_PASSWORD");
        this.ldapSearchBase = "dc=example,dc=org";
        this.ldapGroupBase = "dc=example,dc=org";
        this.ldapUserBase = "dc=example,dc=org";
        this.ldapUserQualifier = "uid";

    }

    @Override
    public String getPodLabelKey() {
        return "app";
    }

    @Override
    public String getPodLabelValue() {
        // If the cluster name was null, the concatenation gives "null-openldap-deploy" instead of
        // throwing.
        return this.cp4baClusterPrefix + "-openldap-deploy"; 
    }

    @Override
    public Namespace getLDAPNamespace() {
        return this.ldapNamespace;
    }

    @Override
    public String getLDAPBindUserName() {
        return this.ldapBindUserName;
    }

    @Override
    public String getLDAPBindPassword() {
        return this.ldapBindPassword;
    }

    @Override
    public String getLDAPSearchBase() {
        return this.ldapSearchBase;
    }

    @Override
    public String getLDAPGroupBase() {
        return this.ldapGroupBase;
    }

    @Override
    public String getLDAPUserBase() {
        return this.ldapUserBase;
    }

    @Override
    public String getLDAPUserQualifier() {
        return this.ldapUserQualifier;
    }

}
