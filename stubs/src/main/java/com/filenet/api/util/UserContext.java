// Stand-in for the content engine client API (com.filenet.api): UserContext, the per-thread stack of authenticated subjects.
package com.filenet.api.util;

import com.filenet.api.core.Connection;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import javax.security.auth.Subject;
import standin.FileNetStore;

public class UserContext {
	private static final ThreadLocal<UserContext> CONTEXT = ThreadLocal.withInitial(UserContext::new);
	private final Deque<Subject> subjects = new ArrayDeque<Subject>();
	private Locale locale = Locale.getDefault();

	/** Checks the user against the stand-in store's users and returns a subject carrying the user name. */
	public static Subject createSubject(Connection conn, String user, String password, String stanza) {
		FileNetStore.authenticate(user, password);
		return FileNetStore.subject(user);
	}

	public static UserContext get() {
		return CONTEXT.get();
	}

	public void pushSubject(Subject subject) {
		subjects.push(subject);
	}

	public Subject popSubject() {
		return subjects.poll();
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/** Name of the user of the subject on top of the stack, null when none is pushed. */
	public String getUserName() {
		Subject s = subjects.peek();
		return s == null ? null : s.getPrincipals().iterator().next().getName().substring(3);
	}
}
