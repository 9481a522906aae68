// Stand-in for the content engine client API (com.filenet.api): SecurityPolicy.
package com.filenet.api.security;

import com.filenet.api.core.IndependentObject;

public interface SecurityPolicy extends IndependentObject {
}
