// Stand-in for the content engine client API (com.filenet.api): PropertyTemplateObject.
package com.filenet.api.admin;

public interface PropertyTemplateObject extends PropertyTemplate {
}
