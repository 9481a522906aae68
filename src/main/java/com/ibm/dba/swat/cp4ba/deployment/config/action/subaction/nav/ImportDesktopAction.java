/*
 * Builds the import-only variant of the desktop management action from a script's JSON config and
 * leaves all run logic to ManageDesktopAction, with ACTION.IMPORT fixed. createFromJSON checks and
 * resolves desktopName and file, reads the optional enforceImport flag and calls the constructor;
 * toJSON serializes through the parent and then strips the key that this action's config never
 * carries.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Imports a desktop from an exported properties file (IMPORTDESKTOP); the import of
 * ManageDesktopAction (action "import") without the "action" key. The file may be the placeholder
 * "!patchedDesktopPropertiesFileName!" for the file written by a preceding PATCHDESKTOP.
 */
public class ImportDesktopAction extends ManageDesktopAction {
	public static final String CLASSNAME = ImportDesktopAction.class.getName();

	public static final String IDENTIFIER = "IMPORTDESKTOP";

	private static final String DESKTOPNAME = "desktopName";
	private static final String FILE = "file";
	private static final String ENFORCEIMPORT = "enforceImport";

	/**
	 * Only these two keys are required; enforceImport is declared optional, so validation accepts
	 * it and records false as its default.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(DESKTOPNAME, FILE);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put(ENFORCEIMPORT, new Optional(true, "false"));
	}

	public static ImportDesktopAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// In validation-only mode, problems are reported through validateConfig rather than
		// thrown, and the action is still built below, with null for any key that was left out.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ImportDesktopAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A disabled action (false or null) may omit the required keys; only an enabled one
			// fails fast here.
			if (isEnabled != null && isEnabled) {
				if (!config.has(DESKTOPNAME)) throw new IllegalArgumentException("Parameter 'desktopName' is missing");
				if (!config.has(FILE)) throw new IllegalArgumentException("Parameter 'file' is missing");
			}
		}

		String desktopName = config.has(DESKTOPNAME) ? resolve(debug, localConfig, config.getString(DESKTOPNAME)) : null;
		String file = config.has(FILE) ? resolve(debug, localConfig, config.getString(FILE)) : null;
		// Without the key, no import is enforced.
		boolean enforceImport = config.has(ENFORCEIMPORT) ? config.getBoolean(ENFORCEIMPORT) : false;
		return new ImportDesktopAction(commonData, enforceImport, desktopName, file);
	}

	public ImportDesktopAction(CommonData commonData, boolean enforceImport, String desktopName, String file) {
		super(commonData, ACTION.IMPORT, desktopName, enforceImport, file);
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		// The parent writes the fixed "import" action, which IMPORTDESKTOP configs never contain,
		// so it is removed to keep the output in this action's own config shape.
		result.remove("action");
		return result;
	}
}
