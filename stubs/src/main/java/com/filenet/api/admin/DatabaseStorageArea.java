// Stand-in for the content engine client API (com.filenet.api): DatabaseStorageArea.
package com.filenet.api.admin;

public interface DatabaseStorageArea extends StorageArea {
}
