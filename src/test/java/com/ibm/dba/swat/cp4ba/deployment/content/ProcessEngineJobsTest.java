/*
 * Tests the process engine sub-actions of the FNCM action against the isolated region that
 * connection point CP1 opens on OS1. setUp resets FileNetStore and registers that connection
 * point. Each test runs a job and reads the queue, application space or region settings back
 * through FileNetStore.systemConfiguration or systemAdministration for CP1. Most tests check that
 * a repeated identical run gives SKIP, or that a missing queue or basket gives FAILURE. The last
 * test also checks that an unknown entry action throws instead of giving a status.
 */
package com.ibm.dba.swat.cp4ba.deployment.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;

import filenet.vw.api.VWApplicationSpaceDefinition;
import filenet.vw.api.VWQueueDefinition;
import filenet.vw.api.VWRoleDefinition;
import filenet.vw.api.VWSecurityEntry;
import filenet.vw.api.VWSystemAdministration;
import filenet.vw.api.VWWorkBasketDefinition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.FileNetStore;

/** One run per process engine job of the FNCM action, checked on the isolated region of the stand-in. */
class ProcessEngineJobsTest extends ContentTestSupport {

	@BeforeEach
	void setUp() {
		resetStore();
		// Has to run after resetStore, because the connection point is tied to the OS1 that
		// resetStore creates.
		FileNetStore.addConnectionPoint("CP1", "Region1", FileNetStore.objectStore("OS1"));
	}

	/**
	 * Reads the Inbox definition on each call instead of keeping it, so each assertion looks up
	 * the queue after the latest run.
	 */
	private static VWQueueDefinition inbox() {
		return FileNetStore.systemConfiguration("CP1").getQueueDefinition("Inbox");
	}

	/**
	 * Builds the action plus one name field. The key differs by job, for example entityName for
	 * security entries and name for fields, baskets and members. Callers chain further puts onto
	 * the result.
	 */
	private static JSONObject entry(String action, String key, String name) {
		return new JSONObject().put("action", action).put(key, name);
	}

	@Test
	void manageQueueSecurity() {
		JSONObject cfg = new JSONObject().put("queueName", "Inbox").put("accessRights",
				new JSONArray().put(entry("add", "entityName", "claimsgroup").put("read", true).put("write", false)));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEQUEUESECURITY", cfg));
		VWSecurityEntry[] entries = inbox().getSecurityEntries();
		assertEquals(1, entries.length);
		assertEquals("claimsgroup", entries[0].getName());
		assertEquals(true, entries[0].canRead());
		assertEquals(false, entries[0].canWrite());
		// Running the same security again gives SKIP, since the entry already matches.
		assertEquals(AutomationActionStatus.SKIP, run("MANAGEQUEUESECURITY", cfg));
	}

	@Test
	void manageQueueExposedSystemFields() {
		JSONObject cfg = new JSONObject().put("queueName", "Inbox").put("exposedFields", new JSONArray().put(entry("add", "name", "F_StartTime")));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEQUEUEEXPOSEDSYSTEMFIELDS", cfg));
		// Exactly one exposed system field results, so nothing else was exposed on Inbox.
		assertArrayEquals(new String[] { "F_StartTime" }, inbox().getExposedSystemFieldNames());
	}

	@Test
	void manageQueueWorkBaskets() {
		JSONObject basket = entry("add", "name", "Review").put("description", "Claims to review")
				.put("exposedFields", new JSONArray().put(entry("add", "name", "F_Subject").put("label", "Subject").put("sortable", true)));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEQUEUEWORKBASKETS",
				new JSONObject().put("queueName", "Inbox").put("workBaskets", new JSONArray().put(basket))));
		VWWorkBasketDefinition created = inbox().getWorkBasketDefinitions()[0];
		assertEquals("Review", created.getName());
		assertEquals("Claims to review", created.getDescription());
		assertEquals("Subject", created.getColumnDefinitions()[0].getPrompt());
	}

	@Test
	void manageAppSpaceSecurity() {
		JSONObject cfg = new JSONObject().put("appSpaceName", "DefaultApplication").put("accessRights", new JSONArray().put(entry("add", "entityName", "claimsgroup")));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEAPPSPACESECURITY", cfg));
		// The application space ends up with exactly one authorized user, claimsgroup.
		assertArrayEquals(new String[] { "claimsgroup" }, FileNetStore.systemConfiguration("CP1").getApplicationSpaceDefinition("DefaultApplication").getAuthorizedUsers());
	}

	@Test
	void manageAppSpaceRoles() {
		// The role below refers to the Review basket on Inbox, so the basket has to exist first.
		run("MANAGEQUEUEWORKBASKETS", new JSONObject().put("queueName", "Inbox").put("workBaskets", new JSONArray().put(entry("add", "name", "Review"))));
		JSONObject role = entry("add", "name", "Reviewer").put("description", "Reviews claims")
				.put("workBaskets", new JSONArray().put(entry("reference", "name", "Review")))
				.put("members", new JSONArray().put(entry("add", "name", "alice")));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEAPPSPACEROLES",
				new JSONObject().put("queueName", "Inbox").put("appSpaceName", "DefaultApplication").put("roles", new JSONArray().put(role))));
		VWApplicationSpaceDefinition appSpace = FileNetStore.systemConfiguration("CP1").getApplicationSpaceDefinition("DefaultApplication");
		VWRoleDefinition created = appSpace.getRoleDefinitions()[0];
		assertEquals("Reviewer", created.getName());
		assertArrayEquals(new String[] { "alice" }, created.getMembers());
		// The role stores the basket reference qualified by its queue, so Review on Inbox is read
		// back as "Inbox.Review".
		assertArrayEquals(new String[] { "Inbox.Review" }, created.getWorkBasketNames());
	}

	@Test
	void manageIsolatedRegionSettings() {
		// A single web application entry marked as default. A second identical run of the settings
		// gives SKIP.
		JSONObject webApp = entry("add", "webApplication", "IBM Content Navigator").put("isDefault", true).put("serverBaseUrl", "https://icn.localhost/navigator");
		JSONObject cfg = new JSONObject().put("settings", new JSONObject().put("webApps", new JSONArray().put(webApp)));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEISOLATEDREGIONSETTINGS", cfg));
		VWSystemAdministration admin = FileNetStore.systemAdministration("CP1");
		assertEquals("https://icn.localhost/navigator", admin.getWebApplications()[0].getServerBaseURL());
		assertEquals(AutomationActionStatus.SKIP, run("MANAGEISOLATEDREGIONSETTINGS", cfg));
	}

	@Test
	void manageWFSecurityGroups() {
		JSONObject cfg = new JSONObject().put("administrationGroup", "peadmins").put("configurationGroup", "peconfig");
		// The two group names set the security administration group and the configuration group of
		// the region.
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEWFSECURITYGROUPS", cfg));
		assertEquals("peadmins", FileNetStore.systemAdministration("CP1").getSecurityAdminGroup());
		assertEquals("peconfig", FileNetStore.systemAdministration("CP1").getSecurityConfigGroup());
	}

	@Test
	void queueRulesAndErrors() {
		// With applyOnlyProvidedEntities true, entries not listed in the config are removed. So
		// alice, added by the run below, is gone afterwards and only bob remains.
		JSONObject onlyBob = new JSONObject().put("queueName", "Inbox").put("applyOnlyProvidedEntities", true).put("accessRights",
				new JSONArray().put(entry("add", "entityName", "bob").put("read", true).put("write", true)));
		run("MANAGEQUEUESECURITY", new JSONObject().put("queueName", "Inbox").put("accessRights", new JSONArray().put(entry("add", "entityName", "alice"))));
		assertEquals(AutomationActionStatus.SUCCESS, run("MANAGEQUEUESECURITY", onlyBob));
		assertEquals(1, inbox().getSecurityEntries().length);
		assertEquals("bob", inbox().getSecurityEntries()[0].getName());
		// put changes onlyBob to a queue that does not exist, which gives FAILURE.
		assertEquals(AutomationActionStatus.FAILURE, run("MANAGEQUEUESECURITY", onlyBob.put("queueName", "Missing")));
		// An entry action outside the known ones, here "grant", throws IllegalArgumentException
		// out of run.
		assertThrows(IllegalArgumentException.class, () -> run("MANAGEQUEUESECURITY",
				new JSONObject().put("queueName", "Inbox").put("accessRights", new JSONArray().put(entry("grant", "entityName", "bob")))));
		JSONObject role = entry("add", "name", "Reviewer").put("workBaskets", new JSONArray().put(entry("reference", "name", "NoSuchBasket")));
		// A role that refers to a basket the queue does not have gives FAILURE.
		assertEquals(AutomationActionStatus.FAILURE, run("MANAGEAPPSPACEROLES",
				new JSONObject().put("queueName", "Inbox").put("appSpaceName", "DefaultApplication").put("roles", new JSONArray().put(role))));
	}
}
