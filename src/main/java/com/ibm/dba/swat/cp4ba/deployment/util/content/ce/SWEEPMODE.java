/*
 * Links the three sweep modes to their int codes, a lowercase and a capitalised label, and the
 * FileNet SweepMode constant; parse accepts a SweepMode, a label or an int code.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.SweepMode;

public enum SWEEPMODE {
	
	NORMAL(0, "normal", "Normal", SweepMode.SWEEP_MODE_NORMAL), 
	PREVIEW(1, "preview", "Preview", SweepMode.SWEEP_MODE_PREVIEW), 
	PREVIEWCOUNTERSONLY(2, "preview counters only", "Preview counters only", SweepMode.SWEEP_MODE_PREVIEW_COUNTERS_ONLY) ;

	public final int value;
	public final String label, labelUpper;
	public final SweepMode sweepMode;
	
	private SWEEPMODE (int value, String label, String labelUpper, SweepMode sweepMode) {
		this.value = value;
		this.label = label;
		this.labelUpper = labelUpper;
		this.sweepMode = sweepMode;
	}
	
	
	/**
	 * Matches the SweepMode's int value against the value codes 0, 1 and 2.
	 */
	public static SWEEPMODE parse(SweepMode sweepMode) {
		return parse(sweepMode.getValue());
	}
	
	/**
	 * Label matching ignores case, so "Preview" and "PREVIEW" both give PREVIEW; labelUpper is not
	 * consulted.
	 */
	public static SWEEPMODE parse(String mode) {
		if ( NORMAL.label.equalsIgnoreCase(mode)) return NORMAL;
		if ( PREVIEW.label.equalsIgnoreCase(mode)) return PREVIEW;
		if ( PREVIEWCOUNTERSONLY.label.equalsIgnoreCase(mode)) return PREVIEWCOUNTERSONLY;
		throw new IllegalArgumentException(mode + " is not a known seep mode . Valid are ["+NORMAL.label+", "+PREVIEW.label+", " +PREVIEWCOUNTERSONLY.label +"]");
	}
	
	public static SWEEPMODE parse(int mode) {
		if ( NORMAL.value == mode) return NORMAL;
		if ( PREVIEW.value == mode) return PREVIEW;
		if ( PREVIEWCOUNTERSONLY.value == mode) return PREVIEWCOUNTERSONLY;
		throw new IllegalArgumentException(mode + " is not a seep mode. Valid are ["+NORMAL.label+", "+PREVIEW.label+", " +PREVIEWCOUNTERSONLY.label +"]");
	}
}
