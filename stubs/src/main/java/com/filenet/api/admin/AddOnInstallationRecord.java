// Stand-in for the content engine client API (com.filenet.api): AddOnInstallationRecord.
package com.filenet.api.admin;

import com.filenet.api.constants.InstallationStatus;
import com.filenet.api.core.EngineObject;

public interface AddOnInstallationRecord extends EngineObject {
	AddOn get_AddOn();
	String get_AddOnName();
	InstallationStatus get_InstallationStatus();
}
