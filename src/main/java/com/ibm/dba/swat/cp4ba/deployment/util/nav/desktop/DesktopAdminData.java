/*
 * Wraps a desktop JSON object so its settings can be read, changed and posted back, either for a
 * copied desktop or for an existing one. setJSON must run first: it keeps the whole object, takes
 * its nested desktopConfig, whose in-place edits by the setters therefore show in the whole
 * object, and indexes the available plugins and repositories. Each setter compares with the
 * current value and, only on a change, writes desktopConfig and raises the modified flag, which
 * resetModified clears. getJSONForPost passes the object through the shared static transform
 * tables and returns the text to post.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractTransformer;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.Plugin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMap;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DesktopAdminData extends AbstractTransformer {

	/**
	 * Per-depth key actions for transformToOutput: depth 0 holds top-level keys, depth 1 keys one
	 * level down. The tables are static and shared by every instance.
	 */
	private static final Map<Integer, Map<String, Container>> TRANSFORMACTIONS = new HashMap<Integer, Map<String, Container>>();
	/**
	 * Never filled in this class, so it reaches transformToOutput empty.
	 */
	private static final Map<Integer, List<Container>> TRANSFORMACTIONS_ADD = new HashMap<Integer, List<Container>>();
	static {
		Map<String, Container> level0Map = new HashMap<String, Container>();
		Map<String, Container> level1Map = new HashMap<String, Container>();
		TRANSFORMACTIONS.put(0, level0Map);
		TRANSFORMACTIONS.put(1, level1Map);

		level0Map.put("settings", REMOVE);
		level0Map.put("adminAccessConfig", REMOVE);
		level0Map.put("sessioninactivelimit", REMOVE);
		level0Map.put("menus", REMOVE);
		level0Map.put("availablePlugins", REMOVE);
		level0Map.put("desktops", REMOVE);
		level0Map.put("appServerType", REMOVE);

		// Unlike the REMOVE entries, accessConfig gets a container built with the second name
		// desktopAccessConfig and TF.RENAME.
		level0Map.put("accessConfig", new Container("accessConfig", "desktopAccessConfig", TF.RENAME));
		level0Map.put("availablePlugins", REMOVE);
		level0Map.put("timezones", REMOVE);
		level0Map.put("repositories", REMOVE);
		level0Map.put("themes", REMOVE);
		level0Map.put("viewers", REMOVE);
		level0Map.put("listLayoutConfig", REMOVE);
		level0Map.put("navigatorModeGUI", REMOVE);
		level0Map.put("redactionReasons", REMOVE);
		level0Map.put("navigatorMode", REMOVE);

		level1Map.put("editServiceCustomURLEnabled", REMOVE);
		
		level1Map.put("maxConversionSize", TO_STRING);
		level1Map.put("autoCCSender", TO_STRING);
		level1Map.put("asperaEnabledOnDesktop", STRING_TO_BOOLEAN);
		level1Map.put("authenticationType", TO_STRING);
		level1Map.put("officeTextDirection", TO_STRING);
		level1Map.put("streamlineEnabled", TO_STRING);
		level1Map.put("editGroupAddButtonState", TO_STRING);
		level1Map.put("controlThreshold", TO_STRING);
		level1Map.put("maxNumberDocToAdd", TO_STRING);
		level1Map.put("emailClientApp", TO_STRING);
		level1Map.put("enableEmailLookAhead", TO_STRING);
		level1Map.put("shareMyEmailModify", TO_STRING);
		level1Map.put("emailServiceEnabled", TO_STRING);
		level1Map.put("shareEnabled", TO_STRING);
		level1Map.put("isWarn", TO_STRING);
		level1Map.put("maxNumberDocToModify", TO_STRING);
		level1Map.put("maxNumberDocToPrint", TO_STRING);
		level1Map.put("emailClientEnabled", TO_STRING);
		level1Map.put("officeOnlineEnabled", TO_STRING);
		level1Map.put("useFromEmailAsSender", TO_STRING);
		level1Map.put("fromEmailModifiable", TO_STRING);
		level1Map.put("allowEmailAttachments", TO_STRING);
		level1Map.put("mobileQREnabled", TO_STRING);
		level1Map.put("auditHistoryEnabledOnDesktop", TO_STRING);
		level1Map.put("syncEnabled", TO_STRING);
		level1Map.put("mergeSplitEnabled", TO_STRING);
		level1Map.put("asperaShowLink", STRING_TO_BOOLEAN);
		level1Map.put("mergeSplitShowCheckIn", TO_STRING);
		level1Map.put("allowCollaborativeEditing", TO_STRING);
		level1Map.put("auditHistoryEnabledOnDesktop", TO_STRING);
	}

	/**
	 * A missing id, or a missing or JSON-null connectionPoint, becomes "", so a repository without
	 * an id is stored under the key "".
	 */
	private static class Repository {
		public String id;
		public String connectionPoint;
		public Repository (JSONObject repository) {
			this.id = repository.has("id") ? repository.getString("id") : "";
			this.connectionPoint = repository.has("connectionPoint") && ! repository.isNull("connectionPoint") ? repository.getString("connectionPoint") : "";
		}
	}

	private JSONObject desktop;
	
	private JSONObject desktopConfig;
	
	/**
	 * Only the boolean constructor sets this, so an instance built from an error message is never
	 * for copy and rejects setId.
	 */
	private boolean isForCopy;
	
	private List<Plugin> availablePlugins = new ArrayList<Plugin>();
	private Map<String,Plugin> availablePluginsByName = new HashMap<String, Plugin>();
	private Map<String,Plugin> availablePluginsById = new HashMap<String, Plugin>();
	
	private Map<String,Repository> repositoriesById = new HashMap<String, Repository>();
	
	/**
	 * Raised by every setter that changes a value and by addPlugin and removePlugin; only
	 * resetModified clears it.
	 */
	private boolean isModified;

	/**
	 * isNameSet and isIdSet record that setName or setId changed the value; unlike isModified,
	 * nothing resets them.
	 */
	private boolean isNameSet;
	private boolean isIdSet;

	public DesktopAdminData(boolean isForCopy) {
		this.isForCopy = isForCopy;
	}

	
	public DesktopAdminData(String errorMessage) {
		super();
		setError(errorMessage);
	}

	/**
	 * If the object has no desktopConfig, the field stays null and every desktopConfig getter or
	 * setter then fails with a NullPointerException. A second call appends plugins and
	 * repositories rather than replacing them.
	 */
	public void setJSON(JSONObject desktop) {
		this.desktop = desktop;
		this.desktopConfig = desktop.has("desktopConfig") ? desktop.getJSONObject("desktopConfig") : null;
		JSONArray _availablePlugins = this.desktop.has("availablePlugins") ? this.desktop.getJSONArray("availablePlugins") : null;
		int len = _availablePlugins != null ? _availablePlugins.length() : 0;
		for (int i=0; i<len; i++) {
			Plugin plugin = new Plugin(_availablePlugins.getJSONObject(i));
			this.availablePlugins.add(plugin);
			this.availablePluginsById.put(plugin.getId(), plugin);
			// Plugins are indexed by id and by name; a later plugin with a duplicate id or name
			// replaces the earlier one in that map while both stay in the list.
			this.availablePluginsByName.put(plugin.getName(), plugin);
		}
		JSONArray _repositories = this.desktop.has("repositories") ? this.desktop.getJSONArray("repositories") : null;
		len = _repositories != null ? _repositories.length() : 0;
		for (int i=0; i<len; i++) {
			Repository repository = new Repository(_repositories.getJSONObject(i));
			this.repositoriesById.put(repository.id, repository);
		}
	}

	//
	// desktop name
	//
	public boolean isNameSet() { return isNameSet; }
	
	public String getName() { return this.desktopConfig.has("name") ? this.desktopConfig.getString("name") : null; }

	/**
	 * Set new desktop name.
	 * @param name
	 * @return true if name changed, false otherwise
	 */
	public boolean setName(String name) {
		// A null name fails here with a NullPointerException, as does a null argument to the other
		// string setters.
		if (! name.equals(this.getName())) {
			this.desktopConfig.put("name", name);
			isNameSet = true;
			isModified = true;
			return true;
		}
		return false;
	}

	//
	// desktop id
	//
	public boolean isIdSet() { return isIdSet; }
	
	public String getId() { return this.desktopConfig.has("id") ? this.desktopConfig.getString("id") : null; }

	
	/**
	 * Set new desktop id
	 * Note: Operation is only allowed when copying a desktop
	 * @param id
	 * @return true if id changed, false otherwise
	 */
	public boolean setId(String id) {
		// Checked before the comparison, so even passing the current id throws on a non-copy
		// instance.
		if (! isForCopy) {
			throw new UnsupportedOperationException("Operation is not allowed when modifying an existing desktop");
		}
		if (! id.equals(this.getId())) {
			this.desktopConfig.put("id", id);
			isIdSet = true;
			isModified = true;
			return true;
		}
		return false;
	}

	//
	// desktop description
	//
	public String getDescription() { return this.desktopConfig.has("description") ? this.desktopConfig.getString("description") : null; }

	/**
	 * Set new desktop description
	 * @param description
	 * @return true if description changed, false otherwise
	 */
	public boolean setDescription(String description) {
		if (! description.equals(this.getDescription())) {
			this.desktopConfig.put("description", description);
			isModified = true;
			return true;
		}
		return false;
	}

	//
	// desktop Is Default flag
	//
	public boolean isDefault() { return this.desktopConfig.has("isDefault") ? ! "No".equalsIgnoreCase(this.desktopConfig.getString("isDefault")) : false; }
	
	/**
	 * Set new desktop Is Default flag
	 * @return true if Is Default flag changed, false otherwise
	 */
	public boolean setIsDefault() {
		// Only ever writes "Yes"; this class has no way to clear the flag. A stored "no" in any
		// case counts as not default and is rewritten to "Yes".
		if (! isDefault()) {
			this.desktopConfig.put("isDefault", "Yes");
			isModified = true;
			return true;
		}
		return false;
	}

	//
	// desktop viewer
	//
	public String getViewerId() { return this.desktopConfig.has("viewer") ? this.desktopConfig.getString("viewer") : null; }

	/**
	 * Set new viewerId for the desktop
	 * @param viewer
	 * @return true if viewer id changed, false otherwise
	 */
	public boolean setViewerId(ViewerMap viewer) {
		// Compared by id, so a different ViewerMap with the same id returns false and writes
		// nothing.
		if (! viewer.getId().equals(this.getViewerId())) {
			this.desktopConfig.put("viewer", viewer.getId());
			isModified = true;
			return true;
		}
		return false;
	}

	//
	// desktop Enable All Plug-ins flag
	//
	public boolean isEnableAllPlugins() { return this.desktopConfig.has("enableAllPlugins") ? this.desktopConfig.getBoolean("enableAllPlugins") : false; }
	
	public boolean setEnableAllPlugins(boolean value) {
		if (value != isEnableAllPlugins()) {
			this.desktopConfig.put("enableAllPlugins", value);
			isModified = true;
			return true;
		}
		return false;
	}

	//
	// desktop Enable Desktop for Workflow Notification flag
	//
	public boolean isEnableDesktopForWorkflowNotification() { return this.desktopConfig.has("workflowNotification") ? this.desktopConfig.getBoolean("workflowNotification") : false; }
	
	public boolean setEnableDesktopForWorkflowNotification(boolean value) {
		if (value != isEnableDesktopForWorkflowNotification()) {
			this.desktopConfig.put("workflowNotification", value);
			isModified = true;
			return true;
		}
		return false;
	}
	
	//
	// desktop Enable Desktop Email Client
	//
	public boolean isEnableDesktopEmailClient() { return this.desktopConfig.has("emailClientEnabled") ? this.desktopConfig.getBoolean("emailClientEnabled") : false; }
	
	public boolean setEnableDesktopEmailClient(boolean value) {
		if (value != isEnableDesktopEmailClient()) {
			this.desktopConfig.put("emailClientEnabled", value);
			// The two email keys are kept opposite: enabling the client writes emailServiceEnabled
			// false, disabling writes true. The change check looks only at emailClientEnabled.
			this.desktopConfig.put("emailServiceEnabled", !value);
			isModified = true;
			return true;
		}
		return false;
	}
	
	//
	// desktop Allow users to change Entry Template during check-in
	//
	public boolean isAllowUsersToChangeEntryTemplateDuringCheckIn() { return this.desktopConfig.has("allowChangeETDuringCheckin") ? this.desktopConfig.getBoolean("allowChangeETDuringCheckin") : false; }
	
	public boolean setAllowUsersToChangeEntryTemplateDuringCheckIn(boolean value) {
		if (value != isAllowUsersToChangeEntryTemplateDuringCheckIn()) {
			this.desktopConfig.put("allowChangeETDuringCheckin", value);
			isModified = true;
			return true;
		}
		return false;
	}
	
	//
	// desktop Show document history in document information panel
	//
	public boolean isShowDocumentHistory() { return this.desktopConfig.has("auditHistoryEnabledOnDesktop") ? this.desktopConfig.getBoolean("auditHistoryEnabledOnDesktop") : false; }
	
	public boolean setShowDocumentHistory(boolean value) {
		if (value != isShowDocumentHistory()) {
			this.desktopConfig.put("auditHistoryEnabledOnDesktop", value);
			isModified = true;
			return true;
		}
		return false;
	}

	//
	// desktop plugin Ids
	//
	public List<String> getPluginIds() {
		// Builds a fresh list, so setPlugins can add to it without touching the stored array.
		List<String> result = new ArrayList<String>();
		JSONArray _pluginIds = this.desktopConfig.has("pluginIds") ? this.desktopConfig.getJSONArray("pluginIds") : null;
		int len = _pluginIds != null ? _pluginIds.length() : 0;
		for (int i=0; i<len; i++) {
			result.add(_pluginIds.getString(i));
		}
		return result;
	}
	
	/**
	 * Set new plugins for the desktop
	 * @param plugins desktop plugins
	 * @param truncate If set to true, plugins are set to given ones, otherwise the given ones are ADDED to the list of existing plug-ins
	 * @return true if plugins changed, false otherwise
	 */
	public boolean setPlugins(List<Plugin> plugins, boolean truncate) {
		// pluginList starts from the stored ids and gains any new ones. For example, with [a,b]
		// stored, passing [a,b] changes nothing. Passing [a] gives pluginList [a,b] with size 1
		// against 2, so with truncate the list is rewritten.
		List<String> pluginList = getPluginIds();
		boolean hasAllPlugins = true;
		for (Plugin plugin : plugins) {
			if (! pluginList.contains(plugin.getId())) {
				pluginList.add(plugin.getId());
				hasAllPlugins = false;
			}
		}
		// The list is rewritten when a plugin was new or, with truncate, when the counts differ.
		// With truncate it becomes exactly the given plugins; otherwise it becomes the union in
		// stored order.
		if (! hasAllPlugins || (truncate && plugins.size() != pluginList.size())) { 
			if (truncate) {
				// With truncate the given order and duplicates are kept: given [a,a] with [a]
				// stored, nothing is new, but sizes 2 and 1 differ, so [a,a] is written.
				this.desktopConfig.put("pluginIds", transform(plugins));
			}
			else {
				this.desktopConfig.put("pluginIds", JSONUtil.transform(pluginList));
			}
			isModified = true;
			return true;
		}
		return false;
	}

	/**
	 * Returns "" rather than null when unset, and getConnectionPoint looks that "" up as a
	 * repository id.
	 */
	public String getDefaultRepository() { return this.desktopConfig.has("defaultRepository") ? this.desktopConfig.getString("defaultRepository") : ""; }

	
	public static JSONArray transform(List<Plugin> entries) {
		JSONArray result = new JSONArray();
		// A null list yields an empty array rather than an error.
		if (entries == null) return result;
		for (Plugin plugin : entries) {
			result.put(plugin.getId());
		}
		return result;
	}
	
	public boolean removePlugin(Plugin plugin) {
		JSONArray _pluginIds = this.desktopConfig.has("pluginIds") ? this.desktopConfig.getJSONArray("pluginIds") : null;
		int len = _pluginIds != null ? _pluginIds.length() : 0;
		// Only the first matching id is removed and the loop stops there; the array is edited in
		// place inside desktopConfig.
		for (int i=0; i<len; i++) {
			if (plugin.getId().equals(_pluginIds.getString(i))) {
				_pluginIds.remove(i);
				isModified = true;
				return true;
			}
		}
		return false;
	}
	
	public boolean addPlugin(Plugin plugin) {
		JSONArray _pluginIds = this.desktopConfig.has("pluginIds") ? this.desktopConfig.getJSONArray("pluginIds") : null;
		// An absent pluginIds array is created and attached first, so the put below lands in
		// desktopConfig.
		if (_pluginIds == null) {
			_pluginIds = new JSONArray();
			this.desktopConfig.put("pluginIds", _pluginIds);
		}
		int len = _pluginIds != null ? _pluginIds.length() : 0;
		for (int i=0; i<len; i++) {
			if (plugin.getId().equals(_pluginIds.getString(i))) {
				return false;
			}
		}
		_pluginIds.put(plugin.getId());
		isModified = true;
		return true;
	}
	
	/**
	 * With no defaultRepository the key is "", which matches a repository entry that had no id; an
	 * unknown id gives "" rather than null.
	 */
	public String getConnectionPoint() {
		String repositoryStr = getDefaultRepository();
		Repository repository = repositoriesById.get(repositoryStr);
		if (repository != null) {
			return repository.connectionPoint;
		}
		return "";
	}

	public Plugin translateByName(String pluginName) {
		return availablePluginsByName.get(pluginName);
	}
	
	/**
	 * Returns a list of all the available Plug-ins for the Desktop
	 * @return a list of Plug-ins
	 */
	public List<Plugin> getAllAvailablePlugins() {
		List<Plugin> result = new ArrayList<Plugin>();
		// Copies the list so callers can change the result without changing the cached plugins.
		result.addAll(availablePlugins);
		return result;
	}

	public boolean isModified() {
		return isModified;
	}

	public boolean isForCopy() {
		return isForCopy;
	}
	
	public void resetModified() {
		isModified = false;
	}

	public String getJSONForPost() {
		Map<String, Container> level0Map = TRANSFORMACTIONS.get(0);
		// These four entries are rebuilt on every call from this instance's isForCopy and
		// desktopConfig and written into the shared static level-0 table, replacing whatever an
		// earlier call on any instance put there.
		level0Map.put("applicationNameLabelValues", new Container("applicationNameLabelValues", isForCopy, this.desktopConfig, TF.TRANSFORM_DESKTOP_APPNAMEVALUELABELS));
		level0Map.put("mobileFeatures", new Container("mobileFeatures", isForCopy, this.desktopConfig, TF.TRANSFORM_DESKTOP_MOBILEFEATURES));
		level0Map.put("officeCustomCommands", new Container("officeCustomCommands", isForCopy, this.desktopConfig, TF.TRANSFORM_DESKTOP_OFFICECUSTOMCMDS));
		level0Map.put("desktopFeatures", new Container("desktopFeatures", isForCopy, this.desktopConfig, TF.TRANSFORM_DESKTOP_DESKTOPFEATURES));

		// The output must contain a desktopConfig object or getJSONObject throws; its
		// desktopVirtualCustomSettings string is copied to the top level, defaulting to "{}".
		JSONObject obj = AbstractTransformer.transformToOutput(TRANSFORMACTIONS, TRANSFORMACTIONS_ADD, 0, this.desktop);
		String desktopVirtualCustomSettings = obj.getJSONObject("desktopConfig").has("desktopVirtualCustomSettings") ? obj.getJSONObject("desktopConfig").getString("desktopVirtualCustomSettings") : "{}";
		obj.put("desktopVirtualCustomSettings", desktopVirtualCustomSettings);
		return obj.toString();
	}

	@Override
	public String toString() {
		return "Copied Desktop: '"+getName()+"' (id '"+getId()+"'), desription '"+getDescription()+"'";
	}

	//
	// test main()
	//

	public static void main(String[] args) {
		// Runs the copy flow on a saved desktop: rename, set a new id, make it default, turn off
		// all plugins, keep only the named plugins that resolve, enable workflow notification and
		// print the post body. Unresolved plugin names are printed and skipped.
		String[] plugins = { "External Application Service plug-in",
							"Application Discovery plug-in",
							"Platform Plug-in" };
		try {
			String json = FileUtil.readFileToString("d:/copiedDesktopGet.json");
			DesktopAdminData desktop = new DesktopAdminData(true);
			desktop.setJSON(new JSONObject(json));
			desktop.setName("FocusCorp");
			desktop.setId("FocusCorp");
			desktop.setIsDefault();
			desktop.setEnableAllPlugins(false);
			
			List<Plugin> pluginsToUse = new ArrayList<Plugin>();
			for (int i=0; i<plugins.length; i++) {
				Plugin plugin = desktop.translateByName(plugins[i]);
				if (plugin != null) {
					pluginsToUse.add(plugin);
				}
				else {
					System.out.println("Plugin '"+plugins[i]+"' not found");
				}
			}
			desktop.setPlugins(pluginsToUse, true);
			
			desktop.setEnableDesktopForWorkflowNotification(true);
			
			System.out.println(desktop.getJSONForPost());

		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
}
