package com.ibm.dba.swat.cp4ba.deployment.util.bas.result;

/**
 * Answer of the studio to the request the name tells.
 */
public class SetPermissionsForAutomationServiceResponse extends BasicResponse {
}
