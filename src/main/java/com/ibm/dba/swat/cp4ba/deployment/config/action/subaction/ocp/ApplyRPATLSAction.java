/*
 * Turns a JSON config into an action that makes the CP4BA cluster trust the RPA server, and
 * applies it when run. createFromJSON checks the two file-name parameters and resolves their
 * variables once, and run reads both files under the parent's resource path. It creates the
 * certificate secret only if none with that name exists, adds it to the trusted certificates and
 * compares the custom XML with the cluster's studio configuration. The cluster is saved only if
 * one of the two steps changed something; otherwise the result is SKIP.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sub-action that lets the CP4BA deployment trust the RPA server: the RPA certificate (PEM file) goes
 * into a secret named after the file, which is added to the cluster's trusted certificates, and the
 * custom XML (template file) is set in the studio configuration of the CP4BA cluster resource.
 */
public class ApplyRPATLSAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = ApplyRPATLSAction.class.getName();

	public static final String IDENTIFIER = "APPLYRPATLS";

	// json keys:
	protected static final String CERTIFICATEFILE = "certificateFileNameRPAPEM";
	protected static final String CUSTOMXMLTEMPLATEFILE = "customxmlTemplateFileName";

	/**
	 * These names serve both validation and the missing-parameter check for an enabled action.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {CERTIFICATEFILE, CUSTOMXMLTEMPLATEFILE});

	private String certificateFileNameRPAPEM;
	private String customxmlTemplateFileName;

	public static ApplyRPATLSAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ApplyRPATLSAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null enabled state counts as disabled, so both files are only required for an
			// action that will run.
			if (isEnabled != null && isEnabled) {
				for (String param : EXPECTEDCONFIGPARAMS) {
					if (!config.has(param)) throw new IllegalArgumentException("Parameter '" + param + "' is missing");
				}
			}
		}
		// Variables are resolved here, at creation, so the fields and toJSON hold resolved names
		// rather than the raw config values.
		String certificateFile = config.has(CERTIFICATEFILE) ? resolve(debug, localConfig, config.getString(CERTIFICATEFILE)) : null;
		String customXMLFile = config.has(CUSTOMXMLTEMPLATEFILE) ? resolve(debug, localConfig, config.getString(CUSTOMXMLTEMPLATEFILE)) : null;
		return new ApplyRPATLSAction(commonData, certificateFile, customXMLFile);
	}

	public ApplyRPATLSAction(CommonData commonData, String certificateFileNameRPAPEM, String customxmlTemplateFileName) {
		super(commonData, false); // not wildcard enabled
		this.certificateFileNameRPAPEM = certificateFileNameRPAPEM;
		this.customxmlTemplateFileName = customxmlTemplateFileName;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(CERTIFICATEFILE, certificateFileNameRPAPEM);
		result.put(CUSTOMXMLTEMPLATEFILE, customxmlTemplateFileName);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
		// Both file names are taken relative to this path, for example base + parent path + "/" +
		// "rpa.pem".
		String basePath = localConfig.getResourcesBasePath() + parent.getRelativeBasePath() + "/";
		try {
			// Both files are read before the cluster is touched, so a missing or unreadable file
			// fails the action with nothing changed.
			String certificate = FileUtil.readFileToString(basePath + certificateFileNameRPAPEM);
			String customXML = FileUtil.readFileToString(basePath + customxmlTemplateFileName);
			// Only the text after the last dot is cut: "rpa.server.pem" gives "rpa.server", and
			// "rpacert" stays as it is.
			String secretName = certificateFileNameRPAPEM.contains(".") ? certificateFileNameRPAPEM.substring(0, certificateFileNameRPAPEM.lastIndexOf('.')) : certificateFileNameRPAPEM;

			// If no "OCPEnv" object is registered, envInfo is null and this throws a
			// NullPointerException, which the catch reports as a failure.
			CP4BACluster cluster = envInfo.getCP4BACluster();
			// An existing secret with this name is reused as it is, even if the certificate file
			// now holds different content.
			if (!envInfo.getSecret(cluster.namespace, secretName).found()) {
				Secret secret = cluster.createSecret(log, secretName, "tls.crt", certificate, false);
				if (secret.isFailure()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create secret '" + secretName + "' - Error " + secret.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Created secret '" + secretName + "' holding the RPA certificate");
			}
			boolean added = envInfo.addTrustedCertificateToCP4BACluster(secretName, false);
			// The cluster is fetched again after the trusted certificate is added, so the check
			// and setCustomXML act on the object envInfo holds afterwards.
			cluster = envInfo.getCP4BACluster();
			JSONObject spec = new JSONObject(cluster.getRawJSONCopy()).optJSONObject("spec");
			JSONObject studioConfig = spec != null ? spec.optJSONObject("bastudio_configuration") : null;
			// A missing spec, studio configuration or custom_xml value counts as changed, because
			// optString returns null here and equals(null) is false.
			boolean xmlChanged = studioConfig == null || !customXML.equals(studioConfig.optString("custom_xml", null));
			if (xmlChanged) {
				cluster.setCustomXML(customXML);
				// The flag marks the cluster as changed but not yet saved.
				cluster.isModifiedClusterUnsaved = true;
			}
			// Creating the secret alone does not prevent the skip; only the trust flag and the XML
			// comparison decide.
			if (!added && !xmlChanged) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping - RPA certificate '" + secretName + "' and custom XML are applied already");
				return AutomationActionStatus.SKIP;
			}
			// A single save covers both the trusted certificate and the custom XML.
			envInfo.saveUpdateCP4BACluster();
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully applied RPA certificate '" + secretName + "' and custom XML to CP4BA cluster '" + cluster.name + "'");
			return AutomationActionStatus.SUCCESS;
		} catch (IOException | RuntimeException e) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to apply RPA TLS - Error: " + e + "\n" + Util.getStacktrace(e));
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			// This runs on every return inside the try, while a disabled sub-action returns
			// earlier and prints neither start nor completion.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
