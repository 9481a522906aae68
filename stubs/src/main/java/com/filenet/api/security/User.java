// Stand-in for the content engine client API (com.filenet.api): User.
package com.filenet.api.security;

import com.filenet.api.core.IndependentObject;

public interface User extends IndependentObject {
	String get_DistinguishedName();
	String get_ShortName();
}
