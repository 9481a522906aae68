/*
 * Constant grantee names for the creator-owner and all-authenticated-users identifiers, each
 * paired with a lowercase copy computed with Locale.ENGLISH so that copy does not depend on the
 * default locale.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import java.util.Locale;

public class SpecialSecurityIdentifiers {

	// special identifier
	public static final String CREATOR_OWNER					= "#CREATOR-OWNER";
	public static final String CREATOR_OWNER_LOWER				= "#CREATOR-OWNER".toLowerCase(Locale.ENGLISH);
	public static final String ALL_AUTHENTICATED_USERS 			= "#AUTHENTICATED-USERS";
	public static final String ALL_AUTHENTICATED_USERS_LOWER	= "#AUTHENTICATED-USERS".toLowerCase(Locale.ENGLISH);
}
