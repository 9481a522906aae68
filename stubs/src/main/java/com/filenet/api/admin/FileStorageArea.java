package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): FileStorageArea. */
public interface FileStorageArea extends StorageArea {
}
