/*
 * Collects the JSON key names for a local-LDAP modification setting. These cover OCP execution
 * retries and sleeps, a simulate-only switch, pod-restart polling and delays, the entity list and
 * the passwords. The constants hold only key names, never values.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

public interface ILocalLDAP {

  static public final String					LDAPMODIFIED = "LDAPModified";
  static public final String					MAXNUMRETRIESOCPEXEC = "maxNumOCPExecutionAttempts";
  static public final String					SLEEPINSECBETWEENOCPEXECATTEMPTS = "sleepInSecBetweenOCPExecutionAttempts";
  static public final String					SIMULATELDAPUPDATEONLY = "simulateLDAPUpdateOnly";
  static public final String					RESTARTPOD = "restartPod";
  static public final String					RESTARTPOD_MAXPOLLS = "maximumNumPollsForRestart";
  static public final String					RESTARTPOD_SLEEPSECONDS = "sleepBetweenPollsInSecondsForRestart";
  static public final String					RESTARTPOD_DELAYAFTERRESTART = "delayInSecondsAfterRestart";
  static public final String					ENTITIES = "entities";
  static public final String					ADMINPWD = "adminPwd";
  /**
   * The key is userPwd, even though the constant's name says all users.
   */
  static public final String					ALLUSERSPWD = "userPwd";

}
