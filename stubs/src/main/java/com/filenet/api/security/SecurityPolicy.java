package com.filenet.api.security;

import com.filenet.api.core.IndependentObject;

/** Stand-in for the content engine client API (com.filenet.api): SecurityPolicy. */
public interface SecurityPolicy extends IndependentObject {
}
