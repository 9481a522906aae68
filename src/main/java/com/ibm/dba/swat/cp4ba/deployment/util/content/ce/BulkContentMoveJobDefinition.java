/*
 * Holds the settings of a bulk content move sweep job, which moves the content of a target class's
 * objects to a storage policy. The common sweep fields are kept by AbstractSweepJobDefinition. A
 * definition is built from JSON, where the class and policy are only symbolic names, from resolved
 * objects, or from an existing CmBulkMoveContentJob. Names are later replaced by objects through
 * setResolvedSymbolicNames, after which isCompleteForCreation can pass and getBulkMoveContentJob
 * can build a job. The setters compare against the current value, push a change into an attached
 * sweepJob and raise the shared isModified flag.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.sweep.CmBulkMoveContentJob;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_DISPLAY;

import org.json.JSONObject;

public class BulkContentMoveJobDefinition extends AbstractSweepJobDefinition {
	//JSON constants
	protected static final String STORAGEPOLICYNAME = "storagePolicyName";
	protected static final String ENDREPLICATIONAFTERMOVE = "endReplicationAfterMove";
	protected static final String UPDATESTORAGEPOLICY = "updateStoragePolicy";

	/**
	 * Filled by the resolved-object constructor, the two job-based constructors and
	 * setResolvedSymbolicNames; the symbolic-name constructor leaves it null.
	 */
	private StoragePolicy storagePolicy;
	/**
	 * Set only by the symbolic-name constructor and cleared by setResolvedSymbolicNames; toJSON
	 * writes it in preference to the resolved policy's name.
	 */
	private String storagePolicyName;
	/**
	 * Wrapper types let a key that is absent from the JSON input stay null, so it can be told
	 * apart from an explicit false.
	 */
	private Boolean endReplicationAfterMove;
	private Boolean updateStoragePolicy;

	public BulkContentMoveJobDefinition(
			Boolean isEnabled,
			Boolean isSweepJobEnabled,
			String displayName,
			String description,
			SWEEPMODE sweepMode,
			ClassDefinition targetClass,
			String filterExpression,
			StoragePolicy storagePolicy,
			Boolean includeSubclasses,
			Boolean endReplicationAfterMove,
			Boolean updateStoragePolicy,
			Boolean recordFailures)
	{
		super(isEnabled, isSweepJobEnabled, displayName, description, sweepMode, targetClass, filterExpression, includeSubclasses, recordFailures);
		this.storagePolicy=storagePolicy;
		this.endReplicationAfterMove=endReplicationAfterMove;
		this.updateStoragePolicy=updateStoragePolicy;
	}

	/**
	 * Used by fromJSON: the target class and storage policy are still names here, so this
	 * definition cannot be created as a job until both are resolved.
	 */
	public BulkContentMoveJobDefinition(
			ACTION_ADD_DELETE_UPDATE_DISPLAY action,
			Boolean isEnabled,
			Boolean isSweepJobEnabled,
			String displayName,
			String description,
			SWEEPMODE sweepMode,
			String targetClassSymbolicName,
			String filterExpression,
			String storagePolicyName,
			Boolean includeSubclasses,
			Boolean endReplicationAfterMove,
			Boolean updateStoragePolicy,
			Boolean recordFailures)
	{
		super(action, isEnabled, isSweepJobEnabled, displayName, description, sweepMode, targetClassSymbolicName, filterExpression, includeSubclasses, recordFailures);
		this.storagePolicyName=storagePolicyName;
		this.endReplicationAfterMove=endReplicationAfterMove;
		this.updateStoragePolicy=updateStoragePolicy;
	}

	/**
	 * Reads the policy and both flags from the stored job; storagePolicyName stays null, so toJSON
	 * falls back to the policy's own name.
	 */
	public BulkContentMoveJobDefinition(CmBulkMoveContentJob sweepJob) {
		super(sweepJob);
		this.storagePolicy = sweepJob.get_StoragePolicy();
		this.endReplicationAfterMove = sweepJob.get_EndReplicationAfterMove();
		this.updateStoragePolicy = sweepJob.get_UpdateStoragePolicy();
	}

	/**
	 * Merges a requested definition over an existing job. The job's values are loaded first so
	 * that each setter below compares against them, and only non-null requested values are
	 * applied. For example, if the job has endReplicationAfterMove false and the definition asks
	 * for true, the setter sees false ^ true, writes true to the job and sets isModified, while a
	 * null in the definition leaves the job's value as it is.
	 */
	public BulkContentMoveJobDefinition(BulkContentMoveJobDefinition definition, CmBulkMoveContentJob sweepJob) {
		super(definition, sweepJob);
		this.storagePolicy = sweepJob.get_StoragePolicy();
		this.endReplicationAfterMove = sweepJob.get_EndReplicationAfterMove();
		this.updateStoragePolicy = sweepJob.get_UpdateStoragePolicy();
		if (definition.getStoragePolicy()!=null) this.setStoragePolicy(definition.getStoragePolicy());
		if (definition.isEndReplicationAfterMove()!=null) this.setEndReplicationAfterMove(definition.isEndReplicationAfterMove());
		if (definition.isUpdateStoragePolicy()!=null) this.setUpdateStoragePolicy(definition.isUpdateStoragePolicy());
	}

	public StoragePolicy getStoragePolicy() {return storagePolicy;}
	public String getStoragePolicySymbolicName() {return storagePolicyName;}
	public void setStoragePolicy(StoragePolicy storagePolicy) {
		// Policies are compared by their ID strings, so a different object instance for the same
		// policy does not count as a change.
		boolean modified = !this.storagePolicy.get_Id().toString().equals(storagePolicy.get_Id().toString());
		if (modified) {
			this.storagePolicy = storagePolicy;
			if (sweepJob!=null) ((CmBulkMoveContentJob)sweepJob).set_StoragePolicy(storagePolicy);
			this.isModified=true;
		}
	}

	public Boolean isEndReplicationAfterMove() {return endReplicationAfterMove;}
	public void setEndReplicationAfterMove(boolean endReplicationAfterMove) {
		// The XOR is true only when the old and new flags differ: true ^ false marks a change,
		// while true ^ true leaves everything untouched.
		boolean modified = this.endReplicationAfterMove ^ endReplicationAfterMove;
		if (modified) {
			this.endReplicationAfterMove = endReplicationAfterMove;
			if (sweepJob!=null) ((CmBulkMoveContentJob)sweepJob).set_EndReplicationAfterMove(endReplicationAfterMove);
			this.isModified=true;
		}
	}

	public Boolean isUpdateStoragePolicy() {return updateStoragePolicy;}
	public void setUpdateStoragePolicy(boolean updateStoragePolicy) {
		// Same change test as for endReplicationAfterMove.
		boolean modified = this.updateStoragePolicy ^ updateStoragePolicy;
		if (modified) {
			this.updateStoragePolicy = updateStoragePolicy;
			if (sweepJob!=null) ((CmBulkMoveContentJob)sweepJob).set_UpdateStoragePolicy(updateStoragePolicy);
			this.isModified=true;
		}
	}

	/**
	 * Clearing the names makes toJSON emit the resolved policy's name and lets
	 * isCompleteForCreation see both objects.
	 */
	public void setResolvedSymbolicNames(ClassDefinition targetClass, StoragePolicy storagePolicy) {
		this.targetClass=targetClass; this.targetClassSymbolicName=null;
		this.storagePolicy=storagePolicy; this.storagePolicyName=null;
	}

	public static BulkContentMoveJobDefinition fromJSON(JSONObject json) {

		ACTION_ADD_DELETE_UPDATE_DISPLAY action = json.has("action") ? ACTION_ADD_DELETE_UPDATE_DISPLAY.parse(json.getString("action")) : null;
		Boolean isEnabled = json.has("isEnabled") ? Boolean.valueOf(json.getBoolean("isEnabled")) : null;
		Boolean isSweepJobEnabled = json.has("isSweepJobEnabled") ? Boolean.valueOf(json.getBoolean("isSweepJobEnabled")) : null;
		String displayName = json.has("displayName") ? json.getString("displayName") : null;
		String description = json.has("description") ? json.getString("description") : null;
		// Missing keys become null so that later merging can skip them; sweepMode is the exception
		// and defaults to PREVIEW.
		SWEEPMODE sweepMode = json.has("sweepMode") ? SWEEPMODE.parse(json.getString("sweepMode")) : SWEEPMODE.PREVIEW;
		String targetClassSymbolicName = json.has("targetClassSmybolicName") ? json.getString("targetClassSmybolicName") : null;
		String filterExpression = json.has("filterExpression") ? json.getString("filterExpression") : null;
		Boolean includeSubclasses = json.has("includeSubclasses") ? Boolean.valueOf(json.getBoolean("includeSubclasses")) : null;
		Boolean recordFailures = json.has("recordFailures") ? Boolean.valueOf(json.getBoolean("recordFailures")) : null;

		String storagePolicySymbolicName = json.has(STORAGEPOLICYNAME) ? json.getString(STORAGEPOLICYNAME) : null;
		Boolean endReplicationAfterMove = json.has(ENDREPLICATIONAFTERMOVE) ? Boolean.valueOf(json.getBoolean(ENDREPLICATIONAFTERMOVE)) : null;
		Boolean updateStoragePolicy = json.has(UPDATESTORAGEPOLICY) ? Boolean.valueOf(json.getBoolean(UPDATESTORAGEPOLICY)) : null;

		return new BulkContentMoveJobDefinition(action, isEnabled, isSweepJobEnabled, displayName, description, sweepMode, targetClassSymbolicName, filterExpression, storagePolicySymbolicName,
				includeSubclasses, endReplicationAfterMove, updateStoragePolicy, recordFailures);
	}

	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		// The superclass overload writes the common sweep keys into the same object before the
		// move-specific keys are added.
		toJSON(result);
		if (storagePolicyName!=null) result.put(STORAGEPOLICYNAME, storagePolicyName);
		else if (storagePolicy!=null) result.put(STORAGEPOLICYNAME, storagePolicy.get_Name());
		if (endReplicationAfterMove!=null) result.put(ENDREPLICATIONAFTERMOVE, endReplicationAfterMove);
		if (updateStoragePolicy!=null) result.put(UPDATESTORAGEPOLICY, updateStoragePolicy);
		return result;
	}

	public boolean isCompleteForCreation() { //to be used to check if all required properties to create the definition as sweep job in the object store are available
		// Symbolic names alone are not enough: both the class and the policy must already be
		// resolved to objects.
		if (targetClass!=null && storagePolicy!=null) return true; else return false;
	}

	public CmBulkMoveContentJob getBulkMoveContentJob(ObjectStore objectStore){
		// Builds a new job object from this definition's fields. Nothing is saved here, so the
		// caller has to persist the returned job.
		CmBulkMoveContentJob sweepJob = Factory.CmBulkMoveContentJob.createInstance(objectStore, null);
		sweepJob.set_DisplayName(this.displayName);
		// Description and filter expression are set only when present; the other properties are
		// passed exactly as they are.
		if (description!=null) sweepJob.set_DescriptiveText(this.description);
		sweepJob.set_SweepMode(sweepMode.sweepMode);
		sweepJob.set_IsEnabled(this.isSweepJobEnabled);
		sweepJob.set_SweepTarget(this.targetClass);
		if (filterExpression!=null) sweepJob.set_FilterExpression(this.filterExpression);
		sweepJob.set_StoragePolicy(this.storagePolicy);
		sweepJob.set_IncludeSubclassesRequested(this.includeSubclasses);
		sweepJob.set_EndReplicationAfterMove(this.endReplicationAfterMove);
		sweepJob.set_UpdateStoragePolicy(this.updateStoragePolicy);
		sweepJob.set_RecordFailures(this.recordFailures);
		return sweepJob;
	}
}
