// Stand-in for the content engine client API (com.filenet.api): AuditDefinition.
package com.filenet.api.admin;

import com.filenet.api.constants.ObjectStateRecordingLevel;
import com.filenet.api.core.EngineObject;

public interface AuditDefinition extends EngineObject {
	Boolean get_AuditFailure();
	void set_AuditFailure(Boolean v);
	Boolean get_AuditSuccess();
	void set_AuditSuccess(Boolean v);
	String get_DisplayName();
	void set_DisplayName(String v);
	void set_EventClass(EventClassDefinition v);
	EventClassDefinition get_EventClass();
	String get_FilterExpression();
	void set_FilterExpression(String v);
	Boolean get_IncludeSubclassesRequested();
	void set_IncludeSubclassesRequested(Boolean v);
	ObjectStateRecordingLevel get_ObjectStateRecordingLevel();
	void set_ObjectStateRecordingLevel(ObjectStateRecordingLevel v);
}
