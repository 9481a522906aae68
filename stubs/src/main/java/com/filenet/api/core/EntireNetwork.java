// Stand-in for the content engine client API (com.filenet.api): EntireNetwork.
package com.filenet.api.core;

import com.filenet.api.collection.RealmSet;
import com.filenet.api.security.Realm;

public interface EntireNetwork extends IndependentObject {
	RealmSet get_AllRealms();
	Realm get_MyRealm();
}
