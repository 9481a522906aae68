package com.filenet.api.collection;

import java.util.Date;

/** Stand-in for the content engine client API (com.filenet.api): DateTimeList. */
public interface DateTimeList extends java.util.List<Date> {
}
