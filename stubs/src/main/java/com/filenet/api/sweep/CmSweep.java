// Stand-in for the content engine client API (com.filenet.api): CmSweep.
package com.filenet.api.sweep;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.constants.SweepMode;
import com.filenet.api.core.IndependentObject;
import java.util.Date;

public interface CmSweep extends IndependentObject {
	Boolean get_IsEnabled();
	void set_IsEnabled(Boolean v);
	String get_FilterExpression();
	void set_FilterExpression(String v);
	Boolean get_IncludeSubclassesRequested();
	void set_IncludeSubclassesRequested(Boolean v);
	Boolean get_RecordFailures();
	void set_RecordFailures(Boolean v);
	SweepMode get_SweepMode();
	void set_SweepMode(SweepMode v);
	ClassDefinition get_SweepTarget();
	void set_SweepTarget(ClassDefinition v);
	Date get_SweepStartDate();
	Date get_SweepEndDate();
	Long get_ExaminedObjectCount();
	Long get_FailedObjectCount();
	Long get_ProcessedObjectCount();
}
