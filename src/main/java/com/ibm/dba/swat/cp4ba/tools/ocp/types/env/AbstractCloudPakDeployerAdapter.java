/*
 * Base adapter for environments whose deployer writes a Markdown usage note into a config map. It
 * pulls LDAP settings, the CP4BA admin credentials and the Gitea credentials out of that note with
 * three regular expressions, and exposes them through IEnvAdapter getters. readUsageInfoConfigMap
 * must run before the credential and LDAP getters return anything, since those fields stay null
 * until a pattern matches. It also fetches a custom LDIF config map and passes it to readLDAP.
 * Gitea, mail server and mail client presence is decided purely by whether the matching namespace
 * resolves to non-null.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractCloudPakDeployerAdapter extends AbstractLocalLDAPBase implements IEnvAdapter {

	/**
	 * Data key of the usage config map whose Markdown text all three patterns are run against.
	 */
	protected static final String APOLLOCLOUDPAKDEPLOYER_USAGE_CONFIGMAP_FIELDNAME 					= "usage.md";
	/**
	 * Nine capture groups, in order: bind user, bind password, user base, group base, admin group
	 * name, user qualifier attribute, general users group name, search base, server port.
	 */
	protected static final String APOLLOCLOUDPAKDEPLOYER_LDAPINFO 									= "### OpenLDAP.*#### Credentials.*- (.*) / (.*)\\n\\n####.*LDAP contains the following users in (.*?)\\.:.*?LDAP contains the following groups in (.*?):.*?- (.*?) - members: (.*?)=.*;.*?- (.*?) - .* - .*ldapsearch -x -b \\\"(.*?)\\\".*ldap://localhost:(.*?) .*";			// pattern to read LDAP info from localhost
	/**
	 * Captures the first "- user / password" line after the Credentials heading in the Business
	 * Automation Studio section.
	 */
	protected static final String APOLLOCLOUDPAKDEPLOYER_ADMINUSERANDPWD							= "### Business Automation Studio.*?#### Credentials\\n\\n- (.*?) / (.*?)\\n";		// CP4BA admin user and password
	/**
	 * Captures the user and password after "Credentials you should use:" in the Gitea section; the
	 * password group runs up to the newline.
	 */
	protected static final String APOLLOCLOUDPAKDEPLOYER_GITEAADMINUSERANDPWD						= "### Gitea.*?#### Credentials.*?Credentials you should use: (.*?) \\/ (.*?)\\n";		// gitea user and password
		
	/**
	 * Read by isApolloDeployment and by getSourceConfigMapName, which uses it to choose the usage
	 * config map name.
	 */
	protected boolean 	isApolloDeployment;
	protected boolean 	isCloudPakDeployerDeployment;
	
	protected String	cp4baAdminName;
	protected String	cp4baAdminPwd;
	protected String 	cp4baAdminGroup;
	protected String 	cp4baGeneralUsersGroup;
	
	protected String 	giteaUser;
	protected String 	giteaPwd;
			
	// Mail server parameters
	protected Namespace	mailServerNamespace;
	protected ConfigMap mailServerConfig;
	
	// LDAP server parameters, read from the usage config map
	protected String	ldapBindUserName;
	protected String	ldapBindPassword;
	protected String	ldapSearchBase;
	protected String	ldapGroupBase;
	protected String	ldapUserBase;
	protected String	ldapUserQualifier;
	protected String	ldapServerPort;
		

	public AbstractCloudPakDeployerAdapter(InputData inputData) {
		super(inputData);
	}

	protected void readUsageInfoConfigMap(ConfigMap usageInfo, EnvironmentInformation envInfo) {
		//==============================================================
		// Read data from usage.md field in config map
		//==============================================================
		String usageData = usageInfo.getData(AbstractCloudPakDeployerAdapter.APOLLOCLOUDPAKDEPLOYER_USAGE_CONFIGMAP_FIELDNAME);
		
		// DOTALL lets .* span lines, so each pattern can bridge whole Markdown sections; the lazy
		// groups stop at the first delimiter that follows.
		Pattern pattern = Pattern.compile(AbstractCloudPakDeployerAdapter.APOLLOCLOUDPAKDEPLOYER_LDAPINFO, Pattern.UNICODE_CHARACTER_CLASS|Pattern.DOTALL|Pattern.MULTILINE);
		Matcher matcherLDAP = pattern.matcher(usageData);
		// groupCount is fixed by the pattern, so find() decides the outcome; on no match every
		// LDAP field keeps its previous value.
		if (matcherLDAP.find() && matcherLDAP.groupCount()==9) {
			this.ldapBindUserName  = matcherLDAP.group(1);
			this.ldapBindPassword  = matcherLDAP.group(2);
			this.ldapUserBase      = matcherLDAP.group(3);
			this.ldapGroupBase     = matcherLDAP.group(4);
			// Example: group 5 "admins" with group base "ou=Groups,dc=example" gives
			// "cn=admins,ou=Groups,dc=example".
			this.cp4baAdminGroup   = "cn=" + matcherLDAP.group(5) + "," + this.ldapGroupBase;
			this.ldapUserQualifier = matcherLDAP.group(6);
			this.cp4baGeneralUsersGroup   = "cn=" + matcherLDAP.group(7) + "," + this.ldapGroupBase;
			this.ldapSearchBase    = matcherLDAP.group(8);
			this.ldapServerPort    = matcherLDAP.group(9);
		}

		// The admin pattern must run after the LDAP one, because the admin DN is built from
		// ldapUserQualifier and ldapUserBase; without an LDAP match those are null and the DN
		// reads "null=...,null".
		pattern = Pattern.compile(AbstractCloudPakDeployerAdapter.APOLLOCLOUDPAKDEPLOYER_ADMINUSERANDPWD, Pattern.UNICODE_CHARACTER_CLASS|Pattern.DOTALL|Pattern.MULTILINE);
		Matcher matcherCP4BAAdmin = pattern.matcher(usageData);
		if (matcherCP4BAAdmin.find() && matcherCP4BAAdmin.groupCount()==2) {
			// Example: qualifier "uid", user "cpadmin", user base "ou=Users,dc=example" gives
			// "uid=cpadmin,ou=Users,dc=example".
			this.cp4baAdminName = this.ldapUserQualifier + "=" + matcherCP4BAAdmin.group(1) + "," + this.ldapUserBase;
			this.cp4baAdminPwd  = matcherCP4BAAdmin.group(2);
		}
	
		pattern = Pattern.compile(AbstractCloudPakDeployerAdapter.APOLLOCLOUDPAKDEPLOYER_GITEAADMINUSERANDPWD, Pattern.UNICODE_CHARACTER_CLASS|Pattern.DOTALL|Pattern.MULTILINE);
		Matcher matcherGiteaAdmin = pattern.matcher(usageData);
		if (matcherGiteaAdmin.find() && matcherGiteaAdmin.groupCount()==2) {
			this.giteaUser          = matcherGiteaAdmin.group(1);
			// Only the Gitea password is trimmed, which removes surrounding whitespace such as a
			// trailing carriage return before the matched newline.
			this.giteaPwd           = matcherGiteaAdmin.group(2).trim();
		}
		
		// now find out if there is additional LDIF file
		ConfigMap customLdifConfigMap = OCPManagerUtil.getConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, resolveLDAPServerNS().name, getCustomLDIFSecretName());
		// isSuccess is checked first so getData is only consulted on a config map that was
		// actually retrieved.
		if (customLdifConfigMap.isSuccess() && customLdifConfigMap.getData("01-default-users.ldif")!=null) {
			// if the config map has this content, read it
			readLDAP(this, envInfo, null, customLdifConfigMap);
		} else {
			// there is no custom LDIF content for LDAP information
			log.logWarning(CLASSNAME, "init", "Could not find content '01-default-users.ldif' of secret 'openldap-openldap-stack-ha-customldif'");
		}		
	}
	
	@Override
	public void setMailServerConfig(ConfigMap mailServerConfig) {
		this.mailServerConfig = mailServerConfig;
	}
	
	@Override
	public boolean isStarterPattern() {
		// These pattern flags are constant for every subclass: enterprise is always true, and
		// starter and generic enterprise are always false.
		return false;
	}

	@Override
	public boolean isGenericEnterprisePattern() {
		return false;
	}

	@Override
	public boolean isEnterprisePattern() {
		return true;
	}
	
	@Override
	public boolean isApolloDeployment() {
		return this.isApolloDeployment;
	}
	
	@Override
	public boolean isCloudPakDeployerDeployment() {
		return this.isCloudPakDeployerDeployment;
	}

	@Override
	public boolean isTechZonePreInstalled() {
		return false;
	}

	@Override
	public String getSourceConfigMapName() {
		// Example: with isApolloDeployment false and a CP4BA namespace named "cp4ba", this returns
		// "cp4ba-usage".
		return this.isApolloDeployment ? "usage" : (resolveCP4BANS().name + "-usage");
	}
	
	@Override
	public String getCp4baAdminName() {
		return this.cp4baAdminName;
	}

	@Override
	public String getCp4baAdminPwd() {
		return this.cp4baAdminPwd;
	}
	@Override
	public String getCp4baAdminGroup() {
		return this.cp4baAdminGroup;
	}

	@Override
	public String getCp4baGeneralUsersGroup() {
		return this.cp4baGeneralUsersGroup;
	}
	@Override
	public boolean hasGitea() {
		if (resolveGiteaNS()!=null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String getGiteaUser() {
		return giteaUser;
	}

	@Override
	public String getGiteaPwd() {
		return giteaPwd;
	}

	@Override
	public String getGiteaToken() {
		// No Gitea token is provided; callers get only the user and password.
		return null;
	}

	@Override
	public Namespace getLDAPNamespace() {
		return resolveLDAPServerNS();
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

	@Override
	public String getLDAPServerPort() {
		return this.ldapServerPort;
	}

	@Override
	public boolean hasMailServer() {
		if (resolveMailServerNS()!=null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override 
	public Namespace getMailServerNamespace() {
		return resolveMailServerNS();
	}
	@Override
	public boolean hasMailClient() {
		if (resolveMailClientNS()!=null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public Namespace getMailClientNamespace() {
		return resolveMailClientNS();
	}

	@Override
	public Namespace resolveCP4BANS() {
		// Returns the stored cp4baNS field directly, without any lookup.
		return this.cp4baNS;
	}
}
