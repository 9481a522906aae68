package com.ibm.dba.swat.cp4ba.deployment.config.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Outcomes of the sub actions an action has run so far, kept in the internal context under
 * ISubAction.SUBACTIONSTATS so a sub action can depend on an earlier one's outcome.
 */
public class AutomationSubActionStats {
	public final Map<String, AutomationActionStatus> subActionResultById = new HashMap<String, AutomationActionStatus>();
	private final List<AutomationActionStatus> results = new ArrayList<AutomationActionStatus>();

	public void add(String subActionId, AutomationActionStatus status) {
		if (subActionId != null) {
			subActionResultById.put(subActionId, status);
		}
		results.add(status);
	}

	/**
	 * True when at least one sub action ran and every one so far was skipped or succeeded but is
	 * considered skipped.
	 */
	public boolean overallSkippedSoFar() {
		if (results.isEmpty()) {
			return false;
		}
		for (AutomationActionStatus status : results) {
			if (status != AutomationActionStatus.SKIP && status != AutomationActionStatus.SUCCESSCONSIDERSKIPPED) {
				return false;
			}
		}
		return true;
	}
}
