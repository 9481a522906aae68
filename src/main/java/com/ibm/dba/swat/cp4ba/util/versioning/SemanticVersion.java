package com.ibm.dba.swat.cp4ba.util.versioning;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version "major.minor.patch" (minor and patch may be left out and count as 0) with an optional
 * interim fix level "-IFnnn", e.g. "1.1.107" or "23.0.2-IF005". Versions compare by major, minor,
 * patch and then fix level (none counts as 0).
 */
public class SemanticVersion implements Comparable<SemanticVersion> {
	private static final Pattern VERSION = Pattern.compile("v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-IF(\\d+))?", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAMEWITHIFLEVEL = Pattern.compile("(.*?\\d+\\.\\d+\\.\\d+)-IF(\\d+)(.*)", Pattern.CASE_INSENSITIVE);

	private final String text;
	private final boolean valid;
	private final int major;
	private final int minor;
	private final int patch;
	private final int ifix;

	public SemanticVersion(int major, int minor, int patch) {
		this.text = major + "." + minor + "." + patch;
		this.valid = true;
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.ifix = 0;
	}

	/**
	 * With forceParse an unreadable version throws IllegalArgumentException; without it the
	 * version is kept as invalid (isValid false) and compares older than any valid one.
	 */
	public SemanticVersion(String version, boolean forceParse) {
		this.text = version;
		Matcher m = version != null ? VERSION.matcher(version.trim()) : null;
		this.valid = m != null && m.matches();
		if (!valid && forceParse) {
			throw new IllegalArgumentException("'" + version + "' is not a valid semantic version");
		}
		this.major = valid ? Integer.parseInt(m.group(1)) : 0;
		this.minor = valid && m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
		this.patch = valid && m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
		this.ifix = valid && m.group(4) != null ? Integer.parseInt(m.group(4)) : 0;
	}

	public String getVersion() {
		return text;
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public int compareTo(SemanticVersion other) {
		if (valid != other.valid) {
			return valid ? 1 : -1;
		}
		if (major != other.major) return Integer.compare(major, other.major);
		if (minor != other.minor) return Integer.compare(minor, other.minor);
		if (patch != other.patch) return Integer.compare(patch, other.patch);
		return Integer.compare(ifix, other.ifix);
	}

	public boolean isNewerThan(SemanticVersion other) {
		return compareTo(other) > 0;
	}

	public boolean isNewerOrEqualThan(SemanticVersion other) {
		return compareTo(other) >= 0;
	}

	/**
	 * A missing (null) version counts as older than any version.
	 */
	public boolean isNewerThan(String other) {
		return other == null || isNewerThan(new SemanticVersion(other, false));
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof SemanticVersion) && compareTo((SemanticVersion) o) == 0;
	}

	@Override
	public int hashCode() {
		return ((major * 31 + minor) * 31 + patch) * 31 + ifix;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * For a name holding a version with fix level, e.g. "Workplace-21.0.3-IF003.zip", the same
	 * name with each earlier fix level, newest first, ending with the release itself:
	 * "Workplace-21.0.3-IF002.zip", "Workplace-21.0.3-IF001.zip", "Workplace-21.0.3.zip". A name
	 * without a fix level gives an empty list.
	 */
	public static List<String> getListOfNamesWithEarlierVersions(String name) {
		List<String> result = new ArrayList<String>();
		Matcher m = NAMEWITHIFLEVEL.matcher(name);
		if (!m.matches()) {
			return result;
		}
		String digits = m.group(2);
		int level = Integer.parseInt(digits);
		for (int i = level - 1; i >= 1; i--) {
			result.add(m.group(1) + "-IF" + String.format("%0" + digits.length() + "d", i) + m.group(3));
		}
		result.add(m.group(1) + m.group(3));
		return result;
	}
}
