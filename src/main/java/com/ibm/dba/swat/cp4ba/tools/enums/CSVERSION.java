/*
 * Maps CS version strings to a fixed list of constants and compares them in two ways. parse walks
 * KNOWNVERSIONS and returns the first constant whose label prefixes the input, so digits past the
 * label are dropped. The instance comparisons order constants by declaration position rather than
 * label text. The static string methods skip the constants entirely and compare full strings
 * through SemanticVersion, which keeps the patch level.
 */
package com.ibm.dba.swat.cp4ba.tools.enums;

import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;

import java.util.Arrays;
import java.util.List;

public enum CSVERSION {
    
    /**
     * Declared oldest first; isNewerThan and isNewerOrSameThan depend on this order, so a new
     * release must go after CS4200. Labels before CS400 have two parts, later ones three.
     */
    CS317("3.17"),
    CS318("3.18"),
    CS319("3.19"),
    CS320("3.20"),
    CS321("3.21"),
    CS322("3.22"),
    CS323("3.23"),
    CS324("3.24"),
    CS325("3.25"),
    CS326("3.26"),
    CS327("3.27"),
    CS400("4.0.0"),
    CS401("4.0.1"),
    CS410("4.1.0"),
    CS420("4.2.0"),
    CS430("4.3.0"),
    CS440("4.4.0"),
    CS450("4.5.0"),
    CS460("4.6.0"),
    CS461("4.6.1"),
    CS462("4.6.2"),
    CS463("4.6.3"),
    CS464("4.6.4"),
    CS465("4.6.5"),
    CS466("4.6.6"),
    CS467("4.6.7"),
    CS468("4.6.8"),
    CS469("4.6.9"),
    CS470("4.7.0"),
    CS480("4.8.0"),
    CS490("4.9.0"),
    CS491("4.9.1"),
    CS4100("4.10.0"),
    CS4110("4.11.0"),
    CS4120("4.12.0"),
    CS4130("4.13.0"),
    CS4140("4.14.0"),
    CS4150("4.15.0"),
    CS4160("4.16.0"),
    CS4170("4.17.0"),
    CS4180("4.18.0"),
    CS4190("4.19.0"),
    CS4200("4.20.0");

    private final String label;
    
    /**
     * Lists the constants in declaration order; parse takes the first label here that prefixes its
     * input, so an added constant must also be listed here to be parsable.
     */
    private static final List<CSVERSION> KNOWNVERSIONS = Arrays.asList(
            CS317,
            CS318,
            CS319,
            CS320,
            CS321,
            CS322,
            CS323,
            CS324,
            CS325,
            CS326,
            CS327,
            CS400,
            CS401,
            CS410,
            CS420,
            CS430,
            CS440,
            CS450,
            CS460,
            CS461,
            CS462,
            CS463,
            CS464,
            CS465,
            CS466,
            CS467,
            CS468,
            CS469,
            CS470,
            CS480,
            CS490,
            CS491,
            CS4100,
            CS4110,
            CS4120,
            CS4130,
            CS4140,
            CS4150,
            CS4160,
            CS4170,
            CS4180,
            CS4190,
            CS4200
    			); 

    private CSVERSION(String label) {
        this.label = label;
    }

    public static CSVERSION parse(String value) {
        return parse(value, false);
    }

    /**
     * For example "3.20.1" passes CS317 to CS319 and matches CS320, and "4.10.0" does not match
     * "4.1.0" because the fourth characters differ. Null or unmatched input throws
     * IllegalArgumentException unless failSilent is set, in which case null is returned.
     */
    public static CSVERSION parse(String value, boolean failSilent) {
        if (value == null) {
            if (failSilent) {
                return null;
            } else {
                throw new IllegalArgumentException("CS version cannot be null");
            }
        } else {
            
            for (CSVERSION supportedVersion : KNOWNVERSIONS) {
                if (value.startsWith(supportedVersion.label)) {
                    return supportedVersion;
                }
            }
            
            if (failSilent) {
                return null;
            } else {
                throw new IllegalArgumentException(value + " is not a known CS version");
            }
        }
    }

    public boolean isEqual(CSVERSION version) {
        // Labels are unique, so this is true only for the same constant; version must not be null.
        if (this.label.compareTo(version.label) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares by declaration order, which follows release order, not by label text.
     */
    public boolean isNewerThan(CSVERSION version) {
        // For instance CS4100 is newer than CS490 because it is declared later, though "4.10.0"
        // sorts before "4.9.0" as text.
        if (this.compareTo(version) > 0) {
            return true;
        }
        return false;
    }

    public boolean isNewerOrSameThan(CSVERSION version) {
        if (this.compareTo(version) >= 0) {
            return true;
        }
        return false;
    }

    public boolean isCS319() {
        return this.isEqual(CS319);
    }

    /**
     * Relies on the declaration order comparison in isNewerOrSameThan(CSVERSION), not on SemanticVersion.
     */
    public boolean isCS320OrNewer() {
        return this.isNewerOrSameThan(CS320);
    }

    public String getLabel() {
        return this.label;
    }

    
    /**
     * Compare CS versions as semantic versions.
     * 
     * @param actualVersion version to test
     * @param compareVersion reference version to compare with
     * @return true if actualVersion >= compareVersion (newer or same)
     * @throws IllegalArgumentException if either version string is not a valid semantic version
     */
    public static boolean isNewerOrSameThan(String actualVersion, String compareVersion) {
        // Unlike parse, these never consult the constants and keep the patch part: "3.20.1" and
        // "3.20.0" both parse to CS320, yet here the first counts as newer or same and the reverse
        // does not.
        SemanticVersion actualCSVersion = new SemanticVersion(actualVersion,false);
        SemanticVersion compareCSVersion = new SemanticVersion(compareVersion,false);
        
        // Checked before comparing so an invalid string fails with a message naming which argument
        // was bad.
        if (!actualCSVersion.isValid()) {
            throw new IllegalArgumentException("Actual CS version '" + actualVersion + "' is not a valid semantic version");
        }
        if (!compareCSVersion.isValid()) {
            throw new IllegalArgumentException("Compare CS version '" + compareVersion + "' is not a valid semantic version");
        }
        
        return actualCSVersion.isNewerOrEqualThan(compareCSVersion);
    }
    
    /**
     * Compare CS versions as semantic versions.
     * 
     * @param actualVersion version to test
     * @param compareVersion reference version to compare with
     * @return true if actualVersion > compareVersion (strictly newer)
     * @throws IllegalArgumentException if either version string is not a valid semantic version
     */
    public static boolean isNewerThan(String actualVersion, String compareVersion) {
        // Differs from isNewerOrSameThan(String, String) only in the final SemanticVersion call.
        SemanticVersion actualCSVersion = new SemanticVersion(actualVersion,false);
        SemanticVersion compareCSVersion = new SemanticVersion(compareVersion,false);
        
        if (!actualCSVersion.isValid()) {
            throw new IllegalArgumentException("Actual CS version '" + actualVersion + "' is not a valid semantic version");
        }
        if (!compareCSVersion.isValid()) {
            throw new IllegalArgumentException("Compare CS version '" + compareVersion + "' is not a valid semantic version");
        }
        
        return actualCSVersion.isNewerThan(compareCSVersion);
    }
    
    public static void main(String[] args) {
        // Prints each comparison next to the expected result given in its trailing comment.
        System.out.println("isNewerOrSameThan(\"3.20.1\", \"3.20.1\") - " + isNewerOrSameThan("3.20.1",    "3.20.1")); // true
        System.out.println("isNewerOrSameThan(\"3.20.0\", \"3.20.0\") - " + isNewerOrSameThan("3.20.0",    "3.20.0")); // true
        System.out.println("isNewerOrSameThan(\"3.20.0\", \"3.20.1\") - " + isNewerOrSameThan("3.20.0",    "3.20.1"));   // false
        System.out.println("isNewerOrSameThan(\"3.20.1\", \"3.20.0\") - " + isNewerOrSameThan("3.20.1",    "3.20.0"));   // true
        System.out.println("isNewerOrSameThan(\"3.19.0\", \"3.20.0\") - " + isNewerOrSameThan("3.19.0",    "3.20.0")); // false
        System.out.println("isNewerOrSameThan(\"3.20.0\", \"3.19.0\") - " + isNewerOrSameThan("3.20.0",    "3.19.0"));   // true
    }

    
}
