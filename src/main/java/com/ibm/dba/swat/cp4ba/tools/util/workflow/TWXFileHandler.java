/*
 * Reads and rewrites exported project archives, which are ZIP files indexed by a
 * META-INF/package.xml manifest. extractProjectInfo and getEnviromentVariables only read: the
 * first turns the manifest's target and dependency elements into ProjectInfo records, and the
 * second collects the default values from the environment variable object. generatePatchedTWX
 * loads every entry into an in-memory map keyed by entry name. It then rewrites the environment
 * variable object and the listed objects, including ones inside nested toolkit ZIPs, and writes a
 * new archive. Each manifest lookup parses the manifest again with external entities and DTD
 * loading turned off, and fails with a RuntimeException when nothing matches.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static; the ZIP reading and writing helpers (parseZIP, createModifiedZIP,
 * convertToByteArray, updateFile) come from the ZIPFileHandler parent.
 */
public class TWXFileHandler extends ZIPFileHandler {
	/**
	 * Used as the logger's class name and to check whether FINE or FINEST logging is on for this
	 * class.
	 */
	public static final String CLASSNAME = TWXFileHandler.class.getName();
	
	/**
	 * Appended to an AdditionalIDRequest label to form the key for the object's id in
	 * ProjectInfo.additionalIds.
	 */
	public static final String OBJECTID = "_id";
	/**
	 * Appended to an AdditionalIDRequest label to form the key for the object's version id in
	 * ProjectInfo.additionalIds.
	 */
	public static final String VERSIONID = "_versionId";
	
	/**
	 * Asks parse to capture the id and/or version id of one manifest object, matched on its name
	 * and type attributes, and to store them under the given label.
	 */
	public static class AdditionalIDRequest {
		public String label;
		public String type;
		public String name;
		public boolean isGetId;
		public boolean isGetVersionId;
		
		/**
		 * Adds a request to the map, creating the map when null, and returns it so calls can be
		 * chained from a null start. Example: label "svc", type "bpd", name "Order" is stored
		 * under key "Order_bpd", which is the key parse builds from an object's name and type.
		 */
		public static Map<String, AdditionalIDRequest> addIDRequest(
				Map<String, AdditionalIDRequest> additionalIDRequests,
				String label,
				String type,
				String name,
				boolean isGetId,
				boolean isGetVersionId) {
			
			if (additionalIDRequests==null) additionalIDRequests = new HashMap<String, AdditionalIDRequest>();
			
			// The key is name, underscore, type; a second request with the same name and type
			// replaces the first.
			additionalIDRequests.put(name+"_"+type, new AdditionalIDRequest(label, type, name, isGetId, isGetVersionId));
			
			return additionalIDRequests;
		}
		
		public AdditionalIDRequest(String label, String type, String name, boolean isGetId, boolean isGetVersionId) {
			this.label = label;
			this.type = type;
			this.name = name;
			this.isGetId = isGetId;
			this.isGetVersionId = isGetVersionId;
		}
	}
	
	/**
	 * Project, branch and snapshot data read from one manifest element, plus the toolkits it
	 * depends on and any extra object ids that were requested.
	 */
	public static class ProjectInfo {
		public String projectAcronym;
		public String projectName;
		public String projectId;
		public boolean isWF;
		public boolean isApp;
		public boolean isToolkit;
		public boolean isTemplate;
		public boolean isHidden;
		public boolean isSystem;
		public String branchId;
		public String branchName;
		public String branchAcronym;
		public String snapshotId;
		public String snapshotName;
		public String snapshotAcronym;
		/**
		 * Filled by addTKDependency; for records built from dependency elements this list stays
		 * empty.
		 */
		public List<TWXFileHandler.ProjectInfo> dependantTKs = new ArrayList<TWXFileHandler.ProjectInfo>();
		/**
		 * The constructor replaces this default with the map it is given; parse always passes a
		 * non-null map.
		 */
		public Map<String, String> additionalIds = new HashMap<String, String>();
		
		/**
		 * Note the parameter order: isWF comes first, and branch and snapshot values come as id,
		 * name, acronym.
		 */
		public ProjectInfo(
				boolean isWF, 
				boolean isApp,
				boolean isToolkit,
				boolean isTemplate,
				boolean isSystem,
				boolean isHidden,
				String projectAcronym, 
				String projectName, 
				String projectId, 
				String branchId, 
				String branchName, 
				String branchAcronym, 
				String snapshotId, 
				String snapshotName, 
				String snapshotAcronym,
				Map<String, String> additionalIds) {
			this.projectAcronym = projectAcronym;
			this.projectName = projectName;
			this.projectId = projectId;
			this.isWF = isWF;
			this.isApp = isApp;
			this.isTemplate = isTemplate;
			this.isToolkit = isToolkit;
			this.isSystem = isSystem;
			this.isHidden = isHidden;
			this.branchId = branchId;
			this.branchName = branchName;
			this.branchAcronym = branchAcronym;
			this.snapshotId = snapshotId;
			this.snapshotName = snapshotName;
			this.snapshotAcronym = snapshotAcronym;
			this.additionalIds = additionalIds;
		}
		
		public void addTKDependency(TWXFileHandler.ProjectInfo tkInfo) {
			this.dependantTKs.add(tkInfo);
		}
		
		/**
		 * The isApp flag is checked before isWF, and within each the toolkit flag wins over the
		 * template flag. Example: isApp and isToolkit both true gives the BAA_TK long name even if
		 * isTemplate is also set. When neither isApp nor isWF is set, the result is null.
		 */
		public String getProjectTypeLongName() {
			if (this.isApp) {
				if (this.isToolkit) {
					return BAS_PROJECT_TYPE.BAA_TK.longName;
				} else if (this.isTemplate) {
					return BAS_PROJECT_TYPE.BAA_TEMPLATE.longName;
				} else {
					return BAS_PROJECT_TYPE.BAA_APP.longName;
				}
			} else if (this.isWF) {
				if (this.isToolkit) {
					return BAS_PROJECT_TYPE.WF_TK.longName;
				} else if (this.isTemplate) {
					return BAS_PROJECT_TYPE.WF_TEMPLATE.longName;
				} else {
					return BAS_PROJECT_TYPE.WF_PA.longName;
				}
			} else {
				return null;
			}
		}
		
		/**
		 * Same choice of BAS_PROJECT_TYPE as getProjectTypeLongName, but returns the label, and
		 * null when the project is neither app nor workflow.
		 */
		public String getProjectTypeLabel() {
			if (this.isApp) {
				if (this.isToolkit) {
					return BAS_PROJECT_TYPE.BAA_TK.label;
				} else if (this.isTemplate) {
					return BAS_PROJECT_TYPE.BAA_TEMPLATE.label;
				} else {
					return BAS_PROJECT_TYPE.BAA_APP.label;
				}
			} else if (this.isWF) {
				if (this.isToolkit) {
					return BAS_PROJECT_TYPE.WF_TK.label;
				} else if (this.isTemplate) {
					return BAS_PROJECT_TYPE.WF_TEMPLATE.label;
				} else {
					return BAS_PROJECT_TYPE.WF_PA.label;
				}
			} else {
				return null;
			}
		}
		
		/**
		 * Returns the enum constant that the two methods above read from, or null when neither
		 * isApp nor isWF is true.
		 */
		public BAS_PROJECT_TYPE getProjectType() {
			if (this.isApp) {
				if (this.isToolkit) {
					return BAS_PROJECT_TYPE.BAA_TK;
				} else if (this.isTemplate) {
					return BAS_PROJECT_TYPE.BAA_TEMPLATE;
				} else {
					return BAS_PROJECT_TYPE.BAA_APP;
				}
			} else if (this.isWF) {
				if (this.isToolkit) {
					return BAS_PROJECT_TYPE.WF_TK;
				} else if (this.isTemplate) {
					return BAS_PROJECT_TYPE.WF_TEMPLATE;
				} else {
					return BAS_PROJECT_TYPE.WF_PA;
				}
			} else {
				return null;
			}
		}
		
		public String toString() {
			return toString(0);
		}
		
		/**
		 * Builds a single line of fields at the given indent, then one line per dependency. Each
		 * dependency is printed with its own toString(), which uses indent 0, and is prefixed with
		 * two extra indent levels.
		 */
		public String toString(int indent) {
			String indentStr1 = Util.indent(indent);
			String indentStr2 = Util.indent(indent+1);
			String indentStr3 = Util.indent(indent+2);
			
			String result = indentStr1 
					+ "ProjectInfo - projectName '" + this.projectName 
					+ "', projectAcronym '" + this.projectAcronym + "' (id '" + this.projectId 
					+ "'), isWorkflow '" + this.isWF
					+ "', isApp '" + this.isApp 
					+ "', isTK '" + this.isToolkit
					+ "', isTemplate '" + this.isTemplate
					+ "', isSystem '" + this.isSystem
					+ "', isHidden '" + this.isHidden
					+ "', branchName '" + this.branchName + "', branchAcronym '" 
					+ this.branchAcronym + "' (id '" + this.branchId + "')"
					+ "', snapshotName '" + this.snapshotName + "', snapshotAcronym '" 
					+ this.snapshotAcronym + "' (id '" + this.snapshotId
					+ "'), Additional Ids " + this.additionalIds;
			
			// The Dependencies block is added only when there is at least one toolkit.
			if ((this.dependantTKs!=null) && (!this.dependantTKs.isEmpty())) {
				result += "\n" + indentStr2 + "Dependencies:\n";
				
				for (ProjectInfo info : this.dependantTKs) {
					result += indentStr3 + info + "\n";
				}
			}
			
			return result;
		}
	}
	
	// prevent resolving external entities and DTDs from the parsed archive content
	private static void disableExternalEntities(DocumentBuilderFactory dbf) throws ParserConfigurationException {
		// setFeature throws ParserConfigurationException when the parser does not support a
		// feature; every caller wraps that in a RuntimeException.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	
	/**
	 * Parses the manifest bytes into the main ProjectInfo from the single target element. Each
	 * dependency element then adds a toolkit ProjectInfo to it.
	 */
	private static ProjectInfo parsePackageXMLForProjectInfo(ILog debug, byte[] content, Map<String, AdditionalIDRequest> additionalIDRequests) {
		final String METHODNAME = "parsePackageXMLForProjectInfo";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			
			try {
				disableExternalEntities(dbf);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document doc = db.parse(new ByteArrayInputStream(content));
				NodeList entryList = doc.getElementsByTagName("target");
				
				// The manifest must contain exactly one target element; zero or several stop the
				// parse.
				if (entryList.getLength()!=1) throw new RuntimeException("Project info not found");
				
				Node targetNode = entryList.item(0);
				NodeList childNodes = targetNode.getChildNodes();
				
				// Only the main project gets the extra object ids; the document is passed so parse
				// can search its objects element.
				ProjectInfo projectInfo = parse(doc, entryList, childNodes, additionalIDRequests);
				
				// read project dependencies as well including TK snapshot id and TK Acroynm from Export
				entryList = doc.getElementsByTagName("dependency");
				
				int len = entryList.getLength();
				
				// Dependency records are added in document order.
				for (int i=0; i<len; i++) {
					Node dependencyNode = entryList.item(i);
					childNodes = dependencyNode.getChildNodes();
					
					// The document can be null here only because the request map is null as well,
					// so parse never reaches the objects lookup.
					ProjectInfo tkInfo = parse(null, entryList, childNodes, null);
					
					projectInfo.addTKDependency(tkInfo);
				}
				
				return projectInfo;
			} catch (ParserConfigurationException | SAXException | IOException e) {
				// Malformed XML or read errors become unchecked exceptions, so callers need no
				// checked handling.
				throw new RuntimeException("Error parsing package.xml " + e, e);
			}
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
		}
	}

	/**
	 * Reads project, branch and snapshot attributes from the direct children of one manifest
	 * element. Then, if requests are given, it scans the objects element for matching name and
	 * type pairs. Values not present stay null or false.
	 */
	private static ProjectInfo parse(
			Document doc, 
			NodeList entryList, 
			NodeList childNodes,
			Map<String, AdditionalIDRequest> additionalIDRequests) {
		boolean isApp = false;
		boolean isWF = false;
		boolean isToolkit = false;
		boolean isTemplate = false;
		boolean isSystem = false;
		boolean isHidden = false;
		String projectAcroynm = null;
		String projectName = null;
		String projectId = null;
		String branchAcronym = null;
		String branchName = null;
		String branchId = null;
		String snapshotAcronym = null;
		String snapshotName = null;
		String snapshotId = null;
		
		// Only direct children are inspected; text nodes have other node names and fall through
		// every branch.
		for (int childIndex=0; childIndex<childNodes.getLength(); childIndex++) {
			Node childNode = childNodes.item(childIndex);
			String nodeName = childNode.getNodeName();
			
			if ("project".equals(nodeName)) {
				NamedNodeMap nnm = childNode.getAttributes();
				// getAttributes returns null for nodes that are not elements, so the size guard
				// makes such nodes a no-op.
				int size = (nnm!=null ? nnm.getLength() : 0);
				
				for (int i=0; i<size; i++) {
					Node attr = nnm.item(i);
					String attrName = attr.getNodeName();
					
					if ("shortName".equals(attrName)) {
						projectAcroynm = attr.getNodeValue();
					} else if ("name".equals(attrName)) {
						projectName = attr.getNodeValue();
					} else if ("id".equals(attrName)) {
						projectId = attr.getNodeValue();
					} else if ("isToolkit".equals(attrName)) {
						isToolkit = "true".equals(attr.getNodeValue());
					} else if ("isTemplate".equals(attrName)) {
						isTemplate = "true".equals(attr.getNodeValue());
					} else if ("isSystem".equals(attrName)) {
						isSystem = "true".equals(attr.getNodeValue());
					} else if ("isHidden".equals(attrName)) {
						isHidden = "true".equals(attr.getNodeValue());
					} else if ("type".equals(attrName)) {
						// A single type attribute sets both flags. "app" makes an app, "solution"
						// makes a workflow, and any other value leaves both false, so
						// getProjectType returns null.
						isApp = "app".equals(attr.getNodeValue());
						isWF = "solution".equals(attr.getNodeValue());
					}
				}
			} else if ("branch".equals(nodeName)) {
				NamedNodeMap nnm = childNode.getAttributes();
				int size = (nnm!=null ? nnm.getLength() : 0);
				
				for (int i=0; i<size; i++) {
					Node attr = nnm.item(i);
					String attrName = attr.getNodeName();
					
					if ("acronym".equals(attrName)) {
						branchAcronym = attr.getNodeValue();
					} else if ("name".equals(attrName)) {
						branchName = attr.getNodeValue();
					} else if ("id".equals(attrName)) {
						branchId = attr.getNodeValue();
					}
				}
			} else if ("snapshot".equals(nodeName)) {
				NamedNodeMap nnm = childNode.getAttributes();
				int size = (nnm!=null ? nnm.getLength() : 0);
				
				for (int i=0; i<size; i++) {
					Node attr = nnm.item(i);
					String attrName = attr.getNodeName();
					
					if ("acronym".equals(attrName)) {
						snapshotAcronym = attr.getNodeValue();
					} else if ("name".equals(attrName)) {
						snapshotName = attr.getNodeValue();
					} else if ("id".equals(attrName)) {
						snapshotId = attr.getNodeValue();
					}
				}
			}
		}
		
		// Always created, so the returned ProjectInfo never holds a null additionalIds map, even
		// when nothing was requested.
		Map<String,String> additionalIds = new HashMap<String, String>();

		// Requires a non-null doc whenever requests are given.
		if ((additionalIDRequests!=null) && (!additionalIDRequests.isEmpty())) {
			entryList = doc.getElementsByTagName("objects");
						
			// The whole document must hold exactly one objects element.
			if (entryList.getLength()!=1) throw new RuntimeException("Object info not found");
			
			Node objectNode = entryList.item(0);
			childNodes = objectNode.getChildNodes();
			
			// Each direct child of objects is matched against the request map independently.
			for (int childIndex=0; childIndex<childNodes.getLength(); childIndex++) {
				Node childNode = childNodes.item(childIndex);
				// Declared per child, so an attribute missing on one object element is read as null
				// rather than taken from an earlier element.
				String name = null;
				String type = null;
				String objectId = null;
				String versionId = null;
				
				// Whitespace text nodes between elements have no attributes, so name and type stay
				// null and the lookup key becomes "null_null".
				NamedNodeMap nnm = childNode.getAttributes();
				int size = (nnm!=null ? nnm.getLength() : 0);
				
				for (int i=0; i<size; i++) {
					Node attr = nnm.item(i);
					String attrName = attr.getNodeName();
					
					if ("type".equals(attrName)) {
						type = attr.getNodeValue();
					} else if ("name".equals(attrName)) {
						name = attr.getNodeValue();
					} else if ("id".equals(attrName)) {
						objectId = attr.getNodeValue();
					} else if ("versionId".equals(attrName)) {
						versionId = attr.getNodeValue();
					}
				}
				
				// check if additional object information should be retrieved
				AdditionalIDRequest request = additionalIDRequests.get(name+"_"+type);
				
				// Key example: an object named "Order" with type "bpd" looks up "Order_bpd". A
				// matching request labelled "svc" stores its ids under "svc_id" and
				// "svc_versionId". Missing attributes store null values.
				if (request!=null) {
					if (request.isGetId) additionalIds.put(request.label+OBJECTID, objectId);
					if (request.isGetVersionId) additionalIds.put(request.label+VERSIONID, versionId);
				}
			}
		}

		// The booleans and strings are passed in the constructor's parameter order, not in the
		// order they were declared above.
		return new ProjectInfo(
				isWF, isApp, isToolkit, isTemplate, isSystem, isHidden,
				projectAcroynm, projectName, projectId, 
				branchId, branchName, branchAcronym, 
				snapshotId, snapshotName, snapshotAcronym, additionalIds);
	}

	/**
	 * Finds the object id of the environment variable set in the manifest. Callers turn it into
	 * the entry "objects/<id>.xml".
	 */
	private static String parsePackageXMLForEnvVarFile(ILog debug, byte[] content) {
		final String METHODNAME = "parsePackageXMLForEnvVarFile";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		
		String id = null;
		
		try {
			// Matches the object named "Environment Variables" with type "environmentVariableSet";
			// throws if the manifest has none.
			id = parsePackageXMLForObject(debug, content, "Environment Variables", "environmentVariableSet");
			
			return id;
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting - env var doc id '" + id + "'");
		}
	}

	/**
	 * Returns the id attribute of the first object element whose name matches and whose type
	 * matches, with a null type accepting any type. A null name returns the first object's id.
	 * Throws if nothing matches, so this method never returns null after a match attempt.
	 */
	private static String parsePackageXMLForObject(ILog debug, byte[] content, 
			String name, String type) {
		final String METHODNAME = "parsePackageXMLForObject";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering - Name '" + name + "', type '" + type + "'");
		
		String id = null;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			
			try {
				disableExternalEntities(dbf);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document doc = db.parse(new ByteArrayInputStream(content));
				NodeList entryList = doc.getElementsByTagName("object");
				
				for (int count=0; count<entryList.getLength(); count++) {
					Element elem = (Element) entryList.item(count);
					
					// getAttribute returns an empty string for a missing attribute, so a match on
					// name alone can return "".
					id = elem.getAttribute("id");
					
					String internalType = elem.getAttribute("type");
					String internalName = elem.getAttribute("name");
					
					// With name "X" and type null, the first object named X is returned whatever
					// its type.
					if ((name==null) 
							|| ((name.equals(internalName)) && ((type==null) || (type.equals(internalType)))))
					{
						return id;
					}
				}
			} catch (ParserConfigurationException | SAXException | IOException e) {
				throw new RuntimeException("Error parsing package.xml " + e, e);
			}
			
			// nothing found
			throw new RuntimeException("XML file for object '" + name + "' and type '" + type + "' not found");
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting - doc id '" + id + "'");
		}
	}

	/**
	 * Resolves a file id from the manifest to that file's path attribute; a null id returns the
	 * first file's path. Throws if no file element has the id.
	 */
	private static String parsePackageXMLForFile(ILog debug, byte[] content, String id) {
		final String METHODNAME = "parsePackageXMLForFile";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering - Id '" + id + "'");
		
		String internalId = null;
		String internalPath = null;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			
			try {
				disableExternalEntities(dbf);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document doc = db.parse(new ByteArrayInputStream(content));
				NodeList entryList = doc.getElementsByTagName("file");
				
				for (int count=0; count<entryList.getLength(); count++) {
					Element elem = (Element) entryList.item(count);
					
					internalId = elem.getAttribute("id");
					internalPath = elem.getAttribute("path");
					
					// The debug log in finally shows the path of the last file element examined,
					// even when the method throws.
					if ((id==null) || (id.equals(internalId))) return internalPath;
				}
			} catch (ParserConfigurationException | SAXException | IOException e) {
				throw new RuntimeException("Error parsing package.xml " + e, e);
			}
			
			// nothing found
			throw new RuntimeException("XML file for file with id '" + id + "' not found");
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, 
					"< Exiting - id '" + id + "', path '" + internalPath + "'");
		}
	}

	/**
	 * Returns the snapshot id of the dependency whose project shortName equals the given acronym.
	 * The generate method uses this id as the nested toolkit ZIP name "toolkits/<id>.zip".
	 */
	private static String parsePackageXMLForTKReference(ILog debug, byte[] content, String tkShortName) {
		final String METHODNAME = "parsePackageXMLForTKReference";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering - TK Acroynm '" + tkShortName + "'");
		
		String tkFileId = null;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			
			try {
				disableExternalEntities(dbf);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document doc = db.parse(new ByteArrayInputStream(content));
				NodeList entryList = doc.getElementsByTagName("dependency");
				
				for (int count=0; count<entryList.getLength(); count++) {
					String shortName = null;
					// Reset for each dependency so a snapshot id from an earlier toolkit is never
					// returned for a later one.
					tkFileId = null;
					
					Node tkNode = entryList.item(count);
					NodeList tkChildren= tkNode.getChildNodes();
					
					for (int childCount=0; childCount<tkChildren.getLength(); childCount++) {
						Node tkChild = tkChildren.item(childCount);
						String nodeName = tkChild.getNodeName();
						
						if ("project".equals(nodeName)) {
							NamedNodeMap nnm = tkChild.getAttributes();
							int size = nnm.getLength();
							
							for (int i=0; i<size; i++) {
								Node node = nnm.item(i);
								nodeName = node.getNodeName();
	
								if ("shortName".equals(nodeName)) {
									shortName = node.getNodeValue();
									break;
								}
							}							
						} else if ("snapshot".equals(nodeName)) {
							NamedNodeMap nnm = tkChild.getAttributes();
							int size = nnm.getLength();
							
							for (int i=0; i<size; i++) {
								Node node = nnm.item(i);
								nodeName = node.getNodeName();
	
								// No break here: if several id attributes appeared, the last one
								// read would win.
								if ("id".equals(nodeName)) {
									tkFileId = node.getNodeValue();
								}
							}							
						}
					}
					
					// Returns null when the matching dependency has no snapshot child with an id;
					// the caller treats that as an error.
					if ((shortName!=null) && (shortName.equals(tkShortName))) {
						return tkFileId;
					}
				}
			} catch (ParserConfigurationException | SAXException | IOException e) {
				throw new RuntimeException("Error parsing package.xml " + e, e);
			}
			
			// nothing found
			throw new RuntimeException("TK reference not found");
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, 
					"< Exiting - TK file id '" + tkFileId + "'");
		}
	}
	
	/**
	 * Parses an environment variable XML document and sets the defaultValue text of each envVar
	 * whose name is a key in envVars. It then serializes the whole document back to UTF-8 bytes.
	 * Variables not in the map keep their values, and keys with no matching envVar are ignored.
	 */
	private static byte[] updateEnvVarXML(ILog debug, Map<String, String> envVars, byte[] content) {
		final String METHODNAME = "updateEnvVarXML";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			
			try {
				disableExternalEntities(dbf);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document doc = db.parse(new ByteArrayInputStream(content));
				NodeList entryList = doc.getElementsByTagName("envVar");
				
				for (int count=0; count<entryList.getLength(); count++) {
					Node node = entryList.item(count);
					
					// Each envVar element must have a name attribute, because getNamedItem yields
					// null when it is absent and the chained call then fails.
					String name = node.getAttributes().getNamedItem("name").getNodeValue();
					
					NodeList childNodes = node.getChildNodes();
					
					for (int childIndex=0; childIndex<childNodes.getLength(); childIndex++) {
						Node childNode = childNodes.item(childIndex);
	
						if ("defaultValue".equals(childNode.getNodeName())) {
							// A key mapped to null leaves the value unchanged, while an empty
							// string clears it.
							String newValue = envVars.get(name);
							
							if (newValue!=null) {
								if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, 
										"Updating env var '" + name + "' from currentValue '" + childNode.getTextContent() 
										+ "' to new value '" + envVars.get(name) + "' (" + ((envVars.get(name).equals(childNode.getTextContent())) ? "unchangeg" : "changed") + ")");
								
								childNode.setTextContent(newValue);
							}
						}
					}
				}
				
				// needed to create string out of document			
		        TransformerFactory tf = TransformerFactory.newInstance();
		        Transformer transformer = tf.newTransformer();
		        
		        // The output has no XML declaration; the bytes are encoded as UTF-8 below
		        // regardless of the encoding the source declared.
		        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		        StringWriter writer = new StringWriter();
		        
		        transformer.transform(new DOMSource(doc), new StreamResult(writer));
		        
		        // Returned in place of the original entry bytes, and written as-is into the new
		        // archive.
		        return writer.getBuffer().toString().getBytes("UTF8");
			} catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
				throw new RuntimeException("Error parsing environment variable xml " + e, e);
			}
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
		}
	}
	
	/**
	 * Opens the archive at path plus "/" plus name and parses only the META-INF/package.xml entry.
	 * Returns null when the archive has no such entry.
	 */
	public static ProjectInfo extractProjectInfo(ILog debug, String twxFilePath, 
			String twxFileName, Map<String, AdditionalIDRequest> additionalIDRequests) {
		final String METHODNAME = "extractProjectName";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		
		String twxFileNameAndPath = twxFilePath + "/" + twxFileName;
		
		// Checked before the try, so a missing file surfaces as IllegalArgumentException and is
		// not wrapped.
		if (!new File(twxFileNameAndPath).exists()) throw new IllegalArgumentException("File '" + twxFileNameAndPath + "' does not exist");
		
		ProjectInfo projectInfo = null;
		
		try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(twxFileNameAndPath))) {
			ZipEntry zipEntry = null;
			
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				
				// Entries are read in archive order, and only the manifest is read.
				if (! "META-INF/package.xml".equals(entryName)) continue;
				
				if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, METHODNAME, "Found entry '" + entryName + "'");
				
				projectInfo = parsePackageXMLForProjectInfo(debug, 
						convertToByteArray(zipInputStream), additionalIDRequests);
				// Stops at the first manifest; the stream is positioned on that entry when
				// convertToByteArray reads from it.
				break;
			}
			
			return projectInfo;
		} catch (Exception e) {
			// Parse errors, including the RuntimeException for a missing target element, are
			// wrapped again with the archive path added to the message.
			throw new RuntimeException("Error extracting project info from zip file '" + twxFileNameAndPath + "' " + e, e);
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
		}
	}

	/**
	 * Patches only environment variables: it calls generatePatchedTWX with a null file list and
	 * returns the path of the new archive.
	 */
	public static String generatePatchedEnvVarTWX(ILog debug, GEO geo, String twxFilePath, 
			String twxFileName, Map<String, String> envVars) {
		final String METHODNAME = "generatePatchedEnvVarTWX";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		
		String newFile = null;
		
		try {
			return (newFile = generatePatchedTWX(debug, geo, twxFilePath, twxFileName, envVars, null));
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, 
					"< Exiting - Patched TWX '" + newFile + "'");
		}
	}

	/**
	 * Builds the output name in the input folder and returns it. Example: folder "/exp", file
	 * "App.twx" and a geo whose string form is EMEA give "/exp/EMEA App.twx". An existing file of
	 * that name is handed to createModifiedZIP as the target.
	 */
	public static String generatePatchedTWX(ILog debug, GEO geo, String twxFilePath, String twxFileName,
			Map<String, String> envVars, List<FilePatchInfo> fileList) {
		String inputTWXFileName = twxFilePath + "/" + twxFileName;
		String outputTWXFileName = twxFilePath + "/" + geo.toString()+" "+twxFileName;
		
		// generate new patched file with GEO name as prefix
		generatePatchedTWX(debug, inputTWXFileName, outputTWXFileName, envVars, fileList);
		
		return outputTWXFileName;
	}

	/**
	 * Loads every archive entry into a map and first rewrites the environment variable object, if
	 * envVars is non-empty. It then applies each FilePatchInfo in list order and writes the whole
	 * map to outputTWXFileName. Later patches see the bytes left by earlier ones, because each
	 * result is put back into the map before the next lookup. Any failure is wrapped with the
	 * input file name, and the output may not be written.
	 */
	public static void generatePatchedTWX(ILog debug, String inputTWXFileName, String outputTWXFileName,
			Map<String, String> envVars, List<FilePatchInfo> fileList) {
		final String METHODNAME = "generatePatchedEnvVarTWX";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		
		try {
			// read full zip file and exchange env var file with patched file			
			Map<String, byte[]> zipContent = parseZIP(debug, inputTWXFileName);
			
			// A null or empty map skips the step, so the manifest need not contain an environment
			// variable set.
			if ((envVars!=null) && (!envVars.isEmpty())) {
				String envVarFileNameXML = parsePackageXMLForEnvVarFile(debug, zipContent.get("META-INF/package.xml"));
				
				if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedTWX", 
						"Environment variable file 'objects/" + envVarFileNameXML + ".xml");
				
				// The entry is replaced under the same key, so the archive keeps its layout and
				// only the bytes change.
				zipContent.put("objects/" + envVarFileNameXML + ".xml", 
						updateEnvVarXML(debug, envVars, zipContent.get("objects/" + envVarFileNameXML + ".xml")));
			}
			
			if ((fileList!=null) && (!fileList.isEmpty())) {
				for (FilePatchInfo filePatchInfo : fileList) {
					// A non-empty toolkit acronym means the object lives inside a nested toolkit
					// ZIP; otherwise it is patched in the outer archive.
					if ((filePatchInfo.tkName!=null) && (filePatchInfo.tkName.length()>0)) {
						String tkZIP = parsePackageXMLForTKReference(debug, zipContent.get("META-INF/package.xml"), filePatchInfo.tkName);
						
						if (tkZIP==null) {
							throw new RuntimeException("No TK with acronym '" + filePatchInfo.tkName + "' could be found");
						} else {
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedTWX", 
									"File 'toolkits/" + tkZIP + ".zip' will be patched");
							// The nested ZIP is looked up by the snapshot id of the dependency.
							// Example: snapshot id "s1" selects entry "toolkits/s1.zip".
							byte[] tkContent = zipContent.get("toolkits/" + tkZIP + ".zip");
							
							// The nested ZIP is expanded into its own entry map, and the object
							// and file lookups below use the toolkit's own manifest.
							Map<String, byte[]> tkZipContent = parseZIP(debug, "toolkits/" + tkZIP + ".zip", new ByteArrayInputStream(tkContent));
							
							// Returns the object id, which names the entry "objects/<id>.xml"
							// inside the toolkit.
							String fileNameXML = parsePackageXMLForObject(debug, tkZipContent.get("META-INF/package.xml"), 
									filePatchInfo.name, filePatchInfo.type);
							
							if (fileNameXML==null) {
								throw new RuntimeException("No file for name '" + filePatchInfo.name + "' and type '" + filePatchInfo.type 
										+ "' could be found in 'toolkits/" + tkZIP + ".zip'");
							} else {
								if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedTWX", 
										"File 'toolkits/" + tkZIP + ".zip/objects/" + fileNameXML + ".xml' will be patched");
								
								// updateFile returns the patched text and any openAPI file
								// reference found in the object.
								PatchResult patchResult = updateFile(debug, 
										"objects/" + fileNameXML + ".xml", 
										tkZipContent.get("objects/" + fileNameXML + ".xml"), filePatchInfo);
								
								tkZipContent.put("objects/" + fileNameXML + ".xml", patchResult.patchedFile.getBytes("UTF8"));
								
								// Inside toolkits, the referenced file is patched whenever a
								// reference exists, without the url-key check used for the outer
								// archive.
								if (patchResult.hasReference()) {
									// The reference is a file id; its path attribute in the
									// toolkit manifest gives the entry "files/<ref>/<path>".
									String openAPIFileName = parsePackageXMLForFile(debug, tkZipContent.get("META-INF/package.xml"), patchResult.openAPIRef); 
									
									if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedTWX", 
											"File 'toolkits/" + tkZIP + ".zip/files/" + patchResult.openAPIRef + "/" + openAPIFileName + "' will be patched");
									
									// A copy of the patch info with type TWXASOPENAPI applies the
									// same instructions to the referenced file.
									PatchResult openAPIPatchResult = updateFile(debug, 
												"files/" + patchResult.openAPIRef + "/" + openAPIFileName, 
												tkZipContent.get("files/" + patchResult.openAPIRef + "/" + openAPIFileName), 
												new FilePatchInfo(filePatchInfo, FilePatchInfo.PATCHTYPE.TWXASOPENAPI));
									
									tkZipContent.put("files/" + patchResult.openAPIRef + "/" + openAPIFileName, 
											openAPIPatchResult.patchedFile.getBytes("UTF8"));
								}
								
								// The toolkit ZIP is rebuilt from its updated map and replaces the
								// old nested entry, so later patches to the same toolkit start
								// from these bytes.
								zipContent.put("toolkits/" + tkZIP + ".zip", createModifiedZIP(tkZipContent));
							}
						}
					} else {
						// patch file in current zip (process app, workflow)
						String fileNameXML = parsePackageXMLForObject(debug, zipContent.get("META-INF/package.xml"), 
								filePatchInfo.name, filePatchInfo.type);
						
						if (fileNameXML==null) {
							throw new RuntimeException("No file for name '" + filePatchInfo.name + "' and type '" + filePatchInfo.type 
									+ "' could be found");
						} else {
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedTWX", 
									"File 'objects/" + fileNameXML + ".xml' will be patched");
							
							// Same flow as for toolkits, but on the outer archive's own manifest
							// and entries.
							PatchResult patchResult = updateFile(debug, 
									"objects/" + fileNameXML + ".xml", 
									zipContent.get("objects/" + fileNameXML + ".xml"), filePatchInfo);
							
							zipContent.put("objects/" + fileNameXML + ".xml", patchResult.patchedFile.getBytes("UTF8"));
							
							// The referenced file is rewritten only when the instructions map
							// contains a "url" key.
							if ((patchResult.hasReference()) 
									&& (filePatchInfo.mappingAS.containsKey("url"))) {
								// replace jar file reference in zip archive
								String openAPIFileName = parsePackageXMLForFile(debug, zipContent.get("META-INF/package.xml"), patchResult.openAPIRef); 
									
								if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedTWX", 
										"File 'files/" + patchResult.openAPIRef + "/" + openAPIFileName + "' will be patched");
								
								PatchResult openAPIPatchResult = updateFile(debug, 
											"files/" + patchResult.openAPIRef + "/" + openAPIFileName, 
											zipContent.get("files/" + patchResult.openAPIRef + "/" + openAPIFileName), 
											new FilePatchInfo(filePatchInfo, FilePatchInfo.PATCHTYPE.TWXASOPENAPI));
									
								zipContent.put("files/" + patchResult.openAPIRef + "/" + openAPIFileName, 
											openAPIPatchResult.patchedFile.getBytes("UTF8"));
							}
						}
					}
				}
			}
			
			// write patched file to disk
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedTWX", "Writing patched zip to disk '" + outputTWXFileName + "'");
			
			// Every entry is written from the map, including untouched ones, so the output has the
			// same entry names as the input.
			createModifiedZIP(zipContent, outputTWXFileName);
		} catch (Exception e) {
			// Broad catch: failures in parsing, patching or writing all become one
			// RuntimeException naming the input archive.
			throw new RuntimeException("Error patching zip file '" + inputTWXFileName + "' " + e, e);
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, 
					"< Exiting - Patched TWX '" + outputTWXFileName + "'");
		}
	}
	
	/**
	 * Returns a map from each envVar name to its defaultValue text, taken from the archive's
	 * environment variable object. It throws when the manifest lists no such object.
	 */
	public static Map<String,String> getEnviromentVariables(ILog debug, String twxFilePath, String twxFileName) {
		final String METHODNAME = "getEnviromentVariables";
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");
		
		String twxFileNameAndPath = twxFilePath + "/" + twxFileName;
		Map<String, String> envVars = new HashMap<String, String>();
		
		try {
			// read full zip file
			Map<String, byte[]> zipContent = parseZIP(debug, twxFileNameAndPath);
			
			// Same manifest lookup as the patch path, so reading and patching use the same object.
			String envVarFileNameXML = parsePackageXMLForEnvVarFile(debug, zipContent.get("META-INF/package.xml")); 
			
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, 
					"Environment variable file 'objects/" + envVarFileNameXML + ".xml");
						
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				disableExternalEntities(dbf);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				// The manifest id names the entry "objects/<id>.xml"; a missing entry gives a null
				// byte array and the parse fails.
				Document doc = db.parse(new ByteArrayInputStream(zipContent.get("objects/" + envVarFileNameXML + ".xml")));
				NodeList entryList = doc.getElementsByTagName("envVar");
				
				for (int count=0; count<entryList.getLength(); count++) {
					Node node = entryList.item(count);
					
					String name = node.getAttributes().getNamedItem("name").getNodeValue();
					
					NodeList childNodes = node.getChildNodes();
					
					for (int childIndex=0; childIndex<childNodes.getLength(); childIndex++) {
						Node childNode = childNodes.item(childIndex);
	
						if ("defaultValue".equals(childNode.getNodeName())) {
							if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, 
									"Extracting env var '" + name + "' with value '" + childNode.getTextContent() + "'");
							
							// When an envVar name repeats, or an envVar has several defaultValue
							// children, the last one read wins.
							envVars.put(name, childNode.getTextContent());
						}
					}
				}

				// Parse errors from the inner try are wrapped here, then wrapped again by the
				// outer catch with the archive path added.
				return envVars;
			} catch (ParserConfigurationException | SAXException | IOException e) {
				throw new RuntimeException("Error parsing environment variable xml " + e, e);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error extracting environment variables from zip file '" + twxFileNameAndPath + "' " + e, e);
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
		}
	}
	
	/**
	 * Example run: overrides several environment variables and a TWXAS patch of an object inside a
	 * toolkit on a workflow export. It prints the path of the patched copy.
	 */
	private static void samplePatchWFTWX() {
		SimpleLoggingImpl debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		
		Map<String, String> envVars = new HashMap<String, String>();
		
		envVars.put("adpEnabled", "false");
		envVars.put("adpHost", "");
		envVars.put("adpUsername", "");
		envVars.put("adpPassword", "");
		envVars.put("adpProjectID", "");
		envVars.put("documentUploadPage", "https://workspace.example/public-app/Client%20Onboarding%20Document%20Upload(CODU)");
		envVars.put("emailID", "demo.mailbox@example.com");
		envVars.put("emailPassword", "<EMAIL_PASSWORD>");
		envVars.put("rpaBotExecutionUser", "cp4badmin2");
		envVars.put("rpaServer", "https://rpa.example");
		envVars.put("tosName", "OS3");
		
		// The first argument is the toolkit acronym, so this patch targets the nested toolkit ZIP
		// and not the outer archive.
		FilePatchInfo filePatchInfoAS = new FilePatchInfo(
				"COTK", 
				"client_onboarding_decisions", "process", 
				ZIPFileHandler.FilePatchInfo.PATCHTYPE.TWXAS);
		filePatchInfoAS.addInstructions("project", "cp4badmin.client_onboarding",
				"sample.user_example.com.client_onboarding");
		filePatchInfoAS.addInstructions("url",
				"/ads/runtime/api/v1/deploymentSpaces/embedded/decisions/cp4badmin%252Fclient_onboarding%252Fclient_onboarding_decisions%252FclientOnboardingDecisionsDecisionService%252F1.0.0%252FclientOnboardingDecisionsDecisionService-1.0.0.jar", 
				"/ads/runtime/api/v1/deploymentSpaces/embedded/decisions/sample%252Fuser_example%252Fcom%252Fclient_onboarding%252Fclient_onboarding_decisions%252FclientOnboardingDecisionsDecisionService%252F1.0.0%252FclientOnboardingDecisionsDecisionService-1.0.0.jar");
		
		String wfFilePath = "D:\\02 Develop\\github\\cp4ba-client-onboarding-scenario\\22.0.1\\Solution Exports\\Business Automation Workflow\\";
		String wfFileName = "Client_Onboarding.twx";
		List<FilePatchInfo> filesToPatchWF = new ArrayList<FilePatchInfo>(); 
		
		filesToPatchWF.add(filePatchInfoAS);
		
		// GEO.DEFAULT's string form becomes the prefix of the output file name.
		System.out.println(generatePatchedTWX(debug, GEO.DEFAULT, wfFilePath, wfFileName, envVars, filesToPatchWF));
	}
	
	/**
	 * Example run on an application export: no environment variables, and two patches applied in
	 * list order to objects in the outer archive.
	 */
	private static void samplePatchAPPTWX() {
		SimpleLoggingImpl debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");

		// patching BAA
		FilePatchInfo filePatchInfoAS = new FilePatchInfo(
				null, 
				"client_onboarding_decisions", "process", 
				ZIPFileHandler.FilePatchInfo.PATCHTYPE.TWXAS);
		filePatchInfoAS.addInstructions("project", "cp4badmin.client_onboarding",
				"sample.user_example.com.client_onboarding");
		filePatchInfoAS.addInstructions("url",
				"/ads/runtime/api/v1/deploymentSpaces/embedded/decisions/cp4badmin%252Fclient_onboarding%252Fclient_onboarding_decisions%252FclientOnboardingDecisionsDecisionService%252F1.0.0%252FclientOnboardingDecisionsDecisionService-1.0.0.jar", 
				"/ads/runtime/api/v1/deploymentSpaces/embedded/decisions/sample%252Fuser_example%252Fcom%252Fclient_onboarding%252Fclient_onboarding_decisions%252FclientOnboardingDecisionsDecisionService%252F1.0.0%252FclientOnboardingDecisionsDecisionService-1.0.0.jar");

		// A null toolkit acronym patches the object in the outer archive; REPLACETEXT is a plain
		// text replacement type.
		FilePatchInfo filePatchInfoOS = new FilePatchInfo(
				null, 
				"Client Onboarding Template","process", 
				ZIPFileHandler.FilePatchInfo.PATCHTYPE.REPLACETEXT);
		filePatchInfoOS.addInstructions("BAWTOS", "OS3");
		
		String baaFilePath = "D:\\02 Develop\\github\\cp4ba-client-onboarding-scenario\\22.0.1\\Solution Exports\\Business Automation Application";
		String baaFileName = "Client_Onboarding_Template.twx";
		List<FilePatchInfo> filesToPatchAPP = new ArrayList<FilePatchInfo>(); 
		
		filesToPatchAPP.add(filePatchInfoAS);
		filesToPatchAPP.add(filePatchInfoOS);
		
		System.out.println(generatePatchedTWX(debug, GEO.DEFAULT, baaFilePath, baaFileName, 
				null, filesToPatchAPP));
	}
	
	/**
	 * Manual driver: prints the project info of one export, then either runs the two sample
	 * patches or, when the flag is false, runs renaming, extra-id and environment variable
	 * scenarios.
	 */
	public static void main(String[] args) {
		boolean doApp = false;
		boolean doWF = true;		
		boolean generateSaaSPatchedFiles = true;
		
		SimpleLoggingImpl debugLog = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		String twxPath = "D:\\02 Develop\\github\\cp4ba-client-onboarding-scenario\\23.0.2\\Solution Exports\\Business Automation Workflow\\";
		String twxName = "Client_Onboarding.twx";
		
		// read project info for basic anaylsis
		TWXFileHandler.ProjectInfo twxProjectInfo = extractProjectInfo(debugLog, twxPath, twxName, null);
		
		// Printed through ProjectInfo.toString(0), which lists each dependency on its own line.
		System.out.println(twxProjectInfo);
		
		
		// With this flag set, only the two sample methods run and the else block is skipped.
		if (generateSaaSPatchedFiles) {
			samplePatchWFTWX();
			samplePatchAPPTWX();
		} else {
			String sourceName = "client_onboarding_decisions";
			String targetName = "co_decisions";

			String sourceProject = "cp4badmin.client_onboarding";
			String targetProject = "cp4admin.client_onboarding";
			
			String sourceUrl = "/ads/runtime/api/v1/deploymentSpaces/embedded/decisions/cp4badmin%252Fclient_onboarding%252Fclient_onboarding_decisions%252FclientOnboardingDecisionsDecisionService%252F1.0.0%252FclientOnboardingDecisionsDecisionService-1.0.0.jar";
			String targetUrl = "/ads/runtime/api/v1/deploymentSpaces/embedded/decisions/cp4admin%252Fclient_onboarding%252Fco_decisions%252FCODecisionsDecisionService%252F1.0.0%252FCODecisionsDecisionService-1.0.0.jar";
			
			SimpleLoggingImpl debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
					
			// Off by default, so only the workflow patch below runs in this block.
			if (doApp) {
				FilePatchInfo filePatchInfoAS = new FilePatchInfo(
						null, 
						"client_onboarding_decisions", "process", 
						ZIPFileHandler.FilePatchInfo.PATCHTYPE.TWXAS);
				// Three instruction pairs rename the decision service's name, project and url in
				// one TWXAS patch.
				filePatchInfoAS.addInstructions("name",sourceName, targetName);
				filePatchInfoAS.addInstructions("project", sourceProject, targetProject);
				filePatchInfoAS.addInstructions("url",
						sourceUrl, 
						targetUrl);
				
				String baaFilePath = "D:\\02 Develop\\ws\\TechJam\\CP4BA-DeploymentAutomation\\resources\\deployment\\common-22.0.1\\6_BAA";
				String baaFileName = "Client_Onboarding_Template - 1.0.0.twx";
				List<FilePatchInfo> filesToPatchAPP = new ArrayList<FilePatchInfo>(); 
				
				filesToPatchAPP.add(filePatchInfoAS);
				
				System.out.println(generatePatchedTWX(debug, GEO.DEFAULT, baaFilePath, baaFileName, 
						null, filesToPatchAPP));
			}
			
			if (doWF) {
				FilePatchInfo filePatchInfoAS = new FilePatchInfo(
						"COTK", 
						"client_onboarding_decisions", "process", 
						ZIPFileHandler.FilePatchInfo.PATCHTYPE.TWXAS);
				filePatchInfoAS.addInstructions("name",sourceName, targetName);
				filePatchInfoAS.addInstructions("project", sourceProject, targetProject);
				filePatchInfoAS.addInstructions("url",
						sourceUrl, 
						targetUrl);
				
				String wfFilePath = "D:\\02 Develop\\ws\\TechJam\\CP4BA-DeploymentAutomation\\resources\\deployment\\common-22.0.1\\4_WF";
				String wfFileName = "Client_Onboarding.twx";
				List<FilePatchInfo> filesToPatchWF = new ArrayList<FilePatchInfo>(); 
				
				filesToPatchWF.add(filePatchInfoAS);
				
				System.out.println(generatePatchedTWX(debug, GEO.DEFAULT, wfFilePath, wfFileName, 
						null, filesToPatchWF));
			}
			
			
			/*
			 * test reading additional metadata for services flow
			 */
			twxPath = "D:\\02 Develop\\ws\\TechJam\\CP4BA-DeploymentAutomation\\resources\\deployment\\common-21.0.3\\5_WF";
			// The following call asks for the id of the object named "New Client Onboarding
			// Request" with type "bpd". It is stored under "serviceFlow_id".
			twxName = "Client_Onboarding.twx";
			
			// read project info for basic anaylsis
			twxProjectInfo = extractProjectInfo(debug, twxPath, twxName, 
					AdditionalIDRequest.addIDRequest(null, "serviceFlow", "bpd", "New Client Onboarding Request", true, false));
			
			System.out.println(twxProjectInfo);
					
			
			/*
			 * test patching of environment variables and toolkit files
			 */
			Map<String, String> envVar = new HashMap<String, String>();
			
			envVar.put("evObjectStoreName", "TARGET");
			
			// Built but never added to the list passed below, so only the workflow patch is
			// applied.
			FilePatchInfo filePatchInfoAPP = new FilePatchInfo(
					null, 
					"Client Onboarding Template","process", 
					ZIPFileHandler.FilePatchInfo.PATCHTYPE.REPLACETEXT);
			filePatchInfoAPP.addInstructions("BAWTOS", "TARGET");
			
			Map<String, String> envVarWF = new HashMap<String, String>();
			
			envVarWF.put("tosName", "TARGET");
			
			FilePatchInfo filePatchInfoWF = new FilePatchInfo(
					"COTK", 
					"client_onboarding_decisions","process", 
					ZIPFileHandler.FilePatchInfo.PATCHTYPE.REPLACETEXT);
			// The pattern and replacement are passed unchanged to the REPLACETEXT patch.
			filePatchInfoWF.addInstructions("cp4badmin\\.", "cp4admin\\.");
			
			List<FilePatchInfo> files = new ArrayList<FilePatchInfo>();
			
			files.add(filePatchInfoWF);

			// Patches both the environment variable object and the toolkit object, and writes a
			// copy prefixed with the EMEA geo's string form.
			System.out.println(generatePatchedTWX(debug, GEO.EMEA, twxPath, twxName, envVarWF, files));
			
			// Prints the messages that this debug instance has collected.
			System.out.println(debug.getLogMessageString());
		}
	}
}
