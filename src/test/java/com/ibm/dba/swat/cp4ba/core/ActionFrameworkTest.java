package com.ibm.dba.swat.cp4ba.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.DownloadResourcesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.PrintMessageAction;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.AbstractLocalConfig;
import com.ibm.dba.swat.cp4ba.util.ConditionalStmtParser;
import com.ibm.dba.swat.cp4ba.util.EvaluationFailedException;
import com.ibm.dba.swat.cp4ba.util.IfParsingCondNotFoundException;
import com.ibm.dba.swat.cp4ba.util.IfParsingElseWrongPositionFoundException;
import com.ibm.dba.swat.cp4ba.util.IfParsingEndNotFoundException;
import com.ibm.dba.swat.cp4ba.util.IfParsingStartNotFoundException;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver.MODE;
import com.ibm.dba.swat.cp4ba.util.VariableResolutionUnresolvedStaticVariableException;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs sub actions the way the program does: parsed from their JSON by an action's parse loop,
 * executed by AbstractActionBase.run with the variable resolver (expression language V2) and the
 * conditional statement parser.
 */
class ActionFrameworkTest {
	private final ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=NONE");
	private final Map<String, String> params = new HashMap<String, String>();
	private Path resources;
	private boolean gitHubDisabled;

	/** The local config of a run: parameters from a map, V2 expressions, resources in a temp dir. */
	private class LocalConfig extends AbstractLocalConfig {
		private final RetrievalConfig rConfig = new RetrievalConfig(GEO.DEFAULT, CP4BAVERSION.CP4BA23_0_2, "23.0.2");
		@Override public RetrievalConfig getRetrievalConfig() { return rConfig; }
		@Override public boolean isOnlyValidation() { return false; }
		@Override public boolean isOnlyValidationWithInfo() { return false; }
		@Override public boolean isOnlyFileDownload() { return false; }
		@Override public boolean isOnlyTestConnection() { return false; }
		@Override public boolean isDownloadFromGitHubDisabled() { return gitHubDisabled; }
		@Override public GEO getGEO() { return GEO.DEFAULT; }
		@Override public String getResourcesBasePath() { return resources.toString() + "/"; }
		@Override public String getActionParam(String name) { return params.get(name); }
		@Override public String getGlobalParam(String name) { return params.get(name); }
	}

	/** An action whose sub actions are parsed like those of the program's action classes. */
	private static class TestAction extends AbstractActionBase {
		TestAction(ILog debug, AbstractLocalConfig localConfig, AutomationScriptValidationStats stats, JSONObject config) {
			super(getCommonData(debug, null, localConfig, config), config.getString("relativeBasePath"));
			JSONArray arr = config.getJSONArray("subActions");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject json = arr.getJSONObject(i);
				String type = json.keys().next();
				if ("PRINTMESSAGE".equals(type)) {
					subActions.add(PrintMessageAction.createFromJSON(debug, 1, localConfig, this, stats, json.getJSONObject(type)));
				} else if ("DOWNLOADRESOURCES".equals(type)) {
					subActions.add(DownloadResourcesAction.createFromJSON(debug, 1, localConfig, this, stats, json.getJSONObject(type)));
				} else {
					throw new IllegalArgumentException("Unknown sub action " + type);
				}
			}
		}
		@Override public String getIdentifier() { return "TEST"; }
		@Override public boolean hasKey(String key) { return "skipRemainingSubactionOnFailure".equalsIgnoreCase(key); }
		@Override public Boolean getValueBool(String key) {
			if ("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return isSkipSubactionsOnFailure;
			throw new IllegalArgumentException();
		}
	}

	@BeforeEach
	@AfterEach
	void resetExpressionLanguageLevel() throws Exception {
		Field isV1 = ReplacementVarResolver.class.getDeclaredField("isV1");
		isV1.setAccessible(true);
		isV1.set(null, null);
		params.put("$" + ReplacementVarResolver.EXPRESSIONLANGUAGEMODE + "$", "V2");
	}

	private AutomationActionResult run(String json, Map<String, Object> globalContext, StringBuilder console) {
		LocalConfig localConfig = new LocalConfig();
		IAction action = new TestAction(log, localConfig, new AutomationScriptValidationStats(), new JSONObject(json));
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			return action.run(log, 0, localConfig, globalContext);
		} finally {
			System.setOut(out);
			console.append(buffer.toString(StandardCharsets.UTF_8));
		}
	}

	@Test
	void printMessageResolvesVariablesAndConditions(@TempDir Path dir) {
		resources = dir;
		params.put("$greeting$", "Hello");
		Map<String, Object> globalContext = new HashMap<String, Object>();
		globalContext.put("user", "alice");
		globalContext.put("isAdmin", "false");
		globalContext.put("isOperator", "true");
		StringBuilder console = new StringBuilder();
		AutomationActionResult result = run("{'enabled':'true','description':'print','relativeBasePath':'res','subActions':["
				+ "{'PRINTMESSAGE':{'enabled':'$(isOperator)$ && !$(isAdmin)$','description':'greet','id':'p1','messages':"
				+ "['$$(greeting)$$ $(user)$ - §IF($(isAdmin)$)§(admin)§ELSEIF($(isOperator)$)§(operator $(user)$)§ELSE§(guest)ENDIF§'],'debugMessages':[]}},"
				+ "{'PRINTMESSAGE':{'enabled':'$(isAdmin)$','description':'admin only','id':'p2','messages':['secret']}}]}",
				globalContext, console);
		assertTrue(console.toString().contains("Hello alice - operator alice"), console.toString());
		assertFalse(console.toString().contains("secret"));
		assertEquals(2, result.numSubActions);
		assertEquals(2, result.numSkippedSubActions);
		assertSame(AutomationActionStatus.SKIP, result.overallConfigActionStatus);
	}

	@Test
	void withGitHubAccessDisabledMessagesArePrintedAndDownloadsSkipped(@TempDir Path dir) {
		resources = dir;
		gitHubDisabled = true;
		StringBuilder console = new StringBuilder();
		AutomationActionResult result = run("{'enabled':'true','description':'offline','relativeBasePath':'res','subActions':["
				+ "{'PRINTMESSAGE':{'enabled':'true','description':'say','messages':['still printed']}},"
				+ "{'DOWNLOADRESOURCES':{'enabled':'true','description':'fetch','files':[{'url':'http://localhost:1/none.txt'}]}}]}",
				new HashMap<String, Object>(), console);
		assertTrue(console.toString().contains("still printed"), console.toString());
		assertSame(AutomationActionStatus.SKIP, result.overallConfigActionStatus);
	}

	@Test
	void downloadResourcesFetchesFilesFallsBackToEarlierFixLevelAndFails(@TempDir Path dir) throws Exception {
		resources = dir;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/res/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean found = !path.contains("IF003") && !path.contains("IF002") && !path.contains("missing");
			byte[] body = ("served " + path).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) try (OutputStream o = exchange.getResponseBody()) { o.write(body); }
			exchange.close();
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort() + "/res/";
			StringBuilder console = new StringBuilder();
			AutomationActionResult result = run("{'enabled':'true','description':'download','relativeBasePath':'res','subActions':["
					+ "{'DOWNLOADRESOURCES':{'enabled':'true','description':'plain','id':'d1','files':[{'url':'" + base + "a.txt'}]}},"
					+ "{'DOWNLOADRESOURCES':{'enabled':'true','description':'earlier','files':[{'url':'" + base + "tool-21.0.3-IF003.zip','name':'tool.zip','useCurrentOrEarlierFileVersion':true}]}},"
					+ "{'DOWNLOADRESOURCES':{'enabled':'true','description':'missing','files':[{'url':'" + base + "missing.txt'}]}}]}",
					new HashMap<String, Object>(), console);
			assertEquals("served /res/a.txt", Files.readString(dir.resolve("res/a.txt")));
			assertEquals("served /res/tool-21.0.3-IF001.zip", Files.readString(dir.resolve("res/tool.zip")));
			assertFalse(Files.exists(dir.resolve("res/missing.txt")));
			assertTrue(console.toString().contains("Failure downloading resource from URL '" + base + "missing.txt'"), console.toString());
			assertSame(AutomationActionStatus.FAILURE, result.overallConfigActionStatus);
			assertEquals(2, result.numSkippedSubActions);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void failureSkipsRemainingAndDependentSubActionsFollowTheirDependency(@TempDir Path dir) {
		resources = dir;
		StringBuilder console = new StringBuilder();
		AutomationActionResult result = run("{'enabled':'true','description':'deps','relativeBasePath':'res','skipRemainingSubactionOnFailure':'true','subActions':["
				+ "{'PRINTMESSAGE':{'enabled':'false','description':'off','id':'off','messages':['never'],'debugMessages':[]}},"
				+ "{'PRINTMESSAGE':{'enabled':'true','description':'after skip','dependentOnId':'off','dependencyType':'Skip','messages':['dependent ran'],'debugMessages':[]}},"
				+ "{'DOWNLOADRESOURCES':{'enabled':'true','description':'bad','files':[{'url':'http://localhost:1/none.txt'}]}},"
				+ "{'PRINTMESSAGE':{'enabled':'true','description':'late','messages':['not reached']}}]}",
				new HashMap<String, Object>(), console);
		assertFalse(console.toString().contains("dependent ran"));
		assertFalse(console.toString().contains("not reached"));
		assertSame(AutomationActionStatus.FAILUREANDSKIPREMAINING, result.overallConfigActionStatus);
		assertEquals(1, result.numNotReachedSubActions);
	}

	@Test
	void disabledSubActionsLoadWithoutTheirKeysAndNoneIsADependencyType(@TempDir Path dir) {
		resources = dir;
		StringBuilder console = new StringBuilder();
		AutomationActionResult result = run("{'enabled':'true','description':'loose','relativeBasePath':'res','subActions':["
				+ "{'PRINTMESSAGE':{'enabled':'true','description':'plain','dependencyType':'None','messages':['no dependency']}},"
				+ "{'PRINTMESSAGE':{'enabled':'false','description':'no messages'}},"
				+ "{'DOWNLOADRESOURCES':{'enabled':'false','description':'no files'}}]}",
				new HashMap<String, Object>(), console);
		assertTrue(console.toString().contains("no dependency"), console.toString());
		assertEquals(3, result.numSkippedSubActions);
	}

	@Test
	void conditionalStatementsAndUnresolvedVariablesFailLoudly() {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("a", "false");
		LocalConfig localConfig = new LocalConfig();
		assertEquals("x-B-y", ConditionalStmtParser.processText(log, "x-§IF(false)§(A)§ELSEIF(true)§(B)§ELSE§(C)ENDIF§-y", MODE.DYNAMIC, localConfig, ctx, null, false));
		assertEquals("1C2", ConditionalStmtParser.processText(log, "1§IF($(a)$)§(A)§ELSE§(C)ENDIF§2", MODE.DYNAMIC, localConfig, ctx, null, false));
		assertThrows(IfParsingEndNotFoundException.class, () -> ConditionalStmtParser.processText(log, "§IF(true)§(A", MODE.DYNAMIC, localConfig, ctx, null, false));
		assertThrows(IfParsingStartNotFoundException.class, () -> ConditionalStmtParser.processText(log, "A)ENDIF§", MODE.DYNAMIC, localConfig, ctx, null, false));
		assertThrows(IfParsingStartNotFoundException.class, () -> ConditionalStmtParser.processText(log, "A)§ELSE§(B", MODE.DYNAMIC, localConfig, ctx, null, false));
		assertThrows(IfParsingCondNotFoundException.class, () -> ConditionalStmtParser.processText(log, "§IF(true A)ENDIF§", MODE.DYNAMIC, localConfig, ctx, null, false));
		assertThrows(IfParsingElseWrongPositionFoundException.class, () -> ConditionalStmtParser.processText(log, "§IF(true)§(A)§ELSE§(C)§ELSEIF(true)§(B)ENDIF§", MODE.DYNAMIC, localConfig, ctx, null, false));
		EvaluationFailedException failed = assertThrows(EvaluationFailedException.class,
				() -> ConditionalStmtParser.processText(log, "§IF($(a)$)§(A)§ELSE§(§FAIL(a must be set))ENDIF§", MODE.DYNAMIC, localConfig, ctx, null, false));
		assertEquals("a must be set", failed.getMessage());
		assertThrows(VariableResolutionUnresolvedStaticVariableException.class,
				() -> ReplacementVarResolver.resolve(log, MODE.DYNAMICWITHSTATICUPDATE, localConfig, ctx, null, false, "value $$(notDefined)$$"));
		assertThrows(VariableResolutionUnresolvedStaticVariableException.class,
				() -> ReplacementVarResolver.resolve(log, MODE.DYNAMIC, localConfig, ctx, null, false, "value $$(a)$$"));
	}
}
