package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.User;
import com.ibm.dba.swat.cp4ba.deployment.util.zen.UserMgtManagerUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PLATFORM_USERMGT against the stand-in's platform login and user management: LDAP users onboarded
 * with roles, then removed; an unknown role fails without adding anyone.
 */
class PlatformUsersTest {

	private static OCPStandIn ocp;

	@BeforeAll
	static void start() throws Exception {
		ocp = new OCPStandIn();
	}

	@AfterAll
	static void stop() {
		ocp.stop();
	}

	/**
	 * One enabled user entity with the given action. Roles become a JSON array, empty when none
	 * are passed, as in the delete call.
	 */
	private static JSONObject users(String action, String name, String... roles) {
		return new JSONObject().put("entities", new JSONArray().put(new JSONObject().put("action", action).put("type", "user").put("name", name)
				.put("enabled", "true").put("roles", new JSONArray(roles))));
	}

	private static User platformUser(String name) {
		return UserMgtManagerUtil.getUser(ocp.log, ocp.rConfig, true, false, false, name, null);
	}

	@Test
	void onboardAndRemoveUser() {
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("PLATFORM_USERMGT", users("add", "henry", "iaf-automation-admin", "Automation Developer")));
		User henry = platformUser("henry");
		assertTrue(henry.isSucess());
		// The role passed by its display name, Automation Developer, is checked by its id,
		// iaf-automation-developer.
		assertTrue(henry.hasRole("iaf-automation-admin") && henry.hasRole("iaf-automation-developer"));
		// already there: nothing to do
		assertEquals(AutomationActionStatus.SKIP, ocp.run("PLATFORM_USERMGT", users("add", "henry", "iaf-automation-admin")));

		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("PLATFORM_USERMGT", users("delete", "henry")));
		assertTrue(!platformUser("henry").isSucess());
	}

	@Test
	void numberedUsersWithRolesOfGroup() {
		// optional keys left out; the group's roles come as ids
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("PLATFORM_USERMGT", new JSONObject().put("entities", new JSONArray().put(new JSONObject().put("action", "add")
				.put("type", "user").put("enabled", "true").put("userBaseName", "usr").put("userNumberingFormatter", "%d").put("userStartNumber", "1").put("userTargetNumber", "1")
				.put("roleCopySourceName", "GeneralUsers").put("roleCopySourceIsGroup", true)))));
		// Base name usr with formatter %d, and start and target number both 1, yields the single
		// user usr1. Its role zen_user_role is copied from the group GeneralUsers.
		assertTrue(platformUser("usr1").hasRole("zen_user_role"));
	}

	@Test
	void updateAddsMissingUser() throws Exception {
		// a user not on the platform yet is added, and counted as added in the tracking config map
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("PLATFORM_USERMGT", users("update", "usr3", "iaf-automation-developer").put("configMapName", "usr3-onboarded")));
		assertTrue(platformUser("usr3").hasRole("iaf-automation-developer"));
		// configMapName names the config map where the run records its counts; the message must
		// show one user added and none updated.
		String message = ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps/usr3-onboarded").getJSONObject("data").getString("message");
		assertTrue(message.contains("Added '1', Updated '0'"), message);
	}

	@Test
	void unknownRoleFails() {
		assertEquals(AutomationActionStatus.FAILURE, ocp.run("PLATFORM_USERMGT", users("add", "usr2", "no-such-role")));
		// The failed role lookup also keeps the user off the platform.
		assertTrue(!platformUser("usr2").isSucess());
	}
}
