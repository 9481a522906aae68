/*
 * Loads a JSON automation script and may replace it with a newer copy fetched from the location
 * the script declares. It then checks that the tool version, the CP4BA version and the deployment
 * pattern meet the script's requirements, and turns its action definitions into an ordered list of
 * actions. The static entry point parseAutomationScript drives the per-file overload, which reads
 * the file, resolves placeholders, runs the update check, calls validatePreconditions and then
 * parseActions. Any validation failure stops loading with an exception. One stats object is shared
 * across the whole load and summarised at the end. The resulting handler keeps the action list and
 * the failIfActionFails flag, and executeActions later runs that list through the inherited
 * container logic.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action;

import com.ibm.dba.swat.cp4ba.deployment.DeploymentAutomation;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractContainerBase;
import com.ibm.dba.swat.cp4ba.deployment.exception.VersionCheckValidationException;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.git.DownloadResult;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersionRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root container for one loaded script; its common data is built only from nulls, false and zero,
 * so its behaviour comes from the stored list and flag.
 */
public class AutomationScriptHandler extends AbstractContainerBase{
	public final static String CLASSNAME = AutomationScriptHandler.class.getName();

	/**
	 * Passed as the second argument of SysOut.println on the update-check messages, so those
	 * messages share one output setting.
	 */
	private final static boolean SUPPRESSCHECKOUTPUT = true;
	
	private final static String PARAM_FAILIFACTIONFAILS = "failIfActionFails";
	private final static String PARAM_FILEVERSION = "fileVersion";
	private final static String PARAM_FILELOCATION = "fileLocation";
	private final static String PARAM_REQUIREDTOOLVERSION = "requiredToolVersion";
	private final static String PARAM_REQUIREDCP4BAVERSION = "requiredCP4BAVersion";
	private final static String PARAM_REQUIREDCP4BAPATTERN = "requiredCP4BAPattern";
	
	/**
	 * Taken from the root JSON's failIfActionFails key, true when the key is absent, and handed to
	 * executeActions on every run.
	 */
	private boolean failIfActionFails;
	
	/**
	 * Filled in order by parseActions during loading; the same list is serialized by toJSON and
	 * executed by executeActions.
	 */
	private List<IAction> actions;


	public AutomationScriptHandler(boolean failIfActionFails, List<IAction> actions) {
		super(new AbstractActionSubActionBase.CommonData(null, null, false, false, null, null, 0, 0, null, null, false));
		this.failIfActionFails = failIfActionFails;
		this.actions = actions;
	}
	
	/**
	 * Collects one line per requirement: an unmet requirement adds the range check's reason and
	 * marks failure, while an absent or blank requirement adds only an Info line. On failure it
	 * throws VersionCheckValidationException carrying the whole formatted text; otherwise it logs
	 * that text at info level. Example: no tool version, a CP4BA version in range and pattern
	 * "Enterprise" on an enterprise deployment give one Info line and no exception.
	 */
	public static void validatePreconditions(ILog debug, int indent, ILocalConfig localConfig, SemanticVersion actualToolVersion, String requiredToolVersion, String requiredCP4BAVersion, String requiredCP4BAPattern) {	
		List<String> msgs = new ArrayList<>();
		boolean validationFailed = false;
		
		//Check for tool
		if (requiredToolVersion != null && requiredToolVersion.trim().length()>0) {
			SemanticVersionRange.InRangeRsp inRangeRsp = SemanticVersionRange.containsVersionWithDetails("tool", requiredToolVersion, actualToolVersion);
			if (!inRangeRsp.isInRange()) {
				msgs.add(inRangeRsp.getReason());
				validationFailed = true;
			}
		} else {
			msgs.add("Info - No required tool version specified in config file");
		}

		//Check for CP4BA
		if (requiredCP4BAVersion != null && requiredCP4BAVersion.trim().length()>0) {
			// Compares against the cluster's version including fix pack, using the operator-type
			// range check rather than the plain check used for the tool.
			SemanticVersionRange.InRangeRsp inRangeRsp = SemanticVersionRange.containsVersionWithDetailsCP4BAOperatorTypeRange("CP4BA cluster", requiredCP4BAVersion, localConfig.getCP4BAVersionWithFP());
			if (!inRangeRsp.isInRange()) {
				msgs.add(inRangeRsp.getReason());
				validationFailed = true;
			}
		} else {
			msgs.add("Info - No required CP4BA version specified in config file");
		}
		
		//Check for pattern
		if (requiredCP4BAPattern != null && requiredCP4BAPattern.trim().length()>0) {
			// The enterprise and starter checks are independent, so if the environment reports
			// neither, no pattern value can fail; the match ignores case.
			if (localConfig.isEnterpriseDeployment()) {
				if (!"enterprise".equalsIgnoreCase(requiredCP4BAPattern)) {
					msgs.add("Automation script requires 'Starter' deployment but environment is an 'Enterprise' deployment");
					validationFailed = true;
				}
			}
			if (localConfig.isStarterDeployment()) {
				if (!"starter".equalsIgnoreCase(requiredCP4BAPattern)) {
					msgs.add("Automation script requires 'Enterprise' deployment but environment is a 'Starter' deployment");
					validationFailed = true;
				}
			}
		} else {
			msgs.add("Info - No required pattern specified in config file");
		}
		
		
		String indentStr = getIndent(indent);
		String indentStr2 = getIndent(indent+1);			
		StringBuilder sb = new StringBuilder();
		sb.append(indentStr).append("Tool and environment validation ").append((validationFailed ? "failure " : "")).append("messages:\n");
		// Reached only when every requirement is given and satisfied, because each absent
		// requirement adds an Info line.
		if (msgs.isEmpty()) {			
			sb.append(indentStr2).append("-none-\n");
		}
		for (String line : msgs) {
			sb.append(indentStr2).append(line).append("\n");
		}
		String output = sb.toString();
		// The exception is unchecked, so it passes the IOException handler in the per-file
		// overload and aborts the whole load.
		if (validationFailed) {					
			throw new VersionCheckValidationException(output);			
		} else {
			debug.logInfo(CLASSNAME, "validatePreconditions", output);
		}
		
	}
	
	/**
	 * Builds the full path as basePath plus fileName, uses "/" plus fileName as the first
	 * breadcrumb and marks the call as the root file. The action list and the stats are created
	 * here and filled by the per-file overload. Validation-only runs also get start and finish
	 * banners.
	 */
	public static AutomationScriptHandler parseAutomationScript(ILog debug, int indent, boolean isLocalFilesOnly, boolean dontLoadNewerVersion, ILocalConfig localConfig, String basePath, String fileName) {	
		String indentStr = getIndent(indent);

		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "parseAutomationScript", "Starting to load automation script");
		}
		
		if (localConfig.isOnlyValidation()) {
			SysOut.println("\n" + indentStr + "----- Starting to load automation script '" + fileName + "' -----");						
		}
		
		List<IAction> actions = new ArrayList<>();
		// Starts as true so that it matches the default used for a missing key.
		boolean failIfActionFailsResolved = true;
		JSONObject rootActionDefJSON = null;
		
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
		
		try {
			rootActionDefJSON = parseAutomationScript(debug, indent, isLocalFilesOnly, dontLoadNewerVersion, localConfig, stats, true, "/" + fileName, basePath, basePath+fileName, actions);			
			System.out.println("");					
			// Read from the returned JSON, which is the downloaded copy when a newer one replaced
			// the local file.
			failIfActionFailsResolved = rootActionDefJSON.has(PARAM_FAILIFACTIONFAILS) ? rootActionDefJSON.getBoolean(PARAM_FAILIFACTIONFAILS) : true;						
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "parseAutomationScript", "Finished loading automation script - Overall " + stats.toString());
			}
			
			if (localConfig.isOnlyValidation()) {
				SysOut.println("\n" + getIndent(indent) + "----- Finished loading automation script '" + fileName + "' - Overall " + stats.toString() + " -----");
			}
			
		}		
		return new AutomationScriptHandler(failIfActionFailsResolved, actions);	
	}
	
	
	
	
	/**
	 * Handles one file: it reads the file, resolves static placeholders, parses the JSON, may swap
	 * in a newer server copy, validates the requirements and then appends the file's actions to
	 * the caller's list through parseActions. It returns the JSON that was actually used. A read
	 * failure becomes IllegalArgumentException, while validation errors and parse errors of the
	 * local file propagate unchanged.
	 */
	public static JSONObject parseAutomationScript(ILog debug, int indent, boolean isLocalFilesOnly, boolean dontLoadNewerVersion, ILocalConfig localConfig, AutomationScriptValidationStats stats, boolean rootFile, String fileBreadCrump, String basePath, String file, List<IAction> actions) {
		String indentStr1 = getIndent(indent+1);

		String jsonStr;

		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		if (debug.isFineLoggable(CLASSNAME)) {
			debug.log(LogLevel.FINE, CLASSNAME, "parseAutomationScript", "Handling file '" + file + "'");
		}
				
		String fileVersion = null;
		String fileLocation = null;		
		String requiredToolVersion = null;
		String requiredCP4BAPattern = null;
		String requiredCP4BAVersion = null;
				
		JSONObject rootActionDefJSON = null;
		
		try {
			jsonStr = FileUtil.readFileToString(file);
			
			// Placeholders are resolved before parsing, so keys such as fileLocation and
			// fileVersion can themselves come from variables.
			jsonStr = ReplacementVarResolver.resolve(debug, ReplacementVarResolver.MODE.STATIC, localConfig, null, null, false, true, jsonStr);
			
			rootActionDefJSON = new JSONObject(jsonStr);						
			
			fileLocation = rootActionDefJSON.has(PARAM_FILELOCATION) ? rootActionDefJSON.getString(PARAM_FILELOCATION) : null;
			fileVersion = rootActionDefJSON.has(PARAM_FILEVERSION) ? rootActionDefJSON.getString(PARAM_FILEVERSION) : null;

			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "parseAutomationScript", "fileLocation '" + (fileLocation != null ? fileLocation:"-not specified-") + "', fileVersion '" + (fileVersion != null ? fileVersion:"-not specified-") + "'");
			}
			
			// The update check runs only when local-only mode, disabled GitHub access and
			// dontLoadNewerVersion are all off; the first of these that is on decides which skip
			// message appears.
			if (isLocalFilesOnly) {
				if (isFineLoggable) {
					debug.log(LogLevel.INFO, CLASSNAME, "parseAutomationScript", "Only local access to files configured, no check for new version of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "on server");
				}
			} else if (localConfig.isDownloadFromGitHubDisabled()) {
				SysOut.println(indentStr1 + "Check for new version of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + 
								"on server is not possible and will be skipped as access to GitHub is disabled" +													
								(fileVersion != null ? " - Running with version '" + fileVersion + "'" : "") + "\n", SUPPRESSCHECKOUTPUT);
				if (isFineLoggable) {
					debug.log(LogLevel.INFO, CLASSNAME, "parseAutomationScript", "Check for new version of automation script" + getScriptName(rootFile, basePath, file, fileBreadCrump) + "on server is not possible and will be skipped as access to GitHub is disabled" +
								(fileVersion != null ? " - Running with version '" + fileVersion + "'" : ""));
				}
			} else if (dontLoadNewerVersion) {
				SysOut.println(indentStr1 + "Check for new version of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + 
								"on server is disabled and will be skipped" +													
								(fileVersion != null ? " - Running with version '" + fileVersion + "'" : "") + "\n", SUPPRESSCHECKOUTPUT);
				if (isFineLoggable) {
					debug.log(LogLevel.INFO, CLASSNAME, "parseAutomationScript", "Check for new version of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "on server is disabled and will be skipped" +
								(fileVersion != null ? " - Running with version '" + fileVersion + "'" : ""));
				}						
						
			} else {
				// Both values must be non-blank, since without the local version there is nothing
				// to compare and without the location there is nothing to fetch.
				if ((fileLocation != null && fileLocation.trim().length()>0) && (fileVersion != null && fileVersion.trim().length()>0)) {					
					DownloadResult downloadedVersion = GitManagerUtil.downloadFile(debug, localConfig.getRetrievalConfig().disableSSLCheck, false, fileLocation, null, null, null);
					if (downloadedVersion.success) {						
						try {
							String configContent = downloadedVersion.content.toString(downloadedVersion.encoding);
							// The downloaded text goes through the same static resolution as the
							// local file, so both are parsed in the same way.
							configContent = ReplacementVarResolver.resolve(debug, ReplacementVarResolver.MODE.STATIC, localConfig, null, null, false, true, configContent);
	
							JSONObject downloadedRootActionDefJSON = new JSONObject(configContent);												
							// A JSON null version is treated the same as a missing one.
							String downloadedFileVersion = downloadedRootActionDefJSON.has(PARAM_FILEVERSION) && !(downloadedRootActionDefJSON.isNull(PARAM_FILEVERSION)) ? 
																		         downloadedRootActionDefJSON.getString(PARAM_FILEVERSION) : null;									

							if (downloadedFileVersion != null) {
								SemanticVersion downloadedFileVersionSemV = new SemanticVersion(downloadedFileVersion, false);
								// Only a server version that isNewerThan reports as newer replaces
								// the local one; otherwise the local JSON stays in use.
								if (downloadedFileVersionSemV.isNewerThan(fileVersion)) {
									//overwriting local file with downloaded content in order to run that
									FileUtil.writeToFile(file, true, downloadedVersion.content);						
									rootActionDefJSON = downloadedRootActionDefJSON;
									SysOut.println(indentStr1 + "Downloaded newer version '" + downloadedFileVersion + "' of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "from server replacing local version '" + fileVersion + "'\n", SUPPRESSCHECKOUTPUT);						
									if (isFineLoggable) {
										debug.log(LogLevel.INFO, CLASSNAME, "parseAutomationScript", "Downloaded newer version '" + downloadedFileVersion + "' of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "from server replacing local version '" + fileVersion + "'");
									}
								} else {									
									SysOut.println(indentStr1 + "Local automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "is current, no need to update" +													
												(fileVersion != null ? " - Running with version '" + fileVersion + "'" : "") + "\n", SUPPRESSCHECKOUTPUT);														
									if (isFineLoggable) {
										debug.log(LogLevel.INFO, CLASSNAME, "parseAutomationScript", "Local automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "is current, no need to update" +
													(fileVersion != null ? " - Running with version '" + fileVersion + "'" : ""));
									}
								}							
							} else {										
								SysOut.println(indentStr1 + "Automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "on server does not have a version specified, unable to determine if it is newer, ignoring it" +													
										(fileVersion != null ? " - Running with version '" + fileVersion + "'" : "") + "\n", SUPPRESSCHECKOUTPUT);						
								if (isFineLoggable) {									
									debug.log(LogLevel.INFO, CLASSNAME, "parseAutomationScript", "Automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "on server does not have a version specified, unable to determine if it is newer, ignoring it" +
												(fileVersion != null ? " - Running with version '" + fileVersion + "'" : ""));
								}
							}	
						} catch (JSONException e) {																			
							SysOut.println(indentStr1 + "Failure to determine if a newer version of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "exists on the server - HTTP result is not a valid JSON, manually check the result of URL '" + fileLocation + "'" + "\n");
							debug.log(LogLevel.SEVERE, CLASSNAME, "parseAutomationScript", "Failure to determine if a newer version of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "exists on the server - HTTP result is not a valid JSON, manually check the result of URL '" + fileLocation + "' - Error: " + e + "\n" + Util.getStacktrace(e));							
						} catch (Exception e) {																			
							SysOut.println(indentStr1 + "Failure to determine if a newer version of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "exists on the server - " + e + "\n" + Util.getStacktrace(e) + "\n");
							debug.log(LogLevel.SEVERE, CLASSNAME, "parseAutomationScript", "Failure to determine if a newer version of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "exists on the server - Error: " + e + "\n" + Util.getStacktrace(e));						
						}
					} else {
						// Only a 404 produces a message; any other unsuccessful download leaves
						// the local version in use without output.
						if (downloadedVersion.httpStatusCode == 404) {
							SysOut.println(indentStr1 + "Automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "at location '" + fileLocation + "' not found - Skipping check for newer version" + 
								(fileVersion != null ? " - Running with version '" + fileVersion + "'" : ""), SUPPRESSCHECKOUTPUT);						
							if (isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "parseAutomationScript", "Automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump)  + "at location '" + fileLocation + "' not found - Skipping check for newer version" + 
																			(fileVersion != null ? " - Running with version '" + fileVersion + "'" : ""));						
							}
						}
					}
				} else {
					SysOut.println(indentStr1 + "Location and/or version of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "not specified - Skipping potential update to latest version" + 
								(fileVersion != null ? " - Running with version '" + fileVersion + "'" : "") + "\n", SUPPRESSCHECKOUTPUT);						
					if (isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, "parseAutomationScript", "Location '" + (fileLocation != null ? fileLocation:"-not set-") + "' and/or version '" + (fileVersion != null ? fileVersion : "-not set-") +
																"' of automation script " + getScriptName(rootFile, basePath, file, fileBreadCrump) + "not specified - Skipping potential update to latest version" + 
																			(fileVersion != null ? " - Running with version '" + fileVersion + "'" : ""));						
					}
				}
			}

			// Requirements are read from whichever JSON won the update check, so a newer server
			// copy can change them.
			requiredToolVersion = rootActionDefJSON.has(PARAM_REQUIREDTOOLVERSION) ? rootActionDefJSON.getString(PARAM_REQUIREDTOOLVERSION) : null;
			requiredCP4BAVersion = rootActionDefJSON.has(PARAM_REQUIREDCP4BAVERSION) ? rootActionDefJSON.getString(PARAM_REQUIREDCP4BAVERSION) : null;
			requiredCP4BAPattern = rootActionDefJSON.has(PARAM_REQUIREDCP4BAPATTERN) ? rootActionDefJSON.getString(PARAM_REQUIREDCP4BAPATTERN) : null;	
			
			validatePreconditions(debug, indent, localConfig, DeploymentAutomation.SEMANTICTOOLVERSION, requiredToolVersion, requiredCP4BAVersion, requiredCP4BAPattern);
			
			parseActions(debug, indent, null, actions, isLocalFilesOnly, dontLoadNewerVersion, basePath, fileBreadCrump, localConfig, stats, rootActionDefJSON);
					
			// Builds the same identifier-keyed structure as toJSON, but over the caller's list,
			// which may already hold actions added by earlier calls that share it.
			if (debug.isFinestLoggable(CLASSNAME)) {
				JSONObject root = new JSONObject();					
				JSONArray actionsArr = new JSONArray();
				for (IAction action : actions) {
					JSONObject actionJSON = new JSONObject();
					actionJSON.put(action.getIdentifier(), action.toJSONObject());
					actionsArr.put(actionJSON);
				}
				root.put("actions", actionsArr);
				
				debug.logFinest(CLASSNAME, "parseAutomationScript", "Resolved actions:\n" + root.toString(1));
			}

		} catch (IOException e) {			
			// Any IOException, not only a missing file, is reported with the not-found wording.
			throw new IllegalArgumentException(String.format("Automation script file '%s' not found - %s", file, e));
		} finally {			
			if (debug.isFineLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINE, CLASSNAME, "parseAutomationScript", "Finished handling file '" + file + "'");
			}
			if (localConfig.isOnlyValidation()) {
				SysOut.println("\n" + getIndent(indent) + "Finished handling file '" + file + "'");						
			}
		}		
		return rootActionDefJSON;
	}
	
	/**
	 * Messages about the root file omit the name; for other files it returns the breadcrumb in
	 * quotes with a trailing space, which the messages rely on because they concatenate the result
	 * directly. Example: breadcrumb "/main.json" yields "'/main.json' ".
	 */
	private static String getScriptName(boolean rootCall, String basePath, String fileName, String breadcrump) {
		if (rootCall) {
			return "";
		}
		return "'" + breadcrump + "' ";
	}
		
	/**
	 * Wraps each action in its own single-key object keyed by its identifier, so two actions with
	 * the same identifier remain separate entries. Example:
	 * {"actions":[{"OCP":{...}},{"UMS":{...}}]}.
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();				
		JSONArray actions = new JSONArray();		
		for (IAction action : this.actions) {
			JSONObject tmp = new JSONObject();
			tmp.put(action.getIdentifier(), action.toJSONObject());
			actions.put(tmp);				
		}				
		result.put("actions", actions);		
		return result;
	}
			
	/**
	 * Delegates to the inherited overload, passing this class name as the identifier together with
	 * the stored flag and the stored list.
	 */
	public AutomationActionResult executeActions(ILog debug, int indent, ILocalConfig localConfig, Map<String, Object> globalContext) {	
		return executeActions(debug, 
							  indent, 
							  CLASSNAME, 
							  false, 
							  localConfig, 
							  globalContext, 
							  this.failIfActionFails,						
							  this.actions);				
	}
	
	
}
