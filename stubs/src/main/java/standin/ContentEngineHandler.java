// Stand-in for the content engine's web service endpoint (/wsi) that the client API of another process talks to.
package standin;

import com.filenet.api.util.UserContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the content engine's web service endpoint (/wsi/FNCEWS40MTOM), not the real server. The client API
 * stand-in (com.filenet.api, filenet.vw.api over {@link FileNetStore}) of a process that serves no store itself sends
 * its calls to the connection URI when that names this machine: a call of a FileNetStore entry point, or of a method
 * of an engine object it holds. Here the call runs on this process's store, as the caller's user, and the answer is the
 * result or the exception. Engine objects cross as references (a handle into this handler's table; on the caller's
 * side a proxy of the same interfaces whose calls come back here), constants by name, everything else by value. So
 * the program's client API, the GraphQL endpoint and the navigator work on one store, seeded once.
 */
public class ContentEngineHandler implements HttpHandler {

	/** Objects handed out by reference, by handle; handle 0 stands for FileNetStore's entry points. */
	private final Map<Long, Object> objects = new HashMap<Long, Object>();
	private final Map<Object, Long> handles = new IdentityHashMap<Object, Long>();

	/** The caller's proxies of the objects handed out to it, by handle (one per object, so identity holds). */
	private static final Map<Long, Object> PROXIES = new HashMap<Long, Object>();
	private static SSLSocketFactory ssl;

	public ContentEngineHandler() {
		FileNetStore.serving = true;
	}

	/** A reference to an object handed out: its handle and, from the store's side, the interfaces it shows. */
	private static final class Ref implements Serializable {
		private static final long serialVersionUID = 1L;
		final long handle;
		final Class<?>[] interfaces;

		Ref(long handle, Class<?>[] interfaces) {
			this.handle = handle;
			this.interfaces = interfaces;
		}
	}

	/** A constant (AccessType.ALLOW, ExceptionCode.E_OBJECT_NOT_FOUND, ...) by its class and field name. */
	private static final class Const implements Serializable {
		private static final long serialVersionUID = 1L;
		final Class<?> type;
		final String field;

		Const(Class<?> type, String field) {
			this.type = type;
			this.field = field;
		}

		static Const of(Object o) {
			if (o instanceof Serializable) {
				return null;
			}
			for (Field f : o.getClass().getFields()) {
				try {
					if (Modifier.isStatic(f.getModifiers()) && f.get(null) == o) {
						return new Const(o.getClass(), f.getName());
					}
				} catch (IllegalAccessException e) {
					// not a constant of this field
				}
			}
			return null;
		}

		Object value() {
			try {
				return type.getField(field).get(null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// ---------------------------------------------------------------- the store's side

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Object[] answer;
		try {
			answer = invoke((Object[]) read(exchange.getRequestBody(), this::resolve));
		} catch (Exception e) {
			answer = new Object[] { null, e };
		}
		byte[] body;
		try {
			body = write(answer, this::export);
		} catch (IOException e) {
			body = write(new Object[] { null, new IllegalStateException("Answer cannot be sent - " + e) }, this::export);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs a call (user, handle, declaring type, method name, parameter types, arguments); gives { result, exception }. */
	private Object[] invoke(Object[] call) throws ReflectiveOperationException {
		Object target = objects.get((Long) call[1]);
		Object[] args = (Object[]) call[5];
		Method method = null;
		if (target == null && (Long) call[1] != 0) {
			throw new IllegalStateException("Object " + call[1] + " not known here (the stand-in was restarted)");
		} else if (target == null) {
			for (Method m : FileNetStore.class.getMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(call[3]) && m.getParameterCount() == args.length) {
					method = m;
				}
			}
		} else {
			method = ((Class<?>) call[2]).getMethod((String) call[3], (Class<?>[]) call[4]);
		}
		if (call[0] != null) {
			UserContext.get().pushSubject(FileNetStore.subject((String) call[0]));
		}
		try {
			return new Object[] { method.invoke(target, args), null };
		} catch (InvocationTargetException e) {
			return new Object[] { null, e.getCause() };
		} finally {
			if (call[0] != null) {
				UserContext.get().popSubject();
			}
		}
	}

	private Object export(Object o) {
		Const c = Const.of(o);
		if (c != null) {
			return c;
		}
		Class<?>[] interfaces = interfaces(o.getClass());
		if (Proxy.isProxyClass(o.getClass()) || !(o instanceof Serializable) && interfaces.length > 0) {
			Long handle = handles.get(o);
			if (handle == null) {
				handle = (long) objects.size() + 1;
				objects.put(handle, o);
				handles.put(o, handle);
			}
			return new Ref(handle, interfaces);
		}
		return o;
	}

	private Object resolve(Object o) {
		return o instanceof Ref ? objects.get(((Ref) o).handle) : o instanceof Const ? ((Const) o).value() : o;
	}

	private static Class<?>[] interfaces(Class<?> c) {
		Set<Class<?>> all = new LinkedHashSet<Class<?>>();
		for (; c != null; c = c.getSuperclass()) {
			all.addAll(List.of(c.getInterfaces()));
		}
		return all.toArray(new Class<?>[0]);
	}

	// ---------------------------------------------------------------- the caller's side

	/** Sends a call to the content engine stand-in at url; handle 0 with type FileNetStore calls an entry point. */
	static synchronized Object call(String url, long handle, Class<?> type, String method, Class<?>[] types, Object[] args) {
		Object[] answer;
		try {
			byte[] body = write(new Object[] { UserContext.get().getUserName(), handle, type, method, types, args }, ContentEngineHandler::toRef);
			HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
			c.setSSLSocketFactory(ssl());
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
			try (InputStream in = c.getInputStream()) {
				answer = (Object[]) read(in, ContentEngineHandler::toProxy);
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Content engine at '" + url + "' not reachable - " + e, e);
		}
		if (answer[1] instanceof RuntimeException) {
			throw (RuntimeException) answer[1];
		}
		if (answer[1] != null) {
			throw new IllegalStateException((Throwable) answer[1]);
		}
		return answer[0];
	}

	private static Object toRef(Object o) {
		if (Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Remote) {
			return new Ref(((Remote) Proxy.getInvocationHandler(o)).handle, null);
		}
		Const c = Const.of(o);
		return c != null ? c : o;
	}

	private static Object toProxy(Object o) {
		if (o instanceof Ref) {
			Ref r = (Ref) o;
			return PROXIES.computeIfAbsent(r.handle, h -> Proxy.newProxyInstance(ContentEngineHandler.class.getClassLoader(), r.interfaces, new Remote(h)));
		}
		return o instanceof Const ? ((Const) o).value() : o;
	}

	/** An engine object of the store's process: its calls go there. */
	private static final class Remote implements InvocationHandler {
		final long handle;

		Remote(long handle) {
			this.handle = handle;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) {
			if (m.getName().equals("equals") && m.getParameterCount() == 1) {
				return proxy == args[0];
			}
			if (m.getName().equals("hashCode") && m.getParameterCount() == 0) {
				return Long.hashCode(handle);
			}
			return call(FileNetStore.remote, handle, m.getDeclaringClass(), m.getName(), m.getParameterTypes(), args == null ? new Object[0] : args);
		}
	}

	/** Trusts the stand-in's own certificate (stubs/src/main/resources/standin/standin.p12). */
	private static SSLSocketFactory ssl() throws IOException {
		if (ssl == null) {
			try (InputStream in = ContentEngineHandler.class.getResourceAsStream("/standin/standin.p12")) {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(in, "standin".toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, tmf.getTrustManagers(), null);
				ssl = context.getSocketFactory();
			} catch (java.security.GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return ssl;
	}

	// ---------------------------------------------------------------- serialization with references

	private static byte[] write(Object o, Function<Object, Object> replace) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes) {
			{
				enableReplaceObject(true);
			}

			@Override
			protected Object replaceObject(Object obj) {
				return replace.apply(obj);
			}
		}) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	private static Object read(InputStream in, Function<Object, Object> resolve) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(in) {
			{
				enableResolveObject(true);
			}

			@Override
			protected Object resolveObject(Object obj) {
				return obj instanceof Boolean ? Boolean.valueOf((Boolean) obj) : resolve.apply(obj);
			}
		}) {
			return ois.readObject();
		}
	}
}
