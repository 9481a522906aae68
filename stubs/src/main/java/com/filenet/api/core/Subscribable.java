// Stand-in for the content engine client API (com.filenet.api): Subscribable.
package com.filenet.api.core;

public interface Subscribable extends IndependentObject {
}
