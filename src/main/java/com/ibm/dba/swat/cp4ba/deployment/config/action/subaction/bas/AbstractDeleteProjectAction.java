/*
 * Loads, checks and runs a sub action that deletes BAS projects, with optional ADS and Git cleanup
 * settings. createFromJSON picks the required and optional parameter sets for the concrete class,
 * checks or validates the JSON, resolves each value and builds a WFDeleteProjectAction,
 * BAADeleteProjectAction or ADSCleanupAction. At run time, run replaces the project placeholders
 * from the internal context, then either searches every matching project when the name is "*" or
 * looks up one project by its type. Each project then goes to runInternal, which handles published
 * snapshots, calls the pre-deletion hook, deletes, and may recursively delete referencing projects
 * before retrying. The fields set at construction are shared by these steps, and run writes the
 * resolved name, acronym and type back into them.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ADSCleanupAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.baa.BAADeleteProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.AbstractWFSubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow.WFDeleteProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.AutomationServiceUnpublishResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASType;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASTypeBaseImpl;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.DeleteProjectResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.Snapshot;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses extend the deletion flow by overriding performCustomPreDeletionStep and
 * performCustomPostDeletionStep; the base flow in run and runInternal stays the same for all of
 * them.
 */
public abstract class AbstractDeleteProjectAction extends AbstractWFSubAction implements ISubAction {

	/**
	 * Kinds of ADS cleanup an ADSCleanupAction can be asked for; each constant carries the label
	 * that parse matches.
	 */
	public static enum ADSCLEANUPTYPE {

		PROJECT("Project"), UNDEPLOY("Undeploy"), GIT("Git");

		public final String label;

		private ADSCLEANUPTYPE(String label) {
			this.label = label;
		}

		/**
		 * Compares the input with each label in turn, ignoring case, so "undeploy" gives UNDEPLOY.
		 * A null or unknown value matches no label; with failSilent it gives null, otherwise an
		 * IllegalArgumentException naming the value.
		 */
		public static ADSCLEANUPTYPE parse(final String cleanupType, final boolean failSilent) {
			if (PROJECT.label.equalsIgnoreCase(cleanupType))
				return PROJECT;
			else if (UNDEPLOY.label.equalsIgnoreCase(cleanupType))
				return UNDEPLOY;
			else if (GIT.label.equalsIgnoreCase(cleanupType))
				return GIT;
			if (failSilent)
				return null;
			throw new IllegalArgumentException("Unknown cleanup type '" + cleanupType + "'");
		}

		/**
		 * Uses the strict single-value parse for every element, so one unknown label aborts the
		 * whole list with an exception. Order and duplicates are kept, and an empty array gives an
		 * empty list.
		 */
		public static List<ADSCLEANUPTYPE> parse(final JSONArray cleanupTypes) {
			List<ADSCLEANUPTYPE> result = new ArrayList<ADSCLEANUPTYPE>();
			for (int i = 0, size = cleanupTypes.length(); i < size; i++)
				result.add(parse(cleanupTypes.getString(i), false));
			return result;
		}

	}

	/**
	 * Scope of a Git deletion; createFromJSON requires a repo name only for REPO and ORGANDREPO.
	 */
	public static enum GITDELETIONTYPE {

		ORG("Org"), REPO("Repo"), ORGANDREPO("OrgAndRepo"), ORGWITHREPOS("OrgWithRepos");

		public final String label;

		private GITDELETIONTYPE(String label) {
			this.label = label;
		}

		/**
		 * Same matching rules as the cleanup type parse; for example "organdrepo" gives
		 * ORGANDREPO, and an unknown value gives null only when failSilent is set.
		 */
		public static GITDELETIONTYPE parse(final String deletionType, final boolean failSilent) {
			if (ORG.label.equalsIgnoreCase(deletionType))
				return ORG;
			else if (REPO.label.equalsIgnoreCase(deletionType))
				return REPO;
			else if (ORGANDREPO.label.equalsIgnoreCase(deletionType))
				return ORGANDREPO;
			else if (ORGWITHREPOS.label.equalsIgnoreCase(deletionType))
				return ORGWITHREPOS;
			if (failSilent)
				return null;
			throw new IllegalArgumentException("Unknown deletion type '" + deletionType + "'");
		}

	}

	/**
	 * Used as the logger key for the info and fine checks and as the class name in every log
	 * message of this class, including those logged on behalf of subclasses.
	 */
	public final static String CLASSNAME = AbstractDeleteProjectAction.class.getName();

	/**
	 * Returned by getIdentifier for every subclass.
	 */
	public static final String IDENTIFIER = "DELETEPROJECT";

	/**
	 * This and the following string constants are JSON config keys; createFromJSON reads them and
	 * toJSON writes a subset back.
	 */
	protected final static String PROJECTNAME = "projectName";

	protected final static String PROJECTACRONYM = "projectAcronym";

	protected final static String PROJECTTYPE = "projectType";

	protected final static String MAXBASQUERYRETRIES = "maxBASQueryRetries";

	protected final static String MAXUNPUBLISHCOMPLETIONPOLLS = "maxUnpublishCompletionPolls";

	protected final static String DELAYBETWEENUNPUBLISHCOMPLETIONPOLLS = "delayBetweenUnpublishCompletionPolls";

	protected final static String UNPUBLISHAUTOMATIONSERVICES = "unpublishAutomationServices";

	protected final static String UNDEPLOYDECISIONSERVICE = "undeployDecisionService";

	protected final static String DELETEREFERENCINGPROJECTS = "deleteReferencingProjects";

	protected final static String EXCLUDEPROJECTNAMES = "excludeProjectNames";

	protected final static String EXCLUDEPROJECTACRONYMS = "excludeProjectAcronyms";

	/**
	 * The value is a JSON array of cleanup type labels, parsed with the strict parse so an unknown
	 * label throws.
	 */
	protected final static String ADSCLEANUPACTION = "adsCleanupActions";

	/**
	 * Written by toJSON with the label of gitDeletionType when one is set.
	 */
	protected final static String GITDELETETYPE = "gitDeletionType";

	protected final static String GITSERVERURL = "gitServerUrl";

	protected final static String GITUSERNAME = "gitUserName";

	protected final static String GITAPIKEY = "gitApiKey";

	protected final static String GITORGNAME = "gitOrgName";

	protected final static String GITREPONAME = "gitRepoName";

	protected final static String ADSDECISIONSERVICENAME = "decisionServiceName";

	protected final static String ADSVERSION = "version";

	/**
	 * Key for the undeploy poll count; note the "S" in the constant name, which differs from the
	 * key string.
	 */
	protected final static String MAXUNDEPLOYCOMPLETIONSPOLLS = "maxUndeployCompletionPolls";

	protected final static String DELAYBETWEENUNDEPLOYCOMPLETIONPOLLS = "delayBetweenUndeployCompletionPolls";

	/**
	 * Holder returned by the getValidation method of each known subclass, giving createFromJSON
	 * the ADS cleanup types, the Git deletion type and the required and optional parameter sets
	 * passed to validateConfig. Its fields are public and are read directly.
	 */
	protected static class Validation {

		public List<ADSCLEANUPTYPE> adsCleanupTypes;

		public GITDELETIONTYPE gitDeletionType;

		public List<String> expectedCpnfigParams;

		/**
		 * Maps an optional config key to its Optional entry, built the same way as in
		 * OPTIONALCONFIGPARAMS_GENERAL.
		 */
		public Map<String, Optional> optionalConfigMaps;

		public Validation() {
		}

		public Validation(List<ADSCLEANUPTYPE> adsCleanupTypes, GITDELETIONTYPE gitDeletionType,
				List<String> expectedCpnfigParams, Map<String, Optional> optionalConfigMaps) {
			super();
			this.adsCleanupTypes = adsCleanupTypes;
			this.gitDeletionType = gitDeletionType;
			this.expectedCpnfigParams = expectedCpnfigParams;
			this.optionalConfigMaps = optionalConfigMaps;
		}

	}

	/**
	 * Required keys when the project name is a single project: name and type.
	 */
	protected final static List<String> EXPECTEDCONFIGPARAMS_GENERAL = Arrays.asList(PROJECTNAME, PROJECTTYPE);

	/**
	 * Required keys when the project name is "*": only the name, as the type can fall back and the
	 * search covers all projects of that type.
	 */
	protected final static List<String> EXPECTEDCONFIGPARAMS_ALL = Arrays.asList(PROJECTNAME);

	/**
	 * Shared static map, filled once in the static initializer and used for any class other than
	 * the three subclasses that supply their own Validation.
	 */
	protected final static Map<String, Optional> OPTIONALCONFIGPARAMS_GENERAL = new HashMap<String, Optional>();

	/**
	 * Either "*" for all projects, the placeholder "!projectName!" or a concrete name; run
	 * overwrites it with the resolved value, so any later call sees the resolved name rather than
	 * the placeholder.
	 */
	protected String projectName;

	protected String projectAcronym;

	/**
	 * Long name of a BAS_PROJECT_TYPE; run and getSubActionLabel turn it back into the enum with
	 * BAS_PROJECT_TYPE.parse.
	 */
	protected String projectType;

	protected boolean unpublishAutomationServices;

	protected boolean undeployDecisionService;

	protected boolean deleteReferencingProjects;

	/**
	 * Null when the key is absent or its array is empty; these exclusion lists are used only in
	 * the "*" search.
	 */
	protected List<String> excludeProjectNames;

	protected List<String> excludeProjectAcronyms;

	/**
	 * Null means the default of 5 retries at use time.
	 */
	protected Integer maxBASQueryRetries;

	/**
	 * Null means 12 polls in runInternal.
	 */
	protected Integer maxUnpublishCompletionPolls;

	/**
	 * Null means a delay value of 5 in runInternal.
	 */
	protected Integer delayBetweenUnpublishCompletionPolls;

	protected List<ADSCLEANUPTYPE> adsCleanupActions;

	protected GITDELETIONTYPE gitDeletionType;

	protected String gitServerUrl;

	protected String gitUserName;

	protected String gitApiKey;

	protected String gitOrgName;

	protected String gitRepoName;

	protected String adsDecisionServiceName;

	protected String adsDecisionServiceVersion;

	/**
	 * The shorter constructor sets this and the next field to -1 rather than null.
	 */
	protected Integer maxUndeployCompletionPolls;

	protected Integer delayBetweenUndeployCompletionPolls;

	static {
		// The default strings registered here match the fallbacks applied in run and runInternal:
		// 5 query retries, 12 unpublish polls, a delay of 5 and false for the three booleans. The
		// acronym and exclusion entries hold descriptive text instead of a usable value.
		OPTIONALCONFIGPARAMS_GENERAL.put(PROJECTACRONYM, new Optional(true, "-unset-"));
		OPTIONALCONFIGPARAMS_GENERAL.put(MAXBASQUERYRETRIES, new Optional(true, "5"));
		OPTIONALCONFIGPARAMS_GENERAL.put(MAXUNPUBLISHCOMPLETIONPOLLS, new Optional(true, "12"));
		OPTIONALCONFIGPARAMS_GENERAL.put(DELAYBETWEENUNPUBLISHCOMPLETIONPOLLS, new Optional(true, "5"));
		OPTIONALCONFIGPARAMS_GENERAL.put(UNPUBLISHAUTOMATIONSERVICES, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS_GENERAL.put(UNDEPLOYDECISIONSERVICE, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS_GENERAL.put(DELETEREFERENCINGPROJECTS, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS_GENERAL.put(EXCLUDEPROJECTNAMES, new Optional(true, "-not used-"));
		OPTIONALCONFIGPARAMS_GENERAL.put(EXCLUDEPROJECTACRONYMS, new Optional(true, "-not used-"));
	}

	/**
	 * Builds a concrete delete sub action from its JSON config in four steps: pick the required
	 * and optional parameter sets, then either validate (only-validation mode) or check parameter
	 * presence (enabled mode), read and resolve each value, and finally instantiate the class
	 * given by clazz. Missing parameters, an illegal project type or an unknown class end in an
	 * IllegalArgumentException.
	 */
	protected static AbstractDeleteProjectAction createFromJSON(Class clazz, ILog debug, int indent,
			ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config,
			String classnameShort, List<BAS_PROJECT_TYPE> allowedProjectTypes,
			BAS_PROJECT_TYPE defaultProjectType) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		List<ADSCLEANUPTYPE> adsCleanupActions = null;
		GITDELETIONTYPE gitDeletionType = null;
		// The wildcard test uses the literal config string before any resolution, so
		// {"projectName":"*"} sets both flags, while a variable that later resolves to "*" does
		// not set hasProjectAll.
		boolean hasOneProjectAttribute = config.has(PROJECTNAME) || config.has(PROJECTACRONYM)
				|| config.has(PROJECTTYPE);
		boolean hasProjectAll = hasOneProjectAttribute && config.has(PROJECTNAME)
				&& "*".equals(config.getString(PROJECTNAME));
		Validation validation = null;
		List<String> expectedConfigValues = null;
		Map<String, Optional> optionalConfigValues = null;
		// Each of the three known subclasses supplies its own Validation; only the ADS branch also
		// takes the cleanup types and Git deletion type from it. Any other class falls back to the
		// general sets.
		if (clazz == ADSCleanupAction.class) {
			validation = ADSCleanupAction.getValidation(config, hasOneProjectAttribute, hasProjectAll);
			adsCleanupActions = validation.adsCleanupTypes;
			gitDeletionType = validation.gitDeletionType;
			expectedConfigValues = validation.expectedCpnfigParams;
			optionalConfigValues = validation.optionalConfigMaps;
		} else if (clazz == BAADeleteProjectAction.class) {
			validation = BAADeleteProjectAction.getValidation(config, hasOneProjectAttribute, hasProjectAll);
			expectedConfigValues = validation.expectedCpnfigParams;
			optionalConfigValues = validation.optionalConfigMaps;
		} else if (clazz == WFDeleteProjectAction.class) {
			validation = WFDeleteProjectAction.getValidation(config, hasOneProjectAttribute, hasProjectAll);
			expectedConfigValues = validation.expectedCpnfigParams;
			optionalConfigValues = validation.optionalConfigMaps;
		} else {
			// For example, a name of "*" requires only the name, while any other name requires
			// both name and type.
			if (hasProjectAll) {
				expectedConfigValues = EXPECTEDCONFIGPARAMS_ALL;
			} else {
				expectedConfigValues = EXPECTEDCONFIGPARAMS_GENERAL;

			}
			optionalConfigValues = OPTIONALCONFIGPARAMS_GENERAL;
		}
		// In only-validation mode the config is checked against the chosen sets and the presence
		// checks below are not applied; the logger is passed only when info logging is on for
		// CLASSNAME, otherwise null.
		if (localConfig.isOnlyValidation()) {
			validateConfig(
					debug.isInfoLoggable(AbstractDeleteProjectAction.CLASSNAME) ? debug : null,
					indent, false, classnameShort, localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, expectedConfigValues, optionalConfigValues,
					null);
		} else {
			// The presence checks run only when isEnabled returns TRUE; null or false skips them,
			// so a disabled sub action still loads even with missing parameters.
			Boolean isEnabled = AbstractActionSubActionBase.isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (clazz == ADSCleanupAction.class) {
					if (!config.has(ADSCLEANUPACTION))
						throw new IllegalArgumentException("Parameter '" + ADSCLEANUPACTION + "' is missing");
					// The list taken from Validation is replaced by a strict parse of the array,
					// so an unknown label throws here even if validation accepted it.
					adsCleanupActions = ADSCLEANUPTYPE.parse(config.getJSONArray(ADSCLEANUPACTION));
					if (adsCleanupActions.contains(ADSCLEANUPTYPE.PROJECT)) {
						if (!config.has(PROJECTNAME))
							throw new IllegalArgumentException("Parameter '" + PROJECTNAME + "' is missing");
						// Undeploying a decision service along with a PROJECT cleanup needs both
						// the service name and version; when getCP4BAVersion().isCP4BA2103() is
						// true, a "*" project name is also rejected.
						if (config.has(UNDEPLOYDECISIONSERVICE)
								&& config.getBoolean(UNDEPLOYDECISIONSERVICE)) {
							if (!config.has(ADSDECISIONSERVICENAME))
								throw new IllegalArgumentException(
										"Parameter '" + ADSDECISIONSERVICENAME + "' is missing");
							if (!config.has(ADSVERSION))
								throw new IllegalArgumentException("Parameter '" + ADSVERSION + "' is missing");
							if (localConfig.getCP4BAVersion().isCP4BA2103()
									&& config.getString(PROJECTNAME).equals("*"))
								throw new IllegalArgumentException("Parameter '" + PROJECTNAME
										+ "' may not be '*' but must be a single project when '"
										+ ADSCLEANUPACTION + "' is set to '" + ADSCLEANUPTYPE.PROJECT + "'");
						}
					}
					if (adsCleanupActions.contains(ADSCLEANUPTYPE.GIT)) {
						if (!config.has(GITORGNAME))
							throw new IllegalArgumentException("Parameter '" + GITORGNAME + "' is missing");
						// gitDeletionType here is the value from the ADS Validation; ORG and
						// ORGWITHREPOS need only the org name, REPO and ORGANDREPO also need a
						// repo name.
						if ((gitDeletionType == GITDELETIONTYPE.REPO
								|| gitDeletionType == GITDELETIONTYPE.ORGANDREPO)
								&& !config.has(GITREPONAME))
							throw new IllegalArgumentException("Parameter '" + GITREPONAME + "' is missing");
					}
					if (adsCleanupActions.contains(ADSCLEANUPTYPE.UNDEPLOY)) {
						if (!config.has(ADSDECISIONSERVICENAME))
							throw new IllegalArgumentException("Parameter '" + ADSDECISIONSERVICENAME + "' is missing");
						if (!config.has(ADSVERSION))
							throw new IllegalArgumentException("Parameter '" + ADSVERSION + "' is missing");
						if (!config.has(PROJECTNAME))
							throw new IllegalArgumentException("Parameter '" + PROJECTNAME + "' is missing");
						// A wildcard project forces wildcard service name and version; for example
						// project "*" with service "svc" throws before the version is checked.
						if (config.getString(PROJECTNAME).equals("*")) {
							if (!config.getString(ADSDECISIONSERVICENAME).equals("*"))
								throw new IllegalArgumentException("Parameter '" + ADSDECISIONSERVICENAME + "' needs to be '*' when parameter '" + PROJECTNAME + "' is set to '*'");
							if (!config.getString(ADSVERSION).equals("*"))
								throw new IllegalArgumentException("Parameter '" + ADSVERSION + "' needs to be '*' when parameter '" + PROJECTNAME + "' is set to '*'");
						}
					}
				} else {
					// For the other classes a missing type is accepted only when the caller passed
					// a defaultProjectType.
					if (!config.has(PROJECTNAME)) {
						throw new IllegalArgumentException("Parameter '" + PROJECTNAME + "' is missing");
					}
					if (!config.has(PROJECTTYPE) && defaultProjectType == null) {
						throw new IllegalArgumentException("Parameter '" + PROJECTTYPE + "' is missing");
					}
				}
			}
		}
		// Project values go through resolveStatic; placeholders such as "!projectName!" are left
		// for run to replace from the internal context.
		String projectName = config.has(PROJECTNAME)
				? resolveStatic(debug, localConfig, config.getString(PROJECTNAME))
				: null;
		// When the name resolves to "*" the acronym becomes "-not set-" whatever value was given;
		// for example {"projectName":"*","projectAcronym":"X"} yields "-not set-".
		String projectAcronym = config.has(PROJECTACRONYM)
				? ("*".equals(resolveStatic(debug, localConfig, config.getString(PROJECTNAME))) ? "-not set-"
						: resolveStatic(debug, localConfig, config.getString(PROJECTACRONYM)))
				: null;
		// Falls back to the long name of defaultProjectType, or null when neither is available.
		String projecType = config.has(PROJECTTYPE)
				? resolveStatic(debug, localConfig, config.getString(PROJECTTYPE))
				: (defaultProjectType != null ? defaultProjectType.longName : null);
		// Numeric settings are read as strings so they can hold variables; each is resolved and
		// then passed to Integer.valueOf, which throws NumberFormatException if the result is not
		// an integer. Absent keys stay null and take their defaults at run time.
		String maxBASQueryRetriesStr = config.has(MAXBASQUERYRETRIES) ? config.getString(MAXBASQUERYRETRIES) : null;
		String maxUnpublishCompletionPollsStr = config.has(MAXUNPUBLISHCOMPLETIONPOLLS)
				? config.getString(MAXUNPUBLISHCOMPLETIONPOLLS)
				: null;
		String delayBetweenUnpublishCompletionPollsStr = config.has(DELAYBETWEENUNPUBLISHCOMPLETIONPOLLS)
				? config.getString(DELAYBETWEENUNPUBLISHCOMPLETIONPOLLS)
				: null;
		Integer maxBASQueryRetries = maxBASQueryRetriesStr != null
				? Integer.valueOf(resolve(debug, localConfig, maxBASQueryRetriesStr))
				: null;
		Integer maxUnpublishCompletionPolls = maxUnpublishCompletionPollsStr != null
				? Integer.valueOf(resolve(debug, localConfig, maxUnpublishCompletionPollsStr))
				: null;
		Integer delayBetweenUnpublishCompletionPolls = delayBetweenUnpublishCompletionPollsStr != null
				? Integer.valueOf(resolve(debug, localConfig, delayBetweenUnpublishCompletionPollsStr))
				: null;
		// Booleans are read directly with getBoolean and are not resolved; an absent key means
		// false.
		boolean unpublishAutomationServices = config.has(UNPUBLISHAUTOMATIONSERVICES)
				? config.getBoolean(UNPUBLISHAUTOMATIONSERVICES)
				: false;
		boolean undeployDecisionService = config.has(UNDEPLOYDECISIONSERVICE)
				? config.getBoolean(UNDEPLOYDECISIONSERVICE)
				: false;
		boolean deleteReferencingProjects = config.has(DELETEREFERENCINGPROJECTS)
				? config.getBoolean(DELETEREFERENCINGPROJECTS)
				: false;
		// Both exclusion arrays are converted later with convertJSONArrayToList, where an empty
		// array becomes null.
		JSONArray excludedNamesArr = config.has(EXCLUDEPROJECTNAMES) ? config.getJSONArray(EXCLUDEPROJECTNAMES)
				: null;
		JSONArray excludedAcronymsArr = config.has(EXCLUDEPROJECTACRONYMS)
				? config.getJSONArray(EXCLUDEPROJECTACRONYMS)
				: null;
		// ADS and Git values use resolve and stay null when their key is absent.
		String adsDecisionServiceName = config.has(ADSDECISIONSERVICENAME)
				? resolve(debug, localConfig, config.getString(ADSDECISIONSERVICENAME))
				: null;
		String adsVersion = config.has(ADSVERSION) ? resolve(debug, localConfig, config.getString(ADSVERSION))
				: null;
		String maxUndeployCompletionPollsStr = config.has(MAXUNDEPLOYCOMPLETIONSPOLLS)
				? config.getString(MAXUNDEPLOYCOMPLETIONSPOLLS)
				: null;
		String delayBetweenUndeployCompletionPollsStr = config.has(DELAYBETWEENUNDEPLOYCOMPLETIONPOLLS)
				? config.getString(DELAYBETWEENUNDEPLOYCOMPLETIONPOLLS)
				: null;
		Integer maxUndeployCompletionPolls = maxUndeployCompletionPollsStr != null
				? Integer.valueOf(resolve(debug, localConfig, maxUndeployCompletionPollsStr))
				: null;
		Integer delayBetweenUndeployCompletionPolls = delayBetweenUndeployCompletionPollsStr != null
				? Integer.valueOf(resolve(debug, localConfig, delayBetweenUndeployCompletionPollsStr))
				: null;
		String gitServerUrl = config.has(GITSERVERURL) ? resolve(debug, localConfig, config.getString(GITSERVERURL))
				: null;
		String gitUserName = config.has(GITUSERNAME) ? resolve(debug, localConfig, config.getString(GITUSERNAME))
				: null;
		String gitApiKey = config.has(GITAPIKEY) ? resolve(debug, localConfig, config.getString(GITAPIKEY))
				: null;
		String gitOrgName = config.has(GITORGNAME) ? resolve(debug, localConfig, config.getString(GITORGNAME))
				: null;
		String gitRepoName = config.has(GITREPONAME) ? resolve(debug, localConfig, config.getString(GITREPONAME))
				: null;
		// An unknown project type and a type outside allowedProjectTypes both end in the same
		// message. The catch replaces the message from the inner throw. A missing type is left to
		// the checks above, so a disabled or only validated sub action still loads.
		try {
			BAS_PROJECT_TYPE parsedProjectType = projecType != null ? BAS_PROJECT_TYPE.parse(projecType) : null;
			if (parsedProjectType != null && allowedProjectTypes != null && !allowedProjectTypes.contains(parsedProjectType))
				throw new IllegalArgumentException("Project type '" + projecType
						+ "' is not valid in this context, only valid project types are "
						+ getProjectTypesList(allowedProjectTypes));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Parameter '" + PROJECTTYPE + "' has an illegal value of '"
					+ projecType + "', only valid project types in this context are "
					+ (allowedProjectTypes != null ? getProjectTypesList(allowedProjectTypes) : "all"));
		}
		// Dispatch compares the exact class; only ADSCleanupAction receives the undeploy flag and
		// the ADS and Git values. Any other class reaches the final throw, even after its config
		// was validated with the general sets.
		if (clazz == WFDeleteProjectAction.class)
			return new WFDeleteProjectAction(commonData, maxBASQueryRetries, maxUnpublishCompletionPolls,
					delayBetweenUnpublishCompletionPolls, projectName, projectAcronym, projecType,
					convertJSONArrayToList(excludedNamesArr), convertJSONArrayToList(excludedAcronymsArr),
					unpublishAutomationServices, deleteReferencingProjects);
		else if (clazz == BAADeleteProjectAction.class)
			return new BAADeleteProjectAction(commonData, maxBASQueryRetries, maxUnpublishCompletionPolls,
					delayBetweenUnpublishCompletionPolls, projectName, projectAcronym, projecType,
					convertJSONArrayToList(excludedNamesArr), convertJSONArrayToList(excludedAcronymsArr),
					unpublishAutomationServices, deleteReferencingProjects);
		else if (clazz == ADSCleanupAction.class)
			return new ADSCleanupAction(commonData, maxBASQueryRetries, maxUnpublishCompletionPolls,
					delayBetweenUnpublishCompletionPolls, projectName, projectAcronym, projecType,
					convertJSONArrayToList(excludedNamesArr), convertJSONArrayToList(excludedAcronymsArr),
					unpublishAutomationServices, undeployDecisionService, deleteReferencingProjects,
					adsCleanupActions, gitDeletionType, gitServerUrl, gitUserName, gitApiKey, gitOrgName,
					gitRepoName, adsDecisionServiceName, adsVersion, maxUndeployCompletionPolls,
					delayBetweenUndeployCompletionPolls);
		throw new IllegalArgumentException(
				"Unknown sub action implementation class '" + clazz + "'");

	}

	/**
	 * Joins the long names in list order inside brackets; two types with long names "A" and "B"
	 * give "[A, B]", and an empty list gives "[]".
	 */
	private static String getProjectTypesList(List<BAS_PROJECT_TYPE> allowedProjectTypes) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0, size = allowedProjectTypes.size(); i < size; i++) {
			sb.append(allowedProjectTypes.get(i).longName);
			if (i < size - 1)
				sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Leaves every field at its default of null or false.
	 */
	public AbstractDeleteProjectAction(CommonData commonData) {
		super(commonData, false);
	}

	/**
	 * Delegates to the full constructor with all ADS and Git values null and both undeploy poll
	 * settings set to -1.
	 */
	public AbstractDeleteProjectAction(CommonData commonData, Integer maxBASQueryRetries,
			Integer maxUnpublishCompletionPolls, Integer delayBetweenUnpublishCompletionPolls,
			String projectName, String projectAcronym, String projectType, List<String> excludeProjectNames,
			List<String> excludeProjectAcronyms, boolean unpublishAutomationServices,
			boolean undeployDecisionService, boolean deleteReferencingProjects) {
		this(commonData, maxBASQueryRetries, maxUnpublishCompletionPolls, delayBetweenUnpublishCompletionPolls,
				projectName, projectAcronym, projectType, excludeProjectNames, excludeProjectAcronyms,
				unpublishAutomationServices, undeployDecisionService, deleteReferencingProjects, null, null,
				null, null, null, null, null, null, null, Integer.valueOf(-1), Integer.valueOf(-1));
	}

	/**
	 * Only stores the given values; no checks are made here, and the lists are kept as passed in.
	 */
	public AbstractDeleteProjectAction(CommonData commonData, Integer maxBASQueryRetries,
			Integer maxUnpublishCompletionPolls, Integer delayBetweenUnpublishCompletionPolls,
			String projectName, String projectAcronym, String projectType, List<String> excludeProjectNames,
			List<String> excludeProjectAcronyms, boolean unpublishAutomationServices,
			boolean undeployDecisionService, boolean deleteReferencingProjects,
			List<ADSCLEANUPTYPE> adsCleanupActions, GITDELETIONTYPE gitDeletionType, String gitServerUrl,
			String gitUserName, String gitApiKey, String gitOrgName, String gitRepoName,
			String adsDecisionServiceName, String adsVersion, Integer maxUndeployCompletionPolls,
			Integer delayBetweenUndeployCompletionPolls) {
		super(commonData, false);
		this.projectName = projectName;
		this.projectAcronym = projectAcronym;
		this.projectType = projectType;
		this.maxBASQueryRetries = maxBASQueryRetries;
		this.delayBetweenUnpublishCompletionPolls = delayBetweenUnpublishCompletionPolls;
		this.maxUnpublishCompletionPolls = maxUnpublishCompletionPolls;
		this.unpublishAutomationServices = unpublishAutomationServices;
		this.undeployDecisionService = undeployDecisionService;
		this.deleteReferencingProjects = deleteReferencingProjects;
		this.excludeProjectNames = excludeProjectNames;
		this.excludeProjectAcronyms = excludeProjectAcronyms;
		this.adsCleanupActions = adsCleanupActions;
		this.gitDeletionType = gitDeletionType;
		this.gitServerUrl = gitServerUrl;
		this.gitUserName = gitUserName;
		this.gitApiKey = gitApiKey;
		this.gitOrgName = gitOrgName;
		this.gitRepoName = gitRepoName;
		this.adsDecisionServiceName = adsDecisionServiceName;
		this.adsDecisionServiceVersion = adsVersion;
		this.maxUndeployCompletionPolls = maxUndeployCompletionPolls;
		this.delayBetweenUndeployCompletionPolls = delayBetweenUndeployCompletionPolls;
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

	/**
	 * Writes name, acronym, type and both exclusion lists unconditionally, and the numeric
	 * settings only when non-null. Git org and repo names are written only when a Git deletion
	 * type is set; undeployDecisionService, the ADS service name and version, and the Git server
	 * URL, user and API key are not written.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(PROJECTNAME, projectName);
		result.put(PROJECTACRONYM, projectAcronym);
		result.put(PROJECTTYPE, projectType);
		result.put(EXCLUDEPROJECTNAMES, excludeProjectNames);
		result.put(EXCLUDEPROJECTACRONYMS, excludeProjectAcronyms);
		if (maxBASQueryRetries != null)
			result.put(MAXBASQUERYRETRIES, maxBASQueryRetries);
		if (maxUnpublishCompletionPolls != null)
			result.put(MAXUNPUBLISHCOMPLETIONPOLLS, maxUnpublishCompletionPolls);
		if (delayBetweenUnpublishCompletionPolls != null)
			result.put(DELAYBETWEENUNPUBLISHCOMPLETIONPOLLS, delayBetweenUnpublishCompletionPolls);
		result.put(UNPUBLISHAUTOMATIONSERVICES, unpublishAutomationServices);
		result.put(DELETEREFERENCINGPROJECTS, deleteReferencingProjects);
		if (gitDeletionType != null) {
			result.put(GITDELETETYPE, gitDeletionType.label);
			if (gitOrgName != null)
				result.put(GITORGNAME, gitOrgName);
			if (gitRepoName != null)
				result.put(GITREPONAME, gitRepoName);
		}
		if (maxUndeployCompletionPolls != null)
			result.put(MAXUNDEPLOYCOMPLETIONSPOLLS, maxUndeployCompletionPolls);
		if (delayBetweenUndeployCompletionPolls != null)
			result.put(DELAYBETWEENUNDEPLOYCOMPLETIONPOLLS, delayBetweenUndeployCompletionPolls);
		return result;
	}

	/**
	 * Returns null, not an empty list, for a null or empty array; otherwise each element is read
	 * with getString in order.
	 */
	protected static List<String> convertJSONArrayToList(JSONArray arr) {
		List<String> result = new ArrayList<String>();
		if (arr == null || arr.length() == 0)
			return null;
		for (int i = 0; i < arr.length(); i++)
			result.add(arr.getString(i));
		return result;
	}

	/**
	 * Adds project details only when no description is set; the type label is added only for a
	 * single project, giving for example " - project Foo, acronym FOO, type <label>".
	 */
	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext,
				internalContext);
		return superLabel
				+ (description == null ? " - project " + projectName + ", acronym " + projectAcronym
						+ (!projectName.equals("*")
								? ", type " + BAS_PROJECT_TYPE.parse(projectType).label
								: "")
						: "");
	}

	/**
	 * Resolves the project placeholders, checks whether the sub action is disabled, then deletes
	 * either every matching project when the name is "*" or the one project found by name and
	 * type. Returns SKIP when nothing matches, otherwise the status computed from runInternal.
	 */
	protected AutomationActionStatus run(ILog debug, int indent, Class clazz, RetrievalConfig rConfig,
			ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext,
			boolean isFirstCall) {
		String indentStr = getIndent(indent);
		boolean isFineLoggable = debug.isFineLoggable(AbstractDeleteProjectAction.CLASSNAME);
		long start = System.currentTimeMillis();
		boolean resolvedProjectNameVariable = false, resolvedProjectAcronymVariable = false,
				resolvedProjectTypeVariable = false;
		// "!projectName!" is replaced from the ProjectInfo stored under "projectInfo" in the
		// internal context; without it the field becomes an explanatory message and the flag stays
		// false. Any other value counts as resolved.
		if ("!projectName!".equals(projectName)) {
			if (internalContext.containsKey("projectInfo")) {
				projectName = ((TWXFileHandler.ProjectInfo) internalContext.get("projectInfo")).projectName;
				resolvedProjectNameVariable = true;
			} else
				projectName = "Placeholder '" + projectName
						+ "' could not be resolved - Likely no proceeding (active) '"
						+ "EXTRACTTWXPROJECTINFO" + "' action";
		} else {
			resolvedProjectNameVariable = true;
		}
		if ("!projectAcronym!".equals(projectAcronym)) {
			if (internalContext.containsKey("projectInfo")) {
				projectAcronym = ((TWXFileHandler.ProjectInfo) internalContext.get("projectInfo")).projectAcronym;
				resolvedProjectAcronymVariable = true;
			} else
				projectAcronym = "Placeholder '" + projectAcronym
						+ "' could not be resolved - Likely no proceeding (active) '"
						+ "EXTRACTTWXPROJECTINFO" + "' action";
		} else {
			resolvedProjectAcronymVariable = true;
		}
		if ("!projectType!".equals(projectType)) {
			if (internalContext.containsKey("projectInfo")) {
				projectType = ((TWXFileHandler.ProjectInfo) internalContext.get("projectInfo"))
						.getProjectTypeLongName();
				resolvedProjectTypeVariable = true;
			} else
				projectType = "Placeholder '" + projectType
						+ "' could not be resolved - Likely no proceeding (active) '"
						+ "EXTRACTTWXPROJECTINFO" + "' action";
		} else {
			resolvedProjectTypeVariable = true;
		}
		// The disabled check runs after placeholder substitution and ends the call only on the
		// first call.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable,
				this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (isFirstCall && disabledCheckResult != null)
			return disabledCheckResult;
		if (!resolvedProjectNameVariable)
			printFineFailureMsg(debug, isFineLoggable, indentStr, AbstractDeleteProjectAction.CLASSNAME, "run",
					projectName);
		if (!resolvedProjectAcronymVariable)
			printFineFailureMsg(debug, isFineLoggable, indentStr, AbstractDeleteProjectAction.CLASSNAME, "run",
					projectAcronym);
		if (!resolvedProjectTypeVariable)
			printFineFailureMsg(debug, isFineLoggable, indentStr, AbstractDeleteProjectAction.CLASSNAME, "run",
					projectType);
		// Any unresolved placeholder fails the whole run before BAS is contacted; the status
		// depends on isSkipSubactionsOnFailure.
		if (!resolvedProjectNameVariable || !resolvedProjectAcronymVariable || !resolvedProjectTypeVariable) {
			return isSkipSubactionsOnFailure
					? AutomationActionStatus.FAILUREANDSKIPREMAINING
					: AutomationActionStatus.FAILURE;
		}
		// General variable resolution runs after the placeholder step and is written back into the
		// fields.
		projectName = resolve(debug, localConfig, globalContext, internalContext, true, projectName);
		projectAcronym = resolve(debug, localConfig, globalContext, internalContext, true, projectAcronym);
		projectType = resolve(debug, localConfig, globalContext, internalContext, true, projectType);
		if (isFirstCall)
			printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext,
					internalContext);
		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		// Defaults to 5, matching the entry in OPTIONALCONFIGPARAMS_GENERAL.
		int localMaxBASQueryRetries = maxBASQueryRetries != null ? maxBASQueryRetries.intValue() : 5;
		// The name is trimmed, so " * " also selects the wildcard search, which honours both
		// exclusion lists.
		if (projectName.trim().equals("*")) {
			List<BASType> projects = BASManagerFacade.searchForAllBASProjects(debug, rConfig,
					basRESTEndpointUrl, BAS_PROJECT_TYPE.parse(projectType), true, excludeProjectNames,
					excludeProjectAcronyms, localMaxBASQueryRetries);
			// With no match the footer is printed here on the first call, since runInternal is
			// never reached.
			if (projects.isEmpty()) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, AbstractDeleteProjectAction.CLASSNAME,
						"run", System.currentTimeMillis() - start,
						"Skipping deletion as no matching "
								+ BAS_PROJECT_TYPE.parse(projectType).label + " found");
				if (isFirstCall)
					printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start,
							localConfig, globalContext, internalContext);
				return AutomationActionStatus.SKIP;
			}
			AutomationActionStatus finalDeletionResult = null;
			// Only the last project gets outputFooter true, so the completion line is printed
			// once. FAILURE ends the loop at once; FAILUREANDSKIPREMAINING and FAILUREINTERNAL are
			// remembered and the loop goes on, the latest one winning. For example, with three
			// projects where the second is locked (FAILUREINTERNAL) and the third succeeds, the
			// result becomes FAILURE or FAILUREANDSKIPREMAINING.
			for (int i = 0; i < projects.size(); i++) {
				BASType project = projects.get(i);
				boolean lastProject = i == projects.size() - 1;
				AutomationActionStatus deletionResult = runInternal(debug, isFineLoggable, indent, start,
						clazz.getSimpleName(), rConfig, localConfig, project, globalContext, internalContext,
						false, lastProject);
				if (deletionResult == AutomationActionStatus.FAILURE)
					return deletionResult;
				if (deletionResult == AutomationActionStatus.FAILUREANDSKIPREMAINING
						|| deletionResult == AutomationActionStatus.FAILUREINTERNAL)
					finalDeletionResult = deletionResult;
			}
			if (finalDeletionResult == AutomationActionStatus.FAILURE
					|| finalDeletionResult == AutomationActionStatus.FAILUREINTERNAL)
				return isSkipSubactionsOnFailure
						? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			return finalDeletionResult != null ? finalDeletionResult : AutomationActionStatus.SUCCESS;
		}
		// A single project is looked up by its parsed type; the ADS search uses only the name. A
		// type outside the seven listed ones leaves prj null and leads to SKIP.
		BASTypeBaseImpl prj = null;
		BAS_PROJECT_TYPE projectTypeEnum = BAS_PROJECT_TYPE.parse(projectType);
		if (projectTypeEnum == BAS_PROJECT_TYPE.BAA_APP)
			prj = BASManagerFacade.searchForAPPApp(debug, rConfig, basRESTEndpointUrl, projectName,
					projectAcronym, localMaxBASQueryRetries);
		else if (projectTypeEnum == BAS_PROJECT_TYPE.BAA_TK)
			prj = BASManagerFacade.searchForAPPTK(debug, rConfig, basRESTEndpointUrl, projectName,
					projectAcronym, localMaxBASQueryRetries);
		else if (projectTypeEnum == BAS_PROJECT_TYPE.BAA_TEMPLATE)
			prj = BASManagerFacade.searchForAPPTemplate(debug, rConfig, basRESTEndpointUrl, projectName,
					projectAcronym, localMaxBASQueryRetries);
		else if (projectTypeEnum == BAS_PROJECT_TYPE.WF_PA)
			prj = BASManagerFacade.searchForWFPA(debug, rConfig, basRESTEndpointUrl, projectName,
					projectAcronym, localMaxBASQueryRetries);
		else if (projectTypeEnum == BAS_PROJECT_TYPE.WF_TK)
			prj = BASManagerFacade.searchForWFTK(debug, rConfig, basRESTEndpointUrl, projectName,
					projectAcronym, localMaxBASQueryRetries);
		else if (projectTypeEnum == BAS_PROJECT_TYPE.WF_TEMPLATE)
			prj = BASManagerFacade.searchForWFTemplate(debug, rConfig, basRESTEndpointUrl, projectName,
					projectAcronym, localMaxBASQueryRetries);
		else if (projectTypeEnum == BAS_PROJECT_TYPE.ADS)
			prj = BASManagerFacade.searchForADSProject(debug, rConfig, basRESTEndpointUrl, projectName,
					localMaxBASQueryRetries);
		if (prj == null) {
			printFineSkipMsg(debug, isFineLoggable, indentStr, AbstractDeleteProjectAction.CLASSNAME, "run",
					System.currentTimeMillis() - start,
					"Skipping deletion of " + projectTypeEnum.label + " '" + projectName + "' "
							+ (projectAcronym != null ? ("(" + projectAcronym + ") ") : "") + "- "
							+ projectTypeEnum.label
							+ " does not exist");
			return AutomationActionStatus.SKIP;
		}
		// The footer is printed by runInternal only on the first call.
		return runInternal(debug, isFineLoggable, indent, start, clazz.getSimpleName(), rConfig, localConfig,
				prj, globalContext, internalContext, false, isFirstCall);

	}

	/**
	 * Default hook returns SUCCESS; any other result returned by an override aborts before the
	 * delete and is returned unchanged.
	 */
	protected AutomationActionStatus performCustomPreDeletionStep(ILog debug, boolean isFineLoggable,
			int indent, String indentStr, long start, String subactionName, RetrievalConfig rConfig,
			ILocalConfig localConfig, BASType basProject, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		return AutomationActionStatus.SUCCESS;
	}

	/**
	 * Default hook returns SUCCESS; runInternal calls it after each successful delete, including
	 * the delete of a referencing project in a nested call, and any other result replaces the
	 * overall status.
	 */
	protected AutomationActionStatus performCustomPostDeletionStep(ILog debug, boolean isFineLoggable,
			int indent, String indentStr, long start, String subactionName, RetrievalConfig rConfig,
			ILocalConfig localConfig, BASType basProject, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		return AutomationActionStatus.SUCCESS;
	}

	/**
	 * Deletes one project and, when allowed, the projects that reference it. Recursive calls pass
	 * isNestedCall true, indent + 1 and outputFooter false; the finally block prints the footer on
	 * every exit path, including exceptions, when outputFooter is true.
	 */
	protected AutomationActionStatus runInternal(ILog debug, boolean isFineLoggable, int indent, long start,
			String subactionName, RetrievalConfig rConfig, ILocalConfig localConfig, BASType basProject,
			Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isNestedCall,
			boolean outputFooter) {
		String indentStr = getIndent(indent);
		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		try {
			// Defaults of 5 retries, 12 polls and a delay of 5 match OPTIONALCONFIGPARAMS_GENERAL.
			int localMaxBASQueryRetries = maxBASQueryRetries != null ? maxBASQueryRetries.intValue() : 5;
			int localMaxUnpublishCompletionPolls = maxUnpublishCompletionPolls != null
					? maxUnpublishCompletionPolls.intValue()
					: 12;
			int localDelayBetweenUnpublishCompletionPolls = delayBetweenUnpublishCompletionPolls != null
					? delayBetweenUnpublishCompletionPolls.intValue()
					: 5;
			List<Snapshot> snapshots = BASManagerFacade.getSnapshots(debug, rConfig, basRESTEndpointUrl,
					basProject, localMaxBASQueryRetries);
			// Every published snapshot must be unpublished before the delete; when
			// unpublishAutomationServices is false, the first published snapshot fails the call.
			// With the defaults, each unpublish waits for completion with up to 12 polls and a
			// delay value of 5 between them.
			for (Snapshot snapshot : snapshots) {
				if (snapshot.isPublished) {
					if (unpublishAutomationServices) {
						long startUnpublish = System.currentTimeMillis();
						AutomationServiceUnpublishResult unpublishResult = BASManagerFacade
								.unpublishAutomationServices(debug, rConfig, basRESTEndpointUrl, basProject,
										basProject.getDisplayName(), snapshot.name,
										localMaxUnpublishCompletionPolls,
										localDelayBetweenUnpublishCompletionPolls);
						long endUnpublish = System.currentTimeMillis();
						if (unpublishResult.success) {
							printFineSuccessMsg(debug, isFineLoggable, indentStr,
									AbstractDeleteProjectAction.CLASSNAME, "runInternal",
									System.currentTimeMillis() - start,
									"Successfully unpublished automation services of"
											+ (isNestedCall ? " referencing" : "") + " solution '"
											+ basProject.getDisplayName() + "' (" + basProject.getAcronym()
											+ "), snapshot '" + snapshot.display_name + "' (" + snapshot.name
											+ ") - Took '"
											+ DateUtil.convertMillisToString(endUnpublish - startUnpublish,
													true)
											+ "'");

						} else {
							printFineFailureMsg(debug, isFineLoggable, indentStr,
									AbstractDeleteProjectAction.CLASSNAME, "runInternal",
									System.currentTimeMillis() - start,
									"Failure unpublishing automation service of"
											+ (isNestedCall ? " referencing" : "") + " solution '"
											+ basProject.getDisplayName() + "' (" + basProject.getAcronym()
											+ "), snapshot '" + snapshot.display_name + "' (" + snapshot.name
											+ ") - Took '"
											+ DateUtil.convertMillisToString(endUnpublish - startUnpublish,
													true)
											+ "'\n" + unpublishResult.toString());
							// The first failed unpublish stops the call; no deletion is attempted.
							return isSkipSubactionsOnFailure
									? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
					} else {
						printFineFailureMsg(debug, isFineLoggable, indentStr,
								AbstractDeleteProjectAction.CLASSNAME, "runInternal",
								System.currentTimeMillis() - start,
								"Failure - " + (isNestedCall ? " referencing s" : "S") + "olution '"
										+ basProject.getDisplayName() + "', snapshot '" + snapshot.display_name
										+ "' (" + snapshot.name
										+ ") is published and can therefore not be deleted");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
				}
			}

			// Set only when a referencing project could not be deleted because it was locked.
			AutomationActionStatus finalResult = null;

			AutomationActionStatus preDeletionResult = performCustomPreDeletionStep(debug, isFineLoggable,
					indent, indentStr, start, subactionName, rConfig, localConfig, basProject, globalContext,
					internalContext);
			if (preDeletionResult != AutomationActionStatus.SUCCESS)
				return preDeletionResult;

			long startDelete = System.currentTimeMillis();
			// The delete call identifies the project by repo id, project id and the short name of
			// its type.
			DeleteProjectResult deleteProjectResult = BASManagerFacade.deleteProject(debug, rConfig,
					basRESTEndpointUrl, basProject.getRepoId(), basProject.getId(),
					basProject.getType().shortName);
			long endDelete = System.currentTimeMillis();
			if (deleteProjectResult.successful) {
				printFineSuccessMsg(debug, isFineLoggable, indentStr, AbstractDeleteProjectAction.CLASSNAME,
						"runInternal", System.currentTimeMillis() - start, "Successfully deleted"
								+ (isNestedCall ? " referencing " : " ") + basProject.getType().label + " '"
								+ basProject.getDisplayName() + "' (" + basProject.getAcronym() + ") - Took '"
								+ DateUtil.convertMillisToString(endDelete - startDelete, true) + "'");
				// The post-deletion hook runs after each successful delete. Its
				// non-SUCCESS result replaces the overall result.
				AutomationActionStatus postDeletionResult = performCustomPostDeletionStep(debug,
						isFineLoggable, indent, indentStr, start, subactionName, rConfig, localConfig,
						basProject, globalContext, internalContext);
				if (postDeletionResult != AutomationActionStatus.SUCCESS)
					return postDeletionResult;
				return finalResult != null ? finalResult : AutomationActionStatus.SUCCESS;
			}
			// Error code reported by BAS when the project is locked
			if ("CWTBG0740E".equals(deleteProjectResult.errorNumber)) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, AbstractDeleteProjectAction.CLASSNAME,
						"runInternal", System.currentTimeMillis() - start,
						"Failure deleting LOCKED" + (isNestedCall ? " referencing " : " ")
								+ basProject.getType().label + " '" + basProject.getDisplayName() + "' ("
								+ basProject.getAcronym() + "), last edited by user '"
								+ basProject.getLastModifiedUserName() + "/"
								+ basProject.getLastModifiedFullUserName() + "' - Took '"
								+ DateUtil.convertMillisToString(endDelete - startDelete, true) + "'\n"
								+ deleteProjectResult.toString());
				// A locked project returns FAILUREINTERNAL whatever isSkipSubactionsOnFailure
				// says; both the wildcard loop in run and the referencing loop here record it and
				// continue.
				return AutomationActionStatus.FAILUREINTERNAL;
			}
			printFineFailureMsg(debug, isFineLoggable, indentStr, AbstractDeleteProjectAction.CLASSNAME,
					"runInternal", System.currentTimeMillis() - start, "Failure deleting"
							+ (isNestedCall ? " referencing " : " ") + basProject.getType().label + " '"
							+ basProject.getDisplayName() + "' (" + basProject.getAcronym()
							+ "), last edited by user '" + basProject.getLastModifiedUserName() + "/"
							+ basProject.getLastModifiedFullUserName() + "' - Took '"
							+ DateUtil.convertMillisToString(endDelete - startDelete, true) + "'\n"
							+ deleteProjectResult.toString());
			// On an ordinary failure with deleteReferencingProjects set, each referencing acronym
			// is looked up among the other types of the same group, with an empty name and 2
			// retries; the first type that matches wins.
			if (deleteReferencingProjects && !deleteProjectResult.referencingAcronyms.isEmpty()) {
				List<BAS_PROJECT_TYPE> searchTypes = BAS_PROJECT_TYPE.getOtherInGroup(basProject.getType());
				for (String referencingProject : deleteProjectResult.referencingAcronyms) {
					BASType nextBASProject = null;
					for (BAS_PROJECT_TYPE prjType : searchTypes) {
						nextBASProject = BASManagerFacade.searchForBASProject(debug, rConfig,
								basRESTEndpointUrl, prjType, "", referencingProject, 2);
						if (nextBASProject != null)
							break;
					}
					// An acronym found in no type fails at once; referencing projects deleted
					// earlier in this loop stay deleted.
					if (nextBASProject == null) {
						printFineFailureMsg(debug, isFineLoggable, indentStr,
								AbstractDeleteProjectAction.CLASSNAME, "runInternal",
								System.currentTimeMillis() - start,
								"Could not find " + (isNestedCall ? " referencing" : "")
										+ " project with acronym '" + referencingProject + "' for "
										+ basProject.getType().label + " '" + basProject.getDisplayName()
										+ "' (" + basProject.getAcronym() + ")");
						return isSkipSubactionsOnFailure
								? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// Deletes the referencing project recursively, and it may in turn delete its
					// own referencing projects. A locked one is recorded and the loop continues,
					// so the others are still deleted.
					AutomationActionStatus result = runInternal(debug, isFineLoggable, indent + 1, start,
							subactionName, rConfig, localConfig, nextBASProject, globalContext,
							internalContext, true, false);
					if (result == AutomationActionStatus.FAILUREINTERNAL)
						finalResult = result;
					if (result == AutomationActionStatus.FAILURE
							|| result == AutomationActionStatus.FAILUREANDSKIPREMAINING)
						return result;
				}
				// The delete is retried only when no referencing project was locked; for example,
				// two referencing projects both deleted lead to a retry, while one locked one
				// leads to the failure message below.
				if (finalResult != AutomationActionStatus.FAILUREINTERNAL) {
					startDelete = System.currentTimeMillis();
					deleteProjectResult = BASManagerFacade.deleteProject(debug, rConfig, basRESTEndpointUrl,
							basProject.getRepoId(), basProject.getId(), basProject.getType().shortName);
					endDelete = System.currentTimeMillis();
					if (deleteProjectResult.successful)
						printFineSuccessMsg(debug, isFineLoggable, indentStr,
								AbstractDeleteProjectAction.CLASSNAME, "runInternal",
								System.currentTimeMillis() - start, "Successfully deleted "
										+ (isNestedCall ? " referencing " : " ")
										+ basProject.getType().label + " '" + basProject.getDisplayName()
										+ "' (" + basProject.getAcronym()
										+ ") after deleting referencing projects - Took '"
										+ DateUtil.convertMillisToString(endDelete - startDelete, true) + "'");
					else {
						printFineFailureMsg(debug, isFineLoggable, indentStr,
								AbstractDeleteProjectAction.CLASSNAME, "runInternal",
								System.currentTimeMillis() - start,
								"Failure deleting" + (isNestedCall ? " referencing " : " ")
										+ basProject.getType().label + " '" + basProject.getDisplayName()
										+ "' (" + basProject.getAcronym() + ") - Took '"
										+ DateUtil.convertMillisToString(endDelete - startDelete, true) + "'\n"
										+ deleteProjectResult.toString());
						return isSkipSubactionsOnFailure
								? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;

					}
					// After a successful retry the post-deletion hook runs for this project, and
					// its non-SUCCESS result replaces the overall result.
					AutomationActionStatus postDeletionResult = performCustomPostDeletionStep(debug,
							isFineLoggable, indent, indentStr, start, subactionName, rConfig, localConfig,
							basProject, globalContext, internalContext);
					if (postDeletionResult != AutomationActionStatus.SUCCESS)
						return postDeletionResult;
					return finalResult != null ? finalResult : AutomationActionStatus.SUCCESS;
				}
				printFineFailureMsg(debug, isFineLoggable, indentStr, AbstractDeleteProjectAction.CLASSNAME,
						"runInternal", System.currentTimeMillis() - start,
						"Failure deleting" + (isNestedCall ? " referencing " : " ")
								+ basProject.getType().label + " '" + basProject.getDisplayName() + "' ("
								+ basProject.getAcronym()
								+ ") as one or multiple referencing projects could not be deleted. See previous output for details");
				return isSkipSubactionsOnFailure
						? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// Reached when the delete failed and no referencing projects were to be deleted.
			return isSkipSubactionsOnFailure
					? AutomationActionStatus.FAILUREANDSKIPREMAINING
					: AutomationActionStatus.FAILURE;
		} finally {
			// The completion line is printed at most once per top-level call, because nested calls
			// pass false.
			if (outputFooter) {
				printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig,
						globalContext, internalContext);
			}
		}
	}
}
