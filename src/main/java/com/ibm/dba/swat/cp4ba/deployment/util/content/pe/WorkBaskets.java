package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

import java.util.ArrayList;
import java.util.List;

/**
 * Target work baskets of a queue, or work basket references of a role. With
 * applyOnlyProvidedWorkBaskets, work baskets not listed are removed.
 */
public class WorkBaskets {

	public static class WorkBasket {
		public final ACTION action;
		public final String name;
		public final String description;
		public final SystemFields wbColumns;

		public WorkBasket(ACTION action, String name, String description) {
			this(action, name, description, new SystemFields(false));
		}

		public WorkBasket(ACTION action, String name, String description, SystemFields wbColumns) {
			this.action = action;
			this.name = name;
			this.description = description;
			this.wbColumns = wbColumns;
		}
	}

	public final boolean applyOnlyProvidedWorkBaskets;
	public final List<WorkBasket> allWorkBaskets = new ArrayList<WorkBasket>();

	public WorkBaskets(boolean applyOnlyProvidedWorkBaskets) {
		this.applyOnlyProvidedWorkBaskets = applyOnlyProvidedWorkBaskets;
	}

	public void addWorkBasket(WorkBasket workBasket) {
		allWorkBaskets.add(workBasket);
	}
}
