/*
 * Tests the sub-actions that call a content services GraphQL endpoint served by a StandInServer,
 * started once for the class and stopped after all tests. Before each test, setUp resets
 * FileNetStore and points the retrieval config at the server's front door, marked as SaaS and with
 * the SSL check turned off. It also sets the resources base path to a per-test temporary
 * directory, where the document tests write their upload files. Results are then checked directly
 * on OS1 in FileNetStore.
 */
package com.ibm.dba.swat.cp4ba.deployment.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.FileNetStore;
import standin.StandInServer;

/** The jobs that go through the content services GraphQL endpoint of the stand-in front door. */
class GraphQLJobsTest extends ContentTestSupport {

	/**
	 * Static, so every test in the class shares one server.
	 */
	private static StandInServer server;

	@TempDir
	Path resources;

	@BeforeAll
	static void startServer() throws Exception {
		server = StandInServer.start(0);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@BeforeEach
	void setUp() {
		resetStore();
		// Set again before each test, which undoes any URL or password a previous test changed.
		localConfig.rConfig.graphQLUrl = server.frontDoorUrl();
		localConfig.rConfig.isSaaS = true;
		localConfig.rConfig.disableSSLCheck = true;
		// Upload files are written under "FileNet Content Manager" below this directory, where the
		// CREATEDOCUMENT jobs expect to find them.
		localConfig.resourcesBasePath = resources.toString() + "/";
	}

	@Test
	void testConnection() {
		// An empty config falls back to the credentials in rConfig.
		assertEquals(AutomationActionStatus.SUCCESS, run("TESTCONNECTION", new JSONObject()));
		// Both the retrieval config password and the sub-action credentials are wrong, so neither
		// can sign in.
		localConfig.rConfig.cp4baAdminPassword = "wrong";
		assertEquals(AutomationActionStatus.FAILURE, run("TESTCONNECTION", new JSONObject().put("username", "p8admin").put("password", "wrong")));
	}

	@Test
	void createDocument() throws Exception {
		Files.createDirectories(resources.resolve("FileNet Content Manager"));
		Files.write(resources.resolve("FileNet Content Manager/invoice.txt"), "Invoice 4711".getBytes("UTF-8"));
		JSONObject cfg = new JSONObject().put("docClass", "Document").put("folderName", "/").put("docTitle", "Invoice 4711").put("file", "invoice.txt")
				.put("fileContentType", "text/plain").put("replaceExistingDocument", true);
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATEDOCUMENT", cfg));
		// The second run with replaceExistingDocument true also gives SUCCESS. The count below
		// shows the document was replaced, not added a second time.
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATEDOCUMENT", cfg));
		List<Object> docs = FileNetStore.query(FileNetStore.objectStore("OS1"), "SELECT * FROM Document WHERE DocumentTitle = 'Invoice 4711'");
		assertEquals(1, docs.size());
		assertTrue(((Document) docs.get(0)).getProperties().getObjectValue("ContentElements").toString().contains("text/plain"));
	}

	@Test
	void createDocumentKeepsWhatItCannotReplace() throws Exception {
		Files.createDirectories(resources.resolve("FileNet Content Manager"));
		Files.write(resources.resolve("FileNet Content Manager/claim.txt"), "Claim 1".getBytes("UTF-8"));
		JSONObject cfg = new JSONObject().put("docClass", "Document").put("folderName", "/").put("docTitle", "Claim 1").put("file", "claim.txt")
				.put("fileContentType", "text/plain");
		assertEquals(AutomationActionStatus.SUCCESS, run("CREATEDOCUMENT", cfg));
		// without a flag of its own the FNCM action's replaceExistingDocuments (false) applies
		assertEquals(AutomationActionStatus.SKIP, run("CREATEDOCUMENT", cfg.put("file", "missing.txt")));
		// cfg still names missing.txt. Once replacement is on, the missing file gives FAILURE, and
		// the count below shows the existing document is kept.
		assertEquals(AutomationActionStatus.FAILURE, run("CREATEDOCUMENT", cfg.put("replaceExistingDocument", true)));
		assertEquals(1, FileNetStore.query(FileNetStore.objectStore("OS1"), "SELECT * FROM Document WHERE DocumentTitle = 'Claim 1'").size());
	}

	@Test
	void executeGraphQL() {
		// A named mutation that creates /Claims under the root. The unnamed query after it runs in
		// the same sub-action.
		JSONObject stmt = new JSONObject().put("name", "create folder").put("enabled", "true")
				.put("stmt", "mutation CreateClaimsFolder { createFolder(repositoryIdentifier: \"OS1\", folderProperties: {name: \"Claims\", parent: {identifier: \"/\"}}) { id pathName } }");
		JSONObject unnamed = new JSONObject().put("name", "repository").put("enabled", "true").put("stmt", "query { repository(identifier: \"OS1\") { name } }");
		assertEquals(AutomationActionStatus.SUCCESS, run("EXECUTEGRAPHQL", new JSONObject().put("stmts", new JSONArray().put(stmt).put(unnamed))));
		assertEquals("/Claims", Factory.Folder.fetchInstance(FileNetStore.objectStore("OS1"), "/Claims", null).get_PathName());
		// a call that gets no answer is reported as a failure
		localConfig.rConfig.graphQLUrl = "https://localhost:1";
		// Runs only the read-only query, so the FAILURE comes from the unreachable URL alone.
		assertEquals(AutomationActionStatus.FAILURE, run("EXECUTEGRAPHQL", new JSONObject().put("stmts", new JSONArray().put(unnamed))));
	}
}
