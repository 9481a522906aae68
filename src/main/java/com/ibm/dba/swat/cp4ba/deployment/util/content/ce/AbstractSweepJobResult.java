/*
 * Carries the sweep job an operation produced, along with AbstractResult's outcome state, and
 * exposes a typed view when that job is a bulk move content job.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.sweep.CmBulkMoveContentJob;
import com.filenet.api.sweep.CmSweepJob;

public class AbstractSweepJobResult extends AbstractResult {
	private CmSweepJob sweepJob;
	

	public void setSweepJob(CmSweepJob sweepJob) {
		this.sweepJob = sweepJob;
	}

	public CmSweepJob getSweepJob() {
		return sweepJob;
	}

	public boolean isBulkMoveSweepJob() {
		return (sweepJob instanceof CmBulkMoveContentJob);
	}
	/**
	 * Casts only after the instanceof check, so a null or any other job type throws
	 * IllegalArgumentException rather than a ClassCastException.
	 */
	public CmBulkMoveContentJob getBulkMoveContentJob() {
		if (isBulkMoveSweepJob())
			return (CmBulkMoveContentJob) sweepJob;
		else 
			throw new IllegalArgumentException("Only allowed to be called on BulkMoveContent sweep jobs");
	}

}
