package com.filenet.api.core;

/** Stand-in for the content engine client API (com.filenet.api): CmAbstractPersistable. */
public interface CmAbstractPersistable extends IndependentObject {
}
