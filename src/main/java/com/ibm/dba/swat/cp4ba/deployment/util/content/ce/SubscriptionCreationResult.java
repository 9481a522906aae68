/*
 * Subscription creation outcome type; adds no members to AbstractSubscriptionResult.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class SubscriptionCreationResult  extends AbstractSubscriptionResult {

}
