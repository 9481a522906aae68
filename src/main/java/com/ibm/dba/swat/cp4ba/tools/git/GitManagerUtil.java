/*
 * Every REST call goes through call, which builds the full URL (adding /api/v1 for Gitea), opens a
 * new HTTP client for that one request, lets request attach token or basic authentication, and
 * hands back status code and body text. Downloads go through download instead, which keeps the
 * body in memory or writes it to a temporary file that is then moved onto the target. The
 * organization, repository and token methods turn status codes into OrgInfo, RepoInfo, GitToken or
 * booleans. Most of them catch failures into an error message, but hasToken, deleteToken and the
 * download variants report failures differently, as noted on each.
 */
package com.ibm.dba.swat.cp4ba.tools.git;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Access to Git servers: downloading files (resources, scripts, config files) over HTTP(S), and the
 * organizations, repositories and access tokens of a Gitea server (REST API under /api/v1) or a
 * GitHub-style server (the given URL is the API root). Authentication is a token when given,
 * otherwise user and password.
 */
public class GitManagerUtil {
	/**
	 * Used both to check whether fine logging is on for this class and to tag the log entries
	 * written here.
	 */
	private static final String CLASSNAME = GitManagerUtil.class.getName();

	/**
	 * Status code and body text of one API call; the body is an empty string when the response had
	 * no entity.
	 */
	private static class Response {
		int code;
		String body;
	}

	/**
	 * Downloads into memory (DownloadResult.content); success means HTTP 200.
	 */
	public static DownloadResult downloadFile(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String token) {
		// Passing no target file makes download buffer the whole body in DownloadResult.content.
		return download(log, disableSSLCheck, useGitea, url, user, pwd, token, null);
	}

	/**
	 * Downloads into path/fileName (fileName null: the last part of the URL). An existing file is
	 * kept, and nothing downloaded, unless replaceExisting is set; it is replaced only once the
	 * download succeeded.
	 */
	public static DownloadResult downloadFile(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String token,
			String path, String fileName, boolean replaceExisting) {
		long start = System.currentTimeMillis();
		if (fileName == null) {
			String urlPath = URI.create(url).getPath();
			fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
		}
		File target = new File(path, fileName);
		// Captured before any download, so fileExisted and fileOverwritten describe the state
		// before this call.
		boolean existed = target.exists();
		// The skip reports success without any HTTP call, so httpStatusCode stays -1 and content
		// stays null.
		if (existed && !replaceExisting) {
			DownloadResult result = new DownloadResult();
			result.success = true;
			result.path = path;
			result.fileName = fileName;
			result.fileExisted = true;
			result.dureation = System.currentTimeMillis() - start;
			return result;
		}
		DownloadResult result = download(log, disableSSLCheck, useGitea, url, user, pwd, token, target);
		result.path = path;
		result.fileName = fileName;
		result.fileExisted = existed;
		// True only when a file was there and the new download was moved over it; a failed
		// download leaves the old file untouched because data goes to the temporary file first.
		result.fileOverwritten = existed && result.success;
		result.dureation = System.currentTimeMillis() - start;
		return result;
	}

	private static DownloadResult download(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String token, File target) {
		long start = System.currentTimeMillis();
		DownloadResult result = new DownloadResult();
		// Gitea servers get the CP client settings and others the GITHUB ones; the client closes
		// when the try block ends, so the body must be fully consumed inside the handler.
		try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, disableSSLCheck, useGitea ? HttpUtil.TARGET.CP : HttpUtil.TARGET.GITHUB)) {
			HttpUriRequestBase get = request("GET", url, user, pwd, token);
			httpclient.execute(get, response -> {
				result.httpStatusCode = response.getCode();
				// Only status 200 with a body counts as success; any other code, including other
				// 2xx codes, is recorded as an error.
				if (response.getCode() == 200 && response.getEntity() != null) {
					ContentType contentType = HttpUtil.getContentType(response);
					// Falls back to UTF-8 when the content type names no charset; callers decode
					// content with the recorded encoding, as GitBasedBootstrapping does for
					// directory listings.
					Charset charset = HttpUtil.getCharset(contentType, StandardCharsets.UTF_8);
					result.encoding = charset.name();
					try (InputStream in = response.getEntity().getContent()) {
						if (target != null) {
							target.getAbsoluteFile().getParentFile().mkdirs();
							// Writing to "<target>.download" and moving it only after the full
							// copy means the target never holds a partly written file; a temporary
							// file left over from before is replaced.
							File tmp = new File(target.getAbsolutePath() + ".download");
							result.downloadSize = Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
							Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
						} else {
							result.content = new ByteArrayOutputStream();
							in.transferTo(result.content);
							result.downloadSize = result.content.size();
						}
					}
					// Set only after the body was fully stored, so a failure while reading leaves
					// success false with the error filled in by the catch.
					result.success = true;
				} else {
					result.error = "HTTP status " + response.getCode() + " - " + response.getReasonPhrase();
					// Drains the unused body so the connection can be released.
					EntityUtils.consume(response.getEntity());
				}
				return null;
			});
		} catch (Exception e) {
			// No exception leaves download: connection and I/O failures become error text, so
			// callers must check success.
			result.error = e.toString();
		}
		// Covers only the request; the file variant overwrites it with a time that also includes
		// the existence check.
		result.dureation = System.currentTimeMillis() - start;
		// Guarded so the log message is only built when fine logging is enabled.
		if (log.isFineLoggable(CLASSNAME)) {
			log.log(LogLevel.FINE, CLASSNAME, "downloadFile", result.dureation, "GET '" + url + "' - Status " + result.httpStatusCode + (result.error != null ? " - Error: " + result.error : ""));
		}
		return result;
	}

	/**
	 * Never throws, because the RuntimeException from call is caught; it returns "OK" on 200 from
	 * /user and a readable failure text otherwise.
	 */
	public static String canConnectToGit(ILog log, boolean isFineLoggable, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String token) {
		try {
			Response rsp = call(log, disableSSLCheck, useGitea, "GET", url, "/user", user, pwd, token, null);
			return rsp.code == 200 ? "OK" : "Connection test to '" + url + "' failed - HTTP status " + rsp.code + " - " + rsp.body;
		} catch (Exception e) {
			return "Connection test to '" + url + "' failed - Error: " + e;
		}
	}

	public static OrgInfo getOrg(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String token, String org) {
		OrgInfo info = new OrgInfo(org);
		try {
			Response rsp = call(log, disableSSLCheck, useGitea, "GET", url, "/orgs/" + org, user, pwd, token, null);
			// A 404 just means the organization is missing: doesExist is false with no error,
			// while any other non-200 code also sets an error.
			info.doesExist = rsp.code == 200;
			if (rsp.code != 200 && rsp.code != 404) info.errorMessage = "HTTP status " + rsp.code + " - " + rsp.body;
		} catch (Exception e) {
			info.errorMessage = e.toString();
		}
		return info;
	}

	/**
	 * The organization, and (Gitea) whether the user may create repositories in it; an existing
	 * organization the user cannot create repositories in gets an error message.
	 */
	public static OrgInfo canCreateProjectsInOrg(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String token, String org) {
		OrgInfo info = getOrg(log, disableSSLCheck, useGitea, url, user, pwd, token, org);
		// Only Gitea gets the permission check; e.g. a 200 reply with can_create_repository false,
		// or any non-200 reply, sets the error message.
		if (info.doesExist && useGitea) {
			try {
				Response rsp = call(log, disableSSLCheck, useGitea, "GET", url, "/user/orgs/" + org + "/permissions", user, pwd, token, null);
				if (rsp.code != 200 || !new JSONObject(rsp.body).optBoolean("can_create_repository")) {
					info.errorMessage = "User '" + user + "' cannot create repositories in organization '" + org + "'";
				}
			} catch (Exception e) {
				info.errorMessage = e.toString();
			}
		} else if (!info.doesExist && info.errorMessage == null) {
			// Reached only when the lookup itself reported no error, so a failed lookup keeps its
			// own message.
			info.errorMessage = "Organization '" + org + "' does not exist";
		}
		return info;
	}

	public static OrgInfo createOrg(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String token, String org, String description) {
		OrgInfo info = new OrgInfo(org);
		try {
			// Gitea takes the new organization's name under "username", while the GitHub-style API
			// takes it under "login".
			JSONObject body = new JSONObject().put(useGitea ? "username" : "login", org).put("description", description);
			Response rsp = call(log, disableSSLCheck, useGitea, "POST", url, "/orgs", user, pwd, token, body.toString());
			// Only 201 counts as created; any other code, even 200, leaves created and doesExist
			// false and sets an error.
			info.created = rsp.code == 201;
			info.doesExist = info.created;
			if (!info.created) info.errorMessage = "HTTP status " + rsp.code + " - " + rsp.body;
		} catch (Exception e) {
			info.errorMessage = e.toString();
		}
		return info;
	}

	public static RepoInfo deleteRepo(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String token, String org, String repo) {
		RepoInfo info = new RepoInfo(repo);
		try {
			Response rsp = call(log, disableSSLCheck, useGitea, "DELETE", url, "/repos/" + org + "/" + repo, user, pwd, token, null);
			// 200 or 204 means deleted, and 404 means already gone with no error; any other code
			// keeps doesExist true and sets an error.
			info.isDeleted = rsp.code == 204 || rsp.code == 200;
			info.doesExist = !info.isDeleted && rsp.code != 404;
			if (!info.isDeleted && info.doesExist) info.errorMessage = "HTTP status " + rsp.code + " - " + rsp.body;
		} catch (Exception e) {
			// After a failed call the repository is assumed to still exist.
			info.doesExist = true;
			info.errorMessage = e.toString();
		}
		return info;
	}

	/**
	 * Deletes the organization; with deleteRepos its repositories first (an organization holding
	 * repositories cannot be deleted).
	 */
	public static OrgInfo deleteOrg(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String token, String org, boolean deleteRepos) {
		OrgInfo info = new OrgInfo(org);
		// Starts as existing, so a failure before the delete request reports the organization as
		// still present.
		info.doesExist = true;
		try {
			if (deleteRepos) {
				// If listing the repositories does not return 200, no repository is deleted, but
				// deleting the organization is still tried. Every listed repository gets its own
				// delete, and its outcome is collected whether it succeeded or not.
				Response repos = call(log, disableSSLCheck, useGitea, "GET", url, "/orgs/" + org + "/repos", user, pwd, token, null);
				if (repos.code == 200) {
					JSONArray arr = new JSONArray(repos.body);
					for (int i = 0; i < arr.length(); i++) {
						info.deletedRepos.add(deleteRepo(log, disableSSLCheck, useGitea, url, user, pwd, token, org, arr.getJSONObject(i).getString("name")));
					}
				}
			}
			Response rsp = call(log, disableSSLCheck, useGitea, "DELETE", url, "/orgs/" + org, user, pwd, token, null);
			info.deleted = rsp.code == 204 || rsp.code == 200;
			info.doesExist = !info.deleted && rsp.code != 404;
			// Unlike deleteRepo, a 404 here also sets an error message, even though doesExist
			// becomes false.
			if (!info.deleted) info.errorMessage = "HTTP status " + rsp.code + " - " + rsp.body;
		} catch (Exception e) {
			info.errorMessage = e.toString();
		}
		return info;
	}

	/**
	 * The token endpoints authenticate with user and password only, since no token is passed. A
	 * non-200 reply throws IllegalStateException, and failures from call propagate.
	 */
	public static boolean hasToken(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String tokenName) {
		Response rsp = call(log, disableSSLCheck, useGitea, "GET", url, "/users/" + user + "/tokens", user, pwd, null, null);
		if (rsp.code != 200) {
			throw new IllegalStateException("Unable to list tokens of user '" + user + "' - HTTP status " + rsp.code + " - " + rsp.body);
		}
		JSONArray arr = new JSONArray(rsp.body);
		for (int i = 0; i < arr.length(); i++) {
			// Exact, case-sensitive comparison of token names.
			if (tokenName.equals(arr.getJSONObject(i).optString("name"))) return true;
		}
		return false;
	}

	/**
	 * Any status other than 200 or 204 gives false; failures from call propagate.
	 */
	public static boolean deleteToken(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String tokenName) {
		Response rsp = call(log, disableSSLCheck, useGitea, "DELETE", url, "/users/" + user + "/tokens/" + tokenName, user, pwd, null, null);
		return rsp.code == 204 || rsp.code == 200;
	}

	public static GitToken createToken(ILog log, boolean disableSSLCheck, boolean useGitea, String url, String user, String pwd, String tokenName, List<GiteaScopes> scopes) {
		JSONArray scopeArr = new JSONArray();
		// The labels go out as plain strings; e.g. SCOPE_REPO becomes "repo".
		for (GiteaScopes scope : scopes) scopeArr.put(scope.label);
		try {
			Response rsp = call(log, disableSSLCheck, useGitea, "POST", url, "/users/" + user + "/tokens", user, pwd, null, new JSONObject().put("name", tokenName).put("scopes", scopeArr).toString());
			if (rsp.code == 201) {
				// The token value is read from the "sha1" field of the 201 reply.
				return new GitToken(true, tokenName, new JSONObject(rsp.body).getString("sha1"), null);
			}
			return new GitToken(false, tokenName, null, "HTTP status " + rsp.code + " - " + rsp.body);
		} catch (Exception e) {
			return new GitToken(false, tokenName, null, e.toString());
		}
	}

	private static HttpUriRequestBase request(String method, String url, String user, String pwd, String token) {
		HttpUriRequestBase request = new HttpUriRequestBase(method, URI.create(url));
		// A token takes precedence over user and password, sent as "token <value>". With neither,
		// the request goes out without authentication.
		if (token != null) {
			request.setHeader(HttpUtil.AUTHORIZATION_HEADER, "token " + token);
		} else if (user != null) {
			request.setHeader(HttpUtil.getBasicAuthHeader(user, pwd));
		}
		return request;
	}

	private static Response call(ILog log, boolean disableSSLCheck, boolean useGitea, String method, String url, String apiPath, String user, String pwd, String token, String jsonBody) {
		String fullUrl = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + (useGitea ? "/api/v1" : "") + apiPath;
		try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, disableSSLCheck, useGitea ? HttpUtil.TARGET.CP : HttpUtil.TARGET.GITHUB)) {
			HttpUriRequestBase request = request(method, fullUrl, user, pwd, token);
			// A JSON body is attached only when one is given; the GET and DELETE calls pass null.
			if (jsonBody != null) request.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
			Response rsp = httpclient.execute(request, response -> {
				Response r = new Response();
				r.code = response.getCode();
				// The body is always decoded as UTF-8, whatever charset the response declares.
				r.body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
				return r;
			});
			if (log.isFineLoggable(CLASSNAME)) {
				log.log(LogLevel.FINE, CLASSNAME, "call", method + " '" + fullUrl + "' - Status " + rsp.code);
			}
			return rsp;
		} catch (Exception e) {
			// Any failure, I/O included, is wrapped with the full URL; methods such as getOrg
			// catch it into their errorMessage.
			throw new RuntimeException("Error calling Git server '" + fullUrl + "' - " + e, e);
		}
	}
}
