/*
 * Holds the JSON key names for a starter LDAP setting. They cover restart polling limits and
 * delays, the list of entities, an admin password and a password shared by all users.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

public interface IStarterLDAP {
	public static final String RESTARTPOD = "restartPod";
	public static final String RESTARTPOD_MAXPOLLS = "maximumNumPollsForRestart";
	public static final String RESTARTPOD_SLEEPSECONDS = "sleepBetweenPollsInSecondsForRestart";
	public static final String RESTARTPOD_DELAYAFTERRESTART = "delayInSecondsAfterRestart";
	public static final String ENTITIES = "entities";
	public static final String ADMINPWD = "adminPwd";
	public static final String ALLUSERSPWD = "userPwd";
}
