package com.ibm.dba.swat.cp4ba.deployment.config.action;

/**
 * Outcome of an action or sub action. The instances are shared constants, compared with ==.
 * FAILURE lets the action go on with its next sub action; FAILUREANDSKIP and
 * FAILUREANDSKIPREMAINING (returned when "skipRemainingSubactionOnFailure" is set) end the action's
 * remaining sub actions. SUCCESSCONSIDERSKIPPED is a success that nothing had to be done for.
 */
public final class AutomationActionStatus {
	public static final AutomationActionStatus SUCCESS = new AutomationActionStatus(AutomationActionStatusEnum.SUCCESS);
	public static final AutomationActionStatus SUCCESSCONSIDERSKIPPED = new AutomationActionStatus(AutomationActionStatusEnum.SUCCESSCONSIDERSKIPPED);
	public static final AutomationActionStatus SKIP = new AutomationActionStatus(AutomationActionStatusEnum.SKIP);
	public static final AutomationActionStatus FAILURE = new AutomationActionStatus(AutomationActionStatusEnum.FAILURE);
	public static final AutomationActionStatus FAILUREANDSKIP = new AutomationActionStatus(AutomationActionStatusEnum.FAILUREANDSKIP);
	public static final AutomationActionStatus FAILUREANDSKIPREMAINING = new AutomationActionStatus(AutomationActionStatusEnum.FAILUREANDSKIPREMAINING);
	public static final AutomationActionStatus FAILUREINTERNAL = new AutomationActionStatus(AutomationActionStatusEnum.FAILUREINTERNAL);

	public final AutomationActionStatusEnum enumValue;
	public final String label;

	private AutomationActionStatus(AutomationActionStatusEnum enumValue) {
		this.enumValue = enumValue;
		this.label = enumValue.label;
	}

	@Override
	public String toString() {
		return label;
	}
}
