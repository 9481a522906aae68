package com.ibm.dba.swat.cp4ba.tools.ocp;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of applying YAML documents: success and one message per document handled.
 */
public class ApplyYAMLResult {
	public boolean success = true;
	public List<String> messages = new ArrayList<String>();
}
