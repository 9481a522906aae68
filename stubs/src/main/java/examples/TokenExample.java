package examples;

import com.ibm.dba.content.authn.UMSServiceAccount;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ums.UMSManagerUtil;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.StandInServer;

/**
 * Example for com.ibm.dba.content.authn: registers its client at the stand-in's UMS (as the platform admin), then fetches a
 * bearer token twice through UMSServiceAccount (password grant) from the stand-in token service; the second
 * one comes from the library's token cache. The user is the LDIF user usr1, or the one the library reads from
 * the environment (UMS_SERVICE_USER, UMS_SERVICE_PWD); a refused login ends the example with exit code 1.
 * Run: java -cp target/deployment-automation.jar examples.TokenExample [frontDoorUrl]
 * Without a URL the stand-in front door is started in-process.
 */
public class TokenExample {

	public static void main(String[] args) throws Exception {
		StandInServer server = args.length > 0 ? null : StandInServer.start(0);
		String frontDoor = args.length > 0 ? args[0] : server.frontDoorUrl();
		SSLContext trustStandIn = trustStandIn();
		// the library takes its trust setting through setSslcontext
		UMSServiceAccount account = new UMSServiceAccount() {
			{
				setSslcontext(trustStandIn);
			}
		};
		UMSManagerUtil.registerUMSClientId(SimpleLoggingImpl.getDebugInstanceOnly("*=WARNING"), true, frontDoor, "cpadmin", "cpadminpwd",
				"example-client", "Token example", "example-secret", "{}");
		account.setIdentityProviderUrl(frontDoor + "/oidc/endpoint/ums/token");
		account.setClientId("example-client");
		account.setClientSecret("example-secret");
		if (System.getenv("UMS_SERVICE_USER") == null)
			account.setUser("usr1");
		if (System.getenv("UMS_SERVICE_PWD") == null)
			account.setPassword("usr1pwd");
		boolean refused = false;
		try {
			String first = account.getBearerToken();
			String second = account.getBearerToken();
			System.out.println("First token:  " + first);
			System.out.println("Second token: " + second + (first.equals(second) ? " (served from the cache)" : " (fetched again)"));
		} catch (RuntimeException e) {
			System.out.println("Refused: " + e.getMessage() + (e.getCause() != null ? "\n  " + e.getCause().getMessage() : ""));
			refused = true;
		} finally {
			if (server != null)
				server.stop();
		}
		if (refused)
			System.exit(1);
	}

	/** An SSL context that trusts the stand-in's self-signed certificate. */
	static SSLContext trustStandIn() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = TokenExample.class.getResourceAsStream("/standin/standin.p12")) {
			ks.load(in, "standin".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}
}
