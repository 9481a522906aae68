/*
 * Models a sweep job's settings as a mutable definition that can come from configuration values or
 * be read from a live FileNet CmSweepJob. When a live job is attached, most setters compare the
 * new value with the held one. Only on a real change do they write it both to this object and to
 * the job and raise isModified, so a caller can tell that a save is due. The merge constructor
 * starts from a live job's values and overlays the non-null settings of a configured definition.
 * toJSON writes the non-null fields under the key constants.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.sweep.CmSweepJob;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_DISPLAY;

import org.json.JSONObject;

public abstract class AbstractSweepJobDefinition {
	// json property keys
	protected static final String ACTION = "action";
	protected static final String ISENABLED = "isEnabled";
	protected static final String ISSWEEPJOBENABLED = "isSweepJobEnabled";
	protected static final String DISPLAYNAME = "displayName";
	protected static final String DECSRIPTION = "description";
	protected static final String SWEEPMODESTR = "sweepMode";
	protected static final String TARGETCLASSSYMBOLICNAME = "targetClassSmybolicName";
	protected static final String FILTEREXPRESSION = "filterExpression";
	protected static final String INCLUDESUBCLASSES = "includeSubclasses";
	protected static final String RECORDFAILURES = "recordFailures";

	
	/**
	 * Requested operation; only the configuration constructor sets it, so definitions built from a
	 * live job leave it null and toJSON omits it.
	 */
	protected ACTION_ADD_DELETE_UPDATE_DISPLAY action;
	/**
	 * Raised only by a setter whose value actually differs; the merge constructor's setter calls
	 * can raise it, while the other constructors leave it false.
	 */
	protected boolean isModified = false;
	/**
	 * Live job that the setters mirror changes into; null after the two configuration
	 * constructors, in which case setters update only this object.
	 */
	protected CmSweepJob sweepJob;
	
	/**
	 * Whether this definition is to be processed at all, as distinct from isSweepJobEnabled, which
	 * mirrors the job's own enabled flag; both job-reading constructors force it to true.
	 */
	protected Boolean isEnabled;                	// do it?
	protected Boolean isSweepJobEnabled;
	protected String displayName;
	protected String description;
	protected SWEEPMODE sweepMode;
	/**
	 * Filled from a live job or the first constructor, while targetClassSymbolicName is filled by
	 * the second constructor; toJSON prefers the symbolic name when both exist.
	 */
	protected ClassDefinition targetClass;
	protected String targetClassSymbolicName;
	protected String filterExpression;
	protected Boolean includeSubclasses;
	protected Boolean recordFailures;


	/**
	 * Builds a definition around an already resolved target class, with no action and no live job.
	 */
	public AbstractSweepJobDefinition(Boolean isEnabled, Boolean isSweepJobEnabled, String displayName,
			String description, SWEEPMODE sweepMode, ClassDefinition targetClass,
			String filterExpression, Boolean includeSubclasses, Boolean recordFailures) {
		this.isEnabled = isEnabled;
		this.isSweepJobEnabled = isSweepJobEnabled;
		this.displayName = displayName;
		this.description = description;
		this.sweepMode = sweepMode;
		this.targetClass = targetClass;
		this.filterExpression = filterExpression;
		this.includeSubclasses = includeSubclasses;
		this.recordFailures = recordFailures;
	}

	/**
	 * Builds a definition from configuration, naming the target class only by symbolic name and
	 * carrying the requested action.
	 */
	public AbstractSweepJobDefinition(ACTION_ADD_DELETE_UPDATE_DISPLAY action, Boolean isEnabled,
			Boolean isSweepJobEnabled, String displayName, String description, SWEEPMODE sweepMode,
			String targetClassSymbolicName, String filterExpression, Boolean includeSubclasses, Boolean recordFailures) {
		this.action = action;
		this.isEnabled = isEnabled;
		this.isSweepJobEnabled = isSweepJobEnabled;
		this.displayName = displayName;
		this.description = description;
		this.sweepMode = sweepMode;
		this.targetClassSymbolicName = targetClassSymbolicName;
		this.filterExpression = filterExpression;
		this.includeSubclasses = includeSubclasses;
		this.recordFailures = recordFailures;
	}


	/**
	 * Reads every setting from the given live job and keeps a reference to it, so later setter
	 * changes are pushed into that job.
	 */
	public AbstractSweepJobDefinition(CmSweepJob sweapJob) {
		this.sweepJob = sweapJob;
		this.isEnabled = true;
		this.isSweepJobEnabled = sweapJob.get_IsEnabled();
		this.displayName = sweapJob.get_DisplayName();
		this.description = sweapJob.get_DescriptiveText();
		this.sweepMode = SWEEPMODE.parse(sweapJob.get_SweepMode());
		this.targetClass = sweapJob.get_SweepTarget();
		this.filterExpression = sweapJob.get_FilterExpression();
		this.includeSubclasses = sweapJob.get_IncludeSubclassesRequested();
		this.recordFailures = sweapJob.get_RecordFailures();

	}

	/**
	 * Merges a configured definition onto a live job: fields are first read from the job exactly
	 * as in the single-argument constructor, then overlaid through the setters.
	 */
	public AbstractSweepJobDefinition(AbstractSweepJobDefinition definition, CmSweepJob sweapJob) {
		this.sweepJob = sweapJob;
		this.isEnabled = true;
		this.isSweepJobEnabled = sweapJob.get_IsEnabled();
		this.displayName = sweapJob.get_DisplayName();
		this.description = sweapJob.get_DescriptiveText();
		this.sweepMode = SWEEPMODE.parse(sweapJob.get_SweepMode());
		this.targetClass = sweapJob.get_SweepTarget();
		this.filterExpression = sweapJob.get_FilterExpression();
		this.includeSubclasses = sweapJob.get_IncludeSubclassesRequested();
		this.recordFailures = sweapJob.get_RecordFailures();
		
		// The overlay runs after sweepJob is assigned, so each differing value is also written
		// into the job and marks the definition modified. A null configured value keeps the job's
		// value. Display name, sweep mode, target class and filter expression are not overlaid.
		this.setEnabled(definition.isEnabled());
		if (definition.isSweepJobEnabled() != null)
			this.setIsSweepJobEnabled(definition.isSweepJobEnabled());
		
		if (definition.getDescription() != null)
			this.setDescription(definition.getDescription());
		if (definition.isIncludeSubclasses() != null)
			this.setIncludeSubclasses(definition.isIncludeSubclasses());
		if (definition.isRecordFailures() != null)
			this.setRecordFailures(definition.isRecordFailures());
	}
	
	protected CmSweepJob getSweepJob() {
		return sweepJob;
	}

	public ACTION_ADD_DELETE_UPDATE_DISPLAY getAction() {
		return action;
	}

	public boolean isModified() {
		return isModified;
	}

	protected void setModified(boolean isModified) {
		this.isModified = isModified;
	}


	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Unlike the other setters, this one does not check for a change and does not touch the job or
	 * isModified.
	 */
	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}

	public Boolean isSweepJobEnabled() {
		return isSweepJobEnabled;
	}

	public void setIsSweepJobEnabled(boolean sweepJobEnabled) {
		// XOR is true only when the old and new flags differ. For example, stored true and
		// requested false gives true, while writing the same value leaves isModified and the job
		// untouched.
		boolean modified = isSweepJobEnabled ^ sweepJobEnabled;
		if (modified) {
			this.isSweepJobEnabled = sweepJobEnabled;
			if (sweepJob!=null)
				sweepJob.set_IsEnabled(sweepJobEnabled);
			isModified = true;
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// Treats two nulls as equal and otherwise compares with equals. For example, stored "a"
		// and new null counts as a change, but stored null and new null does not.
		boolean modified = (description != null && this.description == null) || (this.description != null && description == null) ||
				(this.description != null && !this.description.equals(description));
		
		if (modified) {
			this.description = description;
			if (sweepJob!=null)
				sweepJob.set_DescriptiveText(description);
			isModified = true;
		}
	}
	
	public SWEEPMODE getSweepMode() {
		return sweepMode;
	}

	public ClassDefinition getTargetClass() {
		return targetClass;
	}

	public String getTargetClassSymbolicName() {
		return targetClassSymbolicName;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		// Uses the same null-aware comparison as setDescription, so clearing an expression to null
		// is recorded as a change and pushed to the job.
		boolean modified = (filterExpression != null && this.filterExpression == null) || (this.filterExpression != null && filterExpression == null) ||
				(this.filterExpression != null && !this.filterExpression.equals(filterExpression));
		if (modified) {
			this.filterExpression = filterExpression;
			
			if (sweepJob!=null)
				sweepJob.set_FilterExpression(filterExpression);
			isModified = true;
		}
	}

	public Boolean isIncludeSubclasses() {
		return includeSubclasses;
	}

	public void setIncludeSubclasses(boolean includeSubclasses) {
		// Counts as a change only when the flag differs, as in setIsSweepJobEnabled.
		boolean modified = this.includeSubclasses ^ includeSubclasses;
		if (modified) {
			this.includeSubclasses = includeSubclasses;
			if (sweepJob!=null)
				sweepJob.set_IncludeSubclassesRequested(includeSubclasses);
			isModified = true;
		}
	}

	public Boolean isRecordFailures() {
		return recordFailures;
	}

	public void setRecordFailures(boolean recordFailures) {
		boolean modified = this.recordFailures ^ recordFailures;
		if (modified) {
			this.recordFailures = recordFailures;
			if (sweepJob!=null)
				sweepJob.set_RecordFailures(recordFailures);
			isModified = true;
		}
	}
	
	/**
	 * Adds this definition's non-null settings to the caller's json object, writing the enums by
	 * their label.
	 */
	protected void toJSON(JSONObject json) {
		if (isEnabled!=null)
			json.put(ISENABLED, isEnabled);
		if (action!=null)
			json.put(ACTION, action.label);
		if (isSweepJobEnabled!=null)
			json.put(ISSWEEPJOBENABLED, isSweepJobEnabled);
		if (displayName!=null)
			json.put(DISPLAYNAME, displayName);
		if (description!=null)
			json.put(DECSRIPTION, description);
		if (sweepMode!=null)
			json.put(SWEEPMODESTR, sweepMode.label);
		// Falls back to the live ClassDefinition's symbolic name when no name was configured, so
		// both construction styles emit the same key.
		if (targetClassSymbolicName!=null)
			json.put(TARGETCLASSSYMBOLICNAME, targetClassSymbolicName);
		else if (targetClass!=null)
			json.put(TARGETCLASSSYMBOLICNAME, targetClass.get_SymbolicName());
		if (filterExpression!=null)
			json.put(FILTEREXPRESSION, filterExpression);
		if (includeSubclasses!=null)
			json.put(INCLUDESUBCLASSES, includeSubclasses);
		if (recordFailures!=null)
			json.put(RECORDFAILURES, recordFailures);
	}
}
