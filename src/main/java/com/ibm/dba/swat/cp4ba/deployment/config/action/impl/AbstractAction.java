/*
 * Base class for configurable deployment actions and sub actions, built from a JSON config. Static
 * getters read the shared settings (description, an "enabled" boolean formula, the fail-and-skip
 * flag and two delays) into a CommonData, which the constructor copies into fields. A subclass run
 * calls handleTestForDisabledSubAction, then printStartSubAction, then the print*Msg helpers while
 * it works, then printCompleteSubAction. Failure messages set a flag and are cached in
 * sysOutCache, so the completion step can replay them at the non-detailed output level.
 * validateConfig checks a config against mandatory and optional parameter sets merged with the
 * common defaults, counts results into stats and prints the messages.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.BooleanLogicHandler;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver.MODE;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractAction {

	// ---------- Constants ----------
	public final static String CLASSNAME = AbstractAction.class.getName();

	/**
	 * JSON keys shared by every action; validateConfig always adds them to the known sets, so they
	 * are never reported as unknown params.
	 */
	protected final static String CONFIG_DESCRIPTION = "description";
	protected final static String CONFIG_COMMENT = "comment";
	protected final static String CONFIG_ENABLED = "enabled";
	protected final static String CONFIG_FAILANDSKIPREMAINING = "skipRemainingSubactionOnFailure";
	protected final static String CONFIG_DELAYBEFORE = "delayBefore";
	protected final static String CONFIG_DELAYAFTER = "delayAfter";

	public final static String INDENT = "  ";
	
	/**
	 * Default parameter sets used by validateConfig when the caller passes null; they are then
	 * used directly, while non-null caller sets are copied before defaults are added.
	 */
	private final static List<String> DEFAULTMANDATORYCONFIGPARAMS = new ArrayList<String>();
	private final static Map<String, Optional> DEFAULTOPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	private final static Map<String, Optional> DEFAULTOPTIONALCONFIGPARAMSWITHPARENT = new HashMap<String, Optional>();
	/**
	 * outputMessage is true only for "enabled", so a missing "enabled" produces a warning; the
	 * text "false" matches isEnabled returning false when the key is absent.
	 */
	private final static Optional ISENABLED = new Optional(true,"false");
	private final static Optional COMMENT = new Optional(false,"");
	private final static Optional FAILANDSKIPREMAINING = new Optional(false,"false");
	/**
	 * These delay entries apply only when a caller supplies its own optional map; with the null
	 * default map the delays use the entries with empty default text put in the static block.
	 */
	private final static Optional DELAYBEFORE = new Optional(false,"0");
	private final static Optional DELAYAFTER = new Optional(false,"0");

	static {
		DEFAULTMANDATORYCONFIGPARAMS.add(CONFIG_DESCRIPTION);

		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_COMMENT,COMMENT);
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_ENABLED,ISENABLED);
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_DELAYBEFORE,new Optional(false,""));
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_DELAYAFTER,new Optional(false,""));

		DEFAULTOPTIONALCONFIGPARAMSWITHPARENT.put(CONFIG_FAILANDSKIPREMAINING,FAILANDSKIPREMAINING);
	}

	/**
	 * Per-parameter rule for validateConfig: whether a missing value produces a message, and the
	 * default text shown in that message. The real defaults come from the static getters, not from
	 * this value.
	 */
	protected static class Optional {
		public boolean outputMessage;
		public String defaultValue;
		public Optional(boolean outputMessage, String defaultValue) {
			this.outputMessage = outputMessage;
			this.defaultValue = defaultValue;
		}
	}

	/** Nested class to pass common data to this parent abstract class **/
	protected static class CommonData {
		public IAction parent;
		public boolean isEnabled;
		public boolean isFailAndSkipRemaining;
		public String description;
		public int delayBeforeInSec;
		public int delayAfterInSec;

		public CommonData(IAction parent, boolean isEnabled, boolean isFailAndSkipRemaining, String description, int delayBeforeInSec, int delayAfterInSec) {
			super();
			this.parent = parent;
			this.isEnabled = isEnabled;
			this.isFailAndSkipRemaining = isFailAndSkipRemaining;
			this.description = description;
			this.delayBeforeInSec = delayBeforeInSec;
			this.delayAfterInSec = delayAfterInSec;
		}
	}

	/**
	 * Same as getCommonData, except the action is also disabled when the local config turns off
	 * GitHub downloads; the enabled formula is still evaluated first, so a bad formula throws even
	 * then.
	 */
	protected static CommonData getCommonDataForGitHubAccessActions(ILog debug, ILocalConfig localConfig, IAction parent, JSONObject config) {
		boolean isEnabled = isEnabled(debug,config) && !localConfig.isDownloadFromGitHubDisabled();
		boolean isFailAndSkipRemaining = isFailAndSkipRemaining(debug,parent,config);
		String description = getDescription(debug,config);
		int delayBefore = getDelayBefore(debug,config);
		int delayAfter = getDelayAfter(debug,config);

		return new CommonData(parent, isEnabled , isFailAndSkipRemaining, description, delayBefore, delayAfter);
	}
	
	/**
	 * Each getter reads the JSON independently; a wrongly typed value makes the org.json call
	 * throw, and the enabled and fail-and-skip getters log it before rethrowing.
	 */
	protected static CommonData getCommonData(ILog debug, IAction parent, JSONObject config) {
		boolean isEnabled = isEnabled(debug,config);
		boolean isFailAndSkipRemaining = isFailAndSkipRemaining(debug,parent,config);
		String description = getDescription(debug,config);
		int delayBefore = getDelayBefore(debug,config);
		int delayAfter = getDelayAfter(debug,config);

		return new CommonData(parent, isEnabled , isFailAndSkipRemaining, description, delayBefore, delayAfter);
	}

	/**
	 * Only objects built with isAction true may call getDescription; sub actions throw there.
	 */
	private boolean isAction;
	protected IAction parent;
	protected boolean isEnabled;
	/**
	 * Filled from CommonData.isFailAndSkipRemaining and written back under the fail-and-skip key
	 * by toJSONCommon.
	 */
	protected boolean isSkipSubactionsOnFailure;
	protected String description;
	protected int delayBeforeInSec;
	protected int delayAfterInSec;

	/**
	 * Holds the start line and every failure line so printCompleteSubAction can replay them when a
	 * failure occurred.
	 */
	protected List<String> sysOutCache = new ArrayList<String>();
	/**
	 * Set by printFineFailureMsg; printCompleteSubAction checks it to replay the cache and to skip
	 * the after-delay.
	 */
	protected boolean hasFailureMessage = false;
	/**
	 * Set by printFineSkipMsg; a skipped run does not wait for delayAfterInSec.
	 */
	protected boolean hasSkippedMessage = false;


	public AbstractAction(CommonData commonData, boolean isAction) {
		this.isAction = isAction;

		this.parent = commonData.parent;
		this.isEnabled = commonData.isEnabled;
		this.isSkipSubactionsOnFailure = commonData.isFailAndSkipRemaining;
		this.description = commonData.description;

		this.delayBeforeInSec = commonData.delayBeforeInSec;
		this.delayAfterInSec = commonData.delayAfterInSec;
	}

	/**
	 * Picks the description if present, else the simple class name, else empty for a container
	 * action. For example, a container with no description gives "", and a non-container class Foo
	 * gives "Foo".
	 */
	protected String getBaseText(IAction action) {
		String text = "";
		boolean hasDescriptionLocal = (action.getDescription() != null);
		boolean isContainerActionLocal = action.isContainerAction();
		String typeText = (hasDescriptionLocal ? action.getDescription(): (!isContainerActionLocal? action.getClass().getSimpleName(): ""));
		text += typeText;

		return text;
	}


	/**
	 * Same choice as getBaseText, but a trailing apostrophe is appended to close a quote the
	 * caller opened. For example, description "Deploy" gives "Deploy'", and a container with no
	 * description gives "" with no apostrophe.
	 */
	protected String getClosingActionText(IAction action) {
		String text = "";

		boolean hasDescriptionLocal = (action.getDescription() != null);
		boolean isContainerActionLocal = action.isContainerAction();
		String typeText = (hasDescriptionLocal ? (action.getDescription() + "'") : (!isContainerActionLocal? action.getClass().getSimpleName() + "'": ""));
		text += typeText;

		return text;
	}

	/**
	 * Example: description "Install DB" with class Foo gives "Install DB (Foo)"; a null
	 * description gives just "Foo".
	 */
	protected String getSubActionLabel(Class clazz) {
		return this.description != null ? this.description + " (" + clazz.getSimpleName() + ")" : clazz.getSimpleName();
	}

	protected AutomationActionStatus handleTestForDisabledSubAction(ILog debug, boolean isFineLoggable, Class clazz, String indentStr) {
		return handleTestForDisabledSubAction(debug, isFineLoggable, clazz, indentStr, "");
	}

	/**
	 * Returns SKIP when this object's own flag is false and null otherwise, so the caller proceeds
	 * only on null. Only the local flag is checked, not the parent chain. The skip line is printed
	 * but is neither cached nor recorded in hasSkippedMessage.
	 */
	protected AutomationActionStatus handleTestForDisabledSubAction(ILog debug, boolean isFineLoggable, Class clazz, String indentStr, String extraMessage) {
		// check if skip
		if (!isEnabled) {
			String label = getSubActionLabel(clazz);
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, clazz.getName(), "run",
						"---------------------------- Skipping sub action '" + label + "' as it is disabled " + extraMessage + "----------------------------");
			}
			SysOut.printlnDetailed(indentStr + "---------------------------- Skipping sub action '" + label + "' as it is disabled " + extraMessage + "----------------------------");
			return AutomationActionStatus.SKIP;
		}
		return null;
	}

	/**
	 * The start line is cached before printing so a later failure replays it with the failure
	 * lines. The before-delay runs after the start line, and an interrupt during the sleep is
	 * ignored.
	 */
	protected void printStartSubAction(ILog debug, boolean isFineLoggable, Class clazz, String indentStr) {
		String label = getSubActionLabel(clazz);

		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "run", "---------------------------- Starting sub action '" + label + "' ----------------------------");
		}

		sysOutCache.add(indentStr + "---------------------------- Starting sub action '" + label + "' ----------------------------");

		SysOut.printlnDetailed(indentStr + "---------------------------- Starting sub action '" + label + "' ----------------------------");
		if (delayBeforeInSec > 0) {
			SysOut.printlnDetailed(indentStr + "Starting to delay exeuction for '"+delayBeforeInSec+"' seconds");
			try {
				Thread.sleep(delayBeforeInSec * 1000);
			} catch (InterruptedException e) {}
			SysOut.printlnDetailed(indentStr + "Completed delaying exeuction for '"+delayBeforeInSec+"' seconds");
		}
	}

	/**
	 * On failure, the cached lines and a completion line are printed at the non-detailed level,
	 * and the detailed completion line is still printed afterwards. The after-delay runs only when
	 * there was no failure and no skip message. Elapsed time is computed separately for each line,
	 * so the values may differ slightly.
	 */
	protected void printCompleteSubAction(ILog debug, boolean isFineLoggable, Class clazz, String indentStr, long start) {
		String label = getSubActionLabel(clazz);

		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "run", System.currentTimeMillis() - start, "---------------------------- Completed sub action '" + label + "' ----------------------------");
		}
		if (hasFailureMessage) {
			for (String msg : sysOutCache) {
				SysOut.printlnNotDetailed(msg);
			}
			SysOut.printlnNotDetailed(indentStr + "---------------------------- Completed sub action '" + label + "' - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true) + "' ----------------------------");
		} else if (!hasSkippedMessage && delayAfterInSec > 0) {
			SysOut.printlnDetailed(indentStr + "Starting to delay completion for '"+delayAfterInSec+"' seconds");
			try {
				Thread.sleep(delayAfterInSec * 1000);
			} catch (InterruptedException e) {}
			SysOut.printlnDetailed(indentStr + "Completed delaying completion for '"+delayAfterInSec+"' seconds");
		}

		SysOut.printlnDetailed(indentStr + "---------------------------- Completed sub action '" + label + "' - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true) + "' ----------------------------");
	}

	/**
	 * Each level adds INDENT; for example indent 3 gives six spaces, and zero or a negative value
	 * gives "".
	 */
	protected static String getIndent(int indent) {
		if (indent <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; ++i) {
			sb.append(INDENT);
		}
		return sb.toString();
	}

	/**
	 * An absent key means disabled. The value is a boolean formula string resolved by
	 * BooleanLogicHandler. Any RuntimeException is logged with the value and the pretty-printed
	 * JSON, then rethrown wrapped.
	 */
	protected static boolean isEnabled(ILog debug, JSONObject config) {
		try {
			return config.has(CONFIG_ENABLED) ?
					resolveBooleanLogic(debug,config.getString(CONFIG_ENABLED)) : false;
		} catch (RuntimeException e) {
			debug.logSevere(CLASSNAME,"isEnabled", "Error: "+ e +"\nisEnabled value '"+ config.getString(CONFIG_ENABLED) +"'\nJSON:\n" + config.toString(1));
			throw new RuntimeException("Error: "+ e +"\nisEnabled value '"+ config.getString(CONFIG_ENABLED) +"'\nJSON:\n" + config.toString(1), e);
			
		}
	}

	/**
	 * Precedence: the local formula, then the parent's boolean value for the same key, then false
	 * when there is no parent.
	 */
	protected static boolean isFailAndSkipRemaining(ILog debug, IAction parent, JSONObject config) {
		try {
			return config.has(CONFIG_FAILANDSKIPREMAINING) ?
					resolveBooleanLogic(debug,config.getString(CONFIG_FAILANDSKIPREMAINING)) : (parent != null? parent.getValueBool(CONFIG_FAILANDSKIPREMAINING) : false);
		} catch (RuntimeException e) {
			debug.logSevere(CLASSNAME,"isFailAndSkipRemaining", "Error: "+ e +"\n"+CONFIG_FAILANDSKIPREMAINING+" value '"+ config.getString(CONFIG_FAILANDSKIPREMAINING) +"'\nJSON:\n" + config.toString(1));
			throw new RuntimeException("Error: "+ e +"\n"+CONFIG_FAILANDSKIPREMAINING+" value '"+ config.getString(CONFIG_FAILANDSKIPREMAINING) +"'\nJSON:\n" + config.toString(1), e);
		}
	}

	/**
	 * Returns null when absent; getSubActionLabel and the validation label rely on null to fall
	 * back to the class name.
	 */
	protected static String getDescription(ILog debug, JSONObject config) {
		return config.has(CONFIG_DESCRIPTION) ?
				config.getString(CONFIG_DESCRIPTION)  :  null;
	}

	/**
	 * Absent means 0, which printStartSubAction treats as no delay; a value org.json cannot read
	 * as an int throws.
	 */
	protected static int getDelayBefore(ILog debug, JSONObject config) {
		return config.has(CONFIG_DELAYBEFORE) ?
				config.getInt(CONFIG_DELAYBEFORE) : 0;	
	}

	protected static int getDelayAfter(ILog debug, JSONObject config) {
		return config.has(CONFIG_DELAYAFTER) ?
				config.getInt(CONFIG_DELAYAFTER) : 0;	
	}

	/**
	 * The local formula must be true before the parent is asked, so parent must be non-null for an
	 * enabled config. A null parent raises a NullPointerException, which the catch logs and
	 * rethrows wrapped.
	 */
	public static boolean isEnabled(ILog debug, IAction parent, JSONObject config) {
		try {
			boolean isEnabled = config.has(CONFIG_ENABLED) ?
					resolveBooleanLogic(debug,config.getString(CONFIG_ENABLED)) : false;

					if (isEnabled) {
						// check with the parent object if it is enabled
						isEnabled = parent.isEnabled(debug);
					} else {
						return false;
					}

					return isEnabled;
		} catch (RuntimeException e) {
			debug.logSevere(CLASSNAME,"isEnabled", "Error: "+ e +"\nisEnabled value '"+ config.getString(CONFIG_ENABLED) +"'\nJSON:\n" + config.toString(1));
			throw new RuntimeException("Error: "+ e +"\nisEnabled value '"+ config.getString(CONFIG_ENABLED) +"'\nJSON:\n" + config.toString(1), e);
		}
	}

	/** Will call the parent to check if this is also enabled **/
	public boolean isEnabled(ILog debug) {
		// A false local flag short-circuits; otherwise the check recurses up the parent chain, and
		// the root returns its own flag, which is true at this point.
		if (!isEnabled) {
			return false;
		}
		return parent != null ? parent.isEnabled(debug) : isEnabled;
	}

	/**
	 * Sub actions use getSubActionLabel instead; calling this on a sub action throws.
	 */
	public String getDescription() {
		if (!isAction) {
			throw new UnsupportedOperationException("This method is only allowed for actions, not sub actions");
		}
		return description;
	}

	/**
	 * Thin delegate so subclasses evaluate formulas the same way isEnabled does.
	 */
	public static boolean resolveBooleanLogic(ILog debug, String formula) {
		return BooleanLogicHandler.resolveBooleanLogic(debug, formula);
	}

	/**
	 * Resolves replacement variables in DYNAMICWITHSTATICUPDATE mode with no global or internal
	 * context, treating the caller as an action.
	 */
	public static String resolve(ILog log, ILocalConfig localConfig, String value) {
		return ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, true,value);
	}

	/**
	 * Variant that lets the caller state whether it is an action, without passing contexts.
	 */
	public static String resolve(ILog log, ILocalConfig localConfig, boolean isAction, String value) {
		return ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, isAction, value);
	}

	/**
	 * Full variant passing the global and internal context maps through to the resolver.
	 */
	public static String resolve(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, String value) {
		return ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, isAction, value);
	}

	/**
	 * Validate the config of the action/sub-action and print the validation output to the log.
	 * 
	 * @param debug the logging interface
	 * @param indent the current indent level
	 * @param isAction {@code true} if the object this is invoked from is an action OR {@code false} if it is a subaction
	 * @param subActionLabel The label to use for the object
	 * @param includeInfoMsg {@code true} to emit INFO messages about parameters that are used from parent action.
	 * @param stats To keep track of the stats of the validation for all parameters
	 * @param parent the parent action to take properties from which were not defined in this config
	 * @param localConfig The configuration interface
	 * @param config the config to validate
	 * @param mandatoryWithParent The parameters that can be provided by either this object config or the parents config. Non optional on both
	 * @param mandatory The parameters that are mandatory for this config
	 * @param optionalWithParent The parameters that are optional in this config but can also be provided by the parents config
	 * @param optional The optional parameters for this config
	 */
	public static void validateConfig(ILog debug, int indent, boolean isAction, String subActionLabel, boolean includeInfoMsg, AutomationScriptValidationStats stats, IAction parent, 
			ILocalConfig localConfig, JSONObject config, List<String> mandatoryWithParent, List<String> mandatory, Map<String, Optional> optionalWithParent, Map<String, Optional> optional) {
		// Passes null for self, so no customValidation hook runs.
		validateConfig(debug, indent, isAction, subActionLabel, includeInfoMsg, stats, parent, null, localConfig, config, mandatoryWithParent, mandatory, optionalWithParent, optional);
	}

	/**
	 * Validate the config of the action/sub-action and print the validation output to the log.
	 * 
	 * @param debug the logging interface
	 * @param indent the current indent level
	 * @param isAction {@code true} if the object this is invoked from is an action OR {@code false} if it is a subaction
	 * @param subActionLabel The label to use for the object
	 * @param includeInfoMsg {@code true} to emit INFO messages about parameters that are used from parent action.
	 * @param stats To keep track of the stats of the validation for all parameters
	 * @param parent the parent action to take properties from which were not defined in this config
	 * @param self this object being validated. If null, no further custom validation will be performed
	 * @param localConfig The configuration interface
	 * @param config the config to validate
	 * @param mandatoryWithParent The parameters that can be provided by either this object config or the parents config. Non optional on both
	 * @param mandatory The parameters that are mandatory for this config
	 * @param optionalWithParent The parameters that are optional in this config but can also be provided by the parents config
	 * @param optional The optional parameters for this config
	 */
	public static void validateConfig(ILog debug, int indent, boolean isAction, String subActionLabel, boolean includeInfoMsg, AutomationScriptValidationStats stats, IAction parent, AbstractAction self,
			ILocalConfig localConfig, JSONObject config, List<String> mandatoryWithParent, List<String> mandatory, Map<String, Optional> optionalWithParent, Map<String, Optional> optional) {

		// Description is always mandatory; a caller list without it is copied first, so the
		// caller's list is not modified.
		if (mandatory == null) {
			mandatory = DEFAULTMANDATORYCONFIGPARAMS;
		} else {
			if (!mandatory.contains(CONFIG_DESCRIPTION)) {
				mandatory = new ArrayList<String>(mandatory);
				mandatory.add(CONFIG_DESCRIPTION);
			}
		}

		// A supplied optional map is always copied, then the common keys are added only where the
		// caller did not define them, so caller entries win.
		if (optional == null) {
			optional = DEFAULTOPTIONALCONFIGPARAMS;
		} else {
			optional = new HashMap<String, Optional>(optional);
			if (!optional.containsKey(CONFIG_ENABLED)) {
				optional.put(CONFIG_ENABLED,ISENABLED);
			}
			if (!optional.containsKey(CONFIG_COMMENT)) {
				optional.put(CONFIG_COMMENT,COMMENT);
			}
			if (!optional.containsKey(CONFIG_DELAYBEFORE)) {
				optional.put(CONFIG_DELAYBEFORE,DELAYBEFORE);
			}
			if (!optional.containsKey(CONFIG_DELAYAFTER)) {
				optional.put(CONFIG_DELAYAFTER,DELAYAFTER);
			}
		}

		// The fail-and-skip key is always optional-with-parent, because isFailAndSkipRemaining
		// falls back to the parent's value.
		if (optionalWithParent == null) {
			optionalWithParent = DEFAULTOPTIONALCONFIGPARAMSWITHPARENT;
		} else {
			if (!optionalWithParent.containsKey(CONFIG_FAILANDSKIPREMAINING)) {
				optionalWithParent = new HashMap<String, Optional>(optionalWithParent);
				optionalWithParent.put(CONFIG_FAILANDSKIPREMAINING,FAILANDSKIPREMAINING);
			}
		}

		List<String> messages = new ArrayList<String>();

		// mandatory params missing locally may be provided by the parent config
		if (mandatoryWithParent != null) {
			for (String key : mandatoryWithParent) {
				if (!config.has(key) || config.isNull(key)) {
					if (parent.hasKey(key)) {
						if (includeInfoMsg) {
							++stats.infoCount;
							messages.add("Info - Mandatory config param '" + key + "' not defined in local config but used from parent action config");
						}
					} else {
						++stats.errorCount;
						messages.add("Error - Mandatory config param '" + key + "' not found in local config nor config of parent action");
					}
				}
			}
		}

		// Missing or JSON null mandatory keys are always errors; there is no parent fallback here.
		if (mandatory != null) {
			for (String key : mandatory) {
				if (!config.has(key) || config.isNull(key)) {
					++stats.errorCount;
					messages.add("Error - Mandatory config param '" + key + "' not found in config");
				}
			}
		}
		// Only entries with outputMessage set produce a warning. For example, a missing "enabled"
		// warns with default 'false', while a missing "comment" is silent.
		if (optional != null) {
			for (Map.Entry<String, Optional> entry : optional.entrySet()) {
				if (!config.has(entry.getKey()) || config.isNull(entry.getKey())) {
					if (entry.getValue().outputMessage) {
						++stats.warningCount;
						messages.add("Warning - Optional config param '" + entry.getKey() + "' not found in config - Default used '" + entry.getValue().defaultValue + "'");
					}
				}
			}
		}
		// Info is emitted only when includeInfoMsg and outputMessage are both true, and only then
		// is the parent consulted. The default fail-and-skip entry has outputMessage false, so it
		// stays silent.
		if (optionalWithParent != null) {
			for (Map.Entry<String, Optional> entry : optionalWithParent.entrySet()) {
				String key = entry.getKey();
				if (!config.has(key) || config.isNull(key)) {
					if (includeInfoMsg) {
						if (entry.getValue().outputMessage) {
							if (parent.hasKey(key)) {
								++stats.infoCount;
								messages.add("Info - Optional key '" + key + "' not defined in local config but used from parent action config");
							} else {
								++stats.infoCount;
								messages.add("Info - Optional config param '" + key + "' not found in local config nor config of parent action, using local default value '" + entry.getValue().defaultValue +"'");
							}
						}
					}
				}
			}
		}
		// Any key that is in none of the four sets is warned as unknown, which catches misspelled
		// keys.
		for (String key : config.keySet()) {
			boolean inMandatory = mandatory != null && mandatory.contains(key);
			boolean inMandatoryWithParent = mandatoryWithParent != null && mandatoryWithParent.contains(key);
			boolean inOptional = optional != null && optional.containsKey(key);
			boolean inOptionalWithParent = optionalWithParent != null && optionalWithParent.containsKey(key);
			if (!inMandatory && !inMandatoryWithParent && !inOptional && !inOptionalWithParent) {
				++stats.warningCount;
				messages.add("Warning - Config has an unknown param '" + key + "'");
			}
		}

		// custom validation
		if (self != null) {
			self.customValidation(debug, localConfig, config, stats, messages);
		}

		// output messages into log
		String indentStr = getIndent(indent);
		String indentStr2 = getIndent(indent + 1);
		String description = getDescription(debug, config);
		String label = description != null ? description + " (" + subActionLabel + ")" : subActionLabel;
		if (debug != null) {
			debug.log(LogLevel.INFO, CLASSNAME, "validateConfig", "Configuration validation output for sub action '" + label + "'");
		}
		SysOut.println(indentStr + "Configuration validation output for sub action '" + label + "'");
		if (!messages.isEmpty()) {
			for (String message : messages) {
				if (debug != null) {
					debug.log(LogLevel.INFO, CLASSNAME, "validateConfig", message);
				}
				SysOut.println(indentStr2 + message);
			}
		} else {
			if (debug != null) {
				debug.log(LogLevel.INFO, CLASSNAME, "validateConfig", "No validation messages");
			}
			SysOut.println(indentStr2 + "No validation messages");
		}

	}

	/**
	 * Empty by default; subclasses override it to add their own stats and messages.
	 */
	protected void customValidation(ILog debug, ILocalConfig localConfig, JSONObject config, AutomationScriptValidationStats stats, List<String> messages) {
	}

	/**
	 * Booleans are written as strings because isEnabled and isFailAndSkipRemaining read them back
	 * with getString as formulas. The enabled value is this object's own flag, not the
	 * parent-resolved one. Delays are omitted when 0, which matches the getters' default.
	 */
	protected JSONObject toJSONCommon() {
		JSONObject result = new JSONObject();
		result.put(CONFIG_ENABLED, String.valueOf(this.isEnabled));
		result.put(CONFIG_FAILANDSKIPREMAINING, String.valueOf(this.isSkipSubactionsOnFailure));
		result.put(CONFIG_DESCRIPTION, this.description);

		if (this.delayBeforeInSec != 0) {
			result.put(CONFIG_DELAYBEFORE, this.delayBeforeInSec);
		}
		if (this.delayAfterInSec != 0) {
			result.put(CONFIG_DELAYAFTER, this.delayAfterInSec);
		}

		return result;
	}

	/**
	 * Delegates to FileUtil so subclasses can override the lookup.
	 */
	protected String findLatestFileForCP4Version(String fileName) {
		return FileUtil.findLatestFileForCP4Version(fileName);
	}

	// ----------------------------------------------------------------------------------------------
	// print messages
	// ----------------------------------------------------------------------------------------------

	protected void printFineMsg(ILog debug, boolean isFineLoggable, String indentStr, String CLASSNAME, String method, String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, msg);
		}
		SysOut.printlnDetailed(indentStr + msg);
	}
	
	/**
	 * Behaves exactly like printFineMsg; it sets no flag and adds nothing to the cache.
	 */
	protected void printFineSuccessMsg(ILog debug, boolean isFineLoggable, String indentStr, String CLASSNAME, String method, String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, msg);
		}
		SysOut.printlnDetailed(indentStr + msg);
	}

	/**
	 * Marks the run as skipped so printCompleteSubAction does not apply the after-delay.
	 */
	protected void printFineSkipMsg(ILog debug, boolean isFineLoggable, String indentStr, String CLASSNAME, String method, String msg) {
		hasSkippedMessage = true;
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, msg);
		}
		SysOut.printlnDetailed(indentStr + msg);
	}

	/**
	 * Sets the failure flag and caches the line, so printCompleteSubAction replays it at the
	 * non-detailed level.
	 */
	protected void printFineFailureMsg(ILog debug, boolean isFineLoggable, String indentStr, String CLASSNAME, String method, String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, msg);
		}
		hasFailureMessage = true;
		sysOutCache.add(indentStr + msg);
		SysOut.printlnDetailed(indentStr + msg);
	}

	/**
	 * Same as the plain printFineMsg, but the duration is passed to the debug log.
	 */
	protected void printFineMsg(ILog debug, boolean isFineLoggable, String indentStr, String CLASSNAME, String method, long duration, String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, duration, msg);
		}
		SysOut.printlnDetailed(indentStr + msg);
	}
	
	/**
	 * Timed variant of printFineSuccessMsg; it sets no flags.
	 */
	protected void printFineSuccessMsg(ILog debug, boolean isFineLoggable, String indentStr, String CLASSNAME, String method, long duration, String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, duration, msg);
		}
		SysOut.printlnDetailed(indentStr + msg);
	}

	/**
	 * Timed variant; it also sets hasSkippedMessage to suppress the after-delay.
	 */
	protected void printFineSkipMsg(ILog debug, boolean isFineLoggable, String indentStr, String CLASSNAME, String method, long duration, String msg) {
		hasSkippedMessage = true;
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, duration, msg);
		}
		SysOut.printlnDetailed(indentStr + msg);
	}

	/**
	 * Timed variant; it also sets the failure flag and caches the line for replay.
	 */
	protected void printFineFailureMsg(ILog debug, boolean isFineLoggable, String indentStr, String CLASSNAME, String method, long duration, String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, duration, msg);
		}
		hasFailureMessage = true;
		sysOutCache.add(indentStr + msg);
		SysOut.printlnDetailed(indentStr + msg);
	}



}
