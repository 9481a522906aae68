package com.ibm.dba.swat.cp4ba.util;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver.MODE;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * This class supports the following modes:
 * <ul>
 * <li>dynamicVar replacement ($(...)$ and static variable replacement $$(...)$$
 * </ul>
 *
 */
public class ReplacementVarResolverV2 {
	
	/** The Enum OPERATION. */
	protected enum OPERATION {
		
		/** The none. */
		NONE, 
 /** The negate. */
 NEGATE, 
 /** The isset. */
 ISSET, 
 /** The isnotset. */
 ISNOTSET, 
 /** The equals. */
 EQUALS, 
 /** The notequal. */
 NOTEQUAL, 
 /**
  * Reads a property of the looked-up object, written OBJECT(key;accessor).
  */
 OBJECT;
	};

	/**
	 * Uses the name of ReplacementVarResolver, so log levels set for that class also apply here.
	 */
	private static final String CLASSNAME = ReplacementVarResolver.class.getName();
	/**
	 * A separate logger name, so that the context dump can be switched on independently of normal
	 * tracing.
	 */
	private static final String CLASSNAME_DUMP = CLASSNAME + "_Dump";
	
	/**
	 * Values of these keys are masked in finest-level trace output. Only the key set is consulted.
	 */
	private static final Map<String,String> SANITIZE;
	
	static {
		SANITIZE = new HashMap<String,String>();
		SANITIZE.put("cp4baAdminPwd", "");
		SANITIZE.put("openshiftAdminPwd", "");
	}

	private static final String VAR_ISSET_START = "ISSET(";
	private static final String VAR_ISNOTSET_START = "ISNOTSET(";
	private static final String VAR_EQUALS_START = "EQUALS(";
	private static final String VAR_NOTEQUAL_START = "NOTEQUAL(";
	private static final String VAR_OBJECT_START = "OBJECT(";
	private static final String VAR_ISSETNOTSETEQUALSOBJ_END = ")";
	private static final String VAR_END_DEFAULT = "|default=";
	
	private static final String DYN_VAR_START = "$(";
	private static final String DYN_VAR_END = ")$";

	private static final SearchStringsRepl DYN_REPL;

	private static final String STATIC_VAR_START = "$$(";
	private static final String STATIC_VAR_END = ")$$";

	private static final SearchStringsRepl STATIC_REPL;

	static {
		DYN_REPL = new SearchStringsRepl(DYN_VAR_START, DYN_VAR_END, VAR_END_DEFAULT);
		STATIC_REPL = new SearchStringsRepl(STATIC_VAR_START, STATIC_VAR_END, VAR_END_DEFAULT);
	}

	/**
	 * Opener, closer and default delimiter for one variable syntax.
	 */
	protected static class SearchStringsRepl {
		
		/** The start. */
		public String start;
		
		/** The default delimiter. */
		public String defaultDelimiter;
		
		/** The end. */
		public String end;

		/**
		 * Instantiates a new search strings repl.
		 *
		 * @param start the start
		 * @param end the end
		 * @param defaultDelimiter the default delimiter
		 */
		public SearchStringsRepl(String start, String end, String defaultDelimiter) {
			this.start = start;
			this.end = end;
			this.defaultDelimiter = defaultDelimiter;
		}
	}

	/**
	 * Contains static vars.
	 *
	 * @param value the value
	 * @return true, if successful
	 */
	public static boolean containsStaticVars(String value) {
		return value.contains(STATIC_VAR_START);
	}

	/**
	 * Contains dynamic vars.
	 *
	 * @param value the value
	 * @return true, if successful
	 */
	public static boolean containsDynamicVars(String value) {
		// Because "$$(" contains "$(", this also returns true for text holding only static
		// variables.
		return value.contains(DYN_VAR_START);
	}
	
	/**
	 * Contains vars. This routine is simple and may return 'true' for text containing '$(' which is
	 * not actually a variable ...
	 *
	 * @param value the value
	 * @return true, if successful
	 */
	public static boolean containsVars(String value) {
		return hasUnresolvedVariables(value);
	}
	
	/**
	 * Only openers are checked, so an unmatched "$(" also counts as a variable.
	 */
	public static boolean hasUnresolvedVariables(String value) {
		
		if (value.contains(STATIC_VAR_START) || value.contains(DYN_VAR_START)) {
			return true;
		}
		return false;
	}

	/**
	 * A simple implementation of a parser for the situations that all static substitutions are needed in the deployment solution. All dynamic variables must be
	 * replaced by static variables(via identifier $$(...)$$)
	 *
	 * @param log the log
	 * @param mode the mode
	 * @param localConfig the local config
	 * @param value the value
	 * @return the string
	 */
	public static String resolve(ILog log, MODE mode, ILocalConfig localConfig, String value) {
		// This overload reads action parameters, that is, isAction is true.
		return resolve(log, mode, localConfig, null, null, true, value);
	}

	/**
	 * Resolve.
	 *
	 * @param log the log
	 * @param mode the mode
	 * @param localConfig the local config
	 * @param isAction the is action
	 * @param value the value
	 * @return the string
	 */
	public static String resolve(ILog log, MODE mode, ILocalConfig localConfig, boolean isAction, String value) {
		return resolve(log, mode, localConfig, null, null, isAction, value);
	}

	/**
	 * A simple implementation of a parser for the situations that all static substitutions are needed in the deployment solution. All dynamic variables must be
	 * replaced by static variables(via identifier $$(...)$$)
	 *
	 * @param log the log
	 * @param mode the mode
	 * @param localConfig the local config
	 * @param globalContext the global context
	 * @param internalContext the internal context
	 * @param isAction true to read action parameters from the local config, otherwise global parameters
	 * @param value the value
	 * @return the resolved string
	 */
	public static String resolve(ILog log, MODE mode, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext,
			boolean isAction, String value) {
		return resolve(log, mode, localConfig, globalContext, internalContext, isAction, false, value);
	}

	/**
	 * A simple implementation of a parser for the situations that all static substitutions are needed in the deployment solution. All dynamic variables must be
	 * replaced by static variables(via identifier $$(...)$$)
	 *
	 * @param log the log
	 * @param mode the mode
	 * @param localConfig the local config
	 * @param globalContext the global context
	 * @param internalContext the internal context
	 * @param isAction true to read action parameters from the local config, otherwise global parameters
	 * @param logVerboseContextOutput true to log the context objects
	 * @param value the value
	 * @return the resolved string
	 */
	public static String resolve(ILog log, MODE mode, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext,
			boolean isAction, boolean logVerboseContextOutput, String value) {
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);

		// The dump needs both the caller's flag and explicit finest logging on the dump logger.
		if (logVerboseContextOutput && log.isExplicitFinestLoggable(CLASSNAME_DUMP)) {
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

		return resolveInternal(log, isFinestLoggable, mode, localConfig, globalContext, internalContext, isAction, value);
	}

	/**
	 * Recurses for the static pre-pass and for OBJECT keys and accessors. A null value is returned
	 * unchanged.
	 */
	private static String resolveInternal(ILog log, boolean isFinestLoggable, MODE mode, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext, boolean isAction, String value) {

		boolean isDebugLoggable = log.isDebugLoggable(CLASSNAME);

		if (isDebugLoggable) {
			log.logDebug(CLASSNAME, "resolveInternal > Entry ", "mode '" + mode + "', value:\n" + value + "\n----------------------");
		}

		if (value == null) {
			return value;
		}

		// DYNAMIC mode accepts no "$$(" at all. The check also has to come first because "$$("
		// contains "$(" and would otherwise be read as a dynamic variable.
		if (mode == MODE.DYNAMIC) {
			// make sure we have only dynamic variables and no static ones
			int staticPos = value.indexOf(STATIC_REPL.start);

			if (staticPos != -1) {
				throw new VariableResolutionUnresolvedStaticVariableException(
						"Found unresolved static variable at position '" + staticPos + "' in String '" + value + "'", value, staticPos);
			}
		} else if (mode == MODE.DYNAMICWITHSTATICUPDATE) {
			// make sure we have only dynamic variables and no static ones
			int staticPos = value.indexOf(STATIC_REPL.start);

			// Static variables are resolved by a STATIC pass first, and any that remain are
			// rejected.
			if (staticPos != -1) {
				// replace all static variables first
				value = resolveInternal(log, isFinestLoggable, MODE.STATIC, localConfig, globalContext, internalContext, isAction, value);

				staticPos = value.indexOf(STATIC_REPL.start);
				if (staticPos != -1) {
					// The message shows an excerpt of 20 characters when more than 20 remain after
					// the position, 10 when more than 10 remain, and nothing otherwise.
					throw new VariableResolutionUnresolvedStaticVariableException("Found unresolved static variable at position '" + staticPos + "' ("
							+ (value.length() > (staticPos + 20) ? value.substring(staticPos, staticPos + 20) + "..."
									: (value.length() > (staticPos + 10) ? value.substring(staticPos, staticPos + 10) + "..." : ""))
							+ ") in String '" + value + "'", value, staticPos);
				}
			}
		}

		
		// first we handle conditional statements, as they can add content which may contain replacement variables
		value = ConditionalStmtParser.processText(log, value, mode, localConfig, globalContext, internalContext, isAction);

		// Every mode other than the two dynamic ones uses the $$(...)$$ syntax.
		SearchStringsRepl keys = mode == MODE.DYNAMIC || mode == MODE.DYNAMICWITHSTATICUPDATE ? DYN_REPL : STATIC_REPL;

		int index = value.indexOf(keys.start);

		while (index != -1) {

			int endIndex = findMatchingClose(value, keys.start, keys.end, index);
			if (endIndex == -1) {
				throw new IllegalArgumentException(
						"No closing '" + keys.end + "' or '" + keys.defaultDelimiter + "' after opening '" + keys.start + "' at position '" + index + "' in String '" + value + "'");
			}
			String baseKey = value.substring(index + keys.start.length(), endIndex);
			
			String compareValue = null;
			String accessor = null;

			String defaultValue = null;
			// The default is split off at its first occurrence before any operation prefix is
			// parsed, so the operand text of EQUALS, NOTEQUAL and OBJECT may end up inside
			// defaultValue.
			int defaultValuePos = baseKey.indexOf(keys.defaultDelimiter);
			if (defaultValuePos != -1) {
				defaultValue = baseKey.substring(defaultValuePos + keys.defaultDelimiter.length());
				baseKey = baseKey.substring(0, defaultValuePos);
			}
			
			OPERATION operation = OPERATION.NONE;
			// Prefixes do not combine: "!ISSET(x)" is a negation whose lookup key is the literal
			// "ISSET(x)".
			if (baseKey.startsWith("!")) {
				operation = OPERATION.NEGATE;
				baseKey = baseKey.substring(1);

			} else if (baseKey.startsWith(VAR_ISSET_START)) {
				operation = OPERATION.ISSET;
				// The key ends at the first ")", so an ISSET or ISNOTSET key cannot contain ")".
				baseKey = baseKey.substring(VAR_ISSET_START.length(), baseKey.indexOf(VAR_ISSETNOTSETEQUALSOBJ_END));
				
			} else if (baseKey.startsWith(VAR_ISNOTSET_START)) {
				operation = OPERATION.ISNOTSET;
				baseKey = baseKey.substring(VAR_ISNOTSET_START.length(), baseKey.indexOf(VAR_ISSETNOTSETEQUALSOBJ_END));
				
			} else if (baseKey.startsWith(VAR_EQUALS_START)) {
				operation = OPERATION.EQUALS;
				// Restores the comparison that the default split moved away.
				// "EQUALS(x|default=a==b)" gives the default "a==b)", which becomes baseKey
				// "EQUALS(x==b)" and default "a".
				if (defaultValue != null) {
					int compareSep = defaultValue.indexOf("==");
					if (compareSep != -1) {
						baseKey += defaultValue.substring(compareSep);
						defaultValue = defaultValue.substring(0, compareSep);
					} else {
						throw new IllegalArgumentException("No == separation between variable and value to compare with found");
					}
				}
				// search for the ==
				int compareSep = baseKey.indexOf("==", VAR_EQUALS_START.length());
				// The comparison value runs from "==" to the first ")".
				// "EQUALS(speedProfile==fast)" gives the key "speedProfile" and the compare value
				// "fast".
				compareValue = baseKey.substring(compareSep + 2, baseKey.indexOf(VAR_ISSETNOTSETEQUALSOBJ_END));
				baseKey = baseKey.substring(VAR_EQUALS_START.length(), compareSep);
				
			} else if (baseKey.startsWith(VAR_NOTEQUAL_START)) {
				operation = OPERATION.NOTEQUAL;
				if (defaultValue != null) {
					int compareSep = defaultValue.indexOf("!=");
					if (compareSep != -1) {
						baseKey += defaultValue.substring(compareSep);
						defaultValue = defaultValue.substring(0, compareSep);
					} else {
						throw new IllegalArgumentException("No != separation between variable and value to compare with found");
					}
				}
				// search for the !=
				int compareSep = baseKey.indexOf("!=", VAR_NOTEQUAL_START.length());
				compareValue = baseKey.substring(compareSep + 2, baseKey.indexOf(VAR_ISSETNOTSETEQUALSOBJ_END));
				baseKey = baseKey.substring(VAR_NOTEQUAL_START.length(), compareSep);
			
			} else if (baseKey.startsWith(VAR_OBJECT_START)) {
				operation = OPERATION.OBJECT;
				// the accessor follows the first semicolon and ends at the last closing bracket
				int sep = baseKey.indexOf(";", VAR_OBJECT_START.length());
				accessor = baseKey.substring(sep + 1, baseKey.lastIndexOf(VAR_ISSETNOTSETEQUALSOBJ_END));

				// need to resolve a potential dynamic var contained in the accessor
				accessor = ConditionalStmtParser.processText(log, accessor, mode, localConfig, globalContext, internalContext, isAction);

				if (hasUnresolvedVariables(accessor)) {
					// need to re-resolve as variables have been found
					accessor = resolveInternal(log, isFinestLoggable, mode, localConfig, globalContext, internalContext, isAction, accessor);
				}
				
				baseKey = baseKey.substring(VAR_OBJECT_START.length(), sep);
				
				// need to resolve a potential dynamic var contained in the baseKey
				baseKey = ConditionalStmtParser.processText(log, baseKey, mode, localConfig, globalContext, internalContext, isAction);

				if (hasUnresolvedVariables(baseKey)) {
					// need to re-resolve as variables have been found
					baseKey = resolveInternal(log, isFinestLoggable, mode, localConfig, globalContext, internalContext, isAction, baseKey);
				} 

			}

			// The local config stores its parameters under the name wrapped in '$'.
			String localConfigKey = "$" + baseKey + "$";

			// Lookup precedence is the internal context, then the global context, then the local
			// config. A null in a higher map falls through to the next one.
			Object resolvedValue = internalContext != null ? internalContext.get(baseKey) : null;
			if (resolvedValue == null) {
				resolvedValue = globalContext != null ? globalContext.get(baseKey) : null;
			}
			if (resolvedValue == null) {
				// isAction selects action parameters rather than global parameters of the local
				// config.
				resolvedValue = localConfig != null ? (isAction ? localConfig.getActionParam(localConfigKey) : localConfig.getGlobalParam(localConfigKey))
						: null;
			}

			if (isFinestLoggable) {
				Object sanitizedResolvedValue = (SANITIZE.containsKey(baseKey) && resolvedValue != null) ? Util.printPwd(resolvedValue.toString())
						: resolvedValue;

				log.logFiner(CLASSNAME, "resolveInternal", (sanitizedResolvedValue != null ? "Value found - " : "") + "baseKey '" + baseKey + "', localConfigKey '"
						+ localConfigKey + "', operation '" + operation + "', defaultValue '" + defaultValue + "', replacement '" + sanitizedResolvedValue
						+ "' (internalContext '" + (internalContext != null ? "is set" : "is not set") + "', globalContext '"
						+ (globalContext != null ? "is set" : "is not set") + "', localConfig '" + (localConfig != null ? "is set" : "is not set") + "')");
			}

			// run ConditionalParser on the replacement value
			if (resolvedValue != null && operation != OPERATION.OBJECT) {
				resolvedValue = ConditionalStmtParser.processText(log, resolvedValue.toString(), mode, localConfig, globalContext, internalContext, isAction);
			}

			if (isFinestLoggable) {
				Object sanitizedResolvedValue = (SANITIZE.containsKey(baseKey) && resolvedValue != null) ? Util.printPwd(resolvedValue.toString())
						: resolvedValue;

				log.logFiner(CLASSNAME, "resolveInternal", (sanitizedResolvedValue != null ? "Value found after applying conditional parser - " : "")
						+ "baseKey '" + baseKey + "', localConfigKey '" + localConfigKey + "', operation '" + operation + "', defaultValue '" + defaultValue
						+ "', replacement '" + sanitizedResolvedValue + "' (internalContext '" + (internalContext != null ? "is set" : "is not set")
						+ "', globalContext '" + (globalContext != null ? "is set" : "is not set") + "', localConfig '"
						+ (localConfig != null ? "is set" : "is not set") + "')");
			}

			// When neither a value nor a default exists, the test operations still yield a
			// literal. ISSET, EQUALS and NOTEQUAL yield "false", and ISNOTSET yields "true".
			if (resolvedValue == null && defaultValue == null) {
				// No replacement value found at all - leave empty value and continue searching
				if (operation == OPERATION.ISSET) {
					// Special operation for ISSET
					value = value.substring(0, index) + "false" + value.substring(endIndex + keys.end.length());
					// The token was replaced by a literal, so searching again from the start
					// cannot find it a second time.
					index = value.indexOf(keys.start);
					
					if (isDebugLoggable) {
						log.logDebug(CLASSNAME, "resolveInternal ISSET (empty)", value);
					}

				} else if (operation == OPERATION.ISNOTSET) {
					// Special operation for ISNOTSET
					value = value.substring(0, index) + "true" + value.substring(endIndex + keys.end.length());
					index = value.indexOf(keys.start);
					
					if (isDebugLoggable) {
						log.logDebug(CLASSNAME, "resolveInternal ISNOTSET (empty)", value);
					}

				} else if (operation == OPERATION.EQUALS) {
					// Special operation for EQUALS
					value = value.substring(0, index) + "false" + value.substring(endIndex + keys.end.length());
					index = value.indexOf(keys.start);
					
					if (isDebugLoggable) {
						log.logDebug(CLASSNAME, "resolveInternal EQUALS (empty)", value);
					}

				} else if (operation == OPERATION.NOTEQUAL) {
					// Special operation for NOTEQUAL
					value = value.substring(0, index) + "false" + value.substring(endIndex + keys.end.length());
					index = value.indexOf(keys.start);
					
					if (isDebugLoggable) {
						log.logDebug(CLASSNAME, "resolveInternal NOTEQUAL (empty)", value);
					}

				} else {
					if (isDebugLoggable) {
						log.logDebug(CLASSNAME, "resolveInternal", "Did not find replacement value ");
					}

					// The unresolved variable stays in the text, so the search resumes after its
					// closer to avoid finding it again. In the dynamic modes it later triggers the
					// unresolved-identifier exception.
					index = value.indexOf(keys.start, endIndex + keys.end.length());
				}
				continue;
			}

			if (operation == OPERATION.ISSET) {
				// Special operation for ISSET
				value = value.substring(0, index) + "true" + value.substring(endIndex + keys.end.length());
				
				if (isDebugLoggable) {
					log.logDebug(CLASSNAME, "resolveInternal ISSET", value);
				}

			} else if (operation == OPERATION.ISNOTSET) {
				// Special operation for ISNOTSET
				value = value.substring(0, index) + "false" + value.substring(endIndex + keys.end.length());
				
				if (isDebugLoggable) {
					log.logDebug(CLASSNAME, "resolveInternal ISNOTSET", value);
				}

			} else if (operation == OPERATION.EQUALS) {
				// Special operation for EQUALS
				if (resolvedValue != null) {
					// The boolean result is inserted as the text "true" or "false".
					value = value.substring(0, index) + (resolvedValue.toString().equals(compareValue)) + value.substring(endIndex + keys.end.length());
				} else {
					// With no value found, the default takes the place of the value in the
					// comparison.
					value = value.substring(0, index) + (defaultValue.toString().equals(compareValue)) + value.substring(endIndex + keys.end.length());
				}
				
				if (isDebugLoggable) {
					log.logDebug(CLASSNAME, "resolveInternal EQUALS", value);
				}

			} else if (operation == OPERATION.NOTEQUAL) {
				// Special operation for NOTEQUAL
				if (resolvedValue != null) {
					value = value.substring(0, index)
							+ (compareValue == null || !resolvedValue.toString().equals(compareValue))
									+ value.substring(endIndex + keys.end.length());
				} else {
					value = value.substring(0, index) + (compareValue == null ||  !defaultValue.toString().equals(compareValue))
							+ value.substring(endIndex + keys.end.length());
				}
				
				if (isDebugLoggable) {
					log.logDebug(CLASSNAME, "resolveInternal NOTEQUAL", value);
				}

			} else if (operation == OPERATION.OBJECT) {
				if (resolvedValue != null) {
					// A null from accessValue, for example on an unknown accessor, falls back to
					// the default text.
					Object accessedValue = accessValue(log, accessor, resolvedValue);
					if (accessedValue != null) {
						// take the content of the accessed value field
						value = value.substring(0, index) + accessedValue + value.substring(endIndex + keys.end.length());
					} else {
						value = value.substring(0, index) + defaultValue + value.substring(endIndex + keys.end.length());
					}
				} else {
					// a default value is specified so we take that
					value = value.substring(0, index) + defaultValue + value.substring(endIndex + keys.end.length());
				}
				
				if (isDebugLoggable) {
					log.logDebug(CLASSNAME, "resolveInternal OBJECT", value);
				}

			} else {
				// Default operation
				if (resolvedValue != null) {
					if (operation == OPERATION.NEGATE) {
						// Negate the value
						value = value.substring(0, index) + (!Boolean.valueOf(resolvedValue.toString())) + value.substring(endIndex + keys.end.length());
					} else {
						// Default operation
						value = value.substring(0, index) + resolvedValue.toString() + value.substring(endIndex + keys.end.length());
					}
				} else {
					if (operation == OPERATION.NEGATE) {
						value = value.substring(0, index) + (!Boolean.valueOf(defaultValue)) + value.substring(endIndex + keys.end.length());
					} else {
						value = value.substring(0, index) + defaultValue + value.substring(endIndex + keys.end.length());
					}
				}

				if (isDebugLoggable) {
					log.logDebug(CLASSNAME, "resolveInternal NON-OP", value);
				}
			}

			if (isDebugLoggable) {
				log.logDebug(CLASSNAME, "resolveInternal", "Before ConditionalParser run '" + value + "'");
			}

			// do one more run of conditional parser as the replacement value
			// may contain conditional statements
			value = ConditionalStmtParser.processText(log, value, mode, localConfig, globalContext, internalContext, isAction);
			
			if (isDebugLoggable) {
				log.logDebug(CLASSNAME, "resolveInternal", "After ConditionalParser run '" + value + "'");
			}

			// continue checking for replacements
			index = -1;
			// Rescans from position 0, not from the old index, so variables brought in by the
			// replacement text are resolved in the same pass.
			index = value.indexOf(keys.start, index + 1);
		}

		// Only the dynamic modes require full resolution. In STATIC mode an unresolved "$$(" stays
		// in the returned text.
		if (mode == MODE.DYNAMIC || mode == MODE.DYNAMICWITHSTATICUPDATE) {
			// make sure no dynamic variables remain unresolved
			int staticPos = value.indexOf(DYN_REPL.start);

			if (staticPos != -1) {
				throw new IllegalArgumentException(
						"Found unresolved dynamic replacement identifier '" + DYN_REPL.start + "' at position '" + staticPos + "' in String '" + value + "'");
			}

		}

		if (isDebugLoggable) {
			log.logDebug(CLASSNAME, "resolveInternal < Exit ", "mode '" + mode + "' - Value:\n" + value + "\n----------------------");
		}

		return value;
	}

	/**
	 * Find matching close. This routine ensure that a end tag is found which matches the opening tag in case of different closing types
	 *
	 * @param str the str
	 * @param start the start
	 * @param end the end
	 * @param startPos the start pos
	 * @return the int
	 */
	private static int findMatchingClose(String str, String start, String end, int startPos) {
		int startLen = start.length();
		int endLen = end.length();

		// Both searches begin past the opener itself, so the opener at startPos is never counted
		// again.
		int nextStart = str.indexOf(start, startPos + startLen);
		int nextEnd = str.indexOf(end, startPos + endLen);
		int startCounter = 1;

		while (isSmaller(nextStart, nextEnd)) {
			startCounter++;
			nextStart = str.indexOf(start, nextStart + startLen);

			if (isSmaller(nextEnd, nextStart)) {
				if (startCounter > 1) {
					startCounter--;
					nextEnd = str.indexOf(end, nextEnd + endLen);
					continue;
				}

				return nextEnd;
			}
		}

		return nextEnd;

	}

	/**
	 * Returns true if first smaller than second. handles the -1 cases
	 *
	 * @param first the first
	 * @param second the second
	 * @return true, if is smaller
	 */
	private static boolean isSmaller(int first, int second) {
		if (first == -1) {
			if (second != -1) {
				return false;
			}

			return false;
		}

		if (second == -1) {
			return true;
		}

		if (first < second)
			return true;

		return false;
	}

	/**
	 * Access value.
	 *
	 * @param log the log
	 * @param fieldName the field name
	 * @param object the object
	 * @return the object
	 */
	public static Object accessValue(ILog log, String fieldName, Object object) {
		
		Field f;

		// Try to find the suitable Getter method
		for (Method method : object.getClass().getMethods()) {
			// A getter matches when its name is "get" plus the field name, compared
			// case-insensitively, among the public methods, including inherited ones. A getter
			// that fails to invoke is logged, and the search goes on.
			if (method.getName().startsWith("get") && (method.getName().length() == (fieldName.length() + 3))) {
				if (method.getName().toLowerCase().endsWith(fieldName.toLowerCase())) {
					try {
						return method.invoke(object);
					} catch (IllegalAccessException e) {
						log.logSevere(CLASSNAME, "accessValue", "Could not invoke method '" + method.getName() + "' - " + e + "\n" + Util.getStacktrace(e));
					} catch (InvocationTargetException e) {
						log.logSevere(CLASSNAME, "accessValue", "Could not invoke method '" + method.getName() + "' - " + e + "\n" + Util.getStacktrace(e));
					}
				}
			}
		}

		// If no getter is found try to access the field directly
		try {
			// Only fields declared on the object's own class are found, not inherited ones. A read
			// that fails is logged and yields null.
			f = object.getClass().getDeclaredField(fieldName);
			return f.get(object);
		} catch (NoSuchFieldException e) {
			log.logSevere(CLASSNAME, "accessValue", "Could not read field '" + fieldName + "' - " + e + "\n" + Util.getStacktrace(e));
		} catch (SecurityException e) {
			log.logSevere(CLASSNAME, "accessValue", "Could not read field '" + fieldName + "' - " + e + "\n" + Util.getStacktrace(e));
		} catch (IllegalArgumentException e) {
			log.logSevere(CLASSNAME, "accessValue", "Could not read field '" + fieldName + "' - " + e + "\n" + Util.getStacktrace(e));
		} catch (IllegalAccessException e) {
			log.logSevere(CLASSNAME, "accessValue", "Could not read field '" + fieldName + "' - " + e + "\n" + Util.getStacktrace(e));
		}

		return null;
	}

	/**
	 * Dump.
	 *
	 * @param sb the sb
	 * @param label the label
	 * @param context the context
	 */
	public static void dump(StringBuilder sb, String label, Map<String, Object> context) {
		sb.append(label).append("\n");

		if ((context == null) || context.isEmpty()) {
			sb.append("  -empty-\n");
			return;
		}

		// The copy into a TreeMap sorts the entries by key, so the dump order is stable.
		Map<String, Object> localMap = new TreeMap<String, Object>();
		localMap.putAll(context);

		Iterator<Entry<String, Object>> iter = localMap.entrySet().iterator();
		// A do-while is enough here because an empty map has already returned.
		do {
			Entry<String, Object> entry = iter.next();
			Object entryValue = (SANITIZE.containsKey(entry.getKey()) && entry.getValue() != null) ? Util.printPwd(entry.getValue().toString())
					: entry.getValue();
			sb.append("  ").append(entry.getKey()).append("=").append(entryValue).append("\n");
		} while (iter.hasNext());
	}

    /**
     * Has a public field and no matching getter, so accessValue reads it through the field path.
     */
    public static class Sample {
    	public String projectAcronym;
    	
    	public Sample() {
    		projectAcronym = "SampleAcronym";
    	}
    }

	public static void main(String[] args) {
		
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
	
		// openshiftAdminPwd is in SANITIZE, so its value is masked in the trace output.
		String obj = "Key resources to access are:§IF($(isPakInstallerDeployment|default=false)$)§(\n" + 
				"\n" + 
				"OpenShift Web Console:\n" + 
				"- URL:  $(openshiftAdminConsoleUrl|default=-unknown-)$\n" + 
				"- User: '$(openshiftAdminUser|default=-unknown-)$'\n" + 
				"- Pwd:  '$(openshiftAdminPwd|default=-unknown-)$')ENDIF§\n" + 
				"\n" + 
				"Client Onboarding Solution:\n" + 
				"- Client Onboarding Desktop: $$(cpdURL)$$/icn/navigator/?desktop=ClientOnboarding";
		
		
		Map<String, Object> objGlobalContextStatic = new HashMap<String, Object>();
		

		
		objGlobalContextStatic = new HashMap<String, Object>();
		objGlobalContextStatic.put("isPakInstallerDeployment", "true");
		objGlobalContextStatic.put("openshiftAdminConsoleUrl", "CONSOLEURL");
		objGlobalContextStatic.put("openshiftAdminUser", "ADMINUSER");
		objGlobalContextStatic.put("openshiftAdminPwd", "ADMINPWD");
		objGlobalContextStatic.put("cpdURL", "CPDURL");
		
		SimpleLoggingImpl traceLog = SimpleLoggingImpl.getDebugInstanceOnly("Trace", ReplacementVarResolver.class.getName() + "=DEBUG;" + ReplacementVarResolver.class.getName()+ "_Dump=DEBUG;" + ConditionalStmtParser.class.getName() + "=DEBUG;" + BooleanLogicHandler.class.getName() + "=DEBUG");
		
		traceLog.logDebug("", "getResolvedCompletionMessageInternal", "--------------------- Trace Output ---------------------");
        String result2 = resolve(traceLog , MODE.DYNAMICWITHSTATICUPDATE, null,
				objGlobalContextStatic, null, false, true, obj);
		System.out.println(result2);

        traceLog.logDebug("", "getResolvedCompletionMessageInternal", "--------------------- Trace Output ---------------------");
        System.out.println(traceLog.getLogMessageString());
        
		try {
        	String result = resolve(log , MODE.DYNAMICWITHSTATICUPDATE, null,
    				objGlobalContextStatic, null, false, obj);
    		System.out.println(result);
    		
		} catch (EvaluationFailedException e) {
			System.out.println("Caught exception with message '" + e.getMessage() + "'");
		}

		// speedProfile is absent from the context, so both EQUALS tests resolve to "false".
		String eq = "§IF($$(EQUALS(speedProfile==fast))$$)§($$(maxNumPollsForCompletionPVC.fast)$$)§ELSEIF($$(EQUALS(speedProfile==medium))$$)§($$(maxNumPollsForCompletionPVC.medium)$$)§ELSE§($$(maxNumPollsForCompletionPVC.slow)$$)ENDIF§";
				
		Map<String, Object> eqGlobalContextStatic = new HashMap<String, Object>();
		eqGlobalContextStatic.put("maxNumPollsForCompletionPVC.fast", "100");
		eqGlobalContextStatic.put("maxNumPollsForCompletionPVC.medium", "50");
		eqGlobalContextStatic.put("maxNumPollsForCompletionPVC.slow", "1");
		
		try {
			String result = resolve(log , MODE.DYNAMICWITHSTATICUPDATE, null,
					eqGlobalContextStatic, null, false, eq);
			System.out.println(result);
			System.out.println("Result " + BooleanLogicHandler.resolveBooleanLogic(log, result));

		} catch (EvaluationFailedException e) {
			System.out.println("Caught exception with message '" + e.getMessage() + "'");
		}

		// With these values the text resolves to "false && true && true && (false || false)",
		// because neither externalLDIF key is set.
		String st = "$$(!isStarterDeployment)$$ && $$(!isApolloDeployment)$$ && $$(!isCloudPakDeployerDeployment)$$ && ($$(ISSET(externalLDIF1))$$ || $$(ISSET(externalLDIF2))$$)";
		
		Map<String, Object> stGlobalContextStatic = new HashMap<String, Object>();
		stGlobalContextStatic.put("isStarterDeployment", "true");
		stGlobalContextStatic.put("isApolloDeployment", "false");
		stGlobalContextStatic.put("isCloudPakDeployerDeployment", "false");
		try {
			String result = resolve(log , MODE.DYNAMICWITHSTATICUPDATE, null,
					stGlobalContextStatic, null, false, st);
			System.out.println(result);
			System.out.println("Result " + BooleanLogicHandler.resolveBooleanLogic(log, result));

		} catch (EvaluationFailedException e) {
			System.out.println("Caught expected exception with message '" + e.getMessage() + "'");
		}

		
	}
}
