// Stand-in for the content engine client API (com.filenet.api): ChoiceList.
package com.filenet.api.collection;

import com.filenet.api.admin.Choice;

public interface ChoiceList extends java.util.List<Choice> {
}
