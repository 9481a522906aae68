/*
 * Collects what the tool needs to know about one OpenShift cluster running CP4BA, and then serves
 * as the single gateway for reading and changing that cluster. The constructor takes the
 * pre-fetched InputData and an IEnvAdapter, and calls the adapter's init with this half-built
 * object. It then resolves the requested namespaces, the mail server settings, credentials,
 * secrets, the ADS network policy, the routes and a Git server token, and derives a unique
 * environment name from the CPD route host. It fails when a requested namespace or route is
 * missing. After that, the getters expose this cached state, while the OCP methods forward to
 * OCPManagerUtil with the stored URL, bearer token and SSL flag, and each write first checks the
 * static read-only flag in OCPManagerUtil. The trusted-certificate methods and
 * saveUpdateCP4BACluster keep the cached cp4baCluster in step with the cluster by comparing
 * resource versions.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.CSVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.git.GitToken;
import com.ibm.dba.swat.cp4ba.tools.git.GiteaScopes;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ApplyYAMLResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.CAPABILITY;
import com.ibm.dba.swat.cp4ba.tools.ocp.IValidationSettings;
import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.USAGE;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.OCPRequiredNamespacesNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.OCPRequiredRoutesNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.ExecuteCall;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.FileManagement;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.AbstractOCPConnection;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.okhttp.OKHttpRequestAdapter;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFCommitResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.mailserver.UserHandling;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.env.IEnvAdapter;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class an overview of all required OCP objects relevant for the script
 */
public class EnvironmentInformation extends Constants {
	/**
	 * Class defining information on how OCP environment for read-only access
	 */
	public static class ReadOCPConfig {
		/**
		 * These public, mutable fields carry the connection settings of an existing
		 * EnvironmentInformation, so another component can open its own read-only view of the same
		 * cluster with the same SSL, namespace, naming and validation settings.
		 */
		public boolean disableSSLCheck;
		public String ocpURL;
		public String ocpToken;
		public String cp4baNS;
		public String customUniqueEnvironmentNameRegex;
		public IValidationSettings validation;

		/**
		 * Parses the flag text with Boolean.valueOf, which ignores case, so 'TRUE' and 'true' give
		 * true while 'yes' or any other text gives false; a null text is mapped to false before
		 * parsing is tried.
		 */
		public ReadOCPConfig(String disableSSLCheckStr, String ocpURL, String ocpToken, String cp4baNS,
				String customUniqueEnvironmentNameRegex, IValidationSettings validation) {
			this((disableSSLCheckStr != null ? Boolean.valueOf(disableSSLCheckStr).booleanValue() : false), ocpURL,
					ocpToken, cp4baNS, customUniqueEnvironmentNameRegex, validation);
		}

		/**
		 * Stores each value as given, without any validation; nothing here checks that the URL,
		 * token or namespace are non-null.
		 */
		public ReadOCPConfig(boolean disableSSLCheck, String ocpURL, String ocpToken, String cp4baNS,
				String customUniqueEnvironmentNameRegex, IValidationSettings validation) {
			this.disableSSLCheck = disableSSLCheck;
			this.ocpURL = ocpURL;
			this.ocpToken = ocpToken;
			this.cp4baNS = cp4baNS;
			this.customUniqueEnvironmentNameRegex = customUniqueEnvironmentNameRegex;
			this.validation = validation;
		}

	}

	/**
	 * The fully qualified class name, passed to every log call and to the isFineLoggable and
	 * isFinestLoggable checks as the logging component.
	 */
	public static final String CLASSNAME = EnvironmentInformation.class.getName();

	// Set to true if PW is supposed to be included in clear text in the environment
	// printout
	private static final boolean PRINTPWDINCLEARTEXT = false;

	// CP4BA cluster name regex for ROKS
	private static final String CLUSTERNAMEREGEX_ROKS = ".*\\.(.*)-\\S{32,}-.*";
	/**
	 * Applied with find to the CPD route host: the single group captures the text between a dot
	 * and a dash that is followed by at least 32 non-space characters and another dash, and that
	 * text becomes the unique environment name.
	 */
	private static final Pattern CLUSTERNAMEPATTERN_ROKS = Pattern.compile(CLUSTERNAMEREGEX_ROKS,
			Pattern.MULTILINE);

	// CP4BA cluster name regex for FYRE
	private static final String CLUSTERNAMEREGEX_FYRE = "(.*)\\.fyre\\.ibm\\.com";
	/**
	 * Captures everything in front of the fixed domain suffix, so a host made of several labels
	 * keeps all of them in the group; the dots are turned into underscores later in the
	 * constructor.
	 */
	private static final Pattern CLUSTERNAMEPATTERN_FYRE = Pattern.compile(CLUSTERNAMEREGEX_FYRE,
			Pattern.MULTILINE);

	// CP4BA cluster name regex for TechZone pre-installed
	private static final String CLUSTERNAMEREGEX_TECHZONE_1 = "(.*)\\.apps\\.ocpinstall.*";
	/**
	 * Captures the text in front of '.apps.ocpinstall' and places no requirement on what follows
	 * it.
	 */
	private static final Pattern CLUSTERNAMEPATTERN_TECHZONE_1 = Pattern.compile(CLUSTERNAMEREGEX_TECHZONE_1,
			Pattern.MULTILINE);

	// CP4BA cluster name regex for TechZone VMWare-Openshift on demand
	private static final String CLUSTERNAMEREGEX_TECHZONE_2 = ".*\\.apps\\.(.*)\\.cloud\\.techzone\\.ibm\\.com";
	/**
	 * Captures the labels between '.apps.' and the fixed cloud suffix. It must be tried before the
	 * IBMCLOUD pattern, which would also match such a host and would then capture the suffix as
	 * well.
	 */
	private static final Pattern CLUSTERNAMEPATTERN_TECHZONE_2 = Pattern.compile(CLUSTERNAMEREGEX_TECHZONE_2,
			Pattern.MULTILINE);
	
	// CP4BA cluster name regex for IBM CLOUD pre-installed
	private static final String CLUSTERNAMEREGEX_IBMCLOUD = ".*\\.apps\\.(.*)";
	/**
	 * The least specific pattern, which takes everything after '.apps.'. For a host x.apps.c1.zone
	 * the group is c1.zone, and the constructor stores it as c1_zone.
	 */
	private static final Pattern CLUSTERNAMEPATTERN_IBMCLOUD = Pattern.compile(CLUSTERNAMEREGEX_IBMCLOUD,
			Pattern.MULTILINE);

	/**
	 * Not final, because setLog may swap the logger after construction and then also forwards it
	 * to the environment adapter.
	 */
	private ILog log;

	// Required to access OCP by REST API
	private final boolean disableSSLCheck;
	/**
	 * The URL, the bearer token and the SSL flag are passed unchanged to every OCPManagerUtil call
	 * this class makes, and are copied into each ReadOCPConfig built by getOCPReadInfo.
	 */
	private final String ocpBaseUrl;
	private final String ocpBearerToken;
	/**
	 * Kept and printed as given in the input; the write methods of this class test the static
	 * OCPManagerUtil.isOCPReadOnly flag, not this field.
	 */
	private final boolean isOcpReadOnly;
	/**
	 * In SaaS mode the namespace name becomes the unique environment name, and only the CPE and
	 * search routes are looked up, each by service name.
	 */
	private final boolean isSaaSEnv;
	/**
	 * A snapshot taken from the cluster at construction; replacing the cluster later through
	 * updateCP4BACluster or the certificate methods does not change it.
	 */
	private final boolean isROKSEnv;
	private final boolean isTechZonePreInstalled;
	/**
	 * The namespace name exactly as given in the input, kept apart from the resolved
	 * cp4baNamespace object and handed out through ReadOCPConfig.
	 */
	private final String externalCp4baNS;
	/**
	 * Only copied into ReadOCPConfig; the constructor reads the same regex directly from
	 * inputData.customNameRegEx.
	 */
	private final String customUniqueEnvironmentNameRegex;
	private final IValidationSettings validation;

	/**
	 * Read from the adapter once. isEnterprisePattern below is just the negation of
	 * isStarterPattern, while the Git token step in the constructor asks the adapter's own
	 * isEnterprisePattern.
	 */
	private final boolean isStarterPattern;
	private final boolean isApolloDeployment;
	private final boolean isCloudPakDeployerDeployment;

	// AuthIdP admin credentials
	private final String authIdPUser;
	/**
	 * Both are null when the input has no authIdP secret; otherwise they hold that secret's
	 * admin_username and admin_password entries.
	 */
	private final String authIdPPwd;

	// Temporary list of requested namespaces till all namespace related objects are
	// retrieved
	private final List<Namespace.NAMESPACE> requiredNamespaces;
	// Temporary list of requested routes till all namespace related objects are
	// retrieved
	private final List<Route.ROUTE> requiredRoutes;

	// Namespaces
	private final Namespace csGlobalNamespace, csScopedNamespace, cp4baNamespace, mlServiceNamespace, giteaNamespace,
			mailServerNamespace, mailClientNamespace;

	// Unique environment name allowing to differentiate among several similar
	// deployed environments
	private String uniqueEnvironmentName;

	// CP4BA Cluster
	private CP4BACluster cp4baCluster;
	/**
	 * The name of the cluster given at construction. updateCP4BACluster and the certificate
	 * methods replace cp4baCluster but leave this name unchanged.
	 */
	private String cp4baClusterPrefix;

	// From CP4BA cluster
	private CP4BAVERSION cp4baVersion;
	private String cp4baVersionWithFixpack;
	/**
	 * Both CS versions are read from the cluster in the constructor; getCSVersionWithFixpack turns
	 * the semantic one into text on each call.
	 */
	private CSVERSION csVersion;
	private SemanticVersion csVersionWithFixpack;

	/**
	 * Assigned only for starter, Apollo or CloudPakDeployer deployments, where the adapter itself
	 * serves as the LDAP information. It stays null otherwise, and restartOpenLDAPPods
	 * dereferences it.
	 */
	private ILDAPInfo localLdapBaseInfo; // Cannot be finalized - requires envAdapter to be set
	private IEnvAdapter envAdapter; // Cannot be finalized - requires this class type as a parameter, but
									// envAdapter cannot be defined before
	private String appEngineName;
	private String docsName;
	private String dosName;
	private String tosName;

	// Mail info of internal mail server
	private String internalMailServerURL;
	/**
	 * The mail host and SMTP port stay null unless exactly one service in the mail server
	 * namespace carries the adapter's selector label. The mail domain can therefore be set while
	 * these two are not.
	 */
	private Integer internalMailServerSmtpPort;
	private String internalMailServerMailDomain;

	// Authorization data
	private String cp4baAdminName;
	/**
	 * The admin credentials and groups come from the adapter for starter, Apollo and
	 * CloudPakDeployer deployments only; otherwise they stay null.
	 */
	private String cp4baAdminPwd;
	private String cp4baAdminGroup;
	private String cp4baGeneralUsersGroup;
	private LDIFManager localLDAPServerManager; // Cannot be finalized - requires envAdapter to be set

	// Gitea related information
	private String giteaUser;
	/**
	 * User, password and token may come from the adapter. When the token has to be fetched or
	 * created, a missing user or password falls back first to the Git admin input and then to the
	 * CP4BA admin input.
	 */
	private String giteaPwd;
	private String giteaToken;
	private Secret adsMongoSecret, adsDesignerPostgresSecret, adsRuntimeSecret;

	private ConfigMap accessInfo;

	/**
	 * Used by getESUser and getESPwd, and together with esRoute by isElasticSearchAvailable.
	 */
	private Secret esSecret;

	// Routes
	private Route umsRoute;
	private Route cpConsoleRoute;
	private Route cpdRoute;
	private Route navigatorRoute;
	private Route cmisRoute;
	private Route graphQLRoute;
	private Route cpeStatefulRoute;
	/**
	 * The two CPE services and the studio service are looked up only for versions other than
	 * 21.0.2 outside SaaS mode; otherwise they stay null.
	 */
	private Service cpeStatefulSvc;
	private Route cpeStatelessRoute;
	private Service cpeStatelessSvc;
	private Route bawAuthoringRoute;
	private Route baiBPCRoute;
	private Route esRoute;
	private Route opsRoute;
	private Route giteaRoute, mailClientRoute;
	private Service baStudioSvc;

	// Network policies
	private NetworkPolicy adsMongoNetworkPolicy;

	// Mining related objects if included in OCP environment
	public Operator processMiningOperator;
	/**
	 * These public process mining fields are copied from the input without any lookup, and the
	 * matching getters return the same references.
	 */
	public Namespace processMiningNS;
	public Route processMiningCPConsoleRoute;
	public Route processMiningCPDRoute;

	/**
	 * Constructor based on inputData and environment adapter
	 * 
	 * @param inputData        Base input for constructing environment information
	 * @param envAdapter       Method to use allowing usage of environment specific
	 *                         objects while using common environment information
	 *                         access methods
	 */
	public EnvironmentInformation(InputData inputData, IEnvAdapter envAdapter) {
		// inputData.cp4baNS and inputData.cp4baCluster must be non-null, because their names are
		// read here without a check.
		this.log = inputData.log;
		this.disableSSLCheck = inputData.disableSSLCheck;
		this.ocpBaseUrl = inputData.ocpBaseUrl;
		this.ocpBearerToken = inputData.ocpBearerToken;
		this.isOcpReadOnly = inputData.isOcpReadOnly;
		this.isSaaSEnv = inputData.isSaaSEnv;
		this.externalCp4baNS = inputData.cp4baNS.name;
		this.customUniqueEnvironmentNameRegex = inputData.customNameRegEx;
		this.validation = inputData.validation;

		this.requiredNamespaces = inputData.requiredNamespaces;
		this.requiredRoutes = inputData.requiredRoutes;

		this.cp4baCluster = inputData.cp4baCluster;
		this.cp4baClusterPrefix = inputData.cp4baCluster.name;

		this.accessInfo = inputData.accessInfo;
		this.isROKSEnv = inputData.cp4baCluster.isDeployedOnROKS();

		// Process mining related items
		this.processMiningOperator = inputData.processMiningOperator;
		this.processMiningNS = inputData.processMiningNS;
		this.processMiningCPConsoleRoute = inputData.processMiningCPConsoleRoute;
		this.processMiningCPDRoute = inputData.processMiningCPDRoute;
		// The pattern flags are read from the adapter before init is called on it, so the adapter
		// must be able to answer them from its own construction state.
		this.isStarterPattern = envAdapter.isStarterPattern();
		this.isApolloDeployment = envAdapter.isApolloDeployment();
		this.isCloudPakDeployerDeployment = envAdapter.isCloudPakDeployerDeployment();

		this.isTechZonePreInstalled = envAdapter.isTechZonePreInstalled();

		if (inputData.authIdPSecret != null) {
			this.authIdPUser = inputData.authIdPSecret.getData("admin_username");
			this.authIdPPwd = inputData.authIdPSecret.getData("admin_password");
		} else {
			this.authIdPUser = null;
			this.authIdPPwd = null;
		}

		this.envAdapter = envAdapter;
		this.envAdapter.init(this); // Base environment information must be set before starting environment
									// provider extensions

		StringBuilder sb = new StringBuilder();

		// ***** Output environment information
		sb.append("OCP access is read-only: ").append(this.isOcpReadOnly).append("\n\n");
		// A null log turns off the FINE summary. The summary text is collected in sb throughout
		// and written once, in the finally block.
		boolean isFineLoggable = log != null ? log.isFineLoggable(CLASSNAME) : false;

		try {
			// Collects every missing namespace, so that a single exception can name all of them
			// instead of stopping at the first.
			List<String> validationMsg = new ArrayList<>();
			// Only namespaces listed in requiredNamespaces are resolved. An unrequested one is set
			// to null, and getCP4BANamespace then throws for it.
			if (requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1) {
				cp4baNamespace = envAdapter.resolveCP4BANS();
				if (cp4baNamespace == null) {
					validationMsg.add("CP4BA namespace not found");
				}
			} else {
				cp4baNamespace = null;
			}

			// The CS entry resolves both the global and the scoped namespace, and each missing one
			// is reported on its own line.
			if (requiredNamespaces.indexOf(Namespace.NAMESPACE.CS) != -1) {
				csGlobalNamespace = envAdapter.resolveCSGlobalNamespace();
				if (csGlobalNamespace == null) {
					validationMsg.add("Global Common Service namespace not found");
				}
				csScopedNamespace = envAdapter.resolveCSLocalNamespace();
				if (csScopedNamespace == null) {
					validationMsg.add("Scoped Common Service namespace not found");
				}
			} else {
				csGlobalNamespace = null;
				csScopedNamespace = null;
			}

			// The OPS namespace is required later for the 21.0.2 OPS route lookup, which reads its
			// name.
			if (requiredNamespaces.indexOf(Namespace.NAMESPACE.OPS) != -1) {
				mlServiceNamespace = envAdapter.resolveOPSServiceNamespace();
				if (mlServiceNamespace == null) {
					validationMsg.add("Open Prediction Service (OPS) namespace not found");
				}
			} else {
				mlServiceNamespace = null;
			}

			if (requiredNamespaces.indexOf(Namespace.NAMESPACE.GITEA) != -1) {
				giteaNamespace = envAdapter.resolveGiteaNS();
				if (giteaNamespace == null) {
					validationMsg.add("Gitea namespace not found");
				}
			} else {
				giteaNamespace = null;
			}

			// Resolve mail server and mail client namespaces
			Namespace mailServerNamespace = envAdapter.resolveMailServerNS();
			if (requiredNamespaces.indexOf(Namespace.NAMESPACE.MAILSERVER) != -1 && mailServerNamespace == null) {
				validationMsg.add("Mail server namespace not found");
			}
			// The mail client namespace is also resolved every time and is kept even when it was
			// not requested; only a requested but missing one is an error.
			mailClientNamespace = envAdapter.resolveMailClientNS();
			if (requiredNamespaces.indexOf(Namespace.NAMESPACE.MAILCLIENT) != -1 && mailClientNamespace == null) {
				validationMsg.add("Mail client namespace not found");
			}

			// Thrown inside the try block, so the finally block still logs whatever summary was
			// built so far.
			if (validationMsg.isEmpty() == false) {
				StringBuffer sb2 = new StringBuffer();
				for (String line : validationMsg) {
					sb2.append(line).append("\n");
				}
				throw new OCPRequiredNamespacesNotFoundException(
						"Failed to retrieve all required OCP namespaces:\n" + sb2.toString());
			}

			// Versions and store names are read from the cluster only after every namespace check
			// has passed.
			cp4baVersion = cp4baCluster.getCP4BAClusterVersion();
			cp4baVersionWithFixpack = cp4baCluster.getCP4BAClusterVersionWithFixpack();

			csVersion = cp4baCluster.getCSVersionEnum();
			csVersionWithFixpack = cp4baCluster.getCSVersion();

			docsName = cp4baCluster.getDOCSName();
			dosName = cp4baCluster.getDOSName();
			tosName = cp4baCluster.getTOSName();

			appEngineName = cp4baCluster.getAppEngineName();

			// Everything appended under isFineLoggable is text for the FINE log only. The mail
			// server section further down is appended in any case but, like this text, is only
			// written when FINE logging is on.
			if (isFineLoggable) {

				// Print information retrieved on namespaces
				sb.append("NAMESPACES\n");
				if (requiredNamespaces.indexOf(Namespace.NAMESPACE.CS) != -1) {
					sb.append("csGlobalNamespace:   '")
							.append(csGlobalNamespace != null ? csGlobalNamespace.name : "-not available-").append("'")
							.append(" (").append(csGlobalNamespace).append(")").append("\n").append("csScopedNamespace:   '")
							.append(csScopedNamespace != null ? csScopedNamespace.name : "-not available-").append("'")
							.append(" (").append(csScopedNamespace).append(")");
				}
				if (requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1) {
					sb.append("\n").append("cp4baNamespace:      '")
							.append(cp4baNamespace != null ? cp4baNamespace.name : "-not available-").append("'").append(" (")
							.append(cp4baNamespace).append(")");
				}
				if (requiredNamespaces.indexOf(Namespace.NAMESPACE.OPS) != -1) {
					sb.append("\n").append("mlServiceNamespace:  '")
						.append(mlServiceNamespace != null ? mlServiceNamespace.name : "-not available-").append("'")
						.append(" (").append(mlServiceNamespace).append(")");
				}
				if (requiredNamespaces.indexOf(Namespace.NAMESPACE.GITEA) != -1) {
					sb.append("\n").append("giteaNamespace:      '")
						.append(giteaNamespace != null ? giteaNamespace.name : "-not available-").append("'").append(" (")
						.append(giteaNamespace).append(")");
				}
				if (requiredNamespaces.indexOf(Namespace.NAMESPACE.MAILSERVER) != -1 || mailServerNamespace != null) {
					sb.append("\n").append("mailServerNamespace: '")
					.append(mailServerNamespace != null ? mailServerNamespace.name : "-not available-").append("'")
					.append(" (").append(mailServerNamespace).append(")");
				}
				if (requiredNamespaces.indexOf(Namespace.NAMESPACE.MAILSERVER) != -1 || mailServerNamespace != null) {
					sb.append("\n").append("mailClientNamespace: '")
					.append(mailClientNamespace != null ? mailClientNamespace.name : "-not available-").append("'")
					.append(" (").append(mailClientNamespace).append(")");
				}
				// Cluster details are printed only when the CP4BA namespace was requested;
				// otherwise an explanation takes the place of each value.
				sb.append("\n\n").append("CP4BA Cluster").append("\n").append("Name:                 '")
						.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? cp4baClusterPrefix
								: "CP4BA namespace not requested, unable to determine CP4BA cluster name")
						.append("'").append("\n").append("Version:              '")
						.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? cp4baVersion
								: "CP4BA namespace not requested, unable to determine CP4BA version")
						.append("'").append("\n").append("Version with fixpack: '")
						.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? cp4baVersionWithFixpack
								: "CP4BA namespace not requested, unable to determine CP4BA version with fixpack")
						.append("'").append("\n").append("Deployment Type:      '")
						.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1
								? (isStarterPattern ? "Starter" : "Enterprise")
								: "CP4BA namespace not requested, unable to determine deployment type")
						.append("'").append("\n");
				// Print development env identifier if available for Apollo or CloudPakDeployer
				// pattern
				if (envAdapter.isApolloDeployment() || envAdapter.isCloudPakDeployerDeployment()) {
					sb.append("Deployment Sub-type:  '").append(envAdapter.getName()).append("'").append("\n");
				}
				sb.append("App Engine Name:      '")
					.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? (appEngineName != null ? appEngineName : "-not available-") : "CP4BA namespace not requested, unable to determine app engine name").append("'").append("\n");

				sb.append("\n").append("CP4BA Case Stores").append("\n")
						.append("DOS: '").append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? (dosName != null ? dosName : "-not available-")
						: "Design Object Store name could not be determined")
					.append("'").append("\n")
					.append("TOS: '").append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? (tosName != null ? tosName : "-not available-")
						: "Target Object Store name could not be determined")
					.append("'").append("\n");
			}

			// ***** Internal mailserver
			Services services = null;
			ConfigMap mailserverConfig = null;
			// Uses the local namespace variable, so that each failed step in this block can switch
			// the mail server off by setting it to null.
			if (mailServerNamespace!= null) {
				// Derive mail domain
				String mailServerConfigMapName = envAdapter.getMailServerConfigConfigMapName();
				// Reads the ConfigMap named by the adapter. If it is not found, if it lacks the
				// 'postfix-accounts.cf' entry, or if no domain can be derived from that entry, the
				// mail server is marked as not available.
				mailserverConfig = OCPManagerUtil.getConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, mailServerNamespace.name, mailServerConfigMapName);
				if (mailserverConfig.notFound()) {
					log.logWarning(CLASSNAME, "Constructor", "Unable to find ConfigMap '" + mailServerConfigMapName + "' of internal mail server - Marking internal mail server as not available");
					mailServerNamespace = null;
				}
				else {
					// Retrieve mail domain
					String accountData = mailserverConfig.getData("postfix-accounts.cf");
					if (accountData == null) {
						log.logWarning(CLASSNAME, "Constructor", "Unable to derive mail domain from internal mail server configuration as 'postfix-accounts.cf' not found in ConfigMap 'mailserver.config'");
						mailServerNamespace = null;
					}
					else {
						String mailDomain = UserHandling.getMailDomain(accountData);
						if (mailDomain == null) {
							log.logWarning(CLASSNAME, "Constructor", "Unable to derive mail domain from internal mail server configuration as 'postfix-accounts.cf' not found in ConfigMap 'mailserver.config'");
							mailServerNamespace = null;
						}
						else {
							internalMailServerMailDomain = mailDomain;
							// Lists the services of the mail server namespace and keeps those
							// whose label 'app' equals the adapter's selector value.
							services = OCPManagerUtil.getServices(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, mailServerNamespace.name);
							List<Service> serviceList = services.getServicesByLabel("app", envAdapter.getMailServerPodSelectorLabel());
							if (serviceList != null) {
								// Exactly one matching service is needed. With zero or several
								// matches the host and port stay null, while the mail server
								// itself stays marked as available.
								if (serviceList.size() == 1) {
									Service s = serviceList.get(0);
									internalMailServerURL = s.getInternalHostName();
									// The port is taken by its name 'smtp', not by a fixed number.
									internalMailServerSmtpPort = s.getPortByName("smtp");
								}
							}
						}
					}
				}
				// The final field receives the local value here, possibly cleared, or null in the
				// else branch, so it is assigned exactly once on each path.
				this.mailServerNamespace = mailServerNamespace;
				// Print result
				sb.append("\n").append("Internal Mail Server Settings").append("\n")
				.append("Mail domain:           '")
				.append(internalMailServerMailDomain != null ? internalMailServerMailDomain : "-not available-")
				.append("'")
				.append("\n")
				.append("Mail server URL:       '")
				.append(internalMailServerURL != null ? internalMailServerURL : "-not available-")
				.append("'")
				.append("\n")
				.append("Mail server smtp port: '")
				.append(internalMailServerSmtpPort != null ? internalMailServerSmtpPort : "-not available-")
				.append("'")
				.append("\n");
			}
			else {
				sb.append("\n").append("Internal Mail Server Settings").append("\n")
				.append("-Not installed-").append("\n");
				this.mailServerNamespace = null;
			}
			
			
			
			
			// Credentials, groups and the LDAP helpers are taken from the adapter only for these
			// three deployment kinds. An Enterprise deployment keeps them null and may get its Git
			// credentials from the token step further down.
			if (isStarterPattern == true || isApolloDeployment == true
					|| isCloudPakDeployerDeployment == true) {
				this.cp4baAdminGroup = envAdapter.getCp4baAdminGroup()!=null ? envAdapter.getCp4baAdminGroup() : null;
				this.cp4baGeneralUsersGroup = envAdapter.getCp4baGeneralUsersGroup()!=null ? envAdapter.getCp4baGeneralUsersGroup() : null;
				this.cp4baAdminName = envAdapter.getCp4baAdminName()!=null ? envAdapter.getCp4baAdminName() : null;
				this.cp4baAdminPwd = envAdapter.getCp4baAdminPwd()!=null ? envAdapter.getCp4baAdminPwd() : null;
				this.giteaUser = envAdapter.getGiteaUser()!=null ? envAdapter.getGiteaUser() : null;
				this.giteaPwd = envAdapter.getGiteaPwd()!=null ? envAdapter.getGiteaPwd() : null;
				this.giteaToken = envAdapter.getGiteaToken()!=null ? envAdapter.getGiteaToken() : null;
				// The adapter itself is stored as the ILDAPInfo, which compiles only because
				// IEnvAdapter is assignable to that type.
				this.localLdapBaseInfo = envAdapter;
				this.localLDAPServerManager = envAdapter.getLocalLDAPServerManager();
				
				// The adapter receives the mail server ConfigMap only when the mail server passed
				// the checks above; mailserverConfig is still null when no mail server namespace
				// was found.
				if (mailServerNamespace!= null) {
					envAdapter.setMailServerConfig(mailserverConfig);
				}
				
			}

			// Secrets come from the pre-fetched input, and the ADS Mongo and designer Postgres
			// secrets are looked up with the cluster as an argument.
			this.esSecret = inputData.secrets.getElasticSearchSecret();
			this.adsMongoSecret = inputData.secrets.getAdsMongoSecret(cp4baCluster);
			this.adsDesignerPostgresSecret = inputData.secrets.getAdsDesignerPostgresSecret(cp4baCluster);
			this.adsRuntimeSecret = inputData.secrets.getAdsRuntimeSecret();

			if (isFineLoggable) {
				sb.append("\n").append("SECRET").append("\n");
				sb.append("ES Secret Name:           '").append(esSecret != null ? esSecret.name : "-not found-")
						.append("'");
				// getESUser and getESPwd pick the secret layout by version, so this output works
				// for both layouts; every secret value goes through Util.printPwd before it is
				// appended.
				if (esSecret != null) {
					// Separate calls to support both version dependent output formats
					sb.append(" (NS '").append(esSecret.namespace).append("'), username '")
							.append(this.getESUser()).append("'")
							.append(", password '").append(Util.printPwd(this.getESPwd())).append("', type '")
							.append(esSecret.type)
							.append("')\n");
				}
				else {
					sb.append("\n");
				}
				
				sb.append("ADS MongoDB Secret Name:  '")
					.append(adsMongoSecret != null ? adsMongoSecret.name : "-not found-").append("'");
				if (adsMongoSecret != null) {
					sb.append(" (NS '").append(adsMongoSecret.namespace).append("'), mongoUri '")
					.append(Util.printPwd(adsMongoSecret.getData("mongoUri"))).append("'")
					.append(", type '").append(adsMongoSecret.type).append("')\n");
				}
				else {
					sb.append("\n");
				}

				sb.append("ADS Postgres Secret Name: '")
					.append(adsDesignerPostgresSecret != null ? adsDesignerPostgresSecret.name : "-not found-").append("'");
				if (adsDesignerPostgresSecret != null) {
					sb.append(" (NS '").append(adsDesignerPostgresSecret.namespace).append("'), username '")
					.append(adsDesignerPostgresSecret.getData("username")).append("'")
					.append(Util.printPwd(adsDesignerPostgresSecret.getData("password"))).append("'")
					.append(", type '").append(adsDesignerPostgresSecret.type).append("')\n");
				}
				else {
					sb.append("\n");
				}

				sb.append("ADS Runtime Secret Name:  '")
					.append(adsRuntimeSecret != null ? adsRuntimeSecret.name : "-not found-").append("'");
				if (adsRuntimeSecret != null) {
					sb.append(" (NS '").append(adsRuntimeSecret.namespace).append("'), decisionServiceManagerUsername '")
					.append(adsRuntimeSecret.getData("decisionServiceManagerUsername")).append("'")
					.append(", decisionServicePassword '")
					.append(Util.printPwd(adsRuntimeSecret.getData("decisionServicePassword"))).append("'")
					.append(", type '").append(adsRuntimeSecret.type).append("')\n");
				}
				else {
					sb.append("\n");
				}
			}
			
			// Without pre-fetched network policies, the 'allow-baw-adsmongo' policy is read
			// directly from the CP4BA namespace, which requires cp4baNamespace to have been
			// resolved.
			if (inputData.networkPolicies == null) {
				adsMongoNetworkPolicy = OCPManagerUtil.getNetworkPolicy(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						cp4baVersion, cp4baNamespace.name, "allow-baw-adsmongo");
			}
			else {
				adsMongoNetworkPolicy = inputData.networkPolicies != null ? inputData.networkPolicies.getADSMongoBAWNetworkPolicy(): null;
			}
			
			if (isFineLoggable) {

				sb.append("\n").append("Workflow to ADS Mongo Network Policy").append("\n")
						.append(adsMongoNetworkPolicy != null ? "-Exists-" : "-Not found-")
						.append("\n");
			}

			// ***** Get Routes
			Routes routes = inputData.routes;
			// For 21.0.2 each route is fetched only when it is listed in requiredRoutes. The CP
			// console route reads csScopedNamespace and the OPS route reads mlServiceNamespace, so
			// requesting those routes also requires requesting the CS and OPS namespaces.
			if (cp4baVersion.isCP4BA2102()) {
				umsRoute = requiredRoutes.indexOf(Route.ROUTE.UMS) != -1 ? routes.getUMSSSORoute() : null;
				cpConsoleRoute = requiredRoutes.indexOf(Route.ROUTE.CPCONSOLE) != -1
						? routes.getCPConsoleRoute(csScopedNamespace.name)
						: null;
				cpdRoute = requiredRoutes.indexOf(Route.ROUTE.CPD) != -1 ? routes.getCPDRoute() : null;
				navigatorRoute = requiredRoutes.indexOf(Route.ROUTE.NAVIGATOR) != -1 ? routes.getNavigatorRoute()
						: null;
				cmisRoute = requiredRoutes.indexOf(Route.ROUTE.CMIS) != -1 ? routes.getCMISRoute() : null;
				graphQLRoute = requiredRoutes.indexOf(Route.ROUTE.GRAPHQL) != -1 ? routes.getGraphQLRoute() : null;
				cpeStatefulRoute = requiredRoutes.indexOf(Route.ROUTE.CPESTATEFUL) != -1 ? routes.getCPEStatefulRoute()
						: null;
				cpeStatelessRoute = requiredRoutes.indexOf(Route.ROUTE.CPESTATELESS) != -1
						? routes.getCPEStatelessRoute()
						: null;
				bawAuthoringRoute = requiredRoutes.indexOf(Route.ROUTE.BAWAUTHORING) != -1
						? routes.getBAWAuthoringRoute()
						: null;
				baiBPCRoute = requiredRoutes.indexOf(Route.ROUTE.BAIBPC) != -1 ? routes.getBAIBPCRoute() : null;
				esRoute = requiredRoutes.indexOf(Route.ROUTE.ES) != -1 ? routes.getElasticSearchRoute() : null;
				opsRoute = requiredRoutes.indexOf(Route.ROUTE.OPS) != -1 ? routes.getOPSRoute(mlServiceNamespace.name) : null;
				giteaRoute =  requiredRoutes.indexOf(Route.ROUTE.GITEA) != -1 ? envAdapter.getGiteaRoute() : null;
				// The mail client route is fetched when it is required or when a mail client
				// namespace exists, so it can be present without being required.
				mailClientRoute =  requiredRoutes.indexOf(Route.ROUTE.MAILCLIENT) != -1 || mailClientNamespace != null ? envAdapter.getMailClientRoute() : null;


				if (isFineLoggable) {
					sb.append("\n").append("ROUTES");
					if (requiredRoutes.indexOf(Route.ROUTE.CPCONSOLE) != -1) {
						sb.append("\n").append("CP console: '")
						.append(cpConsoleRoute != null ? cpConsoleRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.CPD) != -1) {
						sb.append("\n").append("CPD:        '")
						.append(cpdRoute != null ? cpdRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.UMS) != -1) {
						sb.append("\n").append("UMS:        '")
						.append(umsRoute != null ? umsRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.NAVIGATOR) != -1) {
						sb.append("\n").append("ICN:        '")
						.append(navigatorRoute != null ? navigatorRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.CMIS) != -1) {
						sb.append("\n").append("CMIS:       '")
						.append(cmisRoute != null ? cmisRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.GRAPHQL) != -1) {
						sb.append("\n").append("GraphQL:    '")
						.append(graphQLRoute != null ? graphQLRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.CPESTATEFUL) != -1) {
						sb.append("\n").append("CPE-Stful:  '")
						.append(cpeStatefulRoute != null ? cpeStatefulRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.CPESTATELESS) != -1) {
						sb.append("\n").append("CPE-Stlss:  '")
						.append(cpeStatelessRoute != null ? cpeStatelessRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.BAWAUTHORING) != -1) {
						sb.append("\n").append("BAW Auth:   '")
						.append(bawAuthoringRoute != null ? bawAuthoringRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.ES) != -1) {
						sb.append("\n").append("ES:         '")
						.append(esRoute != null ? esRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.BAIBPC) != -1) {
						sb.append("\n").append("BAIBPC:     '")
						.append(baiBPCRoute != null ? baiBPCRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.OPS) != -1) {
						sb.append("\n").append("OPS:        '")
						.append(opsRoute != null ? opsRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.GITEA) != -1) {
						sb.append("\n").append("Gitea:      '")
						.append(giteaRoute != null ? giteaRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.MAILCLIENT) != -1 || mailClientRoute != null) {
						sb.append("\n").append("MailClient: '")
						.append(mailClientRoute != null ? mailClientRoute.getHost() : "-not found-").append("'");
					}
				}
			} else {
				// For versions other than 21.0.2 the routes are fetched whether or not they are
				// required; the check after the try block still fails only for required ones.
				services = inputData.services;
				// SaaS mode looks up only the CPE stateful, CPE stateless and search routes,
				// matching them by service name. The CP console, CPD, OPS, Git server and mail
				// client routes stay null there, so a SaaS run that requires any of them fails the
				// route check.
				if (isSaaSEnv == true) {
					this.cpeStatefulRoute = routes.getCPEStatefulRouteByServiceName();
					this.cpeStatelessRoute = routes.getCPEStatelessRouteByServiceName();
					this.esRoute = routes.getElasticSearchRouteByServiceName();
				} else {
					// Service names are built from the cluster name: for a cluster named demo, the
					// services looked up are demo-cpe-svc, demo-cpe-stateless-svc and
					// demo-bastudio-service.
					this.cpConsoleRoute = csScopedNamespace != null ? routes.getCPConsoleRoute(csScopedNamespace.name) : null;
					this.cpdRoute = routes.getCPDRoute();
					this.cpeStatefulRoute = routes.getCPEStatefulRoute();
					this.cpeStatefulSvc = services.getService(cp4baCluster.name + "-cpe-svc");
					this.cpeStatelessRoute = routes.getCPEStatelessRoute();
					this.cpeStatelessSvc = services.getService(cp4baCluster.name + "-cpe-stateless-svc");
					this.esRoute = routes.getElasticSearchRoute();
					// The OPS and Git server routes come from the adapter, and only when their
					// namespaces were resolved.
					this.opsRoute = mlServiceNamespace != null ? envAdapter.getOPSRoute() : null;
					this.giteaRoute = giteaNamespace != null ? envAdapter.getGiteaRoute() : null;
					this.mailClientRoute =  requiredRoutes.indexOf(Route.ROUTE.MAILCLIENT) != -1 || mailClientNamespace != null ? envAdapter.getMailClientRoute() : null;
					this.baStudioSvc = services.getService(cp4baCluster.name + "-bastudio-service");
				}
				if (isFineLoggable) {
					sb.append("\n").append("ROUTES");
					if (requiredRoutes.indexOf(Route.ROUTE.CPCONSOLE) != -1) {
						sb.append("\n").append("CP Console:  '")
						.append(cpConsoleRoute != null ? cpConsoleRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.CPD) != -1) {
						sb.append("\n").append("CPD:         '")
						.append(cpdRoute != null ? cpdRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.CPESTATEFUL) != -1) {
						sb.append("\n").append("CPE-Stful:   '")
						.append(cpeStatefulRoute != null ? cpeStatefulRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.CPESTATELESS) != -1) {
						sb.append("\n").append("CPE-Stlss:   '")
						.append(cpeStatelessRoute != null ? cpeStatelessRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.ES) != -1) {
						sb.append("\n").append("ES:          '")
						.append(esRoute != null ? esRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.OPS) != -1) {
						sb.append("\n").append("OPS:         '")
						.append(opsRoute != null ? opsRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.GITEA) != -1) {
						sb.append("\n").append("Gitea:       '")
						.append(giteaRoute != null ? giteaRoute.getHost() : "-not found-").append("'");
					}
					if (requiredRoutes.indexOf(Route.ROUTE.MAILCLIENT) != -1 || mailClientRoute != null) {
						sb.append("\n").append("Mail client: '")
						.append(mailClientRoute != null ? mailClientRoute.getHost() : "-not found-").append("'");
					}
				}
			}

			
			// Retrieve the gitea token from its secret, or create a new token and store it as secret
			if ((inputData.usage != USAGE.INSTALLSTATSCOLLECTOR) 
				&& this.envAdapter.isEnterprisePattern() 
				&& this.envAdapter.hasGitea() 
				&& this.giteaToken == null) {
				// The token secret is read from the CP4BA namespace under key 'token'. An existing
				// secret is reused as it is, without checking the token against the Git server.
				Secret giteaTokenSecret = inputData.secrets.getSecret(cp4baNamespace.name, "deployment-automation-gitea-token");
				if (giteaTokenSecret != null) {
					if (isFineLoggable) {
						log.log(LogLevel.FINE, CLASSNAME, "EnvironmentInformation-Constructor", "giteaToken extracted from secret");	
					}
					// Credential fallback order: the value from the adapter first, then the Git
					// admin input, then the CP4BA admin input.
					if (this.giteaUser == null) {
						this.giteaUser = inputData.giteaAdminUser!=null ? inputData.giteaAdminUser : inputData.cp4baAdminUser;
					}
					if (this.giteaPwd == null ) {
						this.giteaPwd = inputData.giteaAdminPwd!=null ? inputData.giteaAdminPwd : inputData.cp4baAdminPwd;;
					}
					this.giteaToken = giteaTokenSecret.getData("token");
				}
				else {
					// A gitea token is required for Enterprise pattern
					if (isGiteaAvailable()) {
						// Reached only when giteaRoute was resolved above. Without that route no
						// token is created, and giteaToken stays null.
						if (this.giteaUser == null) {
							this.giteaUser = inputData.giteaAdminUser!=null ? inputData.giteaAdminUser : inputData.cp4baAdminUser;
						}
						if (this.giteaPwd == null) {
							this.giteaPwd = inputData.giteaAdminPwd!=null ? inputData.giteaAdminPwd : inputData.cp4baAdminPwd;
						}
						// The Git server is always addressed over HTTPS, using the route host.
						String giteaUrl = "https://" + getGiteaRoute().getHost();
						
						// If the token secret does not exist, but token "DeploymentAutomation-Token" already exists in the gitea, it needs to be deleted and recreated
						boolean hasDeploymentAutomationToken = GitManagerUtil.hasToken(log, disableSSLCheck, true, giteaUrl, giteaUser, giteaPwd, "DeploymentAutomation-Token");
						if (hasDeploymentAutomationToken) {
							// Ensure deletion was successful
							if (GitManagerUtil.deleteToken(log, disableSSLCheck, true, giteaUrl, giteaUser, giteaPwd, "DeploymentAutomation-Token") == false) {
								throw new IllegalArgumentException("Illegal state - Token 'DeploymentAutomation-Token' already exists, token value is not stored as secret, but token could not be deleted");
							}
							if (isFineLoggable) {
								log.log(LogLevel.FINE, CLASSNAME, "EnvironmentInformation-Constructor", "Deleted token 'DeploymentAutomation-Token' as it existed but token value was not stored in secret");	
							}
						}
						
						// Now create the token
						if (isFineLoggable) {
							log.log(LogLevel.FINE, CLASSNAME, "EnvironmentInformation-Constructor", "Token 'DeploymentAutomation-Token' does not exist in gitea instance and is created");	
						}
						// The new token gets the organization admin, repository and repository
						// delete scopes.
						List<GiteaScopes> scopes = new ArrayList<>();
						scopes.add(GiteaScopes.SCOPE_ORG_ADMIN);
						scopes.add(GiteaScopes.SCOPE_REPO);
						scopes.add(GiteaScopes.SCOPE_REPO_DELETE);
						GitToken token;
						token = GitManagerUtil.createToken(log, disableSSLCheck, true, giteaUrl, giteaUser, giteaPwd, "DeploymentAutomation-Token", scopes);
						// A failed creation throws IllegalArgumentException, which the catch after
						// the try block turns into a RuntimeException.
						if (token.success == false) {
							throw new IllegalArgumentException("Error creating token in internal Gitea - " + token);
						}
						this.giteaToken = token.value;
						// Stores the value as secret 'deployment-automation-gitea-token', so that
						// the next run takes the reuse path above instead of creating another
						// token.
						createGiteaTokenSecret(this.giteaToken);
						if (isFineLoggable) {
							log.log(LogLevel.FINE, CLASSNAME, "EnvironmentInformation-Constructor", "Created secret 'deployment-automation-gitea-token' with the token value for future use");	
						}
					}
				}
			}
			
			if (isFineLoggable) {
				// Names the ConfigMap the credentials came from, with starter, Apollo or
				// CloudPakDeployer added; for the generic Enterprise pattern the text is empty.
				String fromText = (envAdapter.isGenericEnterprisePattern() == false) ? " (from ConfigMap '"
						+ (isStarterPattern
								? (envAdapter.getSourceConfigMapName() + "' (Starter pattern)") // isStarterPattern is true
								: envAdapter.getSourceConfigMapName() + (envAdapter.isApolloDeployment() ? "' (Apollo One-Shot))" : "' (CloudPakDeployer)"))
						+ ")" : "";

				// Credentials
				sb.append("\n\n").append("CREDENTIALS").append("\n");

				// IdP admin user information
				sb.append("AuthIdP").append("\n");
				sb.append("  Username: '").append((authIdPUser != null ? authIdPUser : "-not available-")).append("'")
				.append("\n");
				sb.append("  Password: '")
				.append(Util.printPwd(authIdPPwd, "-not available-")).append("'")
				.append("\n");

				// Gitea admin user information
				sb.append("Gitea").append("\n");
				sb.append("  Username: '").append((giteaUser != null ? giteaUser : "-not available-")).append("'")
				.append("\n");
				sb.append("  Password: '")
				.append((giteaPwd != null ? Util.printPwd(giteaPwd) : "-not available-")).append("'")
				.append("\n");
				sb.append("  Token:    '")
				.append((giteaToken != null ? Util.printPwd(giteaToken) : "-not available-")).append("'")
				.append("\n");

				// CP4BA admin user information
				sb.append("CP4BA Admin").append(fromText).append("\n");
				sb.append("  Username: '")
				.append(cp4baAdminName != null ? cp4baAdminName + "'" : "-not available-' (expected for Enterprise deployments)")
				.append("\n");
				sb.append("  Password: '")
				.append(cp4baAdminPwd != null ? Util.printPwd(cp4baAdminPwd) + "'" : "-not available-' (expected for Enterprise deployments)")
				.append("\n");
				if ((this.cp4baAdminGroup != null) && (this.cp4baGeneralUsersGroup != null)) {
					// Groups
					sb.append("\n").append("GROUPS").append(fromText).append("\n");
					sb.append("  CP4BA Admins Group:        '").append(cp4baAdminGroup).append("'").append("\n");
					sb.append("  CP4BA General Users Group: '").append(cp4baGeneralUsersGroup).append("'")
					.append("\n");
				}
			}

			// Unique environment
			if (this.isSaaSEnv == true) {
				// For SaaS the input namespace name is used; any dots in it are still replaced by
				// underscores below, like those of a derived name.
				this.uniqueEnvironmentName = inputData.cp4baNS.name;
			} else {
				// Create unique environment name using derived environment cluster name
				String envNameBase = (cpdRoute != null && cpdRoute.getHost() != null ? cpdRoute.getHost() : null);

				// Without a CPD route or host, no pattern is tried and the name falls back to
				// 'unknown_environment' below.
				if (envNameBase != null) {
					Matcher matcher;
					// A cluster flagged as ROKS is matched only against the ROKS pattern, and a
					// custom regex is then ignored.
					if (cp4baCluster.isDeployedOnROKS()) {
						// Deployed on ROKS - use adpted common name matching
						matcher = CLUSTERNAMEPATTERN_ROKS.matcher(envNameBase);
						// find repeats over the host and each match overwrites the name, so the
						// last match wins; for these anchored patterns there is normally a single
						// match.
						while (matcher.find()) {
							if (matcher.groupCount() == 1) {
								this.uniqueEnvironmentName = matcher.group(1);
							}
						}
					} else if (inputData.customNameRegEx != null) {
						// Deployed on environment different to ones supported directly - use customized
						// customized common name regex for pattern matching defined as command parameter
						Pattern p = Pattern.compile(inputData.customNameRegEx, Pattern.MULTILINE);
						// The custom regex must have exactly one capturing group; with none or
						// several, groupCount is not 1 and no name is taken. An invalid regex
						// throws PatternSyntaxException, an IllegalArgumentException, which ends
						// construction through the catch below. No built-in pattern is tried after
						// a custom one.
						matcher = p.matcher(envNameBase);
						while (matcher.find()) {
							if (matcher.groupCount() == 1) {
								this.uniqueEnvironmentName = matcher.group(1);
							}
						}
					} else {
						// Check if fyre or techzone based names (first or second format)
						// FYRE
						matcher = CLUSTERNAMEPATTERN_FYRE.matcher(envNameBase);
						// The built-in patterns are tried from most to least specific, and each
						// runs only while no name has been found.
						while (matcher.find()) {
							if (matcher.groupCount() == 1) {
								this.uniqueEnvironmentName = matcher.group(1);
							}
						}
						// TechZone
						if (this.uniqueEnvironmentName == null) {
							// Try first TechZone name structure
							matcher = CLUSTERNAMEPATTERN_TECHZONE_1.matcher(envNameBase);
							// A host like c1.apps.ocpinstall.zone yields c1 here, so the second
							// structure and the IBMCLOUD pattern are not tried.
							while (matcher.find()) {
								if (matcher.groupCount() == 1) {
									this.uniqueEnvironmentName = matcher.group(1);
								}
							}
						}
						if (this.uniqueEnvironmentName == null) {
							// Try second TechZone name structure
							matcher = CLUSTERNAMEPATTERN_TECHZONE_2.matcher(envNameBase);
							while (matcher.find()) {
								if (matcher.groupCount() == 1) {
									this.uniqueEnvironmentName = matcher.group(1);
								}
							}
						}
						// IBM CLOUD
						if (this.uniqueEnvironmentName == null) {
							// Try first IBM CLOUD name structure
							// Needs to be applied after TechZone evaluation as pattern is less specific
							matcher = CLUSTERNAMEPATTERN_IBMCLOUD.matcher(envNameBase);
							while (matcher.find()) {
								if (matcher.groupCount() == 1) {
									this.uniqueEnvironmentName = matcher.group(1);
								}
							}
						}
						
						// The ROKS pattern comes last, for ROKS-style hosts on clusters that are
						// not flagged as ROKS.
						if (this.uniqueEnvironmentName == null) {
							// Try with ROKS name structure
							matcher = CLUSTERNAMEPATTERN_ROKS.matcher(envNameBase);
							while (matcher.find()) {
								if (matcher.groupCount() == 1) {
									this.uniqueEnvironmentName = matcher.group(1);
								}
							}
						}
					}
				}
			}

			// The fallback name is logged as a warning and, unlike a derived name, is not changed
			// further.
			if (this.uniqueEnvironmentName == null) {
				this.uniqueEnvironmentName = "unknown_environment";
				log.logWarning(CLASSNAME, "EnvironmentInformation-Constructor",
						"Environment name could not be determined from cpd url, defaulting to '" + uniqueEnvironmentName
								+ "'. Use '-customUniqueEnvironmentNameRegex' command line parameter to specify a custom regular expression to "
								+ "parse the cpd route url and extract a unique name from it");
			} else {
				// For example, a derived name c1.zone is stored as c1_zone.
				this.uniqueEnvironmentName = this.uniqueEnvironmentName.replace('.', '_'); // Replace dots with underscores
			}

			// Unique environment name
			if (isFineLoggable) {
				sb.append("\n").append("Unique environment name: '")
					.append(this.uniqueEnvironmentName != null ? this.uniqueEnvironmentName : "-not found-").append("'");
			}

		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from any step above, including token failures and an
			// invalid custom regex, is rethrown unchecked with the same message and cause.
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			if (isFineLoggable) {
				// Runs on success and on failure alike, so a partial summary is logged even when
				// construction stops early.
				log.log(LogLevel.FINE, CLASSNAME, "EnvironmentInformation-Constructor", sb.toString());
			}
		}

		// ***** Assemble required routes not found
		List<String> validationMsg = new ArrayList<>();

		// Route validation runs after the summary has been logged and works on the fields set
		// above. cp4baVersion is set whenever the try block completed.
		if (cp4baVersion.isCP4BA2102()) {
			// For 21.0.2 - consider additional routes
			if ((requiredRoutes.indexOf(Route.ROUTE.UMS) != -1) && (umsRoute == null)) {
				validationMsg.add("UMS route could not be determined");
			}
			if ((requiredRoutes.indexOf(Route.ROUTE.NAVIGATOR) != -1) && (navigatorRoute == null)) {
				validationMsg.add("Navigator route could not be determined");
			}
			if ((requiredRoutes.indexOf(Route.ROUTE.CMIS) != -1) && (cmisRoute == null)) {
				validationMsg.add("CMIS route could not be determined");
			}
			if ((requiredRoutes.indexOf(Route.ROUTE.GRAPHQL) != -1) && (graphQLRoute == null)) {
				validationMsg.add("GraphQL route could not be determined");
			}
			if ((requiredRoutes.indexOf(Route.ROUTE.BAWAUTHORING) != -1) && (bawAuthoringRoute == null)) {
				validationMsg.add("BAW Authoring route could not be determined");
			}
			if ((requiredRoutes.indexOf(Route.ROUTE.BAIBPC) != -1) && (baiBPCRoute == null)) {
				validationMsg.add("BAI BPC route could not be determined");
			}
		}

		// Routes included in all releases
		if ((requiredRoutes.indexOf(Route.ROUTE.CPCONSOLE) != -1) && (cpConsoleRoute == null)) {
			validationMsg.add("CP console route could not be determined");
		}
		if ((requiredRoutes.indexOf(Route.ROUTE.CPD) != -1) && (cpdRoute == null)) {
			validationMsg.add("CPD route could not be determined");
		}
		if ((requiredRoutes.indexOf(Route.ROUTE.CPESTATEFUL) != -1) && (cpeStatefulRoute == null)) {
			validationMsg.add("CPE stateful route could not be determined");
		}
		if ((requiredRoutes.indexOf(Route.ROUTE.CPESTATELESS) != -1) && (cpeStatelessRoute == null)) {
			validationMsg.add("CPE stateless route could not be determined");
		}
		if ((requiredRoutes.indexOf(Route.ROUTE.ES) != -1) && (esRoute == null)) {
			validationMsg.add("ElasticSearch/OpenSearch route could not be determined");
		}
		if ((requiredRoutes.indexOf(Route.ROUTE.OPS) != -1) && (opsRoute == null)) {
			validationMsg.add("OPS route could not be determined");
		}
		if ((requiredRoutes.indexOf(Route.ROUTE.GITEA) != -1) && (giteaRoute == null)) {
			validationMsg.add("Gitea route could not be determined");
		}
		if ((requiredRoutes.indexOf(Route.ROUTE.MAILCLIENT) != -1) && (mailClientRoute == null)) {
			validationMsg.add("Mail client route could not be determined");
		}


		// All missing required routes are reported together in a single exception.
		if (validationMsg.isEmpty() == false) {
			StringBuffer sb2 = new StringBuffer();
			for (String line : validationMsg) {
				sb2.append(line).append("\n");
			}
			throw new OCPRequiredRoutesNotFoundException(
					"Failed to retrieve all required OCP routes:\n" + sb2.toString());
		}
	}

	/**
	 * Replaces the logger used by every later call on this object, and passes it on to the adapter
	 * through updateLogger.
	 */
	public void setLog(ILog log) {
		this.log = log;
		this.envAdapter.updateLogger(log);
	}

	/*
	 * Return parameter required to access OCP using rest calls
	 * 
	 * @return OCP access data object
	 */
	public ReadOCPConfig getOCPReadInfo() {
		// Builds a new config from the stored connection values and the input namespace name on
		// every call, so changing the returned object's fields does not change this object.
		return new ReadOCPConfig(this.disableSSLCheck, this.ocpBaseUrl, this.ocpBearerToken, this.externalCp4baNS, this.customUniqueEnvironmentNameRegex, this.validation);
	}

	public boolean isOCPReadOnly() {
		return isOcpReadOnly;
	}

	/*
	 * Returns the unique environment name to allow differentiation between several environments that would be similar otherwise
	 */
	public String getUniqueEnvironmentName() {
		// Never null once construction has finished, because the constructor falls back to
		// 'unknown_environment'.
		return uniqueEnvironmentName;
	}

	public CP4BAVERSION getCP4BAVersion() {
		return this.cp4baVersion;
	}

	public String getCP4BAVersionWithFixpack() {
		return this.cp4baVersionWithFixpack;
	}

	public String getCP4BANamespace() {
		// Throws when the CP4BA namespace was not requested in requiredNamespaces, since the
		// namespace is then null.
		if (this.cp4baNamespace == null) {
			throw new IllegalArgumentException("CP4BA namespace not available");
		}
		return cp4baNamespace.name;
	}

	public CP4BACluster getCP4BACluster() {
		// Returns the current cached cluster, which updateCP4BACluster, the certificate methods or
		// saveUpdateCP4BACluster may have replaced since construction.
		return cp4baCluster;
	}

	public String getCP4BAClusterName() {
		return this.cp4baClusterPrefix;
	}

	public CSVERSION getCSVersion() {
		return csVersion;
	}

	public String getCSVersionWithFixpack() {
		// Turns the semantic CS version read in the constructor into text.
		return csVersionWithFixpack.getVersion();
	}

	/*
	 * Updates the CP4BA cluster definition
	 */
	public void updateCP4BACluster(CP4BACluster cluster) {

		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			// Writes are blocked by the static OCPManagerUtil flag; in that case the call only
			// logs and prints a warning, and the cached cluster is kept.
			log.log(LogLevel.WARNING, CLASSNAME, "updateCP4BACluster",
					"OCP access is set to read-only, will not update CP4BA cluster definition");
			SysOut.println("OCP access is set to read-only, will not update CP4BA cluster definition");
			return;
		}

		// A null cluster is ignored, and the cached one stays in place.
		if (cluster == null) {
			return;

		}
		// The result of the cluster's updateCluster replaces the cached object. The cluster name
		// and the ROKS flag captured at construction are not refreshed.
		this.cp4baCluster = cluster.updateCluster(this.log);

	}

	public boolean isROKSDeployment() {
		return this.isROKSEnv;
	}

	public boolean isSaaSDeployment() {
		return this.isSaaSEnv;
	}

	public boolean isStarterPattern() {
		return this.isStarterPattern;
	}

	public boolean isRestrictedEgress() {
		// Asked of the current cluster object on each call, unlike isROKSDeployment, which returns
		// the value captured at construction.
		return cp4baCluster.isRestrictedEgress();
	}

	public boolean isEnterprisePattern() {
		// True whenever the starter flag is false, so Apollo and CloudPakDeployer deployments also
		// count as Enterprise here.
		return !this.isStarterPattern;
	}

	public boolean isApolloDeployment() {
		return this.isApolloDeployment;
	}

	public boolean isCloudPakDeployerDeployment() {
		return this.isCloudPakDeployerDeployment;
	}

	public boolean isTechZonePreInstalled() {
		return this.isTechZonePreInstalled;
	}

	/*
	 * Return environment adapter that provides supplemental for/from this class
	 * definitions allowing usage of this type of information in a common way across
	 * environment types
	 */
	public IEnvAdapter getEnvAdapter() {
		// Returns the adapter that was initialised with this object in the constructor.
		return envAdapter;
	}

	// Routes
	public Route getCPConsoleRoute() {
		return this.cpConsoleRoute;
	}

	public Route getCPDRoute() {
		return this.cpdRoute;
	}

	public String getCP4AAdminUser() {
		return cp4baAdminName;
	}

	public String getCP4AAdminPwd() {
		return cp4baAdminPwd;
	}

	public String getCP4AAdminsGroup() {
		return cp4baAdminGroup;
	}

	public String getCP4AGeneralsUserGroup() {
		return cp4baGeneralUsersGroup;
	}

	public String getIdPAdminUser() {
		return authIdPUser;
	}

	public String getIdPAdminPwd() {
		return authIdPPwd;
	}

	/**
	 * Returns the adapter's LDIF manager, which is null outside starter, Apollo and
	 * CloudPakDeployer deployments.
	 */
	public LDIFManager getLocalLDAPInfo() {
		return localLDAPServerManager;
	}

	public boolean isCapabilityAvailable(CAPABILITY capability) {
		// Null is rejected; when there is no cluster, every capability is reported as absent.
		if (capability == null) {
			throw new IllegalArgumentException("Capability cannot be null");
		}
		return cp4baCluster != null ? cp4baCluster.hasCapability(capability) : false;
	}

	/**
	 * A null array is rejected, and the cluster checks the whole set in one call.
	 */
	public boolean areCapabilitiesAvailable(CAPABILITY... capabilities) {
		if (capabilities == null) {
			throw new IllegalArgumentException("Capability list cannot be null");
		}
		return cp4baCluster != null ? cp4baCluster.hasCapabilities(capabilities) : false;
	}

	// ***** Base comps
	public boolean isUMSAvailable() {
		// UMS exists only in 21.0.2. The version test comes first, so getUMSRoute, which throws
		// for other versions, is never reached for them.
		if (cp4baVersion != CP4BAVERSION.CP4BA21_0_2) {
			return false;
		}
		if (this.getUMSRoute() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only to be called for CP4BA 21.0.2
	 * 
	 * @return route or null if not available
	 */
	public Route getUMSRoute() {
		// The 21.0.2-only getters throw instead of returning null, so callers must test the
		// version or use an availability method first.
		if (cp4baVersion != CP4BAVERSION.CP4BA21_0_2) {
			throw new IllegalArgumentException("Method only allowed for CP4BA 21.0.2");
		}
		return umsRoute;
	}

	// Workflow components are all based on CP4A capabilitites
	public boolean isWorkflowAvailable() {
		// Availability methods like this one ask the current cp4baCluster for a capability and
		// report false when there is no cluster.
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.WORKFLOW) : false;
	}

	public boolean isWorkflowCaseAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.WORKFLOW_CASE) : false;
	}

	public boolean isWorkflowAuthoringAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.WORKFLOW_AUTHORING) : false;
	}

	public boolean isWorkstreamsAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.WORKSTREAMS) : false;
	}

	/**
	 * Only to be called for CP4BA 21.0.2
	 * 
	 * @return route or null if not available
	 */
	public Route getBAWAuthoringRoute() {
		if (cp4baVersion != CP4BAVERSION.CP4BA21_0_2) {
			throw new IllegalArgumentException("Method only allowed for CP4BA 21.0.2");
		}
		return bawAuthoringRoute;
	}

	/** Name only - mapping to be done by caller based on CP4BA type */
	public String getDOCS() {
		return this.docsName;
	}

	/** Name only - mapping to be done by caller based on CP4BA type */
	public String getDOS() {
		return this.dosName;
	}

	/** Name only - mapping to be done by caller based on CP4BA type */
	public String getTOS() {
		return this.tosName;
	}

	public boolean isNavigatorAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.NAVIGATOR) : false;
	}

	/**
	 * Only to be called for CP4BA 21.0.2
	 * 
	 * @return route or null if not available
	 */
	public Route getNavigatorRoute() {
		if (cp4baVersion != CP4BAVERSION.CP4BA21_0_2) {
			throw new IllegalArgumentException("Method only allowed for CP4BA 21.0.2");
		}
		return navigatorRoute;
	}

	public boolean isCMISAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.CPE_CMIS) : false;
	}

	// 21.0.2 Only
	public Route getCMISRoute() {
		if (cp4baVersion != CP4BAVERSION.CP4BA21_0_2) {
			throw new IllegalArgumentException("Method only allowed for CP4BA 21.0.2");
		}
		return cmisRoute;
	}

	public boolean isGraphQLAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.CPE_GRAPHQL) : false;
	}

	// 21.0.2 only
	public Route getGraphQLRoute() {
		if (cp4baVersion != CP4BAVERSION.CP4BA21_0_2) {
			throw new IllegalArgumentException("Method only allowed for CP4BA 21.0.2");
		}
		return graphQLRoute;
	}

	// *****  CPE
	
	public boolean isCPEAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.CPE) : false;
	}
	
	public boolean isCPE_CSSAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.CPE_CSS) : false;
	}
	
	public boolean isCPE_TMAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.CPE_TM) : false;
	}

	
	public Route getCPEStatefulRoute() {
		return cpeStatefulRoute;
	}

	public Service getCPEStatefulService() {
		return cpeStatefulSvc;
	}

	public Route getCPEStatelessRoute() {
		return cpeStatelessRoute;
	}

	public Service getCPEStatelessService() {
		return cpeStatelessSvc;
	}

	public boolean isBAIAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.BAI) : false;
	}

	public Route getBAIBPCRoute() {
		if (cp4baVersion != CP4BAVERSION.CP4BA21_0_2) {
			throw new IllegalArgumentException("Method only allowed for CP4BA 21.0.2");
		}
		return baiBPCRoute;
	}

	public boolean isOPSAvailable() {
		// OPS availability depends only on the route having been found, not on a cluster
		// capability.
		if (this.getOPSRoute() != null) {
			return true;
		}
		return false;
	}

	public Route getOPSRoute() {
		return opsRoute;
	}

	public boolean isElasticSearchAvailable() {
		// Search availability needs both the route and the credentials secret.
		if (this.getESRoute() != null && this.esSecret != null) {
			return true;
		}
		return false;
	}

	public Route getESRoute() {
		return esRoute;
	}

	public String getESUser() {
		if (this.esSecret == null) {
			throw new IllegalArgumentException("ElasticSearch/OpenSearch user not available");
		}
		// From 24.0.0 on, the secret holds a single entry whose key is the user name and whose
		// value is the password; older versions use the 'username' and 'password' keys.
		if (cp4baVersion.isCP4BA2400OrNewer()) {
			return esSecret.getOnlyKey();
		}
		return esSecret.getData("username");
	}

	public String getESPwd() {
		if (this.esSecret == null) {
			throw new IllegalArgumentException("ElasticSearch/OpenSearch password not available");
		}
		// Same layout switch as in getESUser: from 24.0.0 on, the password is the value of the
		// single entry.
		if (cp4baVersion.isCP4BA2400OrNewer()) {
			return esSecret.getOnlyValue();
		}
		return esSecret.getData("password");
	}

	/**
	 * Needs the ADS capability and at least one of the Mongo or designer Postgres secrets;
	 * designer and runtime availability each add their own capability on top of this.
	 */
	public boolean isADSAvailable() {
		// MongoDB or Postgres secret has to exist
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.ADS) && (adsMongoSecret != null || adsDesignerPostgresSecret != null) : false;
	}
	
	public boolean isADSDesignerAvailable() {
		return cp4baCluster != null ? isADSAvailable() && cp4baCluster.hasCapability(CAPABILITY.ADS_DESIGNER) : false;
	}
	
	public boolean isADSRuntimeAvailable() {
		return cp4baCluster != null ? isADSAvailable() && cp4baCluster.hasCapability(CAPABILITY.ADS_RUNTIME) : false;
	}

	public String getADSMongoDBConnectionString() {
		if (adsMongoSecret == null) {
			throw new IllegalArgumentException("ADS Mongo Secret not available");
		}
		return this.adsMongoSecret.getData("mongoUri");
	}
	
	/**
	 * Reports the cached policy, which the create and delete methods below keep in step with the
	 * cluster.
	 */
	public boolean hasADSBAWtoMongoNetworkPolicy() {
		if (adsMongoNetworkPolicy != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void createADSBAWtoMongoNetworkPolicy(String policyContent) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createADSBAWtoMongoNetworkPolicy", "OCP access is set to read-only, will not create network policy");
			SysOut.println("OCP access is set to read-only, will not create network policy");
			return;
		}
		// The policy created in the CP4BA namespace replaces the cached one, so
		// hasADSBAWtoMongoNetworkPolicy sees it without a reload.
		adsMongoNetworkPolicy = OCPManagerUtil.createNetworkPolicy(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, cp4baNamespace.name,
				policyContent);
	}

	public void deleteADSBAWtoMongoNetworkPolicy() {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteADSBAWtoMongoNetworkPolicy", "OCP access is set to read-only, will not delete network policy");
			SysOut.println("OCP access is set to read-only, will not delete network policy");
			return;
		}

		// With nothing cached there is nothing to delete; after a deletion the cache is cleared.
		if (adsMongoNetworkPolicy == null) {
			return;
		}
		OCPManagerUtil.deleteNetworkPolicy(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, adsMongoNetworkPolicy);
		adsMongoNetworkPolicy = null;
	}

	public String getADSRuntimeServiceManagerUserName() {
		if (this.adsRuntimeSecret == null) {
			throw new IllegalArgumentException("ADS runtime service manager name not available");
		}
		return this.adsRuntimeSecret.getData("decisionServiceManagerUsername");
	}

	public String getADSRuntimeServiceManagerPwd() {
		if (this.adsRuntimeSecret == null) {
			throw new IllegalArgumentException("ADS runtime service manager password not available");
		}
		return this.adsRuntimeSecret.getData("decisionServiceManagerPassword");
	}

	public boolean isADPAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.ADP) : false;
	}

	public boolean isADPDesignerAvailable() {
		return cp4baCluster != null ? isADPAvailable() && cp4baCluster.hasCapability(CAPABILITY.ADP_DESIGNER) : false;
	}

	public boolean isAppAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.APP) : false;
	}

	public String getAppEngineName() {
		return appEngineName;
	}

	public boolean isPFSAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.PFS) : false;
	}

	public boolean isODMAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.ODM) : false;
	}

	public boolean isODMCenterAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.ODM_CENTER) : false;
	}

	public boolean isODMRunnerAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.ODM_RUNNER) : false;
	}

	public boolean isODMRuntimeAvailable() {
		return cp4baCluster != null ? cp4baCluster.hasCapability(CAPABILITY.ODM_RUNTIME) : false;
	}

	public boolean isGiteaAvailable() {
		// Git server availability is judged by the route alone, and the token step in the
		// constructor relies on this test.
		if (this.getGiteaRoute() != null) {
			return true;
		}
		return false;
	}

	public Route getGiteaRoute() {
		return giteaRoute;
	}

	public String getGiteaUser() {
		return this.giteaUser;
	}

	public String getGiteaPwd() {
		return this.giteaPwd;
	}

	public String getGiteaToken() {
		return this.giteaToken;
	}
	
	private void createGiteaTokenSecret(String secretValue) {
		// Writes the token into secret 'deployment-automation-gitea-token' in the CP4BA namespace
		// under key 'token', the same name and key the constructor reads on the next run.
		OCPManagerUtil.createSecret(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, this.cp4baVersion, cp4baNamespace.name, "deployment-automation-gitea-token", "token", secretValue, false);
		// Set in current object - not re-read from ocp
		this.giteaToken = secretValue;
	}

	public boolean isMailAvailable() {
		// Mail counts as available only when both namespaces and the mail client route are
		// present; the SMTP host and port are not tested and may still be null.
		if (this.mailServerNamespace == null || this.mailClientNamespace == null || this.getMailClientRoute() == null) {
			return false;
		}
		return true;
	}

	public Namespace getMailServerNamespace() {
		return this.mailServerNamespace;
	}
	
	public Route getMailClientRoute() {
		return this.mailClientRoute;
	}

	public Namespace getMailClientNamespace() {
		return this.mailClientNamespace;
	}

	public String getMailServerSmtpHost() {
		return this.internalMailServerURL;
	}

	public Integer getMailServerSmtpPort() {
		return this.internalMailServerSmtpPort;
	}

	public String getMailServerMailDomain() {
		return this.internalMailServerMailDomain;
	}

	/**
	 * The ConfigMap name and the selector values are asked of the adapter on each call rather than
	 * cached here.
	 */
	public String getMailServerConfigMapName() {
		return envAdapter.getMailServerConfigConfigMapName();
	}

	public String getMailServerSelectorKey() {
		return envAdapter.getMailServerPodSelectorKey();
	}

	public String getMailServerSelectorLabel() {
		return envAdapter.getMailServerPodSelectorLabel();
	}

	public Operator getProcessMiningOperator() {
		return processMiningOperator;
	}

	public Namespace getProcessMiningNS() {
		return processMiningNS;
	}

	public Route getProcessMiningCPConsoleRoute() {
		return processMiningCPConsoleRoute;
	}

	public Route getProcessMiningCPDRoute() {
		return processMiningCPDRoute;
	}

	public Service getBAStudioService() {
		return baStudioSvc;
	}
	
	// ***** OCP environment related methods
	
	public void	updateHAProxyTimeoutAnnotationValueForRoute(Route route, String value) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			// Like every write below, the read-only test uses the static OCPManagerUtil flag. When
			// the flag is set, the call logs, prints to the console and returns without contacting
			// the cluster.
			log.log(LogLevel.WARNING, CLASSNAME, "updateHAProxyTimeoutAnnotationValueForRoute", "OCP access is set to read-only, will not update HAProxy settings");
			SysOut.println("OCP access is set to read-only, will not update HAProxy settings");
			return;
		}
		
		// Construct patch body
		StringBuilder sb = new StringBuilder();
		// A JSON Patch "add" on the annotation key (with "/" escaped as "~1") sets only the
		// timeout annotation and keeps the others. The value is inserted unescaped, so it must
		// contain no double quote or backslash. For example, "300s" sets
		// haproxy.router.openshift.io/timeout to "300s".
		sb.append("[{\"path\":\"/metadata/annotations/haproxy.router.openshift.io~1timeout\",\"op\":\"add\",\"value\":\"").append(value).append("\"}]");
		String patchBody = sb.toString();
		OCPManagerUtil.patchRoute(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, route, patchBody);
	}
	
	public Secret updateSecret(Secret secret) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "updateSecret", "OCP access is set to read-only, will not update secret '" + secret.name + "'");
			SysOut.println("OCP access is set to read-only, will not update secret '" + secret.name + "'");
			// In read-only mode the given secret is returned unchanged rather than null, so the
			// result alone does not show whether it was written.
			return secret;
		}
		
		// Replaces the whole secret in the cluster and returns what OCPManagerUtil gives back.
		return OCPManagerUtil.replaceSecret(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, this.cp4baVersion, secret);
	}
	
	public ConfigMap updateConfigMap(ConfigMap configMap) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "updateConfigMap", "OCP access is set to read-only, will not update ConfigMap '" + configMap.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not update ConfigMap '" + configMap.getName() + "'");
			// As with updateSecret, read-only mode returns the given ConfigMap unchanged.
			return configMap;
		}

		return OCPManagerUtil.replaceConfigMap(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, this.cp4baVersion, configMap);
	}
	
	/**
	 * Deletes the pods found by the LDAP namespace and label taken from localLdapBaseInfo, and
	 * waits for them to restart. localLdapBaseInfo is set only for starter, Apollo and
	 * CloudPakDeployer deployments.
	 */
	public void restartOpenLDAPPods(int maxRepeat, int sleepSeconds) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "restartOpenLDAPPods", "OCP access is set to read-only, will not restart OpenLDAP pod");
			SysOut.println("OCP access is set to read-only, will not restart OpenLDAP pod");
			return;
		}
		
		// Delete pods relevant for OpenLDAP
		deletePodsAndWaitForRestart(localLdapBaseInfo.getLDAPNamespace().name, localLdapBaseInfo.getLDAPPodLabelKey(), localLdapBaseInfo.getLDAPPodLabelValue(), maxRepeat, sleepSeconds);
	}
	
	public void deletePodsAndWaitForRestart(String namespace, String labelName, String labelSelector, int maxRepeat, int sleepSeconds) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deletePodsAndWaitForRestart", "OCP access is set to read-only, will not restart pods");
			SysOut.println("OCP access is set to read-only, will not restart pods");
			return;
		}

		OCPManagerUtil.deletePodsAndWaitForRestart(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, labelName, labelSelector, maxRepeat, sleepSeconds);
	}

	/**
	 * Read-only lookups like this one go to the cluster even in read-only mode, since only the
	 * writes check the flag.
	 */
	public Project getNamespace(String namespace) {
		return OCPManagerUtil.getProject(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace);
	}
	
	public Project createNamespace(String namespace) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createNamespace", "OCP access is set to read-only, will not create namespace");
			SysOut.println("OCP access is set to read-only, will not create namespace");
			// In read-only mode this and the other create and delete methods below return null
			// instead of a result object.
			return null;
		}

		return OCPManagerUtil.createProject(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace);
	}
	

	public Project deleteNamespace(Project project) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteNamespace", "OCP access is set to read-only, will not delete namespace");
			SysOut.println("OCP access is set to read-only, will not delete namespace");
			return null;
		}

		// Only the project's name is used for the deletion.
		return OCPManagerUtil.deleteProject(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, project.name);
	}
	
	public RoleBinding getRoleBinding(String namespace, String roleBindingName) {
		return OCPManagerUtil.getRoleBinding(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, roleBindingName);
	}
	
	public RoleBinding createRoleBinding(String namespace, JSONObject body) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deletePersistentValueClaim", "OCP access is set to read-only, will not create role binding");
			SysOut.println("OCP access is set to read-only, will not create role binding");
			return null;
		}
		return OCPManagerUtil.createRoleBinding(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, body);
	}
	
	public ClusterRole getClusterRole(String roleName) {
		return OCPManagerUtil.getClusterRole(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, roleName);
	}
	
	public ClusterRoleBinding getClusterRoleBinding(String clusterRoleBindingName) {
		return OCPManagerUtil.getClusterRoleBinding(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, clusterRoleBindingName);
	}
	
	/**
	 * Whether the binding is created or updated is decided in OCPManagerUtil; this method adds
	 * only the read-only guard.
	 */
	public ClusterRoleBinding createOrUpdateClusterRoleBinding(String namespace, String clusterRoleBindingName) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createOrUpdateClusterRoleBinding", "OCP access is set to read-only, will not create/update ClusterRoleBinding");
			SysOut.println("OCP access is set to read-only, will not create/update ClusterRoleBinding");
			return null;
		}
		return OCPManagerUtil.createOrUpdateClusterRoleBinding(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, clusterRoleBindingName);
	}
	
	public ClusterRoleBinding deleteOrUpdateClusterRoleBindingDefault(String namespace, String clusterRoleBindingName) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteOrUpdateClusterRoleBindingDefault", "OCP access is set to read-only, will not delete/update ClusterRoleBinding");
			SysOut.println("OCP access is set to read-only, will not delete/update ClusterRoleBinding");
			return null;
		}
		return OCPManagerUtil.deleteOrUpdateClusterRoleBindingDefault(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, clusterRoleBindingName);
	}
	
	/**
	 * Method to check if the trusted certificates property of the CP4BA cluster contains a certain certificate with name certifactName
	 * 
	 * @param certifactName name of the certificate
	 * @return true if the certificate is contained
	 */
	public boolean hasTrustedCertificateInCP4BACluster(String certifactName) {
		// Checks the cached cluster only, without reloading it, so changes made in the cluster
		// since the last reload are not seen.
		return cp4baCluster.hasTrustedCertificate(certifactName);
	}
	
	/**
	 * Method to delete an existing trusted certificate from the CP4BA cluster property - assuming the CP4BA cluster is the single source of truth
	 * 
	 * @param certifactName name of the certificate
	 * @param immediateUpdate true if the CP4BA cluster is to be updated in OCP right away
	 * @return true if certificate existed and was deleted, or false
	 */
	public boolean removeTrustedCertificateFromCP4BACluster(String certifactName, boolean immediateUpdate) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "removeTrustedCertificate", "OCP access is set to read-only, will not apply YAML");
			SysOut.println("OCP access is set to read-only, will not apply YAML");
			return false;
		}
		// Assume existing cluster was not changed - validate against OCP
		CP4BACluster reloadedCluster = OCPManagerUtil.getCP4BACluster(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baCluster.namespace, cp4baCluster.name, cp4baCluster.operators, cp4baCluster.secrets, cp4baCluster.configMaps, csGlobalNamespace);
		// Compares resource versions to detect changes made in the cluster since the cached copy
		// was read. A changed cluster is adopted, unless the cached copy has unsaved edits, in
		// which case the method throws instead of merging.
		if (cp4baCluster.resourceVersion.equals(reloadedCluster.resourceVersion) == false) {
			log.log(LogLevel.DEBUG, CLASSNAME, "removeTrustedCertificateFromCP4BACluster", "Reloaded cluster data as it had changed");
			if (cp4baCluster.isModifiedClusterUnsaved) {
				throw new RuntimeException("Local CP4BACluster object has changes and CP4BACluster definition in OpenShift has changed");
			}
			cp4baCluster = reloadedCluster;
		}
		
		// Remove certificate
		boolean removed = cp4baCluster.removeTrustedCertificate(certifactName);
		// Without immediateUpdate the change stays local until saveUpdateCP4BACluster writes it,
		// which it does only while isModifiedClusterUnsaved is set.
		if (removed) {
			if (immediateUpdate) {
				cp4baCluster = OCPManagerUtil.updateCP4ACluster(log, cp4baCluster); // Returned new cluster definition with new ressource version
			}
			return true;
		}
		else {
			// Not existing - no need to update anything
			return false;
		}
	}
	

	// ***** CP4BA Cluster related methods
	
	public boolean addTrustedCertificateToCP4BACluster(String certifactName, boolean immediateUpdate) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "addTrustedCertificate", "OCP access is set to read-only, will not apply YAML");
			SysOut.println("OCP access is set to read-only, will not apply YAML");
			return false;
		}
		// Assume existing cluster was not changed - validate against OCP
		CP4BACluster reloadedCluster = OCPManagerUtil.getCP4BACluster(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baCluster.namespace, cp4baCluster.name, cp4baCluster.operators, cp4baCluster.secrets, cp4baCluster.configMaps, csGlobalNamespace);
		// Same version check as in removeTrustedCertificateFromCP4BACluster, done before the
		// certificate is added.
		if (cp4baCluster.resourceVersion.equals(reloadedCluster.resourceVersion) == false) {
			log.log(LogLevel.DEBUG, CLASSNAME, "addTrustedCertificate", "Reloaded cluster data as it had changed");
			if (cp4baCluster.isModifiedClusterUnsaved) {
				throw new RuntimeException("Local CP4BACluster object has changes and CP4BACluster definition in OpenShift has changed");
			}
			cp4baCluster = reloadedCluster;
		}
		
		// Add certificate
		boolean added = cp4baCluster.addTrustedCertificate(certifactName);
		// Returns false when the certificate was already listed, and nothing is written in that
		// case.
		if (added) {
			if (immediateUpdate) {
				cp4baCluster = OCPManagerUtil.updateCP4ACluster(log, cp4baCluster); // Returned new cluster definition with new ressource version
			}
			return true;
		}
		else {
			// Existing - no need to update anything
			return false;
		}
	}
	
	public boolean saveUpdateCP4BACluster() {
		// Writes the cached cluster only when it has unsaved changes, then adopts the returned
		// definition with its new resource version; the result tells whether a write happened.
		if (cp4baCluster.isModifiedClusterUnsaved) {
			cp4baCluster = OCPManagerUtil.updateCP4ACluster(log, cp4baCluster);
			return true;
		}
		else {
			return false;
		}
	}

	// ***** OCP related methods
	/**
	 * Method to apply a YAML to the target namespace
	 * 
	 * @param targetNamespace      Namespace the YAML definitions are applied to
	 * @param yamlDocs             Array with YAML definitions - one separate
	 *                             definition object for each YAML object to e
	 *                             created.
	 * @param storageClass         Storage class details, must be null if not
	 *                             available
	 * @param imagePullSecretName  Name of the image pull secret, must be null if
	 *                             not supported
	 * @param maxRepeat            Number of retries for POST operations that failed
	 * @param sleepSeconds         Duration to sleep between subsequent POST
	 *                             attempts.
	 * @return Result object
	 */
	public ApplyYAMLResult applyYAMLs(String targetNamespace, JSONArray yamlDocs, StorageClass storageClass, String imagePullSecretName,
			int maxRepeat, int sleepSeconds) {
		// CP4BA Cluster specified - check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "applyYAML", "OCP access is set to read-only, will not apply YAML");
			SysOut.println("OCP access is set to read-only, will not apply YAML");
			return null;
		}

		// maxRepeat and sleepSeconds are passed unchanged to OCPManagerUtil.applyYAMLs, together
		// with the stored cluster version.
		return OCPManagerUtil.applyYAMLs(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, targetNamespace, yamlDocs,
				storageClass, imagePullSecretName, maxRepeat, sleepSeconds);
	}

	/*
	 * Method to get all Services
	 */
	public Services getServices(String targetNamespace) {
		// Lookup methods like this one query the cluster on each call and cache nothing in this
		// object.
		return OCPManagerUtil.getServices(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, targetNamespace);
	}

	public Service createService(String namespace, JSONObject body) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createService", "OCP access is set to read-only, will not create service");
			SysOut.println("OCP access is set to read-only, will not create service");
			return null;
		}

		return OCPManagerUtil.createService(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, body);
	}

	public Service deleteService(Service service) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteService", "OCP access is set to read-only, will not delete service");
			SysOut.println("OCP access is set to read-only, will not delete service");
			return null;
		}

		return OCPManagerUtil.deleteService(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, service);
	}

	/*
	 * Method to get all Routes
	 */
	public Routes getRoutes(String namespace, String clusterName) {
		return OCPManagerUtil.getRoutes(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, clusterName);
	}

	public Route createRoute(String namespace, JSONObject body) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createRoute", "OCP access is set to read-only, will not create route");
			SysOut.println("OCP access is set to read-only, will not create route");
			return null;
		}

		return OCPManagerUtil.createRoute(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, body);
	}

	public Route deleteRoute(String targetNamespace, String routeName) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteRoute", "OCP access is set to read-only, will not delete route");
			SysOut.println("OCP access is set to read-only, will not delete route");
			return null;
		}

		return OCPManagerUtil.deleteRoute(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace, routeName);
	}

	/*
	 * Call to wait for a route to return status that route has been accepted
	 */
	public String waitForRouteToBeAccepted(String namespace, String name, int maxRepeat, int sleepSeconds) {
		// Returns the status text produced by OCPManagerUtil; the repeat count and the pause
		// between attempts are passed through unchanged.
		return OCPManagerUtil.waitForRouteToBeAccepted(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace,
				name, maxRepeat, sleepSeconds);
	}

	/*
	 * Method to get a single network policy
	 */
	public NetworkPolicy getNetworkPolicy(String namespace, String policyName) {
		return OCPManagerUtil.getNetworkPolicy(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, policyName);
	}

	/*
	 * Method to get all network policies
	 */
	public NetworkPolicies getNetworkPolicies(String namespace) {
		return OCPManagerUtil.getNetworkPolicies(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace);
	}

	public NetworkPolicy createNetworkPolicy(String namespace, JSONObject body) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createNetworkPolicy", "OCP access is set to read-only, will not create NetworkPolicy");
			SysOut.println("OCP access is set to read-only, will not create NetworkPolicy");
			return null;
		}

		// The JSON body is turned into text, because OCPManagerUtil.createNetworkPolicy takes the
		// policy as a string, the same form createADSBAWtoMongoNetworkPolicy passes.
		return OCPManagerUtil.createNetworkPolicy(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, body.toString());
	}

	public NetworkPolicy deleteNetworkPolicy(String targetNamespace, String policyName) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteNetworkPolicy", "OCP access is set to read-only, will not delete NetworkPolicy");
			SysOut.println("OCP access is set to read-only, will not delete NetworkPolicy");
			return null;
		}

		return OCPManagerUtil.deleteNetworkPolicy(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace, policyName);
	}

	/*
	 * Method to get a all deployments
	 */
	public Deployments getDeployments(String targetNamespace) {
		return OCPManagerUtil.getDeployments(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, targetNamespace);

	}

	public Deployment createDeployment(String namespace, JSONObject body) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteDeployment", "OCP access is set to read-only, will not create deployment");
			SysOut.println("OCP access is set to read-only, will not create deployment");
			return null;
		}

		return OCPManagerUtil.createDeployment(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, body);
	}

	public Deployment deleteDeployment(Deployment deployment) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteDeployment", "OCP access is set to read-only, will not delete deployment");
			SysOut.println("OCP access is set to read-only, will not delete deployment");
			return null;
		}

		return OCPManagerUtil.deleteDeployment(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, deployment);
	}

	/*
	 * Method to get a all secrets
	 */
	public Secrets getSecrets(String targetNamespace) {
		return OCPManagerUtil.getSecrets(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, targetNamespace);
	}

	/*
	 * Method to get a single secrets
	 */
	public Secret getSecret(String targetNamespace, String secretName) {
		return OCPManagerUtil.getSecret(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, targetNamespace, secretName);
	}

	public Secret createSecret(String namespace, JSONObject body) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createSecret", "OCP access is set to read-only, will not create secret");
			SysOut.println("OCP access is set to read-only, will not delete secret");
			return null;
		}

		return OCPManagerUtil.createSecret(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, body);
	}

	public Secret createDockerPullSecret(String targetNamespace, String secretName, String dockerServer, String dockerUserName,
			String dockerToken) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createSecret", "OCP access is set to read-only, will not create secret");
			SysOut.println("OCP access is set to read-only, will not delete secret");
			return null;
		}

		return OCPManagerUtil.createDockerPullSecret(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, targetNamespace,
				secretName, dockerServer, dockerUserName, dockerToken);
	}

	public Secret deleteSecret(Secret secret) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteSecret", "OCP access is set to read-only, will not delete secret");
			SysOut.println("OCP access is set to read-only, will not delete secret");
			return null;
		}

		return OCPManagerUtil.deleteSecret(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, secret);
	}

	/*
	 * Method to get all config maps
	 */
	public ConfigMaps getConfigMaps(String targetNamespace) {
		return OCPManagerUtil.getConfigMaps(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, targetNamespace);
	}

	/*
	 * Method to get a single config map
	 */
	public ConfigMap getConfigMap(String namespace, String name) {
		return OCPManagerUtil.getConfigMap(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, name);
	}

	/*
	 * Method to get a single config map from the CP4BA namespace
	 */
	public ConfigMap getConfigMap(String name) {
		// Requires the CP4BA namespace to have been resolved in the constructor.
		return OCPManagerUtil.getConfigMap(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baNamespace.name, name);
	}

	public ConfigMap createConfigMap(String namespace, JSONObject body) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createConfigMap", "OCP access is set to read-only, will not create config map");
			SysOut.println("OCP access is set to read-only, will not create config map");
			return null;
		}

		return OCPManagerUtil.createConfigMap(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, body);
	}

	public ConfigMap createConfigMap(String namespace, String configMapName, String key, String value) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createConfigMap", "OCP access is set to read-only, will not create config map");
			SysOut.println("OCP access is set to read-only, will not create config map");
			return null;
		}

		return OCPManagerUtil.createConfigMap(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, configMapName,
				key, value);
	}

	public ConfigMap deleteConfigMap(ConfigMap configMap) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteConfigMap", "OCP access is set to read-only, will not delete config map");
			SysOut.println("OCP access is set to read-only, will not delete config map");
			return null;
		}

		return OCPManagerUtil.deleteConfigMap(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, configMap);
	}

	/*
	 * Method to get all persistent volume claims
	 */
	public PersistentVolumeClaims getPersistentVolumeClaims(String targetNamespace) {
		return OCPManagerUtil.getPersistentVolumeClaims(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion,
				targetNamespace);
	}

	public PersistentVolumeClaim createPersistentVolumeClaim(String namespace, StorageClass storageClass, JSONObject body) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deletePersistentValueClaim", "OCP access is set to read-only, will not create persistent volume claim");
			SysOut.println("OCP access is set to read-only, will not create persistent volume claim");
			return null;
		}

		return OCPManagerUtil.createPersistentVolumeClaim(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, storageClass, body);
	}

	public PersistentVolumeClaim deletePersistentValueClaim(PersistentVolumeClaim pvc) {
		// Check for readOnly option
		if (OCPManagerUtil.isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deletePersistentValueClaim",
					"OCP access is set to read-only, will not delete persistent volume claim");
			SysOut.println("OCP access is set to read-only, will not delete persistent volume claim");
			return null;
		}

		return OCPManagerUtil.deletePersistentVolumeClaim(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, pvc);
	}

	/*
	 * Method to wait for an OCP Persistent Volume Claim to be bound
	 */
	public String waitForPersistentVolumeClaimToBeBound(String namespace, String name, int maxRepeat, int sleepSeconds) {
		return OCPManagerUtil.waitForPersistentVolumeClaimToBeBound(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion,
				namespace, name, maxRepeat, sleepSeconds);
	}

	/*
	 * Method to get all storage classes
	 */
	public StorageClasses getStorageClasses() {
		return OCPManagerUtil.getStorageClasses(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion);
	}

	/*
	 * Method to get all pods
	 */
	public Pods getPods(String namespace) {
		return OCPManagerUtil.getPods(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, false);
	}

	/*
	 * Method to get all pods with a given label
	 */
	public Pods getPodsWithLabel(String namespace, String labelKey, String labelValue) {
		return OCPManagerUtil.getPodsWithLabel(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace, labelKey,
				labelValue, false);
	}

	/*
	 * Method to wait for OCP pods being ready
	 */
	public String waitForPodsToBeReady(String namespace, String labelName, String labelSelector, int maxRepeat, int sleepSeconds) {
		return OCPManagerUtil.waitForPodsToBeReady(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace,
				labelName, labelSelector, maxRepeat, sleepSeconds);
	}

	/*
	 * Method to wait for OCP pods being deleted
	 */
	public String waitForPodsToBeDeleted(String namespace, String labelName, String labelSelector, int maxRepeat, int sleepSeconds) {
		return OCPManagerUtil.waitForPodsToBeDeleted(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion, namespace,
				labelName, labelSelector, maxRepeat, sleepSeconds);
	}

	/*
	 * Method to list a remote container directory
	 */
	public ListDirResult listRemoteDirectory(Duration readTimeout, Duration pingInterval, String namespace, String podName,
			String container, String srcPath) {
		// The remote file and command methods take their own read timeout and ping interval, and
		// do not pass cp4baVersion.
		return OCPManagerUtil.listRemoteDirectory(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, readTimeout, pingInterval,
				namespace, podName, container, srcPath);
	}

	/*
	 * Method to copy a file to remote container
	 */
	public CopyResult copyFileToContainer(Duration readTimeout, Duration pingInterval, String namespace, String podName, String container,
			boolean deleteExistingFile, String srcPath, String destPath) {
		return OCPManagerUtil.copyFileToContainer(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, readTimeout, pingInterval,
				namespace, podName, container, deleteExistingFile, srcPath, destPath);
	}

	/*
	 * Method to copy a file from remote container
	 */
	public CopyResult copyFileFromContainer(Duration readTimeout, Duration pingInterval, String namespace, String podName, String container,
			String srcPath, String destPath) {
		return OCPManagerUtil.copyFileFromContainer(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, readTimeout, pingInterval,
				namespace, podName, container, srcPath, destPath);
	}

	/*
	 * Method to submit a command to remote container
	 */
	public ExecuteCmdResult executeRemoteCommand(Duration readTimeout, Duration pingInterval, String namespace, String podName, String container,
			String command) {
		return OCPManagerUtil.executeRemoteCommand(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, readTimeout, pingInterval, namespace,
				podName, container, command);
	}

	// ***** Remaining OCP related methods
	public LDIFCommitResult updateLocalLDAP(ILog log, LDIFManager ldifManager, ILDAPInfo ldapInfo, int maxNumRetries,
			int sleepInSecBetweenRetries, boolean simulateOnly) {
		// Uses the log passed in, not the field, both for the level check and for all messages
		// below.
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		LDIFCommitResult result = new LDIFCommitResult();
		try {
			// Write OpenLDAP changes to file in OpenLDAP container
			Pods pods = OCPManagerUtil.getPodsWithLabel(log, this.disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baVersion,
					ldapInfo.getLDAPNamespace().name, ldapInfo.getLDAPPodLabelKey(), ldapInfo.getLDAPPodLabelValue(), false);
			// Only the first pod with the LDAP label is updated. With no pods, the fresh result is
			// returned unchanged and nothing is written.
			List<Pod> openLDAPPods = pods.getPods();
			if (openLDAPPods.isEmpty()) {
				return result; // Unexpected - no remote call required
			}

			// getLDIFCopyPathInContainer must end with a path separator, because the file name is
			// appended to it directly.
			String updateLDIF = ldapInfo.getLDIFCopyPathInContainer() + "update.ldif";

			// Create file
			Pod openLDAPPod = openLDAPPods.get(0);
			String containerName = openLDAPPod.getFirstContainerName();
			// One connection object serves every copy attempt and the ldapmodify call.
			final AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(log, this.disableSSLCheck, Duration.ZERO, Duration.ofMinutes(1),
					ocpBaseUrl, ocpBearerToken);
			boolean isFailure = false;
			int actionRepeatCounter = 0;
			// Repeats until a copy succeeds. A failure at the retry limit returns from inside the
			// loop, so the while condition only ends the loop after a success.
			do {
				// A new stream is built from externalizeChanges on each attempt, since a stream
				// from an earlier attempt may already have been read.
				InputStream srcFileContent = new ByteArrayInputStream(
						ldifManager.externalizeChanges().getBytes(StandardCharsets.UTF_8));

				CopyResult copyResult = FileManagement.copyFileToContainer(ocpConnection, ldapInfo.getLDAPNamespace().name, openLDAPPod.name,
						containerName, true, srcFileContent, Paths.get(updateLDIF));
				isFailure = copyResult.isFailure();
				if (isFailure) {
					// Retry count example: with maxNumRetries 2, attempts run with counter 0, 1
					// and 2, so three copies and two sleeps happen before the failure is returned;
					// with 0 there is one attempt and no sleep.
					if (actionRepeatCounter == maxNumRetries) {
						result.setSuccess(false);
						result.addMessage("Failure to create file in remote container '" + containerName + "' on pod '"
								+ openLDAPPod.name + "' as '" + updateLDIF + "'");
						result.addDetailMessage(copyResult.toString());
						if (isFinestLoggable) {
							log.logFinest(CLASSNAME, "updateLocalLDAP",
									"Failure to create file in remote container '" + containerName + "' on pod '" + openLDAPPod.name
											+ "' as '" + updateLDIF + "'");
						}
						return result;
					}

					// Sleep and retry
					result.addDetailMessage("Failure to create file in remote container '" + containerName + "' on pod '" + openLDAPPod.name
							+ "' as '" + updateLDIF + "'");
					result.addDetailMessage(copyResult.toString());
					result.addDetailMessage("Sleeping '" + sleepInSecBetweenRetries
							+ "' seconds before retrying create file in remote container operation");
					if (isFinestLoggable) {
						log.logFinest(CLASSNAME, "updateLocalLDAP",
								"Failure to create file in remote container '" + containerName + "' on pod '" + openLDAPPod.name
								+ "' as '" + updateLDIF + "'" + "\n" + copyResult.toString() + "\n"
								+ "Sleeping '"
								+ sleepInSecBetweenRetries
								+ "' seconds before retrying create file in remote container operation");
					}
					actionRepeatCounter++;

					// Sleep before retry
					try {
						// The seconds are converted to milliseconds in int arithmetic, so a pause
						// above 2147483 seconds wraps around; a negative result makes Thread.sleep
						// throw IllegalArgumentException, which the catch-all below ignores before
						// the next attempt.
						Thread.sleep(sleepInSecBetweenRetries * 1000);
					} catch (InterruptedException e) {
						// Restores the interrupt flag for the caller and gives up with a failure
						// result instead of retrying.
						Thread.currentThread().interrupt();
						result.setSuccess(false);
						result.addMessage("Interrupted while waiting to retry create file in remote container '" + containerName
								+ "' on pod '" + openLDAPPod.name + "'");
						return result;
					} catch (Exception e) {
						// Do nothing
					}

				} else {
					result.addDetailMessage("Successfuly created file in remote container '" + containerName + "' on pod '"
							+ openLDAPPod.name + "' as '" + updateLDIF + "'");
					result.addDetailMessage(copyResult.toString());
					if (isFinestLoggable) {
						log.logFinest(CLASSNAME, "updateLocalLDAP", "Successfuly created file in remote container '" + containerName
								+ "' on pod '" + openLDAPPod.name + "' as '" + updateLDIF + "'" + "\n" + copyResult.toString());
					}
				}
			} while ((isFailure == true) && (actionRepeatCounter <= maxNumRetries));

			// Execute remote command
			String command = "ldapmodify -x -w '" + String.valueOf(ldapInfo.getLDAPBindPassword()).replace("'", "'\\''") + "' -H ldap://localhost:"
					+ ldapInfo.getLDAPServerPort() + " -D '" + ldapInfo.getLDAPBindUserName() + "'" + " -f " + updateLDIF
					+ (simulateOnly == true ? " -n" : "");
			// The command runs inside the pod, hence the server at localhost on the LDAP port. The
			// password is wrapped in single quotes, and each embedded quote is written as quote,
			// backslash-quote, quote, so a'b is passed as 'a'\''b'. With simulateOnly, -n makes
			// ldapmodify show the changes without applying them.
			ExecuteCmdResult cmdResult = ExecuteCall.executeCmdInContainer(ocpConnection, ldapInfo.getLDAPNamespace().name, openLDAPPod.name,
					openLDAPPod.getFirstContainerName(), command);
			// On success, the ldapmodify output is added to the messages and the result is
			// returned; the success flag is left as the result was created.
			if (cmdResult.isSuccess()) {
				result.addMessage("Successfully updated OpenLDAP server with changes");
				result.addMessages(cmdResult.getResponse());

				if (isFinestLoggable) {
					log.logFinest(CLASSNAME, "updateLocalLDAP",
							"Successfully updated OpenLDAP server with changes" + "\n" + cmdResult.getResponse());
				}
				return result;
			}

			// Error when executing ldapmodify
			result.addMessage("Error updating OpenLDAP server with changes using ldapmodify");
			result.addError(cmdResult.getError());
			if (isFinestLoggable) {
				log.logSevere(CLASSNAME, "updateLocalLDAP",
						"Error updating OpenLDAP server with changes using ldapmodify" + "\n" + cmdResult.getError());
			}
			return result;
		} catch (Exception e) {
			// Any exception, including one from listing pods or from building the command, becomes
			// a failed result with the stack trace in its message instead of propagating.
			result.setSuccess(false);
			result.addMessage("Error updating local OpenLDAP server with changes " + e + "\n"
					+ Util.getStacktrace(e));
			if (isFinestLoggable) {
				log.logSevere(CLASSNAME, "updateLocalLDAP",
						"Error updating local OpenLDAP server with changes " + e + "\n" + Util.getStacktrace(e));
			}
			return result;
		}
	}

	/**
	 * Builds the full summary whatever the log level, in the same layout the constructor logs at
	 * FINE; it needs envAdapter and cp4baVersion to be set, and secret values go through
	 * Util.printPwd.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("OCP access is read-only: ").append(this.isOcpReadOnly).append("\n\n");

		sb.append("NAMESPACES").append("\n");
		if (requiredNamespaces.indexOf(Namespace.NAMESPACE.CS) != -1) {
			sb.append("csGlobalNamespace:  '").append(csGlobalNamespace != null ? csGlobalNamespace.name : "-not available-").append("'").append(" (")
					.append(csGlobalNamespace).append(")");
		}
		if (requiredNamespaces.indexOf(Namespace.NAMESPACE.CS) != -1) {
			sb.append("\n").append("csScopedNamespace:  '").append(csScopedNamespace != null ? csScopedNamespace.name : "-not available-").append("'").append(" (")
					.append(csScopedNamespace).append(")");
		}
		if (requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1) {
			sb.append("\n").append("cp4baNamespace:     '").append(cp4baNamespace != null ? cp4baNamespace.name : "-not available-").append("'").append(" (")
				.append(cp4baNamespace).append(")");
		}
		if (requiredNamespaces.indexOf(Namespace.NAMESPACE.OPS) != -1) {
			sb.append("\n").append("mlServiceNamespace: '").append(mlServiceNamespace != null ? mlServiceNamespace.name : "-not available-").append("'")
				.append(" (").append(mlServiceNamespace).append(")");
		}
		if (requiredNamespaces.indexOf(Namespace.NAMESPACE.GITEA) != -1) {
			sb.append("\n").append("giteaNamespace:     '").append(giteaNamespace != null ? giteaNamespace.name : "-not available-").append("'").append(" (")
				.append(giteaNamespace).append(")");
		}
		if (requiredNamespaces.indexOf(Namespace.NAMESPACE.MAILSERVER) != -1 || mailServerNamespace != null) {
			sb.append("\n").append("mailServerNamespace:      '").append(mailServerNamespace != null ? mailServerNamespace.name : "-not available-").append("'")
			.append(" (").append(mailServerNamespace).append(")");
		}
		if (requiredNamespaces.indexOf(Namespace.NAMESPACE.MAILCLIENT) != -1 || mailClientNamespace != null) {
			sb.append("\n").append("mailClientNamespace:      '").append(mailClientNamespace != null ? mailClientNamespace.name : "-not available-").append("'")
			.append(" (").append(mailClientNamespace).append(")");
		}
		sb.append("\n\n").append("ICP4BA Cluster").append("\n").append("Name:                 '")
				.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? cp4baClusterPrefix
						: "CP4BA namespace not requested, unable to determine CP4BA cluster name")
				.append("'").append("\n").append("Version:              '")
				.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? cp4baVersion
						: "CP4BA namespace not requested, unable to determine CP4BA version")
				.append("'").append("\n").append("Version with fixpack: '")
				.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? cp4baVersionWithFixpack
						: "CP4BA namespace not requested, unable to determine CP4BA version with fixpack")
				.append("'").append("\n").append("Deployment Type:      '")
				.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? (isStarterPattern ? "Starter" : "Enterprise")
						: "CP4BA namespace not requested, unable to determine deployment type")
				.append("'").append("\n");
		// Print development env identifier if available for Apollo or CloudPakDeployer
		// pattern
		if (envAdapter.isApolloDeployment() || envAdapter.isCloudPakDeployerDeployment()) {
			sb.append("Deployment Sub-type:  '").append(envAdapter.getName()).append("'").append("\n");
		}
		sb.append("App Engine Name:      '")
			.append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? (appEngineName != null ? appEngineName : "-not available-") : "CP4BA namespace not requested, unable to determine app engine name").append("'").append("\n");

		sb.append("\n").append("ICP4BA Case Stores").append("\n")
				.append("DOS: '").append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? (dosName != null ? dosName : "-not available-") : "Design Object Store name could not be determined")
					.append("'").append("\n")
				.append("TOS: '").append(requiredNamespaces.indexOf(Namespace.NAMESPACE.CP4BA) != -1 ? (tosName != null ? tosName : "-not available-") : "Target Object Store name could not be determined")
					.append("'").append("\n");

		// Secrets
		sb.append("\n").append("SECRETS").append("\n");
		sb.append("ES Secret Name:  '").append(esSecret != null ? esSecret.name : "-not found-").append("'");
		if (esSecret != null) {
			// getESUser and getESPwd are called only when the secret exists, since both throw
			// otherwise.
			sb.append(" (").append(esSecret.namespace).append("), username '").append(this.getESUser())
			.append("'").append(", password '").append(Util.printPwd(this.getESPwd())).append("', type '").append(esSecret.type).append("')\n");
		}
		else {
			sb.append("\n");
		}
		
		sb.append("ADS MongoDB Secret Name:  '").append(adsMongoSecret != null ? adsMongoSecret.name : "-not found-").append("'");
		if (adsMongoSecret != null) {
			sb.append(" (").append(adsMongoSecret.namespace).append("), mongoUri '").append(Util.printPwd(adsMongoSecret.getData("mongoUri"))).append("'")
			.append(", type '").append(adsMongoSecret.type).append("')\n");
		}
		else {
			sb.append("\n");
		}

		sb.append("ADS Postgres Secret Name: '").append(adsDesignerPostgresSecret != null ? adsDesignerPostgresSecret.name : "-not found-").append("'");
		if (adsDesignerPostgresSecret != null) {
			sb.append(" (NS '").append(adsDesignerPostgresSecret.namespace).append("'), username '").append(adsDesignerPostgresSecret.getData("username")).append("'")
			.append(Util.printPwd(adsDesignerPostgresSecret.getData("password"))).append("'")
			.append(", type '").append(adsDesignerPostgresSecret.type).append("')\n");
		}
		else {
			sb.append("\n");
		}

		sb.append("ADS Runtime Secret Name: '").append(adsRuntimeSecret != null ? adsRuntimeSecret.name : "-not found-").append("'");
		if (adsRuntimeSecret != null) {
			sb.append(" (NS '").append(adsRuntimeSecret.namespace).append("'), decisionServiceManagerUsername '").append(adsRuntimeSecret.getData("decisionServiceManagerUsername")).append("'")
			.append(", decisionServicePassword '").append(Util.printPwd(adsRuntimeSecret.getData("decisionServicePassword"))).append("'")
			.append(", type '").append(adsRuntimeSecret.type).append("')\n");
		}
		else {
			sb.append("\n");
		}
		
		// Network policies
		sb.append("\n").append("NETWORK POLICIES").append("\n")
			.append("Workflow to ADS Mongo Network Policy: ").append(adsMongoNetworkPolicy != null ? "-exists-" : "-not found-")
			.append("\n");

		// Routes
		if (cp4baVersion.isCP4BA2102()) {
			// This were all routes for 21.0.2
			sb.append("\n").append("ROUTES");
			// For 21.0.2 the UMS, Navigator, CMIS, GraphQL, BAW authoring and BAI routes are
			// listed as well, and each line appears only when that route was required.
			if (requiredRoutes.indexOf(Route.ROUTE.CPCONSOLE) != -1) {
				sb.append("\n").append("CP console: '")
				.append(cpConsoleRoute != null ? cpConsoleRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.CPD) != -1) {
				sb.append("\n").append("CPD:        '")
				.append(cpdRoute != null ? cpdRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.UMS) != -1) {
				sb.append("\n").append("UMS:        '")
				.append(umsRoute != null ? umsRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.NAVIGATOR) != -1) {
				sb.append("\n").append("ICN        '")
				.append(navigatorRoute != null ? navigatorRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.CMIS) != -1) {
				sb.append("\n").append("CMIS:       '")
				.append(cmisRoute != null ? cmisRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.GRAPHQL) != -1) {
				sb.append("\n").append("GraphQL:    '")
				.append(graphQLRoute != null ? graphQLRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.CPESTATEFUL) != -1) {
				sb.append("\n").append("CPE-Stful:  '")
				.append(cpeStatefulRoute != null ? cpeStatefulRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.CPESTATELESS) != -1) {
				sb.append("\n").append("CPE-Stlss:  '")
				.append(cpeStatelessRoute != null ? cpeStatelessRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.BAWAUTHORING) != -1) {
				sb.append("\n").append("BAW Auth:   '")
				.append(bawAuthoringRoute != null ? bawAuthoringRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.ES) != -1) {
				sb.append("\n").append("ES:         '")
				.append(esRoute != null ? esRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.BAIBPC) != -1) {
				sb.append("\n").append("BAIBPC:     '")
				.append(baiBPCRoute != null ? baiBPCRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.OPS) != -1) {
				sb.append("\n").append("OPS:        '")
				.append(opsRoute != null ? opsRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.GITEA) != -1) {
				sb.append("\n").append("Gitea:      '")
				.append(giteaRoute != null ? giteaRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.MAILCLIENT) != -1 || mailClientRoute != null) {
				sb.append("\n").append("MailClient: '")
				.append(mailClientRoute != null ? mailClientRoute.getHost() : "-not found-").append("'");
			}

		} else {
			sb.append("\n").append("ROUTES");
			// Other versions list only the routes they have, again only the required ones, plus
			// the mail client route whenever it was found.
			if (requiredRoutes.indexOf(Route.ROUTE.CPCONSOLE) != -1) {
				sb.append("\n").append("CP console: '")
				.append(cpConsoleRoute != null ? cpConsoleRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.CPD) != -1) {
				sb.append("\n").append("CPD:        '")
				.append(cpdRoute != null ? cpdRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.CPESTATEFUL) != -1) {
				sb.append("\n").append("CPE-Stful:  '")
				.append(cpeStatefulRoute != null ? cpeStatefulRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.CPESTATELESS) != -1) {
				sb.append("\n").append("CPE-Stlss:  '")
				.append(cpeStatelessRoute != null ? cpeStatelessRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.ES) != -1) {
				sb.append("\n").append("ES:         '")
				.append(esRoute != null ? esRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.OPS) != -1) {
				sb.append("\n").append("OPS:        '")
				.append(opsRoute != null ? opsRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.GITEA) != -1) {
				sb.append("\n").append("Gitea:      '")
				.append(giteaRoute != null ? giteaRoute.getHost() : "-not found-").append("'");
			}
			if (requiredRoutes.indexOf(Route.ROUTE.MAILCLIENT) != -1 || mailClientRoute != null) {
				sb.append("\n").append("MailClient: '")
				.append(mailClientRoute != null ? mailClientRoute.getHost() : "-not found-").append("'");
			}
		}

		String fromText = (envAdapter.isGenericEnterprisePattern() == false) ? " (from ConfigMap '"
				+ (isStarterPattern
						? (envAdapter.getSourceConfigMapName() + "' (Starter pattern)") // isStarterPattern is true
						: envAdapter.getSourceConfigMapName() + (envAdapter.isApolloDeployment() ? "' (Apollo One-Shot))" : "' (CloudPakDeployer)"))
				+ ")" : "";

		// Credentials
		sb.append("\n\n").append("CREDENTIALS").append("\n");

		// IdP admin user information
		sb.append("AuthIdP").append("\n")
			.append("  Username: '").append((authIdPUser != null ? authIdPUser : "-not available-")).append("'")
			.append("\n")
			.append("  Password: '")
			.append(Util.printPwd(authIdPPwd, "-not available-"))
			.append("'")
			.append("\n");

		// Gitea admin user information
		sb.append("Gitea").append("\n")
			.append("  Username: '").append((giteaUser != null ? giteaUser : "-not available-")).append("'")
			.append("\n")
			.append("  Password: '")
			.append(Util.printPwd(giteaPwd))
			.append("'")
			.append("\n");
		sb
			.append("  Token:    '")
			.append(Util.printPwd(giteaToken))
			.append("'")
			.append("\n");

		// CP4BA admin user information
		sb.append("CP4BA Admin").append(fromText).append("\n");
		sb.append("  Username: '")
			.append(cp4baAdminName != null ? (cp4baAdminName + "'") : "-not available-' (expected for Enterprise deployments)")
			.append("\n");
		sb.append("  Password: '")
			.append(cp4baAdminPwd != null ? (Util.printPwd(cp4baAdminPwd) + "'") : "-not available-' (expected for Enterprise deployments)")
			.append("\n");
		if ((this.cp4baAdminGroup != null) && (this.cp4baGeneralUsersGroup != null)) {
			// Groups
			sb.append("\n").append("GROUPS").append(fromText).append("\n");
			sb.append("  CP4BA Admins Group:        '").append(cp4baAdminGroup).append("'").append("\n");
			sb.append("  CP4BA General Users Group: '").append(cp4baGeneralUsersGroup).append("'")
			.append("\n");
		}

		// Unique environment
		sb.append("\n").append("Unique environment name: '").append(this.uniqueEnvironmentName != null ? this.uniqueEnvironmentName : "-not found-").append("'");

		return sb.toString();
	}

}
