/*
 * Builds a name-keyed index of operator entries from an OperatorList JSON document and answers
 * lookups by exact name, by name prefix, and by fixed name patterns joined to a namespace. parse
 * checks kind and apiVersion, runs Operator.parse over each item, skips null results and adds the
 * rest through addOperator. Later entries with an equal name replace earlier ones in the map.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class Operators {

	public static Operators parse(JSONObject json) {
		String kind = json.has("kind")?json.getString("kind"):null;
		String version = json.has("apiVersion")?json.getString("apiVersion"):null;
		
		// Rejects only when both kind and apiVersion differ from the expected values, so a
		// document matching either one is accepted.
		if (!"OperatorList".equals(kind) && !"operators.coreos.com/v1".equals(version)) {
			throw new IllegalArgumentException("Unsupported kind '"+kind+"' and/or version '"+version+"'");
		}
		Operators operators = new Operators();
		// A missing items array yields size 0 and an empty, valid result.
		JSONArray arr = json.has("items")?json.getJSONArray("items"):null;
		int size =  arr!=null?arr.length():0;
		for (int i=0; i<size; i++) {
			JSONObject operatorJSON = arr.getJSONObject(i);
			Operator operator = Operator.parse(operatorJSON);
			if (operator != null) {
				operators.addOperator(operator);
			}
		}
		return operators;
	}

	
	/**
	 * Keyed by operator.name; every lookup below reads this map.
	 */
	public Map<String, Operator> operatorsMap = new HashMap<String, Operator>();
	
	
	public void addOperator(Operator operator) {
		operatorsMap.put(operator.name, operator);
	}
	
	
	public Operator getOperator(String name) {
		return operatorsMap.get(name);
	}

	public Operator getOperatorStartWith(String name) {
		return getOperatorStartWith(name, false);
	}
	/**
	 * A single prefix match is returned as is. With zero or several matches, only those with a
	 * non-null namespace are considered: exactly one such match is returned, and two or more, or
	 * none, give null when failSilent is set and a RuntimeException otherwise. Example: prefix
	 * "ibm-cp4a" matching "ibm-cp4a-operator.a" with a null namespace and "ibm-cp4a-operator.b"
	 * with namespace "b" returns the second.
	 */
	public Operator getOperatorStartWith(String name, boolean failSilent) {
		List<Operator> operators = new ArrayList<Operator>();
		Iterator<Entry<String, Operator>> iter = operatorsMap.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, Operator> entry = iter.next();
			if (entry.getKey().startsWith(name)) {
				operators.add(entry.getValue());
			}
		}
		if (operators.size() == 1) {
			return operators.get(0);
		} else {
			Operator nonNullNS = null;
			for (Operator operator : operators) {
				if (operator.namespace != null) {
					if (nonNullNS == null) {
						nonNullNS = operator;
					} else if (failSilent) {
						return null;
					} else {
						throw new RuntimeException(""+operators.size()+" operators starting with name '"+name+"' found instead of expected number of 1\n"+operators);
					}
				}
			}
			if (nonNullNS != null) {
				return nonNullNS;
			} else if (failSilent) {
				return null;
			} else {
				throw new RuntimeException(""+operators.size()+" operators starting with name '"+name+"' found instead of expected number of 1\n"+operators);
			}
		}
	}

	/**
	 * Returns every prefix match in HashMap iteration order, possibly an empty list, with no
	 * namespace filtering.
	 */
	public List<Operator> getOperatorsStartWith(String name) {
		List<Operator> operators = new ArrayList<Operator>();
		Iterator<Entry<String, Operator>> iter = operatorsMap.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, Operator> entry = iter.next();
			if (entry.getKey().startsWith(name)) {
				operators.add(entry.getValue());
			}
		}
		return operators;
	}
	
	/**
	 * @param cp4baClusterNamespace
	 * @return the cp4ba-operator for a specific CP4BA namespace
	 */
	public Operator getCP4BAOperator(String cp4baClusterNamespace) {
		// Keys follow the pattern "<operator>.<namespace>"; a missing key gives null rather than
		// an exception.
		return operatorsMap.get("ibm-cp4a-operator."+cp4baClusterNamespace);
	}

	public Operator getCP4BAScopedCSOperator(String cp4baClusterNamespace) {
		return operatorsMap.get("ibm-common-service-operator."+cp4baClusterNamespace);
	}
	
	public Operator getGloballyScopedCSOperator(String csNamespace) {
		return operatorsMap.get("ibm-odlm."+csNamespace);
	}
	
}
