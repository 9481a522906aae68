/*
 * Checks that a set of users can log in both to the mail client and to CP4BA. createFromJSON reads
 * and checks the JSON config and builds the sub-action. run takes users from LDIF data, either
 * from external files or from the global "LDAPInfo" object. It picks random users, sorts them by
 * name and puts the statically configured users in front. It then tries a mail client login for
 * each user through performMailClientLogin (a GET for a form token, then a POST of the
 * credentials) and a CP4BA login through GenerateBearerToken. The sub-action succeeds only if
 * every check passes. main is a standalone routine that builds mail server accounts from LDIF
 * users and prints them.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.mailserver.UserHandling;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.GenerateBearerToken;
import com.ibm.dba.swat.cp4ba.util.http.HTTPRspHandler;
import com.ibm.dba.swat.cp4ba.util.http.HTTPStringBodyResponse;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The config fields are fixed at construction and only read by run, so one instance can run more
 * than once with the same inputs.
 */
public class ValidateCP4BAMailUserLoginAction extends AbstractActionSubActionBase implements ISubAction {
	
	public static final String CLASSNAME = ValidateCP4BAMailUserLoginAction.class.getName();
	
	/**
	 * Returned by getIdentifier.
	 */
	public static final String IDENTIFIER = "VALIDATEUSERSLOGIN";
	
	/**
	 * JSON keys that createFromJSON reads and toJSON writes back, so a serialized instance can be
	 * parsed again into the same settings.
	 */
	private static final String NUMRANDOMUSERS = "numRandomUsers";
	private static final String EXTERNALLDIF1 = "externalLDIF1";
	private static final String EXTERNALLDIF2 = "externalLDIF2";
	private static final String USERBASE = "userBase";
	private static final String USERDC = "userDC";
	private static final String USERNUMBERINGFORMATTER = "userNumberingFormatter";
	private static final String USERS = "users";
	
	/**
	 * Keys of each entry in the "users" array, used by the User JSON constructor and User.toJSON.
	 */
	private static final String NAME = "name";
	private static final String PASSWORD = "password";
	
	/**
	 * Empty, so validateConfig gets no expected parameter names from this class.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList();
	
	/**
	 * Kept as an unresolved string because run passes it through resolve() with the contexts at
	 * run time; null there means 5 users.
	 */
	private String numRandomUsers;
	private String externalLDIF1;
	private String externalLDIF2;
	private String userBase;
	private String userDC;
	private String userNumberingFormatter;
	
	
	/**
	 * Users from the config's "users" array; run puts them ahead of the randomly picked LDIF
	 * users, in configured order.
	 */
	private List<User> users;
	
	/**
	 * Name and plain password pair, used both for configured users and for users copied from LDIF
	 * entries.
	 */
	public static class User {
		
		public String name;
		public String password;
		
		public User(String name, String password) {
			this.name = name;
			this.password = password;
		}
		
		/**
		 * A missing key leaves that field null; a present non-string value makes getString throw a
		 * JSONException.
		 */
		public User(JSONObject json) {
			this.name = json.has(NAME) ? json.getString(NAME) : null;
			this.password = json.has(PASSWORD) ? json.getString(PASSWORD) : null;
		}
		
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put(NAME, this.name);
			result.put(PASSWORD, this.password);
			
			return result;
		}
		
		/**
		 * Includes the password, e.g. name "u1" and password "p" give 'u1', pwd 'p'.
		 */
		@Override
		public String toString() {
			return new StringBuilder("'")
					.append(this.name)
					.append("', pwd '")
					.append(this.password)
					.append("'")
					.toString();
		}
	}
	
	
	
	/**
	 * Validation runs only in validation-only mode, and it gets the debug log only when info
	 * logging is on for this class. Parsing and the constructor call happen in every mode.
	 */
	public static ValidateCP4BAMailUserLoginAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ValidateCP4BAMailUserLoginAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null
					, ValidateCP4BAMailUserLoginAction.EXPECTEDCONFIGPARAMS, null, null);
		}
		
		String numRandomUsers = config.has(NUMRANDOMUSERS) ? config.getString(NUMRANDOMUSERS) : null;
		String externalLDIF1 = config.has(EXTERNALLDIF1) ? config.getString(EXTERNALLDIF1) : null;
		String externalLDIF2 = config.has(EXTERNALLDIF2) ? config.getString(EXTERNALLDIF2) : null;
		// An empty externalLDIF2 counts as absent; an empty externalLDIF1 is kept as given.
		if ((externalLDIF2 != null) && externalLDIF2.isEmpty()) {
			externalLDIF2 = null;
		}
		String userBase = config.has(USERBASE) ? config.getString(USERBASE) : null;
		String userDC = config.has(USERDC) ? config.getString(USERDC) : null;
		String userNumberingFormatter = config.has(USERNUMBERINGFORMATTER) ? config.getString(USERNUMBERINGFORMATTER) : null;
		
		// Moves a lone second file into the first slot, e.g. only externalLDIF2 "b.ldif" becomes
		// externalLDIF1 "b.ldif" with externalLDIF2 null, so the check below and run only need to
		// test externalLDIF1.
		if (externalLDIF1 == null && externalLDIF2 != null) {
			externalLDIF1 = externalLDIF2;
			externalLDIF2 = null;
		}
	
		
		// Loading external LDIF files needs all three user-naming settings, which run passes to
		// the LDIFManager constructor. A missing one fails at parse time rather than at run time.
		if (externalLDIF1 != null) {
			if ( (userBase == null) || (userDC == null) || (userNumberingFormatter == null) ) {
				throw new IllegalArgumentException("When '"+EXTERNALLDIF1+"' is specified '"+USERBASE+"', '"+USERDC+"', and '"+USERNUMBERINGFORMATTER+"' need to be specified");
			}
		}
		
		List<User> users = new ArrayList<>();
		// A missing "users" key gives an empty list, so the users field is never null when built
		// here.
		JSONArray usersArr = config.has(USERS) ? config.getJSONArray(USERS) : null;
		int len = (usersArr != null) ? usersArr.length() : 0;
		for (int i = 0; i < len; i++) {
			JSONObject user = usersArr.getJSONObject(i);
			users.add(new User(user));
		}
		

		
		
		return new ValidateCP4BAMailUserLoginAction(commonData, numRandomUsers, externalLDIF1, externalLDIF2, userBase, userDC, userNumberingFormatter, users);
	}
	
	
	
	public ValidateCP4BAMailUserLoginAction(CommonData commonData, String numRandomUsers, String externalLDIF1,
			String externalLDIF2, String userBase, String userDC, String userNumberingFormatter, List<User> users) {
		super(commonData, false);
		this.numRandomUsers = numRandomUsers;
		this.externalLDIF1 = externalLDIF1;
		this.externalLDIF2 = externalLDIF2;
		this.userBase = userBase;
		this.userDC = userDC;
		this.userNumberingFormatter = userNumberingFormatter;
		this.users = users;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	/**
	 * Optional keys are written only when set, and "users" is always written, possibly as an empty
	 * array. For numRandomUsers, org.json's put with a null value removes the key, so a null count
	 * is also left out.
	 */
	@Override
	public JSONObject toJSON() {
		
		JSONArray usersArr = new JSONArray();
		if (this.users != null) {
			for (User user : this.users) {
				usersArr.put(user.toJSON());
			}
		}
		
		JSONObject result = toJSONCommon();
		result.put(NUMRANDOMUSERS, this.numRandomUsers);
		if (this.externalLDIF1 != null) {
			result.put(EXTERNALLDIF1, this.externalLDIF1);
		}
		if (this.externalLDIF2 != null) {
			result.put(EXTERNALLDIF2, this.externalLDIF2);
		}
		if (this.userBase != null) {
			result.put(USERBASE, this.userBase);
		}
		if (this.userDC != null) {
			result.put(USERDC, this.userDC);
		}
		if (this.userNumberingFormatter != null) {
			result.put(USERNUMBERINGFORMATTER, this.userNumberingFormatter);
		}
		
		result.put(USERS, usersArr);
		
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		
		// Every failure path returns FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set
		// and FAILURE otherwise. Only a full pass returns SUCCESSCONSIDERSKIPPED.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

		/*
		 * Check disabled
		 */
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// A non-null status means the sub-action is disabled, so it returns before the start
		// message and before the try, and no completion message is printed.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		
		// Catches only RuntimeException. A missing "OCPEnv" object (NullPointerException), a
		// non-numeric count or an empty user list all end here as failures. The finally block
		// prints completion even on the early returns inside the try.
		try {
			
			EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
			Namespace mailserverNS = envInfo.getMailServerNamespace();
			// The mail server namespace is only checked for presence here and is not used later.
			if (mailserverNS == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to validate user login - Mail server namesapce not found");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			/*
			 * Retrieve or create LDIFInfo
			 */
			LDIFManager ldapInfo = null;
			if (this.externalLDIF1 != null) {
				try {
					// Relative paths are made absolute through FileUtil, with the dev-environment
					// flag passed along; absolute paths are used unchanged.
					String ldif1 = FileUtil.isAbsolutePath(externalLDIF1) ? externalLDIF1 : FileUtil.ensureAbsolutePathForInput(externalLDIF1, false, localConfig.isDevEnv());
					String ldif2 = (this.externalLDIF2 != null) ? (FileUtil.isAbsolutePath(externalLDIF2) ? externalLDIF2 : FileUtil.ensureAbsolutePathForInput(externalLDIF2, false, localConfig.isDevEnv())) : null;
					// Any exception while loading the files is caught just below and turned into a
					// failure status, so a broken LDIF file does not reach the outer catch.
					ldapInfo = new LDIFManager(log, localConfig.isStarterDeployment(), localConfig.isPakDeployerDeployment(), ldif1, ldif2, this.userBase, this.userDC, this.userNumberingFormatter, true);
					
					if (isFineLoggable) {
						log.log(LogLevel.FINE, CLASSNAME, "run", "Created LDIFManager by loading file(s) '"+ldif1+"'"+(ldif2 != null ? (" and '"+ldif2+"'") : "")+" - Loaded "+ldapInfo.getAllGroups().size()+" groups and "+ldapInfo.getAllUsers().size()+" users");
					}
				} catch (Exception e) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create LDIFManager - Error: "+e);
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			} else {
				// Without external files, the LDIF data must already be in the global "LDAPInfo"
				// parameter, or the run fails.
				ldapInfo = (LDIFManager) localConfig.getGlobalParamObj("LDAPInfo");
				if (ldapInfo == null) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to get LDIFManager");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}

			List<User> finalUsers = new ArrayList<>();
			/*
			 * Handle automatically selected users
			 */
			if (ldapInfo != null) {
				
				// The count may contain placeholders resolved from the contexts. null gives the
				// default of 5, and a non-numeric value throws NumberFormatException, which the
				// outer catch handles.
				String localNumRandomUsersStr = resolve(log, localConfig, globalContext, internalContext, false, this.numRandomUsers);
				int localNumRandomUsers = (localNumRandomUsersStr != null) ? Integer.valueOf(localNumRandomUsersStr) : 5;
				
				List<LDIFEntry> ldapUsers = ldapInfo.getAllUsers();
				
				// Picks are made with replacement, so duplicates are possible; 5 picks from 3
				// users always repeat at least one. With no LDIF users, nextInt(0) throws
				// IllegalArgumentException, which the outer catch turns into a failure.
				Random random = new Random(System.currentTimeMillis());
				for (int i = 0; i < localNumRandomUsers; i++) {
					int num = random.nextInt(ldapUsers.size());
					LDIFEntry user = ldapUsers.get(num);
					
					// The CN is used as the login name for both the mail client and CP4BA, and the
					// LDIF password is used for both.
					finalUsers.add(new User(user.getCN(), user.getUserPwd()));
					if (isFineLoggable) {
						log.log(LogLevel.FINE, CLASSNAME, "run", "Added user '"+user.getDN()+"' into list to validate login");
					}
				}
			}
			
			// Sorting by name orders only the random picks; the configured users are inserted
			// after this and are not sorted.
			finalUsers = finalUsers.stream()
					.sorted((object1, object2) -> object1.name.compareTo(object2.name))
					.collect(Collectors.toList());

			
			/*
			 * Handle statically configured users
			 */
			if ((this.users != null) && (!this.users.isEmpty())) {
				for (int i = 0; i < this.users.size(); i++) {
					User user = this.users.get(i);
					
					// Inserting at index i keeps the configured order ahead of the random users,
					// e.g. configured [x, y] and random [a, b] give [x, y, a, b].
					finalUsers.add(i, user);
					if (isFineLoggable) {
						log.log(LogLevel.FINE, CLASSNAME, "run", "Added user '"+user.name+"' into list to validate login");
					}
				}
			}

			
			// Lists names only, not passwords, e.g. "[x, y, a]".
			StringBuilder sb = new StringBuilder();
			sb.append("[");		
			int size = finalUsers.size();
			for (int i = 0; i < size; i++) {
				sb.append(finalUsers.get(i).name);
				if (i < (size - 1)) {
					sb.append(", ");
				}
			}
			sb.append("]");

			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "About to validate login for users: "+sb.toString());
			
			
			/*
			 * Now validate login to mail client and CP4BA
			 */
			
			List<String> successfullCP4BAValidations = new ArrayList<>();
			List<String> failedCP4BAValidations = new ArrayList<>();
			List<String> successfullMailValidations = new ArrayList<>();
			List<String> failedMailValidations = new ArrayList<>();
			
			// Both checks run for every user without stopping at the first failure, so the log
			// names every failing user. A user picked twice is checked and listed twice.
			for (User user : finalUsers) {
				
				boolean canLogin = performMailClientLogin(log, isFineLoggable, indentStr, rConfig, localConfig, globalContext, internalContext, user);
				if (canLogin) {
					successfullMailValidations.add(user.name);
				} else {
					failedMailValidations.add(user.name);
				}
				
				// Reuses the canLogin variable. The CP4BA check uses the cpdUrl and iamIdentityUrl
				// settings and the same SSL-check setting as the mail client.
				canLogin = GenerateBearerToken.canLoginToCP4BA(log, rConfig.cpdUrl, rConfig.iamIdentityUrl, user.name, user.password, rConfig.disableSSLCheck);
				if (canLogin) {
					successfullCP4BAValidations.add(user.name);
				} else {
					failedCP4BAValidations.add(user.name);
				}
			}
			
			// Joins the two failure lists with " / " only when both are non-empty, e.g. "Failure
			// to validate CP4BA login for user(s): [a] / Failure to validate mail client login for
			// user(s): [b]".
			if (!failedCP4BAValidations.isEmpty() || !failedMailValidations.isEmpty()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder()
						.append(!failedCP4BAValidations.isEmpty() ? ("Failure to validate CP4BA login for user(s): "+failedCP4BAValidations) : "")
						.append((!failedCP4BAValidations.isEmpty() && !failedMailValidations.isEmpty()) ? " / " : "")
						.append(!failedMailValidations.isEmpty() ? ("Failure to validate mail client login for user(s): "+failedMailValidations) : "")
						.toString()
						);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully validated login to CP4BA and mail client for all selected users");
			return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
			
		} catch (RuntimeException e) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to validate user login to CP4BA and mail client - Error: "+e+"\n"+Util.getStacktrace(e));
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
	
	/**
	 * Returns true only when both the login page GET and the credentials POST answer 200. Any
	 * other status or any exception is logged at SEVERE and gives false, so callers never see an
	 * exception from here.
	 */
	private boolean performMailClientLogin(ILog log, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext, User user) {
		if (isFineLoggable) {
			log.log(LogLevel.FINE, CLASSNAME, "performMailClientLogin", "> Entering");
		}
		
		// Start of the hidden form field that carries the token the login POST has to send back.
		String marker = "<input type=\"hidden\" name=\"_token\" value=\"";
		
		long start = System.currentTimeMillis();
		
		String mainPage = localConfig.getLocalMailClientEndpointUrl();
		
		// Try-with-resources closes the client on every return path. The same client carries both
		// requests, so any cookies set by the GET can go with the POST.
		try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.OTHER)) {
			
			/*
			 * Visit the login page and extract the token: Part 1
			 */
			HttpGet httpGet = new HttpGet(mainPage);
			HTTPRspHandler responseHandler = new HTTPRspHandler(null);
			HTTPStringBodyResponse responseHandlerResult = httpclient.execute(httpGet, responseHandler);
			String responseBody = responseHandlerResult.responseBody;
			// A non-200 answer from the login page skips the POST and returns false through the
			// else branch.
			if (responseHandlerResult.code == 200) {
				int pos = responseBody.indexOf(marker);
				// Takes the text between the marker and the next double quote, e.g. value="abc"
				// gives abc. A missing marker gives a null token that is still posted. A missing
				// closing quote makes substring throw, which the catch below turns into false.
				String token = (pos != -1) ? responseBody.substring(pos + marker.length(), responseBody.indexOf("\"", pos + marker.length())) : null;
				

				/*
				 * Now submit the credentials: Part 2
				 */
				HttpPost httpPost = new HttpPost(new StringBuilder().append(mainPage).append("/?_task=login").toString());
				
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("_token", token));
				params.add(new BasicNameValuePair("_task", "login"));
				params.add(new BasicNameValuePair("_action", "login"));
				// Fixed form values sent with every login; only _token, _user and _pass change per
				// user.
				params.add(new BasicNameValuePair("_timezone", "Europe/Berlin"));
				params.add(new BasicNameValuePair("_url", ""));
				params.add(new BasicNameValuePair("_user", user.name));
				params.add(new BasicNameValuePair("_pass", user.password));
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
				httpPost.setEntity(entity);
				httpPost.setHeader("Accept", "text/html");
				httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

				responseHandler = new HTTPRspHandler(null);
				responseHandlerResult = httpclient.execute(httpPost, responseHandler);
				
				// A 200 on the POST counts as a successful login. 401 and any other status are
				// logged separately, but both return false.
				if (responseHandlerResult.code == 200) {
					if (isFineLoggable) {
						log.log(LogLevel.FINE, CLASSNAME, "performMailClientLogin", "Login for user '"+user.name+"' successfully validated");
					}
					return true;
					
				} else if (responseHandlerResult.code == 401) {
					log.log(LogLevel.SEVERE, CLASSNAME, "performMailClientLogin", "User '"+user.name+"' cannot login to mail client with provided password - 401 Unauthorized");
					return false;
				} else {
					log.log(LogLevel.SEVERE, CLASSNAME, "performMailClientLogin", "User '"+user.name+"' cannot login to mail client with provided password - "+responseHandlerResult.code+" "+responseHandlerResult.reasonPhrase);
					return false;
				}
			} else {
				log.log(LogLevel.SEVERE, CLASSNAME, "performMailClientLogin", "Login for user '"+user.name+"' could not be validated. Login page did not contain expected token field");
				return false;
			}

		} catch (Exception e) {
			log.log(LogLevel.SEVERE, CLASSNAME, "performMailClientLogin", "Login for user '"+user.name+"' could not be validated. Error: "+e+"\\"+Util.getStacktrace(e));
			return false;
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "performMailClientLogin", System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	

	/**
	 * Standalone routine. It loads two LDIF files and two mail server account and alias texts from
	 * fixed local paths, adds or updates a mail account for each LDIF user, removes the remaining
	 * accounts and prints the resulting users and mappings.
	 */
	public static void main(String[] args) {
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		
		try {
			String mailDomain = "example.com";
			String users = FileUtil.readFileToString("d:/postfix-accounts.cf");
			String aliases = FileUtil.readFileToString("d:/postfix-virtual.cf");
				
				
			String ldifFile1 = "C:/Users/someuser/AppData/Local/Temp/DeployAutomation/swat-dev01-cp4ba.ldif";
			String ldifFile2 = "C:/Users/someuser/AppData/Local/Temp/DeployAutomation/predefined_swat_withComments.ldif";
			// The boolean arguments follow the LDIFManager constructor order used in run: starter
			// deployment, pak deployer deployment, and the last flag. The three strings fill
			// userBase, userDC and userNumberingFormatter.
			LDIFManager ldifManager = new LDIFManager(log, true, false, ldifFile1, ldifFile2, "cn=usr", ",dc=example,dc=com", "%03d", true);
			
			UserHandling mailServerUsers = new UserHandling(log, mailDomain, users, aliases);
			
		
			for (LDIFEntry user : ldifManager.userEntries) {
				// Locale.ENGLISH keeps the lower-casing independent of the default locale, so a
				// UID such as "USER1" always becomes "user1".
				String userUID = user.getUID().toLowerCase(Locale.ENGLISH);
				if (user.hasEmail()) {
					
					/*
					 * The email retrieved from the LDAP is not necessarily really properly formatted since the mail-domain part is configured in the json and *could* differ from the one in user email
					 */
					String constructedEmail = new StringBuilder().append(userUID).append("@").append(mailDomain).toString();
					String userEmail = user.getEmail().toLowerCase(Locale.ENGLISH);
					// An existing account for the key is updated with the LDIF password; otherwise
					// a new account is added.
					if (mailServerUsers.hasUserByEmail(constructedEmail)) {
						mailServerUsers.updateUserAliasWithEmailPlaintextPassword(constructedEmail, userEmail, user.getUserPwd());
					} else {
						mailServerUsers.addUserWithEmail(constructedEmail, userEmail, user.getUserPwd());
					}
					
				} else {
					
					// Users without an email are matched by UID alone, and the same update-or-add
					// choice applies.
					if (mailServerUsers.hasUser(userUID)) {
						mailServerUsers.updateUserPlaintextPassword(userUID, user.getUserPwd());
					} else {
						mailServerUsers.addUser(userUID, userUID.toLowerCase(Locale.ENGLISH), user.getUserPwd());
					}
				}
			}
			
			/*
			 * Now all other users need to be removed
			 */
			mailServerUsers.removeAllOtherUsers();
			
			
			// Output goes to standard out, while errors in main only print a stack trace and end
			// the routine.
			System.out.println(new StringBuilder().append("Users\n").append(mailServerUsers.getUsers()).toString());

			System.out.println(new StringBuilder().append("Mappings\n").append(mailServerUsers.getMappings()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
