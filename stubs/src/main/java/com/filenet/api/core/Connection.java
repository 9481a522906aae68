// Stand-in for the content engine client API (com.filenet.api): Connection.
package com.filenet.api.core;

public interface Connection {
}
