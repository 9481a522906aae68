/*
 * Parses the command line, optionally fetches missing configuration files from GitHub, then runs a
 * configured automation script once for each requested geo. The nested CommandLine class turns the
 * arguments into a mostly immutable holder. While doing so it sets global state: the HTTP proxy
 * settings and FileUtil's output directory. It stops the process when help is requested or errors
 * are found. main then builds one DeploymentAutomationParamReader per geo, each chained to the
 * last reader that passed validation, locates and executes the automation script, and prints
 * completion messages and ConfigMap results. Any failure sets a flag; once output files are
 * closed, that flag produces a serviceability zip and exit code 1.
 */
package com.ibm.dba.swat.cp4ba.deployment;

import com.ibm.dba.swat.cp4ba.deployment.config.BatShFileHandler;
import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.PropertiesFileHandler;
import com.ibm.dba.swat.cp4ba.deployment.config.Validation;
import com.ibm.dba.swat.cp4ba.deployment.config.ValidationSettings;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptHandler;
import com.ibm.dba.swat.cp4ba.deployment.exception.AbortCommandLineException;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.exceptions.AbstractAutomationRuntimeException;
import com.ibm.dba.swat.cp4ba.tools.git.DownloadResult;
import com.ibm.dba.swat.cp4ba.tools.git.GitBasedBootstrapping;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.ServiceabilityUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HTTPProxySettings;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;
import com.ibm.dba.swat.cp4ba.util.http.URLWithCredentialsHandler;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Has only static members and a nested class; all work starts in main.
 */
public class DeploymentAutomation {
	private static final String CLASSNAME = DeploymentAutomation.class.getName();
	private static final String NAME = "CP4BA Deployment Automation Utility";
	public static final SemanticVersion SEMANTICTOOLVERSION = new SemanticVersion(1, 1, 107);
	
	/**
	 * Display version: the semantic version followed by a release label in parentheses. It appears
	 * in the startup banner, the detailed invocation line and env-info.txt inside the
	 * serviceability archive.
	 */
	private static final String VERSION = SEMANTICTOOLVERSION + " (November 17 2025)";
	/**
	 * main assigns this to FileUtil.TOOLTMPDIRNAME as its first step, before any code asks
	 * FileUtil for a directory.
	 */
	public static final String TOOLTMPDIR = "DeployAutomation";

	/**
	 * 24-hour pattern used only for the start-time banner printed for each geo.
	 */
	private static final DateTimeFormatter DATETIMEFORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * With the defaults the common file is config + .properties and each geo file is config_ + geo
	 * + .properties; readCommandLine replaces both bases when -config is given.
	 */
	private static final String CONFIGFILE_FILEENDING = ".properties";
	private static final String DEFAULT_COMMON_CONFIG = "config";
	private static final String DEFAULT_GEO_CONFIG_BASE = "config_";
	
	/**
	 * Value holder for the parsed arguments, built only by readCommandLine, which also bootstraps
	 * files, loads validation settings and may end the process. Only params and cmdProps are
	 * non-final, so they can be replaced later.
	 */
	public static class CommandLine {
		private static final String CLASSNAME = "CommandLine";
		/**
		 * Options that take a value have a long and a short spelling and are matched by
		 * case-sensitive startsWith on the name plus '='. Pure flags are matched whole with
		 * equalsIgnoreCase, so '-HELP' works but '-C=x' does not.
		 */
		private static final String PARAM_HELP = "-Help";
		//bootstrapping parameters
		private static final String PARAM_BOOTSTRAPDEBUGSTRING = "-bootstrapDebugString";
		private static final String PARAM_BOOTSTRAPDEBUGSTRING_SHORT = "-bds";
		private static final String PARAM_BOOTSTRAPURL = "-bootstrapURL";
		private static final String PARAM_BOOTSTRAPURL_SHORT = "-bu";
		//standard parameters
		private static final String PARAM_PAKINSTALLERPORTALURL = "-pakInstallerPortalURL";
		private static final String PARAM_PAKINSTALLERPORTALURL_SHORT = "-pipurl";
		private static final String PARAM_OCLOGINSERVER ="-ocLoginServer";
		private static final String PARAM_OCLOGINSERVER_SHORT ="-ocls";
		private static final String PARAM_OCLOGINTOKEN = "-ocLoginToken";
		private static final String PARAM_OCLOGINTOKEN_SHORT = "-oclt";
		private static final String PARAM_CP4BANAMESPACE = "-cp4baNamespace";
		private static final String PARAM_CP4BANAMESPACE_SHORT = "-cp4bans";
		/**
		 * No parsing branch handles -geos, so it is stored in the additional parameters under this
		 * exact key and read back by getGeos.
		 */
		private static final String PARAM_GEOS = "-geos";
		private static final String PARAM_BASEPATH = "-installBasePath";
		private static final String PARAM_BASEPATH_SHORT = "-ibp";
		private static final String PARAM_OUTPUTPATH = "-outputPath";
		private static final String PARAM_OUTPUTPATH_SHORT = "-op";
		private static final String PARAM_PRINTDETAILEDTOCONSOLE = "-printDetailedMessageToConsole";
		private static final String PARAM_PRINTDETAILEDTOCONSOLE_SHORT = "-pdmtc";
		private static final String PARAM_PRINTTRACETOCONSOLE = "-printTraceMessageToConsole";
		private static final String PARAM_PRINTTRACETOCONSOLE_SHORT = "-ptmtc";
		private static final String PARAM_CONFIGFILENAME = "-config";
		private static final String PARAM_CONFIGFILENAME_SHORT = "-c";
		/**
		 * No parsing branch handles this either, so the value ends up in the additional
		 * parameters. getUMSClientSecret and the masking in both the trace and the constructor log
		 * depend on that exact key.
		 */
		private static final String PARAM_UMSCLIENTPWD = "-umsClientSecret";
		private static final String PARAM_CP4BAADMINPWD = "-cp4baAdminPwd";
		private static final String PARAM_CP4BAADMINPWD_SHORT = "-cp4bapwd";
		private static final String PARAM_AUTOMATIONSCRIPT = "-automationScript";
		private static final String PARAM_AUTOMATIONSCRIPT_SHORT = "-as";
		private static final String PARAM_ENABLECONSOLEDEBUGOUTPUT = "-enableConsoleDebugOutput";
		/**
		 * Matched by prefix, so '-validateConfigOnly' and '-validateConfigOnly=info' both turn
		 * validation-only mode on. Only the '=info' form, in any letter case, also sets the info
		 * variant.
		 */
		private static final String PARAM_VALIDATECONFIG = "-validateConfigOnly";
		private static final String PARAM_SKIPAUTOMATICUPDATE = "-skipAutomaticUpdate";
		private static final String PARAM_ISDEVENV = "-isDevEnv";
		private static final String PARAM_SKIPCMCREATION = "-skipCMCreation";
		private static final String PARAM_PRINTCONNECTIONCONFIG = "-printConConfig";
		private static final String PARAM_ISSAASENV = "-isSaaSEnv";
		private static final String PARAM_ISLOCALMODE = "-isLocalMode";
		//proxy settings
		private static final String PARAM_DISABLEACCESSTOGITHUB = "-disableAccessToGitHub";
		private static final String PARAM_DISABLEACCESSTOGITHUB_SHORT = "-datgh";
		private static final String PARAM_PROXY_SCENARIO = "-proxyScenario";
		private static final String PARAM_PROXY_SCENARIO_SHORT = "-psc";
		private static final String PARAM_PROXY_SCHEME = "-proxyScheme";
		private static final String PARAM_PROXY_SCHEME_SHORT = "-ps";
		private static final String PARAM_PROXY_HOST = "-proxyHost";
		private static final String PARAM_PROXY_HOST_SHORT = "-ph";
		private static final String PARAM_PROXY_PORT = "-proxyPort";
		private static final String PARAM_PROXY_PORT_SHORT = "-pp";
		private static final String PARAM_PROXY_USER = "-proxyUser";
		private static final String PARAM_PROXY_USER_SHORT = "-pu";
		private static final String PARAM_PROXY_PWD = "-proxyPwd";
		private static final String PARAM_PROXY_PWD_SHORT = "-ppwd";
		//start of additional parameters
		private static final String PARAM_SCRIPT_NAME  = "-scriptName";
		private static final String PARAM_SCRIPT_NAME_SHORT  = "-sn";
		private static final String PARAM_SCRIPT_SOURCE  = "-scriptSource";
		private static final String PARAM_SCRIPT_SOURCE_SHORT  = "-ss";
		private static final String PARAM_SCRIPT_VERSION  = "-scriptVersion";
		private static final String PARAM_SCRIPT_VERSION_SHORT  = "-sv";
		private static final String PARAM_SCRIPT_DOWNLOADPATH = "-scriptDownloadPath";
		private static final String PARAM_SCRIPT_DOWNLOADPATH_SHORT = "-sdp";
		//properties multiple
		private static final String PARAM_PROPS = "-props";
		
		/**
		 * Width of the longest built-in name pair, used as the starting help column:
		 * '-pakInstallerPortalURL' (22) plus '-pipurl' (7) gives 29.
		 */
		private static final int PARAM_MAXLENGTH = PARAM_PAKINSTALLERPORTALURL.length() + PARAM_PAKINSTALLERPORTALURL_SHORT.length();
		/**
		 * Extra padding for single-name lines so they line up with "long=' / 'short=" pairs; the
		 * column arithmetic is traced at the help output.
		 */
		private static final int PARAM_INDENTCORRECTION = 6;
		
		public final ILog log;
		public final ValidationSettings validation;
		public final String bootstrapURL;
		/**
		 * Set only when bootstrapping ran in readCommandLine. main adds this directory to the
		 * serviceability archive.
		 */
		public final String localBootstrapPath;
		public final boolean isSaaSEnv;
		public final boolean isDevEnv;
		/**
		 * Despite the name, main checks this flag for both ConfigMap creation and ConfigMap
		 * deletion after a successful run.
		 */
		public final boolean isSkippConfigMapCreation;
		/**
		 * Raw value of -printConConfig, or null when the option is absent; main prints the
		 * connection config only when it is non-null.
		 */
		public final String printConConfig;
		public final boolean isLocalMode;
		public final String pakInstallerPortalURL;
		/**
		 * Together with ocpAdminToken this is either fully given or fully null when the portal URL
		 * is used. readCommandLine rejects other combinations with an error, and both the help
		 * path and the error path exit.
		 */
		public final String ocpAdminURL;
		public final String ocpAdminToken;
		public final String outputPath;
		public final boolean printDetailedOutputToConsole;
		public final boolean printTraceOutputToConsole;
		/**
		 * Always ends with '/' or '\' because the constructor appends a separator, so file names
		 * can be concatenated directly.
		 */
		public final String deploymentBasePath;
		public final String configFileName;
		/**
		 * Prefix of the per-geo config file; main appends the geo and '.properties'.
		 */
		public final String geoConfigFileNameBase;
		public final String cp4baNamespace;
		public final String cp4baAdminPwd;
		public final String automationScript;
		public final boolean enableConsoleDebugOutput;
		public final boolean validateConfigOnly;
		public final boolean validateConfigOnlyWithInfo;
		public final boolean skipAutomaticUpdate;
		public final boolean disableAccessToGitHub;
		public final String scriptSource;
		public final String scriptName;
		public final String scriptVersion;
		public final String scriptDownloadPath;
		//additional runtime
		public Map<String, String> params;
		/**
		 * Entries given after -props, split at the first '='.
		 */
		public Map<String, String> cmdProps;

		/**
		 * Only normalises the two paths and logs every value at FINEST with secrets masked. All
		 * parsing, checking and side effects happen earlier, in readCommandLine.
		 */
		public CommandLine(ILog log, ValidationSettings validation, String scriptDownloadPath, String scriptSource, String scriptName, String scriptVersion,
				String bootstrapURL, String gitLocalBootstrapPath, boolean isSaaSEnv, boolean isDevEnv, boolean skipCMCreation, String printConConfig, boolean isLocalMode, 
				String pakInstallerPortalURL, String ocpAdminURL, String ocpAdminToken, String outputPath, String installPackageBasePath,
				String configFileName, String geoConfigFileNameBase, String cp4baNamespace, String cp4baAdminPwd, String automationScript,
				boolean printDetailedOutputToConsole, boolean printTraceOutputToConsole, boolean enableConsoleDebugOutput, 
				boolean validateConfig, boolean validateConfigOnlyWithInfo, boolean skipAutomaticUpdate, boolean skipDownloadFromGitHub, 
				Map<String, String> additionalParams, Map<String, String> cmdProps) {
			// Appends '/' unless either separator already ends the path. For example, /opt/deploy
			// becomes /opt/deploy/, while /opt/deploy/ and C:\deploy\ stay unchanged.
			if(!installPackageBasePath.endsWith("/") && !installPackageBasePath.endsWith("\\")) {
				installPackageBasePath += "/";
			}
			// outputPath may be null, meaning no -outputPath was given; null is kept as is and
			// only non-null values are normalised.
			if(outputPath != null && !outputPath.endsWith("/") && !outputPath.endsWith("\\")) {
				outputPath += "/";
			}
			
			final String METHOD = "Constructor";
			
			log.isFinestLoggable(CLASSNAME);
			// These keys have no leading dash, so they are found only when passed as, for example,
			// cp4baAdminUserName=value. Here they are used only for the log below.
			String cp4baAdminUserName = additionalParams.get("cp4baAdminUserName");
			String cp4baAdminGroup = additionalParams.get("cp4baAdminGroup");
			String generalUsersGroup = additionalParams.get("generalUsersGroup");
			String cmdPropsList = null;
			if(cmdProps != null && !cmdProps.isEmpty()) {
				StringBuilder sbCmdProps = new StringBuilder();
				sbCmdProps.append("[");
				Iterator<Map.Entry<String, String>> iter = cmdProps.entrySet().iterator();
				while(iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					sbCmdProps.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
				}
				// Drops the trailing ", " left by the loop and closes the bracket. For example,
				// {a=1, b=2} is built as "[a=1, b=2, " and becomes "[a=1, b=2]".
				cmdPropsList = sbCmdProps.substring(0, sbCmdProps.length()-2)+"]";
			}
			String additionalParamsList = null;
			if(additionalParams != null && !additionalParams.isEmpty()) {
				StringBuilder sbAddtlParams = new StringBuilder();
				sbAddtlParams.append("[");
				Iterator<Map.Entry<String, String>> iter = additionalParams.entrySet().iterator();
				while(iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					// Only the -umsClientSecret value goes through Util.printPwd; every other
					// additional parameter is logged verbatim.
					sbAddtlParams.append(entry.getKey()).append("=").append(PARAM_UMSCLIENTPWD.equals(entry.getKey()) ? Util.printPwd(entry.getValue()) : entry.getValue()).append(", ");
				}
				additionalParamsList = sbAddtlParams.substring(0, sbAddtlParams.length()-2)+"]";
			}
			// The token and admin password pass through Util.printPwd. The portal URL is logged in
			// the display form returned by URLWithCredentialsHandler rather than as given.
			log.logFinest(CLASSNAME, METHOD, "Command line parameters:"
					+"\nscriptDownloadPath '"+(scriptDownloadPath != null ? scriptDownloadPath : "-not set-")+"'"
					+"\nscriptSource '"+ (scriptSource != null ? scriptSource : "-not set-") + "'"
					+"\nscriptName '"+(scriptName != null ? scriptName : "-not set-")+"'"
					+"\nscriptVersion '"+(scriptVersion != null ? scriptVersion : "-not set-")+"'"
					+"\nbootstrapUrl '"+(bootstrapURL != null ? bootstrapURL : "-not set-")+"'"
					+"\nlocalBootstrapPath '"+(gitLocalBootstrapPath != null ? gitLocalBootstrapPath : "-not set-")+"'"
					+"\nisSaaSEnv '"+isSaaSEnv+"'"
					+"\nisDevEnv '"+isDevEnv+"'"
					+"\nskipCMCreation '"+skipCMCreation+"'"
					+"\nprintConConfig '"+printConConfig+"'"
					+"\nisLocalMode '"+isLocalMode+"'"
					+"\npakInstallerURL '"+(pakInstallerPortalURL != null ? new URLWithCredentialsHandler(pakInstallerPortalURL, true).getObfuscatedURL() : "-not set-")+"'"
					+"\nocpAdminURL '"+ocpAdminURL+"'"
					+"\nocpAdminToken '"+Util.printPwd(ocpAdminToken)+"'"
					+"\noutputPath '"+(outputPath != null ? outputPath : "-not set-")+"'"
					+"\ndeploymentBasePath '"+installPackageBasePath+"'"
					+"\nconfigFileName '"+configFileName+"'"
					+"\ngeoConfigFileNameBase '"+geoConfigFileNameBase+"'"
					+"\ncp4baNamespace '"+(cp4baNamespace != null ? cp4baNamespace : "-automatically determined-")+"'"
					+"\ncp4baAdminPwd '"+Util.printPwd(cp4baAdminPwd)+"'"
					+"\nautomationScript '"+automationScript+"'"
					+"\nprintDetailedOutputToConsole '"+printDetailedOutputToConsole+"'"
					+"\nprintTraceOutputToConsole '"+printTraceOutputToConsole+"'"
					+"\nenableConsoleDebugOutput '"+enableConsoleDebugOutput+"'"
					+"\nvalidateConfigOnly '"+validateConfig+"'"
					+"\nvalidateConfigOnlyWithInfo '"+validateConfigOnlyWithInfo+"'"
					+"\ndisableAccessToGitHub '"+skipDownloadFromGitHub+"'"
					+"\nskipScriptUpdate '"+skipAutomaticUpdate+"'"
					+(cp4baAdminUserName != null ? "\ncp4baAdminUserName '"+cp4baAdminUserName+"'" : "")
					+(cp4baAdminGroup != null ? "\ncp4baAdminGroup '"+cp4baAdminGroup+"'" : "")
					+(generalUsersGroup != null ? "\ngeneralUsersGroup '"+generalUsersGroup+"'" : "")
					+"\nboostrapDebugString '"+log.getDebugString()+"'"
					+(cmdPropsList != null ? "\nCommand properties "+cmdPropsList : "\nNo command properties specified")
					+(additionalParamsList != null ? "\nAdditional parameters "+additionalParamsList : "\nNo additional parameters specified"));

			this.log = log;
			this.validation = validation;
			this.scriptDownloadPath = scriptDownloadPath;
			this.scriptSource = scriptSource;
			this.scriptName = scriptName;
			this.scriptVersion = scriptVersion;
			this.bootstrapURL = bootstrapURL;
			this.localBootstrapPath = gitLocalBootstrapPath;
			this.isSaaSEnv = isSaaSEnv;
			this.isDevEnv = isDevEnv;
			this.isSkippConfigMapCreation = skipCMCreation;
			this.printConConfig = printConConfig;
			this.isLocalMode = isLocalMode;
			this.pakInstallerPortalURL = pakInstallerPortalURL;
			this.ocpAdminURL = ocpAdminURL;
			this.ocpAdminToken = ocpAdminToken;
			this.outputPath = outputPath;
			this.deploymentBasePath = installPackageBasePath;
			this.configFileName = configFileName;
			this.geoConfigFileNameBase = geoConfigFileNameBase;
			this.cp4baNamespace = cp4baNamespace;
			this.cp4baAdminPwd = cp4baAdminPwd;
			this.automationScript = automationScript;
			this.params = additionalParams;
			this.cmdProps = cmdProps;
			this.printDetailedOutputToConsole = printDetailedOutputToConsole;
			this.printTraceOutputToConsole = printTraceOutputToConsole;
			this.enableConsoleDebugOutput = enableConsoleDebugOutput;
			this.validateConfigOnly = validateConfig;
			this.validateConfigOnlyWithInfo = validateConfigOnlyWithInfo;
			this.disableAccessToGitHub = skipDownloadFromGitHub;
			this.skipAutomaticUpdate = skipAutomaticUpdate;
		}
		
		public List<GEO> getGeos() {
			// Without -geos the run covers exactly one geo, GEO.DEFAULT. Otherwise the whole -geos
			// value is handed to GEO.parseToList, and main iterates the list in the order it
			// returns.
			return this.params.containsKey(PARAM_GEOS) ? GEO.parseToList(this.params.get(PARAM_GEOS)) : Arrays.asList(GEO.DEFAULT);
		}

		public String getUMSClientSecret() {
			// Returns null when -umsClientSecret was not given; main passes the value straight to
			// DeploymentAutomationParamReader.
			return this.params.containsKey(PARAM_UMSCLIENTPWD) ? this.params.get(PARAM_UMSCLIENTPWD) : null;
		}
		
		private static String spaces(int num) {
			// Zero or a negative count yields an empty string, so an entry wider than the help
			// column gets no padding instead of failing.
			if(num <= 0) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for(int i = 0;i<num;i++){
				sb.append(" ");
			}
			return sb.toString();
		}
		
		/**
		 * 
		 * @param args
		 * @return the parsed command line; the process is terminated on errors or when help is requested
		 */
		private static CommandLine readCommandLine(String[] args) {
			// Every local starts at its "not given" value: null for strings, false for flags, HTTP
			// for the proxy scheme. The loop overwrites only what appears, and a later repeat of
			// the same option replaces an earlier one.
			boolean isHelpRequested = false;
			String scriptDownloadPath = null;
			String scriptSource = null;
			String scriptName = null;
			String scriptVersion = null;
			String bootstrapDebugString = null;
			String bootstrapURL = null;
			boolean isSaaSEnv = false;
			boolean isDevEnv = false;
			boolean isSkipCMCreation = false;
			boolean isLocalMode = false;
			String pakInstallerURL = null;
			String ocpAdminURL = null;
			String ocpAdminToken = null;
			String deploymentBasePath = null;
			String outputPath = null;
			String isPrintConConfig = null;
			String configFileName = null;
			String geoConfigFileNameBase = null;
			String automationScript = null;
			String cp4baNamespace = null;
			String cp4baAdminPwd = null;
			String localBootstrapPath = null;
			boolean enableConsoleDebugOutput = false;
			boolean printDetailedOutputToConsole = false;
			boolean printTraceOutputToConsole = false;
			boolean validateConfigOnly = false;
			boolean validateConfigOnlyWithInfo = false;
			boolean skipScriptUpdate = false;
			boolean skipDownloadFromGitHub = false;
			//HTTP Proxy Parameters
			HTTPProxySettings.SCENARIO proxyScenario = null;
			HTTPProxySettings.SCHEME proxyScheme = HTTPProxySettings.SCHEME.HTTP;
			String proxyUrl = null;
			String proxyPort = null;
			String proxyUser = null;
			String proxyPwd = null;
			Map<String, String> cmdProps = new HashMap<String, String>();
			// Errors lead to the usage screen and exit; warnings are printed but parsing and
			// execution continue.
			List<String> errorMessages = new ArrayList<String>(); 
			List<String> warningMessages = new ArrayList<String>();
			Map<String, String> additionalParams = new HashMap<String, String>();
			// Every argument adds its own text and then exactly one label, so the debug dump below
			// can read this list in pairs.
			List<String> argumentsTrace = new ArrayList<String>();
			int len = args.length;
			for(int index = 0;index < len;index++) {
				String argument = args[index];
				// Strips one pair of surrounding double quotes, so "\"-c=myconfig\"" is treated as
				// -c=myconfig.
				if(argument.startsWith("\"") && argument.endsWith("\"")){
					argument = argument.substring(1, argument.length()-1);
				}
				argumentsTrace.add(argument);
				// The branches are tried in order and the first match wins; each one records what
				// it identified in the trace.
				if(argument.equalsIgnoreCase(PARAM_HELP)) {
					argumentsTrace.add("Identified help");
					isHelpRequested = true;
				} else if(argument.startsWith(PARAM_SCRIPT_DOWNLOADPATH+"=") || argument.startsWith(PARAM_SCRIPT_DOWNLOADPATH_SHORT+"=")) {
					scriptDownloadPath = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified script downloadpath");
				} else if(argument.startsWith(PARAM_SCRIPT_SOURCE+"=") || argument.startsWith(PARAM_SCRIPT_SOURCE_SHORT+"=")) {
					scriptSource = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified script source");
				} else if(argument.startsWith(PARAM_SCRIPT_NAME+"=") || argument.startsWith(PARAM_SCRIPT_NAME_SHORT+"=")) {
					scriptName = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified script name");
				} else if(argument.startsWith(PARAM_SCRIPT_VERSION+"=") || argument.startsWith(PARAM_SCRIPT_VERSION_SHORT+"=")) {
					scriptVersion = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified script version");
				} else if(argument.startsWith(PARAM_BOOTSTRAPDEBUGSTRING+"=") || argument.startsWith(PARAM_BOOTSTRAPDEBUGSTRING_SHORT+"=")) {
					bootstrapDebugString = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified bootstrap debug string");
				} else if(argument.startsWith(PARAM_BOOTSTRAPURL+"=") || argument.startsWith(PARAM_BOOTSTRAPURL_SHORT+"=")) {
					bootstrapURL = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified bootstrap url");
				} else if(argument.equalsIgnoreCase(PARAM_ISSAASENV)) {
					isSaaSEnv = true;
					argumentsTrace.add("Identified isSaaSEnv");
				} else if(argument.equalsIgnoreCase(PARAM_ISDEVENV)) {
					isDevEnv = true;
					argumentsTrace.add("Identified isDevEnv");
				} else if(argument.equalsIgnoreCase(PARAM_SKIPCMCREATION)) {
					isSkipCMCreation = true;
					argumentsTrace.add("Identified skipCMCreation");
				} else if(argument.startsWith(PARAM_PRINTCONNECTIONCONFIG+"=")) {
					isPrintConConfig = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified isPrintConConfig");
				} else if(argument.equalsIgnoreCase(PARAM_ISLOCALMODE)) {
					isLocalMode = true;
					argumentsTrace.add("Identified isLocalMode");
				} else if(argument.startsWith(PARAM_PAKINSTALLERPORTALURL+"=") || argument.startsWith(PARAM_PAKINSTALLERPORTALURL_SHORT+"=")) {
					pakInstallerURL = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified pak installer portal url");
				} else if(argument.startsWith(PARAM_OCLOGINSERVER+"=") || argument.startsWith(PARAM_OCLOGINSERVER_SHORT+"=")) {
					ocpAdminURL = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified oc login server");
				} else if(argument.startsWith(PARAM_OCLOGINTOKEN+"=") || argument.startsWith(PARAM_OCLOGINTOKEN_SHORT+"=")) {
					ocpAdminToken = argument.substring(argument.indexOf("=")+1);
					//keep the token out of the trace output
					argumentsTrace.set(argumentsTrace.size()-1, argument.substring(0, argument.indexOf("=")+1)+Util.printPwd(ocpAdminToken));
					argumentsTrace.add("Identified oc admin token");
				} else if(argument.startsWith(PARAM_BASEPATH+"=") || argument.startsWith(PARAM_BASEPATH_SHORT+"=")) {
					deploymentBasePath = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified base path");
				} else if(argument.startsWith(PARAM_OUTPUTPATH+"=") || argument.startsWith(PARAM_OUTPUTPATH_SHORT+"=")) {
					outputPath = argument.substring(argument.indexOf("=")+1);
					// A blank value such as "-op=" or "-op=   " is treated as not given, so the
					// default output directory applies.
					if(outputPath == null || outputPath.trim().length() == 0) {
						argumentsTrace.add("Identified output path but was empty");
						outputPath = null;
					} else {
						argumentsTrace.add("Identified output path");
					}					
				} else if(argument.startsWith(PARAM_CONFIGFILENAME+"=") || argument.startsWith(PARAM_CONFIGFILENAME_SHORT+"=")) {
					configFileName = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified config file name");
				} else if(argument.startsWith(PARAM_AUTOMATIONSCRIPT+"=") || argument.startsWith(PARAM_AUTOMATIONSCRIPT_SHORT+"=")) {
					automationScript = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified automation script");
				} else if(argument.startsWith(PARAM_CP4BANAMESPACE+"=") || argument.startsWith(PARAM_CP4BANAMESPACE_SHORT+"=")) {
					cp4baNamespace = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified cp4ba namespace");
				} else if(argument.startsWith(PARAM_CP4BAADMINPWD+"=") || argument.startsWith(PARAM_CP4BAADMINPWD_SHORT+"=")) {
					cp4baAdminPwd = argument.substring(argument.indexOf("=")+1);
					//keep the password out of the trace output
					argumentsTrace.set(argumentsTrace.size()-1, argument.substring(0, argument.indexOf("=")+1)+Util.printPwd(cp4baAdminPwd));
					argumentsTrace.add("Identified cp4ba admin pwd");
				} else if(argument.startsWith(PARAM_PROXY_SCENARIO+"=") || argument.startsWith(PARAM_PROXY_SCENARIO_SHORT+"=")) {
					proxyScenario = HTTPProxySettings.SCENARIO.parse(argument.substring(argument.indexOf("=")+1), false);
					argumentsTrace.add("Identified proxy scenario");
				} else if(argument.startsWith(PARAM_PROXY_SCHEME+"=") || argument.startsWith(PARAM_PROXY_SCHEME_SHORT+"=")) {
					proxyScheme = HTTPProxySettings.SCHEME.parse(argument.substring(argument.indexOf("=")+1), false);
					argumentsTrace.add("Identified proxy scheme");
				} else if(argument.startsWith(PARAM_PROXY_HOST+"=") || argument.startsWith(PARAM_PROXY_HOST_SHORT+"=")) {
					proxyUrl = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified proxy host");
				} else if(argument.startsWith(PARAM_PROXY_PORT+"=") || argument.startsWith(PARAM_PROXY_PORT_SHORT+"=")) {
					proxyPort = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified proxy port");
				} else if(argument.startsWith(PARAM_PROXY_USER+"=") || argument.startsWith(PARAM_PROXY_USER_SHORT+"=")) {
					proxyUser = argument.substring(argument.indexOf("=")+1);
					argumentsTrace.add("Identified proxy user");
				} else if(argument.startsWith(PARAM_PROXY_PWD+"=") || argument.startsWith(PARAM_PROXY_PWD_SHORT+"=")) {
					proxyPwd = argument.substring(argument.indexOf("=")+1);
					//keep the password out of the trace output
					argumentsTrace.set(argumentsTrace.size()-1, argument.substring(0, argument.indexOf("=")+1)+Util.printPwd(proxyPwd));
					argumentsTrace.add("Identified proxy pwd");
				} else if(argument.equalsIgnoreCase(PARAM_PRINTDETAILEDTOCONSOLE) || argument.equalsIgnoreCase(PARAM_PRINTDETAILEDTOCONSOLE_SHORT)) {
					printDetailedOutputToConsole = true;
					argumentsTrace.add("Identified print detailed output to console");
				} else if(argument.equalsIgnoreCase(PARAM_PRINTTRACETOCONSOLE) || argument.equalsIgnoreCase(PARAM_PRINTTRACETOCONSOLE_SHORT)) {
					printTraceOutputToConsole = true;
					argumentsTrace.add("Identified print trace output to console");
				} else if(argument.equalsIgnoreCase(PARAM_ENABLECONSOLEDEBUGOUTPUT)) {
					enableConsoleDebugOutput = true;
					argumentsTrace.add("Identified console debug output");
				} else if(argument.equalsIgnoreCase(PARAM_DISABLEACCESSTOGITHUB) || argument.equalsIgnoreCase(PARAM_DISABLEACCESSTOGITHUB_SHORT)) {
					skipDownloadFromGitHub = true;
					argumentsTrace.add("Identified disable access to GitHub");
				} else if(argument.startsWith(PARAM_VALIDATECONFIG)) {
					validateConfigOnly = true;
					if(argument.equalsIgnoreCase(PARAM_VALIDATECONFIG+"=info")) {
						validateConfigOnlyWithInfo = true;
					}
					argumentsTrace.add("Identified validate config");
				} else if(argument.equalsIgnoreCase(PARAM_SKIPAUTOMATICUPDATE)) {
					skipScriptUpdate = true;
					argumentsTrace.add("Identified skip automatic update");
				} else if(argument.equalsIgnoreCase(PARAM_PROPS)) {
					// -props consumes every remaining argument and the break below ends parsing.
					// For example, "-props a=1 b=c=d x" yields a=1 and b=c=d plus a warning for x,
					// and any option written after -props is treated as a property.
					for(int restIndex = index+1;restIndex < len;restIndex++) {
						String prop = args[restIndex];
						String[] parts = prop.split("=", 2);
						if(parts.length == 2) {
							cmdProps.put(parts[0], parts[1]);
						} else {
							warningMessages.add("Property  '"+prop+"' has not the correct format 'key=value' and is ignored");
						}
					}
					argumentsTrace.add("Identified additional props");
					break;
				} else {
					// Any other argument containing '=' becomes an additional parameter. For
					// example, '-custom=a=b' stores key '-custom' with value 'a=b', while an
					// argument without '=' only produces a warning.
					String argName = argument.indexOf("=") != -1 ? argument.substring(0,argument.indexOf("=")) : null;
					String value = argument.indexOf("=") != -1 ? argument.substring(argument.indexOf("=")+1) : "";
					if(argName == null) {
						warningMessages.add("Parameter '"+argument+"' has not the correct format 'key=value' and is ignored");
						argumentsTrace.add("Unidentified property");
					} else {
						additionalParams.put(argName, value);
						if(PARAM_UMSCLIENTPWD.equals(argName)) {
							//keep the secret out of the trace output
							argumentsTrace.set(argumentsTrace.size()-1, argName+"="+Util.printPwd(value));
						}
						argumentsTrace.add("Identified general property with name '"+argName+"'");
					}
				}
			}
			// The logger is created only after the loop because -bds may appear anywhere among the
			// arguments. Without it the debug string defaults to "*=FINEST".
			SimpleLoggingImpl log = SimpleLoggingImpl.getDebugInstanceOnly("Bootstrap Debug-String:", bootstrapDebugString != null ? bootstrapDebugString : "*=FINEST");

			if(log.isDebugLoggable(CLASSNAME)) {
				StringBuilder sb = new StringBuilder("Command line parameters:\n");
				// Steps by two over the trace pairs: the argument text, then what it was
				// identified as.
				for(int i = 0;i<argumentsTrace.size();i+=2) {
					sb.append("   Param '").append(argumentsTrace.get(i)).append("' - ").append(argumentsTrace.get(i+1)).append("\n");
				}
				log.logDebug(CLASSNAME, "readCommandLine", sb.toString());
			}
			
			// Proxy settings are set globally before the version check and the downloads below, so
			// later HttpUtil-based calls in this run use them.
			HttpUtil.setProxySettings(new HTTPProxySettings(log, proxyScenario, proxyScheme, proxyUrl, proxyPort, proxyUser, proxyPwd));
			
			// With no -config the files are config.properties and config_<geo>.properties. With
			// -config=myenv they become myenv.properties and myenv_<geo>.properties.
			if(configFileName == null) {
				configFileName = DEFAULT_COMMON_CONFIG+CONFIGFILE_FILEENDING;
				geoConfigFileNameBase = DEFAULT_GEO_CONFIG_BASE;
			} else {
				//if custom config file name, then geoConfig is <name plus "_" and geo and "properties">
				geoConfigFileNameBase = configFileName+"_";
				configFileName+=".properties";
			}
			
			// A true result means the calling script was updated. The run ends with
			// AbortCommandLineException, which main treats as a failed execution: exit code 1 and,
			// outside dev mode, an archive.
			if(BatShFileHandler.checkBatchFileVersion(log,
				1,
				false,
				isLocalMode,
				skipScriptUpdate,
				skipDownloadFromGitHub,
				scriptDownloadPath,
				scriptSource,
				scriptName,
				scriptVersion)) {
				throw new AbortCommandLineException("Aborting as the batch file has been updated");
			}
			
			// Bootstrapping needs a non-blank -bu, and the block below runs only when neither
			// -datgh nor -isLocalMode is set; otherwise a skip message is printed.
			if(bootstrapURL != null && bootstrapURL.trim().length() > 0) {
				if(!skipDownloadFromGitHub && !isLocalMode) {
					if(isLocalMode) {
						SysOut.println("Skipping bootstrapping execution environment as flag '"+PARAM_ISLOCALMODE+"' is set\n", SysOut.OUTPUTMODE.BOTH, true);
					} else {
						//bootstrap the directory
						String lastDir = GitBasedBootstrapping.getLastDirInPath(bootstrapURL);
						// Set here because bootstrapping runs before main assigns the output
						// directory from the parsed command line.
						FileUtil.GLOBALOUTPUTDIRECTORY = outputPath;
						String targetBasePath = FileUtil.getOutputDirectory(isDevEnv)+lastDir;
						localBootstrapPath = targetBasePath;
						File targetBasePathFile = new File(targetBasePath);
						boolean startedBootstrapping = false;
						// A missing target directory is created and counts as the start of
						// bootstrapping. If mkdirs fails, the run aborts.
						if(!targetBasePathFile.exists()) {
							//create the bootstrapping environment
							startedBootstrapping = true;
							SysOut.println("Starting bootstrapping of execution environment:", SysOut.OUTPUTMODE.BOTH, true);
							if(!targetBasePathFile.mkdirs()) {
								SysOut.println("    Failed to create directory tree '"+targetBasePath+"' - Aborting", SysOut.OUTPUTMODE.BOTH, true);
								SysOut.println("\nDeployment aborted", SysOut.OUTPUTMODE.BOTH, true);;
								throw new AbortCommandLineException();
							}
							SysOut.println("    Created directory tree '"+targetBasePath+"'", SysOut.OUTPUTMODE.BOTH, true);
						}
						// The remote listing is compared with the files already present, and only
						// the missing ones are fetched. A rerun therefore resumes an interrupted
						// bootstrap, and files that already exist are never replaced.
						GitBasedBootstrapping.GitFiles filesToDownload = GitBasedBootstrapping.getFilesListFromGit(log, true, bootstrapURL, false);
						//only download the files that are not yet present locally
						File[] existingFiles = FileUtil.listFilesInDirectory(targetBasePath);
						
						GitBasedBootstrapping.GitFiles finalFilesToDownload = GitBasedBootstrapping.getMissingFiles(filesToDownload, existingFiles);
						if(!finalFilesToDownload.files.isEmpty()) {
							for(GitBasedBootstrapping.GitFile gitFile : finalFilesToDownload.files) {
								// Prints the start banner at most once, even when the directory
								// already existed and files are missing.
								if(!startedBootstrapping) {
									startedBootstrapping = true;
									SysOut.println("Starting bootstrapping of execution environment:", SysOut.OUTPUTMODE.BOTH, true);
								}
								DownloadResult result = GitManagerUtil.downloadFile(log, true, false, gitFile.download_url, null, null, null, targetBasePath, gitFile.name, false);
								// A 404 gets its own message because the listed file does not
								// exist remotely. Any other unsuccessful download prints its
								// timing and error. Both cases abort.
								if(result.httpStatusCode == 404) {
									SysOut.println("    Failed to download '"+gitFile.download_url+"' - File does not exist, aborting", SysOut.OUTPUTMODE.BOTH, true);
									SysOut.println("\nDeployment aborted", SysOut.OUTPUTMODE.BOTH, true);;
									throw new AbortCommandLineException();
								}
								if(!result.success) {
									SysOut.println("    Error downloading resource from URL '"+gitFile.download_url+"' - took "+ DateUtil.convertMillisToString(result.dureation) 
												+ "\n        Local file existed '"+result.fileExisted+"', Local file deleted '"+result.fileOverwritten+"'"
												+"\n        Error message: "+result.error, SysOut.OUTPUTMODE.BOTH, true);
									throw new AbortCommandLineException();
								}
								// A downloadSize of -1 means the size is unknown, and the size
								// note is left out.
								SysOut.printlnDetailed("    Successfully downloaded resource from URL '"+gitFile.download_url+"' - took "+ DateUtil.convertMillisToString(result.dureation)+ 
										"\n        Stored file: '"+result.fileName+"' "
										+ (result.downloadSize != -1 ? "(Size: "+Util.humanReadableByteCountSI(result.downloadSize)+")" : "")
										+ " in path '"+result.path+"'", SysOut.OUTPUTMODE.BOTH, true);
							}
						} else {
							SysOut.println("No bootstrapping of execution environment is required, all files are present\n", SysOut.OUTPUTMODE.BOTH, true);
						}
						// The completion line appears only if something was created or downloaded.
						if(startedBootstrapping) {
							SysOut.println("Completed bootstrapping of environment\n\n", SysOut.OUTPUTMODE.BOTH, true);
						}
					}
				} else {
					SysOut.println("Skipping bootstrapping execution environment as flag '"+PARAM_DISABLEACCESSTOGITHUB+"' is set\n", SysOut.OUTPUTMODE.BOTH, true);
				}
			}

			//check config file version
			if(deploymentBasePath != null) {
				// The version check uses the same absolute base path that validation uses below,
				// and runs only when -ibp was given.
				String configBasepath = FileUtil.ensureAbsolutePathForInput(deploymentBasePath, true, isDevEnv);
				PropertiesFileHandler.checkPropsFileVersion(log, 1, isLocalMode, false, skipDownloadFromGitHub, configBasepath, configFileName, geoConfigFileNameBase);
			}
			
			// The help column starts at 29 and widens to the longest parameter name declared by
			// the validation settings.
			int maxIndent = PARAM_MAXLENGTH;
			ValidationSettings validation = null;
			if(deploymentBasePath != null) {
				// Validation settings come from the base path plus the common config file name.
				// They contribute errors, warnings, extra command-line parameters and an optional
				// start message.
				validation = Validation.getValidationSettings(log, FileUtil.ensureAbsolutePathForInput(deploymentBasePath, true, isDevEnv)+configFileName, PARAM_CONFIGFILENAME, PARAM_CONFIGFILENAME_SHORT, additionalParams, cmdProps);
				errorMessages.addAll(validation.errorMessages);
				warningMessages.addAll(validation.warningMessages);
				if(deploymentBasePath != null) {
					for(Validation.CmdLineValidationParam arg : validation.cmdLineValidationArgs) {
						if(arg.paramName.length() > maxIndent) {
							maxIndent = arg.paramName.length();
						}
					}
				}
			}

			// Required-parameter checks are skipped when help is requested, so '-Help' alone shows
			// usage without listing missing parameters as errors.
			if(!isHelpRequested) {
				// Valid combinations are the portal URL alone, or both the login server and the
				// token. For example, -ocls without -oclt reports the missing token, and -pipurl
				// together with -ocls reports mutual exclusion.
				if(pakInstallerURL == null) {
					if(ocpAdminURL == null) {
						errorMessages.add("Parameter '"+PARAM_OCLOGINSERVER+"' not specified");
					}
					if(ocpAdminToken == null) {
						errorMessages.add("Parameter '"+PARAM_OCLOGINTOKEN+"' not specified");
					}
				} else {
					if(ocpAdminURL != null || ocpAdminToken != null) {
						errorMessages.add("Parameters '"+PARAM_OCLOGINSERVER+"'/'"+PARAM_OCLOGINTOKEN+"' and parameter '"+PARAM_PAKINSTALLERPORTALURL+"' are mutually exclusive");
					}
				}
				if(deploymentBasePath == null) {
					errorMessages.add("Parameter '"+PARAM_BASEPATH+"' not specified");
				}
				if(automationScript == null) {
					errorMessages.add("Parameter '"+PARAM_AUTOMATIONSCRIPT+"' not specified");
				} 
				// validation is non-null here because it was loaded whenever the base path is set.
				// Each non-optional parameter it declares must appear among the additional
				// parameters.
				if(deploymentBasePath != null) {
					for(Validation.CmdLineValidationParam arg : validation.cmdLineValidationArgs) {
						if(!arg.paramOptional) {
							if(arg.paramName.length() > maxIndent) {
								maxIndent = arg.paramName.length();
							}
							if(!additionalParams.containsKey(arg.paramName)) {
								errorMessages.add("Parameter '"+arg.paramName+"' not specified");
							}
						}
					}
				}
			}
			
			// A non-blank start message from the validation settings is shown before the usage
			// screen or the run.
			if(validation != null && validation.startMessage != null && validation.startMessage.trim().length() > 0) {
				SysOut.println(validation.startMessage+"\n", SysOut.OUTPUTMODE.BOTH, true);
			}
			// Help or any error prints the full usage screen and the messages, then ends the
			// process.
			if(isHelpRequested || !errorMessages.isEmpty()) {
				System.out.println("\nUsage instructions (parameters):");
				// Every description starts at column maxIndent + 9 after the leading spaces. For
				// -Help with maxIndent 29 the line holds 2 quote characters, 5 name characters and
				// spaces(29 - 5 + 6 + 1) = 31 spaces, 38 in total, the same width a name pair
				// reaches.
				System.out.println("    '"+PARAM_HELP+"'"+spaces(maxIndent-PARAM_HELP.length()+PARAM_INDENTCORRECTION+1)+" - Shows this output (if '"+PARAM_BASEPATH+"' is specified deployment specified config parameters will be shown)");
				// A pair uses 1 + long + 6 + short + 2 characters before padding, so subtracting
				// both name lengths from maxIndent ends it at the same column.
				System.out.println("    '"+PARAM_BOOTSTRAPURL+"=' / '"+PARAM_BOOTSTRAPURL_SHORT+"='"+spaces(maxIndent-PARAM_BOOTSTRAPURL.length()-PARAM_BOOTSTRAPURL_SHORT.length())+" - (Optional) URL to the Github project and path to pull the config files from if not existing locally");
				System.out.println("    '"+PARAM_PAKINSTALLERPORTALURL+"=' / '"+PARAM_PAKINSTALLERPORTALURL_SHORT+"='"+spaces(maxIndent-PARAM_PAKINSTALLERPORTALURL.length()-PARAM_PAKINSTALLERPORTALURL_SHORT.length())+" - URL of the Pak Installer Portal (mutually exclusive to '"+PARAM_OCLOGINSERVER+"' & '"+PARAM_OCLOGINTOKEN+"')");
				System.out.println("    '"+PARAM_OCLOGINSERVER+"=' / '"+PARAM_OCLOGINSERVER_SHORT+"='"+spaces(maxIndent-PARAM_OCLOGINSERVER.length()-PARAM_OCLOGINSERVER_SHORT.length())+" - Full server URL of the OCP environment to perform REST request to retrieve config values (mutually exclusive to '"+PARAM_PAKINSTALLERPORTALURL+"')");
				System.out.println("    '"+PARAM_OCLOGINTOKEN+"=' / '"+PARAM_OCLOGINTOKEN_SHORT+"='"+spaces(maxIndent-PARAM_OCLOGINTOKEN.length()-PARAM_OCLOGINTOKEN_SHORT.length())+" - API token to access the OCP environment (mutually exclusive to '"+PARAM_PAKINSTALLERPORTALURL+"')");
				System.out.println("    '"+PARAM_CP4BAADMINPWD+"=' / '"+PARAM_CP4BAADMINPWD_SHORT+"='"+spaces(maxIndent-PARAM_CP4BAADMINPWD.length()-PARAM_CP4BAADMINPWD_SHORT.length())+" - (Optional for a Starter deployment type) Password for the admin user used to deploy the solution");
				System.out.println("    '"+PARAM_CONFIGFILENAME+"=' / '"+PARAM_CONFIGFILENAME_SHORT+"='"+spaces(maxIndent-PARAM_CONFIGFILENAME.length()-PARAM_CONFIGFILENAME_SHORT.length())+" - (Optional, defaults to 'config') Name of the configuration file to use if other than config.properties, where the file ending is not specified here");
				System.out.println("    '"+PARAM_AUTOMATIONSCRIPT+"=' / '"+PARAM_AUTOMATIONSCRIPT_SHORT+"='"+spaces(maxIndent-PARAM_AUTOMATIONSCRIPT.length()-PARAM_AUTOMATIONSCRIPT_SHORT.length())+" - Name of the automation script to execute");
				System.out.println("    '"+PARAM_BASEPATH+"=' / '"+PARAM_BASEPATH_SHORT+"='"+spaces(maxIndent-PARAM_BASEPATH.length()-PARAM_BASEPATH_SHORT.length())+" - Base path in which to search for the config file");
				System.out.println("    '"+PARAM_OUTPUTPATH+"=' / '"+PARAM_OUTPUTPATH_SHORT+"='"+spaces(maxIndent-PARAM_OUTPUTPATH.length()-PARAM_OUTPUTPATH_SHORT.length())+" - (Optional) If specified base path for writing files to (mainly log files), otherwise current directory is used");
				System.out.println("    '"+PARAM_PRINTDETAILEDTOCONSOLE+"'"+spaces(maxIndent-PARAM_PRINTDETAILEDTOCONSOLE.length()+PARAM_INDENTCORRECTION+1)+" - (Optional) If specified the detailed messages will be printed to the console (if configured to not only go to the output file)");
				System.out.println("    '"+PARAM_PRINTTRACETOCONSOLE+"'"+spaces(maxIndent-PARAM_PRINTTRACETOCONSOLE.length()+PARAM_INDENTCORRECTION+1)+" - (Optional) If specified the trace messages will be printed to the console (if configured to not only go to the output file)");
				System.out.println("    '"+PARAM_ENABLECONSOLEDEBUGOUTPUT+"'"+spaces(maxIndent-PARAM_ENABLECONSOLEDEBUGOUTPUT.length()+PARAM_INDENTCORRECTION+1)+" - (Optional) If specified the debug messages will be printed to the console (if configured to not only go to the output file)");
				System.out.println("    '"+PARAM_DISABLEACCESSTOGITHUB+"'"+spaces(maxIndent-PARAM_DISABLEACCESSTOGITHUB.length()+PARAM_INDENTCORRECTION+1)+" - (Optional) If specified all downloads from GitHub are disabled globally (required resources need to be provided locally)");
				// The proxy lines are printed without '=', which makes them two characters shorter
				// than other pairs; the +2 restores the alignment.
				System.out.println("    '"+PARAM_PROXY_SCENARIO+"' / '"+PARAM_PROXY_SCENARIO_SHORT+"'"+spaces(maxIndent-PARAM_PROXY_SCENARIO.length()-PARAM_PROXY_SCENARIO_SHORT.length()+2)+" - (Optional) If HTTP/S proxy, defines types of calls ('GitHub'=only for GitHub, 'CP'=only for Cloud Pak, 'GitHubAndCP'=both");
				System.out.println("    '"+PARAM_PROXY_SCHEME+"' / '"+PARAM_PROXY_SCHEME_SHORT+"'"+spaces(maxIndent-PARAM_PROXY_SCHEME.length()-PARAM_PROXY_SCHEME_SHORT.length()+2)+" - (Optional) If HTTP/S proxy, defines the scheme to use to connect to the proxy (http or https, defaults to http)");
				System.out.println("    '"+PARAM_PROXY_HOST+"' / '"+PARAM_PROXY_HOST_SHORT+"'"+spaces(maxIndent-PARAM_PROXY_HOST.length()-PARAM_PROXY_HOST_SHORT.length()+2)+" - (Optional) If HTTP proxy, defines its URL");
				System.out.println("    '"+PARAM_PROXY_PORT+"' / '"+PARAM_PROXY_PORT_SHORT+"'"+spaces(maxIndent-PARAM_PROXY_PORT.length()-PARAM_PROXY_PORT_SHORT.length()+2)+" - (Optional) If HTTP proxy, defines its port");
				System.out.println("    '"+PARAM_PROXY_USER+"' / '"+PARAM_PROXY_USER_SHORT+"'"+spaces(maxIndent-PARAM_PROXY_USER.length()-PARAM_PROXY_USER_SHORT.length()+2)+" - (Optional) If HTTP proxy and authentication required, defines the user name");
				System.out.println("    '"+PARAM_PROXY_PWD+"' / '"+PARAM_PROXY_PWD_SHORT+"'"+spaces(maxIndent-PARAM_PROXY_PWD.length()-PARAM_PROXY_PWD_SHORT.length()+2)+" - (Optional) If HTTP proxy and authentication required, defines the password");
				System.out.println("    '"+PARAM_VALIDATECONFIG+"'"+spaces(maxIndent-PARAM_VALIDATECONFIG.length()+PARAM_INDENTCORRECTION+1)+" - (Optional) If specified the configuration of actions and sub actions will only be validated");  
				System.out.println("    '"+PARAM_SKIPAUTOMATICUPDATE+"'"+spaces(maxIndent-PARAM_SKIPAUTOMATICUPDATE.length()+PARAM_INDENTCORRECTION+1)+" - (Optional) If specified skips any checking/updating if a newer version of the automation script exists on the server");  
				// Deployment-specific parameters are listed only when -ibp allowed the validation
				// settings to load.
				if(validation != null) {
					for(Validation.CmdLineValidationParam arg : validation.cmdLineValidationArgs) {
						System.out.println("    '"+arg.paramName+"='"+spaces(maxIndent-arg.paramName.length()+PARAM_INDENTCORRECTION)+" - "+arg.paramDescription);
					}
				}
				System.out.println("    '"+PARAM_PROPS+"'"+spaces(maxIndent-PARAM_PROPS.length()+PARAM_INDENTCORRECTION+1)+" - (Optional) If specified the remaining arguments allow to specify properties as input in the form 'key=value'");  
				if(validation == null) {
					System.out.println("\n    Deployment specific command line parameters can only be shown when parameter '"+PARAM_BASEPATH+"' is specified");
				}
				System.out.println("");
				printErrorAndWarningMessages(errorMessages, warningMessages);
				if(isHelpRequested) {
					System.out.println("\nOnly help screen requested, terminating");
				} else {
					System.out.println("\nDeployment aborted");
				}
				// System.exit does not return, so the finally blocks in main do not run on this
				// path and no serviceability archive is made.
				System.exit(-1);
			} else if(!warningMessages.isEmpty()) {
				printErrorAndWarningMessages(errorMessages, warningMessages);
			}
			
			return new CommandLine(log, validation, scriptDownloadPath, scriptSource, scriptName, scriptVersion, bootstrapURL, localBootstrapPath, isSaaSEnv, isDevEnv, isSkipCMCreation, isPrintConConfig, isLocalMode, pakInstallerURL, ocpAdminURL, ocpAdminToken, outputPath, deploymentBasePath, configFileName, geoConfigFileNameBase, cp4baNamespace, cp4baAdminPwd, automationScript, printDetailedOutputToConsole, printTraceOutputToConsole, enableConsoleDebugOutput, validateConfigOnly, validateConfigOnlyWithInfo, skipScriptUpdate, skipDownloadFromGitHub, additionalParams, cmdProps);
		}

		public boolean retrieveConfigurationFromOCP() {
			// Returns true if either value is set. After readCommandLine's checks, both are set in
			// that case, and neither is set when the portal URL is used.
			if(this.ocpAdminURL == null && this.ocpAdminToken == null) {
				return false;
			} else {
				return true;
			}
		}
		
		private static void printErrorAndWarningMessages(List<String> errorMessages, List<String> warningMessages) {
			// The headings switch to plural when more than one message is listed. Errors are
			// printed before warnings.
			int size = errorMessages.size();
			if(size > 0) {
				SysOut.println("Error"+(size > 1 ? "s" : "")+" parsing command line:", SysOut.OUTPUTMODE.BOTH, true);
			}
			for(int index = 0;index<size;index++) {
				String msg = errorMessages.get(index);
				SysOut.println("   "+msg, SysOut.OUTPUTMODE.BOTH, true);
			}
			size = warningMessages.size();
			if(size > 0) {
				SysOut.println("\nWarning"+(size > 1 ? "s" : "")+" parsing command line:", SysOut.OUTPUTMODE.BOTH, true);
			}
			for(int index = 0;index<size;index++) {
				String msg = warningMessages.get(index);
				SysOut.println("   "+msg, SysOut.OUTPUTMODE.BOTH, true);
			}		
		}
	}

	public static void main(String[] args) {
		// Both global settings must be in place before argument parsing, because parsing already
		// prints output and resolves directories.
		FileUtil.TOOLTMPDIRNAME = TOOLTMPDIR;
		SysOut.setOutputMode(SysOut.OUTPUTMODE.BOTH);
		
		//parse args
		String collectorZipFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+"_collector.zip";
		CommandLine cmd = null;
		DeploymentAutomationParamReader previousParams = null;
		DeploymentAutomationParamReader params = null;
		boolean executionFailed = false;
		try {
			SysOut.printlnNotDetailed(NAME+" - "+VERSION+"\n");
			// The inner finally prints the invocation line even when parsing throws; cmd is then
			// null and every field shows '-unknown-'.
			try {
				cmd = CommandLine.readCommandLine(args);

				// Console mapping for trace and detailed output follows the parsed flags from here
				// on.
				SysOut.setMapTraceOutputToConsole(cmd.printTraceOutputToConsole);
				SysOut.setMapDetailedOutputToConsole(cmd.printDetailedOutputToConsole);
				
				FileUtil.GLOBALOUTPUTDIRECTORY = cmd.outputPath;
			} finally {
				//do some output
				String msg = "Invoked from '"+(cmd != null && cmd.scriptName != null ? cmd.scriptName : "-unknown-")+"'"+
						", Version '"+(cmd != null && cmd.scriptVersion != null ? cmd.scriptVersion : "-unknown-")+"'"+
						" (Download path '"+ (cmd != null && cmd.scriptDownloadPath != null ? cmd.scriptDownloadPath : (cmd != null && cmd.isLocalMode) ? "-local mode-" : "-unknown-")+"')";
				if(cmd != null) {
					// The directories are printed only in dev mode or when an output path was
					// given.
					if(cmd.isDevEnv || cmd.outputPath != null) {
						String outputText = cmd.isDevEnv ? "" : "";
						outputText += cmd.isDevEnv ? "\nRunning in development environment mode - " : "\n";
						outputText += "";
						outputText += "Using tmp storage directory '"+FileUtil.getInputDirectory(cmd.isDevEnv)+"'"
								+", Using output directory '"+FileUtil.getOutputDirectory(cmd.isDevEnv)+"'\n";
						SysOut.println(outputText);
					}
				}
				SysOut.printlnDetailed(NAME+" - "+VERSION+" - "+msg+"\n");
			}
			
			// cmd is non-null here: readCommandLine either returns a value, throws, or exits the
			// process.
			for(GEO geo : cmd.getGeos()) {
				 String collectorZipFilePath = FileUtil.getOutputDirectory(cmd.isDevEnv)+collectorZipFileName;
				
				long startExecution = System.currentTimeMillis();
				// A new reader is built for each geo. It receives the last reader that passed
				// validation, or null for the first valid geo.
				params = new DeploymentAutomationParamReader(cmd.log, 
						cmd.validation,
						cmd.isSaaSEnv, 
						cmd.isDevEnv, 
						cmd.pakInstallerPortalURL, 
						cmd.ocpAdminURL, 
						cmd.ocpAdminToken,
						geo, 
						cmd.configFileName, 
						cmd.geoConfigFileNameBase+geo+CONFIGFILE_FILEENDING,
						cmd.deploymentBasePath, 
						collectorZipFileName,
						collectorZipFilePath,
						cmd.getUMSClientSecret(),
						cmd.cp4baAdminPwd,
						cmd.cp4baNamespace,
						cmd.disableAccessToGitHub,
						cmd.params,
						cmd.cmdProps,
						cmd.validateConfigOnly,
						cmd.validateConfigOnlyWithInfo,
						previousParams);
				
				// A geo that fails validation is skipped and reported. It does not mark the run as
				// failed, so the remaining geos still run.
				List<String> validationMessages = params.validate();
				if(!validationMessages.isEmpty()) {
					SysOut.println("---------------------------- Skipping Installation ----------------------------", SysOut.OUTPUTMODE.BOTH, true);
					SysOut.println("Geo '"+geo+"', OpenShift environment '"+params.getRetrievalConfig().ocpBaseUrl+"', unique environment name '"+params.getUniqueEnvironmentName()+"'\n", SysOut.OUTPUTMODE.BOTH, true);
					DeploymentAutomationParamReader.printValidationErrorMessages(validationMessages);
					System.out.println("\n"); //newline and separator
					continue;
				}
				// Updated only after validation passes, so the next geo and the finally block see
				// the last valid reader.
				previousParams = params;
				ILog debug = params.getLogger();

				// Certificate checks are switched off only when the retrieved configuration asks
				// for it.
				if(params.getRetrievalConfig().disableSSLCheck) {
					//disabling ssl check if required for scope of command line running
					HttpUtil.trustAllCerts();	
				}
				
				final String METHOD = "main";
				// Evaluated once per geo, for the completion log at the end of the loop body.
				boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
				SysOut.println("\n---------------------------- Starting Deployment Automation (Start time: "+DATETIMEFORMATTER.format(LocalDateTime.now())+") ----------------------------");
				if(cmd.retrieveConfigurationFromOCP()) {
					SysOut.println("Environment configuration dynamically retrieved from OCP cluster '"+cmd.ocpAdminURL+"'\n");
				} else {
					SysOut.println("Environment configuration retrieved from properties file 'config'\n");
				}
				SysOut.println("Geo '"+geo+"', OCP environment '"+params.getRetrievalConfig().ocpBaseUrl+"', unique environment name '"+params.getUniqueEnvironmentName()+"', cluster version '"+params.getCP4BAVersionWithFP()+"', deployment pattern '"+params.getDeploymentType()+"'\n");

				
				//look up the automation script in the base path, then in the alternative root directory
				String automationScriptFile = null;
				// The script is looked up first in the base input path, then in the alternative
				// root directory; the first existing file wins.
				if(new java.io.File(params.getBaseInputPath()+cmd.automationScript).exists()) {
					automationScriptFile = params.getBaseInputPath()+cmd.automationScript;
				} else if(new java.io.File(params.getAlternativeRootDirectory()+cmd.automationScript).exists()) {
					automationScriptFile = params.getAlternativeRootDirectory()+cmd.automationScript;
				}
				
				// A missing script marks the run as failed but continues with the next geo.
				if(automationScriptFile == null) {
					String output = "Unable to find automation script file '"+cmd.automationScript+"' ";
					if(params.getAlternativeRootDirectory() != null) {
						output += "in neither base path '"+params.getBaseInputPath()+"' nor alternate path '"+params.getAlternativeRootDirectory()+"'";
					} else {
						output += "in base path '"+params.getBaseInputPath()+"' (no alternate path specified)";
					}
					SysOut.println(output);
					SysOut.println("\n---------------------------- Failed - Deployment Automation for geo '"+geo+"' ----------------------------");
					if(debug.isSevereLoggable(CLASSNAME)) {
						debug.log(LogLevel.SEVERE, CLASSNAME, "main",  (System.currentTimeMillis() - startExecution), "---------------------------- Failed - Deployment Automation for geo '"+geo+"' ----------------------------");
					}
					executionFailed = true;
					continue;
				}
				
				SysOut.println("Using automation script '"+automationScriptFile+"'"); 
				
				// print connection configuration if user asked for
				if(cmd.printConConfig != null) {
					RetrievalConfig rConfig = params.getRetrievalConfig();
					System.out.println(rConfig.getConfigForLocalUsageAsJSON(RetrievalConfig.INCLUDES.parseStringList(cmd.printConConfig), params).toString(1));
				}
				
				// The script is parsed by its name relative to the base input path, then executed
				// against the reader's global context. The result's hasFailed flag drives the
				// messages below.
				AutomationScriptHandler configActions = AutomationScriptHandler.parseAutomationScript(debug, 0, cmd.isLocalMode, cmd.skipAutomaticUpdate, params, params.getBaseInputPath(), cmd.automationScript);
				AutomationActionResult finalResult = configActions.executeActions(debug, 0, params, params.getGlobalContext());

				SysOut.println("\nOverall execution completed after "+DateUtil.convertMillisToString(System.currentTimeMillis()-startExecution, true));
				if(params.hasCompletionCommonMsg()) {
					SysOut.println("\n\n"+params.getCompletionCommonMsg());
				}
				// A failed result sets the overall failure flag and shows the failure message. A
				// success shows the success message and then handles the ConfigMap steps.
				if(finalResult.hasFailed) {
					executionFailed = true;
					if(params.hasCompletionFailureMsg()) {
						SysOut.println("\n"+params.getCompletionFailureMsg());
					}
				} else {
					if(params.hasCompletionSuccessMsg()) {
						SysOut.println("\n"+params.getCompletionSuccessMsg());
					}
					// If a ConfigMap name and message are configured, the ConfigMap is created
					// with the same information as the success message, unless -skipCMCreation was
					// given.
					if(params.hasCompletionSuccessConfigMapCreateNameAndMsg()) {
						if (!cmd.isSkippConfigMapCreation) {
							String configMapName = params.getCompletionSuccessCreateConfigMapName();
							if (params.addConfigMapToCP4BACluster(configMapName, "information", params.getCompletionSuccessCreateConfigMapMsg())) {
								SysOut.println("\n\nSuccessfully created ConfigMap '"+configMapName+"' with same information as above");
							} else {
								SysOut.println("\n\nFailed to create ConfigMap '"+configMapName+"' with same information as above");
							}
						} else {
							SysOut.println("\n\nSkipped creating ConfigMap - Explicitly disabled");
						}
					}
					// Deletion first checks that the ConfigMap exists and is skipped with a
					// message when it does not. -skipCMCreation suppresses deletion too.
					if(params.deleteConfigMapOnSuccess()) {
						if (!cmd.isSkippConfigMapCreation) {
							String configMapName = params.getCompletionSuccessDeleteConfigMapName();
							if (params.checkConfigMapExistsInCP4BACluster(configMapName)) {
								if(params.deleteConfigMapFromCP4BACluster(configMapName)) {
									SysOut.println("\n\nSuccessfully deleted ConfigMap '"+configMapName+"'");
								} else {
									SysOut.println("\n\nFailed to delete ConfigMap '"+configMapName+"'");
								}
							} else {
								SysOut.println("\n\nSkipped deletion of ConfigMap '"+configMapName+"' - ConfigMap does not exist");
							}
						} else {
							SysOut.println("\n\nSkipped deletion of ConfigMap - Explicitly disabled");
						}
					}
				}
				if(isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, METHOD,  (System.currentTimeMillis() - startExecution), "---------------------------- Completed Geo '"+geo+"' ----------------------------");
				}
			}
		} catch (RuntimeException e) {
			executionFailed = true;
			// The reason for an AbortCommandLineException was already printed where it was thrown,
			// so nothing more is shown here.
			if(e instanceof AbortCommandLineException) {
				//abort in command line execution, the reason is printed already; ends with exit code 1 below
			} else if(e instanceof AbstractAutomationRuntimeException) {
				// params may belong to the geo that was being processed, even one that failed
				// validation, so its failure message is shown if it has one.
				if(params != null && params.hasCompletionFailureMsg()) {
					SysOut.println("\n"+params.getCompletionFailureMsg());
				}
				SysOut.println("\nError: "+e.getMessage()+"\n\n--- Execution failed ---\n");
			} else {
				//unexpected runtime exception
				if(params != null && params.hasCompletionFailureMsg()) {
					SysOut.println("\n"+params.getCompletionFailureMsg());
				}
				// Unexpected exceptions also get the full stack trace.
				SysOut.println("\nError:\n"+e.getLocalizedMessage()+"\n\nStacktrace:\n"+ Util.getStacktrace(e)+"\n\n--- Execution failed ---\n");
			}
		} finally {
			// In manual-write mode the collected console output goes to the last valid geo's
			// console file. The completion line is then printed with System.out directly, after
			// that write.
			if(previousParams != null && SysOut.isManualWriteToFile()) {
				SysOut.writeOutputToFile(previousParams.getOutputConsoleFile());
				if(!executionFailed) {
					System.out.println("\n--- Execution completed ---");
				}
			} else {
				if(!executionFailed) {
					SysOut.println("\n--- Execution completed ---");
				}
			} 
			// Output files are closed before their names are collected into the archive below.
			SysOut.closeOutputFiles();
			if(executionFailed) {
				//in case of problems create a serviceability archive
				if(cmd == null || !cmd.isDevEnv) {
					List<String> collectFiles = new ArrayList<>();
					// The list holds the bootstrap directory and every SysOut log file that has a
					// name; paths that are null are left out.
					if(cmd != null && cmd.localBootstrapPath != null) {
						collectFiles.add(cmd.localBootstrapPath);
					}
					if(SysOut.getSysOutFileName() != null) {
						collectFiles.add(SysOut.getSysOutFileName());
					}
					if(SysOut.getDetailedFileName() != null) {
						collectFiles.add(SysOut.getDetailedFileName());
					}
					if(SysOut.getCombinedFileName() != null) {
						collectFiles.add(SysOut.getCombinedFileName());
					}
					if(SysOut.getTraceFileName() != null) {
						collectFiles.add(SysOut.getTraceFileName());
					}
					List<ServiceabilityUtil.VirtualFile> virtualFilesInRoot = new ArrayList<>();
					//add virtual file
					virtualFilesInRoot.add(new ServiceabilityUtil.VirtualFile("env-info.txt", "CP4BA Deployment Automation Utility - "+VERSION+"\n\n"
							+"Is run from Jar:   '"+Util.isRunFromJar()+"'\n"
							+"JAR name:          '"+Util.getRunFromJarFileNameOnly()+"'\n"
							+"Invoked from:      '"+(cmd != null && cmd.scriptName != null ? cmd.scriptName : "-unknown-")+"'"+
								" (Version '"+(cmd != null && cmd.scriptVersion != null ? cmd.scriptVersion : "-unknown-")+"'"+
								", Download path '"+ (cmd != null && cmd.scriptDownloadPath != null ? cmd.scriptDownloadPath : "-unknown-")+"')"));
					// The archive is named with the timestamped name computed at the start of
					// main.
					ServiceabilityUtil.collectServiceabilityOutput((cmd != null ? cmd.isDevEnv : false), collectorZipFileName, collectFiles, virtualFilesInRoot);
				} else {
					System.out.println("\nDid not create serviceability archive as executed in development mode");
				}
			}
		}
		// Any failure ends with exit code 1; a successful run returns from main normally.
		if(executionFailed) {
			System.exit(1);
		}
	}
}
