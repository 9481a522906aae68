// Stand-in for the content engine client API (com.filenet.api): CmAbstractPersistable.
package com.filenet.api.core;

public interface CmAbstractPersistable extends IndependentObject {
}
