// Stand-in for the content engine client API (com.filenet.api): AuditConfigurationEvent.
package com.filenet.api.events;

public interface AuditConfigurationEvent extends Event {
}
