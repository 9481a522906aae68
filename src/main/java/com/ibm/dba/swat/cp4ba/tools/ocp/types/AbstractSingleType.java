/*
 * Holds the outcome of one operation on a named resource in a namespace: a success flag, an error
 * message, and flags saying whether the resource was found, not found, created, updated or
 * deleted. The constructors set these flags: one from the requested action, one for failures, and
 * one that also records a not-found result. Callers read them through the query methods.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

abstract public class AbstractSingleType {
    protected ACTION action;
    protected boolean success;
    protected boolean alreadyExists;
    protected boolean doesNotExist;
    protected boolean created;
    protected boolean updated;
    protected boolean deleted;
    protected String errorMessage;
    protected String name;
    protected String namespace;

    /**
     * Marks success only; every outcome flag stays false and action, name and namespace stay null.
     */
    protected AbstractSingleType() {
        this.success = true;
    }

    /**
     * Outcome flags follow the action, e.g. CREATE gives created true and found false, while
     * DELETE gives deleted and found true. An action not listed here leaves every flag false, and
     * doesNotExist always stays false on this path.
     */
    protected AbstractSingleType(String name, String namespace, ACTION action) {
        this.action = action;
        this.name = name;
        this.namespace = namespace;
        this.success = true;
        if (action == ACTION.GET) {
            this.created = false;
            this.updated = false;
            this.deleted = false;
            this.alreadyExists = true;
        } else if (action == ACTION.CREATE) {
            this.created = true;
            this.updated = false;
            this.deleted = false;
            this.alreadyExists = false;
        } else if (action == ACTION.UPDATE) {
            this.created = false;
            this.updated = true;
            this.deleted = false;
            this.alreadyExists = true;
        } else if (action == ACTION.DELETE) {
            this.created = false;
            this.updated = false;
            this.deleted = true;
            this.alreadyExists = true;
        } else if (action == ACTION.STATUS) {
            this.success = true;
            this.created = false;
            this.updated = false;
            this.deleted = false;
            this.alreadyExists = true;
        }
    }

    /**
     * Failure result: success and every outcome flag are cleared, whatever the action.
     */
    protected AbstractSingleType(String name, String namespace, ACTION action, String errorMessage) {
        this.action = action;
        this.name = name;
        this.namespace = namespace;
        this.success = false;
        this.alreadyExists = false;
        this.doesNotExist = false;
        this.created = false;
        this.updated = false;
        this.deleted = false;
        this.errorMessage = errorMessage;
    }

    /**
     * Reuses the failure constructor with a null message, so the result reports failure even
     * without an error text and only sets doesNotExist.
     */
    protected AbstractSingleType(ACTION action, String name, String namespace, boolean notFound) {
        this(name, namespace, action, null);
        doesNotExist = notFound;
    }

    /**
     * Turns any result into a failure but leaves the outcome flags as they were.
     */
    public void setErrorMessage(String errorMessage) {
        this.success = false;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean notFound() {
        return doesNotExist;
    }

    public boolean found() {
        return alreadyExists;
    }

    public boolean created() {
        return created;
    }

    public boolean deleted() {
        return deleted;
    }

    public boolean updated() {
        return updated;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

}
