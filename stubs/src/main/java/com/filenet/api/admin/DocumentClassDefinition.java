// Stand-in for the content engine client API (com.filenet.api): DocumentClassDefinition.
package com.filenet.api.admin;

public interface DocumentClassDefinition extends SubscribableClassDefinition {
}
