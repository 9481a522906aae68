package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): FixedStorageArea. */
public interface FixedStorageArea extends StorageArea {
}
