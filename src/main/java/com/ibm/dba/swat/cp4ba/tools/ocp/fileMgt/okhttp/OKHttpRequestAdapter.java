/*
 * Turns a websocket to a pod's exec endpoint into an ExecuteProcess. The constructor builds one
 * OkHttpClient that every exec call shares. Each exec builds the URL and the bearer-token request,
 * then wires two pieces to the process. One is a stdin stream that frames written bytes onto the
 * socket. The other is a listener that routes incoming frames to the process. A status frame, a
 * close or a failure ends the process, and only the first of these sets the exit code.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.okhttp;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.AbstractOCPConnection;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.ExecuteProcess;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs commands in containers through the pod exec endpoint of the OpenShift API (websocket, channel
 * protocol v5 or v4: first byte of each message is the channel, 0 stdin, 1 stdout, 2 stderr, 3 status,
 * 255 close). With disableSSLCheck the API's certificate and host name are not checked, as with
 * 'oc login --insecure-skip-tls-verify'.
 */
public class OKHttpRequestAdapter extends AbstractOCPConnection {

	public static final String CLASSNAME = OKHttpRequestAdapter.class.getName();

	private final OkHttpClient client;

	public OKHttpRequestAdapter(ILog log, boolean disableSSLCheck, Duration readTimeout, Duration pingInterval, String ocpBaseUrl, String ocpBearerToken) {
		super(log, readTimeout, pingInterval, ocpBaseUrl, ocpBearerToken);
		// The read timeout and ping interval apply to every request made by this client, including
		// the long-lived exec websocket.
		OkHttpClient.Builder builder = new OkHttpClient.Builder().readTimeout(readTimeout).pingInterval(pingInterval);
		if (disableSSLCheck) {
			try {
				X509TrustManager trustAll = new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {}
					public void checkServerTrusted(X509Certificate[] chain, String authType) {}
					public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
				};
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, new TrustManager[] {trustAll}, new SecureRandom());
				// Both the socket factory and the hostname verifier are replaced, since the trust
				// manager alone would still leave host-name matching in place.
				builder.sslSocketFactory(ssl.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
			} catch (Exception e) {
				throw new IllegalStateException("Could not set up HTTP client for '" + ocpBaseUrl + "'", e);
			}
		}
		client = builder.build();
	}

	@Override
	public ExecuteProcess exec(String namespace, String pod, String container, String[] command, boolean stdin, boolean tty) throws IOException {
		// HttpUrl.get throws IllegalArgumentException for a base URL that is not http or https;
		// the path becomes api/v1/namespaces/{namespace}/pods/{pod}/exec, with each segment
		// percent-encoded.
		HttpUrl.Builder url = HttpUrl.get(ocpBaseUrl).newBuilder().addPathSegments("api/v1/namespaces").addPathSegment(namespace)
				.addPathSegment("pods").addPathSegment(pod).addPathSegment("exec")
				.addQueryParameter("container", container).addQueryParameter("stdin", String.valueOf(stdin))
				.addQueryParameter("stdout", "true").addQueryParameter("stderr", "true").addQueryParameter("tty", String.valueOf(tty));
		// Each argument is a separate repeated query parameter, so {"ls","-l"} gives
		// command=ls&command=-l, and arguments with spaces need no quoting.
		for (String c : command) url.addQueryParameter("command", c);
		Request request = new Request.Builder().url(url.build()).header("Authorization", "Bearer " + ocpBearerToken)
				.header("Sec-WebSocket-Protocol", "v5.channel.k8s.io,v4.channel.k8s.io").build();
		if (log.isFineLoggable(CLASSNAME)) log.log(LogLevel.FINE, CLASSNAME, "exec", "Exec in pod '" + pod + "' (" + namespace + ") container '" + container + "': " + String.join(" ", command));

		// One-element arrays let the anonymous stream and listener reach objects assigned later;
		// the process is created before newWebSocket because messages may arrive as soon as the
		// socket opens.
		final WebSocket[] socket = new WebSocket[1];
		final ExecuteProcess[] process = new ExecuteProcess[1];
		OutputStream stdinStream = new OutputStream() {
			public void write(int b) {write(new byte[] {(byte) b}, 0, 1);}
			public void write(byte[] b, int off, int len) {
				// Byte 0 of the new array stays zero, which is the stdin channel; writing 3 bytes
				// sends a 4-byte message of 0 followed by the payload.
				byte[] frame = new byte[len + 1];
				System.arraycopy(b, off, frame, 1, len);
				socket[0].send(ByteString.of(frame));
			}
			// Sends channel 255 with stream 0, which ends stdin for the command without closing
			// the socket.
			public void close() {socket[0].send(ByteString.of((byte) 255, (byte) 0));}
		};
		// destroy closes the socket with the normal-closure code 1000.
		process[0] = new ExecuteProcess(stdinStream, () -> socket[0].close(1000, null));
		socket[0] = client.newWebSocket(request, new WebSocketListener() {
			@Override
			public void onMessage(WebSocket webSocket, ByteString bytes) {
				byte[] data = bytes.toByteArray();
				// An empty message has no channel byte to route on.
				if (data.length == 0) return;
				try {
					// Channel 3 carries a JSON status; any other channel goes to received, which
					// keeps only 1 and 2, so 255 (read as -1 from the signed byte) is dropped.
					if (data[0] == 3) process[0].finished(exitCode(new String(data, 1, data.length - 1, "UTF-8")));
					else process[0].received(data[0], data, 1, data.length - 1);
				} catch (IOException e) {
					process[0].finished(-1);
				}
			}

			@Override
			public void onClosed(WebSocket webSocket, int code, String reason) {
				// finished ignores calls after the first, so a close after a status frame keeps
				// that exit code; a close with no status reports 0.
				process[0].finished(0);
			}

			@Override
			public void onFailure(WebSocket webSocket, Throwable t, Response response) {
				try {
					byte[] msg = ("Exec failed: " + t + (response != null ? " - " + response.code() + " " + response.message() : "")).getBytes("UTF-8");
					// The failure text is pushed into stderr before finishing, so readers of
					// getErrorStream see why the exec ended.
					process[0].received(2, msg, 0, msg.length);
				} catch (IOException e) {
					// process already finished
				}
				process[0].finished(-1);
			}
		});
		return process[0];
	}

	/** Status on channel 3: 'Success', or 'Failure' with the exit code among the causes. */
	private static int exitCode(String status) {
		JSONObject json = new JSONObject(status);
		if ("Success".equals(json.optString("status"))) return 0;
		// For example,
		// {"status":"Failure","details":{"causes":[{"reason":"ExitCode","message":"2"}]}} returns
		// 2.
		JSONArray causes = json.has("details") ? json.getJSONObject("details").optJSONArray("causes") : null;
		for (int i = 0; causes != null && i < causes.length(); i++)
			if ("ExitCode".equals(causes.getJSONObject(i).optString("reason"))) return Integer.parseInt(causes.getJSONObject(i).getString("message"));
		// A failure without an ExitCode cause is reported as 1.
		return 1;
	}
}
