// Stand-in for the content engine client API (com.filenet.api): AddOnInstallationRecordList.
package com.filenet.api.collection;

import com.filenet.api.admin.AddOnInstallationRecord;

public interface AddOnInstallationRecordList extends java.util.List<AddOnInstallationRecord> {
}
