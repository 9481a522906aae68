/*
 * Wraps the content services GraphQL endpoint of a Cloud Pak deployment into document and folder
 * operations: searches, uploads, deletes, permission updates and downloads. Most public methods
 * load a template text from the classpath folder of this class, replace its $NAME$ placeholders
 * with JSON-escaped values, wrap the text in a JSON body and hand it to the private
 * executeGraphQL. That method logs in, adds an XSRF token and returns code, mime type and body.
 * Composite methods chain these calls: a create can first delete a same-named document found by an
 * earlier named-document search, and then sets permissions for the configured admin user and
 * group. Downloads use a separate GET with the same login and token, and main is a hand-run
 * harness that drives the whole flow.
 */
package com.ibm.dba.swat.cp4ba.tools.graphql;

import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.enums.MeetingType;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.BaseCP4BAHttpRetriever;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.http.HTTPRspHandler;
import com.ibm.dba.swat.cp4ba.util.http.HTTPStringBodyResponse;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class ECMGraphQLHelper extends BaseCP4BAHttpRetriever {
	public static final String CLASSNAME = ECMGraphQLHelper.class.getName();
	/**
	 * Turns the dotted package name into a slash-separated classpath folder, for example
	 * a.b.graphql becomes a/b/graphql. Every template lookup prefixes this folder, so the template
	 * texts must sit in the same package folder as this class.
	 */
	private static final String PACKAGENAME = ECMGraphQLHelper.class.getName().substring(0, ECMGraphQLHelper.class.getName().lastIndexOf('.')).replace('.', '/');
	
	/**
	 * Captures the operation name: the text after "query " or "mutation " up to the first '(' or
	 * '{', which holds neither. An unnamed operation ("query { ...") has none. DOTALL lets the lazy
	 * group cross line breaks, CASE_INSENSITIVE also accepts "Query" or "MUTATION", and exactly one
	 * space must follow the keyword.
	 */
	private static final String OPERATIONREGEX =  "(?:query|mutation) ([^\\(\\{]+?)[\\(|\\{]";
	/**
	 * UNICODE_CHARACTER_CLASS makes the negated class and the lazy group work on the full Unicode
	 * range, so non-ASCII operation names are captured whole.
	 */
	private static final Pattern OPERATIONPATTERN = Pattern.compile(OPERATIONREGEX, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS ); 
	
	/**
	 * Repository identifier that main passes to every call, substituted for $REPOID$ in the
	 * templates.
	 */
	public static String BAWDOCS_REPOID="BAWDOCS";
	/**
	 * Folder name and file-name filters for the statistics documents; main passes them to
	 * searchNamedDocuments and createSecuredStatsFolder creates this folder under the root when
	 * the search found none.
	 */
	public static String STATS_FOLDERNAME="Stats";
	public static String STATS_WXOFILENAMECONTAINS="WXO";
	public static String STATS_WXOFILEEXTENSION="json";
	public static String STATS_MEETINGSFILEEXTENSION="xls";
	/**
	 * Document names paired with upload file names; each *_FILENAME is built from its *_NAME plus
	 * an extension, for example "OCPUserRecords" becomes "OCPUserRecords.xlsx".
	 */
	public static String REGISTRATIONS_NAME="Registrations";
	public static String REGISTRATIONS_FILENAME_NOEXTENSION="Registrations";
	public static String REGISTRATIONS_FILENAME=REGISTRATIONS_FILENAME_NOEXTENSION + ".xlsx";
	public static String USERRECORDS_NAME="OCPUserRecords";
	public static String USERRECORDS_FILENAME=USERRECORDS_NAME + ".xlsx";
	public static String CREDENTIALS_NAME="Credentials";
	public static String CREDENTIALS_FILENAME=CREDENTIALS_NAME + ".txt";
	public static String BRINGUPLAB_NAME="BringupLab";
	public static String BRINGUPLAB_FILENAME=BRINGUPLAB_NAME + ".xlsx";

	/**
	 * MIME types passed as contentType to the upload methods, where the value is written into the
	 * mutation text through $REPLACE_CONTENTTYPE$ and not into the multipart header.
	 */
	public static String CONTENTTYPE_ZIP="application/zip";
	public static String CONTENTTYPE_XSLX="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static String CONTENTTYPE_XSL="application/vnd.ms-excel";
	public static String CONTENTTYPE_XSLM="application/vnd.ms-excel.sheet.macroEnabled.12";
	public static String CONTENTTYPE_TXT="text/plain";
	public static String CONTENTTYPE_JSON="application/json";
	public static String CONTENTTYPE_PDF="application/pdf";
	public static String CONTENTTYPE_PNG="image/png";
	public static String CONTENTTYPE_JPEG="image/jpeg";
	
	/**
	 * Result of loadDownloadUrlContentWithFileName: the body bytes plus the file name taken from
	 * the Content-Disposition header, or "" when that header is missing or has no quoted filename.
	 */
	public static class DownloadedContent {
		public byte[] content;
		public String fileName;
		
		public DownloadedContent(byte[] content, String fileName) {
			this.content = content;
			this.fileName = fileName;
		}
	}

	/**
	 * Runs any statement with optional variables and caller credentials and never throws for HTTP
	 * or transport failures. Every outcome lands in the returned GraphQLExecutionResult: status
	 * false with a message for a non-2xx code, a non-JSON body or an exception, and the raw body
	 * added whenever a response arrived. The private executeGraphQL uses the caller's credentials
	 * only when both are non-null and the target is not SaaS.
	 */
	public static GraphQLExecutionResult executeGraphQL(ILog log, RetrievalConfig rConfig, String username, String password, String operationName, String stmt, String variables) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "executeGraphQL", "> Entering");
		}
		
		// Without an explicit name the name is taken from the statement. The loop keeps the last
		// match, so in a document with several operations the last one wins. Example: "mutation
		// createfolder($theRepo: String!, ...) {" stops the lazy group at '(' and yields
		// "createfolder".
		if (operationName == null) {
			Matcher matcher = OPERATIONPATTERN.matcher(stmt);
			while (matcher.find() ) {
		        if (matcher.groupCount() > 0) {
		        	operationName = matcher.group(1).trim();
		        }
		    }
		}
		// Passes true unless the trimmed statement starts with "mutation" in any letter case.
		// Example: "  Mutation x {...}" gives false, while "query q {...}" or a bare "{...}" gives
		// true.
		GraphQLExecutionResult result = new GraphQLExecutionResult(!stmt.trim().regionMatches(true, 0, "mutation", 0, 8));
		try {
			HttpEntity entity = getHttpEntityForGraphQL(operationName, stmt, variables);
			HTTPResponseWrapper resp = executeGraphQL(log, rConfig, username, password, entity);
			// Four outcomes are told apart by the 2xx range and by whether the private call judged
			// the body JSON. Only 2xx plus JSON keeps the status untouched; the other three set
			// status false with a message naming the code and/or the mime type.
			if (resp.getResponseCode()>=200 && resp.getResponseCode() < 300) {
				if (resp.isJSON()) {
					if (isFinestLoggable) {
						// Pretty-printing parses the body again, so this happens only when FINEST
						// is enabled.
						log.log(LogLevel.FINEST,  CLASSNAME, "executeGraphQL", "JSON-Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsJSONObject().toString(1));
					}
					result.addResult(resp.getAsString());
				} else {
					if (isFinestLoggable) {
						log.log(LogLevel.FINEST,  CLASSNAME, "executeGraphQL", "Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
					}
					result.setStatus(false, "Response is not of type JSON but '"+resp.getMimeType() + "'");
					result.addResult(resp.getAsString());
				}
			} else {
				if (resp.isJSON()) {
					if (isFinestLoggable) {
						log.log(LogLevel.FINEST,  CLASSNAME, "executeGraphQL", "JSON-Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsJSONObject().toString(1));					
					}
					result.setStatus(false, "Response code is not withon 2xx range but '"+resp.getResponseCode()+"' ("+resp.getReasonPhrase() + ")");
					result.addResult(resp.getAsString());
				} else {
					if (isFinestLoggable) {
						log.log(LogLevel.FINEST,  CLASSNAME, "executeGraphQL", "Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
					}
					result.setStatus(false, "Response code is not withon 2xx range but '"+resp.getResponseCode()+"' ("+resp.getReasonPhrase() + ") nor is it of type JSON but '"+resp.getMimeType() + "'");
					result.addResult(resp.getAsString());
				}
			}
		} catch (Exception e) {
			// Catches the RuntimeException thrown by the private executeGraphQL, for example a
			// failed login or a handler exception. The exception and its stack trace go into the
			// result instead of propagating.
			result.setStatus(false, "Failed to invoke GraphQL interface. Error: " + e + "\nStacktrace:\n" + Util.getStacktrace(e));
		} finally {
			if (isFineLoggable) {
				// Runs on every path, including the exception path, and logs the elapsed
				// milliseconds together with the result.
				log.log(LogLevel.FINE, CLASSNAME, "executeGraphQL", System.currentTimeMillis() - start, "< Exiting - Result '"+result+"'");
			}
		}
		return result;
	}

	/**
	 * Builds the POST body with keys operationName, variables and query. A null operation name or
	 * null variables become JSON null, so both keys are always present. The variables argument is
	 * stored exactly as the string it is given.
	 */
	private static String getJSONForGraphQL(String operationName, String query, String variables) {
		JSONObject json = new JSONObject();
		json.put("operationName", operationName==null ? JSONObject.NULL : operationName);
		json.put("variables", variables==null ? JSONObject.NULL : variables);
		json.put("query", query);
		return json.toString();
	}
	
	/**
	 * Wraps that JSON as a string entity with content type application/json; the multipart upload
	 * builds its own entity instead.
	 */
	private static HttpEntity getHttpEntityForGraphQL(String operationName, String query, String variables) {
		return new StringEntity(getJSONForGraphQL(operationName, query, variables), ContentType.APPLICATION_JSON);
	}
	
	/**
	 * Escapes a value for insertion between quotes that already stand in a template.
	 * JSONObject.quote escapes quotes, backslashes and control characters and wraps the result in
	 * quotes, which are then cut off. Example: He said "hi" becomes He said \"hi\". A null input
	 * returns null, and String.replace then throws NullPointerException, so any null argument that
	 * reaches a placeholder fails the caller.
	 */
	private static String escapeStringValue(String value) {
		if (value == null) {
			return null;
		}
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	/**
	 * Sends one POST to the GraphQL endpoint and returns code, reason phrase, mime type, a JSON
	 * flag and the body. Every exception inside, including login failures, is rethrown as a
	 * RuntimeException. Each call opens a new client and logs in again, so no session is shared
	 * between calls.
	 */
	private static HTTPResponseWrapper executeGraphQL(ILog log, RetrievalConfig rConfig, String username, String password, HttpEntity entity) {

		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		HTTPStringBodyResponse responseHandlerResult = null;
		String url = rConfig.graphQLUrl + (rConfig.graphQLUrl.endsWith("/") ? "" : "/") + "content-services-graphql/graphql";
		// The try-with-resources closes the client on every exit, including the early returns
		// below.
		try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.CP)) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(entity);
			httpPost.setHeader(new BasicHeader("Accept", "application/json"));
	        if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "executeGraphQL", "> Entering - Post URL '"+url+"'"); 
			}
	        // Non-SaaS targets get the header returned by loginToCP; SaaS targets get basic auth
	        // with the admin credentials from the configuration and ignore the caller's username
	        // and password.
	        if (! rConfig.isSaaS) {
	        	String localUsername = null;
	        	String localPassword = null;
	        	// Both values must be non-null to be used; a username without a password falls
	        	// back to the configured admin account.
	        	if (username != null && password != null) {
	        		localUsername = username;
	        		localPassword = password;
	        	} else {
	        		localUsername = rConfig.cp4baAdminUserName;
	        		localPassword = rConfig.cp4baAdminPassword;
	        	}
        		// Passes the identity, platform and UMS URLs plus the UMS client settings from the
        		// configuration, with the remaining credential pairs null, and sets the header it
        		// returns as the Authorization of this POST.
        		Header oauthHeader = loginToCP(log, rConfig.cp4baVersion, AUTHTARGET.CP4BA, httpclient, rConfig.iamIdentityUrl, rConfig.cpdUrl,
        				rConfig.umsSSOUrl, rConfig.umsClientId, rConfig.umsClientSecret, 
        				null, null,
        				localUsername, localPassword, 
        				null, null,
        				rConfig.disableSSLCheck);
        		httpPost.setHeader(oauthHeader);
	        } else {
	        	httpPost.setHeader(HttpUtil.getBasicAuthHeader(rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword));
	        }
 	
			// the XSRF token is sent both as header and as cookie
			String xsrfToken = java.util.UUID.randomUUID().toString();
			// A fresh random UUID is generated per request, so the header and cookie always carry
			// the same value.
			httpPost.setHeader(new BasicHeader("ECM-CS-XSRF-Token",xsrfToken));
			httpPost.setHeader(new BasicHeader("Cookie","ECM-CS-XSRF-Token="+xsrfToken));

			// The handler reads the response inside execute and reports failures in its exception
			// field instead of throwing, which is why that field is checked before the body is
			// used.
			HTTPRspHandler responseHandler = new HTTPRspHandler(null);
			responseHandlerResult = httpclient.execute(httpPost, responseHandler);
			if (responseHandlerResult.exception == null) {
				String responseBody = responseHandlerResult.responseBody;
				// The JSON flag needs a mime type equal to application/json, ignoring case, and a
				// non-empty body. An empty JSON response is therefore returned with the flag
				// false. Either way the status code is passed on unchecked, and callers judge it.
				if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(responseHandlerResult.mimeType) && responseBody != null && responseBody.length()>0) {
					if (isFinestLoggable) {
						log.log(LogLevel.FINEST, CLASSNAME, "executeGraphQL", "POST '"+ url +"' - Status " + responseHandlerResult.code + " (" + responseHandlerResult.reasonPhrase + ")" 
								+ " -\nResponse:\n" + new JSONObject(responseBody).toString(1));
					}
					return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, true, null, responseBody);
				} else {
					if (isFinestLoggable) {
						log.log(LogLevel.FINEST, CLASSNAME, "executeGraphQL", "POST '"+ url +"' - Status " + responseHandlerResult.code + " (" + responseHandlerResult.reasonPhrase + ")" 
								+ " -\nResponse:\n" + responseBody);
					}
					return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, false, null, responseBody);
				}
			}
		} catch (Exception e) {
			// Wraps the cause with the URL so callers see which endpoint failed. The public
			// executeGraphQL catches this; every other caller lets it propagate.
			throw new RuntimeException("Error executing GraphQL '" + url + "' - Error: " + e, e);
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "executeGraphQL", System.currentTimeMillis() - start, "< Exiting");
			}
		}
		// the response handler's exception is thrown once the client has been closed
		throw new RuntimeException("Error executing GraphQL '" + url + "' - Error: " + responseHandlerResult.exception, responseHandlerResult.exception);
	}
	
	/**
	 * Sends the TestConnection template for one repository with the admin credentials. It returns
	 * true only for a 2xx response with a JSON body and false for any other response; exceptions
	 * from the request propagate. With printDebug the response is also written to standard output.
	 */
	public static boolean testConnection(ILog debug, RetrievalConfig rConfig, String repoId, boolean printDebug) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "testConnection", "> Entering");
		}
		boolean result = false;
		try {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/TestConnection.txt");
			String query = FileUtil.readStringFromInputStream(is);
			// Fills the repository placeholder; a null repoId throws NullPointerException here.
			query = query.replace("$REPOID$", escapeStringValue(repoId));
			HttpEntity entity = getHttpEntityForGraphQL(null, query, null);
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			if (resp.getResponseCode()>=200 && resp.getResponseCode() < 300) {
				if (resp.isJSON()) {
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST,  CLASSNAME, "testConnection", "JSON-Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsJSONObject().toString(1));
					}
					if (printDebug) {
						System.out.println("JSON-Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsJSONObject().toString(1));
					}
					// Sets result before returning so the finally block logs the real outcome.
					result = true;
					return true;
				} else {
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST,  CLASSNAME, "testConnection", "Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
					}
					if (printDebug) {
						System.out.println("Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
					}
					result = false;
					return false;
				}
			} else {
				if (resp.isJSON()) {
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST,  CLASSNAME, "testConnection", "JSON-Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsJSONObject().toString(1));					
					}
					if (printDebug) {
						System.out.println("JSON-Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsJSONObject().toString(1));					
					}
				} else {
					if (isFinestLoggable) {
						debug.log(LogLevel.FINEST,  CLASSNAME, "testConnection", "Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
					}
					if (printDebug) {
						System.out.println("Response ("+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
					}
				}
				result = false;
				return false;
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "testConnection", System.currentTimeMillis() - start, "< Exiting - Result '"+result+"'");
			}
		}
	}
	
	/**
	 * Runs the SearchNamedDocs template for one folder with three name/extension filter pairs.
	 * main passes the two meeting file ids with the xls extension and the WXO marker with json.
	 * The JSON response is handed whole to NamedDocSearchResult, which later decides whether a
	 * named document or the folder exists.
	 */
	public static NamedDocSearchResult searchNamedDocuments(ILog debug, RetrievalConfig rConfig, String repoId, String folderName, String fileNameContains1, String fileExtension1, String fileNameContains2, String fileExtension2, String fileNameContains3, String fileExtension3) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "searchNamedDocuments", "> Entering");
		}
		
		try {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/SearchNamedDocs.txt");
			String query = FileUtil.readStringFromInputStream(is);
			// Every argument is substituted, so each of the eight must be non-null even if a
			// caller needs fewer filters. Note the template key spelling FILEXTENSION.
			query = query.replace("$REPOID$", escapeStringValue(repoId));
			query = query.replace("$FOLDER$", escapeStringValue(folderName));
			query = query.replace("$FILEXTENSION1$", escapeStringValue(fileExtension1));
			query = query.replace("$FILENAMECONTAINS1$", escapeStringValue(fileNameContains1));
			query = query.replace("$FILEXTENSION2$", escapeStringValue(fileExtension2));
			query = query.replace("$FILENAMECONTAINS2$", escapeStringValue(fileNameContains2));
			query = query.replace("$FILEXTENSION3$", escapeStringValue(fileExtension3));
			query = query.replace("$FILENAMECONTAINS3$", escapeStringValue(fileNameContains3));
			HttpEntity entity = getHttpEntityForGraphQL(null, query, null);
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			// Only the body type is checked: a JSON error response with a non-2xx code still
			// produces a NamedDocSearchResult, while a non-JSON body throws.
			if (resp.isJSON()) {
				return new NamedDocSearchResult(debug, rConfig.zoneId, rConfig.graphQLUrl, repoId, resp.getAsJSONObject());
			} else {
				throw new RuntimeException("Error searching for admin document '" + folderName + " - Response '"+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "searchNamedDocuments", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	
	
	/**
	 * Lists the download links of documents matched by a creation-date value. Each entry has the
	 * form url|retrievalName. An empty list comes back when the response lacks
	 * data.documents.documents, and a non-JSON response throws.
	 */
	public static List<String> searchDocumentsWithDownloadURL(ILog debug, RetrievalConfig rConfig, String repoId, String creationDate) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "searchDocumentsWithDownloadURL", "> Entering");
		}
		List<String> result = new ArrayList<String>();
		try {
			// Version 21.0.2 uses its own template; every other version uses the default one.
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + (rConfig.cp4baVersion.isCP4BA2102() ? "/SearchDocumentsWithDownloadUrl2102.txt" : "/SearchDocumentsWithDownloadUrl.txt"));
			String query = FileUtil.readStringFromInputStream(is);
			query = query.replace("$REPOID$", escapeStringValue(repoId));
			query = query.replace("$CREATIONDATE$", escapeStringValue(creationDate));
			HttpEntity entity = getHttpEntityForGraphQL(null, query, null);
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			if (resp.isJSON()) {
				JSONObject json = resp.getAsJSONObject();
				if (json.has("data")) {
					JSONObject data = json.getJSONObject("data");
					if (data.has("documents")) {
						JSONObject documents = data.getJSONObject("documents");
						if (documents.has("documents")) {
							JSONArray docsArray = documents.getJSONArray("documents");
							for (int i=0; i<docsArray.length(); i++) {
								JSONObject doc = docsArray.getJSONObject(i);
								if (doc.has("contentElements")) {
									JSONArray contentElements = doc.getJSONArray("contentElements");
									// Only the first content element counts, and it must carry
									// both downloadUrl and retrievalName; documents without one of
									// them are skipped.
									if (contentElements.length()>0 && contentElements.getJSONObject(0).has("downloadUrl") && contentElements.getJSONObject(0).has("retrievalName")) {
										result.add(rConfig.graphQLUrl + "/content-services-graphql" + contentElements.getJSONObject(0).getString("downloadUrl")+"|"+contentElements.getJSONObject(0).getString("retrievalName"));
									}
								}
							}
							return result;
						}
					}
				} 
			} else {
				throw new RuntimeException("Error searching for documents with creation date in document name '" + creationDate + "' - Response '"+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "searchDocumentsWithDownloadURL", System.currentTimeMillis() - start, "< Exiting");
			}
		}
		return result;
	}

	/**
	 * Returns true when findDocsWithTitleInFolder finds at least one document with the title in
	 * that exact folder path. Its exceptions propagate.
	 */
	public static boolean docWithTitleExistsInFolder(ILog debug, RetrievalConfig rConfig, String repoId, String folderPath, String docTitle) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "docWithTitleExistsInFolder", "> Entering");
		}
		try {
			List<DocumentSearchResult> docs = findDocsWithTitleInFolder(debug, rConfig, repoId, folderPath, docTitle);
			if (! docs.isEmpty()) {
				return true;
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "docWithTitleExistsInFolder", System.currentTimeMillis() - start, "< Exiting");
			}
		}
		
		return false;
	}
	
	
	/**
	 * Searches by title, then keeps only the documents filed in a folder whose pathName equals
	 * folderPath exactly, case included. A document gets one entry per matching folder entry,
	 * built from the repository id, the document JSON and that folder JSON.
	 */
	public static List<DocumentSearchResult> findDocsWithTitleInFolder(ILog debug, RetrievalConfig rConfig, String repoId, String folderPath, String docTitle) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "findDocsWithTitleInFolder", "> Entering");
		}
		List<DocumentSearchResult> result = new ArrayList<DocumentSearchResult>();
		try {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/FindDocsWithTitleInFolder.txt");
			String query = FileUtil.readStringFromInputStream(is);
			// Doubles single quotes before JSON escaping, so a quote in the title is written twice
			// into the template text: it's becomes it''s. The doubled title also shows in the
			// error message below. A null title throws NullPointerException here.
			docTitle = docTitle.replace("'", "''");
			query = query.replace("$REPOID$", escapeStringValue(repoId));
			query = query.replace("$DOCNAME$", escapeStringValue(docTitle));
			HttpEntity entity = getHttpEntityForGraphQL(null, query, null);
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			if (resp.isJSON()) {
				JSONObject json = resp.getAsJSONObject();
				if (json.has("data")) {
					JSONObject data = json.getJSONObject("data");
					if (data.has("documents")) {
						JSONObject documents = data.getJSONObject("documents");
						if (documents.has("documents")) {
							JSONArray docsArray = documents.getJSONArray("documents");
							for (int iDocs=0; iDocs<docsArray.length(); iDocs++) {
								JSONObject doc = docsArray.getJSONObject(iDocs);
								if (doc.has("foldersFiledIn")) {
									JSONObject folderFiledIn = doc.getJSONObject("foldersFiledIn");
									if (folderFiledIn.has("folders")) {
										JSONArray foldersArray = folderFiledIn.getJSONArray("folders");
										for (int iFolders=0; iFolders<foldersArray.length(); iFolders++) {
											JSONObject folder = foldersArray.getJSONObject(iFolders);
											// Documents with the title in other folders are
											// dropped, so an empty list can mean that the title
											// exists elsewhere.
											if (folder.has("pathName") && folder.getString("pathName").equals(folderPath)) {
												result.add(new DocumentSearchResult(repoId, doc, folder));
											}
										}
									}
								}
							}
							return result;
						}
					}
				} 
			} else {
				throw new RuntimeException("Error searching for documents with document title '" + docTitle + "' contained in folder '" + folderPath + "' - Response '"+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "findDocsWithTitleInFolder", System.currentTimeMillis() - start, "< Exiting");
			}
		}
		return result;
	}
	
	/**
	 * Deletes one document by id. The update sequence number is inserted as a plain decimal, so it
	 * must be the current value that the search returned for that document. The
	 * DocumentMutationResult carries any GraphQL errors; only a non-JSON body throws.
	 */
	public static DocumentMutationResult deleteDocument(ILog debug, RetrievalConfig rConfig, String repoId, String docId, int updateSequenceNumber) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "deleteDocument", "> Entering");
		}
		try {
			InputStream isGraphQL = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/DeleteDocument.txt");
			String graphQL = FileUtil.readStringFromInputStream(isGraphQL);
			graphQL = graphQL.replace("$REPOID$", escapeStringValue(repoId));
			graphQL = graphQL.replace("$DOCID$", escapeStringValue(docId));
			graphQL = graphQL.replace("$SEQUENCENUMBER$", String.valueOf(updateSequenceNumber));
			HttpEntity entity = getHttpEntityForGraphQL(null, graphQL, null);
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			if (resp.isJSON()) {
				return new DocumentMutationResult(rConfig.graphQLUrl, resp.getAsJSONObject());
			} else {
				throw new RuntimeException("Error deleting document - Response '"+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "deleteDocument", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	
	/**
	 * Creates a document unless the earlier named-document search already holds one named docName.
	 * With replaceExistingDocuments the old one is deleted first, using its id and update sequence
	 * number. Without it, a result for the existing document comes back with no upload at all. A
	 * null search result always leads to a fresh upload.
	 */
	public static DocumentMutationResult createDocumentWithAttachments(ILog debug, RetrievalConfig rConfig, NamedDocSearchResult adminSearchResp, String repoId, String docClass, String docName, Map<String, Object>docProps, String fileName, String contentType, byte[] content, String folderName, boolean replaceExistingDocuments) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createDocumentWithAttachments", "> Entering");
		}
		boolean deletedPreviousDocument = false;
		try {
			if (adminSearchResp != null && adminSearchResp.hasDocument(docName)) {
				if (replaceExistingDocuments) {
					DocumentMutationResult docDeleteResult = deleteDocument(debug, rConfig, repoId , adminSearchResp.getDocId(docName), adminSearchResp.getUpdateSequenceNumber(docName));
					// A failed delete stops the whole call with an exception, so an upload never
					// runs next to a document that is still there.
					if (docDeleteResult.hasError()) {
						throw new RuntimeException("Unable to delete existing document " + docDeleteResult.getMessage());
					} else {
						deletedPreviousDocument = true;
					}
				} else {
					// Rebuilds a result from the search data: base URL, repository, document id
					// and download URL of the existing document. No request is sent.
					return new DocumentMutationResult (adminSearchResp.getGraphQLBaseUrl(), adminSearchResp.getRepoId(), adminSearchResp.getDocId(docName), adminSearchResp.getDownloadUrl(docName));
				}
			}
			DocumentMutationResult mutationResult = createDocumentWithAttachments(debug, rConfig, repoId, docClass, docName, docProps, fileName, contentType, content, folderName);
			// Records on the new result that a same-named document was deleted first, so callers
			// can report the replacement.
			mutationResult.setDeletedPreviousDocument(deletedPreviousDocument);
			return mutationResult;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "createDocumentWithAttachments", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}	
	
	
	
	/**
	 * Uploads content as a new document in folderName through a multipart request: the mutation
	 * JSON goes in the "operations" text part and the bytes in a binary part named nFile. Class,
	 * name, folder, content type and properties are written into the mutation text. The result
	 * carries any GraphQL errors; only a non-JSON body throws.
	 */
	public static DocumentMutationResult createDocumentWithAttachments(ILog debug, RetrievalConfig rConfig, String repoId, String docClass, String docName, Map<String, Object>docProps, String fileName, String contentType, byte[] content, String folderName) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createDocumentWithAttachments", "> Entering");
		}
		try {
			InputStream isGraphQL = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/CreateDocumentWithAttachment.txt");
			String graphQL = FileUtil.readStringFromInputStream(isGraphQL);
			graphQL = graphQL.replace("$REPOID$", escapeStringValue(repoId));
			// The class is written with its own quotes because the template placeholder stands
			// unquoted. Example: docClass Doc gives classIdentifier: "Doc", and null removes the
			// argument entirely.
			String classIdentifier = (docClass==null ? "" : ("classIdentifier: " + JSONObject.quote(docClass)));
			graphQL = graphQL.replace("$CLASSIDENTIFIER$", classIdentifier);
			String docPropsStr = buildDocPropsString(docProps);
			graphQL = graphQL.replace("$DOCPROPS$", docPropsStr);
			graphQL = graphQL.replace("$REPLACE_CONTENTTYPE$", escapeStringValue(contentType));
			graphQL = graphQL.replace("$REPLACE_DOCNAME$", escapeStringValue(docName));
			graphQL = graphQL.replace("$REPLACE_FOLDERNAME$", escapeStringValue(folderName));			
			if (isFinestLoggable) {
				debug.log(LogLevel.FINEST, CLASSNAME, "createDocumentWithAttachments", "GraphQL mutation\n" + graphQL);
			}
			JSONObject jsonObj = new JSONObject();
			// Only a "query" key is set, with no operationName or variables, since every value is
			// already inlined in the text.
			jsonObj.put("query", graphQL);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.EXTENDED);
			builder.addTextBody("operations", jsonObj.toString());
			// The part is sent as application/octet-stream with fileName as its file name; the
			// real content type travels only inside the mutation text.
			builder.addBinaryBody("nFile", content, ContentType.APPLICATION_OCTET_STREAM, fileName);
			HttpEntity entity = builder.build();
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			if (resp.isJSON()) {
				return new DocumentMutationResult(rConfig.graphQLUrl, resp.getAsJSONObject(), false);
			} else {
				throw new RuntimeException("Error creating document - Response '"+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "createDocumentWithAttachments", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	
	
	/**
	 * Renders the property map as the literal text of a GraphQL properties argument, one entry per
	 * line in the map's iteration order; a null or empty map yields "". Example: {Title: "x",
	 * Nums: [1, 2]} becomes properties: [ then {Title: "x"}, then {Nums: [1, 2]}, each line
	 * indented eight spaces, closed by ] indented six. Keys are written unquoted, so they must be
	 * valid GraphQL names.
	 */
	private static String buildDocPropsString(Map<String, Object>docProps) {
		if (docProps == null || docProps.isEmpty()) {
			return "";
		} 
		
		StringBuilder sb = new StringBuilder();
		sb.append("properties: [\n");
		Iterator<Map.Entry<String, Object>> entryIter = docProps.entrySet().iterator();
 		while (entryIter.hasNext()) {
 			Map.Entry<String, Object> entry = entryIter.next();
 			sb.append("        {").append(entry.getKey()).append(": ");
 			// A List becomes a bracketed, comma-separated array, and an empty list gives [].
 			// Elements go through encodeDocProp one by one, so a nested list throws.
 			if (entry.getValue() instanceof List) {
 				sb.append("[");
 				Iterator<Object> iter = ((List)entry.getValue()).iterator();
 				while (iter.hasNext()) {
 					Object entryVal = iter.next();
 					encodeDocProp(sb, entryVal);
 					if (iter.hasNext()) {
 						sb.append(", ");
 					}
 				}
 				sb.append("]");
 			} else {
 				encodeDocProp(sb, entry.getValue());
 			}
   			sb.append("}");
			// A comma separates entries and the last entry gets none.
			if (entryIter.hasNext()) {
				sb.append(",");
			}
			sb.append("\n");
		} 
		sb.append("      ]\n");
		return sb.toString();
	}
	
	/**
	 * Strings are written JSON-quoted and escaped; numbers and booleans via toString, for example
	 * 123 or true. Any other type, null included, throws IllegalArgumentException, which aborts
	 * the whole upload before any request is sent.
	 */
	private static void encodeDocProp(StringBuilder sb, Object value) {
		if (value instanceof String) {
			sb.append(JSONObject.quote((String) value));
		} else if (value instanceof Number){
			sb.append(value);
		} else if (value instanceof Boolean){
			sb.append(value);
		} else {
			throw new IllegalArgumentException("Unsupported type for document property - value '" + value + "' of type '"+(value==null ? "null" : value.getClass().getName())+"'");
		}
		
	}
	
	/**
	 * Applies the permission template to a just-created document, using the fully qualified admin
	 * user and group from the configuration. Both fields must be set, or escapeStringValue returns
	 * null and the replacement throws.
	 */
	public static DocumentMutationResult updateDocumentSecurity(ILog debug, RetrievalConfig rConfig, DocumentMutationResult docCreated) {
		return updateDocumentSecurity(debug, rConfig, docCreated.getRepoId(), docCreated.getDocId(), rConfig.cp4baAdminUserNameFullyQualified, rConfig.cp4baAdminGroupFullyQualified);
	}
	
	
	/**
	 * Loads the UpdateDocumentPermissions template for one document and grants the given admin
	 * user and group. Errors come back inside the result; only a non-JSON body throws.
	 */
	public static DocumentMutationResult updateDocumentSecurity(ILog debug, RetrievalConfig rConfig, String repoId, String docId, String adminUserId, String adminGroupId) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "updateDocumentSecurity", "> Entering");
		}
		try {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/UpdateDocumentPermissions.txt");
			String query = FileUtil.readStringFromInputStream(is);
			query = query.replace("$REPOID$", escapeStringValue(repoId));
			query = query.replace("$DOCID$", escapeStringValue(docId));
			query = query.replace("$ADMINUSER$", escapeStringValue(adminUserId));
			query = query.replace("$ADMINGROUP$", escapeStringValue(adminGroupId));
			HttpEntity entity = getHttpEntityForGraphQL(null, query, null);
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			if (resp.isJSON()) {
				return new DocumentMutationResult(rConfig.graphQLUrl, resp.getAsJSONObject());
			} else {
				throw new RuntimeException("Error updating document security - Response '"+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "updateDocumentSecurity", System.currentTimeMillis() - start, "< Exiting");
			}
		}		
	}
	
	/**
	 * Converts the stream to a byte array and delegates to the String-returning variant, which
	 * returns the download URL, optionally followed by |docName.
	 */
	public static String createSecuredDocumentWithAttachments(ILog debug, RetrievalConfig rConfig, NamedDocSearchResult adminSearchResp, String repoId, String docClass, String docName, Map<String, Object>docProps, String fileName, String contentType, ByteArrayOutputStream content, String folderName, boolean returnURLWithLabel, boolean replaceExistingDocuments) {
		return createSecuredDocumentWithAttachments(debug, rConfig, adminSearchResp, repoId, docClass, docName, docProps, fileName, contentType, content.toByteArray(), folderName, returnURLWithLabel, replaceExistingDocuments);
	}
	
	/**
	 * Creates or reuses the document and then sets its permissions. The created and
	 * deleted-previous flags of the creation step are copied onto the permission result, so
	 * callers see the whole outcome in one object. If creation reports an error, that result is
	 * returned and permissions are left untouched.
	 */
	public static DocumentMutationResult createSecuredDocumentWithAttachments(ILog debug, RetrievalConfig rConfig, NamedDocSearchResult adminSearchResp, String repoId, String docClass, String docName, Map<String, Object>docProps, String fileName, String contentType, byte[] content, String folderName, boolean replaceExistingDocuments) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createSecuredDocumentWithAttachments", "> Entering");
		}
		DocumentMutationResult creationResp = createDocumentWithAttachments(debug, rConfig, adminSearchResp, repoId, docClass, docName, docProps, fileName, contentType, content, folderName, replaceExistingDocuments);
		if (creationResp.hasError() == false) {
			DocumentMutationResult updateSecurityResp = updateDocumentSecurity(debug, rConfig, creationResp); 
			updateSecurityResp.setCreated(creationResp.hasBeenCreated());
			updateSecurityResp.setDeletedPreviousDocument(creationResp.hasDeletedPreviousDocument());
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "createSecuredDocumentWithAttachments", System.currentTimeMillis() - start, "< Exiting");
			}
			return updateSecurityResp;
		} else {
			// error occured !
			return creationResp;
		}
	}

	
	public static String createSecuredDocumentWithAttachments(ILog debug, RetrievalConfig rConfig, NamedDocSearchResult adminSearchResp, String repoId, String docClass, String docName, Map<String, Object>docProps, String fileName, String contentType, byte[] content, String folderName, boolean returnURLWithLabel, boolean replaceExistingDocuments) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createSecuredDocumentWithAttachments", "> Entering");
		}
		DocumentMutationResult creationResp = createDocumentWithAttachments(debug, rConfig, adminSearchResp, repoId, docClass, docName, docProps, fileName, contentType, content, folderName, replaceExistingDocuments);
		if (creationResp.hasError()) {
			throw new RuntimeException("Error creating document '" + docName + "' " + creationResp.getMessage());
		}
		updateDocumentSecurity(debug, rConfig, creationResp);
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createSecuredDocumentWithAttachments", System.currentTimeMillis() - start, "< Exiting - Result '" + creationResp.getDownLoadUrl() + (returnURLWithLabel ? ("|" +docName) : "") + "'");
		}
		return creationResp.getDownLoadUrl() + (returnURLWithLabel ? ("|" +docName) : "");
	}
	
	/**
	 * Looks a folder up by name through the SearchFolder template and wraps the JSON in a
	 * FolderMutationResult. createFolder treats a result without error as proof that the folder
	 * exists.
	 */
	public static FolderMutationResult searchFolder(ILog debug, RetrievalConfig rConfig, String repoId, String folderName) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "searchFolder", "> Entering");
		}
		try {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/SearchFolder.txt");
			String query = FileUtil.readStringFromInputStream(is);
			query = query.replace("$REPOID$", escapeStringValue(repoId));
			query = query.replace("$FOLDER$", escapeStringValue(folderName));
			HttpEntity entity = getHttpEntityForGraphQL(null, query, null);
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			if (resp.isJSON()) {
				return new FolderMutationResult(repoId, false, resp.getAsJSONObject());
			} else {
				throw new RuntimeException("Error searching for folder '" + folderName + " - Response '"+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "searchFolder", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	
	
	/**
	 * Returns the existing folder when the name search succeeds and creates it otherwise. A null
	 * parent class defaults to Folder and a null parent to the root "/". Only folderName goes into
	 * the search, so the parent path is not compared.
	 */
	public static FolderMutationResult createFolder(ILog debug, RetrievalConfig rConfig, String repoId, String parentFolder, String parentClass, String folderName) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createFolder", "> Entering");
		}
		try {
			FolderMutationResult search = searchFolder(debug, rConfig, repoId, folderName);
			// A search without error is returned as is, so an existing folder is never created
			// twice.
			if (! search.hasError()) {
				return search;
			}
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/CreateFolder.txt");
			String query = FileUtil.readStringFromInputStream(is);
			query = query.replace("$REPOID$", escapeStringValue(repoId));
			query = query.replace("$CLASSID$", escapeStringValue(parentClass == null ? "Folder" : parentClass));
			query = query.replace("$PARENTFOLDER$", escapeStringValue(parentFolder == null ? "/" : parentFolder));
			query = query.replace("$NAME$", escapeStringValue(folderName));
			HttpEntity entity = getHttpEntityForGraphQL(null, query, null);
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			if (resp.isJSON()) {
				return new FolderMutationResult(repoId, resp.getAsJSONObject());
			} else {
				throw new RuntimeException("Error creating folder '" + folderName + " - Response '"+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "createFolder", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	
	public static FolderMutationResult updateFolderSecurity(ILog debug, RetrievalConfig rConfig, FolderMutationResult folderCreated) {
		return updateFolderSecurity(debug, rConfig, folderCreated.getRepoId(), folderCreated.getFolderId(), rConfig.cp4baAdminUserNameFullyQualified, rConfig.cp4baAdminGroupFullyQualified);
	}
	
	/**
	 * Unlike the other calls, this one sends a fixed mutation with the values in a separate
	 * variables template, filled with the repository, folder id, admin user and admin group. The
	 * operation name "updateFolder" selects which operation of the document runs, so it must match
	 * the name in that template.
	 */
	public static FolderMutationResult updateFolderSecurity(ILog debug, RetrievalConfig rConfig, String repoId, String folderId, String adminUserId, String adminGroupId) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "updateFolderSecurity", "> Entering");
		}
		try {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/UpdateFolderPermissions.txt");
			String query = FileUtil.readStringFromInputStream(is);
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PACKAGENAME + "/UpdateFolderPermissionsParam.txt");
			String params = FileUtil.readStringFromInputStream(is);
			params = params.replace("$REPOID$", escapeStringValue(repoId));
			params = params.replace("$FOLDERID$", escapeStringValue(folderId));
			params = params.replace("$ADMINUSER$", escapeStringValue(adminUserId));
			params = params.replace("$ADMINGROUP$", escapeStringValue(adminGroupId));
			HttpEntity entity = getHttpEntityForGraphQL("updateFolder", query, params);
			HTTPResponseWrapper resp = executeGraphQL(debug, rConfig, null, null, entity);
			if (resp.isJSON()) {
				return new FolderMutationResult(repoId, resp.getAsJSONObject());
			} else {
				throw new RuntimeException("Error updating folder security - Response '"+resp.getResponseCode()+" - "+resp.getReasonPhrase()+")\n" + resp.getAsString());
			}
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "updateFolderSecurity", System.currentTimeMillis() - start, "< Exiting");
			}
		}				
	}
	
	/**
	 * Creates or finds the folder and then sets its permissions for the configured admin user and
	 * group. The permission result is returned and the creation result is not checked first.
	 */
	public static FolderMutationResult createSecuredFolder(ILog debug, RetrievalConfig rConfig, String repoId, String parentFolder, String parentClass, String folderName) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createSecuredFolder", "> Entering");
		}
		FolderMutationResult createResp = createFolder(debug, rConfig, repoId,  parentFolder,  parentClass,  folderName);
		FolderMutationResult updateSecurityResp = updateFolderSecurity(debug, rConfig, createResp);
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createSecuredFolder", System.currentTimeMillis() - start, "< Exiting");
		}
		return updateSecurityResp;
	}
	
	/**
	 * Reuses the folder found by the earlier named-document search or creates Stats under the
	 * root. Either way permissions are updated afterwards, and the newly-created flag is copied so
	 * callers can tell creation from a permission refresh. The search result must not be null.
	 */
	public static FolderMutationResult createSecuredStatsFolder(ILog debug, RetrievalConfig rConfig, NamedDocSearchResult adminSearchResult, String repoId) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createSecuredStatsFolder", "> Entering");
		}
		FolderMutationResult createResp = null;
		if (adminSearchResult.hasFolder()) {
			// Builds the result from the id and path found by the search; no request is sent for
			// this step.
			createResp = new FolderMutationResult(repoId, adminSearchResult.getFolderId(), adminSearchResult.getFolderPathName());
		} else {
			createResp = createFolder(debug, rConfig, repoId,  null,  null,  STATS_FOLDERNAME);
		}
		
		
		FolderMutationResult updateSecurityResp = updateFolderSecurity(debug, rConfig, createResp);
		updateSecurityResp.setNewlyCreated(createResp.isNewlyCreated());
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "createSecuredStatsFolder", System.currentTimeMillis() - start, "< Exiting");
		}
		return updateSecurityResp;
	}
	
	/**
	 * Convenience form that drops the file name and returns only the downloaded bytes.
	 */
	public static byte[] loadDownloadUrlContent(ILog debug, RetrievalConfig rConfig, String downloadUrl) {
		return loadDownloadUrlContentWithFileName(debug, rConfig, downloadUrl).content;
	}
	
	/**
	 * Downloads a document link through GET, always logging in with the admin credentials and
	 * without a SaaS branch. It adds the same paired XSRF header and cookie as the POST path. A
	 * non-2xx code or any failure ends in a RuntimeException that names the URL.
	 */
	public static DownloadedContent loadDownloadUrlContentWithFileName(ILog log, RetrievalConfig rConfig, String downloadUrl) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "loadDownloadUrlContentWithFileName", "> Entering");
		}
		try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.CP)) {
			HttpGet httpGet = new HttpGet(downloadUrl);
        	Header oauthHeader = loginToCP(log, rConfig.cp4baVersion, AUTHTARGET.CP4BA, httpclient, rConfig.iamIdentityUrl, rConfig.cpdUrl,
        						                     rConfig.umsSSOUrl, rConfig.umsClientId, rConfig.umsClientSecret, 
        						                     null, null,
        						                     rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword, 
        						                     null, null,
        						                     rConfig.disableSSLCheck);
    		httpGet.setHeader(oauthHeader);
			String xsrfToken = java.util.UUID.randomUUID().toString();
			httpGet.setHeader(new BasicHeader("ECM-CS-XSRF-Token",xsrfToken));
			httpGet.setHeader(new BasicHeader("Cookie","ECM-CS-XSRF-Token="+xsrfToken));
            try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
                // This exception is caught below and wrapped again, so the code message appears
                // inside the outer message.
                if (response.getCode() < 200 || response.getCode() >= 300) {
                	throw new RuntimeException("Response code is not within 2xx range but '" + response.getCode() + "' (" + response.getReasonPhrase() + ")");
                }
                HttpEntity responseEntity = response.getEntity();
                String fileName = "";
                // Needs at least one character before filename and a quoted value. Example:
                // attachment; filename="Stats.xls" gives Stats.xls, while an unquoted
                // filename=Stats.xls leaves the name "".
                Pattern filePattern = Pattern.compile(".+filename=\"(.+?)\".*");
                Header contentDispositionHeader = response.getHeader("Content-Disposition");
                String contentDisposition = contentDispositionHeader != null ? contentDispositionHeader.getValue() : null;
                if (contentDisposition != null) {
                	Matcher matcher = filePattern.matcher(contentDisposition);
                	if (matcher.find()) {
                		fileName = matcher.group(1);
                	}
                }
                // read the contents
                byte[] responseArray = Util.getByteArray(responseEntity.getContent());
                EntityUtils.consume(responseEntity);
                return new DownloadedContent(responseArray, fileName);
            }
        } catch (Exception e) {
			throw new RuntimeException("Error retrieving content for downloadUrl '" + downloadUrl + "' " + e, e);
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "loadDownloadUrlContentWithFileName", System.currentTimeMillis() - start, "< Exiting");
			}
		}			
	}
	
	/**
	 * Turns the "errors" array of a GraphQL response into readable text; without that key it
	 * returns a fixed no-details message. Example for one error with errorType T and extensions
	 * holding errorCode E1 and explanation X: Error type: 'T' (Error code: E1), then Explanation:
	 * 'X' on the next line.
	 */
	public static String parseError(JSONObject json) {
		if (json.has("errors")) {
			StringBuilder  sb = new StringBuilder();
			String indent = "";
			JSONArray errors = json.getJSONArray("errors");
			int size = errors.length();
			for (int i=0; i<size; i++) {
				JSONObject error = errors.getJSONObject(i);
				// With more than one error each block is numbered "1 error:", "2 error:" and its
				// lines are indented two spaces; a single error gets no header and no indent.
				if (size>1) {
					sb.append((i+1)+" error:\n");
					indent = "  ";
				}
				if (error.has("extensions")) {
					JSONObject extensions = error.getJSONObject("extensions");
					// The type line and the code suffix share one line; without errorCode only the
					// line break is added.
					if (error.has("errorType")) {
						sb.append(indent).append("Error type:           '").append(error.getString("errorType")).append("'");
					}
					if (extensions.has("errorCode")) {
						sb.append(indent).append(" (Error code: ").append(extensions.getString("errorCode")).append(")\n");
					} else {
						sb.append("\n");
					}
					if (extensions.has("serverErrorMessage")) {
						sb.append(indent).append("Server error message: '").append(extensions.getString("serverErrorMessage")).append("'\n");
					}
					if (extensions.has("explanation")) {
						sb.append(indent).append("Explanation:          '").append(extensions.getString("explanation")).append("'\n");
					}
				} else {
					if (error.has("errorType")) {
						sb.append(indent).append("Error type: '").append(error.getString("errorType")).append("'\n");
					}
					if (error.has("message")) {
						sb.append(indent).append("Message:    '").append(error.getString("message")).append("'\n");
					}
					// The check looks at the whole buffer, so the note appears only when nothing
					// at all has been written yet; with several errors the numbered header already
					// fills the buffer.
					if (sb.length()==0) {
						sb.append(indent).append("No error details available\n");
					}
				}
			}
			return sb.toString();
		} else {
			return "No error details available";
		}

	}

	
	/**
	 * Manual harness: runs one raw mutation, then the document upload, the named-document search
	 * and, behind flags, connection test, folder creation and the upload of several files. The
	 * boolean flags below choose which steps run.
	 */
	public static void main(String[] args) {
        ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
        HttpUtil.trustAllCerts();
        
        
        // Local configuration as JSON for the first GraphQL call; readConfigForLocalUsageFromJSON
        // turns it into a RetrievalConfig.
        String rConfigJSON = "{\r\n" + 
        		" \"graphQLUrl\": \"https://cpd-cp4ba.apps.cluster.example\",\r\n" + 
        		" \"otherData\": {\"cpeUrlPrefixStateless\": \"cpe-stless-cp4ba\"},\r\n" + 
        		" \"cp4baVersionWithFP\": \"23.0.1-IF003\",\r\n" + 
        		" \"statefulBASReqs\": false,\r\n" + 
        		" \"cp4baVersion\": \"23.0.1\",\r\n" + 
        		" \"geo\": \"DEFAULT\",\r\n" + 
        		" \"cpdUrl\": \"https://cpd-cp4ba.apps.cluster.example\",\r\n" + 
        		" \"protocol\": \"https://\",\r\n" + 
        		" \"readFromFile\": false,\r\n" + 
        		" \"cp4baAdminUserName\": \"uid=cpadmin,ou=Users,dc=cp,dc=internal\",\r\n" + 
        		" \"ocpBaseUrl\": \"apps.cluster.example\",\r\n" + 
        		" \"disableSSLCheck\": true,\r\n" + 
        		" \"basUrl\": \"https://cpd-cp4ba.apps.cluster.example/bas\",\r\n" + 
        		" \"cp4baAdminPassword\": \"<password>\",\r\n" + 
        		" \"cp4baAdminGroup\": \"cn=cpadmins,ou=Groups,dc=cp,dc=internal\",\r\n" + 
        		" \"cmisUrl\": \"https://cpd-cp4ba.apps.cluster.example\",\r\n" + 
        		" \"iamIdentityUrl\": \"https://cp-console-cp4ba.apps.cluster.example\"\r\n" + 
        		"}";
        JSONObject rConfigJSONObj = new JSONObject(rConfigJSON);
        RetrievalConfig rConfig = RetrievalConfig.readConfigForLocalUsageFromJSON(debug, rConfigJSONObj);
        
        String operationName = null;
        String query1 = "mutation createfolder($theRepo: String!, $parentFolderId: String!, $newFolderName: String! ) {\r\n" + 
        		"  createFolder (\r\n" + 
        		"    repositoryIdentifier: $theRepo\r\n" + 
        		"    classIdentifier: \"Folder\"\r\n" + 
        		"    folderProperties: {\r\n" + 
        		"      parent: { identifier: $parentFolderId }\r\n" + 
        		"      name: $newFolderName\r\n" + 
        		"    })\r\n" + 
        		"    {\r\n" + 
        		"      id pathName \r\n" + 
        		"      permissions {\r\n" + 
        		"        permissionSource\r\n" + 
        		"        inheritableDepth\r\n" + 
        		"        ... on AccessPermissionType {\r\n" + 
        		"          granteeName\r\n" + 
        		"          granteeType\r\n" + 
        		"          accessMask\r\n" + 
        		"        }\r\n" + 
        		"      }\r\n" + 
        		"    }\r\n" + 
        		"}\r\n" + 
        		"";
        String variables = "{\"theRepo\": \"BAWDOCS\",\r\n" + 
        		"\"parentFolderId\": \"/\",\r\n" + 
        		"\"newFolderName\": \"usr1_4 GraphQL Folder\"}\r\n" + 
        		"";
        String username = "cpuser1";
        String password = "<password>";
        String query2 = "  createFolder (\r\n" + 
        		"    repositoryIdentifier: $theRepo\r\n" + 
        		"    classIdentifier: \"Folder\"\r\n" + 
        		"    folderProperties: {\r\n" + 
        		"      parent: { identifier: $parentFolderId }\r\n" + 
        		"      name: $newFolderName\r\n" + 
        		"    })\r\n" + 
        		"    {\r\n" + 
        		"      id pathName \r\n" + 
        		"      permissions {\r\n" + 
        		"        permissionSource\r\n" + 
        		"        inheritableDepth\r\n" + 
        		"        ... on AccessPermissionType {\r\n" + 
        		"          granteeName\r\n" + 
        		"          granteeType\r\n" + 
        		"          accessMask\r\n" + 
        		"        }\r\n" + 
        		"      }\r\n" + 
        		"    }\r\n" + 
        		"";
        // query2 has no "query" or "mutation" keyword, so nothing matches and null is printed.
        // executeGraphQL then derives "createfolder" from query1 itself.
        Matcher matcher = OPERATIONPATTERN.matcher(query2);
        while (matcher.find() ) {
	        if (matcher.groupCount() > 0) {
	        	operationName = matcher.group(1).trim();
	        }
	    }
		System.out.println(operationName);
        // Uses explicit user credentials, which the private call uses instead of the admin account
        // on a non-SaaS configuration.
        GraphQLExecutionResult result = executeGraphQL(debug, rConfig, username, password, operationName, query1, variables);
		System.out.println(result);
		String geo = "EMEA";
		String ocpBaseUrlAmericas = "tech-jam-americas.cluster.example";
		String ocpBaseUrlAPAC = "tech-jam-apac.cluster.example";
		String ocpBaseUrlEMEA = "tech-jam-emea.cluster.example";
		boolean disableSSLCheck = true;
		boolean statefulBASReq = true;
		String protocol = "https://";
		String rpaTenantBaseUrl = "https://ap1api.wdgautomation.com";
		String rpaTenantUserName = "";
		String rpaTenantUserPassword = "";
		List<String> excludeUserlist = Arrays.asList("user-a", "user-b", "user-c", "maintenance.admin", "cp4badmin", "usr116", "usr117", "usr118", "usr119", "usr120");
		List<String> excludeUserlistRPATenant = Arrays.asList("user-d@mail.example");
		
		// Any geo other than Americas or APAC falls back to the EMEA cluster; with "EMEA" that is
		// the EMEA base URL.
		String ocpBaseUrl = null;
		if (geo.equalsIgnoreCase("Americas")) {
			ocpBaseUrl = ocpBaseUrlAmericas;
		} else if (geo.equalsIgnoreCase("APAC")) {
			ocpBaseUrl = ocpBaseUrlAPAC;
		} else {
			ocpBaseUrl = ocpBaseUrlEMEA;
		}

		String iamIdentityUrl = "cp-console";
		String zenIdentityUrl = "cpd-ibm-cp4ba";
		String umsSSOUrl = "ums-sso-ibm-cp4ba";
		String cmisUrl = "cmis-ibm-cp4ba";
		String graphQLUrl = "graphql-ibm-cp4ba";
		String basUrl = "bas-ibm-cp4ba";
		String adpUrl = "adp-ibm-cp4ba";
		String esUrl = "iaf-system-es-ibm-cp4ba";
		String pmUrl = zenIdentityUrl;
		String adsMongoDBConnectionString = null;
		String umsClientId = "JamStatsTest";
		String umsClientSecret = "pwd";
		String cp4baAdminUserName = "cn=cp4badmin,dc=example,dc=com";
		String cp4baAdminPassword = "pwd";
		String cp4baAdminGroup = "cn=cp4badmins,dc=example,dc=com";
		String esUserName = "elasticsearch-admin";
		String esPassword = "";
		String pmAPIKey = "";
		String pmAPIAccount = cp4baAdminUserName;
		boolean testConnection = false;
		boolean createDocumentWithAttachment = true;
		boolean uploadExcel = false;
		boolean createFolder=false;
		boolean uploadFiles = false;
		boolean replaceExistingDocuments = false;
		
		String debugString = null;
		String customOptions = null;
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly(debugString);
		// Second configuration, built from the separate host prefixes and credentials above for
		// version 21.0.2. Every later call uses this one, which also picks the 21.0.2 download-URL
		// search template.
		RetrievalConfig retrievalConfig = RetrievalConfig.getConfigForLocalUsage(log, GEO.parse(geo), CP4BAVERSION.CP4BA21_0_2,
				CP4BAVERSION.CP4BA21_0_2.getLabel(), false, disableSSLCheck, statefulBASReq, customOptions, protocol, rpaTenantBaseUrl,
				ocpBaseUrl, iamIdentityUrl, zenIdentityUrl, umsSSOUrl, cmisUrl, graphQLUrl, basUrl, adpUrl, esUrl, pmUrl, adsMongoDBConnectionString, umsClientId, umsClientSecret, null, null,
				cp4baAdminUserName, cp4baAdminPassword, cp4baAdminGroup,
				esUserName, esPassword, null, null, rpaTenantUserName, rpaTenantUserPassword, pmAPIKey, pmAPIAccount, excludeUserlist, excludeUserlistRPATenant);

		if (testConnection) {
			System.out.println("------------------------ Test Connection ------------------------");
			System.out.println("Connection successful: " + testConnection(log, retrievalConfig, BAWDOCS_REPOID, true) );
		}
        
        if (createDocumentWithAttachment) {
        	System.out.println("------------------------ Create DocumentWithAttachment ------------------------");
        	byte[] content=null;
        	String fileName = null;
        	// Reads either the Excel file or the zip file and sets a matching file name; a missing
        	// file prints the trace and ends main.
        	try {
        		if (uploadExcel) {
        			content = FileUtil.readFileIntoByteArray("d:/z_output.xls");
        			fileName="z_output.xls";
        		} else {
        			content = FileUtil.readFileIntoByteArray("d:/Sample.zip");
        			fileName="Sample.zip";
        		}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
        	
        	Map<String, Object> docProps = new HashMap<String, Object>();
        	docProps.put("SampleDocProp", "Hello");
        	docProps.put("SampleDocPropNum", 123);
        	docProps.put("SampleDocPropArray", Arrays.asList("A", "b", "C"));
           	// Uploads into /Stats with no class, no properties and no named-document search, so a
           	// new document is always created; permissions are set in a separate call afterwards.
           	DocumentMutationResult resp = createDocumentWithAttachments(log, retrievalConfig, null, BAWDOCS_REPOID, null, "SampleDoc Uploaded", null, fileName, (uploadExcel ? CONTENTTYPE_XSL : CONTENTTYPE_ZIP), content, "/Stats", false);
            System.out.println(resp.getDownLoadUrl() + "\n" + resp.getDocId() + "\n" + resp.getFullResponse().toString(1));
            resp = ECMGraphQLHelper.updateDocumentSecurity(log, retrievalConfig, resp);
            System.out.println("--------------\n" + resp.getDownLoadUrl() + "\n" + resp.getDocId() + "\n" + resp.getFullResponse().toString(1));
        }
        String folderName = "Stats";
        System.out.println("Executing steps for GEO '"+geo+"' with OCP URL '"+ocpBaseUrl+"'\n");
        // Runs the named-document search once; its result decides the replacements and the folder
        // reuse in the steps below.
        NamedDocSearchResult namedDocsSearch = searchNamedDocuments(log, retrievalConfig, BAWDOCS_REPOID, folderName, MeetingType.WEBEX.fileId, STATS_MEETINGSFILEEXTENSION, MeetingType.MSTEAMS.fileId, STATS_MEETINGSFILEEXTENSION, STATS_WXOFILENAMECONTAINS, STATS_WXOFILEEXTENSION);
		if (createFolder) {
			System.out.println("------------------------ Create Stats Folder ------------------------");
			FolderMutationResult resp = createSecuredStatsFolder(log, retrievalConfig, namedDocsSearch, BAWDOCS_REPOID);
			if (resp.hasError()) {
				System.out.println("Folder '" + folderName+"' failed to be created/security updated" + "\n" + resp.getFullResponse().toString(1));
			} else {
				if (resp.isNewlyCreated()) {
					System.out.println("Folder '" + folderName + "' successfully created and security updated " + resp.getFolderId());
				} else {
					System.out.println("Folder '" + folderName + "' existed already, only updated security " + resp.getFolderId());
				}
			}
		}
		// Maps each geo name to its local credentials file and user-records workbook; the geo
		// selected above picks one of each.
		Map<String, String> credentials = new HashMap<String, String>();
		credentials.put("EMEA", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\EMEA\\Credentials.txt");
		credentials.put("APAC", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\APAC\\Credentials.txt");
		credentials.put("Americas", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\Americas\\Credentials.txt");
		Map<String, String> ocpMapping = new HashMap<String, String>();
		ocpMapping.put("EMEA", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\OCPUserRecords_EMEA v3.xlsx");
		ocpMapping.put("APAC", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\OCPUserRecords_APAC v5.xlsx");
		ocpMapping.put("Americas", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\OCPUserRecords_Americas v4.xlsx");

		if (uploadFiles) {
			String ocpUserRecordsFile = ocpMapping.get(geo);  
			String credentialsFile = credentials.get(geo);
			String registrationsFile =  "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\CP4BA Tech Jam Nov 16-18 - Registrations 182.xlsx";
			String bringupLabFile =  "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\BringUpLab.xlsx";
		
			System.out.println("\n------------------------ Upload and Secure Files ------------------------");
			try {
				Properties props = new Properties();
				try (InputStream is = FileUtil.readFileIntoInputStream(credentialsFile)) {
					props.load(is);
				}
				// Must be set before the uploads, because the permission update reads
				// cp4baAdminGroupFullyQualified from the configuration.
				retrievalConfig.cp4baAdminGroupFullyQualified = props.getProperty("cp4baAdminGroup");
				
				byte[] input=null;
				DocumentMutationResult docResp = null;
				input = FileUtil.readFileIntoByteArray(registrationsFile);
			    // The registrations document is always replaced, while the three uploads below
			    // follow the replaceExistingDocuments flag. Each result is reported as error,
			    // deleted-then-created, created, or already existing with only permissions
			    // updated.
			    docResp = createSecuredDocumentWithAttachments(log, retrievalConfig, namedDocsSearch, BAWDOCS_REPOID, null, REGISTRATIONS_NAME, null, REGISTRATIONS_FILENAME, CONTENTTYPE_XSLX, input, "/" + folderName, true);
			    if (docResp.hasError()) {
			    	System.out.println("Document '" + REGISTRATIONS_NAME + "' could not be created '" + docResp.getMessage() + "'");
			    } else {
				    if (docResp.hasDeletedPreviousDocument()) {
				    	System.out.println("Document '" + REGISTRATIONS_NAME + "' deleted before creating new document with same name");
				    }
				    if (docResp.hasBeenCreated()) {
				    	System.out.println("Document '" + REGISTRATIONS_NAME + "' successfully created and security set - Source: '" + registrationsFile + "'");
				    } else { 
				    	System.out.println("Document '" + REGISTRATIONS_NAME + "' already existed, only updated security");
				    }
			    }

				input = FileUtil.readFileIntoByteArray(ocpUserRecordsFile);
			    docResp = createSecuredDocumentWithAttachments(log, retrievalConfig, namedDocsSearch, BAWDOCS_REPOID, null, USERRECORDS_NAME, null, USERRECORDS_FILENAME, CONTENTTYPE_XSLX, input, "/" + folderName, replaceExistingDocuments);
			    if (docResp.hasError()) {
			    	System.out.println("Document '" + USERRECORDS_NAME + "' could not be created '" + docResp.getMessage() + "'");
			    } else {
				    if (docResp.hasDeletedPreviousDocument()) {
				    	System.out.println("Document '" + USERRECORDS_NAME + "' deleted before creating new document with same name");
				    }
				    if (docResp.hasBeenCreated()) {
				    	System.out.println("Document '" + USERRECORDS_NAME + "' successfully created and security set - Source: '" + ocpUserRecordsFile + "'");
				    } else { 
				    	System.out.println("Document '" + USERRECORDS_NAME + "' already existed, only updated security");
				    }
			    }
			    
			    input = FileUtil.readFileIntoByteArray(credentialsFile);
			    docResp = createSecuredDocumentWithAttachments(log, retrievalConfig, namedDocsSearch, BAWDOCS_REPOID, null, CREDENTIALS_NAME, null, CREDENTIALS_FILENAME, CONTENTTYPE_TXT, input, "/" + folderName, replaceExistingDocuments);
			    if (docResp.hasError()) {
			    	System.out.println("Document '" + CREDENTIALS_NAME + "' could not be created '" + docResp.getMessage() + "'");
			    } else {
				    if (docResp.hasDeletedPreviousDocument()) {
				    	System.out.println("Document '" + CREDENTIALS_NAME + "' deleted before creating new document with same name");
				    }
				    if (docResp.hasBeenCreated()) {
				    	System.out.println("Document '" + CREDENTIALS_NAME + "' successfully created and security set  - Source: '" + credentialsFile + "'");
				    } else { 
				    	System.out.println("Document '" + CREDENTIALS_NAME + "' already existed, only updated security");
				    }
			    }
			    
				input = FileUtil.readFileIntoByteArray(bringupLabFile);
			    docResp = createSecuredDocumentWithAttachments(log, retrievalConfig, namedDocsSearch, BAWDOCS_REPOID, null, BRINGUPLAB_NAME, null, BRINGUPLAB_FILENAME, CONTENTTYPE_XSLX, input, "/" + folderName, replaceExistingDocuments);
			    if (docResp.hasError()) {
			    	System.out.println("Document '" + BRINGUPLAB_NAME + "' could not be created '" + docResp.getMessage() + "'");
			    } else {
				    if (docResp.hasDeletedPreviousDocument()) {
				    	System.out.println("Document '" + BRINGUPLAB_NAME + "' deleted before creating new document with same name");
				    }
				    if (docResp.hasBeenCreated()) {
				    	System.out.println("Document '" + BRINGUPLAB_NAME + "' successfully created and security set - Source: '" + bringupLabFile + "'");
				    } else { 
				    	System.out.println("Document '" + BRINGUPLAB_NAME + "' already existed, only updated security");
				    }
			    }
			    
			} catch (Exception e) {
				System.out.println("Error creating documents " + e);
				e.printStackTrace();
			}
		    
		}
	}
	
}
