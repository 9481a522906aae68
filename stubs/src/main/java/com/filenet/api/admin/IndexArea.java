// Stand-in for the content engine client API (com.filenet.api): IndexArea.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;

public interface IndexArea extends IndependentObject {
}
