// Stand-in for the content engine client API (com.filenet.api): StoredSearch.
package com.filenet.api.query;

import com.filenet.api.core.Document;

public interface StoredSearch extends Document {
}
