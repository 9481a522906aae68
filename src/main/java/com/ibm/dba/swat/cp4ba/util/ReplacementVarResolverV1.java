/*
 * Resolves placeholders in two passes. preprocessIf first replaces each $$IF(...)$$ENDIF$$ block
 * with its chosen branch, already resolved. resolveVars then replaces each $KEY$ with a value from
 * the internal context, the global context or the local config, resolving inserted values too. A
 * simpler overload replaces $KEY$ tokens from config parameters only. Every resolve call reads
 * from the log first, so a log must be passed.
 */
package com.ibm.dba.swat.cp4ba.util;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * This variable resolver only supports resolving of values that are surrounded with "$" <br/>
 * example: "This is a $VAR1$ and this is an additional var $VAR2$".<br/> 
 */
public class ReplacementVarResolverV1 {
	
	/**
	 * Logs under the name of ReplacementVarResolver, so the level settings for that name govern
	 * this output; the dump logger adds "_Dump" to that name.
	 */
	private static final String CLASSNAME = ReplacementVarResolver.class.getName();
	private static final String CLASSNAME_DUMP = CLASSNAME  + "_Dump";
	
	/**
	 * Block syntax handled by preprocessIf: $$IF(condition)$$IF(text if true)$$ELSE$$(text if
	 * false)$$ENDIF$$, where the ELSE part may be left out.
	 */
	private static final String IF_START = "$$IF(";
	private static final String IF_COND_END = ")$$IF(";
	private static final String IF_ELSE = ")$$ELSE$$(";
	private static final String IF_END = ")$$ENDIF$$";
	/**
	 * How deep placeholders inside inserted values are resolved.
	 */
	private static final int MAX_NESTING = 10;

	public static boolean containsStaticVars(String txt) {
		// variables are not classified, any "$" counts
		return txt.contains("$");
	}

	public static boolean containsDynamicVars(String txt) {
		return txt.contains("$");
	}


	public static boolean containsVars(String txt) {
		return txt.contains("$");
	}

	
	
	/**
	 * Resolve $VARX$ variables in string.
	 */
	public static String resolve(ILog log, ILocalConfig localConfig, String txt) {
		// Uses action parameters and no contexts, so only the local config supplies values.
		return resolve(log, localConfig, null, null, true, txt);
	}

	/**
	 * Resolve $VARX$ variables in string using action or global parameters of the local config.
	 */
	public static String resolve(ILog log, ILocalConfig localConfig, boolean isAction, String txt) {
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		// With no config there is nothing to look up, so the text comes back as it is; a null text
		// comes back as null.
		if (localConfig == null || txt == null) {
			return txt;
		}
		// search configured vars
		int pos = txt.indexOf('$');
		while (pos != -1) {
			// A '$' with no closing partner ends the scan and leaves the rest of the text
			// unchanged.
			int pos2 = pos + 1 >= txt.length() ? -1 : txt.indexOf('$', pos + 1);
			if (pos2 == -1) {
				return txt; 
			}
			// The key keeps both '$' signs, e.g. "$HOST$", and that whole token is passed to
			// getActionParam or getGlobalParam.
			String key = txt.substring(pos, pos2 + 1);
			String replacement = isAction ? localConfig.getActionParam(key) : localConfig.getGlobalParam(key);
			if (isFinestLoggable) {
				log.logFiner(CLASSNAME, "resolve", "Found key '" + key + "', replacement '" + replacement + "'");
			}
			if (replacement != null) {
				txt = txt.substring(0, pos) + replacement + txt.substring(pos2 + 1);
			}
			// The next search starts one past pos. After a replacement it scans the inserted text
			// itself; after a miss it finds the key's own closing '$'.
			pos = txt.indexOf('$', pos + 1);
		}
		return txt;
	}
	
	
	public static String resolve(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, String txt) {
		return resolve(log, localConfig, globalContext, internalContext, isAction, false, txt);
	}
	
	
	public static String resolve(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, boolean resolveMainConfig, String txt) {		
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		
		// The dump of all three sources is written only when resolveMainConfig is set and the
		// _Dump logger is explicitly at finest. Calls made from preprocessIf pass false and skip
		// it.
		if (resolveMainConfig && log.isExplicitFinestLoggable(CLASSNAME_DUMP)) {
			StringBuilder sb = new StringBuilder();
			sb.append("\nContext information\n");
			dump(sb, "Global context:", globalContext);
			sb.append("\n");
			dump(sb, "Internal context:", internalContext);
			sb.append("\n");
			dump(sb, "General config:", localConfig != null ? localConfig.getConfigurationMap() : null);
			sb.append("\n");
			log.logFinest(CLASSNAME_DUMP, "resolve", sb.toString());
		}
		
		if (txt == null) {
			return txt;
		}
		
		// resolve if
		txt = preprocessIf(log, localConfig, globalContext, internalContext, isAction, resolveMainConfig, txt);
		return resolveVars(log, isFinestLoggable, localConfig, globalContext, internalContext, isAction, txt, 0);
	}

	/**
	 * A value or default is resolved on its own before it is inserted, so placeholders inside it
	 * are resolved as well, down to MAX_NESTING levels (a value holding its own placeholder keeps
	 * it at that depth). The search then goes on after the inserted text, so a '$' in a value is
	 * never paired with a '$' around it.
	 */
	private static String resolveVars(ILog log, boolean isFinestLoggable, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, String txt, int depth) {
		if (depth > MAX_NESTING) {
			return txt;
		}
		int pos = txt.indexOf('$');
		int endIndex = -1;
		while (pos != -1) {
			endIndex = pos + 1 >= txt.length() ? -1 : txt.indexOf('$', pos + 1);
			if (endIndex == -1) {
				return txt;
			}
			// check if we have a default value $default=...
			int defPos = txt.indexOf("$default=", endIndex);
			// Length of "$default=", skipped to reach the default value.
			final int defaultPosStart = 9;
			String defVal = null;
			int defPos2 = -1;
			// A default counts only when "$default=" starts at the key's closing '$', as in
			// "$HOST$default=localhost". The value runs to the first '"' or newline, whichever
			// comes first, or else to the end of the text.
			if (defPos == endIndex) {
				int defPos2Quot = defPos == -1 ? -1 : txt.indexOf("\"", defPos);
				int defPos2New = defPos == -1 ? -1 : txt.indexOf("\n", defPos);
				if (defPos2New == -1) {
					defPos2 = defPos2Quot;
				} else {
					if (defPos2Quot == -1) {
						defPos2 = defPos2New;
					} else {
						// both defined
						if (defPos2New < defPos2Quot) {
							defPos2 = defPos2New;
						} else {
							defPos2 = defPos2Quot;
						}
					}
				}

				// For "url=\"$HOST$default=localhost\"" the default is "localhost" and defPos2
				// points at the closing quote.
				defVal = defPos == -1 ? null : defPos2 != -1 ?  txt.substring(defPos + defaultPosStart, defPos2) : txt.substring(defPos + defaultPosStart);
			}
			String key = txt.substring(pos, endIndex + 1);
			String shortKey = txt.substring(pos + 1, endIndex);
			
			boolean isNegate = false;
			// A leading '!' marks negation: "$!FLAG$" is looked up as FLAG in the maps and as
			// "$FLAG$" in the config.
			if (shortKey.startsWith("!")) {
				isNegate = true;
				shortKey = shortKey.substring(1);
				key = "$" + shortKey + "$";
			}
			
			// The first non-null value wins, in this order: internal context, global context,
			// config. The maps are keyed by the bare name, the config by the '$'-wrapped key.
			Object replacement = internalContext != null ? internalContext.get(shortKey) : null;
			if (replacement == null) {
				replacement = globalContext != null ? globalContext.get(shortKey) : null;
			}
			if (replacement == null) {
				replacement = localConfig != null ? (isAction ? localConfig.getActionParam(key) : localConfig.getGlobalParam(key)) : null;
			}
			if (isFinestLoggable) {
				log.logFiner(CLASSNAME, "resolve", (replacement != null ? "Value found - " : "") + "Key '" + key + "', shortKey '" + shortKey + "', isNegate '" + isNegate + "', defaultValue '" + defVal + "', replacement '" + replacement + "'");
			}
			
			// neither replacement nor default value
			if (replacement == null && defVal == null) {
				// The unresolved token stays in the text, and the search resumes after its closing
				// '$'.
				pos = txt.indexOf('$', endIndex + 1);
				continue;
			}

			if (replacement != null) {
				if (isNegate) {
					// Boolean.valueOf is true only for "true" in any case. So "$!FLAG$" becomes
					// "true" when FLAG is "yes" or "1", and "false" when FLAG is "TRUE".
					boolean isTrue = Boolean.valueOf(replacement.toString()).booleanValue();
					txt = txt.substring(0, pos) + !isTrue + txt.substring(endIndex + 1);
					pos += String.valueOf(!isTrue).length();
				} else {
					String value = resolveVars(log, isFinestLoggable, localConfig, globalContext, internalContext, isAction, replacement.toString(), depth + 1);
					txt = txt.substring(0, pos) + value + txt.substring(endIndex + 1);
					pos += value.length();
				}
			} else {
				defVal = resolveVars(log, isFinestLoggable, localConfig, globalContext, internalContext, isAction, defVal, depth + 1);
				// The default replaces the key and its "$default=..." part, and the terminator
				// stays. For "$X$default=abc\n next" with X unknown the result is "abc\n next";
				// with no terminator the default runs to the end of the text.
				txt = txt.substring(0, pos) + defVal + (defPos2 != -1 ? txt.substring(defPos2) : "");
				pos += defVal.length();
			}

			// continue the search after the inserted text
			pos = txt.indexOf('$', pos);
		}
		return txt;
	}
	

	/**
	 * Copies the text between blocks and appends, for each block, its resolved chosen branch. Text
	 * without "$$IF(" is returned unchanged.
	 */
	private static String preprocessIf(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, boolean resolveMainConfig, String txt) {
		int lastStartPos = 0;
		int startIfIndex = txt.indexOf(IF_START);
		if (startIfIndex == -1) {
			return txt;
		}
		StringBuilder sb = new StringBuilder();
		while (startIfIndex != -1) {
			// All markers are searched from the block start, so the first ")$$ENDIF$$" after it
			// closes the block. A condition end or ELSE found only beyond that end is treated as
			// absent.
			int conditionEnd = txt.indexOf(IF_COND_END, startIfIndex);
			int elseIfIndex = txt.indexOf(IF_ELSE, startIfIndex);
			int endIfIndex = txt.indexOf(IF_END, startIfIndex); 
			if (endIfIndex == -1) {
				throw new IllegalArgumentException("No matching '" + IF_END + "' found after position " + startIfIndex);
			}
			// For "$$IF($A$)$$IF(yes)$$ELSE$$(no)$$ENDIF$$" the condition is "$A$", ifTxt is "yes"
			// and elseIfTxt is "no"; without an ELSE the else text is empty.
			String condition = conditionEnd == -1 || conditionEnd >= endIfIndex ? null : txt.substring(startIfIndex + IF_START.length(), conditionEnd);
			String ifTxt = conditionEnd == -1 ? null : elseIfIndex != -1 && elseIfIndex <= endIfIndex ? txt.substring(conditionEnd + IF_COND_END.length(), elseIfIndex) : txt.substring(conditionEnd + IF_COND_END.length(), endIfIndex);
			String elseIfTxt = elseIfIndex == -1 || elseIfIndex >= endIfIndex ? "" : txt.substring(elseIfIndex + IF_ELSE.length(), endIfIndex);
			boolean isBooleanExpression = false;
			// The condition goes through the full resolve, without the dump, so its placeholders
			// are substituted before BooleanLogicHandler evaluates it; the chosen branch is
			// resolved the same way.
			String resolvedCondition = resolve(log, localConfig, globalContext, internalContext, isAction, condition);
			System.out.println(resolvedCondition);
			boolean conditionalResult = BooleanLogicHandler.resolveBooleanLogic(log, resolvedCondition);
			String replacementTxt = resolve(log, localConfig, globalContext, internalContext, isAction, conditionalResult ? ifTxt : elseIfTxt);
			System.out.println("Condition '" + condition + "', isBooleanExpression '" + isBooleanExpression + "', resolvedCondition '" + resolvedCondition + "', result '" + conditionalResult + "'");
			System.out.println("ifTxt '" + ifTxt + "'");
			System.out.println("elseIfTxt '" + elseIfTxt + "'");
			sb.append(txt.substring(lastStartPos,  startIfIndex)).append(replacementTxt);
			// The next block is searched after this block's end marker, and copying resumes just
			// past that marker.
			startIfIndex = txt.indexOf(IF_START, endIfIndex);
			lastStartPos = endIfIndex + IF_END.length(); 
		}
		sb.append(txt.substring(lastStartPos));
		return sb.toString();
	}
	
	
	private static void dump(StringBuilder sb, String label, Map<String, Object> ctx) {
		// Same output as version 2, which also masks the values of its password keys.
		ReplacementVarResolverV2.dump(sb, label, ctx);
	}
	
	/**
	 * Sample run with no local config, so values come only from the global context map.
	 */
	public static void main(String[] args) {
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINE");
		
		Map<String, Object> globalContext = new HashMap<>();
		globalContext.put("isLocalMailAvailable", "true");
		globalContext.put("localMailClientURL", "MAILCLIENTURL");
		
		globalContext.put("DEMO", "DEMOTester");
		
		Map<String, Object> internalContext = new HashMap<>();
		
		System.out.println("\n");
		String txt2 = "Key $DEMO$ resources to access are: $$IF($isLocalMailAvailable$)$"+
				"$IF(Mail client: $localMailClientURL$)$$"+
				"ELSE$$(Alternate Value)$$"+
				"ENDIF$$"+
				" End";
		System.out.println("Value '" + resolve(log, null, globalContext, internalContext, false, false, txt2) + "'");
		
	}

}
