package com.filenet.api.admin;

/** Stand-in for the content engine client API (com.filenet.api): PropertyTemplateObject. */
public interface PropertyTemplateObject extends PropertyTemplate {
}
