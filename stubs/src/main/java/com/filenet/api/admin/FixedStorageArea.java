// Stand-in for the content engine client API (com.filenet.api): FixedStorageArea.
package com.filenet.api.admin;

public interface FixedStorageArea extends StorageArea {
}
