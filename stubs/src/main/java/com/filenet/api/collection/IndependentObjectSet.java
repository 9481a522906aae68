// Stand-in for the content engine client API (com.filenet.api): IndependentObjectSet.
package com.filenet.api.collection;

import java.util.Iterator;

public interface IndependentObjectSet {
	Iterator iterator();
	boolean isEmpty();
}
