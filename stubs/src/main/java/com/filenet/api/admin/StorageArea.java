// Stand-in for the content engine client API (com.filenet.api): StorageArea.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;

public interface StorageArea extends IndependentObject {
}
