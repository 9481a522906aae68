/*
 * Parses the deployer's usage text and exposes the LDAP, CP4BA admin and Gitea settings it finds,
 * for enterprise-pattern environments. readUsageInfoConfigMap fills the protected fields from
 * three regular expressions, then reads the live OpenLDAP content through readLDAP. Every getter
 * just returns those fields, so they stay null until that method has run and matched. Namespace
 * lookups for Gitea, mail and LDAP are left to subclasses, and the has-methods report true only
 * when those lookups return a namespace.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractCloudPakDeployerAdapter extends AbstractLocalLDAPBase implements IEnvAdapter
{
	/**
	 * Key inside the usage ConfigMap whose markdown text is parsed below.
	 */
	protected final static String APOLLOCLOUDPAKDEPLOYER_USAGE_CONFIGMAP_FIELDNAME = "usage.md";

	/**
	 * Capture groups, in order, are bind user, bind password, user base, group base, admin group
	 * name, user qualifier (the text before '='), general users group name, search base and LDAP
	 * port. The greedy .* steps assume the sections appear in this order.
	 */
	protected final static String APOLLOCLOUDPAKDEPLOYER_LDAPINFO = "### OpenLDAP.*#### Credentials.*- (.*) / (.*)\\n\\n####.*LDAP contains the following users in (.*?)\\.:.*?LDAP contains the following groups in (.*?):.*?- (.*?) - members: (.*?)=.*;.*?- (.*?) - .* - .*ldapsearch -x -b \\\"(.*?)\\\".*ldap://localhost:(.*?) .*";
	protected final static String APOLLOCLOUDPAKDEPLOYER_ADMINUSERANDPWD  = "### Business Automation Studio.*?#### Credentials\\n\\n- (.*?) / (.*?)\\n";
	protected final static String APOLLOCLOUDPAKDEPLOYER_GITEAADMINUSERANDPWD  = "### Gitea.*?#### Credentials.*?Credentials you should use: (.*?) \\/ (.*?)\\n";

	protected boolean isApolloDeployment;
	protected boolean isCloudPakDeployerDeployment;
	protected String cp4baAdminName;
	protected String cp4baAdminPwd;
	protected String cp4baAdminGroup;
	protected String cp4baGeneralUsersGroup;
	
	protected String giteaUser;
	protected String giteaPwd;

	protected Namespace mailServerNamespace;
	protected ConfigMap mailServerConfig;

	protected String ldapBindUserName;
	protected String ldapBindPassword;
	protected String ldapSearchBase;
	protected String ldapGroupBase;
	protected String ldapUserBase;
	protected String ldapUserQualifier;
	protected String ldapServerPort;
	
	public AbstractCloudPakDeployerAdapter(final InputData inputData)
	{
		super(inputData);
	}

	protected void readUsageInfoConfigMap(final ConfigMap usageInfo, final EnvironmentInformation envInfo)
	{
		final String usageData = usageInfo.getData(APOLLOCLOUDPAKDEPLOYER_USAGE_CONFIGMAP_FIELDNAME);
		
		Pattern p = null;
		Matcher m = null;
		// configuration of LDAP
		p = Pattern.compile(APOLLOCLOUDPAKDEPLOYER_LDAPINFO, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
		m = p.matcher(usageData);
		// groupCount() counts the pattern's capture groups, not what matched, so find() is what
		// decides whether the fields are set.
		if (m.find() && m.groupCount() == 9)
		{
			ldapBindUserName = m.group(1);
			ldapBindPassword = m.group(2);
			ldapUserBase = m.group(3);
			ldapGroupBase = m.group(4);
			// Group names become DNs under the group base: group 5 'admins' with base
			// 'ou=Groups,dc=x' gives 'cn=admins,ou=Groups,dc=x'.
			cp4baAdminGroup = new StringBuilder("cn=").append(m.group(5)).append(",").append(ldapGroupBase).toString();
			ldapUserQualifier = m.group(6);
			cp4baGeneralUsersGroup = new StringBuilder("cn=").append(m.group(7)).append(",").append(ldapGroupBase).toString();
			ldapSearchBase = m.group(8);
			ldapServerPort = m.group(9);
		}

		// configuration of CP4BA admin user
		p = Pattern.compile(APOLLOCLOUDPAKDEPLOYER_ADMINUSERANDPWD, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
		m = p.matcher(usageData);
		if (m.find() && m.groupCount() == 2)
		{
			// Relies on the LDAP block above having set the qualifier and user base: 'uid',
			// 'admin' and 'ou=Users,dc=x' give 'uid=admin,ou=Users,dc=x'. If they are null,
			// String.valueOf and append write the text 'null' in their place.
			cp4baAdminName = new StringBuilder(String.valueOf(ldapUserQualifier)).append("=").append(m.group(1)).append(",").append(ldapUserBase).toString();
			cp4baAdminPwd = m.group(2);
		}

		// configuration of gitea info
		p = Pattern.compile(APOLLOCLOUDPAKDEPLOYER_GITEAADMINUSERANDPWD, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
		m = p.matcher(usageData);
		if (m.find() && m.groupCount() == 2)
		{
			giteaUser = m.group(1);
			giteaPwd = m.group(2).trim(); // pattern may include new line char
		}
		
		
		// The LDIF is fetched as a ConfigMap from the LDAP server namespace under the subclass's
		// custom LDIF name. readLDAP then receives this object as the LDAP info, so the fields
		// parsed above supply its bind user, password, port and search base.
		final ConfigMap customLdifConfigMap = OCPManagerUtil.getConfigMap(log, this.disableSSLCheck, this.ocpBaseUrl, this.ocpBearerToken, resolveLDAPServerNS().name, getCustomLDIFSecretName());
		if (customLdifConfigMap != null && customLdifConfigMap.getData("01-default-users.ldif") != null)
		{
			// OpenLDAP
			readLDAP(this, envInfo, null, customLdifConfigMap);
		}
		else
		{
			log.logWarning(CLASSNAME, "init", "Could not find content '01-default-users.ldif' of secret 'openldap-openldap-stack-ha-customldif'");
		}
	}
	

	@Override
	public void setMailServerConfig(ConfigMap mailServerConfig)
	{
		this.mailServerConfig = mailServerConfig;
	}
	
	@Override
	public boolean isStarterPattern()
	{
		return false;
	}

	@Override
	public boolean isGenericEnterprisePattern()
	{
		return false;
	}

	@Override
	public boolean isEnterprisePattern()
	{
		return true;
	}
	
	@Override
	public boolean isApolloDeployment()
	{
		return isApolloDeployment;
	}
	
	@Override
	public boolean isCloudPakDeployerDeployment()
	{
		return isCloudPakDeployerDeployment;
	}
	
	@Override
	public String getSourceConfigMapName()
	{
		// For example, CP4BA namespace 'cp4ba' gives 'cp4ba-usage' for Cloud Pak Deployer, while
		// Apollo uses plain 'usage'.
		return isApolloDeployment ? "usage" : new StringBuilder(String.valueOf(resolveCP4BANS().name)).append("-usage").toString();
	}

	@Override
	public String getCp4baAdminName()
	{
		return cp4baAdminName;
	}
	
	@Override
	public String getCp4baAdminPwd()
	{
		return cp4baAdminPwd;
	}

	@Override
	public String getCp4baAdminGroup()
	{
		return cp4baAdminGroup;
	}

	@Override
	public String getCp4baGeneralUsersGroup()
	{
		return cp4baGeneralUsersGroup;
	}

	@Override
	public boolean hasGitea()
	{
		// Gitea counts as present exactly when the subclass resolves its namespace.
		if ( resolveGiteaNS() != null )
		{
			return true;
		}
		return false;
	}

	@Override
	public String getGiteaUser()
	{
		return giteaUser;
	}

	@Override
	public String getGiteaPwd()
	{
		return giteaPwd;
	}

	@Override
	public String getGiteaToken()
	{
		// no token available
		return null;
	}

	@Override
	public Namespace getLDAPNamespace()
	{
		return resolveLDAPServerNS();
	}

	@Override
	public String getLDAPBindUserName()
	{
		return ldapBindUserName;
	}

	@Override
	public String getLDAPBindPassword()
	{
		return ldapBindPassword;
	}

	@Override
	public String getLDAPSearchBase()
	{
		return ldapSearchBase;
	}

	@Override
	public String getLDAPGroupBase()
	{
		return ldapGroupBase;
	}

	@Override
	public String getLDAPUserBase()
	{
		return ldapUserBase;
	}

	@Override
	public String getLDAPUserQualifier()
	{
		return ldapUserQualifier;
	}

	@Override
	public String getLDAPServerPort()
	{
		return ldapServerPort;
	}
	
	@Override
	public boolean hasMailServer()
	{
		if ( resolveMailServerNS() != null )
		{
			return true;
		}
		return false;
	}

	@Override
	public Namespace getMailServerNamespace()
	{
		return resolveMailServerNS();
	}
	
	@Override
	public boolean hasMailClient()
	{
		if ( resolveMailClientNS() != null )
		{
			return true;
		}
		return false;
	}

	
	@Override
	public Namespace getMailClientNamespace()
	{
		return resolveMailClientNS();
	}

	@Override
	public Namespace resolveCP4BANS()
	{
		return cp4baNS;
	}
}
