// Stand-in for the content engine client API (com.filenet.api): DateTimeList.
package com.filenet.api.collection;

import java.util.Date;

public interface DateTimeList extends java.util.List<Date> {
}
