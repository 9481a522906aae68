package com.filenet.api.query;

import com.filenet.api.core.Document;

/** Stand-in for the content engine client API (com.filenet.api): StoredSearch. */
public interface StoredSearch extends Document {
}
