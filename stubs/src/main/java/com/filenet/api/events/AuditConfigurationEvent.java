package com.filenet.api.events;

/** Stand-in for the content engine client API (com.filenet.api): AuditConfigurationEvent. */
public interface AuditConfigurationEvent extends Event {
}
