package com.filenet.api.core;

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

/** Stand-in for the content engine client API (com.filenet.api): Folder. */
public interface Folder extends Containable, Subscribable {
	String get_FolderName();
	void set_FolderName(String v);
	void set_Parent(Folder v);
	Folder get_Parent();
	String get_PathName();
	FolderSet get_SubFolders();
	ReferentialContainmentRelationshipSet get_Containees();
}
