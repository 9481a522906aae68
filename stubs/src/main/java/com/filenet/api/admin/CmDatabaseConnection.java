// Stand-in for the content engine client API (com.filenet.api): CmDatabaseConnection.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;

public interface CmDatabaseConnection extends IndependentObject {
}
