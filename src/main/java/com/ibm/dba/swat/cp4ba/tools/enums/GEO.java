package com.ibm.dba.swat.cp4ba.tools.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * The geography a configuration is for; it selects the geo-specific properties file and prefixes
 * generated files.
 */
public enum GEO {
	DEFAULT("DEFAULT"),
	NA("NA"),
	EMEA("EMEA"),
	AP("AP"),
	LA("LA");

	private final String label;

	GEO(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Matches the label ignoring case; null or empty gives DEFAULT.
	 */
	public static GEO parse(String geo) {
		if (geo == null || geo.trim().length() == 0) {
			return DEFAULT;
		}
		for (GEO g : values()) {
			if (g.label.equalsIgnoreCase(geo.trim())) {
				return g;
			}
		}
		throw new IllegalArgumentException("Unknown geo '" + geo + "'");
	}

	/**
	 * Parses a comma separated list such as "NA,EMEA".
	 */
	public static List<GEO> parseToList(String geos) {
		List<GEO> result = new ArrayList<GEO>();
		for (String geo : geos.split(",")) {
			result.add(parse(geo));
		}
		return result;
	}
}
