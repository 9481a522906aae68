/*
 * Lists the resource kinds a cleanup can target and turns comma-separated user text into an
 * ordered, duplicate-free list of them. parse matches one trimmed token against the labels
 * ignoring case. parseStringList walks the tokens left to right, expanding all from ALL and
 * removing types named with a leading exclamation mark, so later tokens override earlier ones.
 * toStringList writes a list back out in the same comma form.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum CLEANUPRESOURCESTYPE {

	FAVORITES        ("favorites"),
	ENTRYTEMPLATES   ("entrytemplates"),
	SAVEDSEARCHES    ("savedsearches"),
	DOCUMENTS        ("documents"),
	FOLDERS          ("folders"),
	PROPERTYTEMPLATES("propertytemplates"),
	CHOICELISTS      ("choicelists"),
	CLASSES          ("classes"),
	SWEEPJOB         ("sweepjob"),
	SUBSCRIPTION     ("subscription"),
	EVENTACTION      ("eventaction"),
	AUDITEVENTS      ("auditevents"),


	;

	public final String label;
	/**
	 * Every constant in declaration order, used as the source for the all keyword.
	 */
	private static final List<CLEANUPRESOURCESTYPE> ALL;

	static {
		ALL = Arrays.asList( FAVORITES, ENTRYTEMPLATES, SAVEDSEARCHES, DOCUMENTS, FOLDERS, PROPERTYTEMPLATES, CHOICELISTS, CLASSES, SWEEPJOB, SUBSCRIPTION, EVENTACTION, AUDITEVENTS );
	}

	private CLEANUPRESOURCESTYPE(String label) {
		this.label = label;
	}

	public static CLEANUPRESOURCESTYPE parse(String value) {
		// Null is kept, matches no label and ends in the exception, whose message then starts with
		// null.
		if ( value!=null ) {
			value = value.trim();
		}
		if ( FAVORITES.label.equalsIgnoreCase( value ) ) {
			return FAVORITES;
		} else if ( ENTRYTEMPLATES.label.equalsIgnoreCase( value ) ) {
			return ENTRYTEMPLATES;
		} else if ( SAVEDSEARCHES.label.equalsIgnoreCase( value ) ) {
			return SAVEDSEARCHES;
		} else if ( DOCUMENTS.label.equalsIgnoreCase( value ) ) {
			return DOCUMENTS;
		} else if ( FOLDERS.label.equalsIgnoreCase( value ) ) {
			return FOLDERS;
		} else if ( PROPERTYTEMPLATES.label.equalsIgnoreCase( value ) ) {
			return PROPERTYTEMPLATES;
		} else if ( CHOICELISTS.label.equalsIgnoreCase( value ) ) {
			return CHOICELISTS;
		} else if ( CLASSES.label.equalsIgnoreCase( value ) ) {
			return CLASSES;
		} else if ( SWEEPJOB.label.equalsIgnoreCase( value ) ) {
			return SWEEPJOB;
		} else if ( SUBSCRIPTION.label.equalsIgnoreCase( value ) ) {
			return SUBSCRIPTION;
		} else if ( EVENTACTION.label.equalsIgnoreCase( value ) ) {
			return EVENTACTION;
		} else if ( AUDITEVENTS.label.equalsIgnoreCase( value ) ) {
			return AUDITEVENTS;
		} else {
			throw new IllegalArgumentException(value + " is not a known resource type for cleanup");
		}
	}

	public static List<CLEANUPRESOURCESTYPE> parseStringList(String valuesStr) {
		final List<CLEANUPRESOURCESTYPE> result = new ArrayList<CLEANUPRESOURCESTYPE>();
		// An empty or blank string is rejected before splitting. Empty tokens inside the list, as
		// in favorites,,documents, reach parse as blank and throw.
		if ( valuesStr==null || valuesStr.trim().length()==0 ) {
			throw new IllegalArgumentException("An empty input is not allowed");
		}
		final String[] values = valuesStr.split(",");
		for ( int i=0,size=values.length;i<size;i++ ) {
			final String value = values[i].trim();
			// all adds each missing type and leaves any type already present where it is.
			if ( "all".equalsIgnoreCase(value) ) {
				for ( CLEANUPRESOURCESTYPE type : ALL ) {
					if ( !result.contains(type) )
						result.add(type);
				}
			} else if ( value.startsWith("!") ) {
				// Removing a type not in the list changes nothing, but the name must still be
				// valid, so a bare ! throws. Order matters: all,!sweepjob gives eleven types,
				// while !sweepjob,all gives twelve.
				result.remove( parse(value.substring(1, value.length())) );
			} else {
				final CLEANUPRESOURCESTYPE resourceType = CLEANUPRESOURCESTYPE.parse(value);
				if (!result.contains(resourceType))
					result.add(resourceType);
			}
		}
		return result;
	}

	/**
	 * Joins labels with commas and no spaces, so the output parses back with parseStringList. An
	 * empty list gives an empty string, which parseStringList rejects.
	 */
	public static String toStringList(List<CLEANUPRESOURCESTYPE> input) {
		final StringBuilder sb = new StringBuilder();
		for ( int i=0,size=input.size();i<size;i++ ) {
			final CLEANUPRESOURCESTYPE value = input.get(i);
			sb.append( value.label );
			if ( i<size-1 ) {
				sb.append( "," );
			}
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		String value = CLEANUPRESOURCESTYPE.FAVORITES.label;
		String values = CLEANUPRESOURCESTYPE.FAVORITES.label+","+CLEANUPRESOURCESTYPE.ENTRYTEMPLATES.label;
		String valuesNot = "all"+",!"+CLEANUPRESOURCESTYPE.ENTRYTEMPLATES.label;
		System.out.println( CLEANUPRESOURCESTYPE.parse(value) );
		System.out.println( CLEANUPRESOURCESTYPE.parseStringList(values) );
		System.out.println( CLEANUPRESOURCESTYPE.parseStringList(valuesNot) );
		System.out.println( CLEANUPRESOURCESTYPE.toStringList(CLEANUPRESOURCESTYPE.parseStringList(values)) );

		// check regex patterns to find navigator deploy
		String labelValue = ".*-navigator-deploy";
		// With this key find() has no match, since the key holds -navigator2-deploy, so nothing is
		// printed.
		final Pattern pattern = Pattern.compile(labelValue, Pattern.MULTILINE);
		String key = "icp4adeploy3-navigator2-deploy";
		final Matcher matcher = pattern.matcher(key);
		if ( matcher.find() ) {
			System.out.println(key);
		}

	}



}
