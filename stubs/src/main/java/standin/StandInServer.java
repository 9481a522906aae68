package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the platform's servers, for local runs and tests (not the real platform).
 * One HTTPS front door on localhost serves the platform's web services, one handler class per service
 * (login/IAM, navigator, workflow, studio, ...), each keeping its state in memory. The certificate is a
 * self-signed one for localhost shipped in stubs/src/main/resources/standin.
 * Beside it, the OpenShift API on its own HTTPS port (OpenShiftDispatcher), seeded at start with one
 * platform namespace from stubs/src/main/resources/standin/ocp-seed.json, whose routes point at the front door.
 *
 * Start: java -cp target/deployment-automation.jar standin.StandInServer [frontDoorPort] [ocpPort] [extraSeed]
 * extraSeed names a second seed in stubs/src/main/resources/standin loaded over the first, e.g. ocp-seed-21.0.2.json
 * (a 21.0.2 platform with its UMS route).
 */
public class StandInServer {

	public static final int DEFAULT_FRONTDOOR_PORT = 9443;
	public static final int DEFAULT_OCP_PORT = 6443;

	private final HttpsServer frontDoor;
	private final KubernetesMockServer ocp;
	private final OpenShiftDispatcher openShift = new OpenShiftDispatcher();

	private StandInServer(int frontDoorPort, int ocpPort, String extraSeed) throws Exception {
		// small answers go out at once, not after the client's delayed acknowledgement (the content engine's calls are many)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		frontDoor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), frontDoorPort), 0);
		frontDoor.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		registerHandlers();
		frontDoor.start();
		try (InputStream seed = StandInServer.class.getResourceAsStream("/standin/ocp-seed.json")) {
			openShift.seed(seed, frontDoor.getAddress().getPort());
		}
		if (extraSeed != null) try (InputStream seed = StandInServer.class.getResourceAsStream("/standin/" + extraSeed)) {
			if (seed == null) throw new IllegalArgumentException("No seed 'standin/" + extraSeed + "' in the class path");
			openShift.seed(seed, frontDoor.getAddress().getPort());
		}
		ocp = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(), openShift, true);
		ocp.init(InetAddress.getLoopbackAddress(), ocpPort);
	}

	/** Each service's handler, under the path prefix its callers use. */
	private void registerHandlers() throws Exception {
		JSONObject zenSeed;
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin/zen-seed.json")) {
			zenSeed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		Map<String, String> accounts = new HashMap<>();
		zenSeed.getJSONObject("accounts").toMap().forEach((user, pwd) -> accounts.put(user, (String) pwd));
		PlatformLoginHandler login = new PlatformLoginHandler(accounts, () -> openShift.ldif());
		register("/idprovider/", login);
		register("/v1/preauth/", login);
		register("/usermgmt/", new ZenUserManagementHandler(login, zenSeed, () -> openShift.ldif()));
		UMSRegistrationHandler umsRegistration = new UMSRegistrationHandler(accounts);
		register("/oidc/endpoint/ums/registration", umsRegistration);
		NavigatorHandler navigator = new NavigatorHandler();
		openShift.navigator = navigator;
		register("/navigator", navigator);
		register("/icn/navigator", navigator);
		register("/", new MailClientHandler(() -> openShift.mailAccounts()));
		register("/oidc/endpoint/ums/token", new TokenServiceHandler(login, umsRegistration));
		register("/content-services-graphql", new ContentGraphQLHandler(login));
		register("/wsi", new ContentEngineHandler());
		GitServerHandler git = new GitServerHandler(() -> openShift.giteaAccessInfo());
		register("/api/v1/", git);
		BAIHandler bai = new BAIHandler();
		register("/bai-bpc", bai);
		register("/_cat", bai);
		register("/icp4ba-bai", bai);
		StudioHandler studio = new StudioHandler();
		register("/bas/dba/studio", studio);
		register("/bas/artmgt", studio);
		register("/ads", new DecisionsHandler(studio));
		register("/adp", new DocumentProcessingHandler(git));
		WorkflowHandler workflow = new WorkflowHandler(studio);
		for (String prefix : new String[] { "/bas/ops", "/bas/rest/bpm/wle/v1/group", "/bas/rest/bpm/wle/v1/exposed", "/bas/rest/bpm/wle/v1/process", "/bas/bpm/user-tasks",
				"/bas/CaseManager", "/bas/CaseBuilder", "/bas/automationservices", "/bawaut", "/ae-workspace", "/bas/rest/bpm/wle/pd/v1/automationService",
				"/bas/rest/bpm/wle/pd/v1/automationservices", "/bas/dba/studio/platform/connection-assets", "/bas/dba/studio/platform/common-assets" }) register(prefix, workflow);
	}

	void register(String pathPrefix, HttpHandler handler) {
		frontDoor.createContext(pathPrefix, handler);
	}

	/** Front door on the given port (0: any free one), OpenShift API on any free port. */
	public static StandInServer start(int frontDoorPort) throws Exception {
		return new StandInServer(frontDoorPort, 0, null);
	}

	public static StandInServer start(int frontDoorPort, int ocpPort) throws Exception {
		return new StandInServer(frontDoorPort, ocpPort, null);
	}

	/** With a second seed (a resource in standin/) loaded over ocp-seed.json; its resources replace those of the same name. */
	public static StandInServer start(int frontDoorPort, int ocpPort, String extraSeed) throws Exception {
		return new StandInServer(frontDoorPort, ocpPort, extraSeed);
	}

	/** The OpenShift API's base URL, e.g. https://localhost:6443 */
	public String ocpUrl() {
		return "https://localhost:" + ocp.getPort();
	}

	/** The front door's base URL, e.g. https://localhost:9443 */
	public String frontDoorUrl() {
		return "https://localhost:" + frontDoor.getAddress().getPort();
	}

	public void stop() {
		ocp.destroy();
		frontDoor.stop(0);
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin/standin.p12")) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public static void main(String[] args) throws Exception {
		int frontDoorPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_FRONTDOOR_PORT;
		int ocpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_OCP_PORT;
		StandInServer server = start(frontDoorPort, ocpPort, args.length > 2 ? args[2] : null);
		System.out.println("Stand-in front door: " + server.frontDoorUrl());
		System.out.println("Stand-in OpenShift API: " + server.ocpUrl() + " (any bearer token; platform namespace 'cp4ba', admin 'cpadmin'/'cpadminpwd')");
	}
}
