/*
 * Returned by PEManagerUtil.manageQueueWorkBasket; skipped when the basket already matches.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

public class ManageWorkBasketResult extends AbstractPEResult {
}
