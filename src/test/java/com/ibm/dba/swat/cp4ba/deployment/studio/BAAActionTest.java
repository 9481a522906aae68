/*
 * Tests BAAAction sub actions on apps and toolkits: importing TWX files built by
 * StudioStandIn.twx, reading project info into globalContext, patching TWX contents, adding
 * collaborators and deleting a toolkit. Each run builds a fresh config, but all runs in a test
 * share globalContext, so a ProjectInfo stored by one sub action can be read by the assertions
 * after it. The second run overload captures System.out while SysOut maps detailed output to the
 * console, letting a test check the messages printed. project looks up an app or toolkit by exact
 * acronym to check what the studio holds after a run.
 */
package com.ibm.dba.swat.cp4ba.deployment.studio;

import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.action;
import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.get;
import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.resource;
import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.twx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.BAAAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.PatchTWXBase;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The BAA sub actions, parsed by BAAAction and run against the studio stand-in.
 */
class BAAActionTest {

	@TempDir
	Path dir;

	/**
	 * Sub actions that take a globalContextVariableName store their result here under that name.
	 */
	private final Map<String, Object> globalContext = new HashMap<>();

	private AutomationActionStatus run(JSONObject json) throws Exception {
		StudioStandIn.Config config = StudioStandIn.config(dir);
		return StudioStandIn.run(new BAAAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), json), config, globalContext).overallConfigActionStatus;
	}

	/** As run, adding the detailed messages the sub actions print to printed. */
	private AutomationActionStatus run(JSONObject json, StringBuilder printed) throws Exception {
		// Kept so finally can put the real stream back even when the run throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush and UTF-8 on this stream match the UTF-8 decode in finally, so no output is
		// lost or garbled.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		// Without this the detailed messages would not reach System.out and printed would miss
		// them.
		SysOut.setMapDetailedOutputToConsole(true);
		try {
			return run(json);
		} finally {
			// Both settings are reset so later runs print as usual; the buffer is appended last,
			// also when the run failed.
			SysOut.setMapDetailedOutputToConsole(false);
			System.setOut(out);
			printed.append(buffer.toString(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Writes a TWX named after the acronym with snapshot V1 and any toolkit dependencies, then
	 * imports it as APP_TK for a toolkit or APP otherwise; the status is returned, not asserted.
	 */
	private AutomationActionStatus importProject(String name, String acronym, String id, boolean isToolkit, String... toolkits) throws Exception {
		resource(dir, acronym + ".twx", twx(name, acronym, id, isToolkit, "V1", toolkits));
		return run(action("IMPORTPROJECT", new JSONObject().put("name", name).put("type", isToolkit ? "APP_TK" : "APP").put("acronym", acronym).put("snapshot", "V1")
				.put("file", acronym + ".twx")));
	}

	/** The app or toolkit with the acronym as the studio lists it, or null. */
	private static JSONObject project(String acronym, boolean isToolkit) throws Exception {
		// The loop still demands an exact name, so a project whose name merely contains the
		// acronym is not returned.
		JSONArray projects = new JSONObject(get("/bas/dba/studio/repo/projects?type=app&filter=" + (isToolkit ? "toolkit" : "not_toolkit") + "&search=" + acronym)).getJSONArray("projects");
		for (int i = 0; i < projects.length(); i++) {
			if (acronym.equals(projects.getJSONObject(i).getString("name"))) return projects.getJSONObject(i);
		}
		return null;
	}

	@Test
	void importProjectOnceWithItsSnapshot() throws Exception {
		assertEquals(AutomationActionStatus.SUCCESS, importProject("Onboarding", "ONB", "2066.onb", false));
		assertEquals("V1", project("ONB", false).getJSONArray("snapshots").getJSONObject(0).getString("name"));
		// The same app and snapshot are already there, so a second import is skipped.
		assertEquals(AutomationActionStatus.SKIP, importProject("Onboarding", "ONB", "2066.onb", false));
	}

	@Test
	void extractProjectInfoAndDetermineDeployedAcronym() throws Exception {
		// Both imports write CLM.twx, so the file read below is the later one, Claims, and the
		// acronym CLM is already taken in the studio.
		importProject("Other", "CLM", "2066.other", false);
		importProject("Claims", "CLM", "2066.claims", false);
		// both end in SUCCESSCONSIDERSKIPPED, which the action counts as skipped
		assertNotEquals(AutomationActionStatus.FAILURE, run(action("EXTRACTTWXPROJECTINFO", new JSONObject().put("sourceTwxFile", "CLM.twx").put("globalContextVariableName", "twx"))));
		assertEquals("Claims", ((TWXFileHandler.ProjectInfo) globalContext.get("twx")).projectName);
		assertNotEquals(AutomationActionStatus.FAILURE, run(action("DETERMINEDEPLOYEDINFO", new JSONObject().put("sourceTwxFile", "CLM.twx").put("globalContextVariableName", "deployed"))));
		// With CLM taken, the deployed acronym is expected to be CLM2.
		assertEquals("CLM2", ((TWXFileHandler.ProjectInfo) globalContext.get("deployed")).projectAcronym);
	}

	@Test
	void patchSolutionEnvironmentVariables() throws Exception {
		// Each key is an object id, stored as objects/<id>.xml in the TWX, and each value holds
		// the object's name, type and XML content; insertion order is kept.
		Map<String, String[]> objects = new java.util.LinkedHashMap<>();
		objects.put("62.env", new String[] { "Environment Variables", "environmentVariableSet",
				"<teamworks><environmentVariableSet><envVar name=\"evObjectStoreName\"><defaultValue>BAWTOS</defaultValue></envVar></environmentVariableSet></teamworks>" });
		objects.put("25.chk", new String[] { "Check", "process", "<process><url>https://old.example</url></process>" });
		resource(dir, "app.twx", twx("Patched", "PAT", "2066.pat", false, "V1", new String[0], objects));
		// environmentVariables gives new defaults by variable name, and each filePatchInfo picks
		// an object by name and type and replaces text in it.
		assertNotEquals(AutomationActionStatus.FAILURE, run(action("PATCHSOLUTION", new JSONObject().put("sourceTwxFile", "app.twx")
				.put("environmentVariables", new JSONArray().put(new JSONObject().put("evObjectStoreName", "TARGET"))).put("filePatchInfos", new JSONArray().put(new JSONObject()
						.put("name", "Check").put("type", "process").put("simpleTextMappings", new JSONObject().put("1", new JSONObject().put("old.example", "new.example"))))))));
		// The patched TWX is written under res with the prefix EMEA before the source file name.
		try (java.util.zip.ZipFile patched = new java.util.zip.ZipFile(dir.resolve("res/EMEA app.twx").toFile())) {
			String envVars = new String(patched.getInputStream(patched.getEntry("objects/62.env.xml")).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			assertTrue(envVars.contains("<defaultValue>TARGET</defaultValue>"));
			assertEquals("<process><url>https://new.example</url></process>", new String(patched.getInputStream(patched.getEntry("objects/25.chk.xml")).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	@Test
	void patchPlaceholderDefaultKeepsTheQuoteEndingIt() {
		Map<String, Object> noProject = new HashMap<>();
		// No value for host is found in the empty maps, so the text after default= is used and
		// must stop at the closing quote, which stays in the output.
		assertEquals("<url value=\"https://dev.example\"/>\n", PatchTWXBase.localResolve(false, globalContext, noProject, "<url value=\"!host!default=https://dev.example\"/>\n"));
	}

	@Test
	void disabledSubActionsLoadWithoutTheirParameters() throws Exception {
		JSONObject json = action("EXTRACTTWXPROJECTINFO", new JSONObject(), "PATCHSOLUTION", new JSONObject(), "IMPORTPROJECT", new JSONObject(),
				"DETERMINEDEPLOYEDINFO", new JSONObject(), "DELETEPROJECT", new JSONObject());
		// Each entry in subActions is an object with one key, the sub action name; marking all of
		// them disabled lets empty parameters load and the action ends in SKIP.
		for (Object subAction : json.getJSONArray("subActions")) ((JSONObject) subAction).getJSONObject(((JSONObject) subAction).keys().next()).put("enabled", "false");
		assertEquals(AutomationActionStatus.SKIP, run(json));
	}

	@Test
	void addCollaboratorsThatExist() throws Exception {
		importProject("Travel", "TRV", "2066.trv", false);
		// one lookup try; a principal as toJSON writes it ("permission_details")
		JSONObject add = new JSONObject().put("name", "Travel").put("acronym", "TRV").put("type", "APP").put("maxBASQueryRetries", 1)
				.put("principals", new JSONArray().put(new JSONObject().put("name", "cp4bausers").put("type", "group").put("permissions", new JSONObject().put("read", true)))
						.put(new JSONObject().put("name", "user1").put("type", "user").put("permission_details", new JSONObject().put("read", true).put("write", true)))
						.put(new JSONObject().put("name", "cp4badmins").put("type", "group").put("permissions", new JSONObject().put("read", true).put("write", true).put("administration", true))));
		StringBuilder printed = new StringBuilder();
		assertEquals(AutomationActionStatus.SUCCESS, run(action("ADDCOLLABORATORS", add), printed));
		// The summary names the access level: read alone is Read, read and write is Edit, and with
		// administration too it is Admin.
		assertTrue(printed.toString().contains("[cp4bausers (group) with Read access, user1 (user) with Edit access, cp4badmins (group) with Admin access]"), printed.toString());
		String principals = get("/bas/dba/studio/repo/projects/" + project("TRV", false).getString("id") + "/principals");
		assertTrue(principals.contains("\"cp4bausers\"") && principals.contains("\"user1\""));
		// Adds the unknown user to add itself; the string round trip below then hands the action a
		// separate copy.
		add.getJSONArray("principals").put(new JSONObject().put("name", "nobody").put("type", "user"));
		// One principal that does not exist makes the whole sub action fail.
		assertEquals(AutomationActionStatus.FAILURE, run(action("ADDCOLLABORATORS", new JSONObject(add.toString()))));
	}

	@Test
	void deleteToolkitOnlyWithTheProjectsUsingIt() throws Exception {
		importProject("Shared", "SHTK", "2066.shtk", true);
		// USH depends on SHTK, so the toolkit is referenced by a project.
		importProject("Uses Shared", "USH", "2066.ush", false, "SHTK");
		JSONObject delete = new JSONObject().put("projectName", "Shared").put("projectAcronym", "SHTK").put("projectType", "APP_TK");
		// The toolkit is still used by USH, so deleting it alone fails and leaves it in place.
		assertEquals(AutomationActionStatus.FAILURE, run(action("DELETEPROJECT", delete)));
		assertNotNull(project("SHTK", true));
		// With deleteReferencingProjects the app that uses the toolkit is deleted as well, so both
		// lookups below return null.
		assertEquals(AutomationActionStatus.SUCCESS, run(action("DELETEPROJECT", new JSONObject(delete.toString()).put("deleteReferencingProjects", true))));
		assertNull(project("SHTK", true));
		assertNull(project("USH", false));
	}
}
