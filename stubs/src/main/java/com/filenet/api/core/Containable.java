// Stand-in for the content engine client API (com.filenet.api): Containable.
package com.filenet.api.core;

public interface Containable extends IndependentObject {
}
