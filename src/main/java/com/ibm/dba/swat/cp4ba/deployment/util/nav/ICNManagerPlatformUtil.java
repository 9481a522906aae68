/*
 * Reads and changes the applications and automation services of one configuration on one server
 * through the navigator. Each method fills a path with the encoded server id and configuration id,
 * plus an app id or the type text, calls the inherited get or post, and wraps the JSON reply.
 * Failure handling differs per method: the app listing logs and returns null, the endpoint update
 * records the error on its result, and the permission, group and import calls catch nothing, so
 * any exception from get, post or encode reaches the caller.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.AppImportResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.Application;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.Applications;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.SetAppPermissionsResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.UpdateDefinedEndpointResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of the navigator's platform services: the applications and automation services of an
 * application engine configuration on the solution server, their permissions, and their import.
 */
public class ICNManagerPlatformUtil extends ICNManagerUtil {
	public static final String CLASSNAME = ICNManagerPlatformUtil.class.getName();

	private static final String ICNREST_APPS = "/navigator/jaxrs/platform/getApps?server=%s&config=%s&type=%s";
	private static final String ICNREST_APPPERMISSIONS = "/navigator/jaxrs/platform/getAppPermissions?server=%s&config=%s&appId=%s";
	private static final String ICNREST_GROUPS = "/navigator/jaxrs/platform/getGroups?server=%s&config=%s&filter=%s";
	private static final String ICNREST_SETAPPPERMISSIONS = "/navigator/jaxrs/platform/setAppPermissions?server=%s&config=%s&appId=%s";
	private static final String ICNREST_UPDATEENDPOINT = "/navigator/jaxrs/platform/updateEndpoint?server=%s&config=%s&appId=%s";
	private static final String ICNREST_IMPORTAPP = "/navigator/jaxrs/platform/importApp?server=%s&config=%s&type=%s";

	/**
	 * Query value for the type parameter: true gives application, false gives service; the listing
	 * and the import use it, and it is not encoded.
	 */
	private static String type(boolean isApplication) {
		return isApplication ? "application" : "service";
	}

	/**
	 * The applications (or automation services) of the configuration; null when they cannot be read.
	 */
	public static Applications getAppConfigurationsServices(ICNLogin icnLogin, Server server, Connection appConfig, boolean isApplication) {
		try {
			JSONObject json = get(icnLogin, String.format(ICNREST_APPS, encode(server.getId()), encode(appConfig.getId()), type(isApplication)), "Get Apps");
			// A reply without an apps key gives an empty list, so only a failed call yields null.
			return new Applications(server, appConfig, isApplication, json.has("apps") ? json.getJSONArray("apps") : new JSONArray());
		} catch (Exception e) {
			// Logged at FINE only; the caller sees the failure just as a null return.
			icnLogin.getDebug().log(LogLevel.FINE, CLASSNAME, "getAppConfigurationsServices", "Unable to get apps - Error: " + e);
			return null;
		}
	}

	public static Permissions getPermissionsForApp(ICNLogin icnLogin, Server server, Connection appConfig, Application app) {
		JSONObject json = get(icnLogin, String.format(ICNREST_APPPERMISSIONS, encode(server.getId()), encode(appConfig.getId()), encode(app.getId())), "Get App Permissions");
		// optJSONArray gives null when permissions is absent or not an array, and that null is
		// passed to Permissions as is, along with the fixed text update.
		return new Permissions("update", json.optJSONArray("permissions"));
	}

	/**
	 * The users and groups whose name matches the filter, as permission entries.
	 */
	public static Permissions getGroupsForApps(ICNLogin icnLogin, Server server, Connection appConfig, String filter) {
		// The filter is encoded into the query; the reply is read with the same permissions key as
		// for a single app.
		JSONObject json = get(icnLogin, String.format(ICNREST_GROUPS, encode(server.getId()), encode(appConfig.getId()), encode(filter)), "Get Groups");
		return new Permissions("update", json.optJSONArray("permissions"));
	}

	public static SetAppPermissionsResult setAppPermissions(ICNLogin icnLogin, Server server, Connection appConfig, Application app, Permissions permissions) {
		// The body is the permissions' toJSON text; the reply is handed whole to the result.
		JSONObject json = post(icnLogin, String.format(ICNREST_SETAPPPERMISSIONS, encode(server.getId()), encode(appConfig.getId()), encode(app.getId())),
				new StringEntity(permissions.toJSON().toString(), ContentType.APPLICATION_JSON), "Set App Permissions");
		return new SetAppPermissionsResult(json);
	}

	public static AppImportResult importApplicationOrAutomationService(ICNLogin icnLogin, Server server, Connection appConfig, boolean isApplication, String fileName, byte[] content) {
		// Sends one multipart part named file holding the bytes as octet-stream with fileName as
		// its file name; the isApplication flag picks the type in the query and is handed to the
		// result too.
		JSONObject json = post(icnLogin, String.format(ICNREST_IMPORTAPP, encode(server.getId()), encode(appConfig.getId()), type(isApplication)),
				MultipartEntityBuilder.create().addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM, fileName).build(), "Import App");
		return new AppImportResult(isApplication, json);
	}

	/**
	 * Points the defined endpoint of an automation service at the given URL with the given
	 * credentials.
	 */
	public static UpdateDefinedEndpointResult updateDefinedEndpoint(ICNLogin icnLogin, Server server, Connection appConfig, Application automationService, String url, String username, String password) {
		UpdateDefinedEndpointResult result = new UpdateDefinedEndpointResult();
		try {
			// org.json's put drops a key given a null value, so a null username or password leaves
			// that field out of the body rather than sending null.
			JSONObject endpoint = new JSONObject().put("url", url).put("username", username).put("password", password);
			result.setJSON(post(icnLogin, String.format(ICNREST_UPDATEENDPOINT, encode(server.getId()), encode(appConfig.getId()), encode(automationService.getId())),
					new StringEntity(endpoint.toString(), ContentType.APPLICATION_JSON), "Update Defined Endpoint"));
		} catch (Exception e) {
			result.setError("Unable to update the endpoint of '" + automationService.getName() + "' - Error: " + e);
		}
		return result;
	}
}
