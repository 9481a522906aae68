package com.ibm.dba.swat.cp4ba.deployment.config;

import com.ibm.dba.swat.cp4ba.deployment.config.connector.OCPConnectionInfo;
import com.ibm.dba.swat.cp4ba.deployment.config.connector.PakInstallerConnector;
import com.ibm.dba.swat.cp4ba.deployment.exception.ErrorInInitializationException;
import com.ibm.dba.swat.cp4ba.deployment.exception.MissingAdminPasswordException;
import com.ibm.dba.swat.cp4ba.deployment.util.LoginCheck;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ADSManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.Roles;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.User;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.UserMgtManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.CSVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;
import com.ibm.dba.swat.cp4ba.tools.exceptions.CP4BAAdminCredentialsIncorrectException;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.logging.WrappedLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.IValidationSettings;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.BooleanLogicHandler;
import com.ibm.dba.swat.cp4ba.util.ConditionalStmtParser;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeploymentAutomationParamReader implements ILocalConfig {

    /**
     * Used as the component name in every log call of this class and as the key that decides
     * whether finest-level messages are built at all, so the string concatenations in the finest
     * branches cost nothing when that level is off.
     */
    public static final String CLASSNAME = DeploymentAutomationParamReader.class.getName();

    // Code base properties
    private static final String ALTERNATIVEROOTDIRECTORY = "alternativeRootDirectory";
    /**
     * Key whose value configures the debug logger that getLogger creates; validate also requires
     * it for both supported version lists, so a configuration without it reports a missing
     * parameter.
     */
    public static final String DEBUGSTRING = "debugString";

    /**
     * Static and mutable: the second constructor writes it for the whole JVM, so the most recently
     * constructed reader decides what isDownloadFromGitHubDisabled returns for every instance,
     * including older ones.
     */
    public static boolean ISGITHUBACCESSDISABLED = false;

    // Pattern that can be used in properties
    private static final String STARTERUSERSTART = "$starterUser";
    private static final String STARTERUSERREGEX = "\\$starterUser(\\d*)\\$"; // e.g. $starterUser3$
    /**
     * Group 1 holds the digits, so '$starterUser3$' yields '3', which getParameterInternal parses
     * as the number of users to list. '$starterUserUID3$' also starts with the plain prefix but
     * does not match here, because \d* cannot consume the 'U' before the closing '$'; that name
     * therefore falls through to the UID pattern below.
     */
    private static final Pattern STARTERUSERPATTERN = Pattern.compile(STARTERUSERREGEX, Pattern.MULTILINE);

    private static final String STARTERUSERUIDSTART = "$starterUserUID";
    private static final String STARTERUSERUIDREGEX = "\\$starterUserUID(\\d*)\\$"; // e.g. $starterUserUID3$
    /**
     * Same shape as the plain starter-user pattern; a match calls getPatternUsers with uid set to
     * true, which makes the user list show each entry's DN instead of its SN.
     */
    private static final Pattern STARTERUSERUIDPATTERN = Pattern.compile(STARTERUSERUIDREGEX, Pattern.MULTILINE);

    private static final String ISWINDOWSSTART = "$isWindows";
    /**
     * The greedy group takes everything between '(' and the final ')$', so '$isWindows(dir|ls)$'
     * gives 'dir|ls', which getParameterInternal splits on '|' into the Windows choice and the
     * other choice.
     */
    private static final String ISWINDOWSREGEX = "\\$isWindows\\((.*)\\)\\$";
    private static final Pattern ISWINDOWSPATTERN = Pattern.compile(ISWINDOWSREGEX, Pattern.MULTILINE);

    private static final String ISDATEFORMATSTART = "$timestamp";
    /**
     * Group 1 is handed to SimpleDateFormat as a pattern, so '$timestamp(yyyyMMdd)$' resolves to
     * the current date as eight digits each time it is looked up.
     */
    private static final String ISDATEFORMATSREGEX = "\\$timestamp\\((.*)\\)\\$";
    private static final Pattern ISDATEFORMATPATTERN = Pattern.compile(ISDATEFORMATSREGEX, Pattern.MULTILINE);

    // Pattern that can be used as commandline parameter
    private static final String CUSTOMUNIQUEENVIRONMENTNAMEREGES = "-customUniqueEnvironmentNameRegex";

    // Complete message properties
    private static final String COMPLETEMESSAGECOMMON = "Message.Complete.Common";
    /**
     * These completion keys are read through getCompletionMessageInternal, so a value made only of
     * blanks or line breaks counts as absent; non-blank values are resolved against placeholders
     * before they are returned to callers.
     */
    private static final String COMPLETEMESSAGEFAILURE = "Message.Complete.Failure";
    private static final String COMPLETEMESSAGEWARNING = "Message.Complete.Warning";
    private static final String COMPLETEMESSAGESUCCESS = "Message.Complete.Success";
    private static final String COMPLETEMESSAGESUCCESSCREATECONFIGMAPNAME = "Message.Complete.Success.ConfigMap.Name";
    private static final String COMPLETEMESSAGESUCCESSCREATECONFIGMAPTEXT = "Message.Complete.Success.ConfigMap.Text";
    private static final String COMPLETEMESSAGESUCCESSDELETECONFIGMAPNAME = "Message.Complete.Success.Delete.ConfigMap.Name";
    /**
     * When this key is absent deleteConfigMapOnSuccess treats it as 'true'; any value other than a
     * case-insensitive 'true' turns the deletion off.
     */
    private static final String ONSUCCESS_DELETECONFIGMAP = "OnSuccess_DeleteConfigMap";

    // Following: Always from installProps
    private static final String SPEEDPROFILE = "speedProfile";
    /**
     * Base domain appended after 'prefix.' in every route URL this class builds. populateURLs sets
     * it from the CPD route, except in a SaaS environment where it has to come from the property
     * files.
     */
    private static final String OCPBASEURL = "ocpBaseUrl";
    private static final String DISABLESSLCHECK = "disableSSLCheck";
    /**
     * Parsed with Boolean.valueOf into the RetrievalConfig; an absent key gives false.
     */
    private static final String STATEFULBASREQ = "statefulBASReq";
    private static final String CUSTOMOPTIONS = "customOptions";

    /**
     * Parsed by SysOut.OUTPUTMODE.parse in getOutputMode and validate. Unless the mode is
     * CONSOLEONLY, validate demands at least one of the console, trace or combined file keys
     * below.
     */
    private static final String OUTPUTMODEPROP = "outputMode";
    private static final String OUTPUTCONSOLEFILE = "outputConsoleFile";
    private static final String OUTPUTDETAILEDFILE = "outputDetailedFile";
    private static final String OUTPUTTRACEFILE = "outputTraceFile";
    private static final String OUTPUTOMBINEDFILE = "outputCombinedFile";
    /**
     * Only a case-insensitive 'true' turns appending on; any other value or an absent key means
     * false in isOutputAppend.
     */
    private static final String OUTPUTAPPEND = "outputAppend";

    /**
     * A case-insensitive 'stateful' selects the stateful CPE route for getCPEUrlPrefix,
     * getCPERESTEndpointUrl and getCPESrv; any other value, or no value, selects the stateless
     * route. It is read once, during the first initOCP.
     */
    private static final String CPEROUTESTYLE = "cpeRouteStyle";

    private static final String ONLYDOWNLOADRESOURCES = "downloadResourcesOnly";
    /**
     * Both flags are checked with containsKey first and then compared case-insensitively with
     * 'true', so an absent key and any other value both mean false.
     */
    private static final String ONLYTESTCONNECTIONS = "testConnectionsOnly";

    // URLs
    private static final String UMSSSOURLPREFIX = "umsSSOUrlPrefix";
    /**
     * The prefix keys from here on are written by populateURLs; when a capability is missing the
     * value becomes the literal '-not available-', which then ends up inside any URL built from
     * that key.
     */
    private static final String IAMIDENTITYURL = "iamUrlPrefix";
    private static final String CPESTATEFULURLPREFIX = "cpeUrlPrefixStateful";
    private static final String CPESTATELESSURLPREFIX = "cpeUrlPrefixStateless";
    private static final String CPDURLPREFIX = "cpdUrlPrefix";
    private static final String OPSURLPREFIX = "opsUrlPrefix";
    private static final String ICNURLPREFIX = "icnUrlPrefix";
    private static final String GRAPHQLURLPREFIX = "graphQLPrefix";
    private static final String BAIBPCURLPREFIX = "baiBPCUrlPrefix";
    private static final String ESURLPREFIX = "esUrlPrefix";
    private static final String BAWAUTHURLPREFIX = "bawAuthUrlPrefix";
    private static final String GITEAURLPREFIX = "giteaUrlPrefix";

    // LDAP users and groups
    private static final String LDAPUSERQUALIFIER = "ldapUserQualifier";
    /**
     * Written by initOCP only when the environment reports local LDAP information, so these keys
     * stay unset otherwise.
     */
    private static final String LDAPUSERORG = "ldapUserOrg";
    private static final String LDAPGROUPORG = "ldapGroupOrg";

    // Local mail server and client
    private static final String LOCALMAILCLIENTNAMESPACE = "localMailClientNamespace";
    /**
     * The mail keys are filled by initOCP from the environment when mail is available; the first
     * constructor may set only the availability flag and the client URL prefix from cmdProps.
     */
    private static final String LOCALMAILCLIENTURLPREFIX = "localMailClientUrlPrefix";
    private static final String LOCALMAILSERVERNAMESPACE = "localMailServerNamespace";
    private static final String LOCALMAILSERVERSELECTORKEY = "localMailServerSelectorKey";
    private static final String LOCALMAILSERVERSELECTORLABEL = "localMailServerSelectorLabel";
    private static final String LOCALMAILSERVERCONFIGMAPNAME = "localMailServerConfigMapName";
    private static final String LOCALMAILSERVERHOST = "localMailServerHost";
    private static final String LOCALMAILSERVERPORT = "localMailServerPort";
    public static final String LOCALMAILSERVERDOMAIN = "localMailServerDomain";
    public static final String LOCALMAILSERVERDOMAINNOATSIGN = "localMailDomainNoAtSign";

    // OCP, CP4BA and deployment type information and credentials
    private static final String UNIQUEENVIRONMENTNAME = "uniqueEnvironmentName";
    /**
     * Must hold a fully qualified DN (cn=... or uid=...); getAdminUserName and
     * getAdminUserFullName throw IllegalArgumentException otherwise, and initOCP calls
     * getAdminUserName before the cluster is read.
     */
    private static final String CP4BAADMINUSERNAME = "cp4baAdminUserName";
    private static final String CP4BAADMINGROUP = "cp4baAdminGroup";

	/**
	 * Written by populateUserInfo only together with the admin group, and only when the
	 * environment supplies both; the Pak Deployer group getters read it from here.
	 */
	private static final String CP4BAGENERALUSERSGROUP = "generalUsersGroupName";
    private static final String ESADMINUSERNAME = "esAdminUserName";
    private static final String UMSCLIENTID = "umsClientId";

    // Gitea credential properties
    private static final String GITEAUSERNAME = "-giteaUserName";
    /**
     * Both Gitea credential keys start with a dash; the second constructor reads them from
     * installProps, and populateUserInfo replaces the resulting fields when the environment
     * exposes Gitea credentials.
     */
    private static final String GITEAUSERPWD = "-giteaUserPwd";

    // Calculated values from ocpEnv
    private static final String ISSTARTERDEPLOYMENT = "ISSTARTERPATTERN";
    /**
     * The calculated keys from here on are stored as 'true' or 'false' strings by
     * populateEnvironmentCapabilities and read back by case-insensitive comparison with 'true', so
     * an unset key counts as false.
     */
    private static final String ISENTERPRISEDEPLOYMENT = "ISENTERPRISEPATTERN";

    private static final String ISAPOLLODEPLOYMENT = "ISAPOLLODEPLOYMENT";
    private static final String ISCLOUDPAKDEPLOYERDEPLOYMENT = "ISCLOUDPAKDEPLOYERDEPLOYMENT";
    private static final String ISTECHZONEPREINSTALLED = "isTechZonePreInstalled";
    /**
     * Public name understood by getGlobalParamObj, which answers it with the environment adapter
     * object instead of a string.
     */
    public static final String CLOUDPAKDEPLOYERINFO = "CLOUDPAKDEPLOYERUSAGEINFO";

    private static final String ISUMSAVAILBALE = "ISUMSAVAILABLE";

    private static final String ISGITEAAVAILABLE = "ISGITEAAVAILABLE";
    private static final String ISLOCALMAILAVAILABLE = "ISMAILAVAILABLE";

    private static final String ISOPSAVAILBALE = "ISOPSAVAILABLE";

    private static final String ISADSAVAILBALE = "ISADSAVAILABLE";
    private static final String ISADSRUNTIMEAVAILBALE = "ISADSRUNTIMEAVAILABLE";
    private static final String ISADSDESIGNERAVAILBALE = "ISADSDESIGNERAVAILABLE";
    /**
     * Written by the second constructor after the ADS designer check, as 'true' or 'false'; it
     * stays 'false' whenever the ADS designer is not available.
     */
    public static final String ISADSAUTOCONNECTTOGIT = "ISADSAUTOCONNECTTOGIT";

    private static final String ISADPAVAILBALE = "ISADPAVAILABLE";
    private static final String ISADPDESIGNERAVAILBALE = "ISADPDESIGNERAVAILABLE";

    private static final String ISWFAVAILBALE = "ISWFAVAILBALE";
    private static final String ISWFAUTHORINGAVAILBALE = "ISWFAUTHORINGAVAILABLE";
    private static final String ISCASEAVAILBALE = "ISCASEAVAILABLE";
    private static final String ISWORKSTREAMSAVAILBALE = "ISWORKSTREAMSAVAILBALE";
    private static final String ISPFSAVAILBALE = "ISPFSAVAILABLE";

    private static final String ISAPPSAVAILBALE = "ISAPPSAVAILABLE";

    private static final String ISCPEAVAILBALE = "ISCPEAVAILABLE";
    private static final String ISCPECMISAVAILBALE = "ISCPECMISAVAILABLE";
    private static final String ISCPEGRAPHQLAVAILBALE = "ISCPEGRAPHQLAVAILABLE";
    private static final String ISCPECSSAVAILBALE = "ISCPECSSAVAILABLE";
    private static final String ISCPETMAVAILBALE = "ISCPETMAVAILABLE";
    private static final String ISICNAVAILBALE = "ISICNAVAILABLE";
    private static final String ISBAIAVAILBALE = "ISBAIAVAILABLE";

    private static final String ISODMAVAILBALE = "ISODMAVAILABLE";
    private static final String ISODMCENTERAVAILBALE = "ISODMCENTERAVAILABLE";
    private static final String ISODMRUNNERAVAILBALE = "ISODMRUNNERAVAILABLE";
    private static final String ISODMRUNTIMEMAVAILBALE = "ISODMRUNTIMEAVAILABLE";

    // Special parameters that are used by some solutions
    private static final String APPENGINENAME = "appEngineName";
    /**
     * The three BAW keys are written only when the environment returns a non-null value;
     * getParameterInternal also offers lower-cased variants of them.
     */
    private static final String BAW_DOCS = "BAW_DOCS";
    private static final String BAW_DOS = "BAW_DOS";
    private static final String BAW_TOS = "BAW_TOS";

    // Action parameter prefix
    private static final String ACTIONPARAM = "ACTION_";

    // Parameters required by the validation
    private static final List<String> ALLPARAMS_FROM_2103 = Arrays.asList(new String[] { OCPBASEURL, DEBUGSTRING, DISABLESSLCHECK, CUSTOMOPTIONS, IAMIDENTITYURL, CPDURLPREFIX,
            CPESTATEFULURLPREFIX, CPESTATELESSURLPREFIX, OPSURLPREFIX, ESURLPREFIX, CP4BAADMINUSERNAME, ESADMINUSERNAME, ISSTARTERDEPLOYMENT });

    /**
     * validate picks one of these lists by version: 21.0.3 and newer use the shorter list, which
     * leaves out the ICN, GraphQL, BAI, UMS and admin-group keys, while 21.0.2 needs all of them.
     * This matches populateURLs, which fills those extra prefixes only for 21.0.2.
     */
    private static final List<String> ALLPARAMS_FROM_2102 = Arrays.asList(new String[] { OCPBASEURL, DEBUGSTRING, DISABLESSLCHECK, CUSTOMOPTIONS, IAMIDENTITYURL, CPDURLPREFIX,
            ICNURLPREFIX, GRAPHQLURLPREFIX, CPESTATEFULURLPREFIX, CPESTATELESSURLPREFIX, OPSURLPREFIX, BAIBPCURLPREFIX, ESURLPREFIX, CP4BAADMINUSERNAME, CP4BAADMINGROUP, ESADMINUSERNAME, UMSSSOURLPREFIX, UMSCLIENTID, ISSTARTERDEPLOYMENT });

    /**
     * initOCP sets these flags as it progresses, and the constructor's catch block reads them to
     * decide whether the cluster was read and whether SysOut output was set up before the failure,
     * which controls where buffered log text is flushed.
     */
    private static class OCPInitResult {
        public boolean isOCPSuccessful = false;
        public boolean isSysOutConfigured = false;

        public OCPInitResult() {
        }
    }

    /**
     * Central string store: property files, command-line overrides, capability flags, route
     * prefixes and credentials from the cluster all end up here, and most getters and placeholder
     * lookups read from it.
     */
    private Properties installProps = new Properties();
    /**
     * Returned for the $collectorZipFile$ placeholder, or '-none-' when null; the path field below
     * is handled the same way.
     */
    private String collectorZipFileName;
    private String collectorZipFileNamePath;

    private boolean isSaaSEnv;
    private boolean isDevEnv;
    /**
     * True only when the second constructor received a pak installer portal URL and the connection
     * info came from that portal.
     */
    private boolean isPakInstallerDeployment;

    /**
     * Assigned only by initOCP; the capability getters delegate to it, so they rely on the second
     * constructor having run.
     */
    private EnvironmentInformation ocpEnv;

    private String openshiftWebConsoleUrl;
    private String openshiftAdminUser;
    /**
     * The three OpenShift fields are set only from the pak installer portal connection info;
     * otherwise they stay null and the matching placeholders resolve to null.
     */
    private String openshiftAdminPwd;

    private GEO geo;
    private CP4BAVERSION cp4baVersion;
    private String cp4baVersionWithFixpack; // e.g., 20.0.3
    private CSVERSION csVersion; // e.g., 1.11.0, 1.12.0, etc.
    private String csVersionWithFixpack; // e.g., 1.12.6
    private String cp4baNamespace;
    private String cp4baClusterName;
    private String baseInputPath;
    private String baseOutputPath;

    /**
     * May be null when the first constructor is used; the constructor guards each read against
     * that.
     */
    private Map<String, String> cmdProps = new HashMap<String, String>();
    /**
     * Passed with cmdProps to PropertiesFileHandler when the property files are read.
     */
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * Built on the first getRetrievalConfig call and cached; later property changes, including a
     * reloadOCPConfiguration, do not rebuild it.
     */
    private RetrievalConfig rConfig = null;

    /**
     * Shared context passed to ReplacementVarResolver when completion messages are resolved, so
     * values stored there persist across calls; getGlobalContext exposes the same map.
     */
    private Map<String, Object> globalContext = new HashMap<String, Object>();
    private ILog log = null;

    /**
     * Decided once from cpeRouteStyle during the first initOCP and used by every CPE URL and
     * service getter.
     */
    private boolean isStateFullCPERoute;
    private boolean validateConfigOnly;
    private boolean validateConfigOnlyWithInfo;

    /**
     * Another reader whose log events getLogger copies when this reader has no log of its own.
     */
    private DeploymentAutomationParamReader previous;

    private String zenAdminUserName;
    /**
     * Filled by populateUserInfo from the environment's IdP admin and returned by the
     * $idPAdminUsr$ and $idPAdminPwd$ placeholders.
     */
    private String zenAdminPwd;

    /**
     * Starts as the caller's value; populateUserInfo replaces it when the environment supplies a
     * password, and the first initOCP throws MissingAdminPasswordException if it is still null
     * afterwards.
     */
    private String cp4baAdminPwd;
    private String umsClientSecret;
    private String esAdminPwd;

    private String adsRuntimeAdminUserName;
    /**
     * Set only when the ADS runtime is available; passed into the RetrievalConfig.
     */
    private String adsRuntimeAdminPwd;

    private String localGiteaRepoUser;
    private String localGiteaRepoPwd;
    /**
     * The API key may come from cmdProps key 'gitRepoAPIKey', then 'giteaRepoAPIKey', and finally
     * from the environment's Gitea token.
     */
    private String localGiteaRepoAPIKey;

    /**
     * Builds a reader without contacting the cluster and without reading property files; callers
     * such as main call readProperties themselves afterwards. Version and fixpack label come from
     * the given enum, and the Gitea and mail flags come only from cmdProps, where Boolean.valueOf
     * of a missing key gives false.
     */
    public DeploymentAutomationParamReader(CP4BAVERSION cp4baVersion, GEO geo, String basePath, String umsClientSecret, String cp4baAdminPwd, Map<String, String> cmdProps, boolean validateConfigOnly, boolean validateConfigOnlyWithInfo, DeploymentAutomationParamReader previous) {
        this.cp4baVersion = cp4baVersion;
        this.cp4baVersionWithFixpack = cp4baVersion.getLabel();
        this.geo = geo;
        this.baseInputPath = FileUtil.ensureAbsolutePathForInput(basePath, true, isDevEnv);
        this.baseOutputPath = FileUtil.ensureAbsolutePathForOutput(basePath, true, isDevEnv);

        this.umsClientSecret = umsClientSecret;
        this.cp4baAdminPwd = cp4baAdminPwd;
        // With a null map the ES admin password stays null; otherwise it is whatever the
        // 'esAdminPwd' entry holds.
        this.esAdminPwd = (cmdProps != null ? cmdProps.get("esAdminPwd") : null);
        this.localGiteaRepoAPIKey = (cmdProps != null ? cmdProps.get("gitRepoAPIKey") : null);
        this.cmdProps = cmdProps;

        this.validateConfigOnly = validateConfigOnly;
        this.validateConfigOnlyWithInfo = validateConfigOnlyWithInfo;
        this.previous = previous;

        // Add properties from command line from Gitea when available
        boolean isGiteaAvailable = (cmdProps != null ? Boolean.valueOf(cmdProps.get("isGiteaAvailable")) : false);
        // When the flag is true the map is known to be non-null, so the reads below need no guard;
        // the 'giteaRepoAPIKey' entry replaces the key taken from 'gitRepoAPIKey' above, even when
        // that entry is missing.
        if (isGiteaAvailable) {
            this.installProps.put(ISGITEAAVAILABLE, "true");
            this.installProps.put(GITEAURLPREFIX, cmdProps.get("giteaUrlPrefix"));
            this.localGiteaRepoUser = cmdProps.get("giteaUser");
            this.localGiteaRepoPwd = cmdProps.get("giteaPwd");
            this.localGiteaRepoAPIKey = cmdProps.get("giteaRepoAPIKey");
        } else {
            this.installProps.put(ISGITEAAVAILABLE, "false");
        }

        // Add properties from command line if Mail server is available
        boolean isMailAvailable = (cmdProps != null ? Boolean.valueOf(cmdProps.get("isMailAvailable")) : false);
        // Mail availability here only records the flag and the client URL prefix; the server
        // details are filled later, and only by initOCP.
        if (isMailAvailable) {
            this.installProps.put(ISLOCALMAILAVAILABLE, "true");
            this.installProps.put(LOCALMAILCLIENTURLPREFIX, cmdProps.get("localMailClientUrlPrefix"));
        } else {
            this.installProps.put(ISLOCALMAILAVAILABLE, "false");
        }
    }

    /**
     * Performs the full initialization in a fixed order: property files and overrides first, then
     * the cluster read in initOCP, then the ADS git-connect check. A failure in the cluster part
     * is rethrown only after the buffered log text has been routed to the trace output.
     */
    public DeploymentAutomationParamReader(ILog log, IValidationSettings validation, boolean isSaaSEnv, boolean isDevEnv, String pakInstallerPortalURL, String ocpURL, String ocpToken, GEO geo, String commonProperties, String geoProperties, 
    		String basePath, String collectorZipFileName, String collectorZipFileNamePath, String umsClientSecret, String cp4baAdminPwd, String cp4baNS, boolean isGitHubAccessDisabled, Map<String, String> params, Map<String, String> cmdProps, 
    		boolean validateConfigOnly, boolean validateConfigOnlyWithInfo, DeploymentAutomationParamReader previous) {
        // Written before anything else, so even a failing construction changes the value seen by
        // every instance.
        DeploymentAutomationParamReader.ISGITHUBACCESSDISABLED = isGitHubAccessDisabled;
        this.isSaaSEnv = isSaaSEnv;
        this.isDevEnv = isDevEnv;
        this.log = log;
        this.geo = geo;
        this.baseInputPath = FileUtil.ensureAbsolutePathForInput(basePath, true, isDevEnv);
        this.baseOutputPath = FileUtil.ensureAbsolutePathForOutput(basePath, true, isDevEnv);
        this.params = params;
        this.cmdProps = cmdProps;
        this.collectorZipFileName = collectorZipFileName;
        this.collectorZipFileNamePath = collectorZipFileNamePath;

        this.umsClientSecret = umsClientSecret;
        this.cp4baAdminPwd = cp4baAdminPwd;

        this.validateConfigOnly = validateConfigOnly;
        this.validateConfigOnlyWithInfo = validateConfigOnlyWithInfo;

        // The store starts empty, so only the property files and overrides read next contribute
        // before initOCP adds the cluster values.
        this.installProps.clear();

        // Read base property files and apply overrides from command line or other sources
        readProperties(commonProperties, geoProperties);

        // Create wrapped log in case of errors during the OCP calls
        WrappedLoggingImpl failureLog = WrappedLoggingImpl.getDebugInstanceOnly(log);

        // Determine OCP environment
        String customUniqueEnvironmentNameRegex = this.installProps.containsKey(CUSTOMUNIQUEENVIRONMENTNAMEREGES) ? this.installProps.getProperty(CUSTOMUNIQUEENVIRONMENTNAMEREGES) : null;

        // Use the gitea properties provided on command line
        this.localGiteaRepoUser = this.installProps.containsKey(GITEAUSERNAME) ? this.installProps.getProperty(GITEAUSERNAME) : null;
        // Null when the dash-prefixed keys are absent; these values are handed to the environment
        // lookup in initOCP and may be replaced by populateUserInfo.
        this.localGiteaRepoPwd = this.installProps.containsKey(GITEAUSERPWD) ? this.installProps.getProperty(GITEAUSERPWD) : null;

        // Specify disableSSLCheck flag for requests
        String disableSSLCheckStr = this.installProps.getProperty(DISABLESSLCHECK);
        // The boolean is needed only for the pak installer call; the raw string is what goes into
        // ReadOCPConfig, and an absent key means false.
        boolean disableSSLCheck = (disableSSLCheckStr != null ? Boolean.valueOf(disableSSLCheckStr) : false);
        
        // Process OCP environment
        OCPInitResult ocpInitResult = new OCPInitResult();
        try {
        	// With a portal URL the given ocpURL and ocpToken are replaced by the portal's API
        	// server URL and token before initOCP runs, and the console URL and admin credentials
        	// are kept for placeholders.
        	if (pakInstallerPortalURL != null) {
        		OCPConnectionInfo ocpConnectionInfo = PakInstallerConnector.getOCPConnectionInfo(log, disableSSLCheck, pakInstallerPortalURL);
        		ocpURL = ocpConnectionInfo.apiServerURL;
        		ocpToken = ocpConnectionInfo.token;
        		this.isPakInstallerDeployment = true;
        		openshiftWebConsoleUrl = ocpConnectionInfo.webConsoleURL;
        		openshiftAdminUser = ocpConnectionInfo.adminUsername;
        		openshiftAdminPwd = ocpConnectionInfo.adminPassword;
        	} else {
        		this.isPakInstallerDeployment = false;
        	}
        	
        	SysOut.println("Starting to read OCP configuration");
        	// The ReadOCPConfig bundles the connection parameters; reloadOCPConfiguration later
        	// gets the same bundle back through ocpEnv.getOCPReadInfo.
        	initOCP(false, failureLog, new EnvironmentInformation.ReadOCPConfig(disableSSLCheckStr, ocpURL, ocpToken, cp4baNS, customUniqueEnvironmentNameRegex, validation), ocpInitResult);
        } catch (RuntimeException e) {
            // When initOCP failed before output was set up, output is forced to file-only mode
            // using the configured file names, so the cached messages have somewhere to go.
            if (!ocpInitResult.isSysOutConfigured) {
                SysOut.setOutputMode(SysOut.OUTPUTMODE.FILEONTHEFLYONLY);
                SysOut.setOutputFiles(getOutputConsoleFile(), getOutputDetailedFile(), getOutputTraceFile(), getCombinedOutputTraceFile(), isOutputAppend());
                // If initialization of OCP was not successful, then flush the cached messages to the trace file
                if (!ocpInitResult.isOCPSuccessful) {
                    // The main log's buffered text goes to the trace file here because the cluster
                    // read never succeeded and nothing else has printed it.
                    SysOut.trace(log.getLogMessageString());
                }
            }

            // failureLog holds the events of the failed cluster read; once the read succeeded
            // initOCP has already replayed them, so they are printed only on failure.
            if (!ocpInitResult.isOCPSuccessful) {
                // If the OCP information could not be successfully read, then print stored messages to trace output
                SysOut.trace(failureLog.getLogMessageString());
            }
            // Return to the originally specified mode
            SysOut.setOutputMode(getOutputMode());

            // Automation exceptions keep their type for the caller; any other runtime exception is
            // wrapped in ErrorInInitializationException with its message and stack trace.
            if (e instanceof AbstractAutomationRuntimeException) {
                throw e;
            } else {
                throw new ErrorInInitializationException("Unrecoverable error during extraction of configuration from OCP environment and deployment automation config file " + (e.getMessage() != null ? "- Message: " + e.getMessage() : "") + "\nStacktrace:\n" + Util.getStacktrace(e));
            }
        }
        // The environment now logs through getLogger's debug-configured logger, which carries over
        // the events collected so far.
        this.ocpEnv.setLog(getLogger());

        // rConfig is non-null here because the first initOCP already called getRetrievalConfig for
        // the admin login check; the user and role lookups below rely on that cached object.
        if (isADSDesignerAvailable()) {
            // If ADS is installed, check if automatic Git repo connect is configured

            // Make sure that the admin user has the role
            String adminUser = getAdminUserName();
            User user = UserMgtManagerUtil.getUser(failureLog, rConfig, true, true, false, adminUser, adminUser);
            // Without the administer_ads_platform permission the admin user gets the
            // ads_platform_administrator role, but only if Zen knows that role; otherwise a
            // warning is logged and the auto-connect check below still runs.
            if (!user.hasPermission("administer_ads_platform")) {
                // Add ADS role
                Roles roles = UserMgtManagerUtil.getRoles(failureLog, rConfig);
                if (!roles.hasRoleById("ads_platform_administrator")) {
                    failureLog.logWarning(CLASSNAME, "CONSTRUCTOR", "Role 'ads_platform_administrator' not found in Zen, skipping to add it to user '" + adminUser + "' - May be unable to determine if ADS is using auto-connect to git repo");
                } else {
                    user = UserMgtManagerUtil.updateUserInCPP(failureLog, rConfig, user, Arrays.asList(new String[] { "ads_platform_administrator" }), false);
                }
            }

            // The result is stored as a 'true' or 'false' string so placeholders and
            // isADSAutoConnectToGitConfigured can read it like any other flag.
            boolean isADSAutomaticConnectToGitEnabled = ADSManagerUtil.isAutomaticGitConnectConfigured(getLogger(), getRetrievalConfig(), getADSDesignerRESTEndpointUrl());
            this.installProps.put(ISADSAUTOCONNECTTOGIT, String.valueOf(isADSAutomaticConnectToGitEnabled));
        } else {
            this.installProps.put(ISADSAUTOCONNECTTOGIT, "false");
        }

        this.previous = previous;
    }

    /**
     * Re-reads the cluster with the stored connection bundle and isReload set, which refreshes
     * flags, URLs, credentials and environment values but skips the placeholder pass, output setup
     * and login check. The cached RetrievalConfig is not rebuilt. It requires the second
     * constructor, since it reads ocpEnv.
     */
    @Override
    public void reloadOCPConfiguration() {
    	// Create wrapped log in case of errors during the OCP calls
        WrappedLoggingImpl failureLog = WrappedLoggingImpl.getDebugInstanceOnly(log);
 
        // Process OCP environment
        OCPInitResult ocpInitResult = new OCPInitResult();
        try {
        	initOCP(true, failureLog, this.ocpEnv.getOCPReadInfo(), ocpInitResult);
        } catch (RuntimeException e) {
            // Only the failureLog of a failed read is printed; output mode is left as configured
            // by the first initialization.
            if (!ocpInitResult.isOCPSuccessful) {
                SysOut.trace(failureLog.getLogMessageString());
            }

            if (e instanceof AbstractAutomationRuntimeException) {
                throw e;
            } else {
                // Unlike the constructor, a non-automation failure here is wrapped in a plain
                // RuntimeException.
                throw new RuntimeException("Unrecoverable error during reloading configuration from OCP environment " + (e.getMessage() != null ? "- Message: " + e.getMessage() : "") + "\nStacktrace:\n" + Util.getStacktrace(e));
            }
        }
        this.ocpEnv.setLog(getLogger());
    }
    
    /**
     * Reads the environment, records success, copies capabilities, URLs, users, LDAP, mail and
     * version data into fields and installProps, then, on the first run only, resolves
     * placeholders, configures output, and checks the admin password and login. ocpInitResult is
     * updated along the way for the caller's error handling.
     */
    private void initOCP(boolean isReload, WrappedLoggingImpl failureLog, EnvironmentInformation.ReadOCPConfig readOCPConfig, OCPInitResult ocpInitResult) {
        // getAdminUserName runs before populateUserInfo can supply the admin user, so the property
        // files must already hold a qualified admin DN; otherwise IllegalArgumentException is
        // thrown before the cluster is contacted.
        EnvironmentInformation ocpEnv = OCPManagerUtil.getEnvironmentInformationForDeployment(failureLog, readOCPConfig.disableSSLCheck, this.isSaaSEnv, this.installProps, readOCPConfig.ocpURL, readOCPConfig.ocpToken, readOCPConfig.cp4baNS, getAdminUserName(), this.cp4baAdminPwd, this.localGiteaRepoUser, this.localGiteaRepoPwd, readOCPConfig.customUniqueEnvironmentNameRegex, readOCPConfig.validation);
        this.ocpEnv = ocpEnv;

        failureLog.replayStoredEvents(true); // This may contain warnings which are also relevant to debug cluster connect issues
        failureLog.clearEventStore(); // Prevents duplicate addition of the stored events
        failureLog = null;

        // Set right after the environment was read, so a later failure such as a rejected login
        // does not print failureLog a second time in the caller.
        ocpInitResult.isOCPSuccessful = true;

        // Specify capabilities and urls (for the version of the environment)
        this.cp4baVersion = ocpEnv.getCP4BAVersion();
        // The caller's version is replaced by the cluster's here, which matters because
        // populateURLs right below branches on cp4baVersion.
        this.cp4baVersionWithFixpack = ocpEnv.getCP4BAVersionWithFixpack();
        // All three populate steps write installProps before the placeholder pass further down, so
        // property values can refer to the flags, prefixes and user names they store.
        populateEnvironmentCapabilities();
        populateURLs();
        populateUserInfo();

        LDIFManager ldifManager = ocpEnv.getLocalLDAPInfo();
        // Without local LDAP info the three LDAP keys stay unset and the user-list placeholders
        // report that users could not be determined.
        if (ldifManager != null) {
            this.installProps.put(LDAPUSERQUALIFIER, ldifManager.getUserQualifier());
            this.installProps.put(LDAPUSERORG, ldifManager.getUserOrg());
            this.installProps.put(LDAPGROUPORG, ldifManager.getGroupOrg());
        }

        if (ocpEnv.isMailAvailable()) {
            this.installProps.put(LOCALMAILSERVERNAMESPACE, ocpEnv.getMailServerNamespace().name);
            this.installProps.put(LOCALMAILSERVERSELECTORKEY, ocpEnv.getMailServerSelectorKey());
            this.installProps.put(LOCALMAILSERVERSELECTORLABEL, ocpEnv.getMailServerSelectorLabel());
            this.installProps.put(LOCALMAILSERVERCONFIGMAPNAME, ocpEnv.getMailServerConfigMapName());
            this.installProps.put(LOCALMAILCLIENTNAMESPACE, ocpEnv.getMailClientNamespace().name);
            this.installProps.put(LOCALMAILCLIENTURLPREFIX, ocpEnv.getMailClientRoute().getURLPrefix());
            this.installProps.put(LOCALMAILSERVERHOST, ocpEnv.getMailServerSmtpHost());
            this.installProps.put(LOCALMAILSERVERPORT, String.valueOf(ocpEnv.getMailServerSmtpPort()));
            this.installProps.put(LOCALMAILSERVERDOMAIN, ocpEnv.getMailServerMailDomain());
            // substring(1) drops the leading character of the domain, e.g. '@example.org' becomes
            // 'example.org'.
            this.installProps.put(LOCALMAILSERVERDOMAINNOATSIGN, ocpEnv.getMailServerMailDomain().substring(1));
        }

        // Take over versions, namespace and cluster name from the environment
        this.cp4baNamespace = ocpEnv.getCP4BANamespace();
        this.cp4baClusterName = ocpEnv.getCP4BAClusterName();
        this.csVersion = ocpEnv.getCSVersion();
        this.csVersionWithFixpack = ocpEnv.getCSVersionWithFixpack();

        // ADS runtime credentials are taken only when the runtime is available; otherwise the
        // fields keep their earlier values.
        if (ocpEnv.isADSRuntimeAvailable()) {
            this.adsRuntimeAdminUserName = ocpEnv.getADSRuntimeServiceManagerUserName();
            this.adsRuntimeAdminPwd = ocpEnv.getADSRuntimeServiceManagerPwd();
        }

        if (ocpEnv.getAppEngineName() != null) {
            this.installProps.put(APPENGINENAME, ocpEnv.getAppEngineName());
        }

        // Stored as a property so getUniqueEnvironmentName and the configuration map read it from
        // installProps.
        this.installProps.put(UNIQUEENVIRONMENTNAME, ocpEnv.getUniqueEnvironmentName());

        if (ocpEnv.getDOCS() != null) {
            this.installProps.put(BAW_DOCS, ocpEnv.getDOCS());
        }
        if (ocpEnv.getDOS() != null) {
            this.installProps.put(BAW_DOS, ocpEnv.getDOS());
        }
        if (ocpEnv.getTOS() != null) {
            this.installProps.put(BAW_TOS, ocpEnv.getTOS());
        }

        // Steps that only make sense once per run; a reload skips them so properties already
        // resolved are not processed again and output files are not reopened.
        if (!isReload) {
            // speedProfile becomes 'roks' only on a ROKS cluster and only when a speed profile was
            // already configured; an absent profile stays absent.
            if (ocpEnv.isROKSDeployment() && (this.installProps.getProperty(SPEEDPROFILE) != null)) {
                this.installProps.setProperty(SPEEDPROFILE, "roks");
            }

            // Process potential placeholders
            for (String propName : this.installProps.stringPropertyNames()) {
                // Each value is resolved in STATIC mode against this reader, then passed through
                // BooleanLogicHandler's conditional logic, and written back under the same key;
                // stringPropertyNames returns a separate set, so overwriting values during the
                // loop is allowed.
                String value = this.installProps.getProperty(propName);
                value = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.STATIC, this, null, null, false, value);
                value = BooleanLogicHandler.executeConditionalLogic(log, value);
                this.installProps.put(propName, value);
            }

            // Define output behavior
            SysOut.OUTPUTMODE outputMode = getOutputMode();
            // Output is configured after the placeholder pass so the output file names are already
            // resolved; getOutputFile resolves them again on each call.
            SysOut.setOutputMode(outputMode);
            // Only the two on-the-fly file modes need file names; SysOut is also told to avoid
            // cached trace output then.
            if ((outputMode == SysOut.OUTPUTMODE.BOTHONTHEFLY) || (outputMode == SysOut.OUTPUTMODE.FILEONTHEFLYONLY)) {
                SysOut.setOutputFiles(getOutputConsoleFile(), getOutputDetailedFile(), getOutputTraceFile(), getCombinedOutputTraceFile(), isOutputAppend());
                SysOut.setAvoidCacheTrace(true);
            }
            // From here a failure in the constructor's catch block no longer reconfigures output.
            ocpInitResult.isSysOutConfigured = true;

            // Any value other than a case-insensitive 'stateful', including an absent key, selects
            // the stateless CPE route.
            this.isStateFullCPERoute = "stateful".equalsIgnoreCase(this.installProps.getProperty(CPEROUTESTYLE));

            // Checked only now because populateUserInfo may have supplied the password from the
            // environment. The login check right after builds the RetrievalConfig for the first
            // time and caches it.
            if (this.cp4baAdminPwd == null) {
                throw new MissingAdminPasswordException("Password for CP4BA admin user not defined on command line");
            }

            // Check if provided CP4BA admin credentials are correct
            if (!LoginCheck.isCP4BAAdminLoginValid(log, getRetrievalConfig())) {
                throw new CP4BAAdminCredentialsIncorrectException("CP4BA credentials are invalid - User name '" + getAdminUserName() + "', password '" + Util.printPwd(this.cp4baAdminPwd) + "'");
            }
        } else {
            // On reload the output was configured by the first run, so only the flag is set.
            ocpInitResult.isSysOutConfigured = true;
        }
    }

    /**
     * The has-methods share one rule: a message exists when getCompletionMessageInternal returns
     * non-null, i.e. the property is set and not blank.
     */
    public boolean hasCompletionCommonMsg() {
        boolean result = (getCompletionMessageInternal(COMPLETEMESSAGECOMMON) != null);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "hasCompletionCommonMsg", "Result: '" + result + "'");
        }
        return result;
    }

    public boolean hasCompletionSuccessMsg() {
        boolean result = (getCompletionMessageInternal(COMPLETEMESSAGESUCCESS) != null);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "hasCompletionSuccessMsg", "Result: '" + result + "'");
        }
        return result;
    }

    /**
     * Creating a ConfigMap needs both the text and the name; either one blank or missing makes
     * this false.
     */
    public boolean hasCompletionSuccessConfigMapCreateNameAndMsg() {
        boolean result = (getCompletionMessageInternal(COMPLETEMESSAGESUCCESSCREATECONFIGMAPTEXT) != null) && (getCompletionMessageInternal(COMPLETEMESSAGESUCCESSCREATECONFIGMAPNAME) != null);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "hasCompletionSuccessConfigMapCreateNameAndMsg", "Result: '" + result + "'");
        }
        return result;
    }

    public boolean hasCompletionSuccessConfigMapDeleteName() {
        boolean result = (getCompletionMessageInternal(COMPLETEMESSAGESUCCESSDELETECONFIGMAPNAME) != null);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "hasCompletionSuccessConfigMapDeleteName", "Result: '" + result + "'");
        }
        return result;
    }

    /**
     * Default is on: with the property unset and a delete name such as 'cm1' configured the result
     * is true, with 'false' it is false, and with no delete name it is false whatever the property
     * says.
     */
    public boolean deleteConfigMapOnSuccess() {
        String configValue = this.installProps.getProperty(ONSUCCESS_DELETECONFIGMAP);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "deleteConfigMapOnSuccess", "Property '" + ONSUCCESS_DELETECONFIGMAP + "' value: '" + (configValue == null ? "-not set-" : configValue) + "'" + (configValue == null ? " changed to default value 'true' as not present" : ""));
        }
        if (configValue == null) {
            configValue = "true";
        }
        boolean result = "true".equalsIgnoreCase(configValue);
        boolean hasConfigMapName = hasCompletionSuccessConfigMapDeleteName();
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "deleteConfigMapOnSuccess", "Result: '" + (result && hasConfigMapName) + "'");
        }
        if (result && hasConfigMapName) {
            return true;
        }
        return false;
    }

    public boolean hasCompletionFailureMsg() {
        boolean result = (getCompletionMessageInternal(COMPLETEMESSAGEFAILURE) != null);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "hasCompletionFailureMsg", "Result: '" + result + "'");
        }
        return result;
    }

    public boolean hasCompletionWarningMsg() {
        boolean result = (getCompletionMessageInternal(COMPLETEMESSAGEWARNING) != null);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "hasCompletionWarningMsg", "Result: '" + result + "'");
        }
        return result;
    }

    /**
     * The get-methods resolve placeholders in the non-blank message; a missing or blank property
     * yields null.
     */
    public String getCompletionCommonMsg() {
        String result = getResolvedCompletionMessageInternal(COMPLETEMESSAGECOMMON);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "getCompletionCommonMsg", "Result: '" + result + "'");
        }
        return result;
    }

    public String getCompletionSuccessMsg() {
        String result = getResolvedCompletionMessageInternal(COMPLETEMESSAGESUCCESS);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "getCompletionSuccessMsg", "Result: '" + result + "'");
        }
        return result;
    }

    public String getCompletionSuccessCreateConfigMapName() {
        String result = getResolvedCompletionMessageInternal(COMPLETEMESSAGESUCCESSCREATECONFIGMAPNAME);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "getCompletionSuccessCreateConfigMapName", "Result: '" + result + "'");
        }
        return result;
    }

    public String getCompletionSuccessCreateConfigMapMsg() {
        String result = getResolvedCompletionMessageInternal(COMPLETEMESSAGESUCCESSCREATECONFIGMAPTEXT);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "getCompletionSuccessCreateConfigMapMsg", "Result: '" + result + "'");
        }
        return result;
    }

    public String getCompletionSuccessDeleteConfigMapName() {
        String result = getResolvedCompletionMessageInternal(COMPLETEMESSAGESUCCESSDELETECONFIGMAPNAME);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "getCompletionSuccessDeleteConfigMapName", "Result: '" + result + "'");
        }
        return result;
    }

    public String getCompletionFailureMsg() {
        String result = getResolvedCompletionMessageInternal(COMPLETEMESSAGEFAILURE);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "getCompletionFailureMsg", "Result: '" + result + "'");
        }
        return result;
    }

    public String getCompletionWarningMsg() {
        String result = getResolvedCompletionMessageInternal(COMPLETEMESSAGEWARNING);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "getCompletionWarningMsg", "Result: '" + result + "'");
        }
        return result;
    }

    /**
     * Delegates to the environment's CP4BA cluster, so it needs the cluster connection set up by
     * the second constructor.
     */
    public boolean checkConfigMapExistsInCP4BACluster(String name) {
        boolean result = this.ocpEnv.getCP4BACluster().configMapExists(log, name);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "checkConfigMapExistsInCP4BACluster", "Result: '" + result + "'");
        }
        return result;
    }

    public boolean addConfigMapToCP4BACluster(String name, String key, String value) {
        boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
        if (isFinestLoggable) {
            log.logFinest(CLASSNAME, "addConfigMapToCP4BACluster", "Name :'" + name + "', key '" + key + "', value ----'" + value + "'----");
        }
        // A null ConfigMap means creation or update failed; the caller gets false and a warning is
        // logged with the name.
        ConfigMap configMap = this.ocpEnv.getCP4BACluster().createConfigMap(log, name, key, value, true);
        if (configMap == null) {
            log.logWarning(CLASSNAME, "addConfigMapToCP4BACluster", "ConfigMap '" + name + "' could not be created/updated");
            return false;
        }

        if (isFinestLoggable) {
            log.logFinest(CLASSNAME, "addConfigMapToCP4BACluster", "Created ConfigMap - Details\n" + configMap);
        }
        return true;
    }

    public boolean deleteConfigMapFromCP4BACluster(String name) {
        ConfigMap configMap = this.ocpEnv.getCP4BACluster().deleteConfigMap(log, name);
        // A null result is reported as not found; a returned ConfigMap counts as deleted only when
        // both its success and deleted flags are set, otherwise its error message is logged.
        if (configMap == null) {
            log.logWarning(CLASSNAME, "deleteConfigMapFromCP4BACluster", "ConfigMap '" + name + "' could not be deleted - ConfigMap was not found");
            return false;
        }
        if ((configMap.isSuccess()) && (configMap.isDeleted())) {
            if (log.isFinestLoggable(CLASSNAME)) {
                log.logFinest(CLASSNAME, "deleteConfigMapFromCP4BACluster", "ConfigMap '" + name + "' deleted");
            }
            return true;
        }
        log.logWarning(CLASSNAME, "deleteConfigMapFromCP4BACluster", "ConfigMap '" + name + "' could not be deleted - Error: " + configMap.getErrorMessage());
        return false;
    }

    /**
     * Returns the property trimmed, so callers can treat any non-null result as a configured
     * message.
     */
    private String getCompletionMessageInternal(String key) {
        String message = this.installProps.getProperty(key);
        if (log.isFinestLoggable(CLASSNAME)) {
            log.logFinest(CLASSNAME, "getCompletionMessageInternal", "Key '" + key + "' - Raw:\n" + message + "\n");
        }
        // Make sure that messages only containing spaces or line breaks, such as
        // Message.Complete.Common=
        // are handled as if they were not able to be resolved
        if ((message == null) || (message.trim().length() <= 0)) {
            return null;
        }
        return message.trim();
    }

    private String getResolvedCompletionMessageInternal(String key) {
        boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);

        // Blank or missing messages skip resolution and come back as null.
        String message = getCompletionMessageInternal(key);
        if (isFinestLoggable) {
            log.logFinest(CLASSNAME, "getResolvedCompletionMessageInternal", "Key '" + key + "' - Raw:\n" + message + "\n");
        }
        if (message != null) {
            // Resolved in DYNAMICWITHSTATICUPDATE mode with the shared globalContext, so values
            // set during earlier resolutions remain visible.
            String result = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this, this.globalContext, null, false, message);
            // Threshold for a suspiciously short result: a 200-character message gives 100.0, and
            // a resolved length of 80 is below it, which triggers the traced second run.
            double messagePercLen = (message.length() * 0.50);
            int resultLen = result.length();
            if (isFinestLoggable) {
                log.logFinest(CLASSNAME, "getResolvedCompletionMessageInternal", "Key '" + key + "' orig length '" + message.length() + "', resolved length '" + resultLen + "', % '" + messagePercLen + "' run trace '" + (resultLen < messagePercLen) + "' - Resolved:\n" + result + "\n");
            }
            if ((message.length() > 0) && (resultLen < messagePercLen)) { // Resolved length shall be at least 50 percent of the original message
                // Re-run the resolution with detailed tracing
                SimpleLoggingImpl traceLog = SimpleLoggingImpl.getDebugInstanceOnly("Trace", ReplacementVarResolver.class.getName() + "=DEBUG;" + ReplacementVarResolver.class.getName() + "_Dump" + "=DEBUG;" + ConditionalStmtParser.class.getName() + "=DEBUG;" + BooleanLogicHandler.class.getName() + "=DEBUG");
                traceLog.logDebug("", "getResolvedCompletionMessageInternal", "--------------------- Trace Output START ---------------------");
                // The traced rerun uses the same inputs plus an extra true argument, and its
                // output replaces the first result; the debug events are then added to the main
                // log so the trace is kept.
                result = ReplacementVarResolver.resolve(traceLog, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this, this.globalContext, null, false, true, message);
                traceLog.logDebug("", "getResolvedCompletionMessageInternal", "--------------------- Trace Output END ---------------------");
                log.addLogEvents(traceLog);
            }
            return result;
        }
        return message;
    }

    /**
     * Fills installProps from the two files under baseInputPath together with cmdProps and params;
     * the merging rules live in PropertiesFileHandler.
     */
    public void readProperties(String commonProperties, String geoProperties) {
        PropertiesFileHandler.readProperties(log, this.installProps, false, this.baseInputPath, commonProperties, geoProperties, cmdProps, params);
    }

    /**
     * Every flag is written as 'true' or 'false' from the environment, including the Gitea and
     * mail flags, so values set from cmdProps in the first constructor do not survive a cluster
     * read.
     */
    private void populateEnvironmentCapabilities() {
        this.installProps.put(ISSTARTERDEPLOYMENT, String.valueOf(this.ocpEnv.isStarterPattern()));
        this.installProps.put(ISENTERPRISEDEPLOYMENT, String.valueOf(this.ocpEnv.isEnterprisePattern()));

        this.installProps.put(ISAPOLLODEPLOYMENT, String.valueOf(this.ocpEnv.isApolloDeployment()));
        this.installProps.put(ISCLOUDPAKDEPLOYERDEPLOYMENT, String.valueOf(this.ocpEnv.isCloudPakDeployerDeployment()));
        this.installProps.put(ISTECHZONEPREINSTALLED, String.valueOf(this.ocpEnv.isTechZonePreInstalled()));

        this.installProps.put(ISGITEAAVAILABLE, String.valueOf(this.ocpEnv.isGiteaAvailable()));
        this.installProps.put(ISLOCALMAILAVAILABLE, String.valueOf(this.ocpEnv.isMailAvailable()));
 
        this.installProps.put(ISUMSAVAILBALE, String.valueOf(this.ocpEnv.isUMSAvailable()));

        this.installProps.put(ISOPSAVAILBALE, String.valueOf(this.ocpEnv.isOPSAvailable()));

        this.installProps.put(ISADSAVAILBALE, String.valueOf(this.ocpEnv.isADSAvailable()));
        this.installProps.put(ISADSDESIGNERAVAILBALE, String.valueOf(this.ocpEnv.isADSDesignerAvailable()));
        this.installProps.put(ISADSRUNTIMEAVAILBALE, String.valueOf(this.ocpEnv.isADSRuntimeAvailable()));

        this.installProps.put(ISADPAVAILBALE, String.valueOf(this.ocpEnv.isADPAvailable()));
        this.installProps.put(ISADPDESIGNERAVAILBALE, String.valueOf(this.ocpEnv.isADPDesignerAvailable()));

        this.installProps.put(ISWFAVAILBALE, String.valueOf(this.ocpEnv.isWorkflowAvailable()));
        this.installProps.put(ISWFAUTHORINGAVAILBALE, String.valueOf(this.ocpEnv.isWorkflowAuthoringAvailable()));
        this.installProps.put(ISCASEAVAILBALE, String.valueOf(this.ocpEnv.isWorkflowCaseAvailable()));
        this.installProps.put(ISWORKSTREAMSAVAILBALE, String.valueOf(this.ocpEnv.isWorkstreamsAvailable()));
        this.installProps.put(ISPFSAVAILBALE, String.valueOf(this.ocpEnv.isPFSAvailable()));

        this.installProps.put(ISAPPSAVAILBALE, String.valueOf(this.ocpEnv.isAppAvailable()));

        this.installProps.put(ISCPEAVAILBALE, String.valueOf(this.ocpEnv.isCPEAvailable()));
        this.installProps.put(ISCPECSSAVAILBALE, String.valueOf(this.ocpEnv.isCPE_CSSAvailable()));
        this.installProps.put(ISCPETMAVAILBALE, String.valueOf(this.ocpEnv.isCPE_TMAvailable()));
        this.installProps.put(ISCPECMISAVAILBALE, String.valueOf(this.ocpEnv.isCMISAvailable()));
        this.installProps.put(ISCPEGRAPHQLAVAILBALE, String.valueOf(this.ocpEnv.isGraphQLAvailable()));

        this.installProps.put(ISODMAVAILBALE, String.valueOf(this.ocpEnv.isODMAvailable()));
        this.installProps.put(ISODMCENTERAVAILBALE, String.valueOf(this.ocpEnv.isODMCenterAvailable()));
        this.installProps.put(ISODMRUNNERAVAILBALE, String.valueOf(this.ocpEnv.isODMRunnerAvailable()));
        this.installProps.put(ISODMRUNTIMEMAVAILBALE, String.valueOf(this.ocpEnv.isODMRuntimeAvailable()));

        this.installProps.put(ISICNAVAILBALE, String.valueOf(this.ocpEnv.isNavigatorAvailable()));
        this.installProps.put(ISBAIAVAILBALE, String.valueOf(this.ocpEnv.isBAIAvailable()));
    }

    private void populateURLs() {
        // The UMS, Navigator, GraphQL, BAI and authoring prefixes are filled only for 21.0.2; for
        // later versions these routes are reached through the CPD host in the endpoint getters.
        if (cp4baVersion == CP4BAVERSION.CP4BA21_0_2) {
            if (this.ocpEnv.isUMSAvailable()) {
                this.installProps.put(UMSSSOURLPREFIX, this.ocpEnv.getUMSRoute().getURLPrefix());
            } else {
                this.installProps.put(UMSSSOURLPREFIX, "-not available-");
            }
            if (this.ocpEnv.isNavigatorAvailable()) {
                this.installProps.put(ICNURLPREFIX, this.ocpEnv.getNavigatorRoute().getURLPrefix());
            } else {
                this.installProps.put(ICNURLPREFIX, "-not available-");
            }
            if (this.ocpEnv.isGraphQLAvailable()) {
                this.installProps.put(GRAPHQLURLPREFIX, this.ocpEnv.getGraphQLRoute().getURLPrefix());
            } else {
                this.installProps.put(GRAPHQLURLPREFIX, "-not available-");
            }
            if (this.ocpEnv.isBAIAvailable()) {
                this.installProps.put(BAIBPCURLPREFIX, this.ocpEnv.getBAIBPCRoute().getURLPrefix());
            } else {
                this.installProps.put(BAIBPCURLPREFIX, "-not available-");
            }
            if (this.ocpEnv.isWorkflowAuthoringAvailable()) {
                this.installProps.put(BAWAUTHURLPREFIX, this.ocpEnv.getBAWAuthoringRoute().getURLPrefix());
            } else {
                this.installProps.put(BAWAUTHURLPREFIX, "-not available-");
            }
        }

        // In a SaaS environment the base URL, identity and CPD prefixes are not taken from the
        // cluster, so they have to be present in the property files.
        if (!this.isSaaSEnv) {
            this.installProps.put(OCPBASEURL, this.ocpEnv.getCPDRoute().getBaseURL());
            this.installProps.put(IAMIDENTITYURL, this.ocpEnv.getCPConsoleRoute().getURLPrefix());
            this.installProps.put(CPDURLPREFIX, this.ocpEnv.getCPDRoute().getURLPrefix());
        }

        if (this.ocpEnv.isOPSAvailable()) {
            this.installProps.put(OPSURLPREFIX, this.ocpEnv.getOPSRoute().getURLPrefix());
        } else {
            this.installProps.put(OPSURLPREFIX, "-not available-");
        }
        // Both CPE prefixes are set or both become '-not available-', so the stateful and
        // stateless getters always find a value after this step.
        if (this.ocpEnv.isCPEAvailable()) {
            this.installProps.put(CPESTATEFULURLPREFIX, this.ocpEnv.getCPEStatefulRoute().getURLPrefix());
            this.installProps.put(CPESTATELESSURLPREFIX, this.ocpEnv.getCPEStatelessRoute().getURLPrefix());
        } else {
            this.installProps.put(CPESTATEFULURLPREFIX, "-not available-");
            this.installProps.put(CPESTATELESSURLPREFIX, "-not available-");
        }

        if (this.ocpEnv.isElasticSearchAvailable()) {
            this.installProps.put(ESURLPREFIX, this.ocpEnv.getESRoute().getURLPrefix());
        } else {
            this.installProps.put(ESURLPREFIX, "-not available-");
        }
    }

    /**
     * Copies credentials and group names from the environment; any value the environment supplies
     * replaces the one from properties or the command line.
     */
    private void populateUserInfo() {
        this.zenAdminUserName = this.ocpEnv.getIdPAdminUser();
        this.zenAdminPwd = this.ocpEnv.getIdPAdminPwd();

        if (this.ocpEnv.isElasticSearchAvailable()) {
            this.installProps.put(ESADMINUSERNAME, this.ocpEnv.getESUser());
            this.esAdminPwd = this.ocpEnv.getESPwd();
        } else {
            this.installProps.put(ESADMINUSERNAME, "-not available-");
            // The ES password becomes the literal '-not available-', which is what the
            // RetrievalConfig receives when ES is missing.
            this.esAdminPwd = "-not available-";
        }

        // Check if gitea credentials are available in system
        if (this.ocpEnv.isGiteaAvailable() && (this.ocpEnv.getGiteaRoute() != null)) {
            this.installProps.put(GITEAURLPREFIX, this.ocpEnv.getGiteaRoute().getURLPrefix());
            this.localGiteaRepoUser = this.ocpEnv.getGiteaUser();
            this.localGiteaRepoPwd = this.ocpEnv.getGiteaPwd();
            this.localGiteaRepoAPIKey = this.ocpEnv.getGiteaToken();
        }

        if (this.ocpEnv.getCP4AAdminUser() != null) {
            this.installProps.put(CP4BAADMINUSERNAME, this.ocpEnv.getCP4AAdminUser());
        }

        // Use admin password and groups from the environment when they are available
        if (this.ocpEnv.getCP4AAdminPwd() != null) {
            this.cp4baAdminPwd = this.ocpEnv.getCP4AAdminPwd();
        }
		// The admin group and general users group are written only as a pair; if either is missing
		// both properties keep their earlier values.
		if ((this.ocpEnv.getCP4AAdminsGroup() != null) && (this.ocpEnv.getCP4AGeneralsUserGroup() != null)) {
            this.installProps.put(CP4BAADMINGROUP, this.ocpEnv.getCP4AAdminsGroup());
            this.installProps.put(CP4BAGENERALUSERSGROUP, this.ocpEnv.getCP4AGeneralsUserGroup());
		}
    }

    @Override
    public RetrievalConfig getRetrievalConfig() {
        // Built once from the current properties and credentials; later calls return the same
        // object even if installProps changes afterwards.
        if (this.rConfig == null) {
            String disableSSLCHeck = this.installProps.getProperty(DISABLESSLCHECK);
            String statefulBASReqStr = this.installProps.getProperty(STATEFULBASREQ);
            this.rConfig = RetrievalConfig.getConfigForDeploymentAutomation(log, getGEO(), getCP4BAVersion(), getCP4BAVersionWithFP(), (disableSSLCHeck != null ? Boolean.valueOf(disableSSLCHeck) : false), (statefulBASReqStr != null ? Boolean.valueOf(statefulBASReqStr) : false), this.installProps.getProperty(CUSTOMOPTIONS), 
            		this.installProps.getProperty(OCPBASEURL), this.installProps.getProperty(IAMIDENTITYURL), this.installProps.getProperty(CPDURLPREFIX), this.installProps.getProperty(UMSSSOURLPREFIX), this.installProps.getProperty(GRAPHQLURLPREFIX), this.installProps.getProperty(ESURLPREFIX), this.installProps.getProperty(UMSCLIENTID), this.umsClientSecret, this.zenAdminUserName, this.zenAdminPwd, this.installProps.getProperty(CP4BAADMINUSERNAME), this.cp4baAdminPwd, this.installProps.getProperty(CP4BAADMINGROUP), this.adsRuntimeAdminUserName, this.adsRuntimeAdminPwd);

            // Use the ES credentials determined for this environment
            this.rConfig.esUserName = this.installProps.getProperty(ESADMINUSERNAME);
            // ES credentials are assigned after creation because the factory call receives no ES
            // user or password; they are the values set by populateUserInfo.
            this.rConfig.esPassword = this.esAdminPwd;
        }
        return this.rConfig;
    }

    public String getBaseInputPath() {
        return this.baseInputPath;
    }

    public String getBaseOutputPath() {
        return this.baseOutputPath;
    }

    public String getUniqueEnvironmentName() {
        return this.installProps.getProperty(UNIQUEENVIRONMENTNAME);
    }

    @Override
    public CP4BAVERSION getCP4BAVersion() {
        return this.cp4baVersion;
    }

    @Override
    public String getCP4BAVersionWithFP() {
        return this.cp4baVersionWithFixpack;
    }

    @Override
    public CSVERSION getCSVersion() {
        return this.csVersion;
    }

    @Override
    public String getCSVersionWithFP() {
        return this.csVersionWithFixpack;
    }

    @Override
    public String getResourcesBasePath() {
        // The alternative root is used as soon as its key exists; otherwise resources come from
        // the base input path.
        return (hasAlternativeRootDirectory() ? getAlternativeRootDirectory() : this.baseInputPath);
    }

    @Override
    public GEO getGEO() {
        return this.geo;
    }

    @Override
    public String getGEOAsString() {
        return getGEO().toString();
    }

    @Override
    public String getActionParam(String name) {
        // Strips the first and last character and adds the ACTION_ prefix, e.g. '$mode$' is looked
        // up as 'ACTION_mode'; names shorter than two characters make substring throw.
        String specificName = name.substring(1, name.length() - 1);
        specificName = ACTIONPARAM + specificName;
        return getParameterInternal(name, specificName);
    }

    @Override
    public String getGlobalParam(String name) {
        // Strips the surrounding delimiters, e.g. '$ocpBaseUrl$' becomes 'ocpBaseUrl', then
        // getParameterInternal checks the special names before falling back to installProps.
        String specificName = name.substring(1, name.length() - 1);
        return getParameterInternal(name, specificName);
    }

    @Override
    public Object getGlobalParamObj(String name) {
        // Names are compared case-insensitively; unknown names return null. The auto-connect entry
        // returns the stored string, not a Boolean.
        if ("LDAPInfo".equalsIgnoreCase(name)) {
            return this.ocpEnv.getLocalLDAPInfo();
        } else if (CLOUDPAKDEPLOYERINFO.equalsIgnoreCase(name)) {
            return this.ocpEnv.getEnvAdapter();
        } else if (ISADSAUTOCONNECTTOGIT.equalsIgnoreCase(name)) {
            return this.installProps.get(ISADSAUTOCONNECTTOGIT);
        } else if ("OCPEnv".equalsIgnoreCase(name)) {
        	return this.ocpEnv;
        }

        return null;
    }

    @Override
    public boolean isDevEnv() {
        return this.isDevEnv;
    }

    /**
     * The capability getters ask the environment each time, while placeholders read the flags
     * stored in installProps; both agree after an initOCP run.
     */
    public boolean isOPSAvailable() {
        return this.ocpEnv.isOPSAvailable();
    }

    public boolean isGiteaAvailable() {
        return this.ocpEnv.isGiteaAvailable();
    }

    public boolean isUMSAvailable() {
        return this.ocpEnv.isUMSAvailable();
    }

    public boolean isADSAvailable() {
        return this.ocpEnv.isADSAvailable();
    }

    public boolean isADSDesignerAvailable() {
        return this.ocpEnv.isADSDesignerAvailable();
    }

    public boolean isADSRuntimeAvailable() {
        return this.ocpEnv.isADSRuntimeAvailable();
    }

    /**
     * Reads the flag stored by the second constructor rather than asking the cluster again.
     */
    public boolean isADSAutoConnectToGitConfigured() {
        return "true".equalsIgnoreCase(this.installProps.getProperty(ISADSAUTOCONNECTTOGIT));
    }

    public boolean isADPAvailable() {
        return this.ocpEnv.isADPAvailable();
    }

    public boolean isADPDesignerAvailable() {
        return this.ocpEnv.isADPDesignerAvailable();
    }

    public boolean isWorkflowAvailable() {
        return this.ocpEnv.isWorkflowAvailable();
    }

    public boolean isWorkflowAuthoringAvailable() {
        return this.ocpEnv.isWorkflowAuthoringAvailable();
    }

    public boolean isWorkflowCaseAvailable() {
        return this.ocpEnv.isWorkflowCaseAvailable();
    }

    public boolean isWorkstreamsAvailable() {
        return this.ocpEnv.isWorkstreamsAvailable();
    }

    public boolean isPFSAvailable() {
        return this.ocpEnv.isPFSAvailable();
    }

    public boolean isAppAvailable() {
        return this.ocpEnv.isAppAvailable();
    }

    public boolean isCPEAvailable() {
        return this.ocpEnv.isCPEAvailable();
    }

    public boolean isCPECSSAvailable() {
        return this.ocpEnv.isCPE_CSSAvailable();
    }

    public boolean isCPETMAvailable() {
        return this.ocpEnv.isCPE_TMAvailable();
    }

    public boolean isCMISAvailable() {
        return this.ocpEnv.isCMISAvailable();
    }

    public boolean isGraphQLAvailable() {
        return this.ocpEnv.isGraphQLAvailable();
    }

    public boolean isODMAvailable() {
        return this.ocpEnv.isODMAvailable();
    }

    public boolean isODMCenterAvailable() {
        return this.ocpEnv.isODMCenterAvailable();
    }

    public boolean isODMRunnerAvailable() {
        return this.ocpEnv.isODMRunnerAvailable();
    }

    public boolean isODMRuntimeAvailable() {
        return this.ocpEnv.isODMRuntimeAvailable();
    }

    public boolean isNavigatorAvailable() {
        return this.ocpEnv.isNavigatorAvailable();
    }

    public boolean isBAIAvailable() {
        return this.ocpEnv.isBAIAvailable();
    }

    public boolean isElasticSearchAvailable() {
        return this.ocpEnv.isElasticSearchAvailable();
    }

    /**
     * Checks special names one by one, comparing the full delimited name case-insensitively, then
     * tries the pattern-based names, and finally returns installProps.get(specificName), which is
     * null for unknown keys.
     */
    private String getParameterInternal(String name, String specificName) {
        // Names with special handling; all others are looked up in the properties
        if ((name != null) && "$collectorZipFile$".equalsIgnoreCase(name)) {
            return (this.collectorZipFileName != null ? this.collectorZipFileName : "-none-");
        }
        if ((name != null) && "$collectorZipFileNamePath$".equalsIgnoreCase(name)) {
            return (this.collectorZipFileNamePath != null ? this.collectorZipFileNamePath : "-none-");
        }

        if ((name != null) && "$GEO$".equalsIgnoreCase(name)) {
            return (this.geo != null ? this.geo.getLabel() : "");
        }
        if ((name != null) && "$cp4baVersion$".equalsIgnoreCase(name)) {
            return (this.cp4baVersion != null ? this.cp4baVersion.getLabel() : "unknown");
        }
        if ((name != null) && "$cp4baVersionShort$".equalsIgnoreCase(name)) {
            return (this.cp4baVersion != null ? this.cp4baVersion.getLabelShort() : "unknown");
        }
        // May return null when no fixpack label has been set.
        if ((name != null) && "$cp4baVersionWithFixpack$".equalsIgnoreCase(name)) {
            return this.cp4baVersionWithFixpack;
        }

        if ((name != null) && "$csVersion$".equalsIgnoreCase(name)) {
            return (this.csVersion != null ? this.csVersion.getLabel() : "");
        }
        if ((name != null) && "$csVersionWithFixpack$".equalsIgnoreCase(name)) {
            return this.csVersionWithFixpack;
        }

        if ((name != null) && "$cp4baNamespace$".equalsIgnoreCase(name)) {
            return this.cp4baNamespace;
        }
        if ((name != null) && "$cp4baClusterName$".equalsIgnoreCase(name)) {
            return this.cp4baClusterName;
        }
        if ((name != null) && "$uniqueEnvironmentName$".equalsIgnoreCase(name)) {
            return getUniqueEnvironmentName();
        }
        if ((name != null) && "$deploymentType$".equalsIgnoreCase(name)) {
            // Gives 'unknown' when neither deployment flag is true, whereas getDeploymentType
            // calls any non-Starter deployment 'Enterprise'.
            return (isStarterDeployment() ? "Starter" : (isEnterpriseDeployment() ? "Enterprise" : "unknown"));
        }
        if ((name != null) && "$isSaasEnv$".equalsIgnoreCase(name)) {
            return String.valueOf(this.isSaaSEnv);
        }
        if ((name != null) && "$isDevEnv$".equalsIgnoreCase(name)) {
            return String.valueOf(this.isDevEnv);
        }
        if ((name != null) && "$isStarterDeployment$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISSTARTERDEPLOYMENT);
        }
        if ((name != null) && "$isEnterpriseDeployment$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISENTERPRISEDEPLOYMENT);
        }
        if ((name != null) && "$isApolloDeployment$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISAPOLLODEPLOYMENT);
        }
        if ((name != null) && "$isCloudPakDeployerDeployment$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISCLOUDPAKDEPLOYERDEPLOYMENT);
        }
        if ((name != null) && "$isPakInstallerDeployment$".equalsIgnoreCase(name)) {
        	return String.valueOf(this.isPakInstallerDeployment);
        }
        if ((name != null) && "$isTechZonePreInstalled$".equalsIgnoreCase(name)) {
        	return this.installProps.getProperty(ISTECHZONEPREINSTALLED);
        }        
        if ((name != null) && "$openshiftAdminConsoleUrl$".equalsIgnoreCase(name)) {
        	return this.openshiftWebConsoleUrl;
        }
        if ((name != null) && "$openshiftAdminUser$".equalsIgnoreCase(name)) {
        	return this.openshiftAdminUser;
        }
        // Both spellings of the admin password placeholder map to the same field.
        if ((name != null) && "$openshiftAdminPassword$".equalsIgnoreCase(name)) {
        	return this.openshiftAdminPwd;
        }
        if ((name != null) && "$openshiftAdminPwd$".equalsIgnoreCase(name)) {
        	return this.openshiftAdminPwd;
        }
        
        if ((name != null) && "$isUMSAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISUMSAVAILBALE);
        }

        if ((name != null) && "$isOPSAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISOPSAVAILBALE);
        }

        if ((name != null) && "$isADSAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISADSAVAILBALE);
        }
        if ((name != null) && "$isADSDesignerAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISADSDESIGNERAVAILBALE);
        }
        if ((name != null) && "$isADSRuntimeAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISADSRUNTIMEAVAILBALE);
        }
        if ((name != null) && "$isADSAutoConnectToGit$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISADSAUTOCONNECTTOGIT);
        }

        if ((name != null) && "$isADPAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISADPAVAILBALE);
        }
        if ((name != null) && "$isADPDesignerAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISADPDESIGNERAVAILBALE);
        }

        if ((name != null) && "$isAPPsAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISAPPSAVAILBALE);
        }

        if ((name != null) && "$isWFAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISWFAVAILBALE);
        }
        if ((name != null) && "$isWFAuthoringAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISWFAUTHORINGAVAILBALE);
        }
        if ((name != null) && "$isWFCaseAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISCASEAVAILBALE);
        }
        if ((name != null) && "$isWorkstreamsAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISWORKSTREAMSAVAILBALE);
        }

        if ((name != null) && "$isCPEAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISCPEAVAILBALE);
        }
        if ((name != null) && "$isCPECMISAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISCPECMISAVAILBALE);
        }
        if ((name != null) && "$isCPEGraphQLAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISCPEGRAPHQLAVAILBALE);
        }
        if ((name != null) && "$isCPECSSAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISCPECSSAVAILBALE);
        }
        if ((name != null) && "$isCPETMAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISCPETMAVAILBALE);
        }

        if ((name != null) && "$isICNAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISICNAVAILBALE);
        }

        if ((name != null) && "$isODMAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISODMAVAILBALE);
        }
        if ((name != null) && "$isODMDecisionCenterAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISODMCENTERAVAILBALE);
        }
        if ((name != null) && "$isODMRunnerAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISODMRUNNERAVAILBALE);
        }
        if ((name != null) && "$isODMRuntimeAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISODMRUNTIMEMAVAILBALE);
        }

        if ((name != null) && "$isBAIAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISBAIAVAILBALE);
        }

        if ((name != null) && "$isPFSAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISPFSAVAILBALE);
        }
        if ((name != null) && "$isGiteaAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISGITEAAVAILABLE);
        }
        if ((name != null) && "$isLocalMailAvailable$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(ISLOCALMAILAVAILABLE);
        }
        if ((name != null) && "$isLocalLDAPAvailable$".equalsIgnoreCase(name)) {
            // Derived from the presence of local LDAP info rather than from a stored flag.
            return String.valueOf(isLocalLDAPAvailable());
        }

        if ((name != null) && "$cp4baAdminUsr$".equalsIgnoreCase(name)) {
            return getAdminUserName();
        }
        if ((name != null) && "$cp4baAdminUsrLower$".equalsIgnoreCase(name)) {
            // Lower-casing uses the default locale, while the BAW variants below use
            // Locale.ENGLISH.
            return getAdminUserName().toLowerCase();
        }
        if ((name != null) && "$cp4baAdminFullUsr$".equalsIgnoreCase(name)) {
            return getAdminUserFullName();
        }
        if ((name != null) && "$cp4baAdminPwd$".equalsIgnoreCase(name)) {
            return this.cp4baAdminPwd;
        }

        if ((name != null) && "$idPAdminUsr$".equalsIgnoreCase(name)) {
            return this.zenAdminUserName;
        }
        if ((name != null) && "$idPAdminPwd$".equalsIgnoreCase(name)) {
            return this.zenAdminPwd;
        }

        if ((name != null) && "$umsClientSecret$".equalsIgnoreCase(name)) {
            return this.umsClientSecret;
        }

        if ((name != null) && "$appEngineName$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(APPENGINENAME);
        }
        // The _LOWER variants return null when the property is absent instead of throwing.
        if ((name != null) && "$BAW_DOCS_LOWER$".equalsIgnoreCase(name)) {
            String bawDocs = this.installProps.getProperty(BAW_DOCS);
            return (bawDocs != null ? bawDocs.toLowerCase(Locale.ENGLISH) : null);
        }
        if ((name != null) && "$BAW_DOS_LOWER$".equalsIgnoreCase(name)) {
            String bawDos = this.installProps.getProperty(BAW_DOS);
            return (bawDos != null ? bawDos.toLowerCase(Locale.ENGLISH) : null);
        }
        if ((name != null) && "$BAW_TOS_LOWER$".equalsIgnoreCase(name)) {
            String bawTos = this.installProps.getProperty(BAW_TOS);
            return (bawTos != null ? bawTos.toLowerCase(Locale.ENGLISH) : null);
        }
        if ((name != null) && "$BAW_DOCS$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(BAW_DOCS);
        }
        if ((name != null) && "$BAW_DOS$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(BAW_DOS);
        }
        if ((name != null) && "$BAW_TOS$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(BAW_TOS);
        }

        // The URL placeholders call getters that throw a RuntimeException when the capability is
        // missing, so using them on such a cluster aborts the resolution.
        if ((name != null) && "$opsURL$".equalsIgnoreCase(name)) {
            return getOPSRESTEndpointUrl();
        }
        if ((name != null) && "$cpdURL$".equalsIgnoreCase(name)) {
            return getCPDRESTEndpointUrl();
        }
        if ((name != null) && "$bastudioSRVURL$".equalsIgnoreCase(name)) {
            return getBAStudioServiceURL();
        }

        if ((name != null) && "$cpdURLWithoutProtocol$".equalsIgnoreCase(name)) {
            return getCPDRESTEndpointUrlWithoutProtocol();
        }

        if ((name != null) && "$cpe-URL$".equalsIgnoreCase(name)) {
            return getCPERESTEndpointUrl();
        }
        if ((name != null) && "$cpe-SRVURL$".equalsIgnoreCase(name)) {
            return getCPESrv();
        }
        if ((name != null) && "$cpe-stfulURL$".equalsIgnoreCase(name)) {
            return getCPEStfulRESTEndpointUrl();
        }
        if ((name != null) && "$cpe-stfulSRVURL$".equalsIgnoreCase(name)) {
            return getCPEStfulSrv();
        }
        if ((name != null) && "$cpe-stlessURL$".equalsIgnoreCase(name)) {
            return getCPEStlessRESTEndpointUrl();
        }
        if ((name != null) && "$cpe-stlessSRVURL$".equalsIgnoreCase(name)) {
            return getCPEStlessSrv();
        }

        if ((name != null) && "$icnURL$".equalsIgnoreCase(name)) {
            return getICNRESTEndpointUrl();
        }

        if ((name != null) && "$basURL$".equalsIgnoreCase(name)) {
            return getBASRESTEndpointUrl();
        }

        if ((name != null) && "$bawAuthURL$".equalsIgnoreCase(name)) {
            return getBAWAuthoringRESTEndpointUrl();
        }
        if ((name != null) && "$bawAuthHost$".equalsIgnoreCase(name)) {
            return getBAWRESTHost();
        }
        if ((name != null) && "$esURL$".equalsIgnoreCase(name)) {
            return getESRESTEndpointUrl();
        }
        if ((name != null) && "$baiBPCURL$".equalsIgnoreCase(name)) {
            return getBAIBPCRESTEndpointUrl();
        }
        if ((name != null) && "$giteaURL$".equalsIgnoreCase(name)) {
            return getGiteaRESTEndpointUrl();
        }
        if ((name != null) && "$localSmtpServerNamespace$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(LOCALMAILSERVERNAMESPACE);
        }
        if ((name != null) && "$localSmtpServerSelectorKey$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(LOCALMAILSERVERSELECTORKEY);
        }
        if ((name != null) && "$localSmtpServerSelectorValue$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(LOCALMAILSERVERSELECTORLABEL);
        }
        if ((name != null) && "$localSmtpServerConfigMapName$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(LOCALMAILSERVERCONFIGMAPNAME);
        }
        if ((name != null) && "$localSmtpHost$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(LOCALMAILSERVERHOST);
        }
        if ((name != null) && "$localSmtpPort$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(LOCALMAILSERVERPORT);
        }
        if ((name != null) && "$localMailClientNamespace$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(LOCALMAILCLIENTNAMESPACE);
        }
        if ((name != null) && "$localMailDomain$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(LOCALMAILSERVERDOMAIN);
        }
        if ((name != null) && "$localMailDomainNoAtSign$".equalsIgnoreCase(name)) {
            return this.installProps.getProperty(LOCALMAILSERVERDOMAINNOATSIGN);
        }
        if ((name != null) && "$localMailClientURL$".equalsIgnoreCase(name)) {
            return getLocalMailClientEndpointUrl();
        }

        if ((name != null) && "$cp4baAdminGroupShort$".equalsIgnoreCase(name)) {
            return getCP4BAdminsGroupShort();
        }
        if ((name != null) && "$generalUsersGroupFull$".equalsIgnoreCase(name)) {
            return getGeneralUsersGroupFull();
        }
        if ((name != null) && "$generalUsersGroupShort$".equalsIgnoreCase(name)) {
            return getGeneralUsersGroupShort();
        }
        if ((name != null) && "$threadName$".equalsIgnoreCase(name)) {
            return Thread.currentThread().getName();
        }

        // The create name wins when both create text and name are set; the delete name is used
        // only otherwise, and null is returned when neither is configured.
        if ((name != null) && "$ConfigMapName$".equalsIgnoreCase(name)) {
            if (hasCompletionSuccessConfigMapCreateNameAndMsg()) {
                return getCompletionSuccessCreateConfigMapName();
            } else if (hasCompletionSuccessConfigMapDeleteName()) {
                return getCompletionSuccessDeleteConfigMapName();
            }
            return null;
        }

        if (name != null) {
            if (name.startsWith(STARTERUSERSTART)) {
                Matcher matcher = STARTERUSERPATTERN.matcher(name);
                // A count is required: '$starterUser$' matches with an empty group, and
                // Integer.parseInt of an empty string throws NumberFormatException.
                if ((matcher.find()) && (matcher.groupCount() > 0)) {
                    return getPatternUsers(false, Integer.parseInt(matcher.group(1)));
                }
            }
            if (name.startsWith(STARTERUSERUIDSTART)) {
                Matcher matcher = STARTERUSERUIDPATTERN.matcher(name);
                if ((matcher.find()) && (matcher.groupCount() > 0)) {
                    return getPatternUsers(true, Integer.parseInt(matcher.group(1)));
                }
            }
            // On Windows the part before '|' is returned, elsewhere the part after it, or an empty
            // string when there is none; e.g. '$isWindows(dir|ls)$' gives 'ls' off Windows.
            if (name.startsWith(ISWINDOWSSTART)) {
                Matcher matcher = ISWINDOWSPATTERN.matcher(name);
                if ((matcher.find()) && (matcher.groupCount() > 0)) {
                    String value = matcher.group(1);
                    String[] values = value.split("\\|");
                    if (Util.ISONWINDOWS) {
                        return values[0];
                    }
                    return (values.length > 1 ? values[1] : "");
                } else {
                    // A bare '$isWindows$' has no parenthesised part, so the platform flag itself
                    // is returned as 'true' or 'false'.
                    return String.valueOf(Util.ISONWINDOWS);
                }
            }
            if (name.startsWith(ISDATEFORMATSTART)) {
                Matcher matcher = ISDATEFORMATPATTERN.matcher(name);
                if ((matcher.find()) && (matcher.groupCount() > 0)) {
                    String format = matcher.group(1);
                    // A new formatter per lookup with Locale.ENGLISH, so month and day names are
                    // English whatever the default locale; an invalid pattern makes
                    // SimpleDateFormat throw IllegalArgumentException.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
                    return simpleDateFormat.format(new Date());
                }
            }
        }

        // Fallback for every other name: the stripped name, with the ACTION_ prefix for action
        // parameters, is read straight from installProps.
        return (String) this.installProps.get(specificName);
    }

    /**
     * Builds a sorted map of derived values first and then copies every string property over it,
     * so a raw property with the same key replaces the derived entry.
     */
    @Override
    public Map<String, Object> getConfigurationMap() {
        Map<String, Object> result = new TreeMap<String, Object>();

        if (this.collectorZipFileName != null) {
            result.put("collectorZipFile", this.collectorZipFileName);
        }
        if (this.geo != null) {
            result.put("GEO", this.geo.getLabel());
        }
        if (this.cp4baVersion != null) {
            result.put("cp4baVersion", this.cp4baVersion.getLabel());
        }
        if (this.cp4baVersionWithFixpack != null) {
            result.put("cp4baVersionWithFixpack", this.cp4baVersionWithFixpack);
        }

        if (this.csVersion != null) {
            result.put("csVersion", this.csVersion.getLabel());
        }
        if (this.csVersionWithFixpack != null) {
            result.put("csVersionWithFixpack", this.csVersionWithFixpack);
        }

        if (this.cp4baNamespace != null) {
            result.put("cp4baNamespace", this.cp4baNamespace);
        }
        if (getUniqueEnvironmentName() != null) {
            result.put("uniqueEnvironmentName", getUniqueEnvironmentName());
        }

        // Computed like the $deploymentType$ placeholder, so 'unknown' appears when neither
        // deployment flag is true.
        result.put("deploymentType", (isStarterDeployment() ? "Starter" : (isEnterpriseDeployment() ? "Enterprise" : "unknown")));

        if (getAdminUserName() != null) {
            result.put("cp4baAdminUsr", getAdminUserName());
        }
        if (getAdminUserFullName() != null) {
            result.put("cp4baAdminFullUsr", getAdminUserFullName());
        }
        if (this.zenAdminUserName != null) {
            result.put("idPAdminUsr", this.zenAdminUserName);
        }

        // Each URL getter that throws on a missing capability is guarded by its availability
        // check, so building the map does not fail on a partial cluster.
        if (isOPSAvailable()) {
            result.put("opsURL", getOPSRESTEndpointUrl());
        }

        if (getCPDRESTEndpointUrl() != null) {
            result.put("cpdURL", getCPDRESTEndpointUrl());
        }

        if (isCPEAvailable()) {
            result.put("cpe-stfulURL", getCPEStfulRESTEndpointUrl());
            result.put("cpe-stlessURL", getCPEStlessRESTEndpointUrl());
        }

        if (isNavigatorAvailable()) {
            result.put("icnURL", getICNRESTEndpointUrl());
        }

        if (getBASRESTEndpointUrl() != null) {
            result.put("basURL", getBASRESTEndpointUrl());
        }

        if (isWorkflowAuthoringAvailable()) {
            result.put("bawAuthURL", getBAWAuthoringRESTEndpointUrl());
        }
        if (isWorkflowAuthoringAvailable()) {
            result.put("bawAuthHost", getBAWRESTHost());
        }

        if (isElasticSearchAvailable()) {
            result.put("esURL", getESRESTEndpointUrl());
        }

        if (isBAIAvailable()) {
            result.put("baiBPCURL", getBAIBPCRESTEndpointUrl());
        }

        if (isGiteaAvailable()) {
            result.put("giteaURL", getGiteaRESTEndpointUrl());
        }
        
        if (isLocalMailAvailable()) {
            result.put("mailClientURL", getLocalMailClientEndpointUrl());
        }
        
        // Add general users group to static attributes
        if (isStarterDeployment() || isCloudPakDeployerDeployment()) {
            result.put("generalUsersGroupFull", getGeneralUsersGroupFull());
        }
        if (isStarterDeployment() || isCloudPakDeployerDeployment()) {
            result.put("generalUsersGroupShort", getGeneralUsersGroupShort());
        }
        if (this.zenAdminUserName != null) {
            result.put("idPAdminUsr", this.zenAdminUserName);
        }

        // For all raw properties, escape line breaks
        Iterator<Map.Entry<Object, Object>> iter = this.installProps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object, Object> entry = iter.next();
            if ((entry.getKey() instanceof String) && (entry.getValue() instanceof String)) {
                // replaceAll turns each line break into the two characters backslash and n, so 'a'
                // + newline + 'b' becomes 'a\nb' written out literally.
                result.put((String) entry.getKey(), ((String) entry.getValue()).replaceAll("\n", "\\\\n"));
            }
        }

        return result;
    }

    // Used for STARTERUSERPATTERN
    private String getPatternUsers(boolean uid, int num) {
        // Starter lists the first num users, Cloud Pak Deployer lists them unmerged, and both then
        // append the users added through generated LDIF patterns; other deployments get a fixed
        // message.
        if (isStarterDeployment()) {
            return getStarterPatternUsers(uid, num, false) + getAddedGeneratedPatternUsers(uid, false);
        } else if (isCloudPakDeployerDeployment()) {
            String cpdUsers = getPakDeployerPatternUsers(false, null, null, null, uid, num, false);
            return (cpdUsers != null ? cpdUsers : "") + getAddedGeneratedPatternUsers(uid, false);
        } else {
            return "-Users are only available in a Starter deployment or Pak Deployer deployment-";
        }
    }

    // Additional users may have been added using ldif file generation
    private String getAddedGeneratedPatternUsers(boolean uid, boolean suppressNotFoundMsg) {
        // Each added-user pattern is appended with mergeOnSamePassword true; without local LDAP
        // info the result is an empty string, so nothing is appended.
        LDIFManager ldif = this.ocpEnv.getLocalLDAPInfo();
        if (ldif != null) {
            StringBuilder sb = new StringBuilder();

            LDIFManager.AddedUsers addedUsers = ldif.getAddedUsers();
            Iterator<LDIFManager.UserPattern> userPatternIter = addedUsers.getIterator();
            while (userPatternIter.hasNext()) {
                LDIFManager.UserPattern userPattern = userPatternIter.next();
                List<LDIFEntry> entities = addedUsers.getList(userPattern);

                formatAddedUsers(sb, userPattern, entities, true, uid, suppressNotFoundMsg); // mergeOnSamePassword
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Joins the first num LDAP users as "User 'x', Pwd 'y'" entries separated by '; '; uid true
     * shows the DN, otherwise the SN.
     */
    private String getStarterPatternUsers(boolean uid, int num, boolean suppressNotFoundMsg) {
        LDIFManager ldif = this.ocpEnv.getLocalLDAPInfo();
        if (ldif != null) {
            StringBuilder sb = new StringBuilder();

            List<LDIFEntry> entities = ldif.getFirstXUsers(num);
            int size = entities.size();

            for (int i = 0; i < size; i++) {
                LDIFEntry user = entities.get(i);
                sb.append("User '").append(uid ? user.getDN() : user.getSN()).append("', Pwd '").append(user.getUserPwd()).append("'");
                if (i < (size - 1)) {
                    sb.append("; ");
                }
            }
            return sb.toString();
        }
        // Without LDAP info a fixed message is returned unless suppressNotFoundMsg is set, in
        // which case the result is null.
        if (!suppressNotFoundMsg) {
            return "-Users could not be determined-";
        }
        return null;
    }

    private void formatAddedUsers(StringBuilder sb, LDIFManager.UserPattern pattern, List<LDIFEntry> entities, boolean mergeOnSamePassword, boolean uid, boolean suppressNotFoundMsg) {
        // The header shows the pattern with its numbering replaced by X: a formatter '%02d' turns
        // 0 into '00', which becomes 'XX', so base name 'usr' gives ' / usrXX users: '.
        sb.append(" / ").append(pattern.userBaseName).append(String.format(pattern.userNumberingFormatter, 0).replace("0", "X")).append(" users: ");
        int size = entities.size();
        // An empty list leaves only the header, plus a not-found message unless
        // suppressNotFoundMsg is set.
        if (size == 0) {
            if (!suppressNotFoundMsg) {
                sb.append("-Users could not be determined-");
            }
            return;
        }

        String userPwd = null;
        boolean identicalPwd = true;
        // Scans until two passwords differ; one differing password is enough to fall back to
        // listing every user.
        if (mergeOnSamePassword) {
            for (int i = 0; i < size; i++) {
                LDIFEntry user = entities.get(i);

                if (userPwd == null) {
                    userPwd = user.getUserPwd();
                } else if (!userPwd.equals(user.getUserPwd())) {
                    identicalPwd = false;
                    break;
                }
            }
        }

        if ((!identicalPwd) || (!mergeOnSamePassword)) {
            for (int i = 0; i < size; i++) {
                LDIFEntry user = entities.get(i);
                sb.append("User '").append(uid ? user.getDN() : user.getSN()).append("', Pwd '").append(user.getUserPwd()).append("'");
                if (i < (size - 1)) {
                    sb.append("; ");
                }
            }
        } else {
            // With a shared password the list collapses into a range, e.g. twenty users with the
            // same password give "Users 'usr01-usr20', Pwd 'p'".
            LDIFEntry startUser = entities.get(0);
            LDIFEntry lastUser = entities.get(size - 1);
            sb.append("Users '").append(uid ? startUser.getDN() : startUser.getSN()).append("-").append(uid ? lastUser.getDN() : lastUser.getSN()).append("', Pwd '").append(startUser.getUserPwd()).append("'");
        }
    }

    /**
     * Called from getPatternUsers with mergeOnSamePassword false and no pattern arguments, so
     * there it lists the first num users one by one; an empty list gives null, which the caller
     * turns into an empty string.
     */
    private String getPakDeployerPatternUsers(boolean mergeOnSamePassword, String userBaseAttr, String userBase, String userNumberingFormatter, boolean uid, int num, boolean suppressNotFoundMsg) {
        LDIFManager ldif = this.ocpEnv.getLocalLDAPInfo();
        if (ldif != null) {
            // The pattern-based lookup is used only when all three pattern arguments are non-null;
            // otherwise the first num users are taken.
            List<LDIFEntry> entities = (((userBaseAttr != null) && (userBase != null) && (userNumberingFormatter != null)) ? ldif.getFirstXUsers(userBaseAttr, userBase, userNumberingFormatter, num) : ldif.getFirstXUsers(num));
            int size = entities.size();

            if (size == 0) {
                return null;
            }

            // Determine if all users have the same password in order to merge e.g. 20 users to a single phrase
            String userPwd = null; // First user
            boolean identicalPwd = true;
            for (int i = 0; i < size; i++) {
                LDIFEntry user = entities.get(i);

                if (userPwd == null) {
                    userPwd = user.getUserPwd();
                } else if (!userPwd.equals(user.getUserPwd())) {
                    identicalPwd = false;
                    break;
                }
            }

            StringBuilder sb = new StringBuilder();
            if ((!identicalPwd) || (!mergeOnSamePassword)) {
                for (int i = 0; i < size; i++) {
                    LDIFEntry user = entities.get(i);
                    sb.append("User '").append(uid ? user.getDN() : user.getSN()).append("', Pwd '").append(user.getUserPwd()).append("'");
                    if (i < (size - 1)) {
                        sb.append("; ");
                    }
                }
            } else {
                LDIFEntry startUser = entities.get(0);
                LDIFEntry lastUser = entities.get(size - 1);

                sb.append("Users '").append(uid ? startUser.getDN() : startUser.getSN()).append("-").append(uid ? lastUser.getDN() : lastUser.getSN()).append("', Pwd '").append(startUser.getUserPwd()).append("'");
            }
            return sb.toString();
        } else {
            if (!suppressNotFoundMsg) {
                return "-Users could not be determined-";
            }
            return null;
        }
    }

    /**
     * Starter deployments look the group up in the local LDAP data, Cloud Pak Deployer deployments
     * read the generalUsersGroupName property, and other deployments get a fixed message.
     */
    private String getGeneralUsersGroupFull() {
        if (isStarterDeployment()) {
            return getStarterPatternGeneralUsersGroupFull();
        } else if (isCloudPakDeployerDeployment()) {
            return getPakDeployerGeneralUsersGroupFull();
        } else {
            return "-General users group is only available in a Starter deployment or Cloud Pak Deployer deployments -";
        }
    }

    private String getStarterPatternGeneralUsersGroupFull() {
        LDIFManager ldif = this.ocpEnv.getLocalLDAPInfo();
        if (ldif != null) {
            // Looks up one fixed group DN; if the LDAP data has no such group a not-found message
            // is returned instead of null.
            LDIFEntry generalusersGroup = ldif.getGroupByDN("cn=GeneralUsers,dc=example,dc=org");
            if (generalusersGroup == null) {
                return "-General users group could not be determined-";
            }
            return generalusersGroup.getDN();
        } else {
            return "-General users group could not be determined-";
        }
    }
    
    private String getPakDeployerGeneralUsersGroupFull() {
		// The value is the one populateUserInfo copied from the environment together with the
		// admin group.
		String generalUsersGroup = (String) this.installProps.get(CP4BAGENERALUSERSGROUP);
		if (generalUsersGroup != null) {
			return generalUsersGroup;
		} else {
			return "-General users group could not be determined-";
		}        
    }

    private String getGeneralUsersGroupShort() {
        if (isStarterDeployment()) {
            return getStarterPatternGeneralUsersGroupShort();
        } else if (isCloudPakDeployerDeployment()) {
            return getPakDeployerGeneralUsersGroupShort();
        } else {
            return "-General users group is only available in a Starter deployment or Cloud Pak Deployer deployments -";
        }
    }

    /**
     * Takes the text between index 3 and the first comma, so 'cn=GeneralUsers,dc=example,dc=org'
     * gives 'GeneralUsers'; this expects the value to start with 'cn='. Messages without 'cn=' or
     * a comma are returned unchanged.
     */
    private String getStarterPatternGeneralUsersGroupShort() {
        String generalusersGroup = getStarterPatternGeneralUsersGroupFull();

        int commaIndex = generalusersGroup.indexOf(",");
        if ((generalusersGroup.indexOf("cn=") != -1) && (commaIndex != -1)) {
            return generalusersGroup.substring(3, commaIndex);
        } else {
            return generalusersGroup;
        }
    }

    private String getPakDeployerGeneralUsersGroupShort() {
        String generalusersGroup = getPakDeployerGeneralUsersGroupFull();

        int commaIndex = generalusersGroup.indexOf(",");
        if ((generalusersGroup.indexOf("cn=") != -1) && (commaIndex != -1)) {
            return generalusersGroup.substring(3, commaIndex);
        } else {
            return generalusersGroup;
        }
    }

    /**
     * Same cut as the group short names, applied to the admin group property, which must be set
     * because indexOf is called on it directly.
     */
    private String getCP4BAdminsGroupShort() {
        String cp4baAdminsGroup = this.installProps.getProperty(CP4BAADMINGROUP);

        int commaIndex = cp4baAdminsGroup.indexOf(",");
        if ((cp4baAdminsGroup.indexOf("cn=") != -1) && (commaIndex != -1)) {
            return cp4baAdminsGroup.substring(3, commaIndex);
        } else {
            return cp4baAdminsGroup;
        }
    }

    @Override
    public boolean isStarterDeployment() {
        return "true".equalsIgnoreCase(this.installProps.getProperty(ISSTARTERDEPLOYMENT));
    }

    @Override
    public boolean isEnterpriseDeployment() {
        return "true".equalsIgnoreCase(this.installProps.getProperty(ISENTERPRISEDEPLOYMENT));
    }

    /**
     * True for either an Apollo deployment or a Cloud Pak Deployer deployment.
     */
    @Override
    public boolean isPakDeployerDeployment() {
        if (isApolloDeployment() || isCloudPakDeployerDeployment()) {
            return true;
        } else {
            return false;
        }
    }

    // Return "Starter" or "Enterprise"
    public String getDeploymentType() {
        // Unlike the $deploymentType$ placeholder, anything that is not Starter is reported as
        // 'Enterprise'.
        return ((isStarterDeployment()) ? "Starter" : "Enterprise");
    }
    
    public boolean isApolloDeployment() {
        return "true".equalsIgnoreCase(this.installProps.getProperty(ISAPOLLODEPLOYMENT));
    }

    public boolean isCloudPakDeployerDeployment() {
        return "true".equalsIgnoreCase(this.installProps.getProperty(ISCLOUDPAKDEPLOYERDEPLOYMENT));
    }

    public boolean isTechZonePreInstalled() {
        return "true".equalsIgnoreCase(this.installProps.getProperty(ISTECHZONEPREINSTALLED));

    }

    @Override
    public CP4BACluster getCP4BACluster() {
        return this.ocpEnv.getCP4BACluster();
    }

    @Override
    public void updateCP4BACluster() {
        // Hands the environment's own cluster object back to it for updating.
        this.ocpEnv.updateCP4BACluster(getCP4BACluster());
    }

    /**
     * Extracts the short name from the DN in cp4baAdminUserName: "cn=admin,dc=example,dc=org"
     * gives "admin", and "uid=jdoe,ou=people" gives "jdoe". If both "cn=" and "uid=" occur, the
     * one that comes first wins. The name ends at the first comma after it, so a value without
     * such a comma makes substring throw. A missing or unqualified value throws
     * IllegalArgumentException.
     */
    private String getAdminUserName() {
        String cp4baAdminUserName = this.installProps.getProperty(CP4BAADMINUSERNAME);

        int cnIndex = (cp4baAdminUserName != null ? cp4baAdminUserName.indexOf("cn=") : -1);
        int uidIndex = (cp4baAdminUserName != null ? cp4baAdminUserName.indexOf("uid=") : -1);
        if ((cnIndex == -1) && (uidIndex == -1)) {
            throw new IllegalArgumentException("Property '" + CP4BAADMINUSERNAME + "' needs to be fully qualified cn=<name>,dc=<org>,... or uid=<name>,... but is '" + cp4baAdminUserName + "'");
        }
        int startIndex = (((cnIndex != -1) && ((uidIndex == -1) || (cnIndex < uidIndex))) ? cnIndex + 3 : uidIndex + 4);
        return cp4baAdminUserName.substring(startIndex, cp4baAdminUserName.indexOf(',', startIndex));
    }

    /**
     * The property must be present; once it contains 'cn=' or 'uid=' anywhere it is returned
     * unchanged as the full DN.
     */
    private String getAdminUserFullName() {
        String cp4baAdminUserName = this.installProps.getProperty(CP4BAADMINUSERNAME);

        if ((cp4baAdminUserName.indexOf("cn=") == -1) && (cp4baAdminUserName.indexOf("uid=") == -1)) {
            throw new IllegalArgumentException("Property '" + CP4BAADMINUSERNAME + "' needs to be fully qualified cn=<name>,dc=<org>,... or uid=<name>,... ");
        }
        return cp4baAdminUserName;
    }

    // Parameterized
    @Override
    public String getCPDRESTEndpointUrl() {
        return "https://" + this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
    }

    // Special case
    public String getCPDRESTEndpointUrlWithoutProtocol() {
        return this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
    }

    @Override
    public String getCPEUrlPrefix() {
        // The prefix follows cpeRouteStyle, which the first initOCP decided.
        if (this.isStateFullCPERoute) {
            return getCPEStfulUrlPrefix();
        } else {
            return getCPEStlessUrlPrefix();
        }
    }

    @Override
    public String getCPERESTEndpointUrl() {
        if (this.isStateFullCPERoute) {
            return getCPEStfulRESTEndpointUrl();
        } else {
            return getCPEStlessRESTEndpointUrl();
        }
    }

    @Override
    public String getCPEStfulUrlPrefix() {
        return this.installProps.getProperty(CPESTATEFULURLPREFIX);
    }

    @Override
    public String getCPEStlessUrlPrefix() {
        return this.installProps.getProperty(CPESTATELESSURLPREFIX);
    }

    @Override
    public String getCPEStfulRESTEndpointUrl() {
        return "https://" + this.installProps.getProperty(CPESTATEFULURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
    }

    @Override
    public String getCPEStlessRESTEndpointUrl() {
        return "https://" + this.installProps.getProperty(CPESTATELESSURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
    }

    public String getCPESrv() {
        if (this.isStateFullCPERoute) {
            return getCPEStfulSrv();
        } else {
            return getCPEStlessSrv();
        }
    }

    // Internal service URL of the stateful CPE service
    public String getCPEStfulSrv() {
        Service cpeStfulSrv = this.ocpEnv.getCPEStatefulService();
        if (cpeStfulSrv != null) {
            return "https://" + cpeStfulSrv.getInternalHostName() + ":" + cpeStfulSrv.getPortByName("https");
        }
        return null;
    }

    // Internal service URL of the stateless CPE service
    public String getCPEStlessSrv() {
        Service cpeStlessSrv = this.ocpEnv.getCPEStatelessService();
        if (cpeStlessSrv != null) {
            return "https://" + cpeStlessSrv.getInternalHostName() + ":" + cpeStlessSrv.getPortByName("https");
        }
        return null;
    }

    // Internal service URL of BAStudio, falling back to the configured property
    public String getBAStudioServiceURL() {
        Service bastudioSrv = this.ocpEnv.getBAStudioService();
        if (bastudioSrv != null) {
            return "https://" + bastudioSrv.getInternalHostName() + ":" + bastudioSrv.getPortByName("https");
        }
        // Without a BAStudio service the value of the bastudioSRVURL property is returned, which
        // may be null.
        return (String) this.installProps.get("bastudioSRVURL");
    }

    @Override
    public String getOPSRESTEndpointUrl() {
        if (this.ocpEnv.isOPSAvailable()) {
            return "http://" + this.installProps.getProperty(OPSURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        } else {
            throw new RuntimeException("Open Prediction Service (OPS) capability is not available in this cluster");
        }
    }

    @Override
    public String getADSDesignerRESTEndpointUrl() {
        // The ADS and ADP designers are reached through the CPD host, but each getter throws when
        // its designer is not available.
        if (this.ocpEnv.isADSDesignerAvailable()) {
            return "https://" + this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        } else {
            throw new RuntimeException("ADS Designer capability is not available in this cluster");
        }
    }

    @Override
    public String getADPDesignerRESTEndpointUrl() {
        if (this.ocpEnv.isADPDesignerAvailable()) {
            return "https://" + this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        } else {
            throw new RuntimeException("ADP Designer capability is not available in this cluster");
        }
    }

    @Override
    public String getBAWAuthoringRESTEndpointUrl() {
        if (this.ocpEnv.isWorkflowAuthoringAvailable()) {
            // Starter deployments and 22.0.2 or newer use the '/bas' path, all others '/bawaut';
            // both sit on the CPD host.
            if (isStarterDeployment() || this.cp4baVersion.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_2)) {
                // For Starter deployments and 22.0.2 or newer deployments, Workflow Authoring capability is using BAStudio service
                return "https://" + this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL) + "/bas";
            } else {
                return "https://" + this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL) + "/bawaut";
            }
        } else {
            throw new RuntimeException("Workflow Authoring capability is not available in this cluster");
        }
    }

    /**
     * Returns the CPD host without a scheme, e.g. 'cpd-ns.apps.example.com'.
     */
    public String getBAWRESTHost() {   
        if (isStarterDeployment()) {
            return this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        } else {
            return this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        }
    }

    @Override
    public String getBASRESTEndpointUrl() {
        return "https://" + this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
    }

    @Override
    public String getAPPEngineRESTEndpointUrl() {
        return "https://" + this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
    }

    @Override
    public String getICNRESTEndpointUrl() {
        if (this.ocpEnv.isNavigatorAvailable()) {
            // From 21.0.3 Navigator sits under '/icn' on the CPD host; older versions use the
            // Navigator route prefix filled by populateURLs for 21.0.2.
            if (this.cp4baVersion.isCP4BA2103OrNewer()) {
                // For 21.0.3 or newer, Navigator capability is using CPD endpoint
                return "https://" + this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL) + "/icn";
            }
            return "https://" + this.installProps.getProperty(ICNURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        } else {
            throw new RuntimeException("Navigator capability is not available in this cluster");
        }
    }

    @Override
    public String getESRESTEndpointUrl() {
        if (this.ocpEnv.isElasticSearchAvailable()) {
            return "https://" + this.installProps.getProperty(ESURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        } else {
            throw new RuntimeException("Elastic Search capability is not available in this cluster");
        }
    }

    @Override
    public String getBAIBPCRESTEndpointUrl() {
        if (this.ocpEnv.isBAIAvailable()) {
            // From 21.0.3 BPC sits under '/bai-bpc' on the CPD host; older versions use the BAI
            // BPC route prefix.
            if (this.cp4baVersion.isCP4BA2103OrNewer()) {
                // For 21.0.3 or newer, BPC capability is using CPD endpoint
                return "https://" + this.installProps.getProperty(CPDURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL) + "/bai-bpc";
            }
            return "https://" + this.installProps.getProperty(BAIBPCURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        } else {
            throw new RuntimeException("BAI capability is not available in this cluster");
        }
    }

    @Override
    public String getGiteaRESTEndpointUrl() {
        if (this.ocpEnv.isGiteaAvailable()) {
            return "https://" + this.installProps.getProperty(GITEAURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        } else {
            throw new RuntimeException("Local gitea capability is not available in this cluster");
        }
    }
    
    @Override
    public boolean isLocalGiteaAvailable() {
        // Reads the stored flag, while the Gitea credential getters below ask the environment and
        // throw when Gitea is missing.
        return "true".equalsIgnoreCase(this.installProps.getProperty(ISGITEAAVAILABLE));
    }

    @Override
    public String getLocalGiteaRepoUser() {
        if (this.ocpEnv.isGiteaAvailable()) {
            return this.localGiteaRepoUser;
        } else {
            throw new RuntimeException("Local gitea capability is not available in this cluster");
        }
    }

    @Override
    public String getLocalGiteaRepoPwd() {
        if (this.ocpEnv.isGiteaAvailable()) {
            return this.localGiteaRepoPwd;
        } else {
            throw new RuntimeException("Local gitea capability is not available in this cluster");
        }
    }

    @Override
    public String getLocalGiteaRepoAPIKey() {
        if (this.ocpEnv.isGiteaAvailable()) {
            return this.localGiteaRepoAPIKey;
        } else {
            throw new RuntimeException("Local gitea capability is not available in this cluster");
        }
    }

    @Override
    public String getLocalMailClientEndpointUrl() {
        // Built from the mail client prefix, which initOCP overwrites from the environment's mail
        // client route.
        if (this.ocpEnv.isMailAvailable()) {
            return "https://" + this.installProps.getProperty(LOCALMAILCLIENTURLPREFIX) + "." + this.installProps.getProperty(OCPBASEURL);
        } else {
            throw new RuntimeException("Local email client capability is not available in this cluster");
        }
    }
    
    @Override
    public boolean isLocalMailAvailable() {
        return "true".equalsIgnoreCase(this.installProps.getProperty(ISLOCALMAILAVAILABLE));
    }

    @Override
    public boolean isLocalLDAPAvailable() {
        // LDAP availability is derived from the environment's LDAP info rather than a stored flag.
        if (this.ocpEnv.getLocalLDAPInfo() != null) {
        	return true;
        }

        return false;
    }
    
    @Override
    public boolean isOnlyValidation() {
        return this.validateConfigOnly;
    }

    @Override
    public boolean isOnlyValidationWithInfo() {
        return this.validateConfigOnlyWithInfo;
    }

    @Override
    public boolean isOnlyFileDownload() {
        // Only a case-insensitive 'true' enables download-only mode.
        return this.installProps.containsKey(ONLYDOWNLOADRESOURCES) ? "true".equalsIgnoreCase((String) this.installProps.get(ONLYDOWNLOADRESOURCES)) : false;
    }

    @Override
    public boolean isDownloadFromGitHubDisabled() {
        return DeploymentAutomationParamReader.ISGITHUBACCESSDISABLED;
    }

    @Override
    public boolean isOnlyTestConnection() {
        return this.installProps.containsKey(ONLYTESTCONNECTIONS) ? "true".equalsIgnoreCase((String) this.installProps.get(ONLYTESTCONNECTIONS)) : false;
    }

    /**
     * Key presence alone switches getResourcesBasePath to the alternative directory.
     */
    public boolean hasAlternativeRootDirectory() {
        return this.installProps.containsKey(ALTERNATIVEROOTDIRECTORY);
    }

    public String getAlternativeRootDirectory() {
        String alternativeRootDirectory = this.installProps.getProperty(ALTERNATIVEROOTDIRECTORY);
        if (alternativeRootDirectory == null) {
            return null;
        }

        // A fresh context holding only the cp4baVersion label is used, so the shared globalContext
        // is not touched; the resolved path is then made absolute.
        Map<String, Object> globalContext = new HashMap<String, Object>();
        globalContext.put("cp4baVersion", cp4baVersion.getLabel());

        alternativeRootDirectory = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this, globalContext, null, false, alternativeRootDirectory);
        return FileUtil.ensureAbsolutePathForInput(alternativeRootDirectory, true, isDevEnv);
    }

    /**
     * Parsed on every call, so a property change takes effect at the next lookup.
     */
    public SysOut.OUTPUTMODE getOutputMode() {
        String outputModeStr = this.installProps.getProperty(OUTPUTMODEPROP);
        return SysOut.OUTPUTMODE.parse(outputModeStr);
    }

    public String getOutputConsoleFile() {
        return getOutputFile(OUTPUTCONSOLEFILE);
    }

    public String getOutputDetailedFile() {
        return getOutputFile(OUTPUTDETAILEDFILE);
    }

    public String getOutputTraceFile() {
        return getOutputFile(OUTPUTTRACEFILE);
    }

    public String getCombinedOutputTraceFile() {
        return getOutputFile(OUTPUTOMBINEDFILE);
    }

    public boolean isOutputAppend() {
        String outputAppend = this.installProps.getProperty(OUTPUTAPPEND);
        if ("true".equalsIgnoreCase(outputAppend)) {
            return true;
        }
        return false;
    }

    /**
     * The file name is resolved against placeholders on each call before being made an absolute
     * output path.
     */
    private String getOutputFile(String property) {
        String file = this.installProps.getProperty(property);
        file = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this, file);
        return FileUtil.ensureAbsolutePathForOutput(file, false, isDevEnv);
    }

    /**
     * Each call creates a new debug logger from the debugString property and copies the previous
     * logger's events into it; without a current logger the events of the previous reader are
     * copied instead, if there is one.
     */
    public ILog getLogger() {
        if (this.log != null) {
            ILog old = this.log;

            this.log = SimpleLoggingImpl.getDebugInstanceOnly(this.installProps.getProperty(DEBUGSTRING));
            this.log.addLogEvents(old);
        } else if (this.log == null) {
            this.log = SimpleLoggingImpl.getDebugInstanceOnly(this.installProps.getProperty(DEBUGSTRING));
            if (this.previous != null) {
                this.log.addLogEvents(this.previous.log);
            }
        }
        return this.log;
    }

    public Map<String, Object> getGlobalContext() {
        return this.globalContext;
    }

    /**
     * Returns one message per problem, so an empty list means the configuration passed; versions
     * older than 21.0.2 throw IllegalArgumentException instead.
     */
    public List<String> validate() {
        List<String> result = new ArrayList<String>();
        List<String> allParamsList;
        if (this.cp4baVersion.isCP4BA2103OrNewer()) {
            allParamsList = ALLPARAMS_FROM_2103;
        } else if (this.cp4baVersion.isCP4BA2102()) {
            allParamsList = ALLPARAMS_FROM_2102;
        } else {
            throw new IllegalArgumentException("CP4BA version " + cp4baVersion + " not supported");
        }

        // Only presence is checked; an empty value counts as present.
        for (String param : allParamsList) {
            if (null == this.installProps.getProperty(param)) {
                result.add("Parameter '" + param + "' is missing");
            }
        }

        // Unless output goes to the console only, at least one of the output files has to be specified
        String outputModeStr = this.installProps.getProperty(OUTPUTMODEPROP);
        SysOut.OUTPUTMODE outputStyle = SysOut.OUTPUTMODE.parse(outputModeStr); // is equivalent to: getOutputMode()

        // A file is counted as specified only when its resolved name is non-null and not just
        // whitespace; the detailed output file does not count.
        if (outputStyle != SysOut.OUTPUTMODE.CONSOLEONLY) {
            // Minimum input parameter must not be null and not empty string and it must not contains only white spaces
            String outputConsoleFile = getOutputConsoleFile();
            String outputTraceFile = getOutputTraceFile();
            String outputCombinedOutputTraceFile = getCombinedOutputTraceFile();
            if (((outputConsoleFile == null) || (outputConsoleFile.trim().length() == 0)) && ((outputTraceFile == null) || (outputTraceFile.trim().length() == 0))
                    && ((outputCombinedOutputTraceFile == null) || (outputCombinedOutputTraceFile.trim().length() == 0))) {
                result.add("None of the parameters '" + OUTPUTCONSOLEFILE + "', '" + OUTPUTTRACEFILE + "', and '" + OUTPUTOMBINEDFILE + "' are specified but at least one is required when '" + outputModeStr + "' is specified for parameter '" + OUTPUTMODEPROP + "'");
            }
        }

        return result;
    }

    /**
     * Prints the header only when there are messages, each message indented by three spaces; an
     * empty list still prints an empty string.
     */
    public static void printValidationErrorMessages(List<String> messages) {
        StringBuilder sb = new StringBuilder();
        int size = messages.size();
        if (size > 0) {
            sb.append("Validation error messages:\n");
        }
        for (int index = 0; index < size; index++) {
            sb.append("   ").append(messages.get(index)).append("\n");
        }
        SysOut.println(sb.toString(), SysOut.OUTPUTMODE.BOTH, true);
    }

    /**
     * Writes straight to System.out instead of SysOut and casts each key to String, so it expects
     * only string keys.
     */
    public void listProps() {
        Iterator<Object> iter = this.installProps.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            System.out.println(key + " = " + this.installProps.getProperty(key));
        }
    }

    /**
     * Demo run: evaluates a sample conditional formula, builds a reader with the first
     * constructor, reads two property files, validates them, and prints any validation errors.
     */
    public static void main(String[] args) {
        ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
        String formula = "IF false || false THEN Demo-Peployment ELSE IF true && true THEN Enterprise-Deployment ELSE Fallback";
        System.out.println("\nFormula: " + formula + "\nResult: " + BooleanLogicHandler.executeConditionalLogic(debug, formula));

        GEO geo = GEO.parse("EMEA");
        
        String basePath = "D:/02 Develop/ws/TechJam/TechJamStats-POI309/resources/deployment/";

        String cp4baAdminPwd = "abcde";
        String umsClientSeret = "xyz";
        String esAdminPwd = "xyz";
        String gitRepoAPIKey = "xyz";

        Map<String, String> cmdProps = new HashMap<String, String>();
        cmdProps.put("adsGitRepoAPIKey", gitRepoAPIKey);
        cmdProps.put("esAdminPwd", esAdminPwd);

        boolean validateConfigOnly = false;
        boolean validateConfigOnlyWithInfo = false;

        DeploymentAutomationParamReader params = new DeploymentAutomationParamReader(
        		CP4BAVERSION.CP4BA21_0_3,
        		geo, basePath, umsClientSeret, cp4baAdminPwd, cmdProps, validateConfigOnly, validateConfigOnlyWithInfo, null);
        // The first constructor does not read property files, so they are loaded explicitly before
        // validate.
        params.readProperties("values.properties", "values_EMEA.properties");

        // Perform validation to make sure that all mandatory fields are provided
        List<String> validationMessages = params.validate();

        // On failure the message includes the base URL from getRetrievalConfig, which here is
        // built from properties only, since no cluster was read.
        if (!validationMessages.isEmpty()) {
            System.out.println("---------------------------- Aborting Deployment ----------------------------");
            System.out.println(((params.getGEO() != null ? "Geo '" + params.getGEO() + "'" : "") + " - OCP environment: '" + params.getRetrievalConfig().ocpBaseUrl + "'\n"));
            printValidationErrorMessages(validationMessages);
            System.out.println("\n");
        }
    }
}
