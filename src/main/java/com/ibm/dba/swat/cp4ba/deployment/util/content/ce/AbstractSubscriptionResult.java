/*
 * Carries a FileNet Subscription alongside the outcome state inherited from AbstractResult, set
 * and read through a plain accessor pair.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.events.Subscription;

public class AbstractSubscriptionResult extends AbstractResult {
	private Subscription subscription;
	

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public Subscription getSubscription() {
		return subscription;
	}
}
