package com.ibm.dba.swat.cp4ba.deployment.config.action;

/**
 * Counts of the messages found while validating an automation script's configuration.
 */
public class AutomationScriptValidationStats {
	public int infoCount;
	public int warningCount;
	public int errorCount;

	public void add(AutomationScriptValidationStats other) {
		this.infoCount += other.infoCount;
		this.warningCount += other.warningCount;
		this.errorCount += other.errorCount;
	}

	@Override
	public String toString() {
		return "Errors '" + errorCount + "', Warnings '" + warningCount + "', Info '" + infoCount + "'";
	}
}
