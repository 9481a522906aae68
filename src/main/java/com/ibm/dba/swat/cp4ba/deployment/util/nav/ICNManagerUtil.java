/*
 * Calls the navigator's JSON REST services. loginCP4BAAdminToICN posts the admin's credentials as
 * a form to the logon service and wraps the new cookie store and the reply in an ICNLogin. Every
 * other public method takes that ICNLogin and goes through get or post, which reuse its cookie
 * store, base URL and security token header, so a successful login has to come first. get and post
 * pass the response to toJSON, which turns anything but a 200 JSON reply into a RuntimeException.
 * Most public methods catch this and put the message into the error of their result object, but
 * checkImportDesktop, importDesktop and getAdminSettings let it propagate. A desktop import takes
 * two calls in order: checkImportDesktop uploads the file, and the import id from its reply is
 * passed to importDesktop.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.deployment.util.AbstractStatefulCPLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktop;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.DesktopAdminData;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.DesktopDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.DesktopImportCheckResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.DesktopImportResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktops;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.SaveDesktopResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.DeletePluginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.LoadPluginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.Plugin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.Plugins;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.SavePluginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.VerifyEDSPluginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connections;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.CreateViewerMapResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.workflow.TransferedWorkflowResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.workflow.TransferedWorkflows;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMap;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMapDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMaps;
import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Calls of the navigator's JSON services: login to a desktop, and the administration of desktops,
 * servers, connections and viewer maps. Every call after the login runs in the login's session
 * (cookies and security token).
 */
public class ICNManagerUtil extends AbstractStatefulCPLogin {
	/**
	 * Passed as the class name to every log call and to the isFinestLoggable check in toJSON.
	 */
	public static final String CLASSNAME = ICNManagerUtil.class.getName();

	/**
	 * Each path is appended to the login's base URL. The %s placeholders are filled by
	 * String.format with values run through encode. For example, id "my desk" in ICNREST_DESKTOP
	 * gives "/navigator/jaxrs/admin/getDesktop?id=my+desk".
	 */
	private static final String ICNREST_LOGON = "/navigator/jaxrs/logon";
	private static final String ICNREST_DESKTOPS = "/navigator/jaxrs/admin/getDesktops";
	private static final String ICNREST_DESKTOP = "/navigator/jaxrs/admin/getDesktop?id=%s";
	/**
	 * The copy placeholder gets a boolean, which String.format writes as "true" or "false" without
	 * encoding.
	 */
	private static final String ICNREST_DESKTOPADMINDATA = "/navigator/jaxrs/admin/getDesktopAdminData?id=%s&copy=%s";
	private static final String ICNREST_SAVEDESKTOP = "/navigator/jaxrs/admin/saveDesktop?copy=%s";
	private static final String ICNREST_DELETEDESKTOP = "/navigator/jaxrs/admin/deleteDesktop?id=%s";
	private static final String ICNREST_CHECKIMPORTDESKTOP = "/navigator/jaxrs/admin/checkImportDesktop";
	private static final String ICNREST_IMPORTDESKTOP = "/navigator/jaxrs/admin/importDesktop?importId=%s";
	private static final String ICNREST_SERVERS = "/navigator/jaxrs/admin/getServers";
	private static final String ICNREST_CONNECTIONS = "/navigator/jaxrs/admin/getConnections";
	private static final String ICNREST_VIEWERMAPS = "/navigator/jaxrs/admin/getViewerMaps";
	private static final String ICNREST_SAVEVIEWERMAP = "/navigator/jaxrs/admin/saveViewerMap";
	private static final String ICNREST_DELETEVIEWERMAP = "/navigator/jaxrs/admin/deleteViewerMap?id=%s";
	private static final String ICNREST_PLUGINS = "/navigator/jaxrs/admin/getPlugins";
	private static final String ICNREST_LOADPLUGIN = "/navigator/jaxrs/admin/loadPlugin?fileName=%s";
	private static final String ICNREST_SAVEPLUGIN = "/navigator/jaxrs/admin/savePlugin";
	private static final String ICNREST_DELETEPLUGIN = "/navigator/jaxrs/admin/deletePlugin?id=%s";
	private static final String ICNREST_VERIFYEDSPLUGIN = "/navigator/jaxrs/admin/verifyEDSPlugin?id=%s&dataSource=%s";
	/**
	 * Each of the three query values is encoded separately. For example, path "/Workflows/x"
	 * becomes "%2FWorkflows%2Fx", so its slashes cannot break the query.
	 */
	private static final String ICNREST_TRANSFEREDWORKFLOWS = "/navigator/jaxrs/p8/getTransferedWorkflows?repositoryId=%s&connectionPoint=%s&path=%s";
	private static final String ICNREST_TRANSFERWORKFLOW = "/navigator/jaxrs/p8/transferWorkflow?repositoryId=%s&connectionPoint=%s&path=%s";
	private static final String ICNREST_ADMINSETTINGS = "/navigator/jaxrs/admin/getAdminSettings";
	private static final String ICNREST_SAVEADMINSETTINGS = "/navigator/jaxrs/admin/saveAdminSettings";

	/**
	 * Same logon as loginCP4BAAdminToICN, with the desktop name fixed to
	 * ICNLogin.ADMINDESKTOPNAME.
	 */
	public static ICNLogin loginCP4BAAdminToICNAdminDesktop(ILog log, RetrievalConfig rConfig, String icnBaseUrl) {
		return loginCP4BAAdminToICN(log, rConfig, icnBaseUrl, ICNLogin.ADMINDESKTOPNAME);
	}

	/**
	 * Logs the CP4BA admin on to the given desktop. A refused logon gives a failed ICNLogin, not an
	 * exception.
	 */
	public static ICNLogin loginCP4BAAdminToICN(ILog log, RetrievalConfig rConfig, String icnBaseUrl, String desktopName) {
		final String METHOD = "loginCP4BAAdminToICN";
		// Each login gets its own cookie store. It is handed to the ICNLogin so that later get and
		// post calls send the session cookies that this logon set.
		CookieStore cookieStore = new BasicCookieStore();
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("desktop", desktopName));
			form.add(new BasicNameValuePair("userid", rConfig.cp4baAdminUserName));
			form.add(new BasicNameValuePair("password", rConfig.cp4baAdminPassword));
			// No security token header is passed (null), because the token only arrives in this
			// reply. The credentials go as a URL-encoded form body.
			HTTPResponseWrapper rsp = executeRESTPostRequest(log, rConfig, cookieStore, icnBaseUrl + ICNREST_LOGON, null, AUTHTARGET.CP4BA, "ICN Logon", new UrlEncodedFormEntity(form));
			// A non-JSON reply becomes an empty object, so it fails the success check below on the
			// missing security_token instead of throwing while being parsed.
			JSONObject json = rsp.isJSON() ? rsp.getAsJSONObject() : new JSONObject();
			// All three conditions must hold. A 200 reply containing "errors", or a 200 reply
			// without "security_token", still counts as a failed logon.
			boolean success = rsp.getResponseCode() == 200 && !json.has("errors") && json.has("security_token");
			if (!success) {
				log.log(LogLevel.FINE, CLASSNAME, METHOD, "Logon to desktop '" + desktopName + "' failed - response code '" + rsp.getResponseCode() + "' Response: " + rsp.getPrettyFormatted());
			}
			// The ICNLogin is built on failure as well, with success false, so callers check it
			// instead of catching an exception.
			return new ICNLogin(log, rConfig, rConfig.cp4baAdminPassword, icnBaseUrl, cookieStore, success, desktopName, json);
		} catch (Exception e) {
			// Any exception, such as a connection error, is logged at FINE with its stack trace
			// and gives a failed ICNLogin with an empty JSON object.
			log.log(LogLevel.FINE, CLASSNAME, METHOD, "Logon to desktop '" + desktopName + "' failed - Error: " + e + "\n" + Util.getStacktrace(e));
			return new ICNLogin(log, rConfig, rConfig.cp4baAdminPassword, icnBaseUrl, cookieStore, false, desktopName, new JSONObject());
		}
	}

	/**
	 * On any error, returns a Desktops built from an empty JSON object and carrying the error
	 * message, so callers test isFailure instead of catching.
	 */
	public static Desktops getDesktops(ICNLogin icnLogin) {
		try {
			return new Desktops(get(icnLogin, ICNREST_DESKTOPS, "Get Desktops"));
		} catch (Exception e) {
			Desktops result = new Desktops(new JSONObject());
			result.setError("Unable to get desktops - Error: " + e);
			return result;
		}
	}

	/**
	 * The desktop with the given symbolic name (id), else with the given display name, from the
	 * desktop list; a failed Desktop when there is none.
	 */
	public static Desktop getDesktop(ICNLogin icnLogin, String desktopName) {
		// The full desktop list is fetched again on every call. A failed list becomes a failed
		// Desktop that carries the list's error message.
		Desktops desktops = getDesktops(icnLogin);
		if (desktops.isFailure()) {
			return new Desktop(desktops.getErrorMessage());
		}
		// A match on the id wins over a match on the display name. If one desktop's display name
		// equals another desktop's id, the lookup returns the desktop with that id.
		Desktop desktop = desktops.getDesktopById(desktopName);
		if (desktop == null) {
			desktop = desktops.getDesktopByName(desktopName);
		}
		return desktop != null ? desktop : new Desktop("Desktop '" + desktopName + "' not found");
	}

	/**
	 * The desktop with its servers (repositories and their object stores).
	 */
	public static Desktop getDesktopDetails(ICNLogin icnLogin, Desktop desktop) {
		try {
			Desktop result = new Desktop();
			// Only desktop.getId is used for the request. The result is a new Desktop filled from
			// the reply, and the passed object is left as it was.
			result.setJSON(get(icnLogin, String.format(ICNREST_DESKTOP, encode(desktop.getId())), "Get Desktop"));
			return result;
		} catch (Exception e) {
			return new Desktop("Unable to get details of desktop '" + desktop.getName() + "' - Error: " + e);
		}
	}

	/**
	 * Fetches the admin data with copy=true, for saving as a new desktop.
	 */
	public static DesktopAdminData getDesktopDataForCopyDesktop(ICNLogin icnLogin, Desktop sourceDesktop) {
		return getDesktopAdminData(icnLogin, sourceDesktop, true);
	}

	/**
	 * Fetches the admin data with copy=false, for saving the edited desktop in place.
	 */
	public static DesktopAdminData getDesktopForEditData(ICNLogin icnLogin, Desktop desktop) {
		return getDesktopAdminData(icnLogin, desktop, false);
	}

	private static DesktopAdminData getDesktopAdminData(ICNLogin icnLogin, Desktop desktop, boolean isForCopy) {
		try {
			// The result keeps isForCopy, so saveDesktop later sends the same copy flag the data
			// was fetched with.
			DesktopAdminData result = new DesktopAdminData(isForCopy);
			result.setJSON(get(icnLogin, String.format(ICNREST_DESKTOPADMINDATA, encode(desktop.getId()), isForCopy), "Get Desktop Admin Data"));
			return result;
		} catch (Exception e) {
			return new DesktopAdminData("Unable to get admin data of desktop '" + desktop.getName() + "' - Error: " + e);
		}
	}

	/**
	 * Saves a copied desktop as a new one, or an edited desktop in place.
	 */
	public static SaveDesktopResult saveDesktop(ICNLogin icnLogin, DesktopAdminData desktop) {
		SaveDesktopResult result = new SaveDesktopResult();
		try {
			// The copy flag comes from the admin data. Data fetched for a copy is posted with
			// copy=true, and data fetched for editing with copy=false.
			result.setJSON(post(icnLogin, String.format(ICNREST_SAVEDESKTOP, desktop.isForCopy()), new StringEntity(desktop.getJSONForPost(), ContentType.APPLICATION_JSON), "Save Desktop"));
		} catch (Exception e) {
			result.setError("Unable to save desktop '" + desktop.getName() + "' - Error: " + e);
		}
		return result;
	}

	public static DesktopDeletionResult deleteDesktop(ICNLogin icnLogin, Desktop desktop) {
		DesktopDeletionResult result = new DesktopDeletionResult();
		try {
			// POST with no body; the id travels in the query string only.
			result.setJSON(post(icnLogin, String.format(ICNREST_DELETEDESKTOP, encode(desktop.getId())), null, "Delete Desktop"));
		} catch (Exception e) {
			result.setError("Unable to delete desktop '" + desktop.getName() + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * Uploads a desktop export (properties file) for checking; the navigator keeps it for the
	 * import that follows.
	 */
	public static DesktopImportCheckResult checkImportDesktop(ICNLogin icnLogin, String fileName, byte[] desktopProps) {
		// The bytes go as a multipart part named "file", typed as octet stream and carrying the
		// given file name.
		HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody("file", desktopProps, ContentType.APPLICATION_OCTET_STREAM, fileName).build();
		// Not wrapped in try/catch, so a non-200 or non-JSON reply reaches the caller as a
		// RuntimeException.
		return new DesktopImportCheckResult(post(icnLogin, ICNREST_CHECKIMPORTDESKTOP, entity, "Check Import Desktop"));
	}

	public static DesktopImportResult importDesktop(ICNLogin icnLogin, DesktopImportCheckResult checkResult) {
		// If the check reply has no "importId", getImportId returns null and encode turns it into
		// the text "null" in the query.
		return new DesktopImportResult(post(icnLogin, String.format(ICNREST_IMPORTDESKTOP, encode(checkResult.getImportId())), null, "Import Desktop"));
	}

	public static Servers getServers(ICNLogin icnLogin) {
		// Created before the request so that on an exception the same object comes back holding
		// only the error. The other list and result methods follow the same pattern.
		Servers result = new Servers();
		try {
			result.setJSON(get(icnLogin, ICNREST_SERVERS, "Get Servers"));
		} catch (Exception e) {
			result.setError("Unable to get servers - Error: " + e);
		}
		return result;
	}

	public static Connections getConnections(ICNLogin icnLogin) {
		Connections result = new Connections();
		try {
			result.setJSON(get(icnLogin, ICNREST_CONNECTIONS, "Get Connections"));
		} catch (Exception e) {
			result.setError("Unable to get connections - Error: " + e);
		}
		return result;
	}

	public static ViewerMaps getViewerMaps(ICNLogin icnLogin) {
		ViewerMaps result = new ViewerMaps();
		try {
			result.setJSON(get(icnLogin, ICNREST_VIEWERMAPS, "Get Viewer Maps"));
		} catch (Exception e) {
			result.setError("Unable to get viewer maps - Error: " + e);
		}
		return result;
	}

	/**
	 * Saves a new viewer map (id, name, description, mappings in the order the viewers are tried).
	 */
	public static CreateViewerMapResult createViewerMap(ICNLogin icnLogin, JSONObject viewerMap) {
		CreateViewerMapResult result = new CreateViewerMapResult();
		try {
			// The viewer map JSON is posted unchanged as the request body.
			result.setJSON(post(icnLogin, ICNREST_SAVEVIEWERMAP, new StringEntity(viewerMap.toString(), ContentType.APPLICATION_JSON), "Save Viewer Map"));
		} catch (Exception e) {
			// optString gives an empty string when the map has no "name", so the message never
			// holds the text "null" for a missing name.
			result.setError("Unable to save viewer map '" + viewerMap.optString("name") + "' - Error: " + e);
		}
		return result;
	}

	public static ViewerMapDeletionResult deleteViewerMap(ICNLogin icnLogin, ViewerMap viewerMap) {
		ViewerMapDeletionResult result = new ViewerMapDeletionResult();
		try {
			result.setJSON(post(icnLogin, String.format(ICNREST_DELETEVIEWERMAP, encode(viewerMap.getId())), null, "Delete Viewer Map"));
		} catch (Exception e) {
			result.setError("Unable to delete viewer map '" + viewerMap.getName() + "' - Error: " + e);
		}
		return result;
	}

	public static Plugins getPlugins(ICNLogin icnLogin) {
		Plugins result = new Plugins();
		try {
			result.setJSON(get(icnLogin, ICNREST_PLUGINS, "Get Plugins"));
		} catch (Exception e) {
			result.setError("Unable to get plugins - Error: " + e);
		}
		return result;
	}

	/**
	 * Has the navigator load the plug-in jar at the given path (on the navigator's file system).
	 */
	public static LoadPluginResult loadPlugin(ICNLogin icnLogin, String jarFilePath) {
		LoadPluginResult result = new LoadPluginResult();
		try {
			// Loading is a GET, with the jar path encoded into the fileName query parameter.
			JSONObject json = get(icnLogin, String.format(ICNREST_LOADPLUGIN, encode(jarFilePath)), "Load Plugin");
			// A 200 reply can still report failure. When it contains "errors", the result is
			// marked failed with the reply indented by one space.
			result.setJSON(jarFilePath, json);
			if (json.has("errors")) {
				result.setError(json.toString(1));
			}
		} catch (Exception e) {
			result.setError("Unable to load plugin '" + jarFilePath + "' - Error: " + e);
		}
		return result;
	}

	public static SavePluginResult savePlugin(ICNLogin icnLogin, LoadPluginResult plugin, int ordering, Map<String, Object> configuration) {
		SavePluginResult result = new SavePluginResult();
		try {
			// The body comes from the loaded plugin's JSON combined with the given ordering and
			// configuration map, so loadPlugin has to run before this call.
			result.setJSON(post(icnLogin, ICNREST_SAVEPLUGIN, new StringEntity(plugin.getJSONForPost(ordering, configuration), ContentType.APPLICATION_JSON), "Save Plugin"));
		} catch (Exception e) {
			result.setError("Unable to save plugin '" + plugin.getName() + "' - Error: " + e);
		}
		return result;
	}

	public static DeletePluginResult deletePlugin(ICNLogin icnLogin, Plugin plugin) {
		DeletePluginResult result = new DeletePluginResult();
		try {
			result.setJSON(post(icnLogin, String.format(ICNREST_DELETEPLUGIN, encode(plugin.getId())), null, "Delete Plugin"));
		} catch (Exception e) {
			result.setError("Unable to delete plugin '" + plugin.getName() + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * Checks that the external data services plug-in reaches its data source.
	 */
	public static VerifyEDSPluginResult verifyEDSPlugin(ICNLogin icnLogin, String pluginId, String dataSourcePluginName) {
		VerifyEDSPluginResult result = new VerifyEDSPluginResult();
		try {
			// The plugin id and the data source name are each encoded into their own query
			// parameter.
			result.setJSON(get(icnLogin, String.format(ICNREST_VERIFYEDSPLUGIN, encode(pluginId), encode(dataSourcePluginName)), "Verify EDS Plugin"));
		} catch (Exception e) {
			result.setError("Unable to verify plugin '" + pluginId + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * What was transferred so far from the workflow definition document at the path (work class name
	 * and whether it exists on the workflow system of the connection point).
	 */
	public static TransferedWorkflows getTransferedWorkflows(ICNLogin icnLogin, String repositoryId, String connectionPoint, String path) {
		TransferedWorkflows result = new TransferedWorkflows();
		try {
			result.setJSON(get(icnLogin, String.format(ICNREST_TRANSFEREDWORKFLOWS, encode(repositoryId), encode(connectionPoint), encode(path)), "Get Transfered Workflows"));
		} catch (Exception e) {
			result.setError("Unable to get transfered workflows of '" + path + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * Transfers the workflow definition document at the path to the workflow system of the
	 * connection point.
	 */
	public static TransferedWorkflowResult transferWorkflow(ICNLogin icnLogin, String repositoryId, String connectionPoint, String path) {
		TransferedWorkflowResult result = new TransferedWorkflowResult();
		try {
			// POST with no body. All three values go into the query string, as in
			// getTransferedWorkflows.
			result.setJSON(post(icnLogin, String.format(ICNREST_TRANSFERWORKFLOW, encode(repositoryId), encode(connectionPoint), encode(path)), null, "Transfer Workflow"));
		} catch (Exception e) {
			result.setError("Unable to transfer workflow '" + path + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * The administration settings (e.g. "administrators").
	 */
	public static JSONObject getAdminSettings(ICNLogin icnLogin) {
		// Not wrapped in try/catch, so a failed request throws a RuntimeException and never
		// returns null.
		return get(icnLogin, ICNREST_ADMINSETTINGS, "Get Admin Settings");
	}

	public static UpdateAdminSettingsResult updateAdminSettings(ICNLogin icnLogin, JSONObject settings) {
		UpdateAdminSettingsResult result = new UpdateAdminSettingsResult();
		try {
			// The whole settings object is posted as JSON, and the reply goes to setUpdateResult.
			result.setUpdateResult(post(icnLogin, ICNREST_SAVEADMINSETTINGS, new StringEntity(settings.toString(), ContentType.APPLICATION_JSON), "Save Admin Settings"));
		} catch (Exception e) {
			result.setError("Unable to save administration settings - Error: " + e);
		}
		return result;
	}

	/**
	 * GET in the login's session; the JSON reply of a 200 response, else a RuntimeException
	 * naming code and response.
	 */
	protected static JSONObject get(ICNLogin icnLogin, String path, String label) {
		// The login's getDebug supplies the ILog. The full URL is the base URL plus the path, and
		// a GET sends no body.
		HTTPResponseWrapper rsp = executeRESTGetRequest(icnLogin.getDebug(), icnLogin.getRetrievalConfig(), icnLogin.getCookieStore(), icnLogin.getICNBaseUrl() + path, getSecurityTokenHeader(icnLogin), null, AUTHTARGET.CP4BA, label);
		return toJSON(icnLogin.getDebug(), rsp, label);
	}

	/**
	 * POST in the login's session; the JSON reply of a 200 response, else a RuntimeException
	 * naming code and response.
	 */
	protected static JSONObject post(ICNLogin icnLogin, String path, HttpEntity entity, String label) {
		// The entity can be null, as with the delete, import and transfer calls, which carry
		// everything in the query.
		HTTPResponseWrapper rsp = executeRESTPostRequest(icnLogin.getDebug(), icnLogin.getRetrievalConfig(), icnLogin.getCookieStore(), icnLogin.getICNBaseUrl() + path, getSecurityTokenHeader(icnLogin), AUTHTARGET.CP4BA, label, entity);
		return toJSON(icnLogin.getDebug(), rsp, label);
	}

	private static JSONObject toJSON(ILog log, HTTPResponseWrapper rsp, String label) {
		// Both conditions are needed, so a 200 reply with non-JSON content also ends in the
		// exception below.
		if (rsp.getResponseCode() == 200 && rsp.isJSON()) {
			// The pretty-formatted reply is built only when FINEST logging is on for this class.
			if (log.isFinestLoggable(CLASSNAME)) {
				log.log(LogLevel.FINEST, CLASSNAME, "toJSON", label + " response:\n" + rsp.getPrettyFormatted());
			}
			return rsp.getAsJSONObject();
		}
		// The message holds the label, response code, reason phrase and formatted body. Callers
		// that catch it copy the message into their result's error.
		throw new RuntimeException(label + " failed - response code '" + rsp.getResponseCode() + "', response phrase '" + rsp.getReasonPhrase() + "' Response: " + rsp.getPrettyFormatted());
	}

	protected static String encode(String value) {
		// String.valueOf turns a null value into "null" instead of throwing. Form encoding in
		// UTF-8 writes a space as "+" and a slash as "%2F".
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}
