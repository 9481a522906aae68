// Stand-in for the content engine client API (com.filenet.api): EventClassDefinition.
package com.filenet.api.admin;

public interface EventClassDefinition extends ClassDefinition {
}
