// Stand-in for the content engine client API (com.filenet.api): CmTextSearchIndexArea.
package com.filenet.api.admin;

public interface CmTextSearchIndexArea extends IndexArea {
	String get_RootDirectoryPath();
	void set_RootDirectoryPath(String v);
	void set_AffinityGroup(CmTextSearchAffinityGroup v);
}
