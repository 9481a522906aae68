/*
 * Supplies service-account credentials from the environment variables CA_SERVICE_USER and
 * CA_SERVICE_PWD through one lazily created shared instance. Each getter reads its variable on the
 * first call, trims it and keeps it in the inherited field, so later calls return the stored value
 * without reading the environment again.
 */
package com.ibm.dba.content.authn;

public class CAServiceAccount extends ServiceAccountUser {
	private static final String CA_SERVICE_USER = "CA_SERVICE_USER";
	private static final String CA_SERVICE_PWD = "CA_SERVICE_PWD";

	
	private static CAServiceAccount instance;
	public static synchronized CAServiceAccount getInstance(){
		if(instance == null){
			instance = new CAServiceAccount();
		}
		return instance;
	}
	
	
	protected CAServiceAccount(){
		// don't allow instantiation
	}
	@Override
	public String getUser() {
		if(serviceUser != null){
			return serviceUser;
		}
		serviceUser = System.getenv(CA_SERVICE_USER);
		// Only a set variable is stored. When it is missing, this throws and leaves the field
		// null, so the next call reads the environment again.
		if(serviceUser != null){
			serviceUser = serviceUser.trim();
		}else {
			throw new IllegalArgumentException("Invalid value for " + CA_SERVICE_USER + "; value="+serviceUser);
		}

		return serviceUser;
	}

	@Override
	public String getPasswd() {
		if(servicePwd != null){
			return servicePwd;
		}
		servicePwd = System.getenv(CA_SERVICE_PWD);
		if(servicePwd != null){
			servicePwd = servicePwd.trim();
		}else {
			throw new IllegalArgumentException("Invalid value for "+CA_SERVICE_PWD);
		}

		return servicePwd;
	}

}
