// Stand-in for the content engine and process engine servers behind their client API (com.filenet.api, filenet.vw.api): the in-memory store.
package standin;

import com.filenet.api.admin.AddOn;
import com.filenet.api.admin.AddOnInstallationRecord;
import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.CmAdvancedStorageArea;
import com.filenet.api.admin.CmTextIndexingPreprocessorAction;
import com.filenet.api.admin.CmTextSearchAffinityGroup;
import com.filenet.api.admin.DatabaseStorageArea;
import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.admin.IsolatedRegion;
import com.filenet.api.admin.PEConnectionPoint;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateObject;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.admin.SubscribableClassDefinition;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AuditLevel;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.InstallationStatus;
import com.filenet.api.constants.PrincipalSearchAttribute;
import com.filenet.api.constants.PrincipalSearchType;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.constants.SweepMode;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.EngineObject;
import com.filenet.api.core.EntireNetwork;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.Group;
import com.filenet.api.security.Realm;
import com.filenet.api.security.User;
import com.filenet.api.sweep.CmBulkMoveContentJob;
import com.filenet.api.sweep.CmSweepJob;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import filenet.vw.api.VWSystemAdministration;
import filenet.vw.api.VWSystemConfiguration;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the content engine and process engine servers behind their client API (com.filenet.api, filenet.vw.api):
 * one domain kept in memory with its object stores and their objects (classes, property templates, folders, documents,
 * storage, security, events, sweeps, ...), one realm with users and groups, and PE connection points. Every engine
 * object is a dynamic proxy of its interface over an {@link Obj}, a property map; get_X/set_X read and write property X.
 * Tests and stand-in handlers reach the store through the static methods here; {@link #reset()} empties it. In a process
 * that serves no store, the client API's calls go to the store of the stand-in server its connection names (see
 * {@link #connection(String)} and {@link ContentEngineHandler}), so there is one store, as with a real engine.
 */
public final class FileNetStore {
	private static final Object NONE = new Object();
	/** The add-ons whose installation adds objects the jobs use, and the text extraction preprocessor action it adds. */
	private static final Id TEXT_EXTRACT_ADDON = new Id("{CE560ADD-0000-0000-0000-000000000022}");
	private static final Id GENAI_ADDON = new Id("{CE570ADD-0000-0000-0000-000000000023}");
	private static final Id TEXT_EXTRACT_ACTION = new Id("{B83DD197-BC50-C401-87B5-8C63B9A00000}");
	private static Obj domain;
	private static Obj network;
	private static Obj realm;
	private static final Map<String, String> PASSWORDS = new LinkedHashMap<String, String>();
	/** Where the client API of this process sends its calls: the content engine stand-in of another process (null: the store here). */
	static String remote;
	/** Set in a process that serves this store to others (ContentEngineHandler): its own client API then works on it directly. */
	static boolean serving;

	private FileNetStore() {
	}

	// ---------------------------------------------------------------- store access for tests and handlers

	/**
	 * Empties the store: a new domain named "Domain" with one realm and no users, object stores or connection points, and
	 * what a new domain holds: the add-ons object stores can install and one text search affinity group.
	 * When the system property standin.filenet.seed names a properties file, its entries are then added: users
	 * (name:password,...), groups (name,...), objectStores (name,...) and connectionPoints (name:region:objectStore,...).
	 */
	public static synchronized void reset() {
		domain = new Obj(Domain.class, null, "Domain");
		domain.props.put("Name", "Domain");
		network = new Obj(EntireNetwork.class, null, "EntireNetwork");
		realm = new Obj(Realm.class, domain, "Realm");
		realm.props.put("Name", "o=sample");
		PASSWORDS.clear();
		for (String addOn : new String[] { "5.2.1 Thumbnail Extensions", "5.2.1 Teamspace Extensions" }) {
			addAddOn(addOn, new Id(java.util.UUID.nameUUIDFromBytes(addOn.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString()));
		}
		addAddOn("5.6.0 Persistent Text Extract Extensions", TEXT_EXTRACT_ADDON);
		addAddOn("5.7.0 GenAI Extensions", GENAI_ADDON);
		Obj affinityGroup = new Obj(CmTextSearchAffinityGroup.class, domain, "CmTextSearchAffinityGroup");
		affinityGroup.props.put("DisplayName", "Default Affinity Group");
		affinityGroup.save();
		String seedFile = System.getProperty("standin.filenet.seed");
		if (seedFile != null) {
			java.util.Properties seed = new java.util.Properties();
			try (java.io.Reader r = java.nio.file.Files.newBufferedReader(java.nio.file.Paths.get(seedFile))) {
				seed.load(r);
			} catch (java.io.IOException e) {
				throw new IllegalStateException("Cannot read " + seedFile, e);
			}
			for (String u : seed.getProperty("users", "").split(",")) {
				if (!u.isBlank()) {
					addUser(u.trim().split(":", 2)[0], u.trim().split(":", 2)[1]);
				}
			}
			for (String g : seed.getProperty("groups", "").split(",")) {
				if (!g.isBlank()) {
					addGroup(g.trim());
				}
			}
			for (String os : seed.getProperty("objectStores", "").split(",")) {
				if (!os.isBlank()) {
					objectStore(os.trim());
				}
			}
			for (String cp : seed.getProperty("connectionPoints", "").split(",")) {
				if (!cp.isBlank()) {
					String[] f = cp.trim().split(":");
					addConnectionPoint(f[0], f[1], objectStore(f[2]));
				}
			}
		}
	}

	public static synchronized Domain domain() {
		if (remote != null) {
			return (Domain) forward("domain");
		}
		if (domain == null) {
			reset();
		}
		return (Domain) domain.proxy;
	}

	/** Adds a user to the realm; from then on only listed users with their password may log on. */
	public static synchronized User addUser(String shortName, String password) {
		domain();
		PASSWORDS.put(shortName.toLowerCase(Locale.ENGLISH), password);
		Obj user = principal(User.class, shortName);
		return (User) user.proxy;
	}

	public static synchronized Group addGroup(String name) {
		domain();
		return (Group) principal(Group.class, name).proxy;
	}

	private static Obj principal(Class<?> type, String name) {
		Obj o = new Obj(type, realm, type.getSimpleName());
		o.props.put("ShortName", name);
		o.props.put("Name", name);
		o.props.put("DisplayName", name);
		o.props.put("DistinguishedName", "cn=" + name + ",o=sample");
		o.saved = true;
		realm.children.add(o.proxy);
		return o;
	}

	/** Returns the object store with this name, creating it (with root folder and base classes) when absent. */
	public static synchronized ObjectStore objectStore(String name) {
		for (Object os : children(domain(), ObjectStore.class)) {
			if (matches(handler(os), name)) {
				return (ObjectStore) os;
			}
		}
		Obj os = new Obj(ObjectStore.class, domain, "ObjectStore");
		os.props.put("SymbolicName", name);
		os.props.put("DisplayName", name);
		os.save();
		return (ObjectStore) os.proxy;
	}

	/**
	 * Adds a PE connection point with its isolated region (named regionName, on the object store) and the region's
	 * configuration as a new region holds it: the queues Inbox and Tracker and the application space DefaultApplication.
	 */
	public static synchronized PEConnectionPoint addConnectionPoint(String name, String regionName, ObjectStore os) {
		Obj region = new Obj(IsolatedRegion.class, handler(domain()), "IsolatedRegion");
		region.props.put("DisplayName", regionName);
		region.props.put("ObjectStore", os);
		region.save();
		Obj cp = new Obj(PEConnectionPoint.class, handler(domain()), "PEConnectionPoint");
		cp.props.put("Name", name);
		cp.props.put("IsolatedRegion", region.proxy);
		VWSystemConfiguration config = new VWSystemConfiguration();
		for (String queue : new String[] { "Inbox", "Tracker" }) {
			config.createQueueDefinition(queue);
		}
		config.createApplicationSpaceDefinition("DefaultApplication");
		cp.props.put("SystemConfiguration", config);
		cp.props.put("SystemAdministration", new VWSystemAdministration());
		cp.save();
		return (PEConnectionPoint) cp.proxy;
	}

	/** The queues and application spaces of the connection point's region, as committed (tests seed queues here). */
	public static synchronized VWSystemConfiguration systemConfiguration(String connectionPointName) {
		if (remote != null) {
			return (VWSystemConfiguration) forward("systemConfiguration", connectionPointName);
		}
		return (VWSystemConfiguration) handler(connectionPoint(connectionPointName)).props.get("SystemConfiguration");
	}

	/** The web application settings and security groups of the connection point's region, as committed. */
	public static synchronized VWSystemAdministration systemAdministration(String connectionPointName) {
		if (remote != null) {
			return (VWSystemAdministration) forward("systemAdministration", connectionPointName);
		}
		return (VWSystemAdministration) handler(connectionPoint(connectionPointName)).props.get("SystemAdministration");
	}

	/** Commits the region's configuration or administration: own, made from the committed copy, takes the place of the old one. */
	public static synchronized void commit(String connectionPointName, Object own) {
		if (remote != null) {
			forward("commit", connectionPointName, own);
			return;
		}
		handler(connectionPoint(connectionPointName)).props.put(own instanceof VWSystemConfiguration ? "SystemConfiguration" : "SystemAdministration", own);
	}

	public static synchronized PEConnectionPoint connectionPoint(String name) {
		if (remote != null) {
			return (PEConnectionPoint) forward("connectionPoint", name);
		}
		for (Object cp : children(domain(), PEConnectionPoint.class)) {
			if (matches(handler(cp), name)) {
				return (PEConnectionPoint) cp;
			}
		}
		return null;
	}

	/** Adds an add-on to the domain, installable into object stores. */
	public static synchronized AddOn addAddOn(String displayName, Id id) {
		Obj a = new Obj(AddOn.class, handler(domain()), "AddOn");
		a.props.put("DisplayName", displayName);
		a.save();
		a.props.put("Id", id);
		return (AddOn) a.proxy;
	}

	/** Saved objects of the given type in an object store (or the domain). */
	public static synchronized <T> List<T> objects(Object owner, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Object o : children(owner, type)) {
			l.add(type.cast(o));
		}
		return l;
	}

	/** The subject of a logged-on user as the client API keeps it on its UserContext (getUserName reads the name back). */
	public static javax.security.auth.Subject subject(String user) {
		javax.security.auth.Subject subject = new javax.security.auth.Subject();
		subject.getPrincipals().add(new javax.security.auth.x500.X500Principal("CN=" + user));
		return subject;
	}

	/** Checks a logon: any user and password while no user was added, else a listed user with the right password. */
	public static synchronized void authenticate(String user, String password) {
		if (remote != null) {
			forward("authenticate", user, password);
			return;
		}
		domain();
		// A content engine checks each logon against its directory. This check passes any name and
		// password until the first addUser, and afterwards compares names without regard to case
		// and passwords exactly.
		if (!PASSWORDS.isEmpty() && (user == null || !String.valueOf(password).equals(PASSWORDS.get(user.toLowerCase(Locale.ENGLISH))))) {
			throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED, "User '" + user + "' could not be authenticated");
		}
	}

	// ---------------------------------------------------------------- factory entry points

	/**
	 * A connection to the content engine at uri. In a process that serves no store, a uri on this machine (the stand-in's
	 * front door, as the platform's CPE route gives it) sends the client API's calls from then on to that stand-in's store.
	 */
	public static synchronized Connection connection(String uri) {
		// The client API's connection only holds its URI. Here a local http(s) URI also sends
		// every later store call of the process to that server's store, and a later connection to
		// a non-local server does not undo this.
		if (!serving && uri.matches("https?://(localhost|127\\.[\\d.]+)(:\\d+)?/.*")) {
			remote = uri;
		}
		Obj c = new Obj(Connection.class, null, "Connection");
		c.props.put("URI", uri);
		return (Connection) c.proxy;
	}

	public static synchronized EntireNetwork entireNetwork() {
		if (remote != null) {
			return (EntireNetwork) forward("entireNetwork");
		}
		domain();
		return (EntireNetwork) network.proxy;
	}

	public static synchronized ObjectStore createObjectStore(Domain d, String[] adminNames, String[] userNames) {
		if (remote != null) {
			return (ObjectStore) forward("createObjectStore", d, adminNames, userNames);
		}
		Obj os = new Obj(ObjectStore.class, handler(d), "ObjectStore");
		os.props.put("AdministratorNames", adminNames == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(adminNames)));
		os.props.put("UserNames", userNames == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(userNames)));
		int full = 0;
		for (int bit = 0; bit < 31; bit++) {
			try {
				full |= AccessRight.getInstanceFromInt(1 << bit).getValue();
			} catch (EngineRuntimeException e) {
				// no right on this bit
			}
		}
		permit(os, adminNames, full);
		permit(os, userNames, AccessRight.READ.getValue() | AccessRight.READ_ACL.getValue() | AccessRight.CONNECT.getValue() | AccessRight.STORE_OBJECTS.getValue()
				| AccessRight.MODIFY_OBJECTS.getValue() | AccessRight.REMOVE_OBJECTS.getValue());
		return (ObjectStore) os.proxy;
	}

	@SuppressWarnings("unchecked")
	private static void permit(Obj os, String[] names, int mask) {
		for (String name : names == null ? new String[0] : names) {
			AccessPermission ap = create(null, AccessPermission.class, null);
			ap.set_GranteeName(name);
			ap.set_AccessMask(mask);
			((List<Object>) os.value("Permissions", com.filenet.api.collection.AccessPermissionList.class)).add(ap);
		}
	}

	/** A new unsaved object of the type in the object store; classId names its class (symbolic name or class id). */
	public static synchronized <T> T create(Object os, Class<T> type, String classId) {
		if (remote != null) {
			return type.cast(forward("create", os, type, classId));
		}
		Obj owner = os == null ? null : handler(os);
		String className = type.getSimpleName();
		if (classId != null && owner != null) {
			Obj cd = find(owner, ClassDefinition.class, classId);
			if (cd == null) {
				throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, "Class '" + classId + "' not found");
			}
			className = String.valueOf(cd.props.get("SymbolicName"));
		}
		Obj o = new Obj(type, owner, className);
		return type.cast(o.proxy);
	}

	/** The saved object of the type whose id, path or name is the key; throws E_OBJECT_NOT_FOUND when absent. */
	public static synchronized <T> T fetch(Object owner, Class<T> type, Object key) {
		if (remote != null) {
			return type.cast(forward("fetch", owner, type, key));
		}
		Obj o = find(handler(owner), type, key);
		if (o == null) {
			throw notFound(type, key);
		}
		return type.cast(o.proxy);
	}

	/** Like fetch, but an absent object gives a reference that fails on refresh or when used as parent. */
	public static synchronized <T> T get(Object owner, Class<T> type, Object key) {
		if (remote != null) {
			return type.cast(forward("get", owner, type, key));
		}
		Obj o = find(handler(owner), type, key);
		if (o == null) {
			o = new Obj(type, handler(owner), type.getSimpleName());
			o.missing = key;
			if (key instanceof Id) {
				o.props.put("Id", key);
			}
		}
		return type.cast(o.proxy);
	}

	public static <T> T list(Class<T> listType) {
		if (remote != null) {
			return listType.cast(forward("list", listType));
		}
		return listType.cast(Proxy.newProxyInstance(FileNetStore.class.getClassLoader(), new Class<?>[] { listType }, new Delegate(new ArrayList<Object>())));
	}

	public static <T> T set(Class<T> setType, List<?> items) {
		return setType.cast(Proxy.newProxyInstance(FileNetStore.class.getClassLoader(), new Class<?>[] { setType }, new Delegate(new ArrayList<Object>(items))));
	}

	/** Runs the entry point on the store of the content engine stand-in this process's client API talks to. */
	private static Object forward(String entryPoint, Object... args) {
		return ContentEngineHandler.call(remote, 0, FileNetStore.class, entryPoint, null, args);
	}

	// ---------------------------------------------------------------- lookups

	static Obj handler(Object proxy) {
		return (Obj) Proxy.getInvocationHandler(proxy);
	}

	private static EngineRuntimeException notFound(Class<?> type, Object key) {
		return new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "Requested item not found: " + type.getSimpleName() + " '" + key + "'");
	}

	private static List<Object> children(Object owner, Class<?> type) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : handler(owner).children) {
			if (type.isInstance(o)) {
				l.add(o);
			}
		}
		return l;
	}

	private static Obj find(Obj owner, Class<?> type, Object key) {
		if (owner == null || key == null) {
			return null;
		}
		String k = key.toString();
		for (Object o : owner.children) {
			if (!type.isInstance(o)) {
				continue;
			}
			Obj h = handler(o);
			if (Id.isId(k) ? new Id(k).equals(h.props.get("Id")) : k.startsWith("/") ? k.equals(h.path()) : matches(h, k)) {
				return h;
			}
		}
		return null;
	}

	private static boolean matches(Obj h, String name) {
		for (String p : new String[] { "SymbolicName", "Name", "DisplayName", "FolderName", "DocumentTitle" }) {
			Object v = h.props.get(p);
			if (v != null && name.equalsIgnoreCase(v.toString())) {
				return true;
			}
		}
		return false;
	}

	private static String user() {
		String u = UserContext.get().getUserName();
		return u != null ? u : "anonymous";
	}

	/** Names of the classes an object belongs to: its class, the superclasses by class definition, and its interfaces. */
	private static List<String> classNames(Obj h) {
		List<String> names = new ArrayList<String>();
		String cn = String.valueOf(h.props.get("ClassName"));
		Obj cd = h.owner == null ? null : find(h.owner, ClassDefinition.class, cn);
		while (cd != null) {
			names.add(String.valueOf(cd.props.get("SymbolicName")));
			names.add(String.valueOf(cd.props.get("DisplayName")));
			Object sup = cd.props.get("SuperclassDefinition");
			cd = sup == null ? null : handler(sup);
		}
		names.add(cn);
		addInterfaces(h.type, names);
		return names;
	}

	private static void addInterfaces(Class<?> c, List<String> names) {
		names.add(c.getSimpleName());
		for (Class<?> i : c.getInterfaces()) {
			addInterfaces(i, names);
		}
	}

	// ---------------------------------------------------------------- seeding of a new object store

	@SuppressWarnings("unchecked")
	private static void seed(Obj os) {
		// A new object store here holds only a root folder, the base classes made below (Document
		// with just StorageArea and StoragePolicy as property definitions), a database area and an
		// advanced storage area. An engine's new object store also defines many system classes and
		// properties, which queries and fetches here will not find.
		Obj root = new Obj(Folder.class, os, "Folder");
		root.props.put("FolderName", "");
		root.save();
		Obj document = baseClass(os, DocumentClassDefinition.class, "Document", null);
		for (String name : new String[] { "StorageArea", "StoragePolicy" }) {
			Obj pd = new Obj(PropertyDefinitionObject.class, null, "PropertyDefinitionObject");
			pd.props.put("SymbolicName", name);
			pd.props.put("DisplayName", name);
			pd.props.put("DataType", TypeID.OBJECT);
			pd.props.put("IsSystemOwned", Boolean.TRUE);
			((List<Object>) document.value("PropertyDefinitions", com.filenet.api.collection.PropertyDefinitionList.class)).add(pd.proxy);
		}
		baseClass(os, DocumentClassDefinition.class, "StoredSearch", document);
		baseClass(os, DocumentClassDefinition.class, "EntryTemplate", document);
		baseClass(os, SubscribableClassDefinition.class, "Folder", null);
		baseClass(os, SubscribableClassDefinition.class, "CustomObject", null);
		baseClass(os, SubscribableClassDefinition.class, "Annotation", null);
		Obj database = new Obj(DatabaseStorageArea.class, os, "DatabaseStorageArea");
		database.props.put("DisplayName", "Database Storage Area");
		database.save();
		Obj advanced = new Obj(CmAdvancedStorageArea.class, os, "CmAdvancedStorageArea");
		advanced.props.put("DisplayName", os.props.get("SymbolicName") + "_asa");
		advanced.save();
	}

	private static Obj baseClass(Obj os, Class<?> type, String name, Obj superclass) {
		Obj cd = new Obj(type, os, type.getSimpleName());
		cd.props.put("SymbolicName", name);
		cd.props.put("DisplayName", name);
		cd.props.put("SuperclassDefinition", superclass == null ? null : superclass.proxy);
		cd.save();
		return cd;
	}

	// ---------------------------------------------------------------- queries

	private static final Pattern SELECT = Pattern.compile(
			"\\s*SELECT\\s+(.*?)\\s+FROM\\s+(\\[[^\\]]+\\]|\\w+)(?:\\s+(?!WITH\\b|WHERE\\b|OPTIONS\\b)(\\w+))?(?:\\s+WITH\\s+(INCLUDESUBCLASSES|EXCLUDESUBCLASSES))?(?:\\s+WHERE\\s+(.*?))?(?:\\s+OPTIONS\\s*\\(.*\\))?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Runs a query of the form SELECT cols FROM class [alias] [WITH INCLUDESUBCLASSES|EXCLUDESUBCLASSES] [WHERE cond]
	 * [OPTIONS(...)] over the saved objects of the object store; cond may use = <> < > <= >= LIKE, IS [NOT] NULL, AND,
	 * OR, NOT, parentheses, IsClass(alias, class), This INFOLDER 'path' and This INSUBFOLDER 'path'. Gives the objects,
	 * or rows of the selected properties (objects of a query with a column list hold only those properties).
	 */
	public static synchronized List<Object> query(ObjectStore os, String sql) {
		return query(os, sql, false);
	}

	@SuppressWarnings("unchecked")
	public static synchronized List<Object> query(ObjectStore os, String sql, boolean rows) {
		if (remote != null) {
			return (List<Object>) forward("query", os, sql, rows);
		}
		// Only the form in SELECT is understood. Content Engine SQL's joins, ORDER BY, TOP and
		// subqueries are refused or read as part of another clause, the OPTIONS clause is accepted
		// and ignored, and results come in the order the objects were saved.
		Matcher m = SELECT.matcher(sql);
		if (!m.matches()) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, "Query not understood: " + sql);
		}
		String cls = unbracket(m.group(2));
		boolean subclasses = !"EXCLUDESUBCLASSES".equalsIgnoreCase(m.group(4));
		Obj store = handler(os);
		if (find(store, ClassDefinition.class, cls) == null && classOf(cls) == null) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, "Class '" + cls + "' not found");
		}
		List<Object> result = new ArrayList<Object>();
		for (Object o : new ArrayList<Object>(store.children)) {
			Obj h = handler(o);
			List<String> names = classNames(h);
			boolean isA = subclasses ? containsIgnoreCase(names, cls) : cls.equalsIgnoreCase(names.get(0)) || cls.equalsIgnoreCase(h.type.getSimpleName());
			if (isA && (m.group(5) == null || new Condition(m.group(5), h).eval())) {
				result.add(rows ? row(h, m.group(1)) : m.group(1).trim().equals("*") ? o : view(h, m.group(1)));
			}
		}
		return result;
	}

	private static Class<?> classOf(String name) {
		for (String p : new String[] { "core", "admin", "events", "sweep", "query", "security" }) {
			try {
				return Class.forName("com.filenet.api." + p + "." + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return null;
	}

	private static boolean containsIgnoreCase(List<String> l, String s) {
		for (String x : l) {
			if (x.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	private static String unbracket(String s) {
		s = s.trim();
		int dot = s.indexOf('.');
		if (dot > 0 && !s.startsWith("[")) {
			s = s.substring(dot + 1);
		}
		return s.startsWith("[") ? s.substring(1, s.length() - 1) : s;
	}

	private static RepositoryRow row(Obj h, String select) {
		Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		if (select.trim().equals("*")) {
			values.putAll(h.props);
		} else {
			for (String col : select.split(",")) {
				String name = unbracket(col);
				values.put(name, h.value(name, Object.class));
			}
		}
		final Properties props = new Props(values);
		return (RepositoryRow) Proxy.newProxyInstance(FileNetStore.class.getClassLoader(), new Class<?>[] { RepositoryRow.class },
				(p, m, a) -> m.getName().equals("getProperties") ? props : m.getName().equals("toString") ? values.toString() : m.getName().equals("hashCode") ? System.identityHashCode(p) : p == a[0]);
	}

	/** The object as a query with a column list gives it: a copy whose properties are only the selected ones. */
	private static Object view(Obj h, String select) {
		Obj v = new Obj(h.type, h.owner, null);
		v.props.clear();
		for (Iterator<Property> it = row(h, select).getProperties().iterator(); it.hasNext();) {
			Property p = it.next();
			v.props.put(p.getPropertyName(), p.getObjectValue());
		}
		v.saved = true;
		return v.proxy;
	}

	private static Date parseDate(String s) {
		for (String f : new String[] { "yyyyMMdd'T'HHmmss'Z'", "yyyyMMdd'T'HHmmss", "yyyyMMdd", "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(f, Locale.ENGLISH);
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				df.setLenient(false);
				return df.parse(s);
			} catch (java.text.ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/** Evaluates a WHERE condition for one object (recursive descent over the tokens). */
	private static final class Condition {
		private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\[[^\\]]+\\]|<>|<=|>=|!=|[=<>(),]|[\\w.{}-]+)");
		private final List<String> tokens = new ArrayList<String>();
		private final Obj obj;
		private int pos;

		Condition(String where, Obj obj) {
			Matcher m = TOKEN.matcher(where);
			while (m.lookingAt()) {
				tokens.add(m.group(1));
				m.region(m.end(), where.length());
			}
			this.obj = obj;
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : "";
		}

		private boolean accept(String t) {
			if (peek().equalsIgnoreCase(t)) {
				pos++;
				return true;
			}
			return false;
		}

		boolean eval() {
			boolean r = or();
			if (pos < tokens.size()) {
				throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, "Condition not understood at '" + peek() + "'");
			}
			return r;
		}

		private boolean or() {
			boolean r = and();
			while (accept("OR")) {
				r = and() | r;
			}
			return r;
		}

		private boolean and() {
			boolean r = not();
			while (accept("AND")) {
				r = not() & r;
			}
			return r;
		}

		private boolean not() {
			if (accept("NOT")) {
				return !not();
			}
			if (accept("(")) {
				boolean r = or();
				accept(")");
				return r;
			}
			return comparison();
		}

		private boolean comparison() {
			String left = tokens.get(pos++);
			if (left.equalsIgnoreCase("IsClass") || left.equalsIgnoreCase("IsOfClass")) {
				accept("(");
				pos++;
				accept(",");
				String cls = unbracket(tokens.get(pos++));
				accept(")");
				return left.equalsIgnoreCase("IsClass") ? cls.equalsIgnoreCase(String.valueOf(obj.props.get("ClassName"))) : containsIgnoreCase(classNames(obj), cls);
			}
			Object lv = operand(left);
			if (accept("IS")) {
				boolean neg = accept("NOT");
				accept("NULL");
				return (lv == null) != neg;
			}
			String op = tokens.get(pos++).toUpperCase(Locale.ENGLISH);
			Object rv = operand(tokens.get(pos++));
			if (op.equals("INFOLDER") || op.equals("INSUBFOLDER")) {
				return inFolder(String.valueOf(rv), op.equals("INSUBFOLDER"));
			}
			if (op.equals("LIKE")) {
				String regex = Pattern.quote(String.valueOf(rv)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
				return lv != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(lv.toString()).matches();
			}
			int c = compare(lv, rv);
			switch (op) {
			case "=":
				return c == 0;
			case "<>":
			case "!=":
				return c != 0 && c != Integer.MIN_VALUE;
			case "<":
				return c < 0 && c != Integer.MIN_VALUE;
			case ">":
				return c > 0;
			case "<=":
				return c <= 0 && c != Integer.MIN_VALUE;
			case ">=":
				return c >= 0;
			default:
				throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, "Operator '" + op + "' not supported");
			}
		}

		/** Integer.MIN_VALUE when either side is null (no comparison holds then). */
		private int compare(Object lv, Object rv) {
			if (lv == null || rv == null) {
				return Integer.MIN_VALUE;
			}
			if (lv instanceof Date) {
				Date d = rv instanceof Date ? (Date) rv : parseDate(rv.toString());
				return d == null ? Integer.MIN_VALUE : Integer.signum(((Date) lv).compareTo(d));
			}
			if (lv instanceof Number && rv instanceof Number) {
				return Double.compare(((Number) lv).doubleValue(), ((Number) rv).doubleValue());
			}
			if (lv instanceof EngineObject) {
				Object id = handler(lv).props.get("Id");
				return id != null && id.toString().equalsIgnoreCase(rv.toString()) ? 0 : 1;
			}
			return Integer.signum(lv.toString().compareToIgnoreCase(rv.toString()));
		}

		private Object operand(String t) {
			if (t.startsWith("'")) {
				return t.substring(1, t.length() - 1).replace("''", "'");
			}
			if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
				return Boolean.valueOf(t);
			}
			if (t.matches("-?\\d+(\\.\\d+)?")) {
				return Double.valueOf(t);
			}
			if (t.matches("\\d{8}T\\d{6}Z?")) {
				return parseDate(t);
			}
			if (t.startsWith("{") && Id.isId(t)) {
				return t;
			}
			String name = unbracket(t);
			return name.equalsIgnoreCase("This") ? obj.proxy : obj.value(name, Object.class);
		}

		private boolean inFolder(String path, boolean sub) {
			List<Object> folders = new ArrayList<Object>();
			if (obj.proxy instanceof Folder) {
				Object parent = obj.props.get("Parent");
				if (parent != null) {
					folders.add(parent);
				}
			} else if (obj.props.get("FoldersFiledIn") instanceof List) {
				folders.addAll((List<?>) obj.props.get("FoldersFiledIn"));
			}
			for (Object f : folders) {
				for (Object p = f; p != null; p = sub ? handler(p).props.get("Parent") : null) {
					if (path.equals(handler(p).path())) {
						return true;
					}
				}
			}
			return false;
		}
	}

	// ---------------------------------------------------------------- the engine objects

	/** One engine object: the property map behind the proxy of its interface. */
	static final class Obj implements InvocationHandler {
		final Class<?> type;
		final Obj owner;
		final Map<String, Object> props = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		/** The saved objects in it (for the domain, an object store and the realm). */
		final List<Object> children = new ArrayList<Object>();
		final Object proxy;
		boolean saved;
		boolean deleted;
		/** Key of an object that getInstance could not find. */
		Object missing;

		Obj(Class<?> type, Obj owner, String className) {
			this.type = type;
			this.owner = owner;
			this.proxy = Proxy.newProxyInstance(FileNetStore.class.getClassLoader(), new Class<?>[] { type }, this);
			props.put("ClassName", className);
			if (IndependentObject.class.isAssignableFrom(type)) {
				props.put("Id", Id.createId());
			}
			if (PropertyTemplate.class.isAssignableFrom(type)) {
				String kind = type.getSimpleName().substring("PropertyTemplate".length());
				TypeID[] ids = { TypeID.BINARY, TypeID.BOOLEAN, TypeID.DATE, TypeID.DOUBLE, TypeID.GUID, TypeID.LONG, TypeID.OBJECT, TypeID.STRING };
				String[] kinds = { "Binary", "Boolean", "DateTime", "Float64", "Id", "Integer32", "Object", "String" };
				props.put("DataType", ids[Arrays.asList(kinds).indexOf(kind)]);
				props.put("Cardinality", Cardinality.SINGLE);
			}
			if (ObjectStore.class.isAssignableFrom(type)) {
				props.put("AuditLevel", AuditLevel.NONE);
				props.put("LocaleName", "en-us");
			}
			if (AccessPermission.class.isAssignableFrom(type)) {
				props.put("AccessType", com.filenet.api.constants.AccessType.ALLOW);
				props.put("InheritableDepth", 0);
				props.put("PermissionSource", com.filenet.api.constants.PermissionSource.SOURCE_DIRECT);
			}
		}

		@Override
		public Object invoke(Object p, Method m, Object[] args) throws Throwable {
			synchronized (FileNetStore.class) {
				String n = m.getName();
				switch (n) {
				case "equals":
					return p == args[0];
				case "hashCode":
					return System.identityHashCode(p);
				case "toString":
					return type.getSimpleName() + " '" + value("Name", Object.class) + "' " + props.get("Id");
				case "getClassName":
					return props.get("ClassName");
				case "getProperties":
					return new Props(props);
				case "save":
					save();
					return null;
				case "delete":
					deleted = true;
					return null;
				// Refresh reloads nothing, since the proxy already reads the stored map. It only
				// fails for an object that was not found or whose deletion was saved, whereas the
				// client API's refresh fetches the properties again and drops unsaved changes.
				case "refresh":
					if (missing != null || (deleted && !saved)) {
						throw notFound(type, missing != null ? missing : props.get("Id"));
					}
					return null;
				case "createSubclass":
					return createSubclass();
				case "createClassProperty":
					return createClassProperty();
				// The property filter argument is ignored and every property comes back. A class
				// name that is not an API interface, such as a custom class, falls back to
				// IndependentObject, so any object of the store with that id or name is returned
				// whatever its class.
				case "fetchObject":
					Class<?> c = classOf(String.valueOf(args[0]));
					c = c != null ? c : IndependentObject.class;
					return fetch(p, c, args[1]);
				case "getUpdateSequenceNumber":
					return props.get("UpdateSequenceNumber");
				case "installAddOn":
					installAddOn((AddOn) args[0]);
					return null;
				case "isAddOnInstalled":
					for (Object r : (List<?>) value("AddOnInstallationRecords", com.filenet.api.collection.AddOnInstallationRecordList.class)) {
						if (args[0].equals(((AddOnInstallationRecord) r).get_AddOn().get_Id())) {
							return true;
						}
					}
					return false;
				case "findUsers":
				case "findGroups":
					return findPrincipals(n.equals("findUsers") ? User.class : Group.class, (String) args[0], (PrincipalSearchType) args[1], (PrincipalSearchAttribute) args[2], m.getReturnType());
				default:
					// A set_ call writes straight into the stored map. Every holder of the object
					// sees the value before save, and a skipped or failed save leaves it in place,
					// whereas the client API keeps changes local until save commits them.
					if (n.startsWith("set_")) {
						props.put(n.substring(4), args[0]);
						if (args[0] instanceof com.filenet.api.collection.LocalizedStringList && !((List<?>) args[0]).isEmpty()) {
							props.put(n.substring(4, n.length() - 1), handler(((List<?>) args[0]).get(0)).props.get("LocalizedText"));
						}
						return null;
					}
					if (n.startsWith("get_")) {
						return value(n.substring(4), m.getReturnType());
					}
					// Every other method, such as a folder's file or a document's checkin, throws
					// here, although the client API implements them.
					throw new UnsupportedOperationException(type.getSimpleName() + "." + n);
				}
			}
		}

		/** Value of property name, computed where the engine computes it; collections start empty, flags false. */
		Object value(String name, Class<?> rtype) {
			Object v = computed(name);
			if (v != NONE) {
				return v;
			}
			v = props.get(name);
			if (v == null) {
				if (List.class.isAssignableFrom(rtype)) {
					v = list(rtype);
					props.put(name, v);
				} else if (IndependentObjectSet.class.isAssignableFrom(rtype)) {
					v = set(rtype, new ArrayList<Object>());
				} else if (rtype == Boolean.class) {
					v = Boolean.FALSE;
				} else if (rtype == Integer.class) {
					v = 0;
				} else if (rtype == Long.class) {
					v = 0L;
				}
			}
			return v;
		}

		private Object computed(String name) {
			switch (name.toLowerCase(Locale.ENGLISH)) {
			case "this":
				return proxy;
			case "name":
			case "displayname":
				for (String k : name.equalsIgnoreCase("Name") ? new String[] { "Name", "SymbolicName", "FolderName", "DocumentTitle", "DisplayName" }
						: new String[] { "DisplayName", "Name", "SymbolicName", "FolderName", "DocumentTitle" }) {
					if (props.get(k) != null) {
						return props.get(k);
					}
				}
				return null;
			case "pathname":
				return proxy instanceof Folder ? path() : NONE;
			// A fresh description is made on each read, with only the symbolic and display names.
			// The engine's class description also carries property descriptions and other class
			// metadata; here those read as empty or null.
			case "classdescription":
				Obj cd = new Obj(ClassDescription.class, null, "ClassDescription");
				Obj def = owner == null ? null : find(owner, ClassDefinition.class, String.valueOf(props.get("ClassName")));
				cd.props.put("SymbolicName", props.get("ClassName"));
				cd.props.put("DisplayName", def != null ? def.props.get("DisplayName") : props.get("ClassName"));
				return cd.proxy;
			case "subfolders":
				return set(com.filenet.api.collection.FolderSet.class, where(Folder.class, "Parent", proxy));
			case "immediatesubclassdefinitions":
				return set(com.filenet.api.collection.ClassDefinitionSet.class, where(ClassDefinition.class, "SuperclassDefinition", proxy));
			case "rootclassdefinitions":
				return set(com.filenet.api.collection.ClassDefinitionSet.class, whereIn(this, ClassDefinition.class, "SuperclassDefinition", null));
			case "containees":
				List<Object> rcrs = new ArrayList<Object>();
				for (Object o : owner.children) {
					Object filed = handler(o).props.get("FoldersFiledIn");
					if (filed instanceof List && ((List<?>) filed).contains(proxy)) {
						Obj rcr = new Obj(ReferentialContainmentRelationship.class, owner, "ReferentialContainmentRelationship");
						rcr.props.put("Head", o);
						rcr.props.put("Tail", proxy);
						rcr.props.put("ContainmentName", handler(o).value("Name", Object.class));
						rcrs.add(rcr.proxy);
					}
				}
				return set(com.filenet.api.collection.ReferentialContainmentRelationshipSet.class, rcrs);
			case "allrealms":
				return set(com.filenet.api.collection.RealmSet.class, Arrays.asList(realm.proxy));
			case "myrealm":
				return realm.proxy;
			case "storageareas":
				if (!(proxy instanceof StoragePolicy || proxy instanceof ObjectStore)) {
					return NONE;
				}
				List<Object> areas = new ArrayList<Object>();
				for (Object a : children(proxy instanceof ObjectStore ? proxy : owner.proxy, StorageArea.class)) {
					if (props.get("FilterExpression") == null || new Condition(String.valueOf(props.get("FilterExpression")), handler(a)).eval()) {
						areas.add(a);
					}
				}
				return set(com.filenet.api.collection.StorageAreaSet.class, areas);
			case "granteetype":
				if (!(proxy instanceof AccessPermission)) {
					return NONE;
				}
				for (Object g : children(realm.proxy, Group.class)) {
					if (matches(handler(g), String.valueOf(props.get("GranteeName")))) {
						return SecurityPrincipalType.GROUP;
					}
				}
				return SecurityPrincipalType.USER;
			default:
				Method getter = getter(name);
				if (getter != null && IndependentObjectSet.class.isAssignableFrom(getter.getReturnType())
						&& (proxy instanceof ObjectStore || proxy instanceof Domain)) {
					String setName = getter.getReturnType().getSimpleName();
					Class<?> element = classOf(setName.substring(0, setName.length() - 3));
					return set(getter.getReturnType(), children(proxy, element));
				}
				return NONE;
			}
		}

		private Method getter(String name) {
			for (Method m : type.getMethods()) {
				if (m.getName().equalsIgnoreCase("get_" + name)) {
					return m;
				}
			}
			return null;
		}

		private List<Object> where(Class<?> t, String prop, Object value) {
			return whereIn(owner, t, prop, value);
		}

		private List<Object> whereIn(Obj in, Class<?> t, String prop, Object value) {
			List<Object> l = new ArrayList<Object>();
			for (Object o : in.children) {
				if (t.isInstance(o) && handler(o).props.get(prop) == value) {
					l.add(o);
				}
			}
			return l;
		}

		String path() {
			if (!(proxy instanceof Folder)) {
				Object filed = props.get("FoldersFiledIn");
				return filed instanceof List && !((List<?>) filed).isEmpty() ? handler(((List<?>) filed).get(0)).path() + "/" + value("Name", Object.class) : null;
			}
			Object parent = props.get("Parent");
			if (parent == null) {
				return "/";
			}
			String pp = handler(parent).path();
			return (pp.equals("/") ? "" : pp) + "/" + props.get("FolderName");
		}

		/**
		 * Saving checks no access rights, validates no required or typed values and fires no
		 * subscriptions, all of which an engine does on save. It only enforces the unique names
		 * below and stamps creator, owner, dates and the update sequence number.
		 */
		void save() {
			if (missing != null) {
				throw notFound(type, missing);
			}
			if (deleted) {
				if (owner != null) {
					owner.children.remove(proxy);
				}
				saved = false;
				return;
			}
			Date now = new Date();
			if (!saved) {
				if (proxy instanceof Folder && props.get("Parent") != null) {
					Obj parent = handler(props.get("Parent"));
					if (parent.missing != null || !parent.saved) {
						throw notFound(Folder.class, parent.missing);
					}
					for (Object sibling : where(Folder.class, "Parent", props.get("Parent"))) {
						if (String.valueOf(props.get("FolderName")).equalsIgnoreCase(String.valueOf(handler(sibling).props.get("FolderName")))) {
							throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, "A folder '" + props.get("FolderName") + "' already exists in '" + parent.path() + "'");
						}
					}
				}
				for (Class<?> unique : new Class<?>[] { ClassDefinition.class, PropertyTemplate.class, ObjectStore.class }) {
					if (unique.isInstance(proxy) && props.get("SymbolicName") != null && find(owner, unique, props.get("SymbolicName")) != null) {
						throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, unique.getSimpleName() + " '" + props.get("SymbolicName") + "' already exists");
					}
				}
				props.put("Creator", user());
				props.put("Owner", user());
				props.put("DateCreated", now);
				props.put("UpdateSequenceNumber", 0);
				owner.children.add(proxy);
				saved = true;
				if (proxy instanceof ObjectStore) {
					seed(this);
				}
			} else {
				props.put("UpdateSequenceNumber", ((Integer) props.get("UpdateSequenceNumber")) + 1);
			}
			props.put("LastModifier", user());
			props.put("DateLastModified", now);
			if ("GenaiConfiguration".equals(props.get("ClassName"))) {
				props.put("GenaiIndexStatus", props.get("GenaiServiceUrl") != null && props.get("GenaiAccessCode") != null ? "Active" : "Inactive");
			}
			if (proxy instanceof CmSweepJob && Boolean.TRUE.equals(props.get("IsEnabled")) && props.get("SweepStartDate") == null) {
				// An enabled sweep with no start date runs once, synchronously inside this save,
				// and is finished before save returns. The engine runs sweep jobs in the
				// background over time, so there its counts and dates are not final right after
				// save.
				sweep(now);
			}
		}

		/** Runs an enabled sweep job once over the instances of its target class; a bulk move sets their storage policy. */
		private void sweep(Date now) {
			Object target = props.get("SweepTarget");
			String cls = target == null ? null : String.valueOf(handler(target).props.get("SymbolicName"));
			long examined = 0;
			for (Object o : new ArrayList<Object>(owner.children)) {
				Obj h = handler(o);
				boolean isA = cls != null && (Boolean.TRUE.equals(props.get("IncludeSubclassesRequested")) ? containsIgnoreCase(classNames(h), cls)
						: cls.equalsIgnoreCase(String.valueOf(h.props.get("ClassName"))));
				if (isA && (props.get("FilterExpression") == null || new Condition(String.valueOf(props.get("FilterExpression")), h).eval())) {
					examined++;
					// Only a bulk move content job in normal mode changes anything, and only the
					// object's StoragePolicy property; no content moves to another area. Every
					// other sweep only counts the objects it matches, and the failed count stays
					// zero.
					if (proxy instanceof CmBulkMoveContentJob && props.get("SweepMode") == SweepMode.SWEEP_MODE_NORMAL) {
						h.props.put("StoragePolicy", props.get("StoragePolicy"));
					}
				}
			}
			for (String k : new String[] { "SweepStartDate", "SweepEndDate", "EffectiveStartDate", "EffectiveEndDate" }) {
				props.put(k, now);
			}
			props.put("ExaminedObjectCount", examined);
			props.put("ProcessedObjectCount", props.get("SweepMode") == SweepMode.SWEEP_MODE_NORMAL ? examined : 0L);
			props.put("FailedObjectCount", 0L);
		}

		@SuppressWarnings("unchecked")
		private Object createSubclass() {
			Obj sub = new Obj(type, owner, type.getSimpleName());
			sub.props.put("SuperclassDefinition", proxy);
			sub.props.put("IsCBREnabled", props.get("IsCBREnabled"));
			Object pdl = list(com.filenet.api.collection.PropertyDefinitionList.class);
			if (props.get("PropertyDefinitions") instanceof List) {
				for (Object inherited : (List<?>) props.get("PropertyDefinitions")) {
					Obj pd = new Obj(handler(inherited).type, null, "PropertyDefinition");
					pd.props.putAll(handler(inherited).props);
					((List<Object>) pdl).add(pd.proxy);
				}
			}
			sub.props.put("PropertyDefinitions", pdl);
			return sub.proxy;
		}

		private Object createClassProperty() {
			Obj pd = new Obj(proxy instanceof PropertyTemplateObject ? PropertyDefinitionObject.class : PropertyDefinition.class, null, "PropertyDefinition");
			for (String k : new String[] { "SymbolicName", "DisplayName", "DataType", "Cardinality", "IsValueRequired", "ChoiceList" }) {
				pd.props.put(k, props.get(k));
			}
			pd.props.put("PropertyTemplate", proxy);
			pd.props.put("IsSystemOwned", Boolean.FALSE);
			return pd.proxy;
		}

		@SuppressWarnings("unchecked")
		private void installAddOn(AddOn addOn) {
			Obj record = new Obj(AddOnInstallationRecord.class, this, "AddOnInstallationRecord");
			record.props.put("AddOn", addOn);
			record.props.put("AddOnName", addOn.get_DisplayName());
			record.props.put("InstallationStatus", InstallationStatus.INSTALLED);
			((List<Object>) value("AddOnInstallationRecords", com.filenet.api.collection.AddOnInstallationRecordList.class)).add(record.proxy);
			// Installing only records the add-on. Apart from the text extract action and the GenAI
			// configuration class and object made below, no classes, properties or objects are
			// added, though an engine's add-on installation defines them in the object store.
			if (TEXT_EXTRACT_ADDON.equals(addOn.get_Id())) {
				Obj action = new Obj(CmTextIndexingPreprocessorAction.class, this, "CmTextIndexingPreprocessorAction");
				action.props.put("Id", TEXT_EXTRACT_ACTION);
				action.props.put("DisplayName", "Persistent Text Extract");
				action.save();
			} else if (GENAI_ADDON.equals(addOn.get_Id())) {
				Obj config = baseClass(this, SubscribableClassDefinition.class, "GenaiConfiguration", find(this, ClassDefinition.class, "CustomObject"));
				config.props.put("DisplayName", "Gen AI Configuration");
				new Obj(CmAbstractPersistable.class, this, "GenaiConfiguration").save();
			}
		}

		private Object findPrincipals(Class<?> t, String pattern, PrincipalSearchType type, PrincipalSearchAttribute attr, Class<?> setType) {
			List<Object> l = new ArrayList<Object>();
			String prop = attr == PrincipalSearchAttribute.DISPLAY_NAME ? "DisplayName" : "ShortName";
			for (Object o : children(proxy, t)) {
				String v = String.valueOf(handler(o).props.get(prop)).toLowerCase(Locale.ENGLISH);
				String pat = pattern == null ? "" : pattern.toLowerCase(Locale.ENGLISH);
				// SUFFIX_MATCH and every other type besides EXACT and PREFIX_MATCH match as a
				// substring. The sort and page arguments of findUsers and findGroups are ignored,
				// so principals come in the order they were added to the realm.
				if (type == PrincipalSearchType.EXACT ? v.equals(pat) : type == PrincipalSearchType.PREFIX_MATCH ? v.startsWith(pat) : v.contains(pat)) {
					l.add(o);
				}
			}
			return set(setType, l);
		}
	}

	/** The Properties view of a property map. */
	private static final class Props implements Properties {
		private final Map<String, Object> map;

		Props(Map<String, Object> map) {
			this.map = map;
		}

		@Override
		public Iterator<Property> iterator() {
			List<Property> l = new ArrayList<Property>();
			for (final Map.Entry<String, Object> e : map.entrySet()) {
				l.add(new Property() {
					@Override
					public String getPropertyName() {
						return e.getKey();
					}

					@Override
					public Object getObjectValue() {
						return e.getValue();
					}
				});
			}
			return l.iterator();
		}

		@Override
		public String getStringValue(String name) {
			Object v = map.get(name);
			return v == null ? null : v.toString();
		}

		@Override
		public Object getObjectValue(String name) {
			return map.get(name);
		}

		@Override
		public Id getIdValue(String name) {
			Object v = map.get(name);
			return v instanceof EngineObject ? (Id) handler(v).props.get("Id") : v instanceof Id ? (Id) v : v == null ? null : new Id(v.toString());
		}

		@Override
		public void putValue(String name, Object value) {
			map.put(name, value);
		}

		@Override
		public boolean isPropertyPresent(String name) {
			return map.containsKey(name);
		}
	}

	/** Lists and sets: the collection interfaces over an ArrayList. */
	private static final class Delegate implements InvocationHandler {
		private final List<Object> list;

		Delegate(List<Object> list) {
			this.list = list;
		}

		@Override
		public Object invoke(Object p, Method m, Object[] args) throws Throwable {
			if (m.getName().equals("equals")) {
				return p == args[0];
			}
			return ArrayList.class.getMethod(m.getName(), m.getParameterTypes()).invoke(list, args);
		}
	}
}
