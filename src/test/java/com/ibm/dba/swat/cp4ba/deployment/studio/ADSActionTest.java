/*
 * Tests ADSAction by running decision sub actions through StudioStandIn and reading back the
 * decision designer, build and studio endpoints. Every run builds a fresh config and names a
 * decision project by display name, which sub actions use unless they name their own.
 * createAndImport builds a zip in memory, writes it as a resource file, creates the project,
 * imports the service and returns the project's id, which id finds by display name. The tests then
 * chain Git, commit, versioning, deployment, publishing, cleanup and ML provider sub actions on
 * that project and check that repeating finished work ends in SKIP.
 */
package com.ibm.dba.swat.cp4ba.deployment.studio;

import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.action;
import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.get;
import static com.ibm.dba.swat.cp4ba.deployment.studio.StudioStandIn.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ADSAction;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ADS sub actions, parsed by ADSAction and run against the studio and decisions stand-ins.
 */
class ADSActionTest {

	/**
	 * JUnit gives each test its own directory, so resource files written by one test are not seen
	 * by another.
	 */
	@TempDir
	Path dir;

	/**
	 * Only what the server holds and the files under dir link one run to the next, since the
	 * config is rebuilt on each call.
	 */
	private AutomationActionStatus run(String project, Object... subActions) throws Exception {
		StudioStandIn.Config config = StudioStandIn.config(dir);
		JSONObject json = action(subActions).put("decisionsPrjDisplayName", project);
		return StudioStandIn.run(new ADSAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), json), config).overallConfigActionStatus;
	}

	/** Creates the decision project and imports the decision service Pricing with the model risk. */
	private String createAndImport(String project, String acronym) throws Exception {
		// One zip entry whose path names the decision service Pricing and its model risk, with an
		// empty JSON object as content; the ML provider test later connects that model by these
		// two names.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("Pricing/models/risk"));
			out.write("{}".getBytes());
		}
		// Written under the temp dir so the IMPORTDECISIONSERVICES file parameter can refer to it
		// by name alone.
		resource(dir, "pricing.zip", zip.toByteArray());
		// CREATEPROJECT must run before IMPORTDECISIONSERVICES in the same action, since the
		// import goes into the project just created.
		assertEquals(AutomationActionStatus.SUCCESS, run(project, "CREATEPROJECT", new JSONObject().put("name", acronym),
				"IMPORTDECISIONSERVICES", new JSONObject().put("decisionServiceName", "Pricing").put("file", "pricing.zip")));
		return id(project);
	}

	/**
	 * Scans decision projects, toolkits excluded, for an exact display_name match and returns null
	 * when none matches, which the cleanup test relies on to prove deletion.
	 */
	private static String id(String project) throws Exception {
		JSONArray projects = new JSONObject(get("/bas/dba/studio/repo/projects?type=decision&filter=not_toolkit&search=")).getJSONArray("projects");
		for (int i = 0; i < projects.length(); i++) {
			if (project.equals(projects.getJSONObject(i).getString("display_name"))) return projects.getJSONObject(i).getString("id");
		}
		return null;
	}

	@Test
	void testConnectionCreateProjectAndImportDecisionService() throws Exception {
		// With no parameters the connection test covers only the decision service, not a Git
		// server.
		assertEquals(AutomationActionStatus.SUCCESS, run("Loans", "TESTCONNECTION", new JSONObject()));
		// a Git server given by URL, user and token, with the certificate check off as configured
		JSONObject gitServer = new JSONObject().put("gitServerUrl", StudioStandIn.url() + "/api/v1").put("userName", "cpadmin");
		// The copy keeps the key added here out of gitServer, so the next assertion starts from
		// the URL and user alone.
		assertEquals(AutomationActionStatus.SUCCESS, run("Loans", "TESTCONNECTION", new JSONObject(gitServer.toString()).put("apiKey", StudioStandIn.config(dir).getLocalGiteaRepoAPIKey())));
		// This put changes gitServer itself, which is harmless as it is the object's last use.
		assertEquals(AutomationActionStatus.FAILURE, run("Loans", "TESTCONNECTION", gitServer.put("apiKey", "unknown")));
		String id = createAndImport("Loans", "LNS");
		assertEquals("Pricing", new JSONArray(get("/ads/designer/v1/projects/" + id + "/decisionServices")).getJSONObject(0).getString("name"));
		// The project from createAndImport already exists, so creating it again is skipped.
		assertEquals(AutomationActionStatus.SKIP, run("Loans", "CREATEPROJECT", new JSONObject().put("name", "LNS")));
	}

	@Test
	void createGitRepoConnectCommitVersionDeployAndPublish() throws Exception {
		String id = createAndImport("Leasing", "LSG");
		// The !GITREPOURL! value is replaced with the repository CREATEGITREPO made, as the
		// remoteUri check below shows: server URL plus /leasing/decisions.git.
		assertEquals(AutomationActionStatus.SUCCESS, run("Leasing", "CREATEGITREPO", new JSONObject().put("gitOrgName", "leasing").put("gitRepoName", "decisions"),
				"CONNECTWITHGIT", new JSONObject().put("gitRepoUrl", "!GITREPOURL!").put("gitApiKey", "key"),
				"COMMITCHANGES", new JSONObject().put("commitMessage", "initial"),
				"VERSIONPROJECT", new JSONObject().put("version", "v1").put("versionDescription", "first"),
				"DEPLOYPROJECT", new JSONObject().put("decisionServiceName", "Pricing").put("version", "v1"),
				"PUBLISHAUTOMATIONSERVICES", new JSONObject().put("snapshot", "v1")));
		assertEquals("decisions", new JSONArray(get("/api/v1/orgs/leasing/repos")).getJSONObject(0).getString("name"));
		assertEquals(StudioStandIn.url() + "/leasing/decisions.git", new JSONObject(get("/ads/designer/v1/projects/" + id + "/git")).getString("remoteUri"));
		// A count of 0 shows COMMITCHANGES left no pending changes.
		assertEquals(0, new JSONObject(get("/ads/designer/v1/projects/" + id + "/changes")).getInt("count"));
		assertEquals("v1", new JSONArray(get("/ads/designer/v1/projects/" + id + "/versions")).getJSONObject(0).getString("tagName"));
		// The build status is looked up by project id and version tag, so it only exists once
		// VERSIONPROJECT and DEPLOYPROJECT have both run.
		JSONObject build = new JSONObject(get("/ads/build/v1/projects/" + id + "/versions/v1/status")).getJSONArray("projectsWithBuildResults").getJSONObject(0);
		assertEquals("SUCCESS", build.getJSONObject("buildResult").getString("status"));
		assertTrue(new JSONObject(get("/bas/dba/studio/repo/projects/" + id + "/branches/main/snapshots")).getJSONArray("snapshots").getJSONObject(0).getBoolean("published"));
		// Nothing changed since the last commit, so there is nothing to commit.
		assertEquals(AutomationActionStatus.SKIP, run("Leasing", "COMMITCHANGES", new JSONObject().put("commitMessage", "nothing")));
		// Version v1 already exists, so it is not created twice.
		assertEquals(AutomationActionStatus.SKIP, run("Leasing", "VERSIONPROJECT", new JSONObject().put("version", "v1")));
	}

	@Test
	void cleanupUndeploysAndDeletesTheProject() throws Exception {
		String id = createAndImport("Rental", "RNT");
		// Setup only, so its status is not checked; the repository URL is given literally instead
		// of through a placeholder.
		run("Rental", "CONNECTWITHGIT", new JSONObject().put("gitRepoUrl", "https://localhost/rental/decisions.git").put("gitApiKey", "key"),
				"COMMITCHANGES", new JSONObject().put("commitMessage", "initial"), "VERSIONPROJECT", new JSONObject().put("version", "v1"),
				"DEPLOYPROJECT", new JSONObject().put("decisionServiceName", "Pricing").put("version", "v1"));
		// The cleanup steps run in the order listed: the deployment is undeployed first, then the
		// project is deleted.
		assertEquals(AutomationActionStatus.SUCCESS, run("Rental", "CLEANUPADS", new JSONObject().put("adsCleanupActions", new JSONArray().put("Undeploy").put("Project"))
				.put("projectName", "Rental").put("decisionServiceName", "Pricing").put("version", "v1")));
		JSONObject build = new JSONObject(get("/ads/build/v1/projects/" + id + "/versions/v1/status")).getJSONArray("projectsWithBuildResults").getJSONObject(0);
		// The build record outlives the deleted project and now shows the undeploy pipeline as its
		// last build.
		assertEquals("undeployPipeline", build.getJSONObject("buildResult").getString("buildPipeline"));
		assertEquals(null, id("Rental"));
	}

	@Test
	void connectProjectAndModelToMLProvider() throws Exception {
		String id = createAndImport("Credit", "CRD");
		// The first connection passes only when the test prediction for this input matches the
		// expected output, which echoes the input under result; the second expects the string
		// unexpected and fails.
		JSONObject input = new JSONObject().put("clientAnnualRevenue", 15708854);
		assertEquals(AutomationActionStatus.SUCCESS, run("Credit",
				"CONNECTPROJECTTOMLPROVIDER", new JSONObject().put("mlProviderType", "Open Prediction Service").put("name", "ops").put("mlServiceUrl", "https://localhost/ops"),
				"CONNECTDSMODELTOMLPROVIDER", new JSONObject().put("decisionServiceName", "Pricing").put("modelName", "risk").put("mlProviderName", "ops").put("mlModelName", "riskModel")
						.put("mlDeploymentName", "riskDeployment").put("testPredictionInput", input).put("testPredictionExpectedOutput", new JSONObject().put("result", input))));
		assertEquals("ops", new JSONArray(get("/ads/designer/v1/projects/" + id + "/mlProviders")).getJSONObject(0).getString("name"));
		assertEquals("riskModel", new JSONObject(get("/ads/designer/v1/projects/" + id + "/decisionServices/Pricing/models/risk")).getString("mlModelName"));
		assertEquals(AutomationActionStatus.FAILURE, run("Credit", "CONNECTDSMODELTOMLPROVIDER", new JSONObject().put("decisionServiceName", "Pricing").put("modelName", "risk")
				.put("mlProviderName", "ops").put("mlModelName", "other").put("mlDeploymentName", "d").put("testPredictionInput", input)
				.put("testPredictionExpectedOutput", new JSONObject().put("result", "unexpected"))));
		// a sub action naming its own project works on that one, not on the project an earlier sub action cached
		assertEquals(AutomationActionStatus.SUCCESS, run("Debit", "CREATEPROJECT", new JSONObject().put("name", "DBT"), "CONNECTPROJECTTOMLPROVIDER", new JSONObject()
				.put("decisionsPrjDisplayName", "Credit").put("mlProviderType", "Open Prediction Service").put("name", "ops2").put("mlServiceUrl", "https://localhost/ops")));
		// Index 1 because ops was added to Credit first; a second provider on Credit shows the sub
		// action used its own project name and not the cached Debit.
		assertEquals("ops2", new JSONArray(get("/ads/designer/v1/projects/" + id + "/mlProviders")).getJSONObject(1).getString("name"));
		// Debit, the project the action was named for, gets no provider at all: its list is
		// exactly the empty array.
		assertEquals("[]", get("/ads/designer/v1/projects/" + id("Debit") + "/mlProviders"));
	}

	@Test
	void disabledSubActionsLoadWithoutTheirParameters() throws Exception {
		JSONObject json = action("COMMITCHANGES", new JSONObject(), "CONNECTDSMODELTOMLPROVIDER", new JSONObject(), "CONNECTPROJECTTOMLPROVIDER", new JSONObject(),
				"VERSIONPROJECT", new JSONObject(), "PUBLISHAUTOMATIONSERVICES", new JSONObject());
		// Each entry in subActions is an object with one key, the sub action name; setting enabled
		// to the string false on its parameters lets the empty objects load without the fields
		// they would need, and with nothing run the action ends in SKIP.
		for (Object subAction : json.getJSONArray("subActions")) ((JSONObject) subAction).getJSONObject(((JSONObject) subAction).keys().next()).put("enabled", "false");
		StudioStandIn.Config config = StudioStandIn.config(dir);
		assertEquals(AutomationActionStatus.SKIP, StudioStandIn.run(new ADSAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), json.put("decisionsPrjDisplayName", "Loans")), config).overallConfigActionStatus);
	}
}
