// Stand-in for the content engine client API (com.filenet.api): CmSweepJob.
package com.filenet.api.sweep;

import java.util.Date;

public interface CmSweepJob extends CmSweep {
	Date get_EffectiveStartDate();
	Date get_EffectiveEndDate();
}
