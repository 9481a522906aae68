/*
 * Holds the LDAP connection details and the admin and general-users group names for one
 * environment, and hands the LDAP parts to callers through the ILDAPInfo getters. Every field is
 * public and is filled from outside rather than by a constructor. setLDAPInfo fills the group
 * base, user base, user qualifier and both group names in one call. The namespace, bind
 * credentials and search base have to be assigned directly.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

public class CloudPakDeployerUsageInfo implements ILDAPInfo {
    
    /**
     * Fixed label pair used to find the LDAP pod; unlike StarterPatternInfo, it does not depend on
     * the cluster name.
     */
    private static final String APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_KEY = "app.kubernetes.io/name";
    private static final String APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_VALUE = "openldap-stack-ha";

    /**
     * No method in this class reads the mail-server fields or the two group names; callers use
     * them directly.
     */
    public Namespace mailServerNamespace;
    public ConfigMap mailServerConfig;

    public Namespace ldapNamespace;
    public String ldapBindUserName;
    public String ldapBindPassword;
    public String ldapSearchBase;
    public String ldapGroupBase;
    public String ldapUserBase;
    public String ldapUserQualifier;

    public String cp4baAdminGroup;
    public String cp4baGeneralUsersGroup;

    /**
     * Leaves ldapNamespace, the bind user, the bind password and the search base unchanged, so
     * their getters return null until a caller assigns them.
     */
    public void setLDAPInfo(String ldapGroupBase, String ldapUserBase, String ldapUserQualifier, String cp4baAdminGroup, String cp4baGeneralUsersGroup) {
        this.ldapGroupBase = ldapGroupBase;
        this.ldapUserBase = ldapUserBase;
        this.ldapUserQualifier = ldapUserQualifier;
        this.cp4baAdminGroup = cp4baAdminGroup;
        this.cp4baGeneralUsersGroup = cp4baGeneralUsersGroup;
    }

    @Override
    public String getPodLabelKey() {
        return APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_KEY;
    }

    @Override
    public String getPodLabelValue() {
        return APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_VALUE;
    }

    @Override
    public Namespace getLDAPNamespace() {
        return ldapNamespace;
    }

    @Override
    public String getLDAPBindUserName() {
        return ldapBindUserName;
    }

    @Override
    public String getLDAPBindPassword() {
        return ldapBindPassword;
    }

    @Override
    public String getLDAPSearchBase() {
        return ldapSearchBase;
    }

    @Override
    public String getLDAPGroupBase() {
        return ldapGroupBase;
    }

    @Override
    public String getLDAPUserBase() {
        return ldapUserBase;
    }

    @Override
    public String getLDAPUserQualifier() {
        return ldapUserQualifier;
    }

}
