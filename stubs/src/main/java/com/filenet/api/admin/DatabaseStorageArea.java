package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): DatabaseStorageArea. */
public interface DatabaseStorageArea extends StorageArea {
}
