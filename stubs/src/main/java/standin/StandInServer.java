package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the platform's servers, for local runs and tests (not the real platform).
 * One HTTPS front door on localhost serves the platform's web services, one handler class per service
 * (login/IAM, navigator, workflow, studio, ...), each keeping its state in memory. The certificate is a
 * self-signed one for localhost shipped in stubs/src/main/resources/standin.
 *
 * Start: java -cp target/deployment-automation.jar standin.StandInServer [frontDoorPort]
 */
public class StandInServer {

	public static final int DEFAULT_FRONTDOOR_PORT = 9443;

	private final HttpsServer frontDoor;

	private StandInServer(int frontDoorPort) throws Exception {
		frontDoor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), frontDoorPort), 0);
		frontDoor.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		registerHandlers();
		frontDoor.start();
	}

	/** Each service's handler, under the path prefix its callers use. */
	private void registerHandlers() {
		register("/oidc/endpoint/ums/token", new TokenServiceHandler());
		register("/content-services-graphql", new ContentGraphQLHandler());
		register("/api/v1/", new GitServerHandler());
	}

	void register(String pathPrefix, HttpHandler handler) {
		frontDoor.createContext(pathPrefix, handler);
	}

	public static StandInServer start(int frontDoorPort) throws Exception {
		return new StandInServer(frontDoorPort);
	}

	/** The front door's base URL, e.g. https://localhost:9443 */
	public String frontDoorUrl() {
		return "https://localhost:" + frontDoor.getAddress().getPort();
	}

	public void stop() {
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
		StandInServer server = start(frontDoorPort);
		System.out.println("Stand-in front door: " + server.frontDoorUrl());
	}
}
