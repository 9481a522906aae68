/*
 * Turns the JSON config of one action or sub action into common settings and runs the shared steps
 * around executing it. Static getters read the keys for enabled, id, description, delays, the
 * dependency and the skip rule, and collect them into CommonData, which the constructor copies
 * into fields. At run time, handleTestForDisabledSubAction returns a status to skip or fail, or
 * null to let the sub action run. printStartSubAction, the printFine* helpers and
 * printCompleteSubAction share one LogInfo, which decides whether cached output is replayed and
 * whether the after-delay happens. validateConfig checks a config against required and optional
 * key sets, merged with the common defaults, and prints the messages it finds.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatusEnum;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationSubActionStats;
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
import java.util.UUID;

import org.json.JSONObject;

/**
 * Instances are built only from CommonData; the isAction flag given to the constructor decides
 * whether getDescription may be called.
 */
public abstract class AbstractActionSubActionBase {
	/**
	 * Says how a sub action reacts to the recorded status of the sub action named by
	 * dependentOnId. NONE turns the check off; each other value skips this sub action when the
	 * prior status matches it.
	 */
	public static enum DEPENDENCYTYPE {
		NONE("None"),
		SKIP("Skip"),
		SUCCESSFULCONSIDERSKIPPED("SuccessfulConsiderSkipped"),
		SKIP_SUCCESSFULCONSIDERSKIPPED("SkipOrSuccessfulConsiderSkipped");
		
		public final String label;
		
		private DEPENDENCYTYPE(String label) {
			this.label=label;
		}
		
		/**
		 * Matches against the labels, ignoring case, not against the constant names. For example
		 * "skiporsuccessfulconsiderskipped" gives SKIP_SUCCESSFULCONSIDERSKIPPED, while
		 * "SKIP_SUCCESSFULCONSIDERSKIPPED" matches no label and throws. Null or blank text gives
		 * NONE.
		 */
		public static DEPENDENCYTYPE parse(String s) {
			if (s==null || s.trim().length()==0) {
				return NONE;
			}
			if (DEPENDENCYTYPE.NONE.label.equalsIgnoreCase(s)){
				return DEPENDENCYTYPE.NONE;
			}
			if (DEPENDENCYTYPE.SKIP.label.equalsIgnoreCase(s)){
				return DEPENDENCYTYPE.SKIP;
			}
			if (DEPENDENCYTYPE.SUCCESSFULCONSIDERSKIPPED.label.equalsIgnoreCase(s)){
				return DEPENDENCYTYPE.SUCCESSFULCONSIDERSKIPPED;
			}
			if (DEPENDENCYTYPE.SKIP_SUCCESSFULCONSIDERSKIPPED.label.equalsIgnoreCase(s)){
				return DEPENDENCYTYPE.SKIP_SUCCESSFULCONSIDERSKIPPED;
			}
			// Called from the CommonData constructor, so an unknown dependencyType in the config
			// stops that CommonData from being built.
			throw new IllegalArgumentException(s+" is not a known dependency type");
		}
	}
	
	public static final String CLASSNAME = AbstractActionSubActionBase.class.getName();

	
	/**
	 * JSON keys read by the static getters, checked by validateConfig and written back by
	 * toJSONCommon. Lookups with has() are case-sensitive, so config files must use exactly this
	 * text.
	 */
	protected static final String CONFIG_ID = "id";
	protected static final String CONFIG_DESCRIPTION = "description";
	protected static final String CONFIG_COMMENT = "comment";
	protected static final String CONFIG_ENABLED = "enabled";
	protected static final String CONFIG_FAILANDSKIPREMAINING = "skipRemainingSubactionOnFailure";
	protected static final String CONFIG_DELAYBEFORE = "delayBefore";
	protected static final String CONFIG_DELAYAFTER = "delayAfter";
	protected static final String CONFIG_DEPENDENTONID = "dependentOnId";
	protected static final String CONFIG_DEPENDENCYTYPE = "dependencyType";
	protected static final String CONFIG_SKIPWHENPREVIOUSARESKIPSUCCESSSKIP = "skipIfPreviousAreSkipOrSucessSkip";

	
	/**
	 * One indent level is two spaces; getIndent repeats it once per level.
	 */
	public static final String INDENT = "  ";
	
	
	/**
	 * Default key sets used by validateConfig when the caller passes null, and merged into the
	 * caller's sets otherwise.
	 */
	private static final List<String> DEFAULTMANDATORYCONFIGPARAMS;
	private static final Map<String, Optional> DEFAULTOPTIONALCONFIGPARAMS;
	private static final Map<String, Optional> DEFAULTOPTIONALCONFIGPARAMSWITHPARENT;
	
	/**
	 * Validation descriptors for the common optional keys. Of these, only ISENABLED has
	 * outputMessage set, so a missing "enabled" key is the only common optional key that yields a
	 * warning.
	 */
	private static final Optional ISENABLED;
	private static final Optional COMMENT;
	private static final Optional ID;
	private static final Optional FAILANDSKIPREMAINING;
	private static final Optional DELAYBEFORE;
	private static final Optional DELAYAFTER;
	private static final Optional DEPENDENTONID;
	private static final Optional DEPENDENCYTYPEOBJ;
	private static final Optional SKIPWHENPREVIOUSARESKIPSUCCESSSKIP;

	
	/**
	 * Set by the constructor; getDescription throws unless this is true.
	 */
	private boolean isAction;
	
	// Config for this action / sub action
	protected JSONObject config;
	protected IAction parent;
	
	/**
	 * The whole CommonData is kept along with the fields copied out of it.
	 */
	protected CommonData commonData;
	
	// Common data for all SubActions
	protected Boolean isEnabled;
	/**
	 * Comes from the local skipRemainingSubactionOnFailure value, or else from the parent action's
	 * value, or else false.
	 */
	protected boolean isSkipSubactionsOnFailure;
	protected String id;
	protected String description;
	/**
	 * Delays are in seconds and are multiplied by 1000 before Thread.sleep; zero or negative means
	 * no delay.
	 */
	protected int delayBeforeInSec;
	protected int delayAfterInSec;
	/**
	 * Null when the config has no dependentOnId, which turns the dependency check off.
	 * dependencyType is NONE rather than null whenever it came through CommonData.
	 */
	protected String dependentOnId;
	protected DEPENDENCYTYPE dependencyType;
	/**
	 * When true, the sub action is skipped if the sub action stats report that everything so far
	 * was skipped.
	 */
	protected boolean skipIfPreviousAreSkipOrSuccessSkip;
	
	/**
	 * Carries the values read by getCommonData or getCommonDataForGitHubAccessActions to the
	 * constructor. isEnabled may be null, which means the enabled expression holds variables and
	 * is evaluated later at run time.
	 */
	public static class CommonData {
		public IAction parent;
		public JSONObject config;

		// Common data for all SubActions
		public Boolean isEnabled;
		public boolean isFailAndSkipRemaining;
		public String id;
		public String description;
		public int delayBeforeInSec;
		public int delayAfterInSec;
		public String dependentOnId;
		public DEPENDENCYTYPE dependencyType;
		public boolean skipIfPreviousAreSkipOrSucessSkip;
		
		
		public CommonData(IAction parent, JSONObject config,
				Boolean isEnabled, boolean isFailAndSkipRemaining,
				String id, String description, int delayBeforeInSec,
				int delayAfterInSec, String dependentOnId,
				String dependencyType,
				boolean skipIfPreviousAreSkipOrSucessSkip) {
			super();
			this.parent = parent;
			this.config = config;
			this.isEnabled = isEnabled;
			this.id = id;
			this.isFailAndSkipRemaining = isFailAndSkipRemaining;
			this.description = description;
			this.delayBeforeInSec = delayBeforeInSec;
			this.delayAfterInSec = delayAfterInSec;
			this.dependentOnId = dependentOnId;
			// The raw text is parsed here, so a bad dependency type fails while the object is
			// being built rather than when it runs.
			this.dependencyType = DEPENDENCYTYPE.parse(dependencyType);
			this.skipIfPreviousAreSkipOrSucessSkip = skipIfPreviousAreSkipOrSucessSkip;
		}
	}
	
	/**
	 * Per-instance output state. sysOutCache holds the start line and each failure message so they
	 * can be printed again on failure. The two flags let printCompleteSubAction choose between
	 * replaying the output and running the after-delay.
	 */
	public static class LogInfo {
		public List<String> sysOutCache=new ArrayList<>();
		public boolean hasFailureMessage=false;
		public boolean hasSkippedMessage=false;
	}

	protected LogInfo logInfo = new LogInfo();

	static {
		// The descriptors are created before the maps that refer to them; a map built first would
		// hold nulls.
		ISENABLED = new Optional(true, "false");
		COMMENT = new Optional(false, "");
		ID = new Optional(false, "uuid");
		FAILANDSKIPREMAINING = new Optional(false, "false");
		DELAYBEFORE = new Optional(false, "0");
		DELAYAFTER = new Optional(false, "0");
		DEPENDENTONID = new Optional(false, "-none-");
		DEPENDENCYTYPEOBJ = new Optional(false, "NONE");
		SKIPWHENPREVIOUSARESKIPSUCCESSSKIP = new Optional(false, "false");

		// Only description is mandatory by default; validateConfig also adds it to any mandatory
		// list a caller passes in.
		DEFAULTMANDATORYCONFIGPARAMS=new ArrayList<>();
		DEFAULTMANDATORYCONFIGPARAMS.add("description");
		
		DEFAULTOPTIONALCONFIGPARAMS=new HashMap<>();
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_COMMENT, COMMENT);
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_ENABLED, ISENABLED);
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_ID, ID);
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_DELAYBEFORE, DELAYBEFORE);
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_DELAYAFTER, DELAYAFTER);
		
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_DEPENDENTONID, DEPENDENTONID);
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_DEPENDENCYTYPE, DEPENDENCYTYPEOBJ);
		DEFAULTOPTIONALCONFIGPARAMS.put(CONFIG_SKIPWHENPREVIOUSARESKIPSUCCESSSKIP, SKIPWHENPREVIOUSARESKIPSUCCESSSKIP);
		
		// Keys a sub action may inherit from its parent action when its own config leaves them
		// out.
		DEFAULTOPTIONALCONFIGPARAMSWITHPARENT=new HashMap<>();
		DEFAULTOPTIONALCONFIGPARAMSWITHPARENT.put(CONFIG_FAILANDSKIPREMAINING, new Optional(false, "false"));
	}

	/**
	 * Describes a validation rule for an optional key. outputMessage decides whether a missing key
	 * produces a message. In this class, defaultValue only appears in message text; the getters
	 * apply their own defaults.
	 */
	protected static class Optional {
		public boolean outputMessage;
		public String defaultValue;
		
		public Optional(boolean outputMessage, String defaultValue) {
			super();
			this.outputMessage = outputMessage;
			this.defaultValue = defaultValue;
		}
	}

	
	/**
	 * Same as getCommonData, except for the enabled state. If local config disables GitHub
	 * downloads, the result is FALSE whatever the config says. Otherwise it is TRUE only when the
	 * config's enabled value has already evaluated to true. In every other case, including a
	 * config value of false, it stays null and is decided later by handleTestForDisabledSubAction.
	 */
	protected static CommonData getCommonDataForGitHubAccessActions(ILog debug,
			ILocalConfig localConfig, IAction parent, JSONObject config) {
		Boolean enabledInConfig = isEnabled(debug, localConfig, config);
		Boolean isEnabled = null;
		if (localConfig.isDownloadFromGitHubDisabled()) {
			isEnabled = Boolean.FALSE;
		}
		else if ((enabledInConfig!=null) && (enabledInConfig)) {
			isEnabled = Boolean.TRUE;
		}
		
		boolean isFailAndSkipRemaining = isFailAndSkipRemaining(debug, parent, config);
		String id = getId(debug, config);
		String description = getDescription(debug, config);
		int delayBefore = getDelayBefore(debug, config);
		int delayAfter = getDelayAfter(debug, config);
		String dependentOnId = getDependentOnId(debug, config);
		String dependencyType = getDependencyType(debug, config);
		boolean skipIfPreviousAreSkipOrSucessSkip = getSkipWhenPreviousSkipOrSucessSkip(debug, config);
		return new CommonData(parent, config, isEnabled, isFailAndSkipRemaining, id, description, delayBefore, delayAfter, dependentOnId, dependencyType, skipIfPreviousAreSkipOrSucessSkip);
	}
	
	/**
	 * Reads every common setting from config. The enabled state may come back null when its
	 * expression holds variables, which defers the decision to run time.
	 */
	protected static CommonData getCommonData(ILog debug, IAction parent, ILocalConfig localConfig, JSONObject config) {
		Boolean isEnabled = isEnabled(debug, localConfig, config);
		boolean isFailAndSkipRemaining = isFailAndSkipRemaining(debug, parent, config);
		String id = getId(debug, config);
		String description = getDescription(debug, config);
		int delayBefore = getDelayBefore(debug, config);
		int delayAfter = getDelayAfter(debug, config);
		String dependentOnId = getDependentOnId(debug, config);
		String dependencyType = getDependencyType(debug, config);
		boolean skipIfPreviousAreSkipOrSucessSkip = getSkipWhenPreviousSkipOrSucessSkip(debug, config);
		return new CommonData(parent, config, isEnabled, isFailAndSkipRemaining, id, description, delayBefore, delayAfter, dependentOnId, dependencyType, skipIfPreviousAreSkipOrSucessSkip);
	}

	/**
	 * Copies each CommonData value into its own field, so subclasses read the fields directly. A
	 * null isEnabled is kept as is and is filled in by handleTestForDisabledSubAction.
	 */
	public AbstractActionSubActionBase(CommonData commonData, boolean isAction) {
		this.isAction = isAction;
		this.config = commonData.config;
		this.parent = commonData.parent;
		this.commonData = commonData;
		this.isEnabled = commonData.isEnabled;
		this.id = commonData.id;
		this.isSkipSubactionsOnFailure = commonData.isFailAndSkipRemaining;
		this.description = commonData.description;
		this.delayBeforeInSec = commonData.delayBeforeInSec;
		this.delayAfterInSec = commonData.delayAfterInSec;
		this.dependentOnId = commonData.dependentOnId;
		this.dependencyType = commonData.dependencyType;
		this.skipIfPreviousAreSkipOrSuccessSkip = commonData.skipIfPreviousAreSkipOrSucessSkip;
	}

	/**
	 * Returns the action's description, or its simple class name when there is none. A container
	 * action with no description gives an empty string.
	 */
	protected String getBaseText(IAction action) {
		boolean hasDescriptionLocal = (action.getDescription() != null);
		boolean isContainerActionLocal = action.isContainerAction();

		String containerActionTextStart = "";
		String descriptionTextStart = hasDescriptionLocal ? action.getDescription() :(!isContainerActionLocal ?action.getClass().getSimpleName():"");
		return containerActionTextStart + descriptionTextStart;
	}

	/**
	 * Same choice as getBaseText but wrapped in single quotes, so a description Deploy gives
	 * 'Deploy' and a container action with none still gives an empty string.
	 */
	protected String getClosingActionText(IAction action) {
		boolean hasDescriptionLocal = (action.getDescription() != null);
		boolean isContainerActionLocal = action.isContainerAction();

		String containerActionTextEnd = "";
		String descriptionTextEnd = hasDescriptionLocal
				? "'" + action.getDescription() + "'" : (!isContainerActionLocal ? "'" + action.getClass().getSimpleName() + "'": "");
		return containerActionTextEnd + descriptionTextEnd;
	}
	
	/**
	 * The description goes through resolve with the global context, so any variables it holds are
	 * filled in. The class name is appended in brackets, giving "<resolved description>
	 * (ClassName)", or only the simple name when there is no description.
	 */
	protected String getSubActionLabel(ILog debug, Class clazz,
			boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		if (description != null) {
			String resolvedDescription = resolve(debug, localConfig, globalContext, null, false, this.description);
			return resolvedDescription + " (" + clazz.getSimpleName() + ")";
		}
		return clazz.getSimpleName();
	}
	
	/**
	 * Same as the full form with an empty extra message.
	 */
	protected AutomationActionStatus handleTestForDisabledSubAction(ILog debug,
			boolean isFineLoggable, Class clazz, String indentStr,
			ILocalConfig localConfig,
			Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		return handleTestForDisabledSubAction(debug, isFineLoggable, clazz, indentStr, "", localConfig, globalContext, internalContext);
	}
	
	/**
	 * Decides, before a sub action runs, whether it should run. It returns SKIP when it is
	 * disabled, SKIP when its dependency's status matches dependencyType, FAILURE when the
	 * dependency id has no recorded result, SKIP when the skip-if-all-previous-skipped rule
	 * applies, and null when it should run. The checks run in that order and the first hit wins.
	 */
	protected AutomationActionStatus handleTestForDisabledSubAction(ILog debug,
			boolean isFineLoggable, Class clazz, String indentStr,
			String extraMessage,
			ILocalConfig localConfig,
			Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		// test if disabled
		String label = getSubActionLabel(debug, clazz, true, localConfig, globalContext, internalContext);
		// A deferred enabled state is worked out now, with variables resolved against the global
		// context. The result is stored in the field, so later calls reuse it.
		if (isEnabled == null) {
			isEnabled = isEnabled(debug, localConfig, globalContext, config);
		}

		// A skip here returns before the dependency check, so a disabled sub action never fails
		// for a missing dependency.
		if (!isEnabled) {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, clazz.getName(),
						"run",
						new StringBuilder().append(
								"---------------------------- Skipping sub action '")
								.append(label)
								.append("' as it is disabled ")
								.append(extraMessage)
								.append("----------------------------")
								.toString());
			}
			SysOut.printlnDetailed(
					new StringBuilder().append(indentStr).append(
							"---------------------------- Skipping sub action '")
							.append(label)
							.append("' as it is disabled ")
							.append(extraMessage)
							.append("----------------------------")
							.toString());
			return AutomationActionStatus.SKIP;
		}
		
		// The stats object in the internal context holds each earlier sub action's result by id;
		// the later null check guards only the skip-if-all-previous-skipped rule.
		AutomationSubActionStats subActionStats = (AutomationSubActionStats)internalContext.get("SUBACTIONSTATS");
		
		// The dependency is checked only when dependentOnId is set and the type is not NONE.
		if ((dependentOnId != null) && ((dependencyType==null)  || (dependencyType!=DEPENDENCYTYPE.NONE))) {
			// using dependency info
			AutomationActionStatus actionStatus = subActionStats.subActionResultById.get(dependentOnId);
			// No result is recorded for the id, either because no earlier sub action has it or
			// because none has run yet, so this sub action fails instead of running without its
			// dependency.
			if (actionStatus == null) {
				label = getSubActionLabel(debug, clazz, false, localConfig, globalContext, internalContext);
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, clazz.getName(),
							"run",
							new StringBuilder().append(
									"---------------------------- Sub action '")
									.append(label)
									.append("' failed as the sub action with id '")
									.append(dependentOnId)
									.append("' was not found ----------------------------")
									.toString());
				}
				SysOut.printlnDetailed(new StringBuilder().append(indentStr)
						.append("---------------------------- Sub action '")
						.append(label)
						.append("' failed as the sub action with id '")
						.append(dependentOnId)
						.append("' was not found ----------------------------")
						.toString());
				return AutomationActionStatus.FAILURE;
			}
			AutomationActionStatusEnum priorStatus = actionStatus.enumValue;
			// Each type skips only on its own prior statuses. For example, SKIP with a prior
			// SUCCESSCONSIDERSKIPPED does not match, so the code goes on to the next check and may
			// run.
			if (((dependencyType==DEPENDENCYTYPE.SKIP) && (priorStatus==AutomationActionStatusEnum.SKIP))
				|| ((dependencyType==DEPENDENCYTYPE.SUCCESSFULCONSIDERSKIPPED) && (priorStatus==AutomationActionStatusEnum.SUCCESSCONSIDERSKIPPED))
				|| ((dependencyType==DEPENDENCYTYPE.SKIP_SUCCESSFULCONSIDERSKIPPED) && ((priorStatus==AutomationActionStatusEnum.SKIP) || (priorStatus==AutomationActionStatusEnum.SUCCESSCONSIDERSKIPPED)))
			) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, clazz.getName(),
							"run",
							new StringBuilder().append(
									"---------------------------- Skipping sub action '")
									.append(label)
									.append("' as the sub-action with id '")
									.append(dependentOnId)
									.append("' it depends on was '")
									.append(priorStatus.label)
									.append("' ")
									.append(extraMessage)
									.append("----------------------------")
									.toString());
				}
				SysOut.printlnDetailed(new StringBuilder().append(indentStr)
						.append("---------------------------- Skipping sub action '")
						.append(label)
						.append("' as the sub-action with id '")
						.append(dependentOnId)
						.append("' it depends on was '")
						.append(priorStatus.label)
						.append("' ")
						.append(extraMessage)
						.append("----------------------------")
						.toString());
				return AutomationActionStatus.SKIP;
			}
		}
		
		// Applies only when the flag is set and stats exist; overallSkippedSoFar decides whether
		// the earlier results count as all skipped.
		if ((skipIfPreviousAreSkipOrSuccessSkip) && (subActionStats!=null) && (subActionStats.overallSkippedSoFar())) {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, clazz.getName(),
						"run",
						new StringBuilder().append(
								"---------------------------- Skipping sub action '")
								.append(label)
								.append("' as all previous sub-actions were either skipped or successful but considered skipped ")
								.append(extraMessage)
								.append("----------------------------")
								.toString());
			}
			SysOut.printlnDetailed(new StringBuilder().append(indentStr)
					.append("---------------------------- Skipping sub action '")
					.append(label)
					.append("' as all previous sub-actions were either skipped or successful but considered skipped ")
					.append(extraMessage)
					.append("----------------------------")
					.toString());
			return AutomationActionStatus.SKIP;
		}

		// Null means no reason to skip or fail was found and the caller should run the sub action.
		return null;
	}
	
	/**
	 * Prints the start banner and waits delayBeforeInSec seconds. The banner also goes into
	 * sysOutCache, so a failure replay in printCompleteSubAction begins with it.
	 */
	protected void printStartSubAction(ILog debug, boolean isFineLoggable,
			Class clazz, String indentStr,
			ILocalConfig localConfig,
			Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		String label;
		label = getSubActionLabel(debug, clazz, false, localConfig, globalContext, internalContext);

		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "run",
					(new StringBuilder().append(
							"---------------------------- Starting sub action '")
							.append(label)
							.append("' ----------------------------")).toString());
		}

		logInfo.sysOutCache.add(new StringBuilder().append(indentStr)
				.append("---------------------------- Starting sub action '")
				.append(label)
				.append("' ----------------------------")
				.toString());

		SysOut.printlnDetailed(new StringBuilder().append(indentStr)
				.append("---------------------------- Starting sub action '")
				.append(label)
				.append("' ----------------------------")
				.toString());
		// For example, delayBeforeInSec 5 sleeps for 5000 ms between the two detailed messages.
		if (delayBeforeInSec > 0) {
			SysOut.printlnDetailed(new StringBuilder().append(indentStr)
					.append("Starting to delay execution for '")
					.append(delayBeforeInSec)
					.append("' seconds")
					.toString());
			// An interrupt ends the wait early and execution goes on without error.
			try {
				Thread.sleep(delayBeforeInSec * 1000);
			}
			catch (InterruptedException e) {
				// ignore
			}
			SysOut.printlnDetailed(new StringBuilder().append(indentStr)
					.append("Completed delaying execution for '")
					.append(delayBeforeInSec)
					.append("' seconds")
					.toString());
		}
	}

	/**
	 * Writes the completion line, with the time since start, to the debug log and output. If any
	 * failure message was recorded, the cached lines are printed again through the non-detailed
	 * channel, followed by their own completion line. Otherwise it waits delayAfterInSec seconds,
	 * unless a skip message was recorded.
	 */
	protected void printCompleteSubAction(ILog debug,
			boolean isFineLoggable, Class clazz, String indentStr,
			long start,
			ILocalConfig localConfig,
			Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		String label;
		label = getSubActionLabel(debug, clazz, false, localConfig, globalContext, internalContext);

		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "run",
					System.currentTimeMillis() - start,
					(new StringBuilder().append(
							"---------------------------- Completed sub action '")
							.append(label)
							.append("' ----------------------------")).toString());
		}
		
		// Needs hasFailureMessage and sysOutCache from this instance's printFineFailureMsg calls,
		// so those must come before this call.
		if (logInfo.hasFailureMessage) {
			// On failure replay the cached output in non-detailed mode
			for (String msg:logInfo.sysOutCache) {
				SysOut.printlnNotDetailed(msg);
			}
			
			SysOut.printlnNotDetailed(new StringBuilder().append(indentStr)
					.append("---------------------------- Completed sub action '")
					.append(label)
					.append("' - Took '")
					.append(DateUtil.convertMillisToString(System.currentTimeMillis() - start, true))
					.append("' ----------------------------")
					.toString());
		}
		else if ((!logInfo.hasSkippedMessage) && (delayAfterInSec > 0)) {
			// Reached only when there was no failure and no skip message, so a skipped sub action
			// never waits after completion.
			SysOut.printlnDetailed(new StringBuilder().append(indentStr)
					.append("Starting to delay completion for '")
					.append(delayAfterInSec)
					.append("' seconds")
					.toString());
			try {
				Thread.sleep(delayAfterInSec * 1000);
			}
			catch (InterruptedException e) {
				// ignore
			}
			SysOut.printlnDetailed(new StringBuilder().append(indentStr)
					.append("Completed delaying completion for '")
					.append(delayAfterInSec)
					.append("' seconds")
					.toString());
		}

		// Written through the detailed channel every time, even after a failure replay has already
		// printed a completion line.
		SysOut.printlnDetailed(new StringBuilder().append(indentStr)
				.append("---------------------------- Completed sub action '")
				.append(label)
				.append("' - Took '")
				.append(DateUtil.convertMillisToString(System.currentTimeMillis() - start, true))
				.append("' ----------------------------")
				.toString());
	}

	/**
	 * Builds the prefix for a nesting depth; for example, 3 gives six spaces. Zero or negative
	 * gives an empty string.
	 */
	protected static String getIndent(int indent) {
		if (indent <= 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append(INDENT);
		}

		return sb.toString();
	}
	

	/**
	 * Returns FALSE when the key is missing and null when the value holds variables, so the
	 * decision waits until a global context is available. Otherwise the value goes through
	 * resolveBooleanLogic.
	 */
	protected static Boolean isEnabled(ILog debug, ILocalConfig localConfig, JSONObject config) {
		try {
			String enabledValue = config.has(CONFIG_ENABLED) ? config.getString(CONFIG_ENABLED) : null;
			if (enabledValue==null) {
				return Boolean.FALSE;
			}
			// Variables need run-time context to resolve, so no boolean is formed yet; callers
			// treat null as "decide later".
			if (containsVars(debug, localConfig, enabledValue)) {
				// Don't resolve yet
				return null;
			}

			return config.has(CONFIG_ENABLED) ? resolveBooleanLogic(debug,
					config.getString(CONFIG_ENABLED)) : false;
		}
		catch (RuntimeException e) {
			// Logs the raw value and the config JSON with an indent of one, then throws again with
			// the original exception as the cause.
			debug.logSevere(CLASSNAME, "isEnabled", "Error: " + e + "\nisEnabled value '" + config.getString(CONFIG_ENABLED) + "'\nJSON:\n" + config.toString(1));
			throw new RuntimeException("Error: " + e + "\nisEnabled value '" + config.getString(CONFIG_ENABLED) + "'\nJSON:\n" + config.toString(1), e);
		}
	}
	
	/**
	 * The run-time form. Variables are first resolved with the global context and the result is
	 * then evaluated, so unlike the forms without a context this one never returns null.
	 */
	protected static Boolean isEnabled(ILog debug,
			ILocalConfig localConfig,
			Map<String, Object> globalContext,
			JSONObject config) {
		try {
			String enabledValue = config.has(CONFIG_ENABLED) ? config.getString(CONFIG_ENABLED) : null;
			if (enabledValue==null) {
				return Boolean.FALSE;
			}

			// No internal context is passed, and isAction is false.
			String enabledValueResolved = resolve(debug, localConfig, globalContext, null, false, enabledValue);
			
			return resolveBooleanLogic(debug, enabledValueResolved);
		}
		catch (RuntimeException e) {
			debug.logSevere(CLASSNAME, "isEnabled", "Error: " + e + "\nisEnabled value '" + config.getString(CONFIG_ENABLED) + "'\nJSON:\n" + config.toString(1));
			throw new RuntimeException("Error: " + e + "\nisEnabled value '" + config.getString(CONFIG_ENABLED) + "'\nJSON:\n" + config.toString(1), e);
		}
	}
	
	/**
	 * A missing id gets a new random UUID, so each such config has its own id that no
	 * dependentOnId written in a config can name in advance.
	 */
	protected static String getId(ILog debug,
			JSONObject config) {
		return config.has(CONFIG_ID) ? config
				.getString(CONFIG_ID) : UUID
					.randomUUID().toString();
	}
	
	/**
	 * The local value wins and is evaluated as boolean logic. Without it the parent's getValueBool
	 * decides, and with no parent the result is false.
	 */
	protected static boolean isFailAndSkipRemaining(ILog debug, IAction parent, JSONObject config) {
		try {
			return config
					.has(CONFIG_FAILANDSKIPREMAINING) ? resolveBooleanLogic(debug,
					config.getString(CONFIG_FAILANDSKIPREMAINING))
					: (parent != null
							? parent.getValueBool(
									CONFIG_FAILANDSKIPREMAINING)
							: false);
		}
		catch (RuntimeException e) {
			debug.logSevere(CLASSNAME, "isFailAndSkipRemaining", "Error: " + e + "\nskipRemainingSubactionOnFailure value '" + config.getString(CONFIG_FAILANDSKIPREMAINING) + "'\nJSON:\n" + config.toString(1));
			throw new RuntimeException("Error: " + e + "\nskipRemainingSubactionOnFailure value '" + config.getString(CONFIG_FAILANDSKIPREMAINING) + "'\nJSON:\n" + config.toString(1), e);
		}
	}
	
	/**
	 * Null when absent; description is mandatory in validation, but reading still tolerates its
	 * absence.
	 */
	protected static String getDescription(ILog debug, JSONObject config) {
		return config
				.has(CONFIG_DESCRIPTION) ? config
				.getString(CONFIG_DESCRIPTION) : null;
	}
	/**
	 * Read with getInt, so a value that is not numeric throws; a missing key gives 0, which means
	 * no delay.
	 */
	protected static int getDelayBefore(ILog debug, JSONObject config) {
		return config
				.has(CONFIG_DELAYBEFORE) ? config
				.getInt(CONFIG_DELAYBEFORE) : 0;
	}
	protected static int getDelayAfter(ILog debug, JSONObject config) {
		return config
				.has(CONFIG_DELAYAFTER) ? config
				.getInt(CONFIG_DELAYAFTER) : 0;
	}
	
	/**
	 * Follows the same rules as the three-argument form: missing gives FALSE, a value with
	 * variables gives null, anything else is evaluated.
	 */
	public static Boolean isEnabled(ILog debug, IAction parent, ILocalConfig localConfig, JSONObject config) {
		try {
			String enabledValue = config.has(CONFIG_ENABLED) ? config.getString(CONFIG_ENABLED) : null;
			if (enabledValue==null) {
				return Boolean.FALSE;
			}
			if (containsVars(debug, localConfig, enabledValue)) {
				// Don't resolve yet
				return null;
			}

			return config.has(CONFIG_ENABLED) ? resolveBooleanLogic(debug,
					config.getString(CONFIG_ENABLED)) : false;
		}
		catch (RuntimeException e) {
			debug.logSevere(CLASSNAME, "isEnabled", "Error: " + e + "\nisEnabled value '" + config.getString(CONFIG_ENABLED) + "'\nJSON:\n" + config.toString(1));
			throw new RuntimeException("Error: " + e + "\nisEnabled value '" + config.getString(CONFIG_ENABLED) + "'\nJSON:\n" + config.toString(1), e);
		}
	}
	
	/**
	 * Disabled locally means false. Otherwise the parent action, when there is one, has the final
	 * say; without a parent the local value is returned.
	 */
	public boolean isEnabled(ILog debug) {
		if (!isEnabled) {
			return false;
		}

		return parent != null ? parent.isEnabled(debug) : isEnabled;
	}
	
	/**
	 * Allowed only when the object was built with isAction true; sub actions throw.
	 */
	public String getDescription() {
		if (!isAction) {
			throw new UnsupportedOperationException("This method is only allowed for actions, not sub actions");
		}
		return description;
	}

	/**
	 * Either the configured id or the UUID made when the config had none; earlier sub actions'
	 * results are stored and looked up by this kind of id.
	 */
	public String getSubActionId() {
		return id;
	}
	
	/**
	 * Null when absent, which turns the dependency check off.
	 */
	protected static String getDependentOnId(ILog debug, JSONObject config) {
		return config
				.has(CONFIG_DEPENDENTONID) ? config
				.getString(CONFIG_DEPENDENTONID) : null;
	}
	
	/**
	 * Returns the raw text; CommonData turns it into a DEPENDENCYTYPE through parse.
	 */
	protected static String getDependencyType(ILog debug, JSONObject config) {
		return config
				.has(CONFIG_DEPENDENCYTYPE) ? config
				.getString(CONFIG_DEPENDENCYTYPE) : null;
	}
	
	/**
	 * Read with getBoolean, unlike enabled, so no variables are resolved and no boolean logic is
	 * applied; a missing key gives false.
	 */
	protected static boolean getSkipWhenPreviousSkipOrSucessSkip(ILog debug, JSONObject config) {
		return config
				.has(CONFIG_SKIPWHENPREVIOUSARESKIPSUCCESSSKIP) ? config
				.getBoolean(CONFIG_SKIPWHENPREVIOUSARESKIPSUCCESSSKIP) : false;
	}
	

	/**
	 * Thin wrappers that let subclasses use the boolean logic and variable helpers without naming
	 * the utility classes.
	 */
	public static boolean resolveBooleanLogic(ILog debug, String formula) {
		return BooleanLogicHandler.resolveBooleanLogic(debug, formula);
	}

	public static boolean containsStaticVars(ILog log,
			ILocalConfig localConfig, String value) {
		return ReplacementVarResolver.containsStaticVars(log, localConfig, value);
	}
	
	public static boolean containsDynamicVars(ILog log,
			ILocalConfig localConfig, String value) {
		return ReplacementVarResolver.containsDynamicVars(log, localConfig, value);
	}
	
	public static boolean containsVars(ILog log,
			ILocalConfig localConfig, String value) {
		return ReplacementVarResolver.containsVars(log, localConfig, value);
	}

	/**
	 * Resolves in STATIC mode with no contexts; the resolve overloads below use
	 * DYNAMICWITHSTATICUPDATE instead.
	 */
	public static String resolveStatic(ILog log, ILocalConfig localConfig, String value) {
		return ReplacementVarResolver.resolve(log, MODE.STATIC, localConfig, null, null, true, value);
	}

	public static String resolve(ILog log, ILocalConfig localConfig, String value) {
		return ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, true, value);
	}
	
	public static String resolve(ILog log, ILocalConfig localConfig, boolean isAction, String value) {
		return ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, isAction, value);
	}
	
	public static String resolve(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, String value) {
		return ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, isAction, value);
	}
	
	/**
	 * Validates without a subclass instance, so no custom validation is run.
	 */
	public static void validateConfig(ILog debug,
			int indent,
			boolean isAction,
			String subActionLabel,
			boolean includeInfoMsg,
			AutomationScriptValidationStats stats,
			IAction parent,
			ILocalConfig localConfig,
			JSONObject config,
			List<String> mandatoryWithParent,
			List<String> mandatory,
			Map<String, Optional> optionalWithParent,
			Map<String, Optional> optional) {
		validateConfig(debug, indent, isAction, subActionLabel, includeInfoMsg, stats, parent, null, localConfig, config, mandatoryWithParent, mandatory, optionalWithParent, optional);
	}
	
	/**
	 * Builds one message list from the merged key sets, the config and the optional custom hook,
	 * and counts each message in stats. It then prints a header naming the sub action and each
	 * message one indent level deeper, or "No validation messages" when the list is empty. Each
	 * message goes to both the log, when present, and the output.
	 */
	public static void validateConfig(ILog log,
			int indent,
			boolean isAction,
			String subActionLabel,
			boolean includeInfoMsg,
			AutomationScriptValidationStats stats,
			IAction parent,
			AbstractActionSubActionBase self,
			ILocalConfig localConfig,
			JSONObject config,
			List<String> mandatoryWithParent,
			List<String> mandatory,
			Map<String, Optional> optionalWithParent,
			Map<String, Optional> optional) {

		List<String> messages = new ArrayList<String>();

		// Caller lists are copied before description is added, so the caller's own list is never
		// changed.
		if (mandatory == null) {
			mandatory = DEFAULTMANDATORYCONFIGPARAMS;
		}
		else if (!mandatory.contains(CONFIG_DESCRIPTION)) {
			mandatory = new ArrayList<>(mandatory);
			mandatory.add(CONFIG_DESCRIPTION);
		}
		// A caller's optional map is always copied, and each common key is added only when
		// missing, so the caller's own descriptor for a common key takes priority.
		if (optional == null) {
			optional = DEFAULTOPTIONALCONFIGPARAMS;
		}
		else {
			optional = new HashMap<>(optional);
			if (!optional.containsKey(CONFIG_ENABLED)) {
				optional.put(CONFIG_ENABLED, ISENABLED);
			}
			if (!optional.containsKey(CONFIG_COMMENT)) {
				optional.put(CONFIG_COMMENT, COMMENT);
			}
			if (!optional.containsKey(CONFIG_ID)) {
				optional.put(CONFIG_ID, ID);
			}
			if (!optional.containsKey(CONFIG_DELAYBEFORE)) {
				optional.put(CONFIG_DELAYBEFORE, DELAYBEFORE);
			}
			if (!optional.containsKey(CONFIG_DELAYAFTER)) {
				optional.put(CONFIG_DELAYAFTER, DELAYAFTER);
			}
			if (!optional.containsKey(CONFIG_DEPENDENTONID)) {
				optional.put(CONFIG_DEPENDENTONID, DEPENDENTONID);
			}
			if (!optional.containsKey(CONFIG_DEPENDENCYTYPE)) {
				optional.put(CONFIG_DEPENDENCYTYPE, DEPENDENCYTYPEOBJ);
			}
			if (!optional.containsKey(CONFIG_SKIPWHENPREVIOUSARESKIPSUCCESSSKIP)) {
				optional.put(CONFIG_SKIPWHENPREVIOUSARESKIPSUCCESSSKIP, SKIPWHENPREVIOUSARESKIPSUCCESSSKIP);
			}
		}
		// Copied only when the key has to be added; otherwise the caller's map is used as given
		// and is not changed.
		if (optionalWithParent == null) {
			optionalWithParent = DEFAULTOPTIONALCONFIGPARAMSWITHPARENT;
		}
		else if (!optionalWithParent.containsKey(CONFIG_FAILANDSKIPREMAINING)) {
			optionalWithParent = new HashMap<>(optionalWithParent);
			optionalWithParent.put(CONFIG_FAILANDSKIPREMAINING, FAILANDSKIPREMAINING);
		}

		// test mandatory
		if (mandatoryWithParent != null) {
			// A key counts as missing when it is absent or JSON null. An info message is added
			// only when includeInfoMsg is set, but an error is counted either way. This path calls
			// parent.hasKey, so it needs a parent.
			for (String key : mandatoryWithParent) {
				if (!config.has(key) || config.isNull(key)) {
					if (parent.hasKey(key)) {
						if (includeInfoMsg) {
							stats.infoCount++;
							messages.add(
									"Info - Mandatory config param '"
											+ key
											+ "' not defined in local config but used from parent action config");
						}
					}
					else {
						stats.errorCount++;
						messages.add(
								"Error - Mandatory config param '" + key + "' not found in local config nor config of parent action");
					}
				}
			}
		}

		// Required locally with no fallback to the parent; with the defaults this always includes
		// description.
		if (mandatory != null) {
			for (String key : mandatory) {
				if (!config.has(key) || config.isNull(key)) {
					stats.errorCount++;
					messages.add(
							"Error - Mandatory config param '" + key + "' not found in config");
				}
			}
		}
		
		// test optional using default value
		if (optional != null) {
			// For example, a config without "enabled" adds one warning reporting the default
			// 'false'; keys whose descriptor has outputMessage false stay silent.
			for (Map.Entry<String, Optional> entry : optional.entrySet()) {
				if ((!config.has(entry.getKey()) || config.isNull(entry.getKey()))
						&& (entry.getValue().outputMessage)) {
					stats.warningCount++;
					messages.add(
									"Warning - Optional config param '"	+ entry.getKey() 
									+ "' not found in config - Default used '"
									+ entry.getValue().defaultValue + "'");

				}
			}
		}
		
		// test optional using parent
		if (optionalWithParent != null) {
			for (Map.Entry<String, Optional> entry : optionalWithParent.entrySet()) {
				String key = entry.getKey();
				// These give only info messages, and only when includeInfoMsg and the descriptor's
				// outputMessage are both set; whether the parent has the key decides which text is
				// used.
				if ((!config.has(key) || config.isNull(key)) && (includeInfoMsg)
						&& (entry.getValue().outputMessage)) {
					if (parent.hasKey(key)) {
						stats.infoCount++;
						messages.add(
										"Info - Optional key '" + key + "' not defined in local config but used from parent action config");
					}
					else {
						stats.infoCount++;
						messages.add("Info - Optional config param '" + key 
										+ "' not found in local config nor config of parent action, using local default value '"
										+ entry.getValue().defaultValue + "'");
					}
				}
			}
		}

		// Any config key that appears in none of the four sets counts as one warning, which
		// catches misspelled keys.
		for (String key : config.keySet()) {
			boolean inMandatory = (mandatory!=null) && (mandatory.contains(key));
			boolean inMandatoryWithParent = (mandatoryWithParent!=null) && (mandatoryWithParent.contains(key));
			boolean inOptional = (optional!=null) && (optional.containsKey(key));
			boolean inOptionalWithParent = (optionalWithParent!=null) && (optionalWithParent.containsKey(key));

			if (!inMandatory && !inMandatoryWithParent && !inOptional && !inOptionalWithParent) {
				stats.warningCount++;
				messages.add("Warning - Config has an unknown param '" + key + "'");
			}
		}

		// Subclasses add their own checks by overriding customValidation; they append to messages
		// and update stats.
		if (self!=null) {
			self.customValidation(log, localConfig, config, stats, messages);
		}
		
		// For example, indent 1 prints the header with two spaces and each message with four.
		String indentStr = getIndent(indent);
		String indentStr2 = getIndent(indent+1);

		String description = getDescription(log, config);
		String label = description != null
				? description + " (" + subActionLabel + ")" : subActionLabel;

		if (log !=null) {
			log.log(LogLevel.INFO, CLASSNAME, "validateConfig",
					"Configuration validation output for sub action '"
							+ label + "'");
		}
		SysOut.println(indentStr + "Configuration validation output for sub action '"
						+ label + "'");
		if (!messages.isEmpty()) {
			for (String message : messages) {
				if (log !=null) {
					log.log(LogLevel.INFO, CLASSNAME,
							"validateConfig",
							message);
				}
				SysOut.println(indentStr2 + message);
			}
		}
		else {
			if (log !=null) {
				log.log(LogLevel.INFO, CLASSNAME, "validateConfig",
						"No validation messages");
			}
			SysOut.println(indentStr2 + "No validation messages");
		}
	}
	
	/**
	 * Hook that does nothing by default; it runs only when validateConfig is given a non-null
	 * self.
	 */
	protected void customValidation(ILog debug,
			ILocalConfig localConfig, JSONObject config,
			AutomationScriptValidationStats stats,
			List<String> messages) {}

	/**
	 * Serialises the common settings back to config keys. Delays, dependency fields and the skip
	 * flag are written only when they differ from their defaults, so an output with defaults stays
	 * short.
	 */
	protected JSONObject toJSONCommon() {
		JSONObject result = new JSONObject();

		// A decided enabled state is written as "true" or "false"; a deferred one writes the
		// original config text.
		result.put(CONFIG_ENABLED, isEnabled != null ? String.valueOf(isEnabled) : config.optString(CONFIG_ENABLED, null));
		result.put(CONFIG_ID, id);
		result.put(CONFIG_FAILANDSKIPREMAINING,
				String.valueOf(isSkipSubactionsOnFailure));
		result.put(CONFIG_DESCRIPTION, description);

		if (delayBeforeInSec != 0) {
			result.put(CONFIG_DELAYBEFORE, delayBeforeInSec);
		}
		if (delayAfterInSec != 0) {
			result.put(CONFIG_DELAYAFTER, delayAfterInSec);
		}
		if (dependentOnId != null) {
			result.put(CONFIG_DEPENDENTONID, dependentOnId);
		}
		// A DEPENDENCYTYPE is written by its label, which parse accepts back.
		if (dependencyType != DEPENDENCYTYPE.NONE) {
			result.put(CONFIG_DEPENDENCYTYPE, dependencyType.label);
		}
		if (skipIfPreviousAreSkipOrSuccessSkip) {
			result.put(CONFIG_SKIPWHENPREVIOUSARESKIPSUCCESSSKIP, skipIfPreviousAreSkipOrSuccessSkip);
		}

		return result;
	}
	
	/**
	 * Delegates to FileUtil so subclasses can find files without naming that class.
	 */
	protected String findLatestFileForCP4Version(String fileName) {
		return FileUtil.findLatestFileForCP4Version(fileName);
	}
	
	/**
	 * Writes the message to the FINE log when enabled and to the detailed output with the indent.
	 * It changes no LogInfo state, so it does not affect replay or the after-delay.
	 */
	public static void printFineMsg(ILog debug, boolean isFineLoggable,
			String indentStr,
			String CLASSNAME, String method,
			String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method,
					msg);
		}
		SysOut.printlnDetailed(new StringBuilder().append(indentStr)
				.append(msg).toString());
	}

	/**
	 * Behaves exactly like printFineMsg; the separate name marks a success message at the call
	 * site.
	 */
	public static void printFineSuccessMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME,
			String method,
			String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method,
					msg);
		}
		SysOut.printlnDetailed(
				new StringBuilder().append(indentStr).append(msg).toString());
	}

	/**
	 * Uses this instance's LogInfo, so printCompleteSubAction on the same object sees the skip.
	 */
	public void printFineSkipMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME, String method,
			String msg) {
			printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, method, msg);
	}
	
	/**
	 * Sets hasSkippedMessage, which makes printCompleteSubAction leave out the after-delay; the
	 * message is not cached.
	 */
	public static void printFineSkipMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME,
			LogInfo logInfo,
			String method,
			String msg) {
		logInfo.hasSkippedMessage = true;
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method,
					msg);
		}
		SysOut.printlnDetailed(new StringBuilder().append(indentStr)
				.append(msg).toString());
	}

	/**
	 * Uses this instance's LogInfo, so the failure is replayed when this object completes.
	 */
	public void printFineFailureMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME, String method,
			String msg) {
		printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, method, msg);
	}
	
	/**
	 * Sets hasFailureMessage and caches the indented message, so printCompleteSubAction prints it
	 * again through the non-detailed channel along with the cached start line.
	 */
	public static void printFineFailureMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME,
			LogInfo logInfo,
			String method,
			String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method,
					msg);
		}

		// cache the message so it can be replayed when the sub action completes
		logInfo.hasFailureMessage = true;
		logInfo.sysOutCache.add(
				new StringBuilder().append(indentStr).append(msg).toString());
		SysOut.printlnDetailed(new StringBuilder().append(indentStr)
				.append(msg).toString());
	}
	/**
	 * Same as the form without a duration, but the duration is also passed to the log entry.
	 */
	public static void printFineMsg(ILog debug, boolean isFineLoggable,
			String indentStr,
			String CLASSNAME, String method,
			long duration, String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method,
					duration, msg);
		}
		SysOut.printlnDetailed(new StringBuilder().append(indentStr)
				.append(msg).toString());
	}

	/**
	 * Same as printFineMsg with a duration; no LogInfo state changes.
	 */
	public static void printFineSuccessMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME,
			String method,
			long duration,
			String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method,
					duration, msg);
		}
		SysOut.printlnDetailed(
				new StringBuilder().append(indentStr).append(msg).toString());
	}

	/**
	 * Instance form with a duration; it records the skip in this object's LogInfo.
	 */
	public void printFineSkipMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME, String method,
			long duration, String msg) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, method, duration, msg);
	}
	
	/**
	 * Same as the skip form without a duration: the skip flag is set first and the message is not
	 * cached.
	 */
	public static void printFineSkipMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME,
			LogInfo logInfo,
			String method,
			long duration, String msg) {
		logInfo.hasSkippedMessage = true;
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method,
					duration, msg);
		}
		SysOut.printlnDetailed(new StringBuilder().append(indentStr)
				.append(msg).toString());
	}

	/**
	 * Instance form with a duration; it records the failure in this object's LogInfo.
	 */
	public void printFineFailureMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME, String method,
			long duration, String msg) {
		printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, method, duration, msg);
	}
	
	/**
	 * Same caching and flag as the failure form without a duration; the duration goes only to the
	 * log entry, not into the cached line.
	 */
	public static void printFineFailureMsg(ILog debug,
			boolean isFineLoggable,
			String indentStr,
			String CLASSNAME,
			LogInfo logInfo,
			String method,
			long duration,
			String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method,
					duration, msg);
		}

		// cache the message so it can be replayed when the sub action completes
		logInfo.hasFailureMessage = true;
		logInfo.sysOutCache.add(
				new StringBuilder().append(indentStr).append(msg).toString());
		SysOut.printlnDetailed(new StringBuilder().append(indentStr)
				.append(msg).toString());
	}
}
