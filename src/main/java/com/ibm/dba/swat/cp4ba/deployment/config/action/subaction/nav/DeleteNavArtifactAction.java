/*
 * Deletes named navigator desktops, viewer maps or plug-ins, all of one type, and reports SKIP
 * when none of them existed. createFromJSON reads the type and the name list from config, and
 * toJSON writes them back in the same form. run logs in as the admin and fetches the list of
 * artifacts of the chosen type only. It then deletes each name in order. A name that is not found
 * is skipped, and the first failed deletion ends the run with a failure status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktop;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktops;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.Plugin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.Plugins;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMap;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMaps;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deletes navigator artifacts of one type by name: desktops, viewer maps or plug-ins. Names that do
 * not exist are skipped.
 * Config: {"artifactType": "desktop", "names": ["FocusCorp"]}
 */
public class DeleteNavArtifactAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = DeleteNavArtifactAction.class.getName();

	public static final String IDENTIFIER = "DELETEARTIFACT";

	private static final String ARTIFACTTYPE_KEY = "artifactType";
	private static final String NAMES = "names";

	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(ARTIFACTTYPE_KEY, NAMES);

	/**
	 * The label is the config value, which toJSON writes back and parse reads.
	 */
	public static enum ARTIFACTTYPE {
		DESKTOP("desktop"),
		VIEWERMAP("viewerMap"),
		PLUGIN("plugin");

		public final String label;

		private ARTIFACTTYPE(String label) {
			this.label = label;
		}

		/**
		 * Matching ignores case, so "VIEWERMAP" and "viewermap" both give VIEWERMAP. A null or
		 * unknown value finds no match and throws.
		 */
		public static ARTIFACTTYPE parse(String value) {
			for (ARTIFACTTYPE type : values()) {
				if (type.label.equalsIgnoreCase(value)) return type;
			}
			throw new IllegalArgumentException(value + " is not a known navigator artifact type. Valid are [desktop, viewerMap, plugin]");
		}
	}

	private ARTIFACTTYPE artifactType;
	private List<String> names;

	public static DeleteNavArtifactAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// In validation-only mode the expected parameters are checked and counted in stats instead
		// of throwing.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					DeleteNavArtifactAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result counts as disabled, so the required-parameter checks are then skipped.
			if (isEnabled != null && isEnabled) {
				if (!config.has(ARTIFACTTYPE_KEY)) throw new IllegalArgumentException("Parameter 'artifactType' is missing");
				if (!config.has(NAMES)) throw new IllegalArgumentException("Parameter 'names' is missing");
			}
		}
		List<String> names = new ArrayList<String>();
		// A missing names key gives an empty list. Each name is resolved one by one, so list order
		// is kept.
		JSONArray arr = config.has(NAMES) ? config.getJSONArray(NAMES) : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			names.add(resolve(debug, localConfig, arr.getString(i)));
		}
		// The type is parsed in every mode, including validation-only, so an unknown type throws
		// even there. An absent key leaves it null.
		return new DeleteNavArtifactAction(commonData, config.has(ARTIFACTTYPE_KEY) ? ARTIFACTTYPE.parse(config.getString(ARTIFACTTYPE_KEY)) : null, names);
	}

	public DeleteNavArtifactAction(CommonData commonData, ARTIFACTTYPE artifactType, List<String> names) {
		super(commonData, false);
		this.artifactType = artifactType;
		this.names = names;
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
		// Writes the label, not the enum name, so parse accepts the output.
		result.put(ARTIFACTTYPE_KEY, artifactType.label);
		result.put(NAMES, new JSONArray(names));
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// When disabled, this returns before the start message and outside the try, so no
		// completion message is printed.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String METHOD = "run";
		try {
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, localConfig.getICNRESTEndpointUrl());
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to login to ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Only the list for the chosen type is fetched, so exactly one of these three is
			// non-null. list then picks that one.
			Desktops desktops = artifactType == ARTIFACTTYPE.DESKTOP ? ICNManagerUtil.getDesktops(icnLogin) : null;
			ViewerMaps viewerMaps = artifactType == ARTIFACTTYPE.VIEWERMAP ? ICNManagerUtil.getViewerMaps(icnLogin) : null;
			Plugins plugins = artifactType == ARTIFACTTYPE.PLUGIN ? ICNManagerUtil.getPlugins(icnLogin) : null;
			AbstractBaseResult list = desktops != null ? desktops : viewerMaps != null ? viewerMaps : plugins;
			if (list.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to delete " + artifactType.label + "s - Error: " + list.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// Stays true until a deletion succeeds. For names ["A", "B"] where only B exists, A is
			// skipped and B is deleted, giving SUCCESS.
			boolean allSkipped = true;
			// A failure returns at once, so later names are not attempted and names already
			// deleted stay deleted.
			for (String name : names) {
				AbstractBaseResult result = null;
				if (artifactType == ARTIFACTTYPE.DESKTOP) {
					Desktop desktop = desktops.getDesktopByName(name);
					result = desktop != null ? ICNManagerUtil.deleteDesktop(icnLogin, desktop) : null;
				} else if (artifactType == ARTIFACTTYPE.VIEWERMAP) {
					ViewerMap viewerMap = viewerMaps.getViewerMapByName(name);
					result = viewerMap != null ? ICNManagerUtil.deleteViewerMap(icnLogin, viewerMap) : null;
				} else {
					Plugin plugin = plugins.getPluginByName(name);
					result = plugin != null ? ICNManagerUtil.deletePlugin(icnLogin, plugin) : null;
				}
				// A null result means the lookup found no artifact by that name, so nothing was
				// deleted.
				if (result == null) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping deletion of " + artifactType.label + " '" + name + "' - It does not exist");
				} else if (result.isFailure()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to delete " + artifactType.label + " '" + name + "' - Error: " + result.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				} else {
					allSkipped = false;
					printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully deleted " + artifactType.label + " '" + name + "'");
				}
			}
			// An empty names list still logs in and fetches the list, then returns SKIP.
			return allSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		} finally {
			// Runs on every return inside the try, including the login failure, so each started
			// run prints its completion.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
