// Stand-in for the content engine client API (com.filenet.api): Folder.
package com.filenet.api.core;

import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;

public interface Folder extends Containable, Subscribable {
	String get_FolderName();
	void set_FolderName(String v);
	void set_Parent(Folder v);
	String get_PathName();
	FolderSet get_SubFolders();
	ReferentialContainmentRelationshipSet get_Containees();
}
