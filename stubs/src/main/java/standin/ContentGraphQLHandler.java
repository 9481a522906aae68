/*
 * Offers only the few queries, mutations, fields and arguments its schema declares, so a request
 * that uses any other fails GraphQL validation here even where the content services endpoint
 * accepts it.
 */
package standin;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.UserContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLContext;
import graphql.execution.CoercedVariables;
import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLScalarType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;

import org.json.JSONObject;

/**
 * Stand-in for the content services GraphQL endpoint (/content-services-graphql/graphql) of the
 * platform. Runs the posted queries and mutations (JSON or multipart with an uploaded file) with a
 * GraphQL engine over the object stores of the content engine stand-in (FileNetStore): repository,
 * documents (with a WHERE condition), document, folder; createDocument, deleteDocument,
 * createFolder, and updateDocument/updateFolder replacing permissions. Callers log in with basic auth (checked against the store's users) or a bearer token
 * the platform login stand-in issued, and send the same XSRF token as header and cookie.
 */
public class ContentGraphQLHandler implements HttpHandler {

	private static final String SCHEMA = String.join("\n",
			"scalar Any",
			"enum ContentElementType { CONTENT_TRANSFER CONTENT_REFERENCE }",
			"type Query {",
			"  repository(identifier: String!): Repository",
			"  documents(repositoryIdentifier: String!, from: String, where: String): DocumentSet",
			"  document(repositoryIdentifier: String!, identifier: String!): Document",
			"  folder(repositoryIdentifier: String!, identifier: String!): Folder",
			"}",
			"type Mutation {",
			"  createDocument(repositoryIdentifier: String!, fileInFolderIdentifier: String, classIdentifier: String, documentProperties: DocumentPropertiesInput, checkinAction: CheckinActionInput): Document",
			"  deleteDocument(repositoryIdentifier: String!, identifier: String!, updateSequenceNumber: Int): Document",
			"  createFolder(repositoryIdentifier: String!, classIdentifier: String, folderProperties: FolderPropertiesInput): Folder",
			"  updateDocument(repositoryIdentifier: String!, identifier: String!, documentProperties: DocumentPropertiesInput): Document",
			"  updateFolder(repositoryIdentifier: String!, identifier: String!, folderProperties: FolderPropertiesInput): Folder",
			"}",
			"enum AccessType { ALLOW DENY }",
			"input PermissionListInput { replace: [PermissionInput] }",
			"input PermissionInput { granteeName: String accessType: AccessType accessMask: Int inheritableDepth: Int }",
			"type Repository { id: String name: String displayName: String }",
			"type DocumentSet { documents: [Document] }",
			"type FolderSet { folders: [Folder] }",
			"type Document { id: String name: String className: String creator: String updateSequenceNumber: Int foldersFiledIn: FolderSet contentElements: [ContentElement] properties: Any }",
			"type Folder { id: String name: String className: String pathName: String updateSequenceNumber: Int subFolders: FolderSet containedDocuments: DocumentSet }",
			"type ContentElement { contentType: String retrievalName: String contentSize: Int downloadUrl: String }",
			"input DocumentPropertiesInput { name: String properties: [Any] contentElements: ContentElementListInput permissions: PermissionListInput }",
			"input ContentElementListInput { replace: [ContentElementInput] }",
			"input ContentElementInput { type: ContentElementType contentType: String subContentTransfer: SubContentTransferInput }",
			"input SubContentTransferInput { content: String }",
			"input CheckinActionInput { autoClassify: Boolean checkinMinorVersion: Boolean }",
			"input FolderPropertiesInput { name: String parent: ObjectReferenceInput permissions: PermissionListInput }",
			"input ObjectReferenceInput { identifier: String }");

	/** Any literal: strings, numbers, booleans, lists and objects as Java values. */
	private static final GraphQLScalarType ANY = GraphQLScalarType.newScalar().name("Any").coercing(new Coercing<Object, Object>() {
		@Override
		public Object serialize(Object dataFetcherResult, GraphQLContext context, Locale locale) {
			return dataFetcherResult;
		}

		@Override
		public Object parseValue(Object input, GraphQLContext context, Locale locale) {
			return input;
		}

		@Override
		public Object parseLiteral(Value<?> input, CoercedVariables variables, GraphQLContext context, Locale locale) {
			return literal(input);
		}
	}).build();

	private final GraphQL graphQL;
	private final PlatformLoginHandler login;

	/** Uploaded files of the request being run, by part name. */
	private final ThreadLocal<Map<String, byte[]>> uploads = new ThreadLocal<Map<String, byte[]>>();

	public ContentGraphQLHandler(PlatformLoginHandler login) {
		this.login = login;
		RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring().scalar(ANY)
				.type("Query", b -> b
						.dataFetcher("repository", env -> repository(env.getArgument("identifier")))
						.dataFetcher("documents", env -> documents(env))
						.dataFetcher("document", env -> toMap(Factory.Document.fetchInstance(store(env), env.getArgument("identifier"), null), env.getArgument("repositoryIdentifier")))
						.dataFetcher("folder", env -> toMap(Factory.Folder.fetchInstance(store(env), env.getArgument("identifier"), null), env.getArgument("repositoryIdentifier"))))
				.type("Mutation", b -> b
						.dataFetcher("createDocument", env -> createDocument(env))
						.dataFetcher("deleteDocument", env -> deleteDocument(env))
						.dataFetcher("createFolder", env -> createFolder(env))
						.dataFetcher("updateDocument", env -> updatePermissions(env, Factory.Document.fetchInstance(store(env), env.getArgument("identifier"), null), "documentProperties"))
						.dataFetcher("updateFolder", env -> updatePermissions(env, Factory.Folder.fetchInstance(store(env), env.getArgument("identifier"), null), "folderProperties")))
				.build();
		this.graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(SCHEMA), wiring)).build();
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			if (!authorized(exchange)) {
				send(exchange, 401, new JSONObject().put("message", "Not authorized"));
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			JSONObject operations;
			Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
			if (contentType.startsWith("multipart/form-data")) {
				Map<String, byte[]> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
				operations = new JSONObject(new String(parts.remove("operations"), StandardCharsets.UTF_8));
				files.putAll(parts);
			} else {
				operations = new JSONObject(new String(body, StandardCharsets.UTF_8));
			}
			ExecutionInput.Builder input = ExecutionInput.newExecutionInput().query(operations.getString("query"));
			if (!operations.isNull("operationName") && operations.has("operationName")) {
				input.operationName(operations.getString("operationName"));
			}
			Object variables = operations.opt("variables");
			if (variables instanceof String) {
				variables = new JSONObject((String) variables);
			}
			if (variables instanceof JSONObject) {
				input.variables(((JSONObject) variables).toMap());
			}
			uploads.set(files);
			UserContext.get().pushSubject(caller(exchange));
			ExecutionResult result;
			try {
				result = graphQL.execute(input.build());
			} finally {
				uploads.remove();
				UserContext.get().popSubject();
			}
			send(exchange, 200, new JSONObject(result.toSpecification()));
		} catch (Exception e) {
			try {
				send(exchange, 400, new JSONObject().put("message", String.valueOf(e)));
			} catch (Exception ignored) {
				exchange.close();
			}
		}
	}

	private boolean authorized(HttpExchange exchange) {
		String xsrf = exchange.getRequestHeaders().getFirst("ECM-CS-XSRF-Token");
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		if (xsrf == null || !cookie.contains("ECM-CS-XSRF-Token=" + xsrf)) {
			return false;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null) {
			return false;
		}
		if (auth.startsWith("Basic ")) {
			try {
				caller(exchange);
				return true;
			} catch (RuntimeException e) {
				return false;
			}
		}
		return login.isAuthorized(exchange);
	}

	/** The caller (basic auth, checked against the store's users, or the platform login's token) as the engine records it (creator, modifier). */
	private Subject caller(HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (!auth.startsWith("Basic ")) {
			return FileNetStore.subject(login.user(exchange));
		}
		String[] userPass = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return UserContext.createSubject(null, userPass[0], userPass.length > 1 ? userPass[1] : null, null);
	}

	// ---------------------------------------------------------------- resolvers

	private static ObjectStore findStore(String name) {
		ObjectStoreSet stores = FileNetStore.domain().get_ObjectStores();
		for (Iterator<?> it = stores.iterator(); it.hasNext();) {
			ObjectStore os = (ObjectStore) it.next();
			if (name.equalsIgnoreCase(os.get_SymbolicName()) || name.equalsIgnoreCase(os.get_DisplayName())) {
				return os;
			}
		}
		return null;
	}

	private static ObjectStore store(DataFetchingEnvironment env) {
		String name = env.getArgument("repositoryIdentifier");
		ObjectStore os = findStore(name);
		if (os == null) {
			throw new IllegalArgumentException("Repository '" + name + "' not found");
		}
		return os;
	}

	private static Map<String, Object> repository(String identifier) {
		ObjectStore os = findStore(identifier);
		if (os == null) {
			return null;
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", os.get_Id().toString());
		m.put("name", os.get_SymbolicName());
		m.put("displayName", os.get_DisplayName());
		return m;
	}

	private static Map<String, Object> documents(DataFetchingEnvironment env) {
		String from = env.getArgument("from");
		String where = env.getArgument("where");
		List<Object> docs = new ArrayList<Object>();
		for (Object o : FileNetStore.query(store(env), "SELECT * FROM " + (from != null ? from : "Document") + (where != null ? " WHERE " + where : ""))) {
			docs.add(toMap((IndependentObject) o, env.getArgument("repositoryIdentifier")));
		}
		return set("documents", docs);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> createDocument(DataFetchingEnvironment env) {
		ObjectStore os = store(env);
		String classId = env.getArgument("classIdentifier");
		Map<String, Object> props = env.getArgument("documentProperties");
		// The checkinAction argument is never read: the document is saved as built, whereas the
		// service uses that argument to check the new document in.
		Document doc = Factory.Document.createInstance(os, classId != null ? classId : "Document");
		if (props != null) {
			if (props.get("name") != null) {
				doc.getProperties().putValue("DocumentTitle", props.get("name"));
			}
			if (props.get("properties") != null) {
				for (Object p : (List<Object>) props.get("properties")) {
					for (Map.Entry<String, Object> e : ((Map<String, Object>) p).entrySet()) {
						doc.getProperties().putValue(e.getKey(), e.getValue());
					}
				}
			}
			Map<String, Object> contentElements = (Map<String, Object>) props.get("contentElements");
			if (contentElements != null && contentElements.get("replace") != null) {
				List<Map<String, Object>> elements = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> ce : (List<Map<String, Object>>) contentElements.get("replace")) {
					Map<String, Object> transfer = (Map<String, Object>) ce.get("subContentTransfer");
					String part = transfer == null ? null : (String) transfer.get("content");
					byte[] content = part == null ? null : uploads.get().get(part);
					if (content == null) {
						throw new IllegalArgumentException("No uploaded file for content '" + part + "'");
					}
					Map<String, Object> element = new LinkedHashMap<String, Object>();
					element.put("contentType", ce.get("contentType"));
					element.put("retrievalName", uploads.get().containsKey(part + "#name") ? new String(uploads.get().get(part + "#name"), StandardCharsets.UTF_8) : part);
					element.put("content", content);
					elements.add(element);
				}
				doc.getProperties().putValue("ContentElements", elements);
			}
		}
		String folderId = env.getArgument("fileInFolderIdentifier");
		if (folderId != null) {
			List<Object> folders = new ArrayList<Object>();
			folders.add(Factory.Folder.fetchInstance(os, folderId, null));
			doc.getProperties().putValue("FoldersFiledIn", folders);
		}
		doc.save(RefreshMode.REFRESH);
		return toMap(doc, env.getArgument("repositoryIdentifier"));
	}

	private static Map<String, Object> deleteDocument(DataFetchingEnvironment env) {
		Document doc = Factory.Document.fetchInstance(store(env), env.getArgument("identifier"), null);
		Integer sequence = env.getArgument("updateSequenceNumber");
		Object current = doc.getProperties().getObjectValue("UpdateSequenceNumber");
		if (sequence != null && !sequence.equals(current)) {
			throw new IllegalStateException("Document was changed by another user (update sequence number " + current + ")");
		}
		Map<String, Object> result = toMap(doc, env.getArgument("repositoryIdentifier"));
		doc.delete();
		doc.save(RefreshMode.NO_REFRESH);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> createFolder(DataFetchingEnvironment env) {
		ObjectStore os = store(env);
		String classId = env.getArgument("classIdentifier");
		Map<String, Object> props = env.getArgument("folderProperties");
		Folder folder = Factory.Folder.createInstance(os, classId != null ? classId : "Folder");
		folder.set_FolderName((String) props.get("name"));
		Map<String, Object> parent = (Map<String, Object>) props.get("parent");
		folder.set_Parent(Factory.Folder.fetchInstance(os, parent != null ? (String) parent.get("identifier") : "/", null));
		folder.save(RefreshMode.REFRESH);
		return toMap(folder, env.getArgument("repositoryIdentifier"));
	}

	/** Each given permission replaces the object's entries for its grantee. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> updatePermissions(DataFetchingEnvironment env, IndependentObject o, String propertiesArgument) {
		Map<String, Object> props = env.getArgument(propertiesArgument);
		Map<String, Object> permissions = props == null ? null : (Map<String, Object>) props.get("permissions");
		if (permissions != null && permissions.get("replace") != null) {
			AccessPermissionList list = o.get_Permissions();
			for (Map<String, Object> p : (List<Map<String, Object>>) permissions.get("replace")) {
				String grantee = (String) p.get("granteeName");
				list.removeIf(e -> grantee.equalsIgnoreCase(((AccessPermission) e).get_GranteeName()));
				AccessPermission entry = Factory.AccessPermission.createInstance();
				entry.set_GranteeName(grantee);
				entry.set_AccessType("DENY".equals(p.get("accessType")) ? AccessType.DENY : AccessType.ALLOW);
				entry.set_AccessMask((Integer) p.get("accessMask"));
				entry.set_InheritableDepth(p.get("inheritableDepth") != null ? (Integer) p.get("inheritableDepth") : 0);
				list.add(entry);
			}
			o.set_Permissions(list);
			o.save(RefreshMode.REFRESH);
		}
		return toMap(o, env.getArgument("repositoryIdentifier"));
	}

	// ---------------------------------------------------------------- mapping

	private static Map<String, Object> set(String key, List<Object> items) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, items);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(IndependentObject o, String repository) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", o.get_Id().toString());
		m.put("name", o.get_Name());
		m.put("className", o.getClassName());
		m.put("creator", o.get_Creator());
		m.put("updateSequenceNumber", o.getProperties().getObjectValue("UpdateSequenceNumber"));
		if (o instanceof Folder) {
			Folder f = (Folder) o;
			m.put("pathName", f.get_PathName());
			List<Object> subFolders = new ArrayList<Object>();
			for (Iterator<?> it = f.get_SubFolders().iterator(); it.hasNext();) {
				subFolders.add(toMap((Folder) it.next(), repository));
			}
			m.put("subFolders", set("folders", subFolders));
		} else {
			Object filed = o.getProperties().isPropertyPresent("FoldersFiledIn") ? o.getProperties().getObjectValue("FoldersFiledIn") : null;
			List<Object> folders = new ArrayList<Object>();
			if (filed instanceof List) {
				for (Object f : (List<Object>) filed) {
					Map<String, Object> fm = new LinkedHashMap<String, Object>();
					fm.put("id", ((Folder) f).get_Id().toString());
					fm.put("name", ((Folder) f).get_Name());
					fm.put("pathName", ((Folder) f).get_PathName());
					folders.add(fm);
				}
			}
			m.put("foldersFiledIn", set("folders", folders));
			Object elements = o.getProperties().isPropertyPresent("ContentElements") ? o.getProperties().getObjectValue("ContentElements") : null;
			List<Object> contentElements = new ArrayList<Object>();
			if (elements instanceof List) {
				int i = 0;
				for (Map<String, Object> e : (List<Map<String, Object>>) elements) {
					Map<String, Object> em = new LinkedHashMap<String, Object>();
					em.put("contentType", e.get("contentType"));
					em.put("retrievalName", e.get("retrievalName"));
					em.put("contentSize", ((byte[]) e.get("content")).length);
					em.put("downloadUrl", "/content?repositoryIdentifier=" + repository + "&documentId=" + o.get_Id() + "&elementSequenceNumber=" + i++);
					contentElements.add(em);
				}
			}
			m.put("contentElements", contentElements);
		}
		return m;
	}

	private static Object literal(Value<?> v) {
		if (v instanceof StringValue) {
			return ((StringValue) v).getValue();
		} else if (v instanceof IntValue) {
			return ((IntValue) v).getValue().intValue();
		} else if (v instanceof FloatValue) {
			return ((FloatValue) v).getValue().doubleValue();
		} else if (v instanceof BooleanValue) {
			return ((BooleanValue) v).isValue();
		} else if (v instanceof ArrayValue) {
			List<Object> l = new ArrayList<Object>();
			for (Value<?> e : ((ArrayValue) v).getValues()) {
				l.add(literal(e));
			}
			return l;
		} else if (v instanceof ObjectValue) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (ObjectField f : ((ObjectValue) v).getObjectFields()) {
				m.put(f.getName(), literal(f.getValue()));
			}
			return m;
		}
		return null;
	}

	// ---------------------------------------------------------------- HTTP

	/** Splits a multipart/form-data body into its parts by name; a file part's file name is kept under '<name>#name'. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			parts.put(name, content);
			if (fileName != null) {
				parts.put(name + "#name", fileName.getBytes(StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return parts;
	}

	private static String attribute(String headers, String attribute) {
		int i = headers.indexOf("; " + attribute + "=\"");
		if (i < 0) {
			return null;
		}
		int s = i + attribute.length() + 4;
		return headers.substring(s, headers.indexOf('"', s));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, JSONObject json) throws java.io.IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
