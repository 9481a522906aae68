// Stand-in for the content engine client API (com.filenet.api): LocalizedStringList.
package com.filenet.api.collection;

import com.filenet.api.admin.LocalizedString;

public interface LocalizedStringList extends java.util.List<LocalizedString> {
}
