package examples;

import com.ibm.dba.content.authn.UMSServiceAccount;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.StandInServer;

/**
 * Example for 001_authn: fetches a bearer token twice through UMSServiceAccount (password grant) from the
 * stand-in token service; the second one comes from the library's token cache.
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
		account.setIdentityProviderUrl(frontDoor + "/oidc/endpoint/ums/token");
		account.setClientId("example-client");
		account.setClientSecret("example-secret");
		account.setUser("serviceuser");
		account.setPassword("servicepassword");
		String first = account.getBearerToken();
		String second = account.getBearerToken();
		System.out.println("First token:  " + first);
		System.out.println("Second token: " + second + (first.equals(second) ? " (served from the cache)" : " (fetched again)"));
		if (server != null)
			server.stop();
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
