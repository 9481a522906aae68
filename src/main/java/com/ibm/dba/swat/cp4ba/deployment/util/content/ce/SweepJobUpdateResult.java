/*
 * Sweep job update outcome type; adds no members to AbstractSweepJobResult.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class SweepJobUpdateResult extends AbstractSweepJobResult {

}
