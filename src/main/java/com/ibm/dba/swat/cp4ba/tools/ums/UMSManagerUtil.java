/*
 * Registers an OAuth client with UMS over one HTTP client: a GET for the client id, then, unless
 * it returns 200, a POST of the filled-in JSON template. Both requests go through call with the
 * same Basic header, and call turns each response into a RegistrationResult. Any exception is
 * logged and returned as a failed result with code -1 rather than thrown.
 */
package com.ibm.dba.swat.cp4ba.tools.ums;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;

/**
 * Calls to the User Management Service (UMS): OAuth client registration on its OIDC registration
 * endpoint, authenticated as the UMS admin.
 */
public class UMSManagerUtil {
	public static final String CLASSNAME = UMSManagerUtil.class.getName();

	private static final String REGISTRATION = "/oidc/endpoint/ums/registration";

	/**
	 * Registers the client from the JSON template, with client id, name and secret set to the given
	 * values. A client id that is registered already is reported, not registered again.
	 */
	public static RegistrationResult registerUMSClientId(ILog log, boolean disableSSLCheck, String umsUrl, String umsAdminUser, String umsAdminPassword,
			String clientId, String clientName, String clientSecret, String registrationTemplate) {
		// The header is Base64 of "user:password" in UTF-8, built once and reused for both
		// requests.
		String basic = "Basic " + Base64.getEncoder().encodeToString((umsAdminUser + ":" + umsAdminPassword).getBytes(StandardCharsets.UTF_8));
		try (CloseableHttpClient client = HttpUtil.getHttpclient(log, disableSSLCheck, HttpUtil.TARGET.CP)) {
			RegistrationResult existing = call(client, new HttpGet(umsUrl + REGISTRATION + "/" + clientId), basic, null);
			// Only status 200 counts as already registered; any other status, such as 404, goes on
			// to the POST.
			if (existing.responseCode == 200) return new RegistrationResult(true, true, existing.responseCode, existing.response);

			JSONObject registration = new JSONObject(registrationTemplate);
			// put replaces any client_id, client_name or client_secret the template already holds;
			// an invalid template makes the JSONObject constructor throw, which ends in the catch
			// below.
			registration.put("client_id", clientId);
			registration.put("client_name", clientName);
			registration.put("client_secret", clientSecret);
			RegistrationResult created = call(client, new HttpPost(umsUrl + REGISTRATION), basic, registration.toString());
			// call always returns success false, so success is decided here: 200 or 201 count,
			// while e.g. 409 stays false with its body in response.
			created.success = created.responseCode == 200 || created.responseCode == 201;
			return created;
		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "registerUMSClientId", "Error registering client '" + clientId + "' - " + e + "\n" + Util.getStacktrace(e));
			return new RegistrationResult(false, false, -1, e.toString());
		}
	}

	private static RegistrationResult call(CloseableHttpClient client, HttpUriRequestBase request, String authorization, String body) throws Exception {
		request.setHeader("Authorization", authorization);
		request.setHeader("Accept", "application/json");
		// Only the POST passes a body, sent as application/json.
		if (body != null) request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		// The handler reads the body before the response is closed; a response without an entity
		// gives a null response text.
		return client.execute(request, response -> new RegistrationResult(false, false, response.getCode(),
				response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null));
	}
}
