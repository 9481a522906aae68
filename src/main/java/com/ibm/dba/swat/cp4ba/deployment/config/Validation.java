/*
 * Builds a ValidationSettings object from a UTF-8 properties file: an optional start message,
 * command line parameter definitions and a required capability list. A missing file yields
 * settings holding only an error message, and bad parameter definitions become warnings instead of
 * failures. The capability string is taken from additionalParams before the file. It is resolved
 * by ReplacementVarResolver in static mode through DummyLocalConfig, whose parameter lookups read
 * three maps, and is then parsed by CAPABILITY.parseList. Exceptions raised while reading,
 * resolving or parsing are rethrown wrapped in a RuntimeException.
 */
package com.ibm.dba.swat.cp4ba.deployment.config;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.CSVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.CAPABILITY;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class Validation {
	public static final String CLASSNAME = Validation.class.getName();
	
	//file property tags
	private static final String STARTMESSAGE = "Message.Start";
	/**
	 * Holds a semicolon-separated list of parameter names; each name N is then looked up under the
	 * key "CmdLine_Param.N".
	 */
	private static final String COMMANDLINEVALIDATION_MAIN = "CmdLine_Params";
	/**
	 * A definition value must split into exactly two semicolon pieces, for example "true;Target
	 * namespace".
	 */
	private static final String COMMANDLINEVALIDATION_PARAM = "CmdLine_Param.";

	/**
	 * Looked up in additionalParams first, then in the file; if both lack it, ALL_CORE is assumed.
	 */
	private static final String CP4BA_CAPABILITY = "RequiredCP4BA_Capability";

	/**
	 * Minimal ILocalConfig handed to ReplacementVarResolver. Only getGlobalParam is implemented
	 * and every other method throws UnsupportedOperationException, so resolution works only while
	 * the resolver calls nothing but getGlobalParam.
	 */
	protected static class DummyLocalConfig implements ILocalConfig {

		private Properties commonProps;
		private Map<String, String> additionalParams;
		private Map<String, String> cmdProps;

		public DummyLocalConfig(Properties commonProps, Map<String, String> additionalParams, Map<String, String> cmdProps) {
			this.commonProps = commonProps;
			this.additionalParams = additionalParams;
			this.cmdProps = cmdProps;
		}

		/**
		 * Drops the first and last character of the name, so a 5-character name yields its middle
		 * 3. Names shorter than 2 characters throw StringIndexOutOfBoundsException. Lookup order
		 * is additionalParams, then cmdProps, then the file properties, whose values are turned to
		 * text with String.valueOf. If none has the key, it returns null.
		 */
		@Override
		public String getGlobalParam(String name) {
			// strip the enclosing delimiter characters from the variable name
			String specificName = name.substring(1, name.length()-1);
			String value = additionalParams.get(specificName);
			if (value != null) return value;
			value = cmdProps.get(specificName);
			if (value != null) return value;
			Object commonValue = commonProps.get(specificName);
			value = commonValue != null ? String.valueOf(commonValue) : null;
			if (value != null) return value;
			return null;
		}

		@Override
		public boolean isDevEnv() {
			throw new UnsupportedOperationException();
		}

		@Override
		public RetrievalConfig getRetrievalConfig() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isDownloadFromGitHubDisabled() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isOnlyValidation() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isOnlyValidationWithInfo() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isOnlyFileDownload() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isOnlyTestConnection() {
			throw new UnsupportedOperationException();
		}

		@Override
		public GEO getGEO() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getGEOAsString() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getResourcesBasePath() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getActionParam(String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object getGlobalParamObj(String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isStarterDeployment() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isEnterpriseDeployment() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isPakDeployerDeployment() {
			throw new UnsupportedOperationException();
		}

		@Override
		public CSVERSION getCSVersion() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getCSVersionWithFP() {
			throw new UnsupportedOperationException();
		}

		@Override
		public CP4BAVERSION getCP4BAVersion() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getCP4BAVersionWithFP() {
			throw new UnsupportedOperationException();
		}

		@Override
		public CP4BACluster getCP4BACluster() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void updateCP4BACluster() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void reloadOCPConfiguration() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getCPDRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getOPSRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getADSDesignerRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getADPDesignerRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getBAWAuthoringRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getBASRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAPPEngineRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getICNRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getCPEUrlPrefix() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getCPERESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getCPEStfulUrlPrefix() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getCPEStfulRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getCPEStlessRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getCPEStlessUrlPrefix() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getESRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getBAIBPCRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isLocalGiteaAvailable() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getLocalGiteaRepoUser() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getLocalGiteaRepoPwd() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getLocalGiteaRepoAPIKey() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getGiteaRESTEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isLocalMailAvailable() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getLocalMailClientEndpointUrl() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isLocalLDAPAvailable() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Map<String, Object> getConfigurationMap() {
			throw new UnsupportedOperationException();
		}
		
	}

	/**
	 * Immutable holder for one parsed command line parameter definition: its name from the list
	 * key, whether it is optional, and its description.
	 */
	public static class CmdLineValidationParam {
		public final String paramName;
		public final boolean paramOptional;
		public final String paramDescription;
		
		public CmdLineValidationParam(String paramName, boolean paramOptional, String paramDescription) {
			this.paramName = paramName;
			this.paramOptional = paramOptional;
			this.paramDescription = paramDescription;
		}
		
		/**
		 * Used only to build finest-level log messages.
		 */
		@Override
		public String toString() {
			return new StringBuilder()
					.append("Param name '")
					.append(this.paramName)
					.append("', isOptional '")
					.append(this.paramOptional)
					.append("', description '")
					.append(this.paramDescription)
					.append("'")
					.toString();
		}
	}
	
	/**
	 * Reads the given properties file and collects the start message, the command line
	 * parameter definitions and the required capabilities.
	 * If the file does not exist, the returned settings only contain an error message.
	 * 
	 * @param fileName
	 * @return the collected validation settings
	 */
	public static ValidationSettings getValidationSettings(ILog log, String fileName, String paramName, String paramNameShort, Map<String, String> additionalParams, Map<String, String> cmdProps) {
		// Evaluated once so the log strings below are built only when finest logging is enabled.
		final boolean isFinestLoggable = log.isExplicitFinestLoggable(CLASSNAME);

		ValidationSettings settings = new ValidationSettings();
		
		// A relative fileName is resolved against the process working directory. This case returns
		// early with one error message and no exception, leaving the caller to decide whether to
		// exit.
		if (!new File(fileName).exists()) {
			settings.errorMessages.add(new StringBuilder()
					.append("ERROR - File '")
					.append(fileName)
					.append("' does not exist. Ensure file exists or specify config file name using parameter '")
					.append(paramName)
					.append("=' or '")
					.append(paramNameShort)
					.append("=' - exiting")
					.toString());
			return settings;
		}
		
		Properties commonProps = new Properties();
		try {
			// Any read failure goes to the catch at the end and is rethrown.
			FileUtil.readPropertiesFileUTF8(commonProps, fileName);
	
			// Stays null if the key is absent.
			settings.startMessage = commonProps.getProperty(STARTMESSAGE);
			
			String cmdLineProps = commonProps.getProperty(COMMANDLINEVALIDATION_MAIN);
			if (isFinestLoggable) {
				log.logFinest(CLASSNAME, "getValidationSettings", new StringBuilder()
						.append(COMMANDLINEVALIDATION_MAIN)
						.append(": '")
						.append(cmdLineProps)
						.append("'")
						.toString());
			}
			// A blank list adds no parameters and no warning. An absent key (null) goes to the
			// else branch, becomes an empty array and also adds nothing.
			if (cmdLineProps!=null && cmdLineProps.trim().length()==0) {
				// nothing to add
			} else {
				// String.split drops trailing empty pieces, so "ns;user;" gives ["ns","user"]. An
				// inner empty piece in "ns;;user" is kept and is looked up as "CmdLine_Param.".
				// Names are not trimmed, so "ns; user" looks up "CmdLine_Param. user".
				String[] cmdLinePropsArr = cmdLineProps!=null?(new StringBuilder(cmdLineProps)).toString().split(";"):new String[0];
				for (int i =0; i<cmdLinePropsArr.length; i++) {
					String cmlLineArgDef = commonProps.getProperty(new StringBuilder().append(COMMANDLINEVALIDATION_PARAM).append(cmdLinePropsArr[i]).toString());
					// A missing or blank definition adds a warning and skips only this parameter;
					// the loop goes on with the next name.
					if (cmlLineArgDef == null || cmlLineArgDef.trim().length()<=0) {
						if (isFinestLoggable) {
							log.logFinest(CLASSNAME,
									"getValidationSettings", new StringBuilder()
											.append("WARNING - No '")
											.append(COMMANDLINEVALIDATION_PARAM)
											.append(cmdLinePropsArr[i])
											.append("' found to define command line argument - will be ignored")
											.toString());
						}
						settings.warningMessages.add(new StringBuilder()
								.append("WARNING - No '")
								.append(COMMANDLINEVALIDATION_PARAM)
								.append(cmdLinePropsArr[i])
								.append("' found to define command line argument - will be ignored")
								.toString());
					} else {
						// Example: "true;Namespace" gives 2 pieces and is accepted. "true;a;b"
						// gives 3 pieces and "true;" gives 1, because the trailing empty piece is
						// dropped; both are rejected. A description can therefore contain no
						// semicolon.
						String[] argParams = cmlLineArgDef.split(";");
						if (argParams.length!=2) {
							if (isFinestLoggable) {
								log.logFinest(CLASSNAME, "getValidationSettings", new StringBuilder()
										.append("WARNING - '")
										.append(COMMANDLINEVALIDATION_PARAM)
										.append(cmdLinePropsArr[i])
										.append("' value illegal, needs to contains 2 semicolon separated pieces (mandatory/optional;description) - will be ignored")
										.toString());
							}
							settings.warningMessages.add(new StringBuilder()
									.append("WARNING - '").append(COMMANDLINEVALIDATION_PARAM).append(cmdLinePropsArr[i]).append("' value illegal, needs to contains 2 semicolon separated pieces (mandatory/optional;description) - will be ignored")
									.toString());
						} else {
							// Boolean.valueOf yields true only for "true", ignoring case; any
							// other first piece gives false. The description is kept untrimmed.
							CmdLineValidationParam param = new CmdLineValidationParam(cmdLinePropsArr[i], Boolean.valueOf(argParams[0]), argParams[1]);
							if (isFinestLoggable) {
								log.logFinest(CLASSNAME, "getValidationSettings", param.toString());
							}
							// Parameters are added in the order they appear in the list value.
							settings.addCmdLineParamValidation(param);
						}
					}
				}
			}
			// containsKey is used, so a key present with a null value yields null and falls back
			// to ALL_CORE. additionalParams must not be null; if it is, the NullPointerException
			// is wrapped by the catch below.
			String capabilityString = additionalParams.containsKey(CP4BA_CAPABILITY)?additionalParams.get(CP4BA_CAPABILITY):commonProps.getProperty(CP4BA_CAPABILITY);
			if (capabilityString == null) {
				if (isFinestLoggable) {
					log.logFinest(CLASSNAME, "getValidationSettings",
							"Did not find definition of parameter 'RequiredCP4BA_Capability' assuming value of ALL_CORE");
				}
				settings.warningMessages.add("Did not find definition of parameter 'RequiredCP4BA_Capability' assuming value of ALL_CORE");
				// The default name still goes through resolution and parsing below like any
				// configured value.
				capabilityString = CAPABILITY.ALL_CORE.name;
			} else {
				if (isFinestLoggable) {
					log.logFinest(CLASSNAME, "getValidationSettings", new StringBuilder()
							.append("Capabilities: '")
							.append(capabilityString)
							.append("'")
							.toString());
				}
			}
			// STATIC mode with DummyLocalConfig: placeholders in the capability string are filled
			// from additionalParams, cmdProps and then the file, via getGlobalParam.
			String resolvedCapabilityString = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.STATIC, new DummyLocalConfig(commonProps, additionalParams, cmdProps), null, null, false, false, capabilityString);
			// Only the capabilities list from the parse result is kept on the settings.
			settings.setCapabilities(CAPABILITY.parseList(log, null, resolvedCapabilityString).capabilities);
			
		} catch (Exception e) {
			// Wraps every failure inside the try, including parse and resolve errors. The message
			// carries e.toString() and the original exception stays as the cause.
			throw new RuntimeException(new StringBuilder()
					.append("Error reading properties file ")
					.append(e).toString(), e);
		}		
		
		// Settings returned here may still carry warnings for skipped parameter definitions or the
		// assumed capability.
		return settings;
	}

}
