/*
 * Collects FileNet actions and indexes them by display name, tracking event actions in a separate
 * list and map as well. addAction fills both views and removeDeletedEventAction clears them, so
 * the lookups stay consistent with the lists. A failure can be recorded instead through setError.
 * The toString helpers render one action or all of them as readable text.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.events.Action;
import com.filenet.api.events.EventAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Actions {
	private boolean success = true;
	private String errorMessage;
	private List<Action> actions = new ArrayList<>();
	/**
	 * Keyed by display name, so a second action with the same name replaces the first in the map
	 * while both stay in the list.
	 */
	private Map<String,Action> actionsByDisplayName = new HashMap<>();	
	/**
	 * Subset of actions that are EventAction instances, so event-specific lookups need no type
	 * checks.
	 */
	private List<EventAction> eventActions = new ArrayList<>();
	private Map<String,EventAction> eventActionsByDisplayName = new HashMap<>();

	public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}
	
	public void addAction(Action action) {
		actions.add(action);
		actionsByDisplayName.put(action.get_DisplayName(), action);
		if (action instanceof EventAction) {
			eventActions.add((EventAction) action);
			eventActionsByDisplayName.put(action.get_DisplayName(), (EventAction) action);
		}
	}
	
	/**
	 * Removes the action from all four collections; it also works for a non-event action, because
	 * removing an absent entry from a list or map does nothing.
	 */
	public void removeDeletedEventAction(Action action) {
		eventActions.remove(action);
		eventActionsByDisplayName.remove(action.get_DisplayName());
		actions.remove(action);
		actionsByDisplayName.remove(action.get_DisplayName());
	}
	
	public boolean hasAction(String displayName) {
		return actionsByDisplayName.containsKey(displayName);
	}
	
	public boolean hasEventAction(String displayName) {
		return eventActionsByDisplayName.containsKey(displayName);
	}
	public Action getActionByName(String name) {
		return actionsByDisplayName.get(name);
	}
	public EventAction getEventActionByName(String name) {
		return eventActionsByDisplayName.get(name);
	}
	/**
	 * Performs the same map lookup as getEventActionByName.
	 */
	public EventAction getEventActionByDisplayName(String displayName) {
		return eventActionsByDisplayName.get(displayName);
	}
	
	public boolean isSucess () {
		return success;
	}
	
	public boolean isFailure () {
		return !success;
	}
	
	public String getErrorMessage () {
		return errorMessage;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Action action : actions)
			toString(sb,action, "",false);
		return sb.toString();
	}
	
	/**
	 * Single-action form with no indent and comma separators.
	 */
	public static String toString(Action action) {
		StringBuilder sb = new StringBuilder();
		Actions.toString(sb,action,"",false);
		return sb.toString();
	}
	
	public static String toString(Action action, String indent, boolean newLines) {
		StringBuilder sb = new StringBuilder();
		Actions.toString(sb,action,indent,newLines);
		return sb.toString();
	}
	
	/**
	 * Writes the fields in a fixed order. With newLines, each field goes on its own line prefixed
	 * by indent; otherwise fields are joined by ", " on one line. The output always ends with a
	 * newline, so toString() yields one line per action.
	 */
	private static void toString(StringBuilder sb, Action action, String indent, boolean newLines) {
		
		// common
		sb.append(indent).append("Name='"+action.get_DisplayName()+"' (ID '"+action.get_Id()+"')");
		if (newLines) sb.append("\n").append(indent); else sb.append(", ");
		
		// The enabled flag is shown only for event actions.
		if (action instanceof EventAction) {
			sb.append("Is enabled='"+((EventAction) action).get_IsEnabled()+"'");
			if (newLines) sb.append("\n").append(indent); else sb.append(", ");
		}
		// Null descriptive text prints as -not set-.
		sb.append("Descriptive text='"+(action.get_DescriptiveText()!=null?action.get_DescriptiveText():"-not set-")+"'");
		if (newLines) sb.append("\n").append(indent); else sb.append(", ");
		sb.append("Owner='"+action.get_Owner()+"'");
		if (newLines) sb.append("\n").append(indent); else sb.append(", ");
		sb.append("Creator='"+action.get_Creator()+"'");
		if (newLines) sb.append("\n").append(indent); else sb.append(", ");
		sb.append("Created='"+action.get_DateCreated()+"'");
		if (newLines) sb.append("\n").append(indent); else sb.append(", ");
		sb.append("Last modifier='"+action.get_LastModifier()+"'");
		if (newLines) sb.append("\n").append(indent); else sb.append(", ");
		sb.append("Last modified='"+action.get_DateLastModified()+"'");
		if (newLines) sb.append("\n").append(indent); else sb.append(", ");
		sb.append("Prog Id='"+action.get_ProgId()+"'");
		
		sb.append("\n");
		
	}


}
