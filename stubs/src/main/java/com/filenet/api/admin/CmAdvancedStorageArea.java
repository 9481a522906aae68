package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): CmAdvancedStorageArea. */
public interface CmAdvancedStorageArea extends StorageArea {
}
