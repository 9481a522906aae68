/*
 * Collects the case solutions of a listing and finds one by name and optional prefix.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CaseSolutionsInfo extends AbstractBaseResult {

	public List<CaseSolutionInfo> solutions = new ArrayList<CaseSolutionInfo>();

	public void parse(JSONArray json) {
		// Entries are appended, so parsing twice keeps the earlier ones; getJSONObject throws on
		// an element that is not an object.
		for (int i = 0; i < json.length(); i++) {
			solutions.add(new CaseSolutionInfo(json.getJSONObject(i)));
		}
	}

	/** The solution with this name and, when given, this prefix; null if there is none. */
	public CaseSolutionInfo getSolution(String solutionName, String solutionPrefix) {
		for (CaseSolutionInfo solution : solutions) {
			// The first match in list order wins; names compare exactly, a null solutionPrefix
			// accepts any prefix, and a solution with a null name never matches.
			if (solution.solutionName != null && solution.solutionName.equals(solutionName) && (solutionPrefix == null || solutionPrefix.equals(solution.solutionPrefix)))
				return solution;
		}
		return null;
	}

	@Override
	public String toString() {
		return "CaseSolutionsInfo - " + super.toString() + " - " + solutions;
	}
}
