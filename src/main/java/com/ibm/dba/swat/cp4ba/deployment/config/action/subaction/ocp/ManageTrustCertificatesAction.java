/*
 * Builds, serializes and runs a sub-action that adds named secrets to, or removes them from, the
 * cluster's trusted-certificate list. createFromJSON either validates the configuration or
 * requires the array when enabled, then turns each array element into a TrustCertificateEntity;
 * toJSON writes that array back under the same key. run walks the entities in list order against
 * the EnvironmentInformation stored as global parameter "OCPEnv", calling the add or remove
 * methods with false for each change needed. It then calls saveUpdateCP4BACluster once, after the
 * loop, and only if at least one change was made.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageTrustCertificatesAction extends AbstractActionSubActionBase implements ISubAction {

	public final static String CLASSNAME = ManageTrustCertificatesAction.class.getName();
	public final static String IDENTIFIER = "MANAGETRUSTCERTIFICATES";

	/**
	 * One requested change: whether to add or delete, and which secret. Either field is null when
	 * its key is absent from the JSON.
	 */
	public static class TrustCertificateEntity {

		private ACTION_ADD_DELETE action;
		private String trustCertificateName;

		public TrustCertificateEntity(ACTION_ADD_DELETE action, String trustCertificateName) {
			this.action = action;
			this.trustCertificateName = trustCertificateName;
		}

		public static TrustCertificateEntity fromJSON(JSONObject json) {
			// The name is lowercased with Locale.ENGLISH so the result does not depend on the
			// default locale; "MySecret" becomes "mysecret" before run looks it up. An entity with
			// a null action matches neither branch in run and is passed over.
			ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			String trustCertificateName = json.has(TRUSTCERTIFICATENAME) ? json.getString(TRUSTCERTIFICATENAME).toLowerCase(Locale.ENGLISH) : null;
			return new TrustCertificateEntity(action, trustCertificateName);
		}

		public JSONObject toJSON() {
			JSONObject res = new JSONObject();
			// org.json removes a key whose value is null, so an entity without an action or name
			// serializes without that key.
			res.put(ACTION, action != null ? action.label : null);
			res.put(TRUSTCERTIFICATENAME, trustCertificateName);
			return res;
		}

	}

	/**
	 * Matched literally, exactly as spelled here, both when reading the config and when writing it
	 * back.
	 */
	protected final static String TRUSTCERTIFICATES = "trustCertifactes";
	protected final static String ACTION = "action";
	protected final static String TRUSTCERTIFICATENAME = "trustCertificateSecretName";

	/**
	 * The only parameter passed to validateConfig as expected; no optional parameters are given.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
			TRUSTCERTIFICATES // List, attributes: (ACTION, TRUSTCERTIFICATENAME)
	);

	private List<TrustCertificateEntity> entities = new ArrayList<>();

	/**
	 * In validation-only mode problems are reported through validateConfig and nothing is thrown
	 * here. Otherwise a missing array throws only when the sub-action is enabled. In both modes
	 * the entities are parsed from whatever array is present.
	 */
	public static ManageTrustCertificatesAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {

		CommonData commonData = AbstractActionSubActionBase.getCommonData(debug, parent, localConfig, config);

		if (localConfig.isOnlyValidation()) {
			// The debug log is handed to validateConfig only when info logging is on for this
			// class.
			validateConfig( debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ManageTrustCertificatesAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(),
					stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null answer from isEnabled counts as disabled, so the missing-array check is not
			// made.
			if(isEnabled!=null && isEnabled==true) {
				if (!config.has(TRUSTCERTIFICATES)) {
					throw  new IllegalArgumentException("Parameter '" + TRUSTCERTIFICATES + "' is missing");
				}
			}
		}

		JSONArray entitiesArr = config.has(TRUSTCERTIFICATES) ? config.getJSONArray(TRUSTCERTIFICATES) : null;
		List<TrustCertificateEntity> entities = new ArrayList<ManageTrustCertificatesAction.TrustCertificateEntity>();

		// An absent array gives size 0, so a disabled sub-action without the key ends up with an
		// empty list.
		int size = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			entities.add(TrustCertificateEntity.fromJSON(entitiesArr.getJSONObject(i)));
		}

		return new ManageTrustCertificatesAction(commonData, entities);
	}

	public ManageTrustCertificatesAction(CommonData commonData, List<TrustCertificateEntity> entities) {
		super(commonData, false);
		this.entities = entities;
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
	 * Common fields come from toJSONCommon, then the entities under the key createFromJSON reads,
	 * so the output can be parsed again; names come out lowercased.
	 */
	@Override
	public JSONObject toJSON() {

		JSONArray entities = new JSONArray();
		for (TrustCertificateEntity entity : this.entities) {
			entities.put(entity.toJSON());
		}

		JSONObject res = toJSONCommon();
		res.put(TRUSTCERTIFICATES, entities);

		return res;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {

		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = AbstractActionSubActionBase.getIndent(indent);
		long start = System.currentTimeMillis();

		// When a status is returned here the method ends before the start message and the try
		// block, so printCompleteSubAction is not called.
		AutomationActionStatus status = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (status != null) {
			return status;
		}

		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		// There is no null check; with an empty entity list the loop body never runs and SKIP is
		// returned without using envInfo.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");

		try {
			// Stays true unless an add or remove is made. Example: [ADD "a" already trusted,
			// DELETE "b" not trusted] skips both and returns SKIP with no save; [ADD "c" whose
			// secret exists] adds it, saves and returns SUCCESS.
			boolean allSkipped = true;
			for(TrustCertificateEntity entity : this.entities) {

				if(entity.action==ACTION_ADD_DELETE.ADD) {
					if(envInfo.hasTrustedCertificateInCP4BACluster(entity.trustCertificateName)) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping adding trust certificate with secret '" + entity.trustCertificateName + "' to CP4BA cluster - Secret already part of trusted certificates list");
						continue;
					} else {
						// The secret must exist in the CP4BA namespace for the add to go ahead.
						Secret secret = envInfo.getSecret(envInfo.getCP4BANamespace(), entity.trustCertificateName);
						// A missing secret (getSecret answers a not-found Secret) ends the whole
						// run before saveUpdateCP4BACluster. Changes made to envInfo for earlier
						// entities are then not saved by this call.
						if(secret==null || !secret.found()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to add trusted certificate with secret '" + entity.trustCertificateName + "' to CP4BA cluster - Secret does not exist");
							// Which failure status is returned depends on
							// isSkipSubactionsOnFailure.
							return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						} else {
							envInfo.addTrustedCertificateToCP4BACluster(entity.trustCertificateName, false);
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully added trust certificate with secret '" + entity.trustCertificateName + "' to CP4BA cluster");
							allSkipped = false;
						}
					}
				} else if(entity.action==ACTION_ADD_DELETE.DELETE) {
					if(!envInfo.hasTrustedCertificateInCP4BACluster(entity.trustCertificateName)) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deleting trust certificate with secret '" + entity.trustCertificateName + "' from CP4BA cluster - Secret not set in trusted certificates list");
						continue;
					} else {
						envInfo.removeTrustedCertificateFromCP4BACluster(entity.trustCertificateName, false);
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully removed trust certificate with secret '" + entity.trustCertificateName + "' from CP4BA cluster");
						allSkipped = false;
					}
				}

			}
			if(allSkipped) {
				// all entities have been skipped
				return AutomationActionStatus.SKIP;
			} else {
				// The single save after the loop covers every add and remove made in this run.
				envInfo.saveUpdateCP4BACluster();
				return AutomationActionStatus.SUCCESS;
			}

		} finally {
			// Runs on every return inside the try, including the early failure return for a
			// missing secret.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}

	}

}
