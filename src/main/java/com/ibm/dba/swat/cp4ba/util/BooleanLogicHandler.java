package com.ibm.dba.swat.cp4ba.util;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

/**
 * Evaluates the boolean formulas of the configuration ("enabled" values, conditions of
 * conditional statements) once their variables are resolved: the literals true and false (any
 * case), !, &amp;&amp;, || and parentheses, with ! binding tightest and &amp;&amp; before ||, e.g.
 * "false &amp;&amp; true || !(false || false)". Also evaluates "IF cond THEN a ELSE IF cond THEN b
 * ELSE c" values of the properties file.
 */
public class BooleanLogicHandler {
	private static final String CLASSNAME = BooleanLogicHandler.class.getName();

	public static boolean resolveBooleanLogic(ILog log, String formula) {
		if (formula == null) {
			throw new IllegalArgumentException("No boolean formula given");
		}
		Parser parser = new Parser(formula);
		boolean result = parser.parseOr();
		parser.skipBlanks();
		if (parser.pos != formula.length()) {
			throw new IllegalArgumentException("Unexpected text at position '" + parser.pos + "' of boolean formula '" + formula + "'");
		}
		if (log != null && log.isDebugLoggable(CLASSNAME)) {
			log.logDebug(CLASSNAME, "resolveBooleanLogic", "Formula '" + formula + "' evaluated to '" + result + "'");
		}
		return result;
	}

	/**
	 * For a value "IF &lt;formula&gt; THEN &lt;text&gt; [ELSE IF ... THEN ...] [ELSE &lt;text&gt;]"
	 * returns the text of the first branch whose formula is true, the ELSE text, or "" when none
	 * applies. Any other value is returned as it is.
	 */
	public static String executeConditionalLogic(ILog log, String value) {
		if (value == null) {
			return null;
		}
		String rest = value.trim();
		if (!rest.startsWith("IF ") || !rest.contains(" THEN ")) {
			return value;
		}
		while (rest.startsWith("IF ")) {
			int then = rest.indexOf(" THEN ");
			if (then < 0) {
				throw new IllegalArgumentException("No THEN found for IF in '" + value + "'");
			}
			String condition = rest.substring(3, then);
			int elsePos = rest.indexOf(" ELSE ", then);
			String thenText = (elsePos < 0 ? rest.substring(then + 6) : rest.substring(then + 6, elsePos)).trim();
			if (resolveBooleanLogic(log, condition)) {
				return thenText;
			}
			if (elsePos < 0) {
				return "";
			}
			rest = rest.substring(elsePos + 6).trim();
		}
		return rest;
	}

	private static class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		void skipBlanks() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
		}

		boolean next(String token) {
			skipBlanks();
			if (text.startsWith(token, pos)) {
				pos += token.length();
				return true;
			}
			return false;
		}

		boolean parseOr() {
			boolean result = parseAnd();
			while (next("||")) {
				boolean right = parseAnd();
				result = result || right;
			}
			return result;
		}

		boolean parseAnd() {
			boolean result = parseNot();
			while (next("&&")) {
				boolean right = parseNot();
				result = result && right;
			}
			return result;
		}

		boolean parseNot() {
			if (next("!")) {
				return !parseNot();
			}
			if (next("(")) {
				boolean result = parseOr();
				if (!next(")")) {
					throw new IllegalArgumentException("Missing ')' at position '" + pos + "' of boolean formula '" + text + "'");
				}
				return result;
			}
			skipBlanks();
			if (text.regionMatches(true, pos, "true", 0, 4)) {
				pos += 4;
				return true;
			}
			if (text.regionMatches(true, pos, "false", 0, 5)) {
				pos += 5;
				return false;
			}
			throw new IllegalArgumentException("Expected 'true', 'false', '!' or '(' at position '" + pos + "' of boolean formula '" + text + "'");
		}
	}
}
