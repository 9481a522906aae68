// Stand-in for the content engine client API (com.filenet.api): CmAdvancedStorageArea.
package com.filenet.api.admin;

public interface CmAdvancedStorageArea extends StorageArea {
}
