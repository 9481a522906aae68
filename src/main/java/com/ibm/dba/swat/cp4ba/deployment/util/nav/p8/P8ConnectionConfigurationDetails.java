/*
 * Wraps the JSON of one P8 repository connection configuration. setJSON keeps the whole object and
 * its repositoryConfig child, and splits the redaction role and redaction policy permission arrays
 * into editor and admin lists, each with a map keyed by short name. Getters read repositoryConfig
 * keys and fall back to a default when a key is absent. Setters write only when the value differs,
 * which raises haveGeneralPropertiesModified and, when a feature is switched on, a flag for that
 * feature that callers clear through the reset methods. Redaction editor add and remove calls
 * change the JSON arrays and the in-memory lists and maps together, and getJSONForUpdate runs the
 * inherited transformToOutput with the static per-level tables, then moves the MOVE keys into
 * repositoryConfig. setJSON must be called first, because every other accessor reads the fields it
 * fills.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractTransformer;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionAssignee;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.ConnectionDetails;
import com.ibm.dba.swat.cp4ba.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class P8ConnectionConfigurationDetails extends ConnectionDetails{
	/**
	 * Maps each nesting level to the action that transformToOutput applies to each JSON key, and
	 * getJSONForUpdate starts at level 0. The level-1 entries name keys that the setters here
	 * write into repositoryConfig, such as burnPDFToPDF, redactionAllowMergeSplit and
	 * auditHistoryEnabled.
	 */
	private static final Map<Integer,Map<String, AbstractTransformer.Container>> TRANSFORMACTIONS = new HashMap<Integer,Map<String, AbstractTransformer.Container>>();
	/**
	 * Holds per-level lists of containers that are handed to transformToOutput alongside
	 * TRANSFORMACTIONS. The static block registers only an empty list, for level 1.
	 */
	private static final Map<Integer,List<AbstractTransformer.Container>> TRANSFORMACTIONS_ADD = new HashMap<Integer,List<AbstractTransformer.Container>>();
	/**
	 * Lists the keys that getJSONForUpdate lifts out of the transformed top object into its
	 * repositoryConfig. Six of them are the permission arrays that level 0 maps to
	 * COLLATEJSON_TO_STRING, so they are moved after that action has run on them.
	 */
	private static final List<String> MOVE = Arrays.asList("teamspacUpdateStatus", "syncUpdateStatus", "teamspaceTemplatePermissions", "teamspacePermissions",
			"redactionPermissions", "redactionPolicyPermissions", "entryTemplatePermissions", "searchPermissions", "showInAllSearchesEnabled");

	static {
		Map<String, AbstractTransformer.Container> level0Map = new HashMap<String, AbstractTransformer.Container>(); 
		Map<String, AbstractTransformer.Container> level1Map = new HashMap<String, AbstractTransformer.Container>();
		// The maps are registered before they are filled, which works because the puts below go
		// into the same map objects that the table stores.
		TRANSFORMACTIONS.put(0, level0Map);
		TRANSFORMACTIONS.put(1, level1Map);

		List<AbstractTransformer.Container> level1AddList = new ArrayList<AbstractTransformer.Container>();
		TRANSFORMACTIONS_ADD.put(1, level1AddList);

		// Apart from the six permission arrays, every level-0 key listed here is given REMOVE.
		level0Map.put("editServiceCustomURLEnabled", REMOVE);
		level0Map.put("folderProperties", REMOVE);
		level0Map.put("onlyFolderProperties", REMOVE);
		level0Map.put("folderSystemProperties", REMOVE);
		level0Map.put("documentProperties", REMOVE);
		level0Map.put("onlyDocumentProperties", REMOVE);
		level0Map.put("documentMappingProperties", REMOVE);
		level0Map.put("documentSystemProperties", REMOVE);
		level0Map.put("teamspaceTemplatePermissions", COLLATEJSON_TO_STRING);
		level0Map.put("teamspacePermissions", COLLATEJSON_TO_STRING);
		level0Map.put("redactionPermissions", COLLATEJSON_TO_STRING);
		level0Map.put("redactionPolicyPermissions", COLLATEJSON_TO_STRING);
		level0Map.put("entryTemplatePermissions", COLLATEJSON_TO_STRING);
		level0Map.put("searchPermissions", COLLATEJSON_TO_STRING);
		level0Map.put("officeOnlineEnabled", REMOVE);
		level0Map.put("syncEnabled", REMOVE);
		level0Map.put("officeOnlineSupported", REMOVE);
		level0Map.put("editServiceCustomCertPwd", REMOVE);
		level0Map.put("editServiceAddonInstalled", REMOVE);
		level0Map.put("editServiceCategories", REMOVE);
		level0Map.put("officeOnlineServiceURL", REMOVE);
		level0Map.put("p8ConnectionPoints", REMOVE);
		level0Map.put("editServiceCustomURL", REMOVE);
		level0Map.put("taskManagerServiceEnabled", REMOVE);
		level0Map.put("abstractPersistableSupported", REMOVE);
		level0Map.put("appServerType", REMOVE);
		level0Map.put("propertyMapping", REMOVE);
		level0Map.put("sessioninactivelimit", REMOVE);
		level0Map.put("taskManagerServiceURL", REMOVE);
		level0Map.put("taskManagerLogDirectory", REMOVE);
		level0Map.put("taskManagerHeartBeatMonitor", REMOVE);

		// Most level-1 keys take TO_STRING. Some of these keys are stored by the setters as
		// booleans (redactionAllowMergeSplit, auditHistoryEnabled) and others as strings
		// (burnPDFToPDF, redactionEnabled).
		level1Map.put("teamspaceDisplayRecent", TO_STRING);
		level1Map.put("boxCopyEnabled", TO_STRING);
		level1Map.put("statusWorkItemDeadline", TO_STRING);
		level1Map.put("statusDocCheckedOut", TO_STRING);
		level1Map.put("boxShareEnabled", TO_STRING);
		level1Map.put("propertiesMapping", REMOVE);
		level1Map.put("p8DownloadRecordIgnoreUsersObjs", NULLSTRING_TO_EMPTYARRAY);
		level1Map.put("statusDocCompoundDocument", TO_STRING);
		level1Map.put("conGlobalAdminUserIds", TRANSFORM_P8REPO_ADMINUSERIDS);
		level1Map.put("conGlobalAdminGroupIds", TRANSFORM_P8REPO_ADMINGROUPIDS);
		level1Map.put("showInAllSearchesEnabled", REMOVE);
		level1Map.put("simpleSearchMaxResults", TO_STRING);
		level1Map.put("appServerType", REMOVE);
		level1Map.put("isWarn", TO_STRING);
		level1Map.put("statusDocUploading", TO_STRING);
		level1Map.put("redactionAllowMergeSplit", TO_STRING);
		level1Map.put("statusWorkItemLocked", TO_STRING);
		level1Map.put("domainId", REMOVE);
		level1Map.put("auditHistoryEnabled", TO_STRING);
		level1Map.put("teamspaceDeleteTaskEnabled", TO_STRING);
		level1Map.put("statusDocMinorVersions", TO_STRING);
		level1Map.put("redactionEnabled", TO_STRING);
		level1Map.put("culturalCollation", TO_STRING);
		level1Map.put("timeoutInSeconds", TO_STRING);
		level1Map.put("officeOnlineEnabled", TO_STRING);
		level1Map.put("teamspaceOwnersModifyRoles", TO_STRING);
		level1Map.put("conActivityStreamIgnoreGroupObjs",NULLSTRING_TO_EMPTYARRAY);
		level1Map.put("approvalWorkflowEnabled", TO_STRING);
		level1Map.put("statusDocFavorite", TO_STRING);
		level1Map.put("statusDocDeclaredRecord", TO_STRING);
		level1Map.put("conAnonymousUserId", EMPTYSTRING_TO_NULL);
		level1Map.put("conActivityStreamIgnoreUserObjs",NULLSTRING_TO_EMPTYARRAY);
		level1Map.put("burnPDFToPDF", TO_STRING);
		// auditHistoryEnabled is put a second time with the same action, so the map still holds
		// TO_STRING for it.
		level1Map.put("auditHistoryEnabled", TO_STRING);
	}

	/**
	 * Every setter that really changes a repositoryConfig value raises this flag. The redaction
	 * editor add and remove methods do not touch it, and only resetHaveGeneralPropertiesModified
	 * clears it.
	 */
	private boolean haveGeneralPropertiesModified;

	
	/**
	 * Holds the whole configuration as it was passed to setJSON. getJSONForUpdate serializes this
	 * object, so edits made to its permission arrays by the add and remove methods reach the
	 * output.
	 */
	private JSONObject p8ConConfigDetails;
	/**
	 * getJSONForUpdate obtains this nested object through getJSONObject, which returns the object
	 * itself rather than a copy. Writes made here by the setters therefore become part of
	 * p8ConConfigDetails.
	 */
	private JSONObject p8ConRepositoryConfig;
	/**
	 * Snapshot of one member of a redaction role, with final fields. It keeps no link to the JSON
	 * member it came from, so removing it from the JSON means matching that member again by
	 * shortName.
	 */
	public static class RedactionPermission {
		public final boolean isAdmin;
		public final boolean readOnly;
		public final String name;
		public final String displayName;
		public final String shortName;
		public final boolean isGroup;
		public final String id;

		/**
		 * Builds an entry from a usersGroups member. A missing readonly or isGroup defaults to
		 * false and a missing string defaults to null. getString and getBoolean throw
		 * JSONException when a key is present but holds an unsuitable value.
		 */
		public RedactionPermission(boolean isAdmin, JSONObject json) {
			this.isAdmin = isAdmin;
			this.readOnly = json.has("readonly") ? json.getBoolean("readonly") : false;
			this.name = json.has("name") ? json.getString("name") : null;
			this.displayName = json.has("displayName") ? json.getString("displayName") : null;
			this.id = json.has("id") ? json.getString("id") : null;
			this.shortName = json.has("shortName") ? json.getString("shortName") : null;
			this.isGroup = json.has("isGroup") ? json.getBoolean("isGroup") : false;
		}

		/**
		 * Builds an entry for a newly added assignee. readOnly is always false, and isGroup is
		 * true only when the principal type is GROUP. name comes from getName here, while
		 * addRedactionEditor writes getDistinguishedName into the JSON name field.
		 */
		public RedactionPermission(boolean isAdmin, RoleBasedRedactionAssignee assignee) {
			this.isAdmin = isAdmin;
			this.readOnly = false;
			this.name = assignee.getName();
			this.displayName = assignee.getDisplayName();
			this.id = assignee.getId();
			this.shortName = assignee.getShortName();
			this.isGroup = assignee.getPrincipleType()==PRINCIPLETYPE.GROUP;
		}
		
		@Override
		public String toString() {
			// For example, an admin group with displayName Sales, name sales and readOnly set
			// gives "Permission (admin): Sales (sales, group, readOnly)".
			return "Permission ("+(this.isAdmin?"admin":"editor")+"): "+this.displayName+" ("+this.name+", "+(this.isGroup?"group":"user")+(this.readOnly?", readOnly":"")+")";
		}
	}
	/**
	 * Enabling redaction raises this flag, and so does any role or policy editor add or remove
	 * that actually changes something. Disabling redaction leaves it as it is.
	 */
	private boolean hasRedactionBeenEnabledOrPermissionsChanged = false;
	/**
	 * Each permission kind has a list that holds every loaded entry in order and a map from short
	 * name to entry, and the add and remove methods update both. The role lists are filled from
	 * redactionPermissions and the policy lists from redactionPolicyPermissions.
	 */
	private List<RedactionPermission> redactionPolicyEditors = new ArrayList<RedactionPermission>();
	private Map<String,RedactionPermission> redactionPolicyEditorsByName = new HashMap<>();
	private List<RedactionPermission> redactionPolicyAdmins = new ArrayList<RedactionPermission>();
	private Map<String,RedactionPermission> redactionPolicyAdminsByName = new HashMap<String,RedactionPermission>();
	private List<RedactionPermission> redactionRoleEditors = new ArrayList<RedactionPermission>();
	private Map<String,RedactionPermission> redactionRoleEditorsByName = new HashMap<>();
	private List<RedactionPermission> redactionRoleAdmins = new ArrayList<RedactionPermission>();
	private Map<String,RedactionPermission> redactionRoleAdminsByName = new HashMap<String,RedactionPermission>();
	
	/**
	 * Each of the first three flags is raised only when its feature is switched on; switching a
	 * feature off leaves its flag unchanged. Each flag has a reset method that callers use once
	 * they have acted on it.
	 */
	private boolean haveEditServicesBeenEnabledOrChanged = false;
	private boolean hasEntryTemplateMgtBeenEnabledOrPermissionsChanged = false;
	private boolean hasTeamspaceMgtBeenEnabledOrPermissionsChanged = false;
	private boolean haveSearchPermissionsChanged = false;
	
	public P8ConnectionConfigurationDetails(){}
	/**
	 * Reports failure through the inherited setError. No configuration JSON is loaded, so the
	 * repositoryConfig accessors have nothing to read.
	 */
	public P8ConnectionConfigurationDetails(String errorMessage) {
		setError(errorMessage);
	}
	
	@Override
	public void setJSON(JSONObject json) {
		// A response that carries errors is kept only as indented text in errorMessage, and the
		// configuration fields stay unset.
		if(json.has("errors")) {
			this.success = false;
			this.errorMessage = json.toString(1);
		}else {
			this.p8ConConfigDetails = json;
			// getJSONObject throws JSONException when repositoryConfig is absent, so a response
			// without errors must include it.
			this.p8ConRepositoryConfig = json.getJSONObject("repositoryConfig");
			{
				JSONArray redactionRolePermissionsArr = json.has("redactionPermissions") ? json.getJSONArray("redactionPermissions") : null;
				initRedactionPermissions(redactionRolePermissionsArr, this.redactionRoleEditors, this.redactionRoleEditorsByName, this.redactionRoleAdmins, this.redactionRoleAdminsByName);
			}
			
			{
				JSONArray redactionPolicyPermissionsArr = json.has("redactionPolicyPermissions") ? json.getJSONArray("redactionPolicyPermissions") : null;
				initRedactionPermissions(redactionPolicyPermissionsArr, this.redactionPolicyEditors, this.redactionPolicyEditorsByName, this.redactionPolicyAdmins, this.redactionPolicyAdminsByName);
			}
		}
		// Runs for error responses and successful ones alike, so the superclass always receives
		// the same object.
		super.setJSON(json);
	}
	
	/**
	 * Splits each role entry by its id, ignoring case. "owners" goes to the admin collections,
	 * while both "editors" and "creators" go to the editor collections. A missing "usersGroups"
	 * counts as zero members. The maps are keyed by short name, as the callers look entries up. If a
	 * short name occurs twice, the list keeps both entries but the map keeps only the last one.
	 */
	private void initRedactionPermissions(JSONArray redactionPermissionsArr, List<RedactionPermission> redactionEditors, Map<String, RedactionPermission> redactionEditorsByName,
			List<RedactionPermission> redactionAdmins, Map<String, RedactionPermission> redactionAdminsByName) {
		int len = redactionPermissionsArr != null ? redactionPermissionsArr.length() : 0;
		for(int i=0;i<len;i++) {
			JSONObject policyObj = redactionPermissionsArr.getJSONObject(i);
			String id = policyObj.has("id") ? policyObj.getString("id") : null;
			JSONArray usersGroups = policyObj.has("usersGroups") ? policyObj.getJSONArray("usersGroups") : null;
			int ugLen = usersGroups != null ? usersGroups.length() : 0;
			
			boolean isAdmin = false;
			List<RedactionPermission> redactionEntries = null;
			Map<String, RedactionPermission> redactionEntriesByName = null;
			
			if("owners".equalsIgnoreCase(id)) {
				redactionEntries = redactionAdmins;
				redactionEntriesByName = redactionAdminsByName;
				isAdmin = true;
			}else if("editors".equalsIgnoreCase(id)) {
				redactionEntries = redactionEditors;
				redactionEntriesByName = redactionEditorsByName;
				isAdmin = false;
			}else if("creators".equalsIgnoreCase(id)) {
				redactionEntries = redactionEditors;
				redactionEntriesByName = redactionEditorsByName;
				isAdmin = false;
			}
			// entries of unknown roles are skipped
			if(redactionEntries != null) {
				for(int counter=0; counter < ugLen ; counter++) {
					// For example, a role with id "Creators" and two members adds two non-admin
					// entries to the editor list. A member without shortName is stored in the map
					// under a null key.
					RedactionPermission permission = new RedactionPermission(isAdmin, usersGroups.getJSONObject(counter));
					redactionEntries.add(permission);
					redactionEntriesByName.put(permission.shortName, permission);
				}
			}
		}
	}
	
	/**
	 * Builds a fresh list on each call from the top-level p8ConnectionPoints array, and an absent
	 * array gives an empty list.
	 */
	public List<String> getConnectionPoints(){
		List<String> result = new ArrayList<String>();
		JSONArray arr = p8ConConfigDetails.has("p8ConnectionPoints") ? p8ConConfigDetails.getJSONArray("p8ConnectionPoints") : null ;
		int len = arr != null ? arr.length() : 0;
		for(int i=0;i<len;i++) {
			result.add(arr.getString(i));
		}
		return result;
	}

	/**
	 * Rebuilds the whole list on every call before searching it.
	 */
	public boolean hasConnectionPoint(String value) {
		List<String> connectionPoints = this.getConnectionPoints();
		return connectionPoints.contains(value);
	}
	@Override
	public String getConnectionPoint() {
		// An absent connectionPoint reads as an empty string, which setConnectionPoint then treats
		// as different from any known point.
		return this.p8ConRepositoryConfig.has("connectionPoint") ? this.p8ConRepositoryConfig.getString("connectionPoint") : "";
	}
	/**
	 * Only names listed in p8ConnectionPoints are accepted. For example, with points [a, b] and
	 * current value a, passing b writes it and raises the flag, passing a changes nothing, and
	 * passing c throws IllegalArgumentException.
	 */
	public void setConnectionPoint(String value) {
		if(!hasConnectionPoint(value)) {
			throw new IllegalArgumentException("Connection point '"+value+"' is not known");
		}
		if(!getConnectionPoint().equals(value)) {
			this.p8ConRepositoryConfig.put("connectionPoint", value);
			this.haveGeneralPropertiesModified = true;
		}
	}
	/**
	 * The is/set pairs below share one pattern: the getter returns false for a missing key, and
	 * the setter writes only when the new value differs from that reading.
	 */
	public boolean isDisplayWorkflowDefinitionClass() {
		return this.p8ConRepositoryConfig.has("includeWorkflowDefinition") ? this.p8ConRepositoryConfig.getBoolean("includeWorkflowDefinition") : false;
	}
	public void setDisplayWorkflowDefinitionClass(boolean value) {
		if(value != isDisplayWorkflowDefinitionClass()) {
			this.p8ConRepositoryConfig.put("includeWorkflowDefinition", value);
			this.haveGeneralPropertiesModified = true;
		}
	}

	public boolean isShowDocumentHistory() {
		return this.p8ConRepositoryConfig.has("auditHistoryEnabled") ? this.p8ConRepositoryConfig.getBoolean("auditHistoryEnabled") : false;
	}
	/**
	 * For example, with auditHistoryEnabled absent, setShowDocumentHistory(false) matches the
	 * default and writes nothing, while true writes the key and raises the flag.
	 */
	public void setShowDocumentHistory(boolean value) {
		if(value != isShowDocumentHistory()) {
			this.p8ConRepositoryConfig.put("auditHistoryEnabled", value);
			this.haveGeneralPropertiesModified = true;
		}
	}
	
	public boolean isDisplayFormTemplateClass() {
		return this.p8ConRepositoryConfig.has("includeFormTemplate") ? this.p8ConRepositoryConfig.getBoolean("includeFormTemplate") : false;
	}
	public void setDisplayFormTemplateClass(boolean value) {
		if(value != isDisplayFormTemplateClass()) {
			this.p8ConRepositoryConfig.put("includeFormTemplate", value);
			this.haveGeneralPropertiesModified = true;
		}
	}
	public boolean haveEditServicesBeenEnabledOrChanged() {
		return haveEditServicesBeenEnabledOrChanged;
	}
	public void resetHaveEditServicesBeenEnabledOrChanged() {
		this.haveEditServicesBeenEnabledOrChanged = false;
	}
	public boolean isEditServiceEnabled() {
		// The value is read with getString and compared with "true", so the key must hold a
		// string, which is why setEnableEditService writes String.valueOf(value).
		return this.p8ConRepositoryConfig.has("editServiceEnabled") ? "true".equals(this.p8ConRepositoryConfig.getString("editServiceEnabled")) : false;
	}
	/**
	 * Disabling raises only the general flag, while enabling also raises
	 * haveEditServicesBeenEnabledOrChanged.
	 */
	public void setEnableEditService(boolean value) {
		if(value != isEditServiceEnabled()) {
			this.haveGeneralPropertiesModified=true;
			this.p8ConRepositoryConfig.put("editServiceEnabled", String.valueOf(value));
			if(value) {
				this.haveEditServicesBeenEnabledOrChanged=true;
			}
		}
	}
	/**
	 * Reshapes each editServiceCategories entry into an EditServiceCategoryConfig object with an
	 * id and an _attributes block, and wraps the result as editServiceCategoriesData. The enable
	 * string becomes a Boolean through Boolean.valueOf, so only "true", ignoring case, yields
	 * true. Each entry must carry every field read here, or getString and getJSONArray throw
	 * JSONException.
	 */
	public String getEditServiceStr() {
		JSONArray current = this.p8ConConfigDetails.has("editServiceCategories") ? this.p8ConConfigDetails.getJSONArray("editServiceCategories"):null;
		JSONArray output = new JSONArray();
		for(int i=0; i < current.length(); i++) {
			JSONObject inputEntry = current.getJSONObject(i);
			JSONObject attributes = new JSONObject();
			attributes.put("name", inputEntry.getString("name"));
			attributes.put("displayName", inputEntry.getString("displayName"));
			attributes.put("mimeTypes", inputEntry.getJSONArray("mimeTypes"));
			attributes.put("description", inputEntry.getString("description"));
			attributes.put("enable", Boolean.valueOf(inputEntry.getString("enable")));
			JSONObject outputEntry = new JSONObject();
			outputEntry.put("id", inputEntry.getString("id"));
			outputEntry.put("name", "EditServiceCategoryConfig");
			outputEntry.put("_attributes", attributes);
			output.put(outputEntry);
		}
		JSONObject result = new JSONObject();
		result.put("editServiceCategoriesData", output);
		return result.toString();
	}

	public boolean hasRedactionBeenEnabledOrPermissionsChanged() {
		return this.hasRedactionBeenEnabledOrPermissionsChanged;
	}
	public void resetHasRedactionBeenEnabledOrPermissionsChanged() {
		this.hasRedactionBeenEnabledOrPermissionsChanged = false;
	}
	/**
	 * getBoolean also accepts the strings "true" and "false", ignoring case, so this reads the
	 * string that setRedactionEnabled stores.
	 */
	public boolean isRedactionEnabled() {
		return this.p8ConRepositoryConfig.has("redactionEnabled") ? this.p8ConRepositoryConfig.getBoolean("redactionEnabled") : false;
	}
	/**
	 * Stores the value as a string. Enabling also raises
	 * hasRedactionBeenEnabledOrPermissionsChanged, while disabling does not.
	 */
	public void setRedactionEnabled(boolean value) {
		if(value != isRedactionEnabled()) {
			this.haveGeneralPropertiesModified = true;
			this.p8ConRepositoryConfig.put("redactionEnabled", String.valueOf(value));
			if(value) {
				this.hasRedactionBeenEnabledOrPermissionsChanged=true;
			}
		}
	}
	public boolean isAllowMergeSplitForRoleBasedRedaction() {
		return this.p8ConRepositoryConfig.has("redactionAllowMergeSplit") ? this.p8ConRepositoryConfig.getBoolean("redactionAllowMergeSplit") : false;
	}
	public void setAllowMergeSplitForRoleBasedRedaction(boolean value) {
		if(value != isAllowMergeSplitForRoleBasedRedaction()) {
			// Stored as a boolean, unlike redactionEnabled and burnPDFToPDF, which are stored as
			// strings.
			this.p8ConRepositoryConfig.put("redactionAllowMergeSplit", value);
			this.haveGeneralPropertiesModified = true;
		}
	}
	public boolean isDeliverRedactedPDFAsPDF() {
		return this.p8ConRepositoryConfig.has("burnPDFToPDF") ? this.p8ConRepositoryConfig.getBoolean("burnPDFToPDF") : false;
	}
	public void setDeliverRedactedPDFAsPDF(boolean value) {
		if(value != isDeliverRedactedPDFAsPDF()) {
			this.p8ConRepositoryConfig.put("burnPDFToPDF", String.valueOf(value));
			this.haveGeneralPropertiesModified = true;
		}
	}
	/**
	 * Returns the list itself, so a caller that changes it bypasses both the name map and the
	 * JSON.
	 */
	public List<RedactionPermission> getRedactionPolicyAdminPermissions(){
		return this.redactionPolicyAdmins;
	}
	public List<RedactionPermission> getRedactionPolicyEditorPermissions(){
		return this.redactionPolicyEditors;
	}
	/**
	 * Only the array is new. Its elements are the role objects returned by getJSONObject, so
	 * changing them changes the stored configuration. An absent key gives an empty array.
	 */
	public JSONArray getRedationPolicyPermissionsCopy() {
		JSONArray result = new JSONArray();
		JSONArray current = this.p8ConConfigDetails.has("redactionPolicyPermissions") ? this.p8ConConfigDetails.getJSONArray("redactionPolicyPermissions"):null;
		int len = current != null ? current.length() : 0;
		for(int i=0;i<len;i++) {
			result.put( current.getJSONObject(i));
		}
		return result;
	}
	/**
	 * Serializes the stored array as it stands, including any edits made by the add and remove
	 * methods.
	 */
	public String getRedactionPolicyPermissionsStr() {
		JSONArray current = this.p8ConConfigDetails.has("redactionPolicyPermissions") ? this.p8ConConfigDetails.getJSONArray("redactionPolicyPermissions"):null;
		return current.toString();
	}
	/**
	 * Looks the editor up by short name and changes the JSON, the list and the map together. An
	 * unknown name changes nothing and leaves the flag as it is.
	 */
	public void removeRedactionPolicyEditor(String name) {
		RedactionPermission permission = this.redactionPolicyEditorsByName.get(name);
		if(permission != null) {
			JSONArray currentRedactionPolicies = this.p8ConConfigDetails.has("redactionPolicyPermissions") ? this.p8ConConfigDetails.getJSONArray("redactionPolicyPermissions"):null;
			removeRedactionEditor(currentRedactionPolicies, permission);
			// The list removal matches the exact object taken from the map. If a short name was
			// loaded twice, the map held the last entry, so the earlier entry stays in the list.
			this.redactionPolicyEditors.remove(permission);
			this.redactionPolicyEditorsByName.remove(name);
			this.hasRedactionBeenEnabledOrPermissionsChanged=true;
		}
	}
	/**
	 * Skips an assignee whose short name is already a policy editor. Admins are not checked, so an
	 * owner can also be added as an editor.
	 */
	public void addRedactionPolicyEditor(RoleBasedRedactionAssignee assignee) {
		if(!hasRedactionPolicyEditor(assignee.getShortName())) {
			JSONArray currentRedactionPolicies = this.p8ConConfigDetails.has("redactionPolicyPermissions") ? this.p8ConConfigDetails.getJSONArray("redactionPolicyPermissions"):null;
			// The JSON member is written before the in-memory entry. If no editors or creators
			// role exists, only the list and the map change.
			addRedactionEditor(currentRedactionPolicies, assignee);
			RedactionPermission permission = new RedactionPermission(false, assignee);
			this.redactionPolicyEditors.add(permission);
			this.redactionPolicyEditorsByName.put(permission.shortName, permission);
			this.hasRedactionBeenEnabledOrPermissionsChanged=true;
		}
	}
	
	public RedactionPermission getRedactionPolicyEditor(String name) {
		return this.redactionPolicyEditorsByName.get(name);
	}

	/**
	 * Admins are checked before editors, and a match in either map gives true.
	 */
	public boolean hasRedactionPolicyUser(String name) {
		RedactionPermission permission = this.redactionPolicyAdminsByName.get(name);
		if(permission != null) {
			return true;
		}
		permission = this.redactionPolicyEditorsByName.get(name);
		if(permission != null) {
			return true;
		}
		return false;
	}
	public boolean hasRedactionPolicyAdmin(String name) {
		if(this.redactionPolicyAdminsByName.get(name) != null) {
			return true;
		}
		return false;
	}
	public boolean hasRedactionPolicyEditor(String name) {
		if(this.redactionPolicyEditorsByName.get(name) != null) {
			return true;
		}
		return false;
	}
	public List<RedactionPermission> getRedactionRoleAdminPermissions(){
		return this.redactionRoleAdmins;
	}
	public List<RedactionPermission> getRedactionRoleEditorPermissions(){
		return this.redactionRoleEditors;
	}
	/**
	 * Role counterpart of getRedationPolicyPermissionsCopy, reading redactionPermissions;
	 * likewise, only the array is new.
	 */
	public JSONArray getRedactionRolePermissionsCopy() {
		JSONArray result = new JSONArray();
		JSONArray current = this.p8ConConfigDetails.has("redactionPermissions") ? this.p8ConConfigDetails.getJSONArray("redactionPermissions"):null;
		int len = current != null ? current.length() : 0;
		for(int i=0;i<len;i++) {
			result.put( current.getJSONObject(i));
		}
		return result;
	}
	public String getRedactionRolePermissionsStr() {
		JSONArray current = this.p8ConConfigDetails.has("redactionPermissions") ? this.p8ConConfigDetails.getJSONArray("redactionPermissions"):null;
		return current.toString();
	}
	/**
	 * Role counterpart of removeRedactionPolicyEditor, working on redactionPermissions and the
	 * role editor list and map.
	 */
	public void removeRedactionEditor(String name) {
		RedactionPermission permission = this.redactionRoleEditorsByName.get(name);
		if(permission != null) {
			JSONArray currentRedactionPermissions = this.p8ConConfigDetails.has("redactionPermissions") ? this.p8ConConfigDetails.getJSONArray("redactionPermissions"):null;
			removeRedactionEditor(currentRedactionPermissions, permission);
			this.redactionRoleEditors.remove(permission);
			this.redactionRoleEditorsByName.remove(name);
			this.hasRedactionBeenEnabledOrPermissionsChanged=true;
		}
	}
	/**
	 * Role counterpart of addRedactionPolicyEditor, and like it, it checks only the editor map,
	 * not the admin map.
	 */
	public void addRedactionRoleEditor(RoleBasedRedactionAssignee assignee) {
		if(!hasRedactionEditor(assignee.getShortName())) {
			JSONArray currentRedactionPermissions = this.p8ConConfigDetails.has("redactionPermissions") ? this.p8ConConfigDetails.getJSONArray("redactionPermissions"):null;
			addRedactionEditor(currentRedactionPermissions, assignee);
			RedactionPermission permission = new RedactionPermission(false, assignee);
			this.redactionRoleEditors.add(permission);
			this.redactionRoleEditorsByName.put(permission.shortName, permission);
			this.hasRedactionBeenEnabledOrPermissionsChanged=true;
		}
	}
	public RedactionPermission getRedactionRoleEditor(String name) {
		return this.redactionRoleEditorsByName.get(name);
	}

	public boolean hasRedactionRoleUser(String name) {
		RedactionPermission permission = this.redactionRoleAdminsByName.get(name);
		if(permission != null) {
			return true;
		}
		permission = this.redactionRoleEditorsByName.get(name);
		if(permission != null) {
			return true;
		}
		return false;
	}
	public boolean hasRedactionRoleAdmin(String name) {
		if(this.redactionRoleAdminsByName.get(name) != null) {
			return true;
		}
		return false;
	}
	public boolean hasRedactionEditor(String name) {
		if(this.redactionRoleEditorsByName.get(name) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Appends to the first role whose id is editors or creators, ignoring case, and then stops, so
	 * when both roles exist the assignee lands only in the one that comes first. The new member
	 * gets displayName, the distinguished name as name, id and shortName, but no isGroup or
	 * readonly keys. JSONObject.put drops a key whose value is null.
	 */
	public static void addRedactionEditor(JSONArray redactionPermissionsArr, RoleBasedRedactionAssignee assignee) {
		int len = redactionPermissionsArr != null ? redactionPermissionsArr.length() : 0;
		for(int i=0;i<len;i++) {
			JSONObject policyObj = redactionPermissionsArr.getJSONObject(i);
			String id = policyObj.has("id") ? policyObj.getString("id") : null;
			
			
			if("editors".equalsIgnoreCase(id) || "creators".equalsIgnoreCase(id)) {
				JSONArray usersGroups = policyObj.has("usersGroups") ? policyObj.getJSONArray("usersGroups") : null;
				JSONObject newUserGroup = new JSONObject();
				newUserGroup.put("displayName", assignee.getDisplayName());
				newUserGroup.put("name", assignee.getDistinguishedName());
				newUserGroup.put("id", assignee.getId());
				newUserGroup.put("shortName", assignee.getShortName());
				
				usersGroups.put(newUserGroup);
				break;
			}
		}
	}
	/**
	 * Removes only the first member in an "editors" or "creators" role whose "shortName" equals the
	 * permission's short name, then returns.
	 */
	public static void removeRedactionEditor(JSONArray redactionPermissionsArr, final RedactionPermission permission) {
		int len = redactionPermissionsArr != null ? redactionPermissionsArr.length() : 0;
		for(int i=0;i<len;i++) {
			JSONObject policyObj = redactionPermissionsArr.getJSONObject(i);
			String id = policyObj.has("id") ? policyObj.getString("id") : null;
			if("editors".equalsIgnoreCase(id) || "creators".equalsIgnoreCase(id)) {
				JSONArray usersGroups = policyObj.has("usersGroups") ? policyObj.getJSONArray("usersGroups") : null;
				int userGroupLen = usersGroups != null ? usersGroups.length() : 0;
				for(int counter=0;counter<userGroupLen;counter++) {
					JSONObject userGroup = usersGroups.getJSONObject(counter);
					// optString never returns null, so a member without shortName is compared as
					// an empty string instead of throwing.
					if(userGroup.optString("shortName").equals(permission.shortName)) {
						// Returning right after the removal stops the loop from going on over
						// indexes that have shifted.
						usersGroups.remove(counter);
						return;
					}
				}
			}
		}
	}

	public boolean hasEntryTemplateMgtBeenEnabledOrPermissionsChanged() {
		return this.hasEntryTemplateMgtBeenEnabledOrPermissionsChanged;
	}
	public void resetHasEntryTemplateMgtBeenEnabledOrPermissionsChanged() {
		this.hasEntryTemplateMgtBeenEnabledOrPermissionsChanged = false;
	}
	public boolean isAllowEntryTemplateManagement() {
		return this.p8ConRepositoryConfig.has("entryTemplatesEnabled") ? this.p8ConRepositoryConfig.getBoolean("entryTemplatesEnabled") : false;
	}
	/**
	 * Stores a boolean. Enabling also raises hasEntryTemplateMgtBeenEnabledOrPermissionsChanged.
	 */
	public void setAllowEntryTemplateManagement(boolean value) {
		if(value != isAllowEntryTemplateManagement()) {
			this.p8ConRepositoryConfig.put("entryTemplatesEnabled", value);
			this.haveGeneralPropertiesModified = true;
			if(value) {
				this.hasEntryTemplateMgtBeenEnabledOrPermissionsChanged=true;
			}
		}
	}
	
	/**
	 * Serializes the top-level permission array as it is stored. The search, teamspace and
	 * teamspace template getters below do the same with their own keys.
	 */
	public String getEntryTemplatePermissionsStr() {
		JSONArray current = this.p8ConConfigDetails.has("entryTemplatePermissions") ? this.p8ConConfigDetails.getJSONArray("entryTemplatePermissions"):null;
		return current.toString();
	}
	public String getSearchPermissionsStr() {
		JSONArray current = this.p8ConConfigDetails.has("searchPermissions") ? this.p8ConConfigDetails.getJSONArray("searchPermissions"):null;
		return current.toString();
	}
	public boolean haveSearchPermissionsChanged() {
		return this.haveSearchPermissionsChanged;
	}
	public void resetHaveSearchPermissionsChanged() {
		this.haveSearchPermissionsChanged = false;
	}
	public boolean hasTeamspaceMgtBeenEnabledOrPermissionsChanged() {
		return this.hasTeamspaceMgtBeenEnabledOrPermissionsChanged;
	}
	public void resetHasTeamspaceMgtBeenEnabledOrPermissionsChanged() {
		this.hasTeamspaceMgtBeenEnabledOrPermissionsChanged = false;
	}
	public boolean isAllowTeamspaceManagement() {
		return this.p8ConRepositoryConfig.has("teamspacesEnabled") ?  this.p8ConRepositoryConfig.getBoolean("teamspacesEnabled") : false;
	}
	/**
	 * Stores a boolean. Enabling also raises hasTeamspaceMgtBeenEnabledOrPermissionsChanged.
	 */
	public void setAllowTeamspaceManagement(boolean value) {
		if(value != isAllowTeamspaceManagement()) {
			this.p8ConRepositoryConfig.put("teamspacesEnabled", value);
			this.haveGeneralPropertiesModified = true;
			if(value) {
				this.hasTeamspaceMgtBeenEnabledOrPermissionsChanged=true;
			}
		}
	}
	public String getTeamspacePermissionsStr() {
		JSONArray current = this.p8ConConfigDetails.has("teamspacePermissions") ? this.p8ConConfigDetails.getJSONArray("teamspacePermissions"):null;
		return current.toString();
	}
	public String getTeamspaceTemplatePermissionsStr() {
		JSONArray current = this.p8ConConfigDetails.has("teamspaceTemplatePermissions") ? this.p8ConConfigDetails.getJSONArray("teamspaceTemplatePermissions"):null;
		return current.toString();
	}
	
	public boolean haveGeneralPropertiesModified() {
		return this.haveGeneralPropertiesModified;
	}

	public void resetHaveGeneralPropertiesModified() {
		this.haveGeneralPropertiesModified=false;
	}
	
	/**
	 * Builds the output from the stored configuration with the per-level tables, starting at level
	 * 0. Each MOVE key still at the top is then placed into the output's repositoryConfig; for
	 * example, whatever the level-0 action produced for searchPermissions ends up as
	 * repositoryConfig.searchPermissions. If the output has no repositoryConfig, the MOVE keys
	 * stay at the top.
	 */
	public String getJSONForUpdate() {
		JSONObject obj = transformToOutput(TRANSFORMACTIONS, TRANSFORMACTIONS_ADD, 0, this.p8ConConfigDetails);
		JSONObject	repoConfig = obj.has("repositoryConfig") ? obj.getJSONObject("repositoryConfig") : null;
		
		if(repoConfig != null) {
			for(String key : MOVE) {
				if(obj.has(key)) {
					// remove returns the value, so the key leaves the top object and appears only
					// once, inside repositoryConfig.
					Object value = obj.remove(key);
					repoConfig.put(key, value);
				}
			}
		}
		
		return obj.toString();
	}

	@Override
	public String toString() {
		// A failure shows only the error message, and a success lists the inherited identity
		// fields.
		if(!this.success) {
			return "Error: "+this.getErrorMessage();
		}
		return "P8 repository configuration details: '"+this.name+" '(id '"+this.id+"'), type '"+this.type+"', serverName '"+this.serverName+"', isWarn '"+this.isWarn+"', isValid '"+this.isValid+"'";
	}
	

	/**
	 * Manual run: loads a saved configuration from a local file and prints the connection points
	 * and three settings with the modified flag. It then switches those settings on and prints
	 * them again, followed by the update JSON.
	 */
	public static void main(String[] args) {
		try {
			String json = FileUtil.readFileToString("d:/getP8Repo.json");
			P8ConnectionConfigurationDetails p8Con = new P8ConnectionConfigurationDetails();
			p8Con.setJSON(new JSONObject(json));
			
			System.out.println("Has connection point 'abc': "+p8Con.hasConnectionPoint("abc")
			+"\nHas connection point 'pe_conn_content:1': "+p8Con.hasConnectionPoint("pe_conn_content:1")
			+"\ngetConnectionPoint '"+p8Con.getConnectionPoint()+"'"
			+"\ngetConnectionPoints "+p8Con.getConnectionPoints());
			
			System.out.println("\nisDisplayWorkflowDefinitionClass: "+p8Con.isDisplayWorkflowDefinitionClass()
			+"\nisDisplayFormTemplateClass: "+p8Con.isDisplayFormTemplateClass()
			+"\nisAllowMergeSplitForRoleBasedRedaction: "+p8Con.isAllowMergeSplitForRoleBasedRedaction());
			System.out.println("isModified: "+p8Con.haveGeneralPropertiesModified()+"\n");

			// Each setter raises haveGeneralPropertiesModified only if the stored value was not
			// already true.
			p8Con.setDisplayWorkflowDefinitionClass(true);
			p8Con.setDisplayFormTemplateClass(true);
			p8Con.setAllowMergeSplitForRoleBasedRedaction(true);

			System.out.println("isDisplayWorkflowDefinitionClass: "+p8Con.isDisplayWorkflowDefinitionClass()
			+"\nisDisplayFormTemplateClass: "+p8Con.isDisplayFormTemplateClass()
			+"\nisAllowMergeSplitForRoleBasedRedaction: "+p8Con.isAllowMergeSplitForRoleBasedRedaction());
			System.out.println("isModified: "+p8Con.haveGeneralPropertiesModified()+"\n");
			System.out.println(p8Con+"\n");
			System.out.println(p8Con.getJSONForUpdate());
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
