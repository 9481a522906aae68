/*
 * Holds the settings of a content engine event action (display name, description, script text,
 * enabled flag) so they can be read from JSON or from an existing EventAction, merged with a
 * requested change, written back to JSON, or built into a new EventAction on an object store. The
 * shared fields and the held actionObj belong to AbstractActionDefinition; this class adds the
 * enabled flag. setIsEventActionEnabled is the one path that changes the flag after construction:
 * it sets the inherited isModified and copies the value onto actionObj when one is held.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.Action;
import com.filenet.api.events.EventAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;

import org.json.JSONObject;

public class EventActionDefinition extends AbstractActionDefinition {

	protected static final String ISEVENTACTIONENABLED = "isEventActionEnabled";
	protected Boolean isEventActionEnabled;
	
	public EventActionDefinition( Boolean isInstalledSpec, Boolean isEventActionEnabled, String displayName, String description, String scripText) {
		super(isInstalledSpec, isEventActionEnabled, displayName, description, scripText);
		this.isEventActionEnabled = isEventActionEnabled;
	}
	
	public EventActionDefinition( ACTION_ADD_DELETE_UPDATE action, Boolean isInstalledSpec, Boolean isEventActionEnabled, String displayName, String description, String scriptText, String scriptTextFileName) {
		super(action, isInstalledSpec, displayName, description, scriptText, scriptTextFileName);
		this.isEventActionEnabled = isEventActionEnabled;
	}

	public EventActionDefinition(EventAction eventAction) {
		super (eventAction);
		isEventActionEnabled = eventAction.get_IsEnabled();
	}
	
	/**
	 * Starts from the enabled flag of the existing server object and overrides it only when the
	 * requested definition has one, so a null flag in modifyDef keeps the server value and does
	 * not set isModified.
	 */
	public EventActionDefinition(EventActionDefinition modifyDef, EventAction eventAction) {
		super (modifyDef, eventAction);
		isEventActionEnabled = eventAction.get_IsEnabled();
		if ( modifyDef.isEventActionEnabled() != null ) {
			setIsEventActionEnabled(modifyDef.isEventActionEnabled());
		}
	}

	public Boolean isEventActionEnabled() {
		return isEventActionEnabled;
	}
	
	public void setIsEventActionEnabled( boolean isEnabled ) {
		// XOR is true only when old and new values differ, e.g. true ^ false is true, but true ^
		// true is false, so setting the current value leaves isModified untouched.
		boolean isModified = isEventActionEnabled ^ isEnabled;
		if ( isModified ) {
			this.isEventActionEnabled = isEnabled;
			// With no attached server object only the local field changes; with one, the change is
			// also staged on it.
			if ( actionObj != null ) ((EventAction)actionObj).set_IsEnabled(isEnabled);
			super.isModified = true;
		}
	}
	
	public static EventActionDefinition fromJSON(JSONObject json) {
		ACTION_ADD_DELETE_UPDATE action = json.has("action") ? ACTION_ADD_DELETE_UPDATE.parse(json.getString("action")) : null;
		// The JSON key "isEnabled" feeds isInstalledSpec, while the enabled flag of the action
		// itself comes from "isEventActionEnabled"; every missing key becomes null.
		Boolean isInstalledSpec = json.has("isEnabled")?json.getBoolean("isEnabled"):null;
		Boolean isEventActionEnabled = json.has(ISEVENTACTIONENABLED)?json.getBoolean(ISEVENTACTIONENABLED):null;
		String displayName = json.has("displayName") ? json.getString("displayName") : null;
		String description = json.has("description") ? json.getString("description") : null;
		String scriptText = json.has("scriptText")?json.getString("scriptText"):null;
		String filePath = json.has("scriptTextFile")?json.getString("scriptTextFile"):null;
		return new EventActionDefinition(action, isInstalledSpec, isEventActionEnabled, displayName, description, scriptText, filePath);
	}
	

	public JSONObject toJSON() {
		JSONObject jo = new JSONObject();
		// The inherited toJSON(JSONObject) writes the shared keys first; the enabled flag is added
		// only when set, so a null flag is left out of the JSON and reads back as null in
		// fromJSON.
		toJSON(jo);
		if ( isEventActionEnabled != null ) jo.put(ISEVENTACTIONENABLED, isEventActionEnabled); 
		return jo;
	}

	public EventAction getEventAction() {
		return (EventAction) this.actionObj;
	}

	@Override
	public Action getActionObj(ObjectStore objectStore) {
		// Builds a new, unsaved EventAction from the fields of this definition.
		EventAction action = Factory.EventAction.createInstance(objectStore, null);
		action.set_DisplayName(displayName);
		if ( description != null ) action.set_DescriptiveText(description);
		action.set_IsEnabled(isEventActionEnabled);
		// The program id and script are only set when script text is present; without script text
		// neither is set.
		if ( scriptText != null ) {
			action.set_ProgId("JavaScript");// id of script ...
			action.set_ScriptText(scriptText);
		}
		return action;
	}
	
}
