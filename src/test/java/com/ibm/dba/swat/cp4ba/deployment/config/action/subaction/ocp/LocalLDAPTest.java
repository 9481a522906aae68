/*
 * Runs the local-LDAP and mail sub-actions through one OCPStandIn that all tests share, so changes
 * one test writes stay visible to the tests that run after it, and each test mostly adds its own
 * DNs. Each test builds the sub-action JSON, runs it and checks the returned status. It then
 * checks the effect by reading the OpenShift API directly: the decoded custom LDIF secret, the
 * OpenLDAP pod listed by label, or the mail config maps.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MODIFYLOCALLDAP and RESTARTLOCALLDAP against the stand-in's starter-pattern namespace: the starter
 * OpenLDAP takes its users from the custom LDIF secret, which the change is written to, and its pod
 * is restarted to load it.
 */
class LocalLDAPTest {

	/**
	 * Created once in start() and stopped in stop(); every test runs against this one server and
	 * its accumulated LDIF.
	 */
	private static OCPStandIn ocp;
	/**
	 * Pods collection of the fixture's namespace; tests append a label selector to list pods, or a
	 * pod name to GET one.
	 */
	private static final String PODS = "/api/v1/namespaces/" + OCPStandIn.NS + "/pods";

	@BeforeAll
	static void start() throws Exception {
		ocp = new OCPStandIn();
	}

	@AfterAll
	static void stop() {
		ocp.stop();
	}

	/**
	 * Fetches the custom LDIF secret and Base64-decodes its ldap_user.ldif entry with the platform
	 * default charset. If the secret were missing, get returns null and this throws.
	 */
	private static String ldif() throws Exception {
		JSONObject secret = ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/secrets/icp4adeploy-openldap-customldif");
		return new String(Base64.getDecoder().decode(secret.getJSONObject("data").getString("ldap_user.ldif")));
	}

	/**
	 * The label selector is app=icp4adeploy-openldap-deploy, with '=' URL-encoded as %3D. Exactly
	 * one pod must match, so after a restart the old pod must be gone and its replacement listed
	 * before this passes.
	 */
	private static String openLDAPPod() throws Exception {
		JSONArray pods = ocp.get(PODS + "?labelSelector=app%3Dicp4adeploy-openldap-deploy").getJSONArray("items");
		assertEquals(1, pods.length());
		return pods.getJSONObject(0).getJSONObject("metadata").getString("name");
	}

	@Test
	void addUserToLDIFAndRestart() throws Exception {
		// The pod name is taken before the run so the test can later prove that this very pod was
		// deleted.
		String podBefore = openLDAPPod();
		JSONObject alice = new JSONObject().put("action", "add").put("type", "user").put("dn", "uid=alice,dc=example,dc=org").put("cn", "alice").put("sn", "Alice").put("uid", "alice").put("userPassword", "alicepwd");
		// restartPod makes the sub-action restart OpenLDAP after writing the LDIF, polling up to 3
		// times with 1 second between polls.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MODIFYLOCALLDAP", new JSONObject().put("restartPod", "true").put("maximumNumPollsForRestart", "3")
				.put("sleepBetweenPollsInSecondsForRestart", "1").put("entities", new JSONArray().put(alice))));
		// The second argument re-reads the LDIF, so a failure message shows the whole file.
		assertTrue(ldif().contains("cn: alice"), ldif());
		// A null result means the GET returned 404, so the pre-run pod no longer exists.
		assertNull(ocp.get(PODS + "/" + podBefore));
		// Asserts a single replacement pod now carries the OpenLDAP label.
		openLDAPPod();
	}

	/**
	 * Builds one entry of an entity's members list: the DN of the other side and whether to add or
	 * delete it.
	 */
	private static JSONObject member(String dn, String action) {
		return new JSONObject().put("dn", dn).put("action", action);
	}

	/**
	 * restartPod is false, so only the written LDIF is checked and no pod is replaced.
	 */
	private static AutomationActionStatus modify(JSONObject... entities) {
		return ocp.run("MODIFYLOCALLDAP", new JSONObject().put("restartPod", "false").put("entities", new JSONArray(entities)));
	}

	@Test
	void memberChangesInOneRun() throws Exception {
		// a new group, then a user with the keys the entity reads itself, joining it
		JSONObject auditors = new JSONObject().put("action", "add").put("type", "group").put("dn", "cn=Auditors,dc=example,dc=org").put("cn", "Auditors");
		// Dora's members list names Auditors, which the same run adds just before her. The entity
		// order in the array therefore has to put the group first.
		JSONObject dora = new JSONObject().put("action", "add").put("type", "user").put("dn", "uid=dora,dc=example,dc=org").put("cn", "dora").put("sn", "Dora").put("uid", "dora")
				.put("displayName", "Dora D").put("userPassword", "-generated-").put("generatedUserPasswordLength", 8)
				.put("members", new JSONArray().put(member("cn=Auditors,dc=example,dc=org", "add")));
		// Both entities go in one run, in the order passed.
		assertEquals(AutomationActionStatus.SUCCESS, modify(auditors, dora));
		// a member removed, then another added to the same group by a later sub-action
		JSONObject p8 = new JSONObject().put("action", "update").put("type", "group").put("dn", "cn=P8Administrators,dc=example,dc=org").put("cn", "P8Administrators");
		// A copy of p8 carries the delete, so the later put on p8 builds the second run's entity
		// without sharing this members array.
		assertEquals(AutomationActionStatus.SUCCESS, modify(new JSONObject(p8.toString()).put("members", new JSONArray().put(member("uid=cpadmin,dc=example,dc=org", "delete")))));
		assertEquals(AutomationActionStatus.SUCCESS, modify(p8.put("members", new JSONArray().put(member("uid=usr3,dc=example,dc=org", "add")))));
		String ldif = ldif();
		// Counts occurrences by splitting: for example, "a X b".split("X") gives 2 parts, so 1
		// occurrence. Dora's entry must be written exactly once.
		assertEquals(1, ldif.split("displayName: Dora D").length - 1, ldif);
		// A user's members entry is written as a member line on the group's entry, right after its
		// cn line.
		assertTrue(ldif.contains("cn: Auditors\nmember: uid=dora,dc=example,dc=org"), ldif);
		// The trailing newline makes usr3's DN the whole member line. It must directly follow the
		// cn line, which shows cpadmin's line was removed.
		assertTrue(ldif.contains("cn: P8Administrators\nmember: uid=usr3,dc=example,dc=org\n"), ldif);
		// a user joins a group; joining it again changes nothing
		JSONObject usr3 = new JSONObject().put("action", "update").put("type", "user").put("dn", "uid=usr3,dc=example,dc=org").put("cn", "usr3")
				.put("members", new JSONArray().put(member("cn=Auditors,dc=example,dc=org", "add")));
		// Runs a copy, because run() adds "enabled" to the object it is given. The second run with
		// the same content must find nothing to change and return SKIP.
		assertEquals(AutomationActionStatus.SUCCESS, modify(new JSONObject(usr3.toString())));
		assertEquals(AutomationActionStatus.SKIP, modify(usr3));
		// The new member is appended after the existing one, so Dora's line comes first.
		assertTrue(ldif().contains("member: uid=dora,dc=example,dc=org\nmember: uid=usr3,dc=example,dc=org"), ldif());
		// a group that does not exist is reported
		assertEquals(AutomationActionStatus.FAILURE, modify(new JSONObject(p8.toString()).put("dn", "cn=NoSuchGroup,dc=example,dc=org")));
	}

	@Test
	void removedGroupLeavesItsParentGroup() throws Exception {
		// Inner and Outer are added in one run. Outer lists Inner as a member, so Inner must come
		// first in the entities.
		JSONObject inner = new JSONObject().put("action", "add").put("type", "group").put("dn", "cn=Inner,dc=example,dc=org").put("cn", "Inner")
				.put("members", new JSONArray().put(member("uid=usr2,dc=example,dc=org", "add")));
		JSONObject outer = new JSONObject().put("action", "add").put("type", "group").put("dn", "cn=Outer,dc=example,dc=org").put("cn", "Outer")
				.put("members", new JSONArray().put(member("cn=Inner,dc=example,dc=org", "add")).put(member("uid=usr1,dc=example,dc=org", "add")));
		assertEquals(AutomationActionStatus.SUCCESS, modify(inner, outer));
		assertTrue(ldif().contains("member: cn=Inner,dc=example,dc=org"), ldif());
		// a later run, reading the LDIF anew, removes the inner group
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("RELOADOCPCONFIGURATION", new JSONObject()));
		// The delete runs after the environment has been re-read. It works on a copy of Inner with
		// its action switched, and Inner keeps its members list.
		assertEquals(AutomationActionStatus.SUCCESS, modify(new JSONObject(inner.toString()).put("action", "delete")));
		String ldif = ldif();
		// Both Inner's own entry and its member line on Outer must be gone, leaving usr1 directly
		// after Outer's cn line.
		assertTrue(!ldif.contains("cn=Inner") && ldif.contains("cn: Outer\nmember: uid=usr1,dc=example,dc=org"), ldif);
	}

	@Test
	void groupWithoutMembersIsReadAgainAndCloned() throws Exception {
		JSONObject reviewers = new JSONObject().put("action", "add").put("type", "group").put("dn", "cn=Reviewers,dc=example,dc=org").put("cn", "Reviewers");
		assertEquals(AutomationActionStatus.SUCCESS, modify(reviewers));
		// a later run, reading the LDIF anew, clones the group without members
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("RELOADOCPCONFIGURATION", new JSONObject()));
		// cloneSourceDN names the group whose entry the new Proofreaders group is made from.
		// Reviewers was written with no members.
		assertEquals(AutomationActionStatus.SUCCESS, modify(new JSONObject().put("action", "clone").put("type", "group").put("dn", "cn=Proofreaders,dc=example,dc=org")
				.put("cn", "Proofreaders").put("cloneSourceDN", "cn=Reviewers,dc=example,dc=org")));
		assertTrue(ldif().contains("cn: Proofreaders"), ldif());
	}

	@Test
	void addedGroupGetsItsMembersWhenTheFirstGroupHasNone() throws Exception {
		// a new group is made from the first group, emptied here for the run and filled again at its end
		JSONObject p8 = new JSONObject().put("action", "update").put("type", "group").put("dn", "cn=P8Administrators,dc=example,dc=org").put("cn", "P8Administrators");
		// out deletes every current member of P8Administrators and in adds each one back, in the
		// same order.
		JSONArray out = new JSONArray(), in = new JSONArray();
		// Reads the members from the LDIFManager held in the run's globals. This is the object the
		// sub-actions use, so the list includes whatever earlier tests left in the group.
		for (String m : ((LDIFManager) ocp.globals.get("LDAPInfo")).getGroupByDN("cn=P8Administrators,dc=example,dc=org").getMembers()) {
			out.put(member(m, "delete"));
			in.put(member(m, "add"));
		}
		JSONObject writers = new JSONObject().put("action", "add").put("type", "group").put("dn", "cn=Writers,dc=example,dc=org").put("cn", "Writers")
				.put("members", new JSONArray().put(member("uid=usr1,dc=example,dc=org", "add")));
		// Three entities in one run, in this order: empty P8Administrators, add Writers, refill
		// P8Administrators. The copy keeps the first entity's members separate from the third's.
		assertEquals(AutomationActionStatus.SUCCESS, modify(new JSONObject(p8.toString()).put("members", out), writers, p8.put("members", in)));
		// Writers must still get usr1 as its member even though the first group was empty while it
		// was added.
		assertTrue(ldif().contains("cn: Writers\nmember: uid=usr1,dc=example,dc=org"), ldif());
	}

	@Test
	void existingGroupClonedFromOneWithAGroupAsMember() throws Exception {
		JSONObject leads = new JSONObject().put("action", "add").put("type", "group").put("dn", "cn=Leads,dc=example,dc=org").put("cn", "Leads")
				.put("members", new JSONArray().put(member("cn=P8Administrators,dc=example,dc=org", "add")));
		JSONObject deputies = new JSONObject().put("action", "add").put("type", "group").put("dn", "cn=Deputies,dc=example,dc=org").put("cn", "Deputies")
				.put("members", new JSONArray().put(member("cn=GeneralUsers,dc=example,dc=org", "add")));
		// the existing group takes the member groups of the source in place of its own
		assertEquals(AutomationActionStatus.SUCCESS, modify(leads, deputies, new JSONObject().put("action", "clone").put("type", "group")
				.put("dn", "cn=Deputies,dc=example,dc=org").put("cn", "Deputies").put("cloneSourceDN", "cn=Leads,dc=example,dc=org")));
		// Deputies is added with GeneralUsers as a member and then cloned from Leads in the same
		// run.
		String ldif = ldif();
		// The GeneralUsers check covers the whole LDIF, so no group anywhere may list it as a
		// member after the clone.
		assertTrue(ldif.contains("cn: Deputies\nmember: cn=P8Administrators,dc=example,dc=org") && !ldif.contains("member: cn=GeneralUsers"), ldif);
	}

	@Test
	void restartLocalLDAP() throws Exception {
		// Takes the pod name first so the test can check that RESTARTLOCALLDAP deleted it.
		String podBefore = openLDAPPod();
		// Restarts OpenLDAP without any LDIF change, with the same poll limits as above.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("RESTARTLOCALLDAP", new JSONObject().put("maximumNumPollsForRestart", "3").put("sleepBetweenPollsInSecondsForRestart", "1")));
		assertNull(ocp.get(PODS + "/" + podBefore));
		openLDAPPod();
	}

	@Test
	void addUsersGroupsToEnv() throws Exception {
		// Bob has no action key, unlike the MODIFYLOCALLDAP entities. He also carries enabled and
		// a platform role.
		JSONObject bob = new JSONObject().put("type", "user").put("dn", "uid=bob,dc=example,dc=org").put("cn", "bob").put("sn", "Bob").put("uid", "bob").put("userPassword", "bobpwd")
				.put("enabled", "true").put("roles", new JSONArray().put("iaf-automation-developer"));
		// The status is kept and asserted after the LDIF check, so a failing run still shows the
		// written LDIF first.
		AutomationActionStatus status = ocp.run("ADDUSERSGROUPSTOENV", new JSONObject().put("restartPod", "true").put("maximumNumPollsForRestart", "3")
				.put("sleepBetweenPollsInSecondsForRestart", "1").put("entities", new JSONArray().put(bob)));
		assertTrue(ldif().contains("uid: bob"), ldif());
		assertEquals(AutomationActionStatus.SUCCESS, status);
		// Looks bob up through the platform's user management with the run's retrieval config and
		// requires the role given in the entity.
		assertTrue(com.ibm.dba.swat.cp4ba.deployment.util.zen.UserMgtManagerUtil.getUser(ocp.log, ocp.rConfig, true, false, false, "bob", null).hasRole("iaf-automation-developer"));
	}

	@Test
	void manageMailUsers() throws Exception {
		// synchronizeWithLDIF writes mail accounts for the LDIF users into the mailserver.config
		// map's postfix-accounts.cf.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEMAILUSERS", new JSONObject().put("synchronizeWithLDIF", true)
				.put("maximumNumPollsForRestart", "3").put("sleepBetweenPollsInSecondsForRestart", "1")));
		String accounts = ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps/mailserver.config").getJSONObject("data").getString("postfix-accounts.cf");
		assertTrue(accounts.contains("henry@example.org") && accounts.contains("cpadmin@example.org"), accounts);
		// the seeded mail client is found, and a user is deleted from what the sync wrote
		assertTrue(ocp.envInfo.isMailAvailable());
		// With removeAllOtherUsers false, only henry is deleted and the accounts the sync wrote
		// for other users stay.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEMAILUSERS", new JSONObject().put("removeAllOtherUsers", false)
				.put("maximumNumPollsForRestart", "3").put("sleepBetweenPollsInSecondsForRestart", "1")
				.put("users", new JSONArray().put(new JSONObject().put("action", "delete").put("name", "henry")))));
		accounts = ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps/mailserver.config").getJSONObject("data").getString("postfix-accounts.cf");
		assertTrue(!accounts.contains("henry@example.org") && accounts.contains("cpadmin@example.org"), accounts);
		// the config map the sub-action names is the one synchronized
		ocp.post("/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps", new JSONObject().put("apiVersion", "v1").put("kind", "ConfigMap")
				.put("metadata", new JSONObject().put("name", "mail-config-2").put("namespace", OCPStandIn.NS))
				.put("data", new JSONObject().put("postfix-accounts.cf", "cpadmin@example.org|{PLAIN}cpadminpwd").put("postfix-virtual.cf", "admin@example.org cpadmin@example.org")));
		// configMapName points the sub-action at mail-config-2 instead of the default map.
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEMAILUSERS", new JSONObject().put("configMapName", "mail-config-2").put("removeAllOtherUsers", false)
				.put("maximumNumPollsForRestart", "3").put("sleepBetweenPollsInSecondsForRestart", "1")
				.put("users", new JSONArray().put(new JSONObject().put("action", "add").put("name", "zoe").put("password", "zoepwd")))));
		// Zoe's account is written to the named map.
		assertTrue(ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps/mail-config-2").getJSONObject("data").getString("postfix-accounts.cf").contains("zoe@example.org"));
		// The default map is read again to show zoe was not added there too.
		accounts = ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps/mailserver.config").getJSONObject("data").getString("postfix-accounts.cf");
		assertTrue(!accounts.contains("zoe@example.org"), accounts);
	}

	@Test
	void manageMailUsersKeepsAnotherUsersAlias() throws Exception {
		// a duplicate alias line: the first mapping wins, henry's duplicate is dropped
		ocp.post("/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps", new JSONObject().put("apiVersion", "v1").put("kind", "ConfigMap")
				.put("metadata", new JSONObject().put("name", "mail-config-3").put("namespace", OCPStandIn.NS))
				.put("data", new JSONObject().put("postfix-accounts.cf", "cpadmin@example.org|{PLAIN}cpadminpwd\nhenry@example.org|{PLAIN}henrypwd")
						.put("postfix-virtual.cf", "shared@example.org cpadmin@example.org\nshared@example.org henry@example.org")));
		// removing henry leaves cpadmin's alias, so a new user cannot take it
		assertEquals(AutomationActionStatus.SUCCESS, ocp.run("MANAGEMAILUSERS", new JSONObject().put("configMapName", "mail-config-3").put("removeAllOtherUsers", false)
				.put("maximumNumPollsForRestart", "3").put("sleepBetweenPollsInSecondsForRestart", "1")
				.put("users", new JSONArray().put(new JSONObject().put("action", "delete").put("name", "henry"))
						.put(new JSONObject().put("action", "add").put("name", "shared").put("password", "sharedpwd")))));
		// Reads the aliases back from the same map the run was pointed at.
		String aliases = ocp.get("/api/v1/namespaces/" + OCPStandIn.NS + "/configmaps/mail-config-3").getJSONObject("data").getString("postfix-virtual.cf");
		assertEquals(1, aliases.split("shared@example.org ").length - 1, aliases);
	}

	/**
	 * numRandomUsers is "0", so only the listed user's login is tried.
	 */
	private static JSONObject validate(String user, String password) {
		return new JSONObject().put("numRandomUsers", "0").put("users", new JSONArray().put(new JSONObject().put("name", user).put("password", password)));
	}

	@Test
	void validateUsersLogin() throws Exception {
		// cpadmin logs in to the mail client and the platform (a validation counts as success considered skipped)
		assertEquals(AutomationActionStatus.SKIP, ocp.run("VALIDATEUSERSLOGIN", validate("cpadmin", "cpadminpwd")));
		// A wrong password makes the validation fail the run.
		assertEquals(AutomationActionStatus.FAILURE, ocp.run("VALIDATEUSERSLOGIN", validate("cpadmin", "wrong")));
	}
}
