/*
 * Subscription deletion outcome type; adds no members to AbstractSubscriptionResult.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class SubscriptionDeletionResult extends AbstractSubscriptionResult {

}
