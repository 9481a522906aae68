/*
 * Reads a ZIP archive into a map from entry name to bytes, patches single entries in memory and
 * compresses a map back into a new archive. parseZIP fills the map. updateFile decodes one entry
 * as UTF-8 and picks a patcher from the FilePatchInfo patch type: ordered regex replacement for
 * REPLACETEXT, DOM attribute rewriting of an externalService definition for TWXAS, or literal URL
 * replacement for TWXASOPENAPI. Each patcher returns a PatchResult, and only the TWXAS path can
 * carry back a swagger reference. createModifiedZIP then turns the updated map into bytes or a
 * file.
 */
package com.ibm.dba.swat.cp4ba.tools.util.general;

import static com.ibm.dba.swat.cp4ba.tools.enums.LogLevel.FINE;
import static com.ibm.dba.swat.cp4ba.tools.enums.LogLevel.FINEST;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler.FilePatchInfo.PATCHTYPE;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so the class is a helper base; being abstract it cannot be instantiated,
 * and subclasses reach the protected methods directly.
 */
public abstract class ZIPFileHandler {
	
	/**
	 * Passed as the source name to every log level check and log call in this class.
	 */
	public static final String CLASSNAME = ZIPFileHandler.class.getName();
	
	/**
	 * Describes how to patch one entry: REPLACETEXT reads textReplExecutionOrder and
	 * mappingTextRepl, while TWXAS and TWXASOPENAPI read only mappingAS.
	 */
	public static class FilePatchInfo {
		public static enum PATCHTYPE {REPLACETEXT("ReplaceText"), TWXAS("TWXASService"), TWXASOPENAPI("TWXASOPENAPI");
			public final String label;
			PATCHTYPE(String label) {
				this.label = label;
			}
			/**
			 * Compares str with each label ignoring case, so "twxasservice" yields TWXAS; an
			 * unknown string or null matches nothing and throws IllegalArgumentException.
			 */
			public static PATCHTYPE parse(String str) {
				if (PATCHTYPE.REPLACETEXT.label.equalsIgnoreCase(str)) return REPLACETEXT;
				if (PATCHTYPE.TWXAS.label.equalsIgnoreCase(str)) return TWXAS;
				if (PATCHTYPE.TWXASOPENAPI.label.equalsIgnoreCase(str)) return TWXASOPENAPI;
				throw new IllegalArgumentException(str+" is not a known patch type");
			}
		};
		public String tkName;
		public String name;
		public String type;
		public PATCHTYPE patchType;
		/**
		 * Keys of mappingTextRepl in the order updateFile applies them; the same key can appear
		 * twice if addInstructions is called twice with it.
		 */
		public List<String> textReplExecutionOrder;
		public Map<String, String> mappingTextRepl;
		/**
		 * Keys such as "name", "project" or "url" map to an entry whose key is the value expected
		 * now and whose value is the replacement.
		 */
		public Map<String, Map.Entry<String, String>> mappingAS;
		
		
		/**
		 * Copies references rather than contents, so the new instance shares the list and maps
		 * with the source and later additions show up in both.
		 */
		public FilePatchInfo(FilePatchInfo filePatchInfo, PATCHTYPE patchType) {
			this.tkName = filePatchInfo.tkName;
			this.name = filePatchInfo.name;
			this.type = filePatchInfo.type;
			this.patchType = patchType;
			this.textReplExecutionOrder = filePatchInfo.textReplExecutionOrder;
			this.mappingTextRepl = filePatchInfo.mappingTextRepl;
			this.mappingAS = filePatchInfo.mappingAS;
		}
		
		/**
		 * Leaves the instruction collections null; the addInstructions methods create them on
		 * first use.
		 */
		public FilePatchInfo(String tkName, String name, String type, PATCHTYPE patchType) {
			this.tkName = tkName;
			this.name = name;
			this.type = type;
			this.patchType = patchType;
		}
		
		public FilePatchInfo(String tkName, String name, String type, PATCHTYPE patchType, 
				List<String> executionOrder, Map<String, String> varMapping, Map<String, Map.Entry<String, String>> varMappingPatch	) {
			this.tkName = tkName;
			this.name = name;
			this.type = type;
			this.patchType = patchType;
			this.textReplExecutionOrder = executionOrder;
			this.mappingTextRepl = varMapping;
			this.mappingAS = varMappingPatch;
		}
		
		/**
		 * Ignored unless the type is REPLACETEXT; a repeated from is listed twice in the order but
		 * keeps only the last to in the map.
		 */
		public void addInstructions(String from, String to) {
			if (patchType==PATCHTYPE.REPLACETEXT) {
				if (textReplExecutionOrder==null) textReplExecutionOrder = new ArrayList<String>();
				if (mappingTextRepl==null) mappingTextRepl = new HashMap<String, String>(); 
				textReplExecutionOrder.add(from);
				mappingTextRepl.put(from, to);
			}
		}
		
		/**
		 * Ignored unless the type is exactly TWXAS, so TWXASOPENAPI mappings must arrive through a
		 * constructor; the second argument becomes the entry key (the expected current value) and
		 * the third the replacement.
		 */
		public void addInstructions(String param, String name, String project) {
			if (patchType==PATCHTYPE.TWXAS) {
				if (mappingAS==null) mappingAS = new HashMap<String, Map.Entry<String, String>>(); 
				mappingAS.put(param, new AbstractMap.SimpleEntry<String, String>(name, project));
			}
		}
	}
	
	/**
	 * Result of one updateFile call: the patched text and an optional reference that only the
	 * service definition patcher sets.
	 */
	public static class PatchResult {
		public String patchedFile;
		public String openAPIRef;
		public PatchResult(String content, String ref) {
			this.patchedFile = content;
			this.openAPIRef = ref;
		}
		/**
		 * Indicates whether the TWX has an openAPI reference.
		 * The reference is only present in @see PATCHTYPE.TWXAS
		 * @return true if the TWX has a reference
		 */
		public boolean hasReference() {
			// Any non-null reference counts, including an empty string.
			if (openAPIRef!=null) return true;
			else return false;
		}
	}
	
	/**
	 * Filled by the DOM patcher; modified tells the string overload whether the document must be
	 * serialized again.
	 */
	private static class TransformServiceDefinitionResult {
		public String swaggerRef = null;
		public boolean modified = false;
	}

	

	/**
	 * Reads the remaining content of the current ZIP entry
	 * @param inputStreamIn stream positioned at the entry to read
	 * @return the entry content
	 * @throws IOException
	 */
	protected static byte[] convertToByteArray(ZipInputStream inputStreamIn) throws IOException  {
		// Util.copy reads until the current entry ends, so the array holds only that entry's
		// bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.copy(inputStreamIn, out);
		return out.toByteArray();
	}
	
	/**
	 * Update a file with content patch
	 * @param fileContentBinary UTF-8 encoded file content
	 * @param mapping patch instructions
	 * @return the patched content
	 */
	protected static PatchResult updateFile(final ILog log, final String filename, final byte[] fileContentBinary, final FilePatchInfo mapping) {
		// The level checks are done once here, so the logging inside the loop costs no repeated
		// lookups.
		final boolean fineLoggable = log.isFineLoggable(CLASSNAME);
		final boolean finestLoggable = log.isFinestLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (fineLoggable) log.log(FINE, CLASSNAME, "updateFile", "> Entering '"+filename+"'");
		
		try {
			// The "UTF8" alias names the UTF-8 charset; the checked exception it declares is
			// wrapped at the catch below.
			final String content = new String(fileContentBinary,"UTF8");
			String patchedContent = content;
			// The two structured patch types return at once; the finally block still logs the exit
			// and elapsed time.
			if (mapping.patchType==PATCHTYPE.TWXAS) {
				return transformServiceDefinition(log, filename, patchedContent, mapping.mappingAS);
				
			} else if (mapping.patchType==PATCHTYPE.TWXASOPENAPI) {
				return transformOpenAPISpec(log, filename, patchedContent, mapping.mappingAS);
				
			} else if (mapping.patchType==PATCHTYPE.REPLACETEXT) {
				// replaces variable names in file contents:
				for (String varKey : mapping.textReplExecutionOrder) {
					final String varValue = mapping.mappingTextRepl.get(varKey);
	
					// Check if we have different values.
					// If they're the same then GOTO next entry as we don't need to update this one:
					if (varKey.equals(varValue)) {
						if (finestLoggable) log.log(FINEST, CLASSNAME, "updateFile", "Skipping update for key '"+varKey+"' - target value is identical");
						continue;
					}
	
					
					final String oldContent;
					if (fineLoggable) oldContent = patchedContent; else oldContent = null; // only calc if log level is FINE
					// String.replaceAll treats varKey as a regular expression and varValue as a
					// replacement pattern, so a key "v.1" also matches "vx1" and a "$" in the
					// value refers to a group.
					patchedContent = patchedContent.replaceAll(varKey,varValue);
					if (finestLoggable) log.log(FINEST, CLASSNAME, "updateFile", "Modified '"+(!oldContent.equals(patchedContent))+"' for key '"+varKey+"' - new value '"+varValue+"'");
				}
				// Compared with the decoded original, so this reports whether any rule at all
				// changed the text.
				if (fineLoggable) log.log(FINE, CLASSNAME, "updateFile", "Overall file '"+filename+"' modified '"+(!content.equals(patchedContent))+"'");
				return new PatchResult(patchedContent, null);
				
			} else {
				// Reached only when patchType is null, since the three enum constants are handled
				// above.
				throw new RuntimeException("Unknown PatchType");
			}
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Error parsing file content "+e, e);
		} finally {
			// Runs on every return and exception path, so each call logs its exit together with
			// the elapsed milliseconds.
			if (fineLoggable) log.log(FINE, CLASSNAME, "updateFile", 
					System.currentTimeMillis()-start, "< Exiting '"+filename+"'");
		}
	}

	/**
	 * Patches the automation service reference of a service definition
	 * @param log
	 * @param filename
	 * @param content
	 * @param mappingAS Keys: name, project  Values (key,value) - current value and new value
	 * @return the patched content and the swagger reference, if any
	 */
	private static PatchResult transformServiceDefinition(
			final ILog log, 
			final String filename,
			final String content, 
			final Map<String, Map.Entry<String, String>> mappingAS) {
		final boolean fineLoggable = log.isFineLoggable(CLASSNAME);
		if (fineLoggable) log.log(FINE, CLASSNAME, "transformServiceDefinition", "> Entering '"+filename+"'");
		
		try {
			// A parse error, an XPath error or a missing externalService all land in the catch
			// below and come back wrapped as a RuntimeException.
			final Document doc = XMLUtil.loadDocument(content);
			final TransformServiceDefinitionResult result = transformServiceDefinition(log, filename, doc, mappingAS);
			final String openAPIRef = result.swaggerRef;
			final String patchedContent;
			// Serializes again only when an attribute changed; otherwise the original text is
			// returned unchanged, formatting included.
			if (result.modified) {
				// Merges adjacent text nodes before serialization.
				doc.getDocumentElement().normalize();
				patchedContent = XMLUtil.transformToString(doc);
			} else {
				patchedContent = content;
			}
			if (fineLoggable) log.log(FINE, CLASSNAME, "transformOpenAPISpec", "Has been modified '"+result.modified+"'");
			return new PatchResult(patchedContent, openAPIRef);
				
		} catch (Exception e) {
			throw new RuntimeException("Error patching service definition "+e, e);
		} finally {
			if (fineLoggable) log.log(FINE, CLASSNAME, "transformServiceDefinition", "< Exiting '"+filename+"'");
		}
	}
	

	/**
	 * Transform the OpenAPI spec. Currently just a string replacement of url value
	 * @param log
	 * @param filename
	 * @param content
	 * @param mappingAS Key: url  Value (key,value) - current value and new value
	 * @return the patched content
	 */
	private static PatchResult transformOpenAPISpec(
			final ILog log, 
			final String filename,
			final String content, 
			final Map<String, Map.Entry<String, String>> mappingAS) {
		
		final boolean fineLoggable = log.isFineLoggable(CLASSNAME);
		if (fineLoggable) log.log(FINE, CLASSNAME, "transformOpenAPISpec", "> Entering '"+filename+"'");
		
		try {
			// Only the "url" key is read; any other keys in the map have no effect here.
			final Map.Entry<String, String> entry = mappingAS.get("url");
			
			// Thrown inside the try, so it reaches the caller wrapped a second time by the catch
			// below.
			if (entry==null) throw new RuntimeException("Parameter 'url' not specified with current and new value for to update OpenAPI spec");
			
			final String oldUrlValue = entry.getKey();
			final String newUrlValue = entry.getValue();
			
			// The old URL and the new one are both taken literally.
			final String patchedContent = content.replace(oldUrlValue, newUrlValue);
			
			if (fineLoggable) log.log(FINE, CLASSNAME, "transformOpenAPISpec", "Has been modified '"+(!content.equals(patchedContent))+"' for key '"+oldUrlValue+"' - new value '"+newUrlValue+"'");
			return new PatchResult(patchedContent, null);
		} catch (Exception e) {
			throw new RuntimeException("Error patching service definition "+e, e);
		} finally {
			if (fineLoggable) log.log(FINE, CLASSNAME, "transformOpenAPISpec", "< Exiting '"+filename+"'");
		}
	}
	
	/**
	 * Works on the parsed DOM in place: it renames the single externalService element, then scans
	 * its direct children for a rest binding, renaming it and reading its swagger reference; the
	 * caller serializes only when modified is set.
	 */
	private static TransformServiceDefinitionResult transformServiceDefinition(
			final ILog log, 
			final String filename,
			final Document doc, 
			final Map<String, Map.Entry<String, String>> mappingAS) 
			throws XPathExpressionException {
		
		final boolean fineLoggable = log.isFineLoggable(CLASSNAME);
		if (fineLoggable) log.log(FINE, CLASSNAME, "transformServiceDefinition", "> Entering '"+filename+"'");
		
		try {
			final TransformServiceDefinitionResult result = new TransformServiceDefinitionResult();

			// A new XPath object is created on each call rather than shared.
			final XPath xpath = XPathFactory.newInstance().newXPath();
			
			/*
			 * <externalService name="<cp4ba_project>" registry="$/System Data/.AutomationServices/Projects/" type="application/opennav">
               <extensionElements>
                  <automationServiceRestBinding name="<capability_name>" project="<process_application_name>">
                        <restBinding restBindingType="swaggerSpec" swaggerRef="content:{{swagger.json}}"/>
					</automationServiceRestBinding>
				</extensionElements>
                <interface automationServiceType="pureApplication" isAutomationService="true">
					<service definedByOpenAPI="true"/>
				</interface>
			</externalService>
			 */
			final String xpathBase = "//teamworks/process/bpmn2Model/definitions/endPoint/extensionElements/externalService";
			// The leading "//" lets the teamworks element sit anywhere in the document.
			final XPathExpression exprEndPoint = xpath.compile(xpathBase);

			final NodeList namedNodes = (NodeList) exprEndPoint.evaluate(doc, XPathConstants.NODESET);
			// Exactly one match is required; zero or several matches fall through to the exception
			// at the else branch.
			if (namedNodes.getLength()==1) {
				final Map.Entry<String, String> entryName = mappingAS.get("name");
				final Map.Entry<String, String> entryProject = mappingAS.get("project");
				
				// Both entries are looked up once; either may be absent, but not both.
				if (entryName==null && entryProject==null)
					throw new RuntimeException("At least one of the two parameters 'name' and 'project' need to be specified to update automation service reference");
				
				final Element externalService = (Element)namedNodes.item(0);
				
				if (entryName != null) {
					// <externalService name
					final String currentExtServiceName = externalService.getAttribute("name");
					// Renames only when the current value equals the expected old value and
					// differs from the new one: with name "ProjA" and entry (ProjA, ProjB) it
					// becomes ProjB, but with entry (X, ProjB) it stays unchanged.
					if (currentExtServiceName!=null && currentExtServiceName.equals(entryName.getKey()) && !currentExtServiceName.equals(entryName.getValue())) {
						externalService.setAttribute("name", entryName.getValue());
						result.modified = true;
						if (fineLoggable) log.log(FINE, CLASSNAME, "transformServiceDefinition", 
								"Patched external service name attribute - old value '"+currentExtServiceName+"', new value '"+entryName.getValue()+"'");
					}
				}
				
				// Over the children and find text/automationServiceRestBinding
				// <externalService ...>  <extensionElements> <automationServiceRestBinding name
				final NodeList nL2 = externalService.getChildNodes();
				// Iterates direct child nodes only; text nodes are named "#text" and so never pass
				// the name check below.
				for(int i2 = 0; i2 < nL2.getLength(); i2++) {
					final Node nd2 = nL2.item(i2);
					// endsWith also accepts prefixed names such as
					// "ns:automationServiceRestBinding"; the match is case-sensitive.
					if (nd2.getNodeName().endsWith("automationServiceRestBinding")) {
						
						final String restBindingName = ((Element)nd2).getAttribute("name");
						final String restBindingProject = ((Element)nd2).getAttribute("project");

						// Same old/new rule as the externalService name, and applied only when a
						// name entry was supplied.
						if (restBindingName != null && entryName != null && restBindingName.equals(entryName.getKey()) && !restBindingName.equals(entryName.getValue())) {
							((Element)nd2).setAttribute("name", entryName.getValue());
							result.modified = true;
							if (fineLoggable) log.log(FINE, CLASSNAME, "transformServiceDefinition", 
									"Patched rest binding name attribute - old value '"+restBindingName+"', new value '"+entryName.getValue()+"'");
							
						}
						// The project attribute is checked on its own, so a project-only mapping
						// still patches the binding.
						if (restBindingProject != null && entryProject != null && restBindingProject.equals(entryProject.getKey()) && !restBindingProject.equals(entryProject.getValue())) {
							((Element)nd2).setAttribute("project", entryProject.getValue());
							result.modified = true;
							if (fineLoggable) log.log(FINE, CLASSNAME, "transformServiceDefinition", 
									"Patched rest binding project attribute - old value '"+restBindingProject+"', new value '"+entryProject.getValue()+"'");
						}
	
						// <automationServiceRestBinding ...>  <restBinding
						final NodeList nL3 = nd2.getChildNodes();
						for (int i3 = 0; i3 < nL3.getLength(); i3++) {
							final Node nd3 = nL3.item(i3);
							// The first matching restBinding returns at once, so any later
							// bindings are neither patched nor read.
							if (nd3.getNodeName().endsWith("restBinding")) {
								final String swaggerRef = ((Element)nd3).getAttribute("swaggerRef");
								// Keeps the text after the first colon: "content:{{swagger.json}}"
								// gives "{{swagger.json}}", and with no colon indexOf is -1 so the
								// whole value is kept; under the standard DOM a missing attribute
								// yields "", which hasReference still counts as a reference.
								result.swaggerRef = swaggerRef!=null?swaggerRef.substring(swaggerRef.indexOf(":")+1):null;
								if (fineLoggable) log.log(FINE, CLASSNAME, "transformServiceDefinition", 
										"Found swaggerRef '"+(result.swaggerRef != null ? "true" : "false")+"'"+(result.swaggerRef != null ? ", ref '"+result.swaggerRef+"'" : "" ));
								
								// Dont check the restBinding/@restBindingType
								
								return result;
							}
						}
					}
				}						
			} else {
				throw new RuntimeException("Did not find an externalService definition element");
			}
			
			// Reached when no restBinding child is found; swaggerRef then stays null while
			// modified keeps any renames made.
			return result;
		} finally {
			if (fineLoggable) log.log(FINE, CLASSNAME, "transformServiceDefinition", "< Exiting '"+filename+"'");
		}
	}
	
	/**
	 * Creates a new Zip file and write to disk
	 * @param zipEntries List of zip entries
	 * @param zipFileName target file
	 */
	protected static void createModifiedZIP(Map<String, byte[]> zipEntries, String zipFileName) {
		// Builds the archive in memory first and then writes the whole byte array in one call.
		final byte[] arZipOutput = createModifiedZIP(zipEntries);
		FileUtil.writeByteArrayToFile(zipFileName, true, arZipOutput);
	}
	
	/**
	 * Creates a new Zip file in memory
	 * @param zipEntries List of zip entries
	 * @return the zip file content
	 */
	protected static byte[] createModifiedZIP(Map<String, byte[]> zipEntries) {
		// Compression and entry handling are left to Util.compressZip.
		return Util.compressZip(zipEntries);
	}
	
	/**
	 * Parse a ZIP file
	 * @param twxFile
	 * @return entry names mapped to their content
	 */
	protected static Map<String, byte[]> parseZIP(final ILog debug, final String twxFile) {
		try {
			// The FileInputStream opened here is closed when the overload closes the
			// ZipInputStream around it; failures from the overload are wrapped a second time by
			// the catch below.
			return parseZIP(debug, twxFile, new FileInputStream(twxFile));
		} catch (Exception e) {
			throw new RuntimeException("Error reading ZIP/TWX zip file '"+twxFile+"' "+e,e);
		}
	}
	
	/**
	 * Parse a ZIP file from an InputStream
	 * @param twxFileNameAndPath name used for logging and error messages
	 * @param binary the ZIP content
	 * @return entry names mapped to their content
	 */
	protected static Map<String, byte[]> parseZIP(final ILog debug, final String twxFileNameAndPath, final InputStream binary) {
		final boolean fineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean finestLoggable = debug.isFinestLoggable(CLASSNAME);
		
		final long start = System.currentTimeMillis();
		if (fineLoggable) debug.log(FINE, CLASSNAME, "parseZIP", "> Entering - File '"+twxFileNameAndPath+"'");
		
		// A HashMap does not keep the archive's entry order, and a duplicate entry name keeps only
		// the last content read.
		final Map<String, byte[]> zipContent = new HashMap<String, byte[]>();
		try {
			
			final long startInner = System.currentTimeMillis();
			if (fineLoggable) debug.log(FINE, CLASSNAME, "parseZIP", "Start parsing ZIP/TWX");
			ZipEntry zEntry = null;
			final ZipInputStream zipInputStream = new ZipInputStream(binary);
			try {
				// getNextEntry returns null after the last entry; directory entries carry no data
				// and are stored as empty arrays.
				while ((zEntry = zipInputStream.getNextEntry()) != null) {
					final String zEntryName = zEntry.getName();
					// The entry is read completely before the next getNextEntry call, which would
					// otherwise skip its unread bytes.
					zipContent.put(zEntryName,convertToByteArray(zipInputStream));
					if (finestLoggable) debug.log(FINEST, CLASSNAME, "parseZIP", "Found entry '"+zEntryName+"'");
				}
			} finally {
				// The stream is closed whether or not every entry could be read. An exception in
				// the loop surfaces as a RuntimeException.
				zipInputStream.close();
			}
			// Logs only the time spent reading entries, apart from the overall time logged on
			// exit.
			if (fineLoggable) debug.log(FINE, CLASSNAME, "parseZIP", System.currentTimeMillis()-startInner, "Completed parsing ZIP/TWX");
			
			return zipContent;
		} catch (Exception e) {
			throw new RuntimeException("Error reading ZIP/TWX zip file '"+twxFileNameAndPath+"' "+e,e);
		} finally {
			// Logs the total elapsed time on success and on failure alike.
			if (fineLoggable) debug.log(FINE, CLASSNAME, "parseZIP", System.currentTimeMillis()-start, "< Exiting - File '"+twxFileNameAndPath+"'");
		}
	}

}
