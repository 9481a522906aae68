/*
 * Indexes goals in two insertion-ordered maps, one by name and one by id.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bai;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Goals keyed by name and by id.
 */
public class Goals {
	public final Map<String, Goal> goalsByName = new LinkedHashMap<>();
	public final Map<String, Goal> goalsById = new LinkedHashMap<>();

	/**
	 * A repeated key replaces only that map's entry, so two goals with one name but different ids
	 * leave goalsById one entry larger.
	 */
	public void addGoal(Goal goal) {
		goalsByName.put(goal.name, goal);
		goalsById.put(goal.id, goal);
	}
}
