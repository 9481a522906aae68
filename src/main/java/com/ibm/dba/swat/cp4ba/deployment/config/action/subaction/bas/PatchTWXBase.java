/*
 * Resolves replacement variables in single strings and in maps of strings, for use by other
 * sub-actions. resolveMap and resolveMapMap walk a source map and pass each string through
 * resolveString, and resolveMapMap does this for both the inner key and the inner value. The
 * results go into the caller's target map under the same outer key. resolveString applies the
 * shared ReplacementVarResolver and then localResolve, which fills !name! markers from the
 * TWXFileHandler.ProjectInfo stored under "projectInfo" in internalContext, or else from
 * globalContext. A status returned by the map methods is the first failure met, and null means
 * every entry resolved.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.util.BooleanLogicHandler;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.StringUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

public class PatchTWXBase {
	public static final String CLASSNAME = PatchTWXBase.class.getName();

	/**
	 * Each source value is a key/value pair, and both halves are resolved separately. On the first
	 * failure the status is returned at once, so the target keeps the entries already written and
	 * no later ones.
	 */
	public static AutomationActionStatus resolveMapMap(ILog debug, AbstractActionSubActionBase.LogInfo logInfo, boolean isFineLoggable, String indentStr, boolean isSkipSubactionsOnFailure, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, Map<String, Map.Entry<String, String>> source /* key -> key, value */, Map<String, Map.Entry<String, String>> target) {
		Iterator<Map.Entry<String, Map.Entry<String, String>>> envIter = source.entrySet().iterator();
		while(envIter.hasNext()) {
			final Map.Entry<String, Map.Entry<String, String>> entry = envIter.next();
			Object resultKey = resolveString(debug, logInfo, isFineLoggable, indentStr, isSkipSubactionsOnFailure, rConfig, localConfig, globalContext, internalContext, entry.getValue().getKey());
			if (resultKey instanceof AutomationActionStatus) {
				return (AutomationActionStatus) resultKey;
			}
			Object resultValue = resolveString(debug, logInfo, isFineLoggable, indentStr, isSkipSubactionsOnFailure, rConfig, localConfig, globalContext, internalContext, entry.getValue().getValue());
			if (resultValue instanceof AutomationActionStatus) {
				return (AutomationActionStatus) resultValue;
			}
			if (isFineLoggable) {
				debug.logFine(CLASSNAME, "resolveMap", "Original Key '" + entry.getValue().getKey() + "' - resolved key " + (entry.getValue().getKey().equals(resultKey)  ? "-is identical-" : "'" + resultKey + "'") + " / Original value '" + entry.getValue().getValue() + "' - Resolved value " + (entry.getValue().getValue().equals(resultValue) ? "-is identical-" : "'" + resultValue + "'"));
			}
			// The casts hold because resolveString returns either an AutomationActionStatus, which
			// was handled above, or a String.
			target.put(entry.getKey(), new AbstractMap.SimpleEntry<String, String>((String) resultKey, (String) resultValue));
		}
		return null;
	}

	/**
	 * Same as resolveMapMap, but for plain string values. A null source is treated as an empty map
	 * and counts as success.
	 */
	public static AutomationActionStatus resolveMap(ILog debug, AbstractActionSubActionBase.LogInfo logInfo, boolean isFineLoggable, String indentStr, boolean isSkipSubactionsOnFailure, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, Map<String, String> source, Map<String, String> target) {
		if (source == null) {
			return null;
		}
		Iterator<Map.Entry<String, String>> envIter = source.entrySet().iterator();
		while(envIter.hasNext()) {
			final Map.Entry<String, String> entry = envIter.next();
			Object result = resolveString(debug, logInfo, isFineLoggable, indentStr, isSkipSubactionsOnFailure, rConfig, localConfig, globalContext, internalContext, entry.getValue());
			if (result instanceof AutomationActionStatus) {
				return (AutomationActionStatus) result;
			}
			if (isFineLoggable) {
				debug.logFine(CLASSNAME, "resolveMap", "Key '" + entry.getKey() + "' - Original value '" + entry.getValue() + "' - Resolved value " + (entry.getValue().equals(result) ? "-is identical-" : "'" + result + "'"));
			}
			target.put(entry.getKey(), (String) result);
		}
		return null;
	}

	/**
	 * Returns the resolved String on success, or an AutomationActionStatus on failure, so callers
	 * must check the type with instanceof before casting.
	 */
	public static Object resolveString(ILog debug, AbstractActionSubActionBase.LogInfo logInfo, boolean isFineLoggable, String indentStr, boolean isSkipSubactionsOnFailure, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, String input) {
		String resolvedValue = ReplacementVarResolver.resolve(debug, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, true, input);
		// The boolean test is made before localResolve, because in boolean mode localResolve turns
		// every !name! marker into "true" or "false". After that, BooleanLogicHandler can evaluate
		// the whole expression.
		final boolean isBooleanExpression = (resolvedValue.indexOf("||") != -1) || (resolvedValue.indexOf("&&") != -1);
		resolvedValue = localResolve(isBooleanExpression, globalContext, internalContext, resolvedValue);
		if (isBooleanExpression) {
			resolvedValue = String.valueOf(BooleanLogicHandler.resolveBooleanLogic(debug, resolvedValue));
		}
		// A non-zero even count of '$' or of '!' is taken to mean that a delimited variable is
		// still unresolved. For example, "x !foo! y" with no value for foo leaves two '!', which
		// is a failure, while "a!b" has one '!' and passes unchanged.
		final int numDollar = StringUtil.countChar(resolvedValue, '$');
		final int numExcl = StringUtil.countChar(resolvedValue, '!');
		if (((numDollar != 0) && ((numDollar % 2) == 0)) || ((numExcl != 0) && ((numExcl % 2) == 0))) {
			AbstractActionSubActionBase.printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, logInfo, "resolveString", "Failure to resolve replacement variable '" + input + "'");
			// The failure status depends on the caller's flag: FAILUREANDSKIPREMAINING when it is
			// set, FAILURE otherwise.
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		return resolvedValue;
	}

	/**
	 * Replaces !key! markers in value, with an optional default written directly after the closing
	 * marker as !key!default=text. The default text ends at the nearer of the next '"' or newline,
	 * or at the end of the string.
	 */
	public static String localResolve(boolean isBooleanExpression, Map<String, Object> globalContext, Map<String, Object> internalContext, String value) {
		if (value == null) {
			return value;
		}
		
		int index = value.indexOf('!');
		if (index != -1) {
			// The project info is looked up once, before the scan. Keys that depend on it resolve
			// to null when no "projectInfo" entry exists, unless the string is a boolean
			// expression.
			TWXFileHandler.ProjectInfo pi = internalContext.containsKey("projectInfo") ? (TWXFileHandler.ProjectInfo) internalContext.get("projectInfo") : null;
			final String defaultValuePrefix = "!default=";
			while(index != -1) {
				// A '!' at the last character, or a '!' with no later '!', has no closing marker.
				// In that case the value is returned as it is, with any markers still in it.
				int endIndex = (((index + 1) >= value.length()) ? -1 : value.indexOf('!', index + 1));
				if (endIndex == -1) {
					return value;
				}
				final String shortKey = value.substring(index + 1, endIndex);
				final int defaultValuePos = value.indexOf(defaultValuePrefix, endIndex); 
				int endDefaultValuePos = -1;
				String defaultValue = null;
				// A default applies only when "!default=" starts exactly at the closing '!'. A
				// "!default=" found later in the string belongs to some other marker and is
				// ignored.
				if (defaultValuePos == endIndex) {
					// The terminator itself is not consumed, so a surrounding quote or line break
					// stays in the output.
					final int endDefaultValuePosTextEnd = ((defaultValuePos != -1) ? value.indexOf('\"', defaultValuePos) : -1);
					final int endDefaultValuePosLine = ((defaultValuePos != -1) ? value.indexOf('\n', defaultValuePos) : -1);
					if (defaultValuePos != -1) {
						if (endDefaultValuePosLine == -1) {
							endDefaultValuePos = endDefaultValuePosTextEnd;
						} else {
							if (endDefaultValuePosTextEnd == -1) {
								endDefaultValuePos = endDefaultValuePosLine;
							} else {
								if (endDefaultValuePosLine < endDefaultValuePosTextEnd) {
									endDefaultValuePos = endDefaultValuePosLine;
								} else {
									endDefaultValuePos = endDefaultValuePosTextEnd;
								}
							}
						}
								
						defaultValue = ((endDefaultValuePos != -1) ? value.substring(defaultValuePos + defaultValuePrefix.length(), endDefaultValuePos) : value.substring(defaultValuePos + defaultValuePrefix.length()));
						// endIndex is moved to the last character of the default text. For
						// example, in "\"!host!default=localhost\"" the marker opens at 1 and
						// closes at 6, and the default runs from 15 up to the quote at 24.
						// endIndex becomes 23, and the result keeps both quotes around the
						// replacement.
						endIndex = (endDefaultValuePos != -1) ? endDefaultValuePos - 1 : value.length() - 1;
					}
				}
				
				Object replacement = null;
				// The nine project, snapshot and branch keys come only from the project info, and
				// they never fall back to a default value.
				if ("projectAcronym".equals(shortKey)) {
					replacement = ((pi != null) ? pi.projectAcronym : null);
				} else if ("projectName".equals(shortKey)) {
					replacement = ((pi != null) ? pi.projectName : null);
				} else if ("projectId".equals(shortKey)) {
					replacement = ((pi != null) ? pi.projectId : null);
				} else if ("snapshotAcronym".equals(shortKey)) {
					replacement = ((pi != null) ? pi.snapshotAcronym : null);
				} else if ("snapshotName".equals(shortKey)) {
					replacement = ((pi != null) ? pi.snapshotName : null);
				} else if ("snapshotId".equals(shortKey)) {
					replacement = ((pi != null) ? pi.snapshotId : null);
				} else if ("branchAcronym".equals(shortKey)) {
					replacement = ((pi != null) ? pi.branchAcronym : null);
				} else if ("branchName".equals(shortKey)) {
					replacement = ((pi != null) ? pi.branchName : null);
				} else if ("branchId".equals(shortKey)) {
					replacement = ((pi != null) ? pi.branchId : null);
				} else {
					// Any other key is read from globalContext. The default is used only when that
					// lookup gives null.
					replacement = globalContext.get(shortKey);
					if ((replacement == null) && (defaultValue != null)) {
						replacement = defaultValue;
					}
				}
				
				if (isBooleanExpression) {
					if ((replacement instanceof String) && (((String) replacement).equalsIgnoreCase("true") || (((String) replacement).equalsIgnoreCase("false")))) {
						// nothing, keep replacement
					} else {
						// In boolean mode a value that is literally "true" or "false" (in any
						// case) is kept. Any other value becomes "true" if present and "false" if
						// absent, so a replacement always happens.
						replacement = (replacement == null) ? "false" : "true";
					}
				} 
				
				// After a substitution the scan starts again at index 0. Markers produced by the
				// inserted text are therefore resolved too.
				if (replacement != null) {
					value = value.substring(0, index) + replacement.toString() + value.substring(endIndex + 1);
					// restart the scan from the beginning of the updated value
					index = -1;
				}
				// When nothing was substituted, the search continues from the next '!' after the
				// opening one. That is the marker's own closing '!' (or the '!' of "!default=").
				index = value.indexOf('!', index + 1);
			}
		}
		return value;
	}
}
