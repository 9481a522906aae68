package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;

/** Stand-in for the content engine client API (com.filenet.api): StorageArea. */
public interface StorageArea extends IndependentObject {
}
