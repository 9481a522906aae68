// Stand-in for the content engine client API (com.filenet.api): FileStorageArea.
package com.filenet.api.admin;

public interface FileStorageArea extends StorageArea {
}
