package com.filenet.api.admin;

import com.filenet.api.collection.IdList;
import com.filenet.api.core.IndependentObject;

/** Stand-in for the content engine client API (com.filenet.api): AddOn. */
public interface AddOn extends IndependentObject {
	IdList get_Prerequisites();
}
