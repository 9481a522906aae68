/*
 * Holds dashboards keyed by name in insertion order; adding a dashboard whose name is already
 * present replaces the earlier entry.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bai;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dashboards keyed by name.
 */
public class Dashboards {
	public final Map<String, Dashboard> dashboardsByName = new LinkedHashMap<>();

	public void addDashboard(Dashboard dashboard) {
		dashboardsByName.put(dashboard.name, dashboard);
	}
}
