package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

/**
 * Marks the sub actions of the ADP (document processing) action.
 */
public interface IADPActionSubAction {
}
