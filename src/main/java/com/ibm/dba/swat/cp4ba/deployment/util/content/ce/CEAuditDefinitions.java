/*
 * Models Content Engine audit definitions that are read from and written to JSON, grouped by
 * object type and object type name. Each CEAuditDefinition holds one audit event setting. The
 * outer class keeps the definitions in a map keyed by getUniqueKey, so all definitions for the
 * same type and name share one list. In the JSON form, each element of an array is a group
 * carrying objectType, objectTypeName and a definitions array; fromJSON pushes the group's type
 * and name into every definition it parses, and toJSON rebuilds the groups from the map. Two enums
 * turn text labels into audit types and FileNet object state recording levels.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.ObjectStateRecordingLevel;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CEAuditDefinitions {

	//Constants for audit JSON file
	public static final String OBJECTTYPE = "objectType";
	public static final String OBJECTTYPENAME = "objectTypeName";
	public static final String DEFINITIONS = "definitions";
	public static final String ISENABLED = "isEnabled";
	public static final String ACTION = "action";
	public static final String AUDITEVENTNAME = "auditEventName";
	public static final String EVENTTYPESTR = "eventType";
	public static final String RECORDINGLEVEL = "recordingLevel";
	public static final String AUDITTYPES = "auditTypes";
	public static final String FILTEREXPRESSION = "filterExpression";
	public static final String INCLUDESUBCLASSES = "includeSubclasses";

	//Constants for the possible values of an audit definition
	public static enum AUDITTYPE {
		/**
		 * Labels are matched without regard to case when parsing and are written back out by
		 * toJSON.
		 */
		SUCCESS("Success"),
		FAILURE("Failure");

		/**
		 * The constructor sets this to true for both constants.
		 */
		public final boolean value;
		public final String label;
		private AUDITTYPE(String label) {this.value = true; this.label = label;}
		public static AUDITTYPE parseSingleValue(String value) {
			if (SUCCESS.label.equalsIgnoreCase(value)) return SUCCESS;
			else if (FAILURE.label.equalsIgnoreCase(value)) return FAILURE;
			else throw new IllegalArgumentException(value+" is not a known CE audit type. Valid are ["+SUCCESS.label+", "+FAILURE.label+"]");
		}
		/**
		 * Splits a comma-separated string, trims each token and drops repeats while keeping
		 * first-seen order; for example, "success, Failure,SUCCESS" yields [SUCCESS, FAILURE]. A
		 * single unknown token aborts the whole parse with IllegalArgumentException.
		 */
		public static List<AUDITTYPE> parseList(String auditTypes){
			//split into AUDITTYPE tokens
			List<AUDITTYPE> result = new ArrayList<AUDITTYPE>();
			String[] auditTypesArr = auditTypes.split(",");
			for (int i=0, size=auditTypesArr.length; i<size; i++){
				String value = auditTypesArr[i].trim();
				AUDITTYPE auditType = parseSingleValue(value);
				if (!result.contains(auditType)) result.add(auditType);
			}
			return result;
		}
	}

	/**
	 * Each constant pairs a FileNet ObjectStateRecordingLevel with an integer and a text label;
	 * parse accepts only the labels, ignoring case, and throws IllegalArgumentException for
	 * anything else.
	 */
	public static enum OBJECTSTATERECORDINGLEVEL {
		NONE(ObjectStateRecordingLevel.NONE, 0, "none"),
		MODIFYOBJECT(ObjectStateRecordingLevel.MODIFIED_OBJECT, 1, "modify object"),
		ORIGINALANDMODIFYOBJECTS(ObjectStateRecordingLevel.ORIGINAL_AND_MODIFIED_OBJECTS, 2, "original and modify objects");

		public final ObjectStateRecordingLevel level;
		public final int levelInt;
		public final String label;
		private OBJECTSTATERECORDINGLEVEL(ObjectStateRecordingLevel level, int levelInt, String label) {this.level = level; this.levelInt=levelInt; this.label=label;}

		public static OBJECTSTATERECORDINGLEVEL parse(String value) {
			if (NONE.label.equalsIgnoreCase(value)) return NONE;
			else if (MODIFYOBJECT.label.equalsIgnoreCase(value)) return MODIFYOBJECT;
			else if (ORIGINALANDMODIFYOBJECTS.label.equalsIgnoreCase(value)) return ORIGINALANDMODIFYOBJECTS;
			else throw new IllegalArgumentException(value+" is not a known CE audit object state recording level type. Valid are ["+NONE.label+", "+MODIFYOBJECT.label+", "+ORIGINALANDMODIFYOBJECTS.label+"]");
		}
	}

	//Datastructure for the audit definitions
	public static class CEAuditDefinition {
		/**
		 * fromJSON sets this to ADD when the key is absent.
		 */
		public ACTION_ADD_DELETE_UPDATE action;
		/**
		 * Type and name are not read from the definition's own JSON but are supplied by the
		 * enclosing group, and together they form the grouping key.
		 */
		public CEOBJECTTYPE objectType;
		public String objectTypeName;
		public boolean isEnabled;
		public String auditEventName;
		public EVENTTYPE eventType;
		public OBJECTSTATERECORDINGLEVEL recordingLevel;
		/**
		 * Unlike parseList, fromJSON keeps repeated entries from the JSON array exactly as they
		 * appear.
		 */
		public List<AUDITTYPE> auditTypes;
		public String filterExpression;
		public boolean includeSubclasses;

		public CEAuditDefinition(ACTION_ADD_DELETE_UPDATE action, CEOBJECTTYPE objectType, String objectTypeName, boolean isEnabled, String auditEventName,
				EVENTTYPE eventType, OBJECTSTATERECORDINGLEVEL recordingLevel, List<AUDITTYPE> auditTypes, String filterExpression, boolean includeSubclasses) {
			this.action=action;
			this.objectType=objectType;
			this.objectTypeName=objectTypeName;
			this.isEnabled=isEnabled;
			this.auditEventName=auditEventName;
			this.eventType=eventType;
			this.recordingLevel=recordingLevel;
			this.auditTypes=auditTypes;
			this.filterExpression=filterExpression;
			this.includeSubclasses=includeSubclasses;
		}

		public static CEAuditDefinition fromJSON(CEOBJECTTYPE objectType, String objectTypeName, JSONObject json) {
			// Absent keys default to false for isEnabled and includeSubclasses, to ADD for action,
			// to an empty list for auditTypes and to null for the rest.
			boolean isEnabled = (json.has(ISENABLED)) ? json.getBoolean(ISENABLED) : false;
			ACTION_ADD_DELETE_UPDATE action = (json.has(ACTION)) ? ACTION_ADD_DELETE_UPDATE.parse(json.getString(ACTION)) : ACTION_ADD_DELETE_UPDATE.ADD;
			String auditEventName = (json.has(AUDITEVENTNAME)) ? json.getString(AUDITEVENTNAME) : null;
			EVENTTYPE eventType = (json.has(EVENTTYPESTR)) ? EVENTTYPE.parse(json.getString(EVENTTYPESTR)) : null;
			OBJECTSTATERECORDINGLEVEL recordingLevel = (json.has(RECORDINGLEVEL)) ? OBJECTSTATERECORDINGLEVEL.parse(json.getString(RECORDINGLEVEL)) : null;
			JSONArray auditTypesArr = (json.has(AUDITTYPES)) ? json.getJSONArray(AUDITTYPES) : null;
			List<AUDITTYPE> auditTypes = new ArrayList<AUDITTYPE>();
			// A missing auditTypes key gives len 0, so the list stays empty rather than null.
			for (int i=0,len=(auditTypesArr!=null) ? auditTypesArr.length() : 0; i<len; i++) auditTypes.add(AUDITTYPE.parseSingleValue(auditTypesArr.getString(i)));
			String filterExpression = (json.has(FILTEREXPRESSION)) ? json.getString(FILTEREXPRESSION) : null;
			boolean includeSubclasses = (json.has(INCLUDESUBCLASSES)) ? json.getBoolean(INCLUDESUBCLASSES) : false;
			return new CEAuditDefinition(action, objectType, objectTypeName, isEnabled, auditEventName, eventType, recordingLevel, auditTypes, filterExpression, includeSubclasses);
			}

		/**
		 * withObjectInfo is false when the definitions are nested inside a group, because the type
		 * and name then sit at group level.
		 */
		public JSONObject toJSON(boolean withObjectInfo) {
			JSONObject result = new JSONObject();
			if (withObjectInfo) {
				result.put(OBJECTTYPE, objectType.label);
				result.put(OBJECTTYPENAME, objectTypeName);
			}
			JSONArray auditTypesArr = new JSONArray();
			for (int i=0,size=auditTypes.size(); i<size; i++) auditTypesArr.put(auditTypes.get(i).label);
			result.put(ISENABLED, isEnabled);
			result.put(ACTION, action);
			// With org.json, putting a null value removes the key, so a missing auditEventName or
			// filterExpression is left out of the output rather than written as null.
			result.put(AUDITEVENTNAME, auditEventName);
			result.put(EVENTTYPESTR, eventType.label);
			// Written as its label, the text that OBJECTSTATERECORDINGLEVEL.parse accepts, so the
			// value survives a round trip through fromJSON.
			result.put(RECORDINGLEVEL, recordingLevel.label);
			result.put(AUDITTYPES, auditTypesArr);
			result.put(FILTEREXPRESSION, filterExpression);
			result.put(INCLUDESUBCLASSES, includeSubclasses);
			return result;
		}

		/**
		 * Joins the object type's string form and the name with a hyphen; two definitions with the
		 * same type and name share a key and so land in the same list.
		 */
		public String getUniqueKey() {return objectType+"-"+objectTypeName;}

		public String toString(){
			return "action '"+action+"', auditEventName '"+auditEventName+"' (enabled "+isEnabled+"), eventType '"+eventType+"', objectStateRecordingLevel '"+recordingLevel+"', auditTypes '"+auditTypes+"', filterExpression '"+(filterExpression!=null?filterExpression:"-not set-")+"', includeSubclasses '"+includeSubclasses+"'";
		}
	}

	/**
	 * Every list in the map holds at least one definition, because addAuditDefinition creates a
	 * list only in order to add to it; toJSON and toString depend on this when they read element
	 * 0. As a HashMap, it gives no fixed order for the groups.
	 */
	public Map<String, List<CEAuditDefinition>> auditDefsByName;
	public Boolean enableAuditHistory;

	public CEAuditDefinitions(Boolean enableAuditHistory) {this.auditDefsByName = new HashMap<String, List<CEAuditDefinition>>(); this.enableAuditHistory=enableAuditHistory;}

	/**
	 * Appends to the list for the definition's key and creates the list on first use. Duplicates
	 * are not checked, so the same event added twice appears twice.
	 */
	public void addAuditDefinition(CEAuditDefinition auditDefinition) {
		List<CEAuditDefinition> defs = auditDefsByName.get(auditDefinition.getUniqueKey());
		if (defs==null) {defs = new ArrayList<CEAuditDefinition>(); auditDefsByName.put(auditDefinition.getUniqueKey(), defs);}
		defs.add(auditDefinition);
	}

	/**
	 * Reads the array form. A null array gives an empty result, and separate groups with the same
	 * type and name merge into one list.
	 */
	public static CEAuditDefinitions fromJSON(boolean enableAuditHistory, JSONArray json) {
		CEAuditDefinitions result = new CEAuditDefinitions(enableAuditHistory);
		for (int i=0,len=(json!=null) ? json.length() : 0; i<len; i++) {
			JSONObject obj = json.getJSONObject(i);
			CEOBJECTTYPE objectType = (obj.has(OBJECTTYPE)) ? CEOBJECTTYPE.parse(obj.getString(OBJECTTYPE)) : null;
			String objectTypeName = (obj.has(OBJECTTYPENAME)) ? obj.getString(OBJECTTYPENAME) : null;
			JSONArray defs = (obj.has(DEFINITIONS)) ? obj.getJSONArray(DEFINITIONS) : null;
			for (int j=0,defsLen=(defs!=null) ? defs.length() : 0; j<defsLen; j++) {
				CEAuditDefinition auditDef = CEAuditDefinition.fromJSON(objectType, objectTypeName, defs.getJSONObject(j));
				result.addAuditDefinition(auditDef);
			}
		}
		return result;
	}

	/**
	 * Reads a single group object in place of an array, with the same defaults for a missing type,
	 * name or definitions array.
	 */
	public static CEAuditDefinitions fromJSON(boolean enableAuditHistory, JSONObject json) {
		CEAuditDefinitions result = new CEAuditDefinitions(enableAuditHistory);
		CEOBJECTTYPE objectType = (json.has(OBJECTTYPE)) ? CEOBJECTTYPE.parse(json.getString(OBJECTTYPE)) : null;
		String objectTypeName = (json.has(OBJECTTYPENAME)) ? json.getString(OBJECTTYPENAME) : null;
		JSONArray defs = (json.has(DEFINITIONS)) ? json.getJSONArray(DEFINITIONS) : null;
		for (int i=0,len=(defs!=null) ? defs.length() : 0; i<len; i++) {
			CEAuditDefinition auditDef = CEAuditDefinition.fromJSON(objectType, objectTypeName, defs.getJSONObject(i));
			result.addAuditDefinition(auditDef);
		}
		return result;
	}

	public JSONArray toJSON() {
		JSONArray result = new JSONArray();
		// Groups come out in HashMap iteration order, which need not match the order in which they
		// were added.
		for (Iterator<Map.Entry<String,List<CEAuditDefinition>>> iter = auditDefsByName.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String,List<CEAuditDefinition>> entry = iter.next();
			JSONArray defs = new JSONArray();
			List<CEAuditDefinition> entries = entry.getValue();
			for (CEAuditDefinition auditDef: entries) defs.put(auditDef.toJSON(false));
			JSONObject auditDefs = new JSONObject();
			// Type and name are taken from the first definition, since every definition in the
			// list shares them through the key.
			auditDefs.put(OBJECTTYPE, entries.get(0).objectType.label);
			auditDefs.put(OBJECTTYPENAME, entries.get(0).objectTypeName);
			auditDefs.put(DEFINITIONS, defs);
			result.put(auditDefs);
		}
		return result;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Iterator<Map.Entry<String,List<CEAuditDefinition>>> iter = auditDefsByName.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String,List<CEAuditDefinition>> entry = iter.next();
			CEAuditDefinition auditDef = entry.getValue().get(0);
			sb.append("Audit definitions for '").append(auditDef.objectType).append("' with name '").append(auditDef.objectTypeName).append("':\n");
			for (CEAuditDefinition def: entry.getValue()) sb.append("   ").append(def).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Runs a round trip. Three definitions for the same document class form a single group, which
	 * is printed, serialized to a JSON array and parsed back with the array overload of fromJSON.
	 */
	public static void main(String[] args) {
		boolean enableAuditHistory = true;
		CEAuditDefinition auditDef1 = new CEAuditDefinition(ACTION_ADD_DELETE_UPDATE.UPDATE, CEOBJECTTYPE.DOCUMENTCLASS, "ClientDocument", true, "Checked-in Event", EVENTTYPE.CHECKIN, OBJECTSTATERECORDINGLEVEL.ORIGINALANDMODIFYOBJECTS, Arrays.asList(AUDITTYPE.SUCCESS,AUDITTYPE.FAILURE), null, true);
		CEAuditDefinition auditDef2 = new CEAuditDefinition(ACTION_ADD_DELETE_UPDATE.UPDATE, CEOBJECTTYPE.DOCUMENTCLASS, "ClientDocument", true, "Change Class Event", EVENTTYPE.CHANGECLASS, OBJECTSTATERECORDINGLEVEL.ORIGINALANDMODIFYOBJECTS, Arrays.asList(AUDITTYPE.SUCCESS), null, true);
		CEAuditDefinition auditDef3 = new CEAuditDefinition(ACTION_ADD_DELETE_UPDATE.UPDATE, CEOBJECTTYPE.DOCUMENTCLASS, "ClientDocument", true, "Move Content Event", EVENTTYPE.MOVECONTENT, OBJECTSTATERECORDINGLEVEL.ORIGINALANDMODIFYOBJECTS, Arrays.asList(AUDITTYPE.SUCCESS), null, true);
		CEAuditDefinitions auditDefs = new CEAuditDefinitions(enableAuditHistory);
		auditDefs.addAuditDefinition(auditDef1); auditDefs.addAuditDefinition(auditDef2); auditDefs.addAuditDefinition(auditDef3);
		System.out.println(auditDefs);
		JSONArray serialized = auditDefs.toJSON();
		System.out.println(serialized.toString(0));
		CEAuditDefinitions deserialized = fromJSON(enableAuditHistory, serialized);
		System.out.println("\n"+deserialized);
	}
}
