/*
 * Maps CP4BA release strings to fixed constants and compares them, optionally down to the iFix
 * level. parse turns a string such as "21.0.3-IF012" into a constant by prefix match on its label,
 * and the instance methods order constants by comparing those labels as text. The static string
 * methods chain both steps: they parse silently, compare the constants, and, when both name one
 * release, fall back to extractFP on the number after "-IF". constructVersionWithFP writes the
 * same "-IFnnn" form that extractFP reads back.
 */
package com.ibm.dba.swat.cp4ba.tools.enums;

import com.ibm.dba.swat.cp4ba.util.FileUtil;

public enum CP4BAVERSION {
    
    /**
     * Declared oldest first; each pairs the dotted label used for parsing and ordering with a
     * short form that drops the dots, such as "2101".
     */
    CP4BA21_0_1("21.0.1","2101"),
    CP4BA21_0_2("21.0.2","2102"),
    CP4BA21_0_3("21.0.3","2103"),
    CP4BA22_0_1("22.0.1","2201"),
    CP4BA22_0_2("22.0.2","2202"),
    CP4BA23_0_1("23.0.1","2301"),
    CP4BA23_0_2("23.0.2","2302"),
    CP4BA24_0_0("24.0.0","2400"),
    CP4BA24_0_1("24.0.1","2401"),
    CP4BA25_0_0("25.0.0","2500"),
    CP4BA25_0_1("25.0.1","2501"),
    ;
    
    /**
     * Every label has the shape two digits, dot, digit, dot, digit, so text comparison orders
     * labels like version numbers; a new constant must keep that shape or the comparisons below
     * change meaning.
     */
    private final String label;
    private final String labelShort;

    private CP4BAVERSION(String label, String labelShort) {
        this.label = label;
        this.labelShort = labelShort;
    }
    
    public static CP4BAVERSION parse(String value) {
        return parse(value, false);
    }

    /**
     * Tests labels in declaration order and returns the first that prefixes value, so trailing
     * text is ignored: "21.0.3-IF012" yields CP4BA21_0_3. With failSilent set, null or unmatched
     * input returns null instead of throwing IllegalArgumentException.
     */
    public static CP4BAVERSION parse(String value, boolean failSilent) {
        if (value == null) {
            if (failSilent) {
                return null;
            } else {
                throw new IllegalArgumentException("CP4BA version cannot be null");
            }
        }
        if (value.startsWith(CP4BAVERSION.CP4BA21_0_1.label)) {
            return CP4BAVERSION.CP4BA21_0_1;
        } else if (value.startsWith(CP4BAVERSION.CP4BA21_0_2.label)) {
            return CP4BAVERSION.CP4BA21_0_2;
        } else if (value.startsWith(CP4BAVERSION.CP4BA21_0_3.label)) {
            return CP4BAVERSION.CP4BA21_0_3;
        } else if (value.startsWith(CP4BAVERSION.CP4BA22_0_1.label)) {
            return CP4BAVERSION.CP4BA22_0_1;
        } else if (value.startsWith(CP4BAVERSION.CP4BA22_0_2.label)) {
            return CP4BAVERSION.CP4BA22_0_2;
        } else if (value.startsWith(CP4BAVERSION.CP4BA23_0_1.label)) {
            return CP4BAVERSION.CP4BA23_0_1;
        } else if (value.startsWith(CP4BAVERSION.CP4BA23_0_2.label)) {
            return CP4BAVERSION.CP4BA23_0_2;
        } else if (value.startsWith(CP4BAVERSION.CP4BA24_0_0.label)) {
            return CP4BAVERSION.CP4BA24_0_0;
        } else if (value.startsWith(CP4BAVERSION.CP4BA24_0_1.label)) {
            return CP4BAVERSION.CP4BA24_0_1;
       } else if (value.startsWith(CP4BAVERSION.CP4BA25_0_0.label)) {
            return CP4BAVERSION.CP4BA25_0_0;
       } else if (value.startsWith(CP4BAVERSION.CP4BA25_0_1.label)) {
            return CP4BAVERSION.CP4BA25_0_1;
        } else {
            if (failSilent) {
                return null;
            } else {
                throw new IllegalArgumentException(value + " is not a known CP4BA version");
            }
        }
    }

    public boolean isEqual(CP4BAVERSION version) {
        // version must not be null, since its label is read directly; labels are unique, so only
        // the same constant matches.
        if (this.label.compareTo(version.label)==0) {
            return true;
        }
        return false;
    }

    public boolean isNewerThan(CP4BAVERSION version) {
        // Text comparison: "24.0.1" against "23.0.2" first differs at the second character, and
        // '4' is above '3', so the result is true.
        if (this.label.compareTo(version.label)>0) {
            return true;
        }
        return false;
    }

    public boolean isOlderThan(CP4BAVERSION version) {
        if (this.label.compareTo(version.label)<0) {
            return true;
        }
        return false;
    }

    public boolean isNewerOrSameThan(CP4BAVERSION version) {
        if (this.label.compareTo(version.label)>=0) {
            return true;
        }
        return false;
    }

    public boolean isIOlderOrSameThan(CP4BAVERSION version) {
        if (this.label.compareTo(version.label)<=0) {
            return true;
        }
        return false;
    }

    public boolean isCP4BA2102() {
        return this.isEqual(CP4BAVERSION.CP4BA21_0_2);
    }

    public boolean isCP4BA2103() {
        return this.isEqual(CP4BAVERSION.CP4BA21_0_3);
    }

    public boolean isCP4BA2201() {
        return this.isEqual(CP4BAVERSION.CP4BA22_0_1);
    }

    public boolean isCP4BA2202() {
        return this.isEqual(CP4BAVERSION.CP4BA22_0_2);
    }

    public boolean isCP4BA2400() {
        return this.isEqual(CP4BAVERSION.CP4BA24_0_0);
    }
    
    public boolean isCP4BA2401() {
        return this.isEqual(CP4BAVERSION.CP4BA24_0_1);
    }
    
    public boolean isCP4BA2500() {
        return this.isEqual(CP4BAVERSION.CP4BA25_0_0);
    }
    
    public boolean isCP4BA2501() {
        return this.isEqual(CP4BAVERSION.CP4BA25_0_1);
    }

    public boolean isCP4BA2103OrNewer() {
        return this.isNewerOrSameThan(CP4BAVERSION.CP4BA21_0_3);
    }

    public boolean isCP4BA2201OrNewer() {
        return this.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1);
    }

    public boolean isCP4BA2202OrNewer() {
        return this.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_2);
    }

    public boolean isCP4BA2301OrNewer() {
        return this.isNewerOrSameThan(CP4BAVERSION.CP4BA23_0_1);
    }

    public boolean isCP4BA2302OrNewer() {
        return this.isNewerOrSameThan(CP4BAVERSION.CP4BA23_0_2);
    }

    public boolean isCP4BA2400OrNewer() {
        return this.isNewerOrSameThan(CP4BAVERSION.CP4BA24_0_0);
    }
    
    public boolean isCP4BA2401OrNewer() {
        return this.isNewerOrSameThan(CP4BAVERSION.CP4BA24_0_1);
    }
    
    public boolean isCP4BA2500OrNewer() {
        return this.isNewerOrSameThan(CP4BAVERSION.CP4BA25_0_0);
    }
    
    public boolean isCP4BA2501OrNewer() {
        return this.isNewerOrSameThan(CP4BAVERSION.CP4BA25_0_1);
    }

    public String getLabel() {
        return this.label;
    }

    public String getLabelShort() {
        return this.labelShort;
    }
    
    /**
     * Returns the integer after the first "-IF", e.g. 12 for "21.0.3-IF012", as parseInt drops
     * leading zeros. Null input, no marker or non-numeric text after it gives 0, so an unmarked
     * release ranks as the lowest iFix.
     */
    private static int extractFP(String version) {
        if (version == null || !version.contains("-IF")) {
            return 0; // Default to FP000 if no iFix info
        }
        try {
            String fp = version.substring(version.indexOf("-IF") + 3);
            return Integer.parseInt(fp);
        } catch (Exception e) {
            return 0; // Default to FP000 if parsing fails
        }
    }
    
    /**
     * Both strings must begin with a known label, since silent parsing returns null otherwise and
     * actualParsed is used directly. A later release wins regardless of iFix; for the same
     * release, "21.0.3-IF012" against "21.0.3-IF010" gives 12 >= 10, true, while "21.0.3" against
     * "21.0.3-IF001" gives 0 >= 1, false.
     */
    public static boolean isNewerOrSameThan(String actualVersion, String compareVersion) {
        CP4BAVERSION actualParsed = parse(actualVersion,true);
        CP4BAVERSION compareParsed = parse(compareVersion,true);

        if (actualParsed.isNewerThan(compareParsed)) {
            return true;
        }

        if (actualParsed.isEqual(compareParsed)) {
            int actualFP = extractFP(actualVersion);
            int compareFP = extractFP(compareVersion);
            return actualFP >= compareFP;
        }

        return false;
    }
    
    /**
     * Same flow as the inclusive variant above, but equal releases with equal iFix numbers return
     * false.
     */
    public static boolean isNewerThan(String actualVersion, String compareVersion) {
        CP4BAVERSION actualParsed = parse(actualVersion,true);
        CP4BAVERSION compareParsed = parse(compareVersion,true);

        if (actualParsed.isNewerThan(compareParsed)) {
        	return true;
        }

        if (actualParsed.isEqual(compareParsed)) {
            int actualFP = extractFP(actualVersion);
            int compareFP = extractFP(compareVersion);
            return actualFP > compareFP;
        }

        return false;
    }
    
    public static boolean isSame(String actualVersion, String compareVersion) {
        
        CP4BAVERSION actualParsed = parse(actualVersion,true);
        CP4BAVERSION compareParsed = parse(compareVersion,true);
        
        // Enum constants are singletons, so identity compares releases; then the iFix numbers
        // decide, making "22.0.2-IF003" and "22.0.2-IF3" the same.
        if (actualParsed!=compareParsed) {
            return false;
        }
        
        int actualFP = extractFP(actualVersion);
        int compareFP = extractFP(compareVersion);

        if (actualFP == compareFP) {
            return true;
        }
        
        return false;
    }
    
    public static String constructVersionWithFP(int major, int minor, int maintenance, int ifix) {
        // Zero-pads ifix to at least three digits: (21, 0, 3, 12) gives "21.0.3-IF012", which
        // parse maps to CP4BA21_0_3 and extractFP reads as 12.
        String fp = String.format("%03d", ifix); // Format as IFxxx
        return major + "." + minor + "." + maintenance + "-IF" + fp;
    }
    
    public static void main(String[] args) {
        // Prints what FileUtil.findLatestFileForCP4Version returns for a fixed local file path.
        System.out.println(FileUtil.findLatestFileForCP4Version("D:\\02 Develop\\ws\\TechJam\\CP4BA-DeploymentAutomation\\resources\\deployment\\common-21.0.3\\7_ICN\\Workplace-21.0.3-IF012.zip"));
    }
}
