/*
 * Unit checks of the core helpers: version ranges and fix-level names, boolean formulas with
 * IF/THEN/ELSE chains, per-class log levels, and file download over HTTP. Each test builds its
 * inputs in place and asserts the results. Only the download test holds a resource: a local HTTP
 * server, which it stops in a finally block so the port is released even when an assertion fails.
 */
package com.ibm.dba.swat.cp4ba.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.tools.git.DownloadResult;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.util.BooleanLogicHandler;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersionRange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreRulesTest {

	@Test
	void versionRangeChecksBoundsAndFixLevels() {
		SemanticVersion v = new SemanticVersion(1, 1, 107);
		// Square brackets include a bound and round ones exclude it. So 1.1.107 lies in
		// [1.1.0,2.0.0) but not in [1.0.0,1.1.107), whose upper bound is open. The fix level 107
		// takes part in the comparison.
		assertTrue(SemanticVersionRange.containsVersionWithDetails("tool", "[1.1.0,2.0.0)", v).isInRange());
		assertFalse(SemanticVersionRange.containsVersionWithDetails("tool", "[1.0.0,1.1.107)", v).isInRange());
		assertTrue(SemanticVersionRange.containsVersionWithDetails("tool", "(1.0.0,1.1.107]", v).isInRange());
		// A bare version such as 1.2 is expected not to contain 1.1.107.
		assertFalse(SemanticVersionRange.containsVersionWithDetails("tool", "1.2", v).isInRange());
		// Operator-style ranges put their conditions side by side with a space. IF010 lies above
		// the lower bound 23.0.2-IF003 and IF002 lies below it.
		assertTrue(SemanticVersionRange.containsVersionWithDetailsCP4BAOperatorTypeRange("CP4BA", ">=23.0.2-IF003 <25.0.0", "23.0.2-IF010").isInRange());
		assertFalse(SemanticVersionRange.containsVersionWithDetailsCP4BAOperatorTypeRange("CP4BA", ">=23.0.2-IF003 <25.0.0", "23.0.2-IF002").isInRange());
		// A text that is no version gives a result out of range rather than an exception, unlike
		// the malformed bound [1.x checked next.
		assertFalse(SemanticVersionRange.containsVersionWithDetailsCP4BAOperatorTypeRange("CP4BA", ">=23.0.2", "no-version").isInRange());
		assertThrows(IllegalArgumentException.class, () -> SemanticVersionRange.containsVersionWithDetails("tool", "[1.x,2.0.0)", v));
		// For fix level IF003 the earlier names run newest first, IF002 then IF001, down to the
		// base release without a fix suffix.
		assertEquals(Arrays.asList("Workplace-21.0.3-IF002.zip", "Workplace-21.0.3-IF001.zip", "Workplace-21.0.3.zip"),
				SemanticVersion.getListOfNamesWithEarlierVersions("Workplace-21.0.3-IF003.zip"));
		// Parts compare as numbers: 10 > 9 in the minor part makes 1.10.0 newer, where a text
		// comparison would rank 1.9.9 higher.
		assertTrue(new SemanticVersion("1.10.0", false).isNewerThan("1.9.9"));
	}

	@Test
	void booleanLogicKeepsPrecedenceAndRejectsBrokenFormulas() {
		// The level spec *=NONE is used so the formula checks below log nothing.
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=NONE");
		// && binds tighter than ||, so this reads as true || (false && false), which is true.
		assertTrue(BooleanLogicHandler.resolveBooleanLogic(log, "true || false && false"));
		// Brackets override that: (true || false) gives true, and true && false is false.
		assertFalse(BooleanLogicHandler.resolveBooleanLogic(log, "(true || false) && false"));
		// Upper-case TRUE is accepted. !(true && false) is true and !false is true, so the whole
		// formula is true.
		assertTrue(BooleanLogicHandler.resolveBooleanLogic(log, "!(TRUE && false) && !false"));
		// A dangling operator, an unclosed bracket and a word that is no boolean literal each
		// raise IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> BooleanLogicHandler.resolveBooleanLogic(log, "true &&"));
		assertThrows(IllegalArgumentException.class, () -> BooleanLogicHandler.resolveBooleanLogic(log, "(true"));
		assertThrows(IllegalArgumentException.class, () -> BooleanLogicHandler.resolveBooleanLogic(log, "yes"));
		// The first condition false || false fails, so the ELSE IF branch is tried. true && true
		// holds there, and its THEN value is returned.
		assertEquals("Enterprise-Deployment", BooleanLogicHandler.executeConditionalLogic(log,
				"IF false || false THEN Demo ELSE IF true && true THEN Enterprise-Deployment ELSE Fallback"));
		assertEquals("Fallback", BooleanLogicHandler.executeConditionalLogic(log, "IF false THEN Demo ELSE Fallback"));
		// A text with no IF is returned unchanged.
		assertEquals("plain value", BooleanLogicHandler.executeConditionalLogic(log, "plain value"));
	}

	@Test
	void logFiltersByClassAndLevel() {
		// Entries are separated by ';': a wildcard package entry followed by two exact class
		// entries.
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("com.x.*=FINE;com.x.y.Special=DEBUG;other.A=SEVERE");
		// com.x.y.Plain matches only com.x.*, so it logs at FINE but not at the finer FINEST
		// level.
		assertTrue(log.isFineLoggable("com.x.y.Plain"));
		assertFalse(log.isFinestLoggable("com.x.y.Plain"));
		// The exact entry for Special sets DEBUG for that class.
		assertTrue(log.isDebugLoggable("com.x.y.Special"));
		// other.A at SEVERE passes severe messages but not the less severe WARNING.
		assertTrue(log.isSevereLoggable("other.A"));
		assertFalse(log.isWarningLoggable("other.A"));
		// A class matched by no entry is not loggable even at SEVERE.
		assertFalse(log.isSevereLoggable("unknown.B"));
		// A level reached only through the wildcard entry does not count as explicitly set for the
		// class.
		assertFalse(log.isExplicitFineLoggable("com.x.y.Plain"));
	}

	@Test
	void downloadStoresFileKeepsExistingAndReports404(@TempDir Path dir) throws Exception {
		// Port 0 lets the system choose a free port, which getAddress reads back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The handler answers any path ending in .txt with 200 and a body naming that path, and
		// any other path with 404. A length of -1 tells the server that no body follows.
		server.createContext("/files/", exchange -> {
			byte[] body = ("content of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			boolean found = exchange.getRequestURI().getPath().endsWith(".txt");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
			exchange.close();
		});
		server.start();
		try {
			ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=NONE");
			String base = "http://localhost:" + server.getAddress().getPort() + "/files/";
			// With a null target file name, the file is stored in the temporary directory under
			// the last segment of the URL, a.txt.
			DownloadResult result = GitManagerUtil.downloadFile(log, false, false, base + "a.txt", null, null, null, dir.toString(), null, true);
			assertTrue(result.success);
			assertEquals("a.txt", result.fileName);
			assertArrayEquals("content of /files/a.txt".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dir.resolve("a.txt")));

			// b.txt exists locally. Downloading x.txt into that name with the last flag false
			// keeps the local text and reports the file as existing but not overwritten.
			Files.writeString(dir.resolve("b.txt"), "local");
			result = GitManagerUtil.downloadFile(log, false, false, base + "x.txt", null, null, null, dir.toString(), "b.txt", false);
			assertTrue(result.success && result.fileExisted && !result.fileOverwritten);
			assertEquals("local", Files.readString(dir.resolve("b.txt")));
			// The same call with the flag true replaces the local file with the served body.
			result = GitManagerUtil.downloadFile(log, false, false, base + "x.txt", null, null, null, dir.toString(), "b.txt", true);
			assertTrue(result.fileOverwritten);
			assertEquals("content of /files/x.txt", Files.readString(dir.resolve("b.txt")));

			// A 404 reports failure with the status code and leaves no file behind.
			result = GitManagerUtil.downloadFile(log, false, false, base + "missing.bin", null, null, null, dir.toString(), null, true);
			assertFalse(result.success);
			assertEquals(404, result.httpStatusCode);
			assertFalse(new File(dir.toFile(), "missing.bin").exists());
		} finally {
			server.stop(0);
		}
	}
}
