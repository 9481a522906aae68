package com.ibm.dba.content.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ums.UMSManagerUtil;

import standin.StandInServer;
import standin.TokenServiceHandler;

class ServiceAccountAuthTest {

	private static StandInServer server;
	private static String tokenUrl;
	private static SSLContext trust;

	@BeforeAll
	static void start() throws Exception {
		server = StandInServer.start(0);
		tokenUrl = server.frontDoorUrl() + "/oidc/endpoint/ums/token";
		// the token service knows the clients registered at the UMS and the platform's users
		UMSManagerUtil.registerUMSClientId(SimpleLoggingImpl.getDebugInstanceOnly("*=WARNING"), true, server.frontDoorUrl(), "cpadmin", "cpadminpwd", "client", "Client", "secret", "{}");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = ServiceAccountAuthTest.class.getResourceAsStream("/standin/standin.p12")) {
			ks.load(in, "standin".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		trust = SSLContext.getInstance("TLS");
		trust.init(null, tmf.getTrustManagers(), null);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	private UMSServiceAccount umsAccount(String password) {
		UMSServiceAccount account = new UMSServiceAccount();
		account.setSslcontext(trust);
		account.setIdentityProviderUrl(tokenUrl);
		account.setClientId("client");
		account.setClientSecret("secret");
		account.setUser("usr1");
		account.setPassword(password);
		return account;
	}

	private ClientCredAuth clientCredAuth(String secret) {
		ClientCredAuth auth = new ClientCredAuth(tokenUrl, "client", secret);
		auth.setSslcontext(trust);
		return auth;
	}

	@Test
	void passwordAndClientCredentialsTokensAreFetchedOnceAndReused() {
		UMSServiceAccount account = umsAccount("usr1pwd");
		String token = account.getBearerToken();
		assertEquals(token, account.getBearerToken());

		ClientCredAuth auth = clientCredAuth("secret");
		String ccToken = auth.getClientCredentialsBearerToken();
		assertEquals(ccToken, auth.getClientCredentialsBearerToken());
		// the stand-in issues a new token per request, so equal tokens above came from the cache
		assertNotEquals(token, ccToken);
	}

	@Test
	void tokenIsFetchedAgainOnceItsLifetimeLessTheBufferHasPassed() throws Exception {
		// reuse window: (expires_in - buffer) = 1 s
		System.setProperty(ServiceAccountAuth.ACCESS_TOKEN_EPIRY_BUFFER, String.valueOf(TokenServiceHandler.EXPIRES_IN_SECONDS - 1));
		try {
			UMSServiceAccount account = umsAccount("usr1pwd");
			String token = account.getBearerToken();
			assertEquals(token, account.getBearerToken());
			Thread.sleep(1100);
			String renewed = account.getBearerToken();
			assertNotEquals(token, renewed);
			assertEquals(renewed, account.getBearerToken());
		} finally {
			System.clearProperty(ServiceAccountAuth.ACCESS_TOKEN_EPIRY_BUFFER);
		}
	}

	@Test
	void aFailedRenewalLeavesTheExpiredTokenUnused() throws Exception {
		// reuse window: (expires_in - buffer) = 1 s
		System.setProperty(ServiceAccountAuth.ACCESS_TOKEN_EPIRY_BUFFER, String.valueOf(TokenServiceHandler.EXPIRES_IN_SECONDS - 1));
		try {
			ClientCredAuth auth = clientCredAuth("secret");
			auth.getClientCredentialsBearerToken();
			Thread.sleep(1100);
			auth.setIdentityProviderClientSecret("wrong");
			assertThrows(RuntimeException.class, auth::getClientCredentialsBearerToken);
			// the expired token is not handed out once the renewal has failed
			assertThrows(RuntimeException.class, auth::getClientCredentialsBearerToken);
		} finally {
			System.clearProperty(ServiceAccountAuth.ACCESS_TOKEN_EPIRY_BUFFER);
		}
	}

	@Test
	void refusedRequestFailsWithTheServersAnswerAndCachesNothing() {
		ClientCredAuth auth = clientCredAuth("wrong");
		RuntimeException e = assertThrows(RuntimeException.class, auth::getClientCredentialsBearerToken);
		assertTrue(e.getCause().getMessage().contains("Code: 401"), e.getCause().getMessage());
		assertTrue(e.getCause().getMessage().contains("invalid_client"));
		auth.setIdentityProviderClientSecret("secret");
		assertTrue(auth.getClientCredentialsBearerToken().length() > 0);

		e = assertThrows(RuntimeException.class, umsAccount("wrong")::getBearerToken);
		assertTrue(e.getCause().getMessage().contains("Code: 401"), e.getCause().getMessage());
		assertTrue(e.getCause().getMessage().contains("invalid_grant"));
	}
}
