// Stand-in for the content engine client API (com.filenet.api): Document.
package com.filenet.api.core;

public interface Document extends Containable, Subscribable {
}
