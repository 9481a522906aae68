/*
 * Expands a small conditional template syntax inside strings, where a statement such as
 * §IF(c)§(t)§ELSEIF(c2)§(t2)§ELSE§(e)ENDIF§ is replaced by the text of the branch that applies.
 * Parsing splits the input into IfClause objects, each holding the literal text before and after
 * one statement plus a tree of IfClausePart nodes built by parseIf and the recursive parseElse.
 * Evaluation walks the clauses in order and writes into one shared StringBuilder. The root part
 * resolves replacement variables in its own condition and in every else-if condition; if any
 * variable stays unresolved, it keeps the statement source unchanged, and otherwise
 * BooleanLogicHandler chooses the branch. Else text that starts with §FAIL( aborts evaluation with
 * EvaluationFailedException.
 */
package com.ibm.dba.swat.cp4ba.util;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConditionalStmtParser {
	/**
	 * Source name passed to every debug check and log call in this class.
	 */
	static private final String CLASSNAME = ConditionalStmtParser.class.getName();
	static private final String IF_START = "§IF(";
	//as long as the iteration values may contain brackets (like password in file path) the end of the if condition need to be identified explicit. That is the purpose od this part.
	static private final String IF_COND_END = ")§(";
	static private final String IF_ELSEIF = ")§ELSEIF(";
	static private final String IF_ELSE = ")§ELSE§(";
	static private final String IF_END = ")ENDIF§";
	/**
	 * The failure message runs from after this marker up to the first ")" in the branch text, so a
	 * message cannot itself contain ")".
	 */
	static private final String FAIL_START = "§FAIL(";
	static private final String FAIL_END = ")";

	/**
	 * Only parses; malformed marker combinations raise the parsing exceptions here, before any
	 * variable is resolved.
	 */
	static public ParsedConditionalStmt parseText(ILog log, String text) {
		return new ParsedConditionalStmt(log, text);
	}

	/**
	 * Parses and evaluates in one step; the parsed statement is discarded afterwards.
	 */
	static public String processText(ILog log, String text, ReplacementVarResolver.MODE mode, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction) {
		ParsedConditionalStmt parsedConditionalStmt = parseText(log, text);
		return parsedConditionalStmt.evaluate(log, mode, localConfig, globalContext, internalContext, isAction);
	}

	/**
	 * Holds one IfClause per top-level statement in source order; evaluation concatenates their
	 * output.
	 */
	static protected class ParsedConditionalStmt {

		private String text;
		private List<IfClause> parts = new ArrayList<IfClause>();
		/**
		 * When false, evaluate returns the input text unchanged and parts stays empty.
		 */
		private boolean containsCondition;

		public ParsedConditionalStmt(ILog log, String text) {
			boolean isDebugLoggable = log.isDebugLoggable(CLASSNAME);

			this.text = text;
			// The other markers are searched from this start. When it is -1, indexOf treats the
			// negative start as 0, so stray markers without a start are still found and reported
			// below.
			int startIfIndex = text.indexOf(IF_START);
			int conditionEnd = text.indexOf(IF_COND_END, startIfIndex);
			int endIfIndex = text.indexOf(IF_END, startIfIndex);
			int elseIndex = text.indexOf(IF_ELSE, startIfIndex);
			int elseIfIndex = text.indexOf(IF_ELSEIF, startIfIndex);

			if (startIfIndex == -1 && conditionEnd == -1 && endIfIndex == -1 && elseIfIndex == -1 && elseIndex == -1) {
				if (isDebugLoggable)
					log.logDebug(CLASSNAME, "Constructor", "Text '" + text + "' does not contain if stmt");
				containsCondition = false;
				return;
			}

			// Closing markers without any §IF( are an error; the reported position is the
			// condition end if found, else the statement end.
			if (startIfIndex == -1 && (conditionEnd != -1 || endIfIndex != -1))
				throw new IfParsingStartNotFoundException("No start of if stmt found while "
						+ (conditionEnd != -1 ? "end of condition" : "")
						+ ((conditionEnd != -1 && endIfIndex != -1) ? " and " : "")
						+ (endIfIndex != -1 ? "end of if stmt" : "") + " was found", text,
						(conditionEnd != -1 ? conditionEnd : (endIfIndex != -1 ? endIfIndex : 0)));
			// Only an else or else-if marker remains here; the reported position is whichever of
			// the two comes first.
			if (startIfIndex == -1)
				throw new IfParsingStartNotFoundException("No start of if stmt found while else branch was found",
						text, (elseIfIndex != -1 && (elseIndex == -1 || elseIfIndex < elseIndex)) ? elseIfIndex : elseIndex);

			// Each pass cuts off one statement and then re-scans the remaining text from the next
			// §IF(.
			while (startIfIndex != -1) {
				if (startIfIndex != -1 && conditionEnd == -1)
					throw new IfParsingCondNotFoundException("No "
							+ (conditionEnd == -1 ? "end of condition" : "")
							+ ((conditionEnd == -1 && endIfIndex == -1) ? " and " : "")
							+ (endIfIndex == -1 ? "end of if stmt" : "") + " found while start of if stmt was found",
							text, (conditionEnd != -1 ? conditionEnd : (endIfIndex != -1 ? endIfIndex : startIfIndex)));
				if (startIfIndex != -1 && endIfIndex == -1)
					throw new IfParsingEndNotFoundException("No "
							+ (conditionEnd == -1 ? "end of condition" : "")
							+ ((conditionEnd == -1 && endIfIndex == -1) ? " and " : "")
							+ (endIfIndex == -1 ? "end of if stmt" : "") + " found while start of if stmt was found",
							text, (conditionEnd != -1 ? conditionEnd : (endIfIndex != -1 ? endIfIndex : startIfIndex)));

				if (startIfIndex == -1)
					throw new IfParsingStartNotFoundException("No '" + IF_START + "' found in '" + text + "'", text, 0);

				// Rejects a start that lies after any closing or branch marker found in the
				// current text.
				if (startIfIndex > conditionEnd || (elseIndex != -1 && startIfIndex > elseIndex)
						|| (elseIfIndex != -1 && startIfIndex > elseIfIndex) || startIfIndex > endIfIndex) {
					throw new IfParsingStartWrongPositionException("'" + IF_START
							+ "' found in wrong position '" + startIfIndex + "' in value '" + text + "'", text,
							startIfIndex);
				}

				// The next statement is searched only after this statement's end marker;
				// everything up to it becomes this clause's trailing text.
				int nextStartIfIndex = text.indexOf(IF_START, endIfIndex + IF_END.length());
				String before = text.substring(0, startIfIndex);
				String after = null;
				if (nextStartIfIndex == -1)
					after = text.substring(endIfIndex + IF_END.length());
				else
					after = text.substring(endIfIndex + IF_END.length(), nextStartIfIndex);
				// The first )ENDIF§ after the start closes the statement, so an inner §IF( would
				// be closed by its own end marker and the outer end would start the trailing text.
				String conditionalStmt = text.substring(startIfIndex, endIfIndex + IF_END.length());
				if (isDebugLoggable) {
					log.logDebug(CLASSNAME, "Constructor", "\n----------------------\nIfClause\nbefore:\n---------\n"
							+ before + "\n---------\n" + "conditionalStmt:\n---------\n" + conditionalStmt + "\n---------\n"
							+ "after:\n---------\n" + after + "\n----------------------");
				}
				// For "A§IF(x)§(y)ENDIF§B§IF(z)§(w)ENDIF§C" the first clause gets before "A" and
				// after "B", the second gets before "" and after "C", because later passes start
				// exactly at the next §IF(.
				parts.add(new IfClause(before, conditionalStmt, after));
				if (nextStartIfIndex != -1) {
					// next iteration

					startIfIndex = 0;
					// Reassigns the constructor parameter, not the field, so the field keeps the
					// full input.
					text = text.substring(nextStartIfIndex);
					conditionEnd = text.indexOf(IF_COND_END);
					endIfIndex = text.indexOf(IF_END);
					elseIndex = text.indexOf(IF_ELSE);
					elseIfIndex = text.indexOf(IF_ELSEIF);
				} else
					startIfIndex = -1;
			}
			containsCondition = true;
		}

		public boolean isConditional() {
			return containsCondition;
		}

		public String evaluate(ILog log, ReplacementVarResolver.MODE mode, ILocalConfig localConfig,
				Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction) {
			// Plain text passes through without variable resolution.
			if (!containsCondition)
				return text;

			// Clauses append into one builder in order, so text between statements keeps its
			// place.
			StringBuilder sb = new StringBuilder();
			for (IfClause part : parts)
				part.evaluate(log, mode, localConfig, globalContext, internalContext, isAction, sb);

			return sb.toString();
		}
	}

	/**
	 * One statement plus its surrounding literal text; the statement is parsed eagerly into an
	 * IfClausePart tree.
	 */
	static protected class IfClause {
		private String before;
		private IfClausePart ifClause;
		private String after;

		public IfClause(String before, String conditionalStmt, String after) {
			this.before = before;
			this.ifClause = parseIf(conditionalStmt);
			this.after = after;
		}

		/**
		 * Builds the root part: extracts the first condition and then-text, then hands the rest of
		 * the statement up to the end marker to parseElse.
		 */
		private static IfClausePart parseIf(String conditionalStmt) {
			// at this point conditionalStmt contains al characters from start
			// of if until end of if incl. start and end marker
			// also matching start and end

			int startIfIndex = conditionalStmt.indexOf(IF_START);
			// Without a start marker the whole string becomes a root with no condition, which
			// evaluate resolves and appends as plain text.
			if (startIfIndex == -1)
				return new IfClausePart(true, null, conditionalStmt, null, conditionalStmt, null);

			int endIfIndex = conditionalStmt.indexOf(IF_END, startIfIndex);
			if (endIfIndex == -1)
				throw new IfParsingEndNotFoundException("No matching '" + IF_END + "' found after position '"
						+ startIfIndex + "' in '" + conditionalStmt + "'", conditionalStmt, startIfIndex);

			int elseIndex = conditionalStmt.indexOf(IF_ELSE, startIfIndex);
			int elseIfIndex = conditionalStmt.indexOf(IF_ELSEIF, startIfIndex);

			// Fires only when both markers exist and §ELSE§ precedes §ELSEIF, since a missing
			// else-if index of -1 makes the comparison false.
			if ((elseIndex != -1 && elseIndex < elseIfIndex))
				throw new IfParsingElseWrongPositionFoundException("Found else branch before '"
						+ IF_COND_END + "' found after position '" + startIfIndex + "' in '" + conditionalStmt + "'",
						conditionalStmt, startIfIndex);

			// The first )§( after the start ends the main condition; the checks below reject it if
			// it lies past the end, else-if or else marker.
			int conditionEnd = conditionalStmt.indexOf(IF_COND_END, startIfIndex);
			if (conditionEnd == -1)
				throw new IfParsingCondNotFoundException(
						"Condition could not be determined as no matching '" + IF_COND_END + "' found after position '"
								+ startIfIndex + "' in '" + conditionalStmt + "'",
						conditionalStmt, startIfIndex);

			if (conditionEnd > endIfIndex)
				throw new IfParsingCondNotFoundException(
						"Condition could not be determined as matching '" + IF_COND_END
								+ "' just found at position '" + conditionEnd + "' after statement end in '"
								+ conditionalStmt + "'",
						conditionalStmt, startIfIndex);

			if (elseIfIndex != -1 && conditionEnd > elseIfIndex)
				throw new IfParsingCondNotFoundException(
						"Condition could not be determined as matching '" + IF_COND_END
								+ "' just found at position '" + conditionEnd + "' after '" + IF_ELSEIF
								+ "' in '" + conditionalStmt + "'",
						conditionalStmt, startIfIndex);
			if (elseIndex != -1 && conditionEnd > elseIndex)
				throw new IfParsingCondNotFoundException(
						"Condition could not be determined as matching '" + IF_COND_END
								+ "' just found at position '" + conditionEnd + "' after '" + IF_ELSE + "' in '"
								+ conditionalStmt + "'",
						conditionalStmt, startIfIndex);

			List<IfClausePart> allSubConditions = new ArrayList<IfClausePart>();

			// ok start/if, end/ifelse and ifelseif/else found and positioned
			// extract parts

			int nextStartPos = 0;
			// Tells parseElse that the remaining text begins with an else-if condition rather than
			// plain else text.
			boolean isElseIf = false;

			// For "§IF(a)§(A)§ELSEIF(b)§(B)§ELSE§(C)ENDIF§" the condition is "a" and, since an
			// else-if comes first, ifTxt is "A".
			String condition = conditionalStmt.substring(startIfIndex + IF_START.length(), conditionEnd);
			// no else, no else if
			String ifTxt;
			// Picks where the then-text ends and where the remaining text starts, depending on
			// which branch markers exist.
			if (elseIfIndex == -1 && elseIndex == -1) {
				ifTxt = conditionalStmt.substring(conditionEnd + IF_COND_END.length(), endIfIndex);
				nextStartPos = endIfIndex;
				// ELSEIF but no ELSE
			} else if (elseIfIndex != -1 && elseIndex == -1) {
				ifTxt = conditionalStmt.substring(conditionEnd + IF_COND_END.length(), elseIfIndex);
				isElseIf = true;
				nextStartPos = elseIfIndex + IF_ELSEIF.length();

			} else if (elseIfIndex == -1 && elseIndex != -1) {
				ifTxt = conditionalStmt.substring(conditionEnd + IF_COND_END.length(), elseIndex);
				nextStartPos = elseIndex + IF_ELSE.length();

			} else {
				ifTxt = conditionalStmt.substring(conditionEnd + IF_COND_END.length(), elseIfIndex);
				isElseIf = true;
				nextStartPos = elseIfIndex + IF_ELSEIF.length();
			}

			// Continuing the example, parseElse receives "b)§(B)§ELSE§(C" with priorElseIf true.
			IfClausePart nextPart = parseElse(allSubConditions,
					conditionalStmt.substring(nextStartPos, endIfIndex), isElseIf);

			// Only the root keeps the list that collects every else-if part created below it.
			return new IfClausePart(true, allSubConditions, conditionalStmt, condition, ifTxt, nextPart);

		}

		/**
		 * Recursively turns the text after a branch marker into a chain of parts; parts with a
		 * condition register themselves in allSubConditions through their constructor.
		 */
		private static IfClausePart parseElse(
				List<IfClausePart> allSubConditions,
				String value,
				boolean priorElseIf)
		{
			int elseIfIndex = value.indexOf(IF_ELSEIF);
			int elseIndex = value.indexOf(IF_ELSE);

			// Only text following an else-if starts with a condition ended by )§(; plain else text
			// has none.
			int conditionEndIndex = priorElseIf ? value.indexOf(IF_COND_END) : -1;
			String condition = null;
			String condValue = null;
			int priorPos = 0;
			IfClausePart nextLevelElseIfElse = null;

			// No further branch markers: the last link is either a final else-if with a condition
			// or plain else text.
			if (elseIfIndex == -1 && elseIndex == -1) {
				if (priorElseIf) {
					if (conditionEndIndex == -1)
						throw new IllegalArgumentException("No matching '" + IF_COND_END + "' found after in '" + value + "'");
					condition = value.substring(0, conditionEndIndex);
					condValue = value.substring(conditionEndIndex + IF_COND_END.length());
					return new IfClausePart(allSubConditions, null, condition, condValue, null);
				} else
					return new IfClausePart(allSubConditions, null, null, value, null);
			} else if (elseIfIndex != -1 && elseIndex == -1) {// else if
				if (!priorElseIf) {
					return new IfClausePart(allSubConditions, null, null, value.substring(elseIndex
							+ IF_ELSEIF.length()), null);
				}

				// Splits "cond)§(text" before the next else-if and recurses on what follows the
				// else-if marker.
				priorPos = elseIfIndex;

				condition = value.substring(0, conditionEndIndex);
				condValue = value.substring(conditionEndIndex + IF_COND_END.length(), priorPos);

				nextLevelElseIfElse = parseElse(allSubConditions,
						value.substring(priorPos + IF_ELSEIF.length()), true);
			} else if (elseIfIndex == -1 && elseIndex != -1) {// else
				if (!priorElseIf)
					return new IfClausePart(allSubConditions, null, null, value.substring(elseIndex
							+ IF_ELSE.length()), null);

				priorPos = elseIndex;

				condition = value.substring(0, conditionEndIndex);
				condValue = value.substring(conditionEndIndex + IF_COND_END.length(), priorPos);

				// Passes the text from the else marker onward, so the recursive call finds it at
				// index 0 and strips it. In the example this yields condition "b", text "B" and an
				// else part with text "C".
				nextLevelElseIfElse = parseElse(allSubConditions, value.substring(priorPos), false);
			} else {
				// if before else interpret furtheron
				if (priorElseIf) {
					if (elseIndex < elseIfIndex)
						throw new IllegalArgumentException("Illegal statement order - '" + IF_ELSE
								+ "' found at position '" + elseIndex + "' before '" + IF_ELSEIF
								+ "' at position '" + elseIfIndex + "' in '" + value + "'");
					condition = value.substring(0, conditionEndIndex);
					condValue = value.substring(conditionEndIndex + IF_COND_END.length(), elseIfIndex);
					nextLevelElseIfElse = parseElse(allSubConditions,
							value.substring(elseIfIndex + IF_ELSEIF.length()), true);
				}

			}

			// The part is built after its recursive call returns, so deeper else-if parts register
			// in the list before shallower ones.
			return new IfClausePart(allSubConditions, null, condition, condValue, nextLevelElseIfElse);
		}

		/**
		 * Appends the leading text, the chosen branch output and the trailing text, in that order.
		 */
		public void evaluate(ILog log, ReplacementVarResolver.MODE mode, ILocalConfig localConfig,
				Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction,
				StringBuilder result) {
			if (before != null) result.append(before);
			if (ifClause != null)
				ifClause.evaluate(log, mode, localConfig, globalContext, internalContext, isAction, result);
			if (after != null) result.append(after);
		}
	}

	/**
	 * Fields are public and ifCondition is overwritten during evaluation with its resolved form.
	 */
	static protected class IfClausePart {
		public String fullStatement;
		public String ifCondition;
		public String ifTxt;
		public IfClausePart elsePart;

		public List<IfClausePart> allSubConditions;

		/**
		 * Root constructor: isRoot is not stored; keeping the list makes evaluate take the
		 * resolution path.
		 */
		public IfClausePart(
				boolean isRoot,
				List<IfClausePart> allSubConditions,
				String fullStatement,
				String ifCondition,
				String ifTxt,
				IfClausePart elsePart)
		{
			this.fullStatement = fullStatement;
			this.ifCondition = ifCondition;
			this.ifTxt = ifTxt;
			this.elsePart = elsePart;
			this.allSubConditions = allSubConditions;
		}

		/**
		 * Non-root constructor: allSubConditions stays null, so evaluate uses the condition
		 * already resolved by the root. A part with a condition adds itself to the shared list.
		 */
		public IfClausePart(
				List<IfClausePart> allSubConditions,
				String fullStatement,
				String ifCondition,
				String ifTxt,
				IfClausePart elsePart)
		{
			this.fullStatement = fullStatement;
			this.ifCondition = ifCondition;
			this.ifTxt = ifTxt;
			this.elsePart = elsePart;
			if (ifCondition != null)
				allSubConditions.add(this);
		}

		public void evaluate(ILog log, ReplacementVarResolver.MODE mode, ILocalConfig localConfig,
				Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction,
				StringBuilder result) {
			boolean isDebugLoggable = log.isDebugLoggable(CLASSNAME);
			// A part without a condition is plain else text: nothing is appended when it is null,
			// a §FAIL( text throws, and other text has its replacement variables resolved.
			if (ifCondition == null) {
				if (ifTxt == null) {
					if (isDebugLoggable)
						log.logDebug(CLASSNAME, "evaluate", "If text '-empty-'");
					return;
				}
				if (ifTxt.startsWith(FAIL_START)) {
					String msg = ifTxt.substring(FAIL_START.length(), ifTxt.indexOf(FAIL_END));
					throw new EvaluationFailedException(msg);
				} else {
					// resolve replacement vars
					String ifTxtResolved = ReplacementVarResolverV2.resolve(log, mode, localConfig,
							globalContext, internalContext,
							isAction, ifTxt);
					if (isDebugLoggable) {
						log
								.logDebug(CLASSNAME, "evaluate", "If text '" + ifTxt
										+ "', resolved '" + ifTxtResolved + "'");
					}
					result.append(ifTxtResolved);
				}
				return;
			}
			// Only the root gets here; it resolves its own and all else-if conditions up front so
			// any unresolved variable in any branch keeps the whole statement.
			if (allSubConditions != null) {
				String beforeIfCondition = ifCondition;
				ifCondition = ReplacementVarResolverV2.resolve(log, mode, localConfig, globalContext, internalContext,
						isAction, ifCondition);

				if (isDebugLoggable) {
					log.logDebug(CLASSNAME, "evaluate",
							"Main if condition before resolution '" + beforeIfCondition
									+ "', after resolution '" + ifCondition + "'");
				}

				boolean isConditionUnresolved =
						ReplacementVarResolverV2.hasUnresolvedVariables(ifCondition);

				// Overwrites each else-if condition in place, so a reused parsed statement holds
				// resolved conditions after the first evaluate.
				for (IfClausePart ifClause : allSubConditions) {
					beforeIfCondition = ifClause.ifCondition;
					ifClause.ifCondition = ReplacementVarResolverV2.resolve(log, mode, localConfig,
							globalContext,
							internalContext, isAction,
							ifClause.ifCondition);
					if (isDebugLoggable) {
						log.logDebug(CLASSNAME, "evaluate",
								"Loop - if condition before resolution '" + beforeIfCondition
										+ "', after resolution '" + ifClause.ifCondition + "'");
					}

					boolean isChildConditionUnresolved =
							ReplacementVarResolverV2.hasUnresolvedVariables(ifClause.ifCondition);

					if (isChildConditionUnresolved)
						isConditionUnresolved = true;
				}

				// unresolved dynamic variables: keep the statement text for a later evaluation
				if (isConditionUnresolved) {
					if (isDebugLoggable)
						log.logDebug(CLASSNAME, "evaluate", "Contains unresolved dynamic vars - keep src string '"
								+ fullStatement + "'");
					result.append(fullStatement);
					return;
				}
			}

			try {
				// A false result falls through to the else part, which may itself be an else-if
				// evaluated the same way.
				boolean conditionalResult = BooleanLogicHandler.resolveBooleanLogic(log, ifCondition);
				if (isDebugLoggable)
					log.logDebug(CLASSNAME, "evaluate", "Evaluation result '" + conditionalResult
							+ "' of condition '" + ifCondition + "'");

				if (conditionalResult)
					result.append(ifTxt);
				else if (elsePart != null)
					elsePart.evaluate(log, mode, localConfig, globalContext, internalContext, isAction, result);
			} catch (RuntimeException e) {
				log.logSevere(CLASSNAME, "evaluate", "Unable to evaluate ifCondition '" + ifCondition + "'");
				throw e;
			}
		}
	}

	/**
	 * Sample run: parses an if/else statement, evaluates it against globalContextSecond with no
	 * local config, and prints the result and the collected log; EvaluationFailedException is
	 * caught and reported.
	 */
	static public void main(String[] args) {

		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=DEBUG");

		Map<String, Object> globalContextStatic = new HashMap<String, Object>();
		globalContextStatic.put("isLocalMailAvailable", "true");
		globalContextStatic.put("localMailClientURL", "MAILCLIENTURL");
		globalContextStatic.put("DEMO", "DynamicValue");

		Map<String, Object> globalContextDynamic = new HashMap<String, Object>(
				globalContextStatic);
		globalContextDynamic.put("isLocalMailAvailable2", "true");
		globalContextDynamic.put("Demo", "false");

		Map<String, Object> internalContext = new HashMap<String, Object>();

		Map<String, Object> globalContextSecond = new HashMap<String, Object>();
		globalContextSecond.put("isLocalMailAvailable", "true");
		globalContextSecond.put("wf_cp_emailPassword", "abcde");
		String stmt = "§IF($(isLocalMailAvailable)$ && $$(ISNOTSET(wf_cp_emailPassword))$$)§()§ELSE§($$(wf_cp_emailPassword)$$)ENDIF§";

		try {
			ParsedConditionalStmt parsedCondStmt = parseText(log, stmt);

			String result = parsedCondStmt.evaluate(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, null,
					globalContextSecond, internalContext, false);

			System.out
					.println("Expected resolution to fail due to FAIL in else path but result was '" + result + "'");
			System.out.println(result);
			System.out.println(log.getLogMessageString());
		} catch (EvaluationFailedException e) {
			System.out.println("Caught expected exception '" + e.getMessage() + "'");
		}
	}
}
