package com.ibm.dba.swat.cp4ba.util.versioning;

/**
 * Checks a version against a required range.
 * <ul>
 * <li>Interval form: "[1.1.0,2.0.0)" - '[' / ']' include the bound, '(' / ')' exclude it, an empty
 * bound is open ("[1.1.0,)"). A bare version "1.1.0" means that version or newer.</li>
 * <li>Operator form (CP4BA versions with fix level): terms separated by blanks, each an operator
 * (&gt;=, &gt;, &lt;=, &lt;, =) and a version, all of which must hold, e.g.
 * "&gt;=23.0.2-IF003 &lt;25.0.0". A bare version means exactly that version.</li>
 * </ul>
 */
public class SemanticVersionRange {

	public static class InRangeRsp {
		private final boolean inRange;
		private final String reason;

		public InRangeRsp(boolean inRange, String reason) {
			this.inRange = inRange;
			this.reason = reason;
		}

		public boolean isInRange() {
			return inRange;
		}

		public String getReason() {
			return reason;
		}
	}

	public static InRangeRsp containsVersionWithDetails(String label, String range, SemanticVersion actual) {
		String r = range.trim();
		boolean inRange;
		if (r.startsWith("[") || r.startsWith("(")) {
			if (!(r.endsWith("]") || r.endsWith(")")) || r.indexOf(',') < 0) {
				throw new IllegalArgumentException("Invalid version range '" + range + "'");
			}
			String lower = r.substring(1, r.indexOf(',')).trim();
			String upper = r.substring(r.indexOf(',') + 1, r.length() - 1).trim();
			inRange = true;
			if (lower.length() > 0) {
				int c = actual.compareTo(parse(lower, range));
				inRange = r.startsWith("[") ? c >= 0 : c > 0;
			}
			if (inRange && upper.length() > 0) {
				int c = actual.compareTo(parse(upper, range));
				inRange = r.endsWith("]") ? c <= 0 : c < 0;
			}
		} else {
			inRange = actual.isNewerOrEqualThan(parse(r, range));
		}
		return response(label, range, actual.toString(), inRange);
	}

	public static InRangeRsp containsVersionWithDetailsCP4BAOperatorTypeRange(String label, String range, String actualVersion) {
		SemanticVersion actual = new SemanticVersion(actualVersion, false);
		if (!actual.isValid()) {
			return new InRangeRsp(false, "Version '" + actualVersion + "' of " + label + " is not a valid version - Required '" + range + "'");
		}
		boolean inRange = true;
		for (String term : range.trim().split("\\s+")) {
			String op = term.replaceAll("^([<>=]*).*$", "$1");
			int c = actual.compareTo(parse(term.substring(op.length()), range));
			switch (op) {
				case ">=": inRange &= c >= 0; break;
				case ">": inRange &= c > 0; break;
				case "<=": inRange &= c <= 0; break;
				case "<": inRange &= c < 0; break;
				case "=":
				case "": inRange &= c == 0; break;
				default: throw new IllegalArgumentException("Invalid operator '" + op + "' in version range '" + range + "'");
			}
		}
		return response(label, range, actualVersion, inRange);
	}

	private static SemanticVersion parse(String version, String range) {
		SemanticVersion v = new SemanticVersion(version, false);
		if (!v.isValid()) {
			throw new IllegalArgumentException("Invalid version '" + version + "' in version range '" + range + "'");
		}
		return v;
	}

	private static InRangeRsp response(String label, String range, String actual, boolean inRange) {
		return new InRangeRsp(inRange, (inRange ? "Info - Version '" : "Error - Version '") + actual + "' of " + label
				+ (inRange ? " is within required range '" : " is not within required range '") + range + "'");
	}
}
