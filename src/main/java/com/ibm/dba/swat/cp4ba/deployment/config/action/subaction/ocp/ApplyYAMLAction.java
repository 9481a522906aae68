/*
 * Applies Kubernetes resource documents from one or more YAML files to cluster namespaces, as a
 * sub-action of a parent action. createFromJSON reads action-level settings and a yamlFiles array
 * of YAMLEntity entries. run then walks each entry and resolves its namespace, storage class, pull
 * secret and poll limits, taking the entry's value first and the action's value second. Each
 * document's kind picks a check-then-create path: resources that already exist are skipped, and
 * PVCs, Deployments and Routes are then polled until ready. Available StorageClasses are cached in
 * the shared internal context, and the first failure ends the run.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployment;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployments;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaim;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaims;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.RoleBinding;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClass;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClasses;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.JSONUtil;
import com.ibm.dba.swat.cp4ba.util.YAMLUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the action-level defaults, and each YAMLEntity may override them for its own file. A null
 * at either level means "not set", so the next level or a built-in constant applies. The keys
 * written by toJSON are the same keys read by createFromJSON.
 */
public class ApplyYAMLAction extends AbstractActionSubActionBase implements ISubAction {

	/**
	 * Used as the logging category for the isFineLoggable and isInfoLoggable checks and passed to
	 * every printFine* call as the class label.
	 */
	public static final String CLASSNAME = ApplyYAMLAction.class.getName();

	public static final String IDENTIFIER = "APPLYYAMLACTION";

	/**
	 * Key under which run caches the fetched StorageClasses in the internal context. Any later run
	 * that shares that map reuses the list instead of querying the cluster again.
	 */
	public static final String AVAILABLESTORAGECLASSES = "availableStorageClasses";

	/**
	 * Action-level config keys. The namespace key is namespaceName here but namespace inside an
	 * entry. Every other key has the same string as its entry-level twin below, so one vocabulary
	 * serves both levels.
	 */
	protected static final String GLOBALNAMESPACE = "namespaceName";
	protected static final String GLOBALSTORAGECLASSNAME = "storageClassName";
	protected static final String GLOBALIMAGEPULLSECRETNAME = "imagePullSecretName";
	protected static final String GLOBALUSEDEFAULTSTORAGECLASS = "useDefaultStorageClass";
	protected static final String GLOBALFALLBACKSTORAGECLASSNAMEPATTERN = "fallbackStorageClassNamePattern";
	/**
	 * The unsuffixed poll settings are generic fallbacks. The PVC, Deployment and Route variants
	 * override them for that kind only, as the getters at the end of the class show.
	 */
	protected static final String GLOBALMAXNUMPOLLSFORCOMPLETION = "maxNumPollsForCompletion";
	protected static final String GLOBALSLEEPINSECONDSBETWEENPOLLS = "sleepInSecBetweenPolls";
	protected static final String GLOBALMAXNUMPOLLSFORCOMPLETIONPVC = "maxNumPollsForCompletionPVC";
	protected static final String GLOBALSLEEPINSECONDSBETWEENPOLLSPVC = "sleepInSecBetweenPollsPVC";
	protected static final String GLOBALMAXNUMPOLLSFORCOMPLETIONDEPLOYMENT = "maxNumPollsForCompletionDeployment";
	protected static final String GLOBALSLEEPINSECONDSBETWEENPOLLSDEPLOYMENT = "sleepInSecBetweenPollsDeployment";
	protected static final String GLOBALMAXNUMPOLLSFORCOMPLETIONROUTE = "maxNumPollsForCompletionRoute";
	protected static final String GLOBALSLEEPINSECONDSBETWEENPOLLSROUTE = "sleepInSecBetweenPollsRoute";

	/**
	 * Entry-level keys read by YAMLEntity.fromJSON. The yamlFiles key is read at action level and
	 * names the array that holds those entries.
	 */
	protected static final String YAMLFILES = "yamlFiles";
	protected static final String NAMESPACE = "namespace";
	protected static final String FILENAME = "fileName";
	protected static final String STORAGECLASSNAME = "storageClassName";
	protected static final String IMAGEPULLSECRETNAME = "imagePullSecretName";
	protected static final String USEDEFAULTSTORAGECLASS = "useDefaultStorageClass";
	protected static final String FALLBACKSTORAGECLASSNAMEPATTERN = "fallbackStorageClassNamePattern";
	protected static final String MAXNUMPOLLSFORCOMPLETION = "maxNumPollsForCompletion";
	protected static final String SLEEPINSECONDSBETWEENPOLLS = "sleepInSecBetweenPolls";
	protected static final String MAXNUMPOLLSFORCOMPLETIONPVC = "maxNumPollsForCompletionPVC";
	protected static final String SLEEPINSECONDSBETWEENPOLLSPVC = "sleepInSecBetweenPollsPVC";
	protected static final String MAXNUMPOLLSFORCOMPLETIONDEPLOYMENT = "maxNumPollsForCompletionDeployment";
	protected static final String SLEEPINSECONDSBETWEENPOLLSDEPLOYMENT = "sleepInSecBetweenPollsDeployment";
	protected static final String MAXNUMPOLLSFORCOMPLETIONROUTE = "maxNumPollsForCompletionRoute";
	protected static final String SLEEPINSECONDSBETWEENPOLLSROUTE = "sleepInSecBetweenPollsRoute";

	/**
	 * One element of the yamlFiles array: a file name plus optional overrides. Boxed types are
	 * used so that null can mean "not given here", which lets run fall back to the action-level
	 * value.
	 */
	public static class YAMLEntity {
		private String namespace;
		private String fileName;
		private String imagePullSecretNameName;
		private String storageClassName;
		private String fallbackStorageClassNamePattern;
		private Boolean useDefaultStorageClass;
		private Integer maxNumPollsForCompletion;
		private Integer sleepInSecBetweenPolls;
		private Integer maxNumPollsForCompletionPVC;
		private Integer sleepInSecBetweenPollsPVC;
		private Integer maxNumPollsForCompletionDeployment;
		private Integer sleepInSecBetweenPollsDeployment;
		private Integer maxNumPollsForCompletionRoute;
		private Integer sleepInSecBetweenPollsRoute;

		/**
		 * Stores each value as given, except that a null, empty or whitespace-only fallback
		 * pattern becomes null. run then treats it as absent and toJSON omits it. The parameter
		 * order places storageClassName and useDefaultStorageClass before the fallback pattern and
		 * the pull secret name.
		 */
		public YAMLEntity(String namespace, String fileName, String storageClassName,
				Boolean useDefaultStorageClass, String fallbackStorageClassNamePattern, String imagePullSecretNameName, Integer maxNumPollsForCompletion,
				Integer sleepInSecBetweenPools, Integer maxNumPollsForCompletionPVC,
				Integer sleepInSecBetweenPollsPVC, Integer maxNumPollsForCompletionDeployment,
				Integer sleepInSecBetweenPollsDeployment, Integer maxNumPollsForCompletionRoute,
				Integer sleepInSecBetweenPollsRoute) {
			this.namespace = namespace;
			this.fileName = fileName;
			this.storageClassName = storageClassName;
			this.useDefaultStorageClass = useDefaultStorageClass;
			this.fallbackStorageClassNamePattern = fallbackStorageClassNamePattern != null && fallbackStorageClassNamePattern.trim().length() > 0 ? fallbackStorageClassNamePattern : null;
			this.imagePullSecretNameName = imagePullSecretNameName;
			this.maxNumPollsForCompletion = maxNumPollsForCompletion;
			this.sleepInSecBetweenPolls = sleepInSecBetweenPools;
			this.maxNumPollsForCompletionPVC = maxNumPollsForCompletionPVC;
			this.sleepInSecBetweenPollsPVC = sleepInSecBetweenPollsPVC;
			this.maxNumPollsForCompletionDeployment = maxNumPollsForCompletionDeployment;
			this.sleepInSecBetweenPollsDeployment = sleepInSecBetweenPollsDeployment;
			this.maxNumPollsForCompletionRoute = maxNumPollsForCompletionRoute;
			this.sleepInSecBetweenPollsRoute = sleepInSecBetweenPollsRoute;
		}

		/**
		 * Missing keys become null. The eight poll values are read as strings, passed through
		 * resolve with the local config, then parsed by Integer.valueOf; for example "15" becomes
		 * 15. Namespace, storage class name, fallback pattern and pull secret name are stored as
		 * read, without resolve.
		 */
		public static YAMLEntity fromJSON(ILog debug, ILocalConfig localConfig, JSONObject json) {
			String namespace = json.has(NAMESPACE) ? json.getString(NAMESPACE) : null;
			String fileName = json.has(FILENAME) ? json.getString(FILENAME) : null;
			String storageClassName = json.has(STORAGECLASSNAME) ? json.getString(STORAGECLASSNAME) : null;
			Boolean useDefaultStorageClass = json.has(USEDEFAULTSTORAGECLASS) ? json.getBoolean(USEDEFAULTSTORAGECLASS) : null;
			String fallbackStorageClassNamePattern = json.has(FALLBACKSTORAGECLASSNAMEPATTERN) ? json.getString(FALLBACKSTORAGECLASSNAMEPATTERN) : null;
			String imagePullSecretName = json.has(IMAGEPULLSECRETNAME) ? json.getString(IMAGEPULLSECRETNAME) : null;
			String maxNumPollsForCompletionStr = json.has(MAXNUMPOLLSFORCOMPLETION) ? json.getString(MAXNUMPOLLSFORCOMPLETION) : null;
			String sleepInSecBetweenPollsStr = json.has(SLEEPINSECONDSBETWEENPOLLS) ? json.getString(SLEEPINSECONDSBETWEENPOLLS) : null;
			String maxNumPollsForCompletionPVCStr = json.has(MAXNUMPOLLSFORCOMPLETIONPVC) ? json.getString(MAXNUMPOLLSFORCOMPLETIONPVC) : null;
			String sleepInSecBetweenPollsPVCStr = json.has(SLEEPINSECONDSBETWEENPOLLSPVC) ? json.getString(SLEEPINSECONDSBETWEENPOLLSPVC) : null;
			String maxNumPollsForCompletionDeploymentStr = json.has(MAXNUMPOLLSFORCOMPLETIONDEPLOYMENT) ? json.getString(MAXNUMPOLLSFORCOMPLETIONDEPLOYMENT) : null;
			String sleepInSecBetweenPollsDeploymentStr = json.has(SLEEPINSECONDSBETWEENPOLLSDEPLOYMENT) ? json.getString(SLEEPINSECONDSBETWEENPOLLSDEPLOYMENT) : null;
			String maxNumPollsForCompletionRouteStr = json.has(MAXNUMPOLLSFORCOMPLETIONROUTE) ? json.getString(MAXNUMPOLLSFORCOMPLETIONROUTE) : null;
			String sleepInSecBetweenPollsRouteStr = json.has(SLEEPINSECONDSBETWEENPOLLSROUTE) ? json.getString(SLEEPINSECONDSBETWEENPOLLSROUTE) : null;
		
			// If a poll key is present but its resolved text is not a decimal integer,
			// Integer.valueOf throws NumberFormatException. Building the entry, and with it the
			// whole action, then fails instead of falling back to a default.
			Integer maxNumPollsForCompletion = maxNumPollsForCompletionStr != null ? Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionStr)) : null;
			Integer sleepInSecBetweenPolls = sleepInSecBetweenPollsStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPollsStr)) : null;
			Integer maxNumPollsForCompletionPVC = maxNumPollsForCompletionPVCStr != null ? Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionPVCStr)) : null;
			Integer sleepInSecBetweenPollsPVC = sleepInSecBetweenPollsPVCStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPollsPVCStr)) : null;
			Integer maxNumPollsForCompletionDeployment = maxNumPollsForCompletionDeploymentStr != null ? Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionDeploymentStr)) : null;
			Integer sleepInSecBetweenPollsDeployment = sleepInSecBetweenPollsDeploymentStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPollsDeploymentStr)) : null;
			Integer maxNumPollsForCompletionRoute = maxNumPollsForCompletionRouteStr != null ? Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionRouteStr)) : null;
			Integer sleepInSecBetweenPollsRoute = sleepInSecBetweenPollsRouteStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPollsRouteStr)) : null;
			
			return new YAMLEntity(namespace, fileName, storageClassName, useDefaultStorageClass, fallbackStorageClassNamePattern, imagePullSecretName, maxNumPollsForCompletion, sleepInSecBetweenPolls, maxNumPollsForCompletionPVC, sleepInSecBetweenPollsPVC, maxNumPollsForCompletionDeployment, sleepInSecBetweenPollsDeployment, maxNumPollsForCompletionRoute, sleepInSecBetweenPollsRoute);
		}

		/**
		 * Produces the shape that fromJSON reads. Only non-null values are written, and poll
		 * values go back as strings, so a serialized entry can be parsed again. fileName is always
		 * put, but org.json's put with a null value removes the key rather than storing null.
		 */
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put(FILENAME, this.fileName);
			if (this.namespace != null) {
				result.put(NAMESPACE, this.namespace);
			}
			if (this.storageClassName != null) {
				result.put(STORAGECLASSNAME, this.storageClassName);
			}
			if (this.useDefaultStorageClass != null) {
				result.put(USEDEFAULTSTORAGECLASS, this.useDefaultStorageClass);
			}
			if (this.fallbackStorageClassNamePattern != null) {
				result.put(FALLBACKSTORAGECLASSNAMEPATTERN, this.fallbackStorageClassNamePattern);
			}
			if (this.imagePullSecretNameName != null) {
				result.put(IMAGEPULLSECRETNAME, this.imagePullSecretNameName);
			}
			if (this.maxNumPollsForCompletion != null) {
				result.put(MAXNUMPOLLSFORCOMPLETION, String.valueOf(this.maxNumPollsForCompletion));
			}
			if (this.sleepInSecBetweenPolls != null) {
				result.put(SLEEPINSECONDSBETWEENPOLLS, String.valueOf(this.sleepInSecBetweenPolls));
			}
			if (this.maxNumPollsForCompletionPVC != null) {
				result.put(MAXNUMPOLLSFORCOMPLETIONPVC, String.valueOf(this.maxNumPollsForCompletionPVC));
			}
			if (this.sleepInSecBetweenPollsPVC != null) {
				result.put(SLEEPINSECONDSBETWEENPOLLSPVC, String.valueOf(this.sleepInSecBetweenPollsPVC));
			}
			if (this.maxNumPollsForCompletionDeployment != null) {
				result.put(MAXNUMPOLLSFORCOMPLETIONDEPLOYMENT, String.valueOf(this.maxNumPollsForCompletionDeployment));
			}
			if (this.sleepInSecBetweenPollsDeployment != null) {
				result.put(SLEEPINSECONDSBETWEENPOLLSDEPLOYMENT, String.valueOf(this.sleepInSecBetweenPollsDeployment));
			}
			if (this.maxNumPollsForCompletionRoute != null) {
				result.put(MAXNUMPOLLSFORCOMPLETIONROUTE, String.valueOf(this.maxNumPollsForCompletionRoute));
			}
			if (this.sleepInSecBetweenPollsRoute != null) {
				result.put(SLEEPINSECONDSBETWEENPOLLSROUTE, String.valueOf(this.sleepInSecBetweenPollsRoute));
			}
			return result;
		}
	}

	/**
	 * Handed to validateConfig in validation-only mode. These are the same two keys that are
	 * enforced as mandatory when the action is enabled.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {GLOBALNAMESPACE, YAMLFILES});

	/**
	 * Built-in fallbacks used by the getters when neither the entry nor the action gives a value:
	 * 10 polls with a 10-second sleep for each kind. The generic pair has no default of its own
	 * and only feeds the kind-specific getters.
	 */
	private static final Integer DEFAULT_MAXNUMPOLLSFORCOMPLETIONPVC = Integer.valueOf(10);
	private static final Integer DEFAULT_SLEEPINSECONDSBETWEENPOLLSPVC = Integer.valueOf(10);
	private static final Integer DEFAULT_MAXNUMPOLLSFORCOMPLETIONDEPLOYMENT = Integer.valueOf(10);
	private static final Integer DEFAULT_SLEEPINSECONDSBETWEENPOLLSDEPLOYMENT = Integer.valueOf(10);
	private static final Integer DEFAULT_MAXNUMPOLLSFORCOMPLETIONROUTE = Integer.valueOf(10);
	private static final Integer DEFAULT_SLEEPINSECONDSBETWEENPOLLSROUTE = Integer.valueOf(10);

	/**
	 * Builds the action from its JSON config. In validation-only mode the config is checked by
	 * validateConfig and the instance is still built. Otherwise an enabled action throws
	 * IllegalArgumentException if namespaceName or yamlFiles is missing, before any other setting
	 * is read. A disabled action accepts both being absent: its namespace then comes from the
	 * parent and its entry list is empty.
	 */
	public static ApplyYAMLAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			// The logger is passed only when info logging is enabled for this class; otherwise
			// validateConfig receives null.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ApplyYAMLAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			// isEnabled returns a Boolean, and null is treated like false here, so the
			// mandatory-parameter checks below are skipped.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (!config.has(GLOBALNAMESPACE)) {
					throw new IllegalArgumentException("Parameter '" + GLOBALNAMESPACE + "' is missing");
				}
				if (!config.has(YAMLFILES)) {
					throw new IllegalArgumentException("Parameter '" + YAMLFILES + "' is missing");
				}
			}
		}
		// Without namespaceName, the namespace is taken from the parent's value under the entry
		// key "namespace". Only this value and the poll settings pass through resolve. The storage
		// class name, fallback pattern and pull secret name are stored exactly as written in the
		// config.
		String namespace = config.has(GLOBALNAMESPACE) ? resolve(debug, localConfig, config.getString(GLOBALNAMESPACE)) : parent.getValue(NAMESPACE);
		String storageClassName = config.has(GLOBALSTORAGECLASSNAME) ? config.getString(GLOBALSTORAGECLASSNAME) : null;
		String fallbackStorageClassNamePattern = config.has(GLOBALFALLBACKSTORAGECLASSNAMEPATTERN) ? config.getString(GLOBALFALLBACKSTORAGECLASSNAMEPATTERN) : null;
		Boolean useDefaultStorageClass = config.has(GLOBALUSEDEFAULTSTORAGECLASS) ? config.getBoolean(GLOBALUSEDEFAULTSTORAGECLASS) : null;
		String imagePullSecretName = config.has(GLOBALIMAGEPULLSECRETNAME) ? config.getString(GLOBALIMAGEPULLSECRETNAME) : null;
		String maxNumPollsForCompletionStr = config.has(GLOBALMAXNUMPOLLSFORCOMPLETION) ? config.getString(GLOBALMAXNUMPOLLSFORCOMPLETION) : null;
		String sleepInSecBetweenPollsStr = config.has(GLOBALSLEEPINSECONDSBETWEENPOLLS) ? config.getString(GLOBALSLEEPINSECONDSBETWEENPOLLS) : null;
		String maxNumPollsForCompletionPVCStr = config.has(GLOBALMAXNUMPOLLSFORCOMPLETIONPVC) ? config.getString(GLOBALMAXNUMPOLLSFORCOMPLETIONPVC) : null;
		String sleepInSecBetweenPollsPVCStr = config.has(GLOBALSLEEPINSECONDSBETWEENPOLLSPVC) ? config.getString(GLOBALSLEEPINSECONDSBETWEENPOLLSPVC) : null;
		String maxNumPollsForCompletionDeploymentStr = config.has(GLOBALMAXNUMPOLLSFORCOMPLETIONDEPLOYMENT) ? config.getString(GLOBALMAXNUMPOLLSFORCOMPLETIONDEPLOYMENT) : null;
		String sleepInSecBetweenPollsDeploymentStr = config.has(GLOBALSLEEPINSECONDSBETWEENPOLLSDEPLOYMENT) ? config.getString(GLOBALSLEEPINSECONDSBETWEENPOLLSDEPLOYMENT) : null;
		String maxNumPollsForCompletionRouteStr = config.has(GLOBALMAXNUMPOLLSFORCOMPLETIONROUTE) ? config.getString(GLOBALMAXNUMPOLLSFORCOMPLETIONROUTE) : null;
		String sleepInSecBetweenPollsRouteStr = config.has(GLOBALSLEEPINSECONDSBETWEENPOLLSROUTE) ? config.getString(GLOBALSLEEPINSECONDSBETWEENPOLLSROUTE) : null;

		// Same parse rule as in YAMLEntity.fromJSON: resolve, then Integer.valueOf. A value that
		// is not an integer after resolution throws, and no action is created.
		Integer maxNumPollsForCompletion = maxNumPollsForCompletionStr != null ? Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionStr)) : null;
		Integer sleepInSecBetweenPolls = sleepInSecBetweenPollsStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPollsStr)) : null;
		Integer maxNumPollsForCompletionPVC = maxNumPollsForCompletionPVCStr != null ? Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionPVCStr)) : null;
		Integer sleepInSecBetweenPollsPVC = sleepInSecBetweenPollsPVCStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPollsPVCStr)) : null;
		Integer maxNumPollsForCompletionDeployment = maxNumPollsForCompletionDeploymentStr != null ? Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionDeploymentStr)) : null;
		Integer sleepInSecBetweenPollsDeployment = sleepInSecBetweenPollsDeploymentStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPollsDeploymentStr)) : null;
		Integer maxNumPollsForCompletionRoute = maxNumPollsForCompletionRouteStr != null ? Integer.valueOf(resolve(debug, localConfig, maxNumPollsForCompletionRouteStr)) : null;
		Integer sleepInSecBetweenPollsRoute = sleepInSecBetweenPollsRouteStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepInSecBetweenPollsRouteStr)) : null;
		
		// A missing yamlFiles array gives an empty list, so run loops zero times and returns SKIP.
		// Each element must be a JSON object, or getJSONObject throws.
		JSONArray entitiesArr = config.has(YAMLFILES) ? config.getJSONArray(YAMLFILES) : null;
		List<YAMLEntity> entities = new ArrayList<YAMLEntity>();
		int size = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i=0; i<size; i++) {
			entities.add(YAMLEntity.fromJSON(debug, localConfig, entitiesArr.getJSONObject(i)));
		}

		return new ApplyYAMLAction(commonData, namespace, storageClassName, fallbackStorageClassNamePattern, useDefaultStorageClass, imagePullSecretName, maxNumPollsForCompletion, sleepInSecBetweenPolls, maxNumPollsForCompletionPVC, sleepInSecBetweenPollsPVC, maxNumPollsForCompletionDeployment, sleepInSecBetweenPollsDeployment, maxNumPollsForCompletionRoute, sleepInSecBetweenPollsRoute, entities);
	}

	/**
	 * Action-level defaults. A null means "not configured here"; run and the poll getters then
	 * fall through to the built-in constants, unless the entry sets its own value.
	 */
	private String namespace;
	private String storageClassName;
	private String fallbackStorageClassNamePattern;
	private Boolean useDefaultStorageClass;
	private String imagePullSecretName;
	private Integer maxNumPollsForCompletion;
	private Integer sleepInSecBetweenPolls;
	private Integer maxNumPollsForCompletionPVC;
	private Integer sleepInSecBetweenPollsPVC;
	private Integer maxNumPollsForCompletionDeployment;
	private Integer sleepInSecBetweenPollsDeployment;
	private Integer maxNumPollsForCompletionRoute;
	private Integer sleepInSecBetweenPollsRoute;
	/**
	 * This initial value is replaced by the constructor argument. createFromJSON always passes a
	 * non-null list, which may be empty.
	 */
	private List<YAMLEntity> entities = new ArrayList<YAMLEntity>();

	/**
	 * Mirrors the YAMLEntity constructor: every value is stored as given, except a blank fallback
	 * pattern, which becomes null.
	 */
	public ApplyYAMLAction(CommonData commonData, String namespace, String storageClassName, String fallbackStorageClassNamePattern,
			Boolean useDefaultStorageClass, String imagePullSecretName, Integer maxNumPollsForCompletion, Integer sleepInSecBetweenPolls, Integer maxNumPollsForCompletionPVC, Integer sleepInSecBetweenPollsPVC, Integer maxNumPollsForCompletionDeployment, Integer sleepInSecBetweenPollsDeployment, Integer maxNumPollsForCompletionRoute, Integer sleepInSecBetweenPollsRoute, List<YAMLEntity> entities) {
		super(commonData, false);
		this.namespace = namespace;
		this.storageClassName = storageClassName;
		this.fallbackStorageClassNamePattern = fallbackStorageClassNamePattern != null && fallbackStorageClassNamePattern.trim().length() > 0 ? fallbackStorageClassNamePattern : null;
		this.useDefaultStorageClass = useDefaultStorageClass;
		this.imagePullSecretName = imagePullSecretName;
		this.maxNumPollsForCompletion = maxNumPollsForCompletion;
		this.sleepInSecBetweenPolls = sleepInSecBetweenPolls;
		this.maxNumPollsForCompletionPVC = maxNumPollsForCompletionPVC;
		this.sleepInSecBetweenPollsPVC = sleepInSecBetweenPollsPVC;
		this.maxNumPollsForCompletionDeployment = maxNumPollsForCompletionDeployment;
		this.sleepInSecBetweenPollsDeployment = sleepInSecBetweenPollsDeployment;
		this.maxNumPollsForCompletionRoute = maxNumPollsForCompletionRoute;
		this.sleepInSecBetweenPollsRoute = sleepInSecBetweenPollsRoute;
		this.entities = entities;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	/**
	 * This sub-action neither downloads resources nor tests connections, so both classification
	 * flags return false.
	 */
	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	/**
	 * Rebuilds the config shape that createFromJSON reads, starting from the base-class common
	 * fields. The stored namespace and poll settings are the resolved values, not the original
	 * expressions. The namespace is put unconditionally, so a null namespace simply leaves the key
	 * out.
	 */
	@Override
	public JSONObject toJSON() {
		// This local array shadows the entities field; the field is only iterated here.
		JSONArray entities = new JSONArray();
		for (YAMLEntity entity : this.entities) {
			entities.put(entity.toJSON());
		}
		JSONObject result = toJSONCommon();
		result.put(GLOBALNAMESPACE, this.namespace);
		if (this.storageClassName != null) {
			result.put(GLOBALSTORAGECLASSNAME, this.storageClassName);
		}
		if (this.fallbackStorageClassNamePattern != null) {
			result.put(GLOBALFALLBACKSTORAGECLASSNAMEPATTERN, this.fallbackStorageClassNamePattern);
		}
		if (this.useDefaultStorageClass != null) {
			result.put(GLOBALUSEDEFAULTSTORAGECLASS, this.useDefaultStorageClass);
		}
		if (this.imagePullSecretName != null) {
			result.put(GLOBALIMAGEPULLSECRETNAME, this.imagePullSecretName);
		}
		if (this.maxNumPollsForCompletion != null) {
			result.put(GLOBALMAXNUMPOLLSFORCOMPLETION, String.valueOf(this.maxNumPollsForCompletion));
		}
		if (this.sleepInSecBetweenPolls != null) {
			result.put(GLOBALSLEEPINSECONDSBETWEENPOLLS, String.valueOf(this.sleepInSecBetweenPolls));
		}
		if (this.maxNumPollsForCompletionPVC != null) {
			result.put(GLOBALMAXNUMPOLLSFORCOMPLETIONPVC, String.valueOf(this.maxNumPollsForCompletionPVC));
		}
		if (this.sleepInSecBetweenPollsPVC != null) {
			result.put(GLOBALSLEEPINSECONDSBETWEENPOLLSPVC, String.valueOf(this.sleepInSecBetweenPollsPVC));
		}
		if (this.maxNumPollsForCompletionDeployment != null) {
			result.put(GLOBALMAXNUMPOLLSFORCOMPLETIONDEPLOYMENT, String.valueOf(this.maxNumPollsForCompletionDeployment));
		}
		if (this.sleepInSecBetweenPollsDeployment != null) {
			result.put(GLOBALSLEEPINSECONDSBETWEENPOLLSDEPLOYMENT, String.valueOf(this.sleepInSecBetweenPollsDeployment));
		}
		if (this.maxNumPollsForCompletionRoute != null) {
			result.put(GLOBALMAXNUMPOLLSFORCOMPLETIONROUTE, String.valueOf(this.maxNumPollsForCompletionRoute));
		}
		if (this.sleepInSecBetweenPollsRoute != null) {
			result.put(GLOBALSLEEPINSECONDSBETWEENPOLLSROUTE, String.valueOf(this.sleepInSecBetweenPollsRoute));
		}
		result.put(YAMLFILES, entities);
		return result;
	}

	/**
	 * Applies every entry's YAML file in list order, and the documents inside each file in file
	 * order, stopping at the first failure. Resources created before a failure stay in the
	 * cluster; nothing is rolled back. Apart from the disabled-check exit, every return happens
	 * inside the try, so completion is logged on each of those paths.
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final String METHOD = "run";

		// Checked once and passed to every printFine* helper below.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		// Start time for the duration that printCompleteSubAction reports in the finally block.
		long start = System.currentTimeMillis();
		// A non-null result from the disabled check ends the run with that status before any
		// cluster call. This return is outside the try, so no completion message is printed for
		// it.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// The cluster environment object comes from the global param OCPEnv. Every lookup, create
		// and wait below goes through it.
		EnvironmentInformation envInfo = (EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv");
		try {
			// Reuses StorageClasses cached by an earlier run that shares this internal context.
			// Only a successful fetch is stored, so a failed fetch is attempted again on the next
			// run.
			StorageClasses storageClasses = (StorageClasses)internalContext.get(AVAILABLESTORAGECLASSES);
			if (storageClasses == null) {
				storageClasses = envInfo.getStorageClasses();
				if (storageClasses.isFailure()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failed to retrieve StorageClasses available in OCP cluster - Error " + storageClasses.getErrorMessage());
					// Every failure exit in this method chooses between FAILUREANDSKIPREMAINING
					// and FAILURE using the inherited isSkipSubactionsOnFailure flag.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				internalContext.put(AVAILABLESTORAGECLASSES, storageClasses);
			}
			// globalAllSkipped stays true until some resource is created.
			// globalSuccessfulConsiderSkipped turns true once an existing PVC, Deployment or Route
			// has been waited on successfully. Together they pick the final status after the loop.
			boolean globalAllSkipped = true;
			boolean globalSuccessfulConsiderSkipped = false;
			for (YAMLEntity entity : this.entities) {
				// For namespace and pull secret, the entry's value wins over the action's value.
				String finalNamespace = entity.namespace != null ? entity.namespace : this.namespace;

				// Storage class settings are inherited as a group. If the entry sets
				// useDefaultStorageClass, the action's class name and fallback pattern are
				// ignored; if the entry sets a class name, the action's useDefaultStorageClass is
				// ignored. Example: action storageClassName gold plus entry useDefaultStorageClass
				// true gives name null and useDefault true, so the cluster default class is used.
				String finalStorageClassName = entity.storageClassName != null ? entity.storageClassName : (entity.useDefaultStorageClass == null ? this.storageClassName : null);
				String finalFallbackStorageClassNamePattern = entity.fallbackStorageClassNamePattern != null ? entity.fallbackStorageClassNamePattern : (entity.useDefaultStorageClass == null ? this.fallbackStorageClassNamePattern : null);
				Boolean finalUseDefaultStorageClass = entity.useDefaultStorageClass != null ? entity.useDefaultStorageClass : (entity.storageClassName == null ? this.useDefaultStorageClass : null);
				StorageClass storageClass = null;
				String finalImagePullSecretName = entity.imagePullSecretNameName != null ? entity.imagePullSecretNameName : this.imagePullSecretName;
				// All problems with this entry are collected so that one message lists them
				// together. The checks run before any document of this file is applied, but after
				// all earlier entries have already been applied.
				List<String> validationErrors = new ArrayList<String>();
				if (finalNamespace == null) {
					validationErrors.add("No namespace is provided for applying the YAML file to");
				}
				// Exactly one of a class name or the useDefault flag must end up set. An action
				// that sets both, combined with an entry that sets neither, inherits both and
				// fails the next check. An entry that sets useDefaultStorageClass false and no
				// name passes, and storageClass then stays null.
				if (finalStorageClassName == null && finalUseDefaultStorageClass == null) {
					validationErrors.add("Neither is a StorageClassName provided nor configured to use the default StorageClass");
				}
				if (finalStorageClassName != null && finalUseDefaultStorageClass != null) {
					validationErrors.add("Either StorageClassName or using default StorageClass can be configured not both");
				}
				// The class is looked up by exact name first. If it is absent and a fallback
				// pattern is set, the pattern must match exactly one class; zero or two matches
				// both fail, and the message gives the count and the matches. Any exception from
				// the pattern lookup is reported as an invalid pattern.
				if (finalStorageClassName != null) {
					storageClass = storageClasses.getStorageClass(finalStorageClassName);
					if (storageClass == null) {
						if (finalFallbackStorageClassNamePattern != null) {
							try {
								List<StorageClass> storageClassesList = storageClasses.getStorageClasses(finalFallbackStorageClassNamePattern);
								if (storageClassesList.size() == 1) {
									storageClass = storageClassesList.get(0);
								} else {
									validationErrors.add("StorageClass '" + finalStorageClassName + "' could not be found and '" + storageClassesList.size() + "' that match pattern '" + finalFallbackStorageClassNamePattern + "'" + (!storageClassesList.isEmpty() ? " (" + storageClassesList + ")" : ""));
								}
							} catch (Exception e) {
								validationErrors.add("StorageClass '" + finalStorageClassName + "' could not be found and pattern '" + finalFallbackStorageClassNamePattern + "' for fallback storage class is invalid '" + e + "'");
							}
						} else {
							validationErrors.add("StorageClass '" + finalStorageClassName + "' could not be found" );
						}
					}
				} else if (finalUseDefaultStorageClass != null && finalUseDefaultStorageClass.booleanValue()) {
					storageClass = storageClasses.getDefaultStorageClass();
					if (storageClass == null) {
						validationErrors.add("Default StorageClass could not be determined");
					}
				}
				if (!validationErrors.isEmpty()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failed to apply YAML file - Validation failed with errors " + validationErrors);
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				// Per-file counterparts of the global flags. They are used only for the summary
				// message logged after the file's documents.
				boolean localAllSkipped = true;
				boolean localSuccessfulConsiderSkipped = false;

				// A file name of exactly !yamlFileName! is replaced by the String stored under
				// yamlFileName in the internal context. Any other name is used as written.
				String yamlFileName = entity.fileName;
				boolean resolvedYAMLFileNameVariable = false;
				
				// The placeholder file name is taken from the internal context set by a preceding action
				if ("!yamlFileName!".equals(yamlFileName)) {
					if (internalContext.containsKey("yamlFileName")) {
						yamlFileName = (String)internalContext.get("yamlFileName");
						resolvedYAMLFileNameVariable = true;
					} else {
						// When the context lacks that value, yamlFileName is reused to carry the
						// error text, which the check below logs before failing.
						yamlFileName = "Placeholder '" + yamlFileName + "' could not be resolved - Likely no proceeding (active) '" + "MANAGEMAILUSERS" + "' action";
					}
				} else {
					resolvedYAMLFileNameVariable = true;
				}
				if (!resolvedYAMLFileNameVariable) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, yamlFileName);
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}

				// The path is plain concatenation of the base path, the parent's relative base
				// path, a slash and the file name. For example, /res + /act + / + app.yaml gives
				// /res/act/app.yaml.
				String basePath = localConfig.getResourcesBasePath();
				String finalYAMLFileName = basePath + this.parent.getRelativeBasePath() + "/" + yamlFileName;
				// Every document of a multi-document file comes back as a JSON object. An empty
				// array makes the loop below do nothing, and the file then counts as skipped.
				JSONArray yamlDocs = YAMLUtil.loadAllYAMLsAsJSONFromFile(log, localConfig, globalContext, internalContext, finalYAMLFileName);
				// Documents run in file order, and each wait blocks before the next document. A
				// later document is therefore applied only after earlier PVCs, Deployments and
				// Routes in the file are ready.
				for (int i=0; i<yamlDocs.length(); i++) {
					JSONObject yamlDoc = yamlDocs.getJSONObject(i);
					
					// Every document needs a kind to select its handler; a document without one
					// fails the whole run.
					if (!yamlDoc.has("kind")) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "YAML has no kind tag and cannot be handled");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					String kind = yamlDoc.getString("kind");
					// metadata.name is optional here. When it is missing, name is null and the
					// existence checks below receive null.
					String name = yamlDoc.has("metadata") && yamlDoc.getJSONObject("metadata").has("name") ? yamlDoc.getJSONObject("metadata").getString("name") : null;
					// Secrets, ConfigMaps and Services follow the same pattern: list the
					// namespace, skip the document if the name is present, otherwise create it and
					// fail on an error result. An existing resource of these kinds counts as a
					// plain skip, not as successful-but-skipped.
					if ("Secret".equals(kind)) {
						Secrets secrets = envInfo.getSecrets(finalNamespace);
						if (secrets.hasSecret(name)) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping creation of secret '" + name + "' in namespace '" + finalNamespace + "' - Secret already exists");
						} else {
							Secret secret = envInfo.createSecret(finalNamespace, yamlDoc);
							if (secret.isFailure()) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure creating secret '" + secret.getName() + "' in namespace '" + secret.getNamespace() + "' - Error: " + secret.getErrorMessage());
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully added secret '" + secret.getName() + "' to namespace '" + secret.getNamespace() + "'");
							localAllSkipped = false;
							globalAllSkipped = false;
						}
					} else if ("ConfigMap".equals(kind)) {
						ConfigMaps configMaps = envInfo.getConfigMaps(finalNamespace);
						if (configMaps.hasConfigMap(name)) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping creation of ConfigMap '" + name + "' in namespace '" + finalNamespace + "' - ConfigMap already exists");
						} else {
							ConfigMap configMap = envInfo.createConfigMap(finalNamespace, yamlDoc);
							if (configMap.isFailure()) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure creating ConfigMap '" + configMap.getName() + "' in namespace '" + configMap.getNamespace() + "' - Error: " + configMap.getErrorMessage());
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully added ConfigMap '" + configMap.getName() + "' to namespace '" + configMap.getNamespace() + "'");
							localAllSkipped = false;
							globalAllSkipped = false;
						}
					} else if ("RoleBinding".equals(kind)) {
						// The RoleBinding lookup has three states. alreadyExists skips the
						// document, doesNotExist creates it, and a result with neither flag set is
						// treated as a lookup error and fails the run.
						RoleBinding roleBinding = envInfo.getRoleBinding(finalNamespace, name);
						if (roleBinding.alreadyExists) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping creation of RoleBinding '" + name + "' in namespace '" + finalNamespace + "' - RoleBinding already exists");
						} else if (roleBinding.doesNotExist) {

							roleBinding = envInfo.createRoleBinding(finalNamespace, yamlDoc);
							if (roleBinding.isFailure()) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure creating RoleBinding '" + roleBinding.name + "' in namespace '" + finalNamespace + "' - Error: " + roleBinding.errorMessage);
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully added RoleBinding '" + roleBinding.name + "' to namespace '" + finalNamespace + "'");
							localAllSkipped = false;
							globalAllSkipped = false;
						} else {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Error adding RoleBinding '" + roleBinding.name + "' to namespace '" + finalNamespace + "' - Error: " + roleBinding.errorMessage);
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					} else if ("PersistentVolumeClaim".equals(kind)) {
						// Poll limits are resolved per document through the four-level getter
						// chain. An existing claim is still waited on until it is Bound, and that
						// success marks the file and the run as successful-but-skipped rather than
						// created.
						Integer maxNumPollsForCompletionPVC = getMaxNumPollsForCompletionPVC(entity);
						Integer sleepInSecBetweenPollsPVC = getSleepInSecBetweenPollsPVC(entity);
						PersistentVolumeClaims pvcs = envInfo.getPersistentVolumeClaims(finalNamespace);
						if (pvcs.hasPersistentVolumeClaim(name)) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping creation of PersistentVolumeClaim '" + name + "' in namespace '" + finalNamespace + "' - PersistentVolumeClaim already exists");
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Starting to wait for PersistentVolumeClaim '" + name + "' in namespace '" + finalNamespace + "' to become 'Bound'");
							long startWait = System.currentTimeMillis();
							// The waitFor* calls return null on success and an error string
							// otherwise. Here, and for Deployments and Routes, any non-null result
							// fails the run.
							String waitResult = envInfo.waitForPersistentVolumeClaimToBeBound(finalNamespace, name, maxNumPollsForCompletionPVC, sleepInSecBetweenPollsPVC);
							if (waitResult != null) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to wait for PersistentVolumeClaim '" + name + "' in namespace '" + finalNamespace + "' to become 'Bound': " + waitResult);
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully waited for PersistentVolumeClaim '" + name + "' in namespace '" + finalNamespace + "' to become 'Bound' - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							localSuccessfulConsiderSkipped = true;
							globalSuccessfulConsiderSkipped = true;
						} else {
							// A new claim is created with the storageClass chosen earlier for this
							// entry. It is null when the entry resolves to neither a class name
							// nor a true useDefault flag.
							PersistentVolumeClaim pvc = envInfo.createPersistentVolumeClaim(finalNamespace, storageClass, yamlDoc);
							if (pvc.isFailure()) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure creating PersistentVolumeClaim '" + pvc.getName() + "' in namespace '" + pvc.getNamespace() + "' - Error: " + pvc.getErrorMessage());
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully added PersistentVolumeClaim '" + pvc.getName() + "' to namespace '" + pvc.getNamespace() + "'");
	
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Starting to wait for PersistentVolumeClaim '" + pvc.getName() + "' in namespace '" + pvc.getNamespace() + "' to become 'Bound'");
							long startWait = System.currentTimeMillis();
							String waitResult = envInfo.waitForPersistentVolumeClaimToBeBound(finalNamespace, name, maxNumPollsForCompletionPVC, sleepInSecBetweenPollsPVC);
							if (waitResult != null) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to wait for PersistentVolumeClaim '" + name + "' in namespace '" + finalNamespace + "' to become 'Bound': " + waitResult);
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully waited for PersistentVolumeClaim '" + name + "' in namespace '" + finalNamespace + "' to become 'Bound' - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							localAllSkipped = false;
							globalAllSkipped = false;
						}
					} else if ("Service".equals(kind)) {
						Services services = envInfo.getServices(finalNamespace);
						if (services.hasService(name)) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping creation of Service '" + name + "' in namesapce '" + finalNamespace + "' - Service already exists");
						} else {
							Service service = envInfo.createService(finalNamespace, yamlDoc);
							if (service.isFailure()) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure creating Service '" + service.getName() + "' in namespace '" + service.getNamespace() + "' - Error: " + service.getErrorMessage());
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully added Service '" + service.getName() + "' to namespace '" + service.getNamespace() + "'");
							localAllSkipped = false;
							globalAllSkipped = false;
						}
					} else if ("Deployment".equals(kind)) {
						// Readiness is checked through the pods that match one label from
						// spec.selector.matchLabels, so a Deployment without matchLabels fails
						// before any lookup or creation. Only the first key returned by the
						// JSONObject iterator is used; with several labels, that choice follows
						// org.json's key order, which need not match the YAML order.
						String labelName = null;
						String labelValue = null;
						if (yamlDoc.has("spec") && yamlDoc.getJSONObject("spec").has("selector") && yamlDoc.getJSONObject("spec").getJSONObject("selector").has("matchLabels")) {
							JSONObject matchLabels = yamlDoc.getJSONObject("spec").getJSONObject("selector").getJSONObject("matchLabels");
							Iterator<String> keys = matchLabels.keys();
							if (keys.hasNext()) {
								labelName = keys.next();
								labelValue = matchLabels.getString(labelName);
							}
						}
						if (labelName == null || labelValue == null) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failed to handle Deployment '" + name + "' in namespace '" + finalNamespace + "' - Could not determine label to check if pods got created");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						Integer maxNumPollsForCompletionDeployment = getMaxNumPollsForCompletionDeployment(entity);
						Integer sleepInSecBetweenPollsDeployment = getSleepInSecBetweenPollsDeployment(entity);
						Deployments deployments = envInfo.getDeployments(finalNamespace);
						// An existing Deployment is not updated. Its pods are still awaited, and
						// success counts as successful-but-skipped.
						if (deployments.hasDeployment(name)) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping creation of Deployment '" + name + "' in namespace '" + finalNamespace + "' - Deployment already exists");

							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Starting to wait for pods with label '" + labelName + "=" + labelValue + "' to become ready in namespace '" + finalNamespace + "'");							
							long startWait = System.currentTimeMillis();
							String waitResult = envInfo.waitForPodsToBeReady(finalNamespace, labelName, labelValue, maxNumPollsForCompletionDeployment, sleepInSecBetweenPollsDeployment);
							if (waitResult != null) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to wait for pods with label '" + labelName + "=" + labelValue + "' to become ready in namespace '" + finalNamespace + "': " + waitResult);
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully waited for pods with label '" + labelName + "=" + labelValue + "' in namespace '" + finalNamespace + "' to become ready - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));							
							localSuccessfulConsiderSkipped = true;
							globalSuccessfulConsiderSkipped = true;
						} else {
							// A non-blank pull secret name is written into
							// spec.template.spec.imagePullSecrets as a one-element list, replacing
							// any list the document already had. This happens only on creation. If
							// resolveAsJSONObject returns null for that path, the document is
							// created unchanged.
							if (finalImagePullSecretName != null && !"".equals(finalImagePullSecretName.trim())) {
								JSONObject spec = JSONUtil.resolveAsJSONObject(yamlDoc, "spec/template/spec", false);
								if (spec != null) {
									JSONObject pullSecret = new JSONObject();
									pullSecret.put("name", finalImagePullSecretName);
									JSONArray pullSecrets = new JSONArray();
									pullSecrets.put(pullSecret);
									spec.put("imagePullSecrets", pullSecrets);
								}
							}
							Deployment deployment = envInfo.createDeployment(finalNamespace, yamlDoc);
							if (deployment.isFailure()) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure creating Deployment '" + deployment.getName() + "' in namespace '" + deployment.getNamespace() + "' - Error: " + deployment.getErrorMessage());
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully added Deployment '" + deployment.getName() + "' to namespace '" + deployment.getNamespace() + "'");

							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Starting to wait for pods with label '" + labelName + "=" + labelValue + "' to become ready in namespace '" + finalNamespace + "'");							
							long startWait = System.currentTimeMillis();
							// After creation the run waits for pods with the selected label to
							// become ready. The Deployment counts as created only after that wait
							// succeeds.
							String waitResult = envInfo.waitForPodsToBeReady(finalNamespace, labelName, labelValue, maxNumPollsForCompletionDeployment, sleepInSecBetweenPollsDeployment);
							if (waitResult != null) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to wait for pods with label '" + labelName + "=" + labelValue + "' in namespace '" + finalNamespace + "' to become ready: " + waitResult);
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully waited for pods with label '" + labelName + "=" + labelValue + "' in namespace '" + finalNamespace + "' to become ready - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));							
							localAllSkipped = false;
							globalAllSkipped = false;
						}
					} else if ("Route".equals(kind)) {
						Integer maxNumPollsForCompletionRoute = getMaxNumPollsForCompletionRoute(entity);
						Integer sleepInSecBetweenPollsRoute = getSleepInSecBetweenPollsRoute(entity);
						// Unlike the other kinds, the route listing is itself checked for failure
						// before hasRoute is consulted. Existing routes are then waited on until
						// Accepted, in the same way as existing PVCs.
						Routes routes = envInfo.getRoutes(finalNamespace, null);
						if (routes.isFailure()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure retrieving routes from namespace '" + finalNamespace + "' - Error: " + routes.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						if (routes.hasRoute(name)) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping creation of Route '" + name + "' in namesapce '" + finalNamespace + "' - Route already exists");
							
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Starting to wait for Route '" + name + "' in namespace '" + finalNamespace + "' to become 'Accepted'");
							long startWait = System.currentTimeMillis();
							String waitResult = envInfo.waitForRouteToBeAccepted(finalNamespace, name, maxNumPollsForCompletionRoute, sleepInSecBetweenPollsRoute);
							if (waitResult != null) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to wait for route '" + name + "' in namespace '" + finalNamespace + "' to become accepted: " + waitResult);
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully waited for route '" + name + "' in namespace '" + finalNamespace + "' to become accepted - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							localSuccessfulConsiderSkipped = true;
							globalSuccessfulConsiderSkipped = true;
						} else {
							Route route = envInfo.createRoute(finalNamespace, yamlDoc);
							if (route.isFailure()) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure creating Route '" + route.getName() + "' in namespace '" + route.getNamespace() + "' - Error: " + route.getErrorMessage());
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully added Route '" + route.getName() + "' to namespace '" + route.getNamespace() + "'");
							
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Starting to wait for Route '" + route.getName() + "' in namespace '" + route.getNamespace() + "' to become 'Accepted'");
							long startWait = System.currentTimeMillis();
							String waitResult = envInfo.waitForRouteToBeAccepted(finalNamespace, name, maxNumPollsForCompletionRoute, sleepInSecBetweenPollsRoute);
							if (waitResult != null) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to wait for route '" + name + "' in namespace '" + finalNamespace + "' to become accepted: " + waitResult);
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully waited for route '" + name + "' in namespace '" + finalNamespace + "' to become accepted - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							localAllSkipped = false;
							globalAllSkipped = false;
						}
					} else {
						// Only the seven kinds above are handled. Any other kind fails the run at
						// that document, after the earlier documents have already been applied.
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Unsupported kind '" + kind + "'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
				}
				// This per-file summary only writes a log message and does not affect the returned
				// status. The file counts as skipped when no document created anything. The
				// wording depends on the number of documents and on whether an existing resource
				// was waited on.
				if (localAllSkipped) {
					if (yamlDocs.length() == 1) {
						if (localSuccessfulConsiderSkipped) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Action in YAML file '" + yamlFileName + "' was successfully executed but considered skipped");
						} else {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Action in YAML file '" + yamlFileName + "' was skipped");
						}
					} else {
						if (localSuccessfulConsiderSkipped) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "All actions in YAML file '" + yamlFileName + "' were skipped or successfully executed but considered skipped");
						} else {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "All actions in YAML file '" + yamlFileName + "' were skipped");
						}
					}
				} else {
					if (yamlDocs.length() == 1) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "Single action in YAML file '" + yamlFileName + "' was succesfully executed");
					} else {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, METHOD, "At least one action in YAML file '" + yamlFileName + "' was succesfully executed (others might have been skipped)");
					}
				}
			}
			// If nothing was created but at least one wait on an existing PVC, Deployment or Route
			// succeeded, the result is SUCCESSCONSIDERSKIPPED. If nothing was created at all, the
			// result is SKIP, which includes an empty entry list. Any creation gives SUCCESS, even
			// when other documents were skipped.
			if (globalSuccessfulConsiderSkipped && globalAllSkipped) {
				return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
			} else if (globalAllSkipped) {
				return AutomationActionStatus.SKIP;
			} else {
				return AutomationActionStatus.SUCCESS;
			}
		} finally {
			// Runs on every return inside the try, including the failure returns, so completion
			// and elapsed time are logged once processing has started.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

	/**
	 * PVC poll count resolution order: entry PVC value, entry generic value, action PVC value,
	 * action generic value, then 10. An entry's generic value beats the action's specific one. For
	 * example, entry maxNumPollsForCompletion 5 with action maxNumPollsForCompletionPVC 20 gives
	 * 5.
	 */
	private Integer getMaxNumPollsForCompletionPVC(YAMLEntity entity) {
		if (entity.maxNumPollsForCompletionPVC != null) {
			return entity.maxNumPollsForCompletionPVC;
		}
		if (entity.maxNumPollsForCompletion != null) {
			return entity.maxNumPollsForCompletion;
		}
		if (this.maxNumPollsForCompletionPVC != null) {
			return this.maxNumPollsForCompletionPVC;
		}
		if (this.maxNumPollsForCompletion != null) {
			return this.maxNumPollsForCompletion;
		}
		return DEFAULT_MAXNUMPOLLSFORCOMPLETIONPVC;
	}
	
	/**
	 * Same four-level order for the PVC sleep interval. For example, if only the action's
	 * sleepInSecBetweenPolls is set, at 3, the result is 3 seconds; with nothing set it is 10.
	 */
	private Integer getSleepInSecBetweenPollsPVC(YAMLEntity entity) {
		if (entity.sleepInSecBetweenPollsPVC != null) {
			return entity.sleepInSecBetweenPollsPVC;
		}
		if (entity.sleepInSecBetweenPolls != null) {
			return entity.sleepInSecBetweenPolls;
		}
		if (this.sleepInSecBetweenPollsPVC != null) {
			return this.sleepInSecBetweenPollsPVC;
		}
		if (this.sleepInSecBetweenPolls != null) {
			return this.sleepInSecBetweenPolls;
		}
		return DEFAULT_SLEEPINSECONDSBETWEENPOLLSPVC;
	}

	/**
	 * Deployment variant of the same chain. The result is passed to waitForPodsToBeReady for both
	 * new and existing Deployments.
	 */
	private Integer getMaxNumPollsForCompletionDeployment(YAMLEntity entity) {
		if (entity.maxNumPollsForCompletionDeployment != null) {
			return entity.maxNumPollsForCompletionDeployment;
		}
		if (entity.maxNumPollsForCompletion != null) {
			return entity.maxNumPollsForCompletion;
		}
		if (this.maxNumPollsForCompletionDeployment != null) {
			return this.maxNumPollsForCompletionDeployment;
		}
		if (this.maxNumPollsForCompletion != null) {
			return this.maxNumPollsForCompletion;
		}
		return DEFAULT_MAXNUMPOLLSFORCOMPLETIONDEPLOYMENT;
	}
	
	/**
	 * Sleep interval between Deployment pod-readiness polls, falling back through entry, action
	 * and the default of 10 in the same order.
	 */
	private Integer getSleepInSecBetweenPollsDeployment(YAMLEntity entity) {
		if (entity.sleepInSecBetweenPollsDeployment != null) {
			return entity.sleepInSecBetweenPollsDeployment;
		}
		if (entity.sleepInSecBetweenPolls != null) {
			return entity.sleepInSecBetweenPolls;
		}
		if (this.sleepInSecBetweenPollsDeployment != null) {
			return this.sleepInSecBetweenPollsDeployment;
		}
		if (this.sleepInSecBetweenPolls != null) {
			return this.sleepInSecBetweenPolls;
		}
		return DEFAULT_SLEEPINSECONDSBETWEENPOLLSDEPLOYMENT;
	}

	/**
	 * Route variant: entry Route value, entry generic value, action Route value, action generic
	 * value, then 10. It is used for both new and existing routes.
	 */
	private Integer getMaxNumPollsForCompletionRoute(YAMLEntity entity) {
		if (entity.maxNumPollsForCompletionRoute != null) {
			return entity.maxNumPollsForCompletionRoute;
		}
		if (entity.maxNumPollsForCompletion != null) {
			return entity.maxNumPollsForCompletion;
		}
		if (this.maxNumPollsForCompletionRoute != null) {
			return this.maxNumPollsForCompletionRoute;
		}
		if (this.maxNumPollsForCompletion != null) {
			return this.maxNumPollsForCompletion;
		}
		return DEFAULT_MAXNUMPOLLSFORCOMPLETIONROUTE;
	}
	
	/**
	 * Sleep interval between Route acceptance polls, using the same chain and ending in the
	 * default of 10.
	 */
	private Integer getSleepInSecBetweenPollsRoute(YAMLEntity entity) {
		if (entity.sleepInSecBetweenPollsRoute != null) {
			return entity.sleepInSecBetweenPollsRoute;
		}
		if (entity.sleepInSecBetweenPolls != null) {
			return entity.sleepInSecBetweenPolls;
		}
		if (this.sleepInSecBetweenPollsRoute != null) {
			return this.sleepInSecBetweenPollsRoute;
		}
		if (this.sleepInSecBetweenPolls != null) {
			return this.sleepInSecBetweenPolls;
		}
		return DEFAULT_SLEEPINSECONDSBETWEENPOLLSROUTE;
	}

}
