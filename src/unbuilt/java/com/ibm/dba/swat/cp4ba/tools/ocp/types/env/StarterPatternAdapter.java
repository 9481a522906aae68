/*
 * Adapts the tool to a CP4BA Starter deployment, where the local LDAP server and gitea share the
 * CP4BA namespace and mail components are found by deployment name. The constructor keeps
 * references from the input data, and init must run before any credential or LDAP getter, because
 * it fills those fields from secrets and the access-info config map. init can also create a
 * missing gitea route. The remaining methods return fixed names, labels and ports, or look up
 * namespaces and routes in the shared inputs on each call.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployment;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The CP4BA 'Starter' pattern
 *
 */
public class StarterPatternAdapter extends AbstractLocalLDAPBase implements IEnvAdapter{

	/** Constant for classname */
	public static final String CLASSNAME = StarterPatternAdapter.class.getName();

	/**
	 * Pod label key and name suffix for the OpenLDAP pod; getLDAPPodLabelValue prefixes the suffix
	 * with the cluster name, so cluster "icp4adeploy" gives "icp4adeploy-openldap-deploy".
	 */
	private static final String STARTER_OPENLDAPLABEL_KEY = "app";
	private static final String STARTER_OPENLDAPLABEL_VALUE = "-openldap-deploy";
	
	/** Name of the starter openldap secret, with of format <cp4ba-cluster>-openldap-secret */
	public static final String STARTER_OPENLDAP_SECRET_NAME = "-openldap-secret";
	
	/** Name of the starter openldap customldif secret, with of format <cp4ba-cluster>-openldap-customldif */
	public static final String STARTER_CUSTOMLDIF_SECRET_NAME = "-openldap-customldif";
	
	/** Name of the field name in openldap customldif secret{@value} */
	public static final String STARTER_CUSTOMLDIF_SECRET_FIELD_NAME = "ldap_user.ldif";
	
	/**
	 * Finds "username:" and "password:" followed by non-blank tokens, which become groups 1 and 2.
	 * Without DOTALL, ".*" stays on one line, but "\s*" may cross newlines, so "username:
	 * admin\npassword: pw" gives "admin" and "pw". Either group may be empty.
	 */
	private static final String ACCESSINFO_USERPWD_REGEX = ".*username:\\s*(\\S*)\\s*password:\\s*(\\S*)\\s*";
	private static final Pattern ACCESSINFO_USERPWD_MATCHER = Pattern.compile(ACCESSINFO_USERPWD_REGEX, Pattern.MULTILINE);
	
	/**
	 * Credential and group fields below stay null until init sets them. The getters return them as
	 * they are.
	 */
	protected String cp4baAdminName;
	protected String cp4baAdminPwd;
	protected String cp4baAdminGroup;
	protected String cp4baGeneralUsersGroup;
	protected String giteaUser;
	protected String giteaPwd;
	protected String giteaToken;
	
	/**
	 * Shared input objects taken from InputData. The routes object is both searched and handed to
	 * route creation.
	 */
	protected CP4BACluster cp4baCluster;
	protected ConfigMap accessInfo;
	protected Properties addtlProps;
	protected Routes routes;
	protected Namespace mailServerNamespace;
	protected ConfigMap mailServerConfig;
	
	/**
	 * LDAP connection settings; init sets all of them from fixed values and the OpenLDAP secret.
	 */
	protected String ldapBindUserName;
	protected String ldapBindPassword;
	protected String ldapSearchBase;
	protected String ldapGroupBase;
	protected String ldapUserBase;
	protected String ldapUserQualifier;
	
	/** 
	 * Constructor
	 * @param inputData
	 */
	public StarterPatternAdapter(InputData inputData) {
		super(inputData);
		
		// Keeps the same references as InputData rather than copies, so later changes to those
		// objects show here.
		this.cp4baCluster = inputData.cp4baCluster;
		this.routes = inputData.routes;
		
		this.accessInfo = inputData.accessInfo;
		this.addtlProps = inputData.addtlProps;
	}
	

	/** 
	 * initialization
	 * @param envInfo environment information
	 */
	@Override
	public void init(EnvironmentInformation envInfo) {
		final String METHODNAME = "init";
		// The FINE check reads false when no logger is set, so debug messages are skipped without
		// dereferencing log.
		boolean FINE_LOGGABLE = log != null ? log.isFineLoggable(CLASSNAME) : false;
		
		Secrets secrets = inputData.secrets;
		// The OpenLDAP secret is looked up in the CP4BA namespace and used without a null check,
		// so init needs that secret to exist.
		Secret ldapSecret = secrets.getSecret(this.cp4baNS.name, this.cp4baCluster.name+STARTER_OPENLDAP_SECRET_NAME);
		this.ldapBindUserName = "cn=admin,dc=example,dc=org";
		this.ldapBindPassword = ldapSecret.getData("LDAP_ADMIN_PASSWORD");
		this.ldapSearchBase = "dc=example,dc=org";
		this.ldapGroupBase = "dc=example,dc=org";
		this.ldapUserBase = "dc=example,dc=org";
		this.ldapUserQualifier = "uid";
		
		// LDAP customldif secret
		Secret customLdifSecret = secrets.getSecret(this.cp4baCluster.name + STARTER_CUSTOMLDIF_SECRET_NAME);
		if (customLdifSecret != null) {
			// check if just direct update
			String localLDAPUpdate = (String) this.addtlProps.get("localLDAPUpdate");
			// Only the value "direct" (any case) switches to readLDAP. A missing property, or any
			// other value, parses the ldap_user.ldif text into a new LDIFManager instead.
			// addtlProps must be non-null here.
			boolean directUpdate = "direct".equalsIgnoreCase(localLDAPUpdate);
			if (directUpdate) {
				readLDAP(this, envInfo, customLdifSecret, null);	
			}
			else {
				// ldap_user.ldif
				String remoteLDIF = customLdifSecret.getData("ldap_user.ldif");
				if (remoteLDIF != null) {
					// In this branch, localLDAPServerManager is set only when the ldif field is
					// present. The admin DN lookup further down depends on that manager.
					this.localLDAPServerManager = new LDIFManager(this.log, envInfo, false, customLdifSecret, this, remoteLDIF, false);
				}
				else {
					log.logWarning(CLASSNAME, METHODNAME, "Could not find content 'ldap_user.ldif' of secret '-openldap-customldif'");
				}
			}
		}
		else {
			log.logWarning(CLASSNAME, METHODNAME, "Could not find secret '-openldap-customldif'");
		}
		

		// extract gitea userid/pwd
		Secret giteaSecret = secrets.getGiteaSecret(this.cp4baCluster.name);
		if (giteaSecret != null) {
			this.giteaUser = giteaSecret.getData("gitea_user_name");
			this.giteaPwd = giteaSecret.getData("gitea_user_password");
			this.giteaToken = giteaSecret.getData("gitea_user_token");
			
			if (FINE_LOGGABLE) {
				log.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Gitea user name, password, and token extracted from gitea secret");
			}
		}
		else {
			// A missing gitea secret is warned about only from CP4BA 22.0.1 on. Every version then
			// falls back to parsing the config map, and that path never sets giteaToken.
			if (this.cp4baCluster.getCP4BAClusterVersion().isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1)) {
				log.log(LogLevel.WARNING, CLASSNAME, METHODNAME, "Gitea secret does not exist");
			}
			// retrieve from config map
			String giteaConfigValue = this.accessInfo.getData("gitea-access-info");
			if (giteaConfigValue != null) {
				Matcher ACCESSINFO_USERPWD_MATCH = ACCESSINFO_USERPWD_MATCHER.matcher(giteaConfigValue);
				if (ACCESSINFO_USERPWD_MATCH.find()) {
					int count = ACCESSINFO_USERPWD_MATCH.groupCount();
					// The pattern has exactly two groups, so this count check passes whenever
					// find() succeeds.
					if (count == 2) {
						this.giteaUser = ACCESSINFO_USERPWD_MATCH.group(1);
						this.giteaPwd = ACCESSINFO_USERPWD_MATCH.group(2);
					}
				}
			}
			else {
				log.log(LogLevel.WARNING, CLASSNAME, METHODNAME, "No gitea-access-info found in icp4adeploy-cp4ba-access-info configmap");
			}
		}
		
		// create the gitea route if it is required but missing
		if (inputData.requiredRoutes.indexOf(Route.ROUTE.GITEA) != -1) {
			// The route is created only when GITEA is required, no route labelled app=gitea exists
			// yet, and OCP access is writable.
			Route giteaRoute = getGiteaRoute();
			if (giteaRoute == null) {
				if (!OCPManagerUtil.isOCPReadOnly) {
					List<Service> listGiteaSvc = inputData.services.getServicesByLabel("app", "gitea");
					// Route creation needs exactly one service labelled app=gitea. Zero services
					// or two and more give null, and the warning below is logged.
					String createOPSRoute = listGiteaSvc.size() == 1 ? listGiteaSvc.get(0).name : null;
					if (createOPSRoute != null) {
						OCPManagerUtil.createRoute(this.log, disableSSLCheck, this.routes, this.ocpBaseUrl, this.ocpBearerToken, this.cp4baVersion, this.cp4baNS.name, this.cp4baCluster.name, "gitea", "gitea", createOPSRoute, true);
						if (FINE_LOGGABLE) {
							this.log.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Created route to gitea service");
						}
					}
					else {
						this.log.log(LogLevel.WARNING, CLASSNAME, METHODNAME
								, "Gitea service was not found, could not create route for gitea");
					}
				}
				else {
					this.log.log(LogLevel.WARNING, CLASSNAME, METHODNAME
							, "OCP access is set to read-only, will not create gitea route");
					SysOut.println("OCP access is set to read-only, will not create gitea route");
				}
			}
		}
		
		// Extract the cp4ba user/pwd 
		String graphQLConfigValue = this.accessInfo.getData("graphql-access-info");
		// A missing graphql entry is matched as an empty string. That can never match, so it falls
		// through to the bastudio entry.
		Matcher ACCESSINFO_USERPWD_MATCH = ACCESSINFO_USERPWD_MATCHER.matcher(graphQLConfigValue != null ? graphQLConfigValue : "");
		if (ACCESSINFO_USERPWD_MATCH.find()) {
			int count = ACCESSINFO_USERPWD_MATCH.groupCount();
			if (count == 2) {
				// The user name from the config map is treated as a CN and swapped for that
				// entry's full DN. Without an LDIF manager, the admin name stays null while the
				// password is still set.
				if (this.localLDAPServerManager != null) {
					LDIFEntry ldifEntry = this.localLDAPServerManager.getUserByCN(ACCESSINFO_USERPWD_MATCH.group(1));
					this.cp4baAdminName = ldifEntry.getDN();
				}
				this.cp4baAdminPwd = ACCESSINFO_USERPWD_MATCH.group(2);
			}
		}
		else {
			// try with bastudio-access-info
			String bastudioConfigValue = this.accessInfo.getData("bastudio-access-info");
			ACCESSINFO_USERPWD_MATCH = ACCESSINFO_USERPWD_MATCHER.matcher(bastudioConfigValue != null ? bastudioConfigValue : "");
			if (ACCESSINFO_USERPWD_MATCH.find()) {
				int count = ACCESSINFO_USERPWD_MATCH.groupCount();
				if (count == 2) {
					if (this.localLDAPServerManager != null) {
						LDIFEntry ldifEntry = this.localLDAPServerManager.getUserByCN(ACCESSINFO_USERPWD_MATCH.group(1));
						this.cp4baAdminName = ldifEntry.getDN();
					}
					this.cp4baAdminPwd = ACCESSINFO_USERPWD_MATCH.group(2);
				}
			}
		}
		
		// Admin and general-user group DNs are fixed for this pattern and do not depend on the
		// LDIF content.
		this.cp4baAdminGroup = "cn=P8Administrators,dc=example,dc=org";
		this.cp4baGeneralUsersGroup = "cn=GeneralUsers,dc=example,dc=org";
	}

	@Override
	public void setMailServerConfig(ConfigMap mailServerConfig) {
	    this.mailServerConfig = mailServerConfig;
	}

	@Override
	public String getName() {
		return "Starter pattern";
	}

	/**
	 * The pattern flags below are constants: this adapter reports only the Starter pattern as
	 * true.
	 */
	@Override
	public boolean isStarterPattern() {
		return true;
	}

	@Override
	public boolean isGenericEnterprisePattern() {
		return false;
	}

	@Override
	public boolean isEnterprisePattern() {
		return false;
	}

	@Override
	public boolean isApolloDeployment() {
		return false;
	}

	@Override
	public boolean isCloudPakDeployerDeployment() {
		return false;
	}

	@Override
	public String getSourceConfigMapName() {
		// The access-info config map name is derived from the cluster name, so cluster
		// "icp4adeploy" gives "icp4adeploy-cp4ba-access-info".
		return this.cp4baCluster.name + "-cp4ba-access-info";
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
		// resolveGiteaNS returns the CP4BA namespace, so this is true whenever that namespace is
		// set.
		if (resolveGiteaNS() != null) {
			return true;
		}
		return false;
	}

	@Override
	public String getGiteaUser() {
		return this.giteaUser;
	}

	@Override
	public String getGiteaPwd() {
		return this.giteaPwd;
	}

	@Override
	public String getGiteaToken() {
		return this.giteaToken;
	}

	@Override
	public Namespace getLDAPNamespace() {
		return this.cp4baNS;
	}

	@Override
	public String getLDAPPodLabelKey() {
		return STARTER_OPENLDAPLABEL_KEY;
	}

	@Override
	public String getLDAPPodLabelValue() {
		return this.cp4baCluster.name+ STARTER_OPENLDAPLABEL_VALUE;
	}

	@Override
	public String getLDIFCopyPathInContainer() {
		// LDIF files are copied to the container's root directory.
		return "/";
	}

	@Override
	public String getCustomLDIFSecretName() {
		return this.cp4baCluster.name + STARTER_CUSTOMLDIF_SECRET_NAME;
	}

	@Override
	public String getCustomLDIFSecretFieldName() {
		return STARTER_CUSTOMLDIF_SECRET_FIELD_NAME;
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
		// Fixed plain LDAP port, returned as a string.
		return "389";
	}

	@Override
	public boolean hasMailServer() {
		// True when some deployment named "mailserver" exists and its namespace is found in
		// namespacesByName.
		if (resolveMailServerNS() != null) {
			return true;
		}
		
		return false;
	}

	@Override
	public String getMailServerConfigConfigMapName() {
		return "mailserver.config";
	}

	@Override
	public String getMailServerAppLabelValue() {
		return "mailserver";
	}

	@Override
	public Namespace getMailServerNamespace() {
		return resolveMailServerNS();
	}

	@Override
	public boolean hasMailClient() {
		// Same lookup as the mail server check, keyed on the deployment named "roundcubemail".
		return resolveMailClientNS() != null ? true : false;
	}

	@Override
	public Namespace getMailClientNamespace() {
		return resolveMailClientNS();
	}
	
	@Override
	public Namespace resolveGiteaNS() {
		// starter pattern includes gitea, again goes into the same namespace as CP4BA
		return this.cp4baNS;
	}

	@Override
	public Namespace resolveMailServerNS() {
		Namespace mail = null;
		List<Deployment> listMailserver = this.namespaces.deployments.deployments;
		// Scans deployments in every namespace and stops at the first exact name match. It returns
		// null if there is no match, or if the match's namespace is not in the map.
		for (Deployment dep : listMailserver) {
			if ("mailserver".equals(dep.name)) {
				mail = this.namespaces.namespacesByName.get(dep.namespace);
				break;
			}
		}
		return mail;
	}
	
	@Override
	public Namespace resolveMailClientNS() {
		Namespace rc = null;
		List<Deployment> listRC = this.namespaces.deployments.deployments;
		for (Deployment dep : listRC) {
			if ("roundcubemail".equals(dep.name)) {
				rc = this.namespaces.namespacesByName.get(dep.namespace);
				break;
			}
		}
		return rc;
	}

	@Override
	public Namespace resolveLDAPServerNS() {
		return this.cp4baNS;
	}

	@Override
	public Route getOPSRoute() {
		return routes.getOPSRoute();
	}
	
	@Override
	public Route getGiteaRoute() {
		// The null check matters only if the CP4BA namespace is unset. init calls this method to
		// decide whether the gitea route must be created.
		Namespace giteaNS = resolveGiteaNS();
		if (giteaNS == null) {
			return null;
		}
		List<Route> listRoutes = this.routes.getRoutesByLabel(giteaNS.name, "app", "gitea") ;

		// When several routes carry the app=gitea label, the first one in list order is used.
		if (listRoutes != null && !listRoutes.isEmpty()) {
			return listRoutes.get(0);
		}
		return null;
	}

	@Override
	public Route getMailClientRoute() {
		Namespace rcNS = resolveMailClientNS();
		if (rcNS == null) {
			return null;
		}
		// The mail client route is found by its fixed name inside the namespace of the
		// roundcubemail deployment. There is no route without that deployment.
		return this.routes.getRouteByName(rcNS.name, "roundcubenginx");
	}
	
}
