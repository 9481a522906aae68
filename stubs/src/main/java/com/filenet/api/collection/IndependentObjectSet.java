package com.filenet.api.collection;

import java.util.Iterator;

/** Stand-in for the content engine client API (com.filenet.api): IndependentObjectSet. */
public interface IndependentObjectSet {
	Iterator iterator();
	boolean isEmpty();
}
