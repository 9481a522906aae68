package com.filenet.api.events;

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

/** Stand-in for the content engine client API (com.filenet.api): ClassSubscription. */
public interface ClassSubscription extends Subscription {
	Boolean get_IncludeSubclassesRequested();
	void set_IncludeSubclassesRequested(Boolean v);
}
