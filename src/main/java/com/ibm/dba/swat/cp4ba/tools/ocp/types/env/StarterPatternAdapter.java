/*
 * Adapter for the starter pattern, where OpenLDAP and Gitea live in the CP4BA namespace. The
 * constructor copies inputs, and init then fills the stored values: the OpenLDAP bind data, a
 * custom LDIF load, Gitea credentials, an optional Gitea route, and the admin password from access
 * info. Most getters only return these stored values, so they stay null until init runs. Mail
 * server and mail client namespaces are found by deployment name, as in the generic adapter.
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
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pipelines;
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

public class StarterPatternAdapter extends AbstractLocalLDAPBase implements IEnvAdapter {

	/**
	 * Used as the source name in every log call of this class.
	 */
	public static final String CLASSNAME = StarterPatternAdapter.class.getName();

	private static final String STARTER_OPENLDAPLABEL_KEY = "app";
	/**
	 * Appended to the cluster name, e.g. "icp4adeploy" gives the pod label value
	 * "icp4adeploy-openldap-deploy"; the two secret suffixes below are combined the same way.
	 */
	private static final String STARTER_OPENLDAPLABEL_VALUE = "-openldap-deploy";
	public static final String STARTER_OPENLDAP_SECRET_NAME = "-openldap-secret";
	public static final String STARTER_CUSTOMLDIF_SECRET_NAME = "-openldap-customldif";
	public static final String STARTER_CUSTOMLDIF_SECRET_FIELD_NAME = "ldap_user.ldif";
	private static final String STARTER_MAILSERVERLABEL_KEY = "app";
	private static final String STARTER_MAILSERVERLABEL_VALUE = "mailserver";
	private static final String STARTER_MAILSERVER_CONFIGMAP_NAME = "mailserver.config";
	
	// extracts user name and password from an access info entry
	private static final String ACCESSINFO_USERPWD_REGEX = ".*username:\\s*(\\S*)\\s*password:\\s*(\\S*)\\s*";
	/**
	 * The pattern has exactly two capture groups, e.g. "username: u1 password: p1" gives "u1" and
	 * "p1". The \s* runs also cross newlines, so the two keys may sit on separate lines, and \S*
	 * accepts an empty value.
	 */
	private static final Pattern ACCESSINFO_USERPWD_MATCHER = Pattern.compile(ACCESSINFO_USERPWD_REGEX, Pattern.MULTILINE);

	/**
	 * A pipeline with this name in defaultPipelines marks a TechZone pre-installed environment.
	 */
	private static final String TECHZONEPIPELINE_NAME = "cp4ba-deploy";

	/**
	 * Admin and Gitea values are set only by init and stay null when no source yields them.
	 */
	protected String cp4baAdminName;
	protected String cp4baAdminPwd;
	protected String cp4baAdminGroup;
	protected String cp4baGeneralUsersGroup;
	protected String giteaUser;
	protected String giteaPwd;
	protected String giteaToken;

	protected CP4BACluster cp4baCluster;
	protected ConfigMap accessInfo;
	protected Properties addtlProps;
	protected Routes routes;
	protected Pipelines defaultPipelines;
	protected Namespace mailServerNamespace;
	protected ConfigMap mailServerConfig;

	protected String ldapBindUserName;
	protected String ldapBindPassword;
	protected String ldapSearchBase;
	protected String ldapGroupBase;
	protected String ldapUserBase;
	protected String ldapUserQualifier;


	public StarterPatternAdapter(InputData inputData) {
		super(inputData);
		this.defaultPipelines = inputData.defaultPipelines;
		this.cp4baCluster = inputData.cp4baCluster;
		this.routes = inputData.routes;
		this.accessInfo = inputData.accessInfo;
		this.addtlProps = inputData.addtlProps;
	}

	@Override
	public void init(EnvironmentInformation envInfo) {
		// Computed once so FINE messages can be skipped cheaply; it is false when no log is set.
		boolean isFineLoggable = ((log != null) ? log.isFineLoggable(CLASSNAME) : false);

		// focus on OpenLDAP in cp4ba namespace
		Secrets secrets = inputData.secrets;
		// The secret is looked up in the CP4BA namespace by cluster name plus suffix; init
		// requires it to exist, since getData is called on the result directly.
		Secret ldapSecret = secrets.getSecret(cp4baNS.name, new StringBuilder(String.valueOf(cp4baCluster.name)).append(STARTER_OPENLDAP_SECRET_NAME).toString());
		// Fixed bind DN and bases: the starter OpenLDAP is addressed under dc=example,dc=org with
		// uid as the user qualifier.
		ldapBindUserName = "cn=admin,dc=example,dc=org";
		ldapBindPassword = ldapSecret.getData("LDAP_ADMIN_PASSWORD");
		ldapSearchBase = "dc=example,dc=org";
		ldapGroupBase = "dc=example,dc=org";
		ldapUserBase = "dc=example,dc=org";
		ldapUserQualifier = "uid";

		// get user data from custom LDIF secret, update in LDAP, or store to be uploaded to LDAP
		Secret customLdifSecret = secrets.getSecret(new StringBuilder(String.valueOf(cp4baCluster.name)).append(STARTER_CUSTOMLDIF_SECRET_NAME).toString());
		if (customLdifSecret != null) {
			// A value of "direct" in any letter case reads the LDIF through readLDAP. Any other
			// value, or none, parses the secret field into a new LDIFManager; that later resolves
			// the admin DN.
			String localLDAPUpdate = (String)addtlProps.get("localLDAPUpdate");
			boolean updateDirectly = "direct".equalsIgnoreCase(localLDAPUpdate);
			if (updateDirectly) {
				readLDAP(this, envInfo, customLdifSecret, null);
			} else {
				String ldifData = customLdifSecret.getData(STARTER_CUSTOMLDIF_SECRET_FIELD_NAME);
				if (ldifData != null) {
					localLDAPServerManager = new LDIFManager(log, envInfo, false, customLdifSecret, this, ldifData, false);
				} else {
					log.logWarning(CLASSNAME, "init", new StringBuilder("Could not find content '").append(STARTER_CUSTOMLDIF_SECRET_FIELD_NAME).append("' of secret '").append(STARTER_CUSTOMLDIF_SECRET_NAME).append("'").toString());
				}
			}
		} else {
			log.logWarning(CLASSNAME, "init", new StringBuilder("Could not find secret '").append(STARTER_CUSTOMLDIF_SECRET_NAME).append("'").toString());
		}

		Secret giteaSecret = secrets.getGiteaSecret(cp4baCluster.name);
		if (giteaSecret != null) {
			giteaUser = giteaSecret.getData("gitea_user_name");
			giteaPwd = giteaSecret.getData("gitea_user_password");
			giteaToken = giteaSecret.getData("gitea_user_token");
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "init", "Gitea user name, password, and token extracted from gitea secret");
			}
		} else {
			// A missing Gitea secret is warned about only for 22.0.1 or newer, per the
			// CP4BAVERSION comparison.
			if (cp4baCluster.getCP4BAClusterVersion().isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1)) {
				log.log(LogLevel.WARNING, CLASSNAME, "init", "Gitea secret does not exist");
			}
			// attempt to extract gitea username/password from the access info
			String giteaValue = accessInfo.getData("gitea-access-info");
			if (giteaValue != null) {
				Matcher matcher = ACCESSINFO_USERPWD_MATCHER.matcher(giteaValue);
				if (matcher.find()) {
					int groupCount = matcher.groupCount();
					if (groupCount == 2) {
						giteaUser = matcher.group(1);
						giteaPwd = matcher.group(2);
					}
				}
			} else {
				log.log(LogLevel.WARNING, CLASSNAME, "init", "No gitea-access-info found in icp4adeploy-cp4ba-access-info configmap");
			}
		}

		// The route is only ensured when GITEA is among the required routes.
		if (inputData.requiredRoutes.indexOf(Route.ROUTE.GITEA) != -1) {
			Route giteaRoute = getGiteaRoute();
			if (giteaRoute == null) {
				// try to locate gitea service and then if found - create route for this service
				if (!OCPManagerUtil.isOCPReadOnly) {
					// Exactly one service labelled app=gitea is needed; zero or several leave the
					// route uncreated with a warning.
					List<Service> giteaServices = inputData.services.getServicesByLabel("app", "gitea");
					String giteaServiceName = (giteaServices.size() == 1) ? giteaServices.get(0).getName() : null;
					if (giteaServiceName != null) {
						// The route is created in the CP4BA namespace with passthrough TLS;
						// giteaRoute is not re-read afterwards in init.
						OCPManagerUtil.createRoute(log, disableSSLCheck, routes, ocpBaseUrl, ocpBearerToken, cp4baVersion, cp4baNS.name, cp4baCluster.name, "gitea", "gitea", giteaServiceName, Route.TLSTERMINATIONTYPE.PATTHROUGH, true);
						if (isFineLoggable) {
							log.log(LogLevel.FINE, CLASSNAME, "init", "Created route to gitea service");
						}
					} else {
						log.log(LogLevel.WARNING, CLASSNAME, "init", "Gitea service was not found, could not create route for gitea");
					}
				} else {
					log.log(LogLevel.WARNING, CLASSNAME, "init", "OCP access is set to read-only, will not create gitea route");
					SysOut.println("OCP access is set to read-only, will not create gitea route");
				}
			}
		}

		// The GraphQL entry is tried first. The BA Studio entry is used only when the GraphQL
		// entry is missing or does not match.
		String graphQLValue = accessInfo.getData("graphql-access-info");
		// A missing entry is matched as "", which never matches, so control falls through to the
		// BA Studio entry.
		Matcher matcher = ACCESSINFO_USERPWD_MATCHER.matcher(graphQLValue != null ? graphQLValue : "");
		if (matcher.find()) {
			int groupCount = matcher.groupCount();
			if (groupCount == 2) {
				// The admin name becomes the DN of the LDIF user whose CN equals the matched user
				// name. Without an LDIF manager, only the password is set and the admin name stays
				// null.
				if (localLDAPServerManager != null) {
					LDIFEntry adminUser = localLDAPServerManager.getUserByCN(matcher.group(1));
					cp4baAdminName = adminUser.getDN();
				}
				cp4baAdminPwd = matcher.group(2);
			}
		} else {
			String baStudioValue = accessInfo.getData("bastudio-access-info");
			matcher = ACCESSINFO_USERPWD_MATCHER.matcher(baStudioValue != null ? baStudioValue : "");
			if (matcher.find()) {
				int groupCount = matcher.groupCount();
				if (groupCount == 2) {
					if (localLDAPServerManager != null) {
						LDIFEntry adminUser = localLDAPServerManager.getUserByCN(matcher.group(1));
						cp4baAdminName = adminUser.getDN();
					}
					cp4baAdminPwd = matcher.group(2);
				}
			}
		}
		// The group DNs are fixed, whatever the access info contains.
		cp4baAdminGroup = "cn=P8Administrators,dc=example,dc=org";
		cp4baGeneralUsersGroup = "cn=GeneralUsers,dc=example,dc=org";
	}

	@Override
	public void setMailServerConfig(ConfigMap mailServerConfig) {
		this.mailServerConfig = mailServerConfig;
	}

	@Override
	public String getName() {
		return "Starter pattern";
	}

	@Override
	public boolean isStarterPattern() {
		return true;
	}

	@Override
	public boolean isEnterprisePattern() {
		return false;
	}

	@Override
	public boolean isGenericEnterprisePattern() {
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
	public boolean isTechZonePreInstalled() {
		// True only when default pipelines were supplied and contain "cp4ba-deploy".
		if ((defaultPipelines != null) && (defaultPipelines.hasPipeline(TECHZONEPIPELINE_NAME))) {
			return true;
		}
		return false;
	}

	@Override
	public String getSourceConfigMapName() {
		return new StringBuilder(String.valueOf(cp4baCluster.name)).append("-cp4ba-access-info").toString();
	}

	@Override
	public String getCp4baAdminName() {
		return cp4baAdminName;
	}

	@Override
	public String getCp4baAdminPwd() {
		return cp4baAdminPwd;
	}

	@Override
	public String getCp4baAdminGroup() {
		return cp4baAdminGroup;
	}

	@Override
	public String getCp4baGeneralUsersGroup() {
		return cp4baGeneralUsersGroup;
	}

	@Override
	public boolean hasGitea() {
		// resolveGiteaNS returns cp4baNS, so this is true whenever that namespace is set.
		if (resolveGiteaNS() != null) {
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
		return giteaToken;
	}

	@Override
	public Namespace getLDAPNamespace() {
		return cp4baNS;
	}

	@Override
	public String getLDAPPodLabelKey() {
		return STARTER_OPENLDAPLABEL_KEY;
	}

	@Override
	public String getLDAPPodLabelValue() {
		// Built as the cluster name plus "-openldap-deploy", matching the pod label under key
		// "app".
		return new StringBuilder(String.valueOf(cp4baCluster.name)).append(STARTER_OPENLDAPLABEL_VALUE).toString();
	}

	@Override
	public String getLDIFCopyPathInContainer() {
		return "/";
	}
	
	@Override
	public String getCustomLDIFSecretName() {
		return new StringBuilder(String.valueOf(cp4baCluster.name)).append(STARTER_CUSTOMLDIF_SECRET_NAME).toString();
	}

	@Override
	public String getCustomLDIFSecretFieldName() {
		return STARTER_CUSTOMLDIF_SECRET_FIELD_NAME;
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

	@Override
	public String getLDAPServerPort() {
		// Fixed port, returned as a string.
		return "389";
	}

	@Override
	public boolean hasMailServer() {
		if (resolveMailServerNS() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getMailServerConfigConfigMapName() {
		return STARTER_MAILSERVER_CONFIGMAP_NAME;
	}

	@Override
	public String getMailServerPodSelectorKey() {
		return STARTER_MAILSERVERLABEL_KEY;
	}
	
	@Override
	public String getMailServerPodSelectorLabel() {
		return STARTER_MAILSERVERLABEL_VALUE;
	}
	
	@Override
	public Namespace getMailServerNamespace() {
		return resolveMailServerNS();
	}

	@Override
	public boolean hasMailClient() {
		if (resolveMailClientNS() != null) {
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
	public Namespace resolveGiteaNS() {
		// Gitea is taken to live in the CP4BA namespace, with no scan of namespace names.
		return cp4baNS;
	}

	@Override
	public Namespace resolveMailServerNS() {
		// The first deployment named "mailserver" in iteration order wins; its namespace is looked
		// up by name.
		Iterator<Deployment> iterator = namespaces.deployments.deployments.iterator();
		while (iterator.hasNext()) {
			Deployment deployment = iterator.next();
			if (STARTER_MAILSERVERLABEL_VALUE.equals(deployment.getName())) {
				return namespaces.namespacesByName.get(deployment.getNamespace());
			}
		}
		return null;		
	}
	
	@Override
	public Namespace resolveMailClientNS() {
		Iterator<Deployment> iterator = namespaces.deployments.deployments.iterator();
		while (iterator.hasNext()) {
			Deployment deployment = iterator.next();
			if ("roundcubemail".equals(deployment.getName())) {
				return namespaces.namespacesByName.get(deployment.getNamespace());
			}
		}
		return null;		
	}

	@Override
	public Namespace resolveLDAPServerNS() {
		return cp4baNS;
	}

	@Override
	public Route getOPSRoute() {
		return routes.getOPSRoute();
	}

	@Override
	public Route getGiteaRoute() {
		Namespace giteaNS = resolveGiteaNS();
		if (giteaNS == null) {
			return null;
		}
		// Routes labelled app=gitea in the CP4BA namespace; the first one returned is used.
		List<Route> giteaRoutes = routes.getRoutesByLabel(giteaNS.name, "app", "gitea");
		if ((giteaRoutes != null) && (!giteaRoutes.isEmpty())) {
			return giteaRoutes.get(0);
		}
		return null;
	}

	@Override
	public Route getMailClientRoute() {
		Namespace mailClientNS = resolveMailClientNS();
		if (mailClientNS == null) {
			return null;
		}
		return routes.getRouteByName(mailClientNS.name, "roundcubenginx");
	}
}
