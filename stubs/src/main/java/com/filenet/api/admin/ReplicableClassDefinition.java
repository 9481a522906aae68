// Stand-in for the content engine client API (com.filenet.api): ReplicableClassDefinition.
package com.filenet.api.admin;

public interface ReplicableClassDefinition extends ClassDefinition {
}
