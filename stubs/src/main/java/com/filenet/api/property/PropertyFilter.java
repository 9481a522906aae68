// Stand-in for the content engine client API (com.filenet.api): PropertyFilter.
package com.filenet.api.property;

public interface PropertyFilter {
}
