package com.filenet.api.sweep;

import com.filenet.api.admin.*;
import com.filenet.api.collection.*;
import com.filenet.api.constants.*;
import com.filenet.api.core.*;
import com.filenet.api.events.*;
import com.filenet.api.meta.*;
import com.filenet.api.query.*;
import com.filenet.api.property.*;
import com.filenet.api.security.*;
import com.filenet.api.sweep.*;
import com.filenet.api.util.*;
import java.util.Date;
import java.util.Iterator;

/** Stand-in for the content engine client API (com.filenet.api): CmSweep. */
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
