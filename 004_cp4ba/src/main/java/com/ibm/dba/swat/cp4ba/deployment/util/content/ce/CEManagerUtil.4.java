package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Folder;
import com.filenet.api.exception.EngineRuntimeException;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for class definitions and folders. Each public operation reports failure in its
 * result object rather than throwing: setError for failures and addMsg for "not found".
 */
public class CEManagerUtil extends CPEJavaBase
{
	public static final String		CLASSNAME = CEManagerUtil.class.getName();	
		
	/**
	 * Gets an existing class definition.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param symbolicName the symbolic name
	 * 
	 * @return the result
	 */
	static public ClassDefinitionSearchResult getClassDefinition(ILog debug, CPEConnection cpeConnection, String symbolicName) 
	{
		// The FINE check is read once, so entry and exit logging cost nothing when FINE is off.
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "getClassDefinition", "> Entering");

		ClassDefinitionSearchResult classDefinitionSearchResult = new ClassDefinitionSearchResult();

		try
		{
			ClassDefinition objClassDef 	= 
					com.filenet.api.core.Factory.ClassDefinition.fetchInstance(cpeConnection.getObjStore(), symbolicName, null);	

			classDefinitionSearchResult.setClassDefinitiony(objClassDef);
		}
		catch (EngineRuntimeException e)
		{				
			// Only these two engine error ids count as "not found". The result then carries a
			// message but no error, so callers can tell an absent class from a failed lookup. Any
			// other engine error sets the error instead.
			if ("FNRCE0051".equals(e.getExceptionCode().getErrorId()) || "FNRCE0002".equals(e.getExceptionCode().getErrorId()))
			{
				debug.log(LogLevel.FINE, CLASSNAME, "getClassDefinition", "Class definition for symbolic name '" + symbolicName + "' not found");	
				classDefinitionSearchResult.addMsg("Class definition for symbolic name '" + symbolicName + "' not found");
			}
			else
			{
				debug.log(LogLevel.SEVERE, CLASSNAME, "getClassDefinition", "Error retrieving class definition " + e);
				classDefinitionSearchResult.setError("Error retrieving class definition " + e);
			}
		}
		catch (Exception e)
		{
			debug.log(LogLevel.SEVERE, CLASSNAME, "getClassDefinition", "Error retrieving class definition " + e + "\n" + Util.getStacktrace(e));
			classDefinitionSearchResult.setError("Error retrieving class definition " + e);
		}
		finally 
		{
			// The exit log runs in finally, so the elapsed milliseconds are logged on both success
			// and failure.
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "getClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}

		return classDefinitionSearchResult;
	}
	
	/**
	 * Applies the optional CBR setting to an existing class definition and reports whether
	 * anything was saved.
	 */
	static public IClassDefinitionResult  modifyClassDefinition(ILog debug, CPEConnection cpeConnection, 	
			IClassDefinitionResult classDef, Boolean isCBREnabled)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyClassDefinition", "> Entering");

		ClassDefinitionUpdateResult classDefinitionModificationResult = new ClassDefinitionUpdateResult();
		
		try
		{
			ClassDefinition objClassDefNew = classDef.getClassDefinition();
			
			boolean updated = false;
			// A null flag means "leave CBR as it is", so the class definition is never saved for
			// it.
			if (isCBREnabled != null)
			{
				if (objClassDefNew.get_IsCBREnabled() != isCBREnabled)
				{
					objClassDefNew.set_IsCBREnabled(isCBREnabled);
					updated = true;
				}
			}
			// The definition is saved only when a value actually changed, and modified stays false
			// otherwise. The result carries the definition in both cases.
			if (updated)
			{
				objClassDefNew.save(RefreshMode.REFRESH);
				classDefinitionModificationResult.setModified(true);
			}
			classDefinitionModificationResult.setClassDefinitiony(objClassDefNew);
		}
		catch (Exception e)
		{
			debug.log(LogLevel.SEVERE, CLASSNAME, "modifyClassDefinition", "Error creating class definition " + e + "\n" + Util.getStacktrace(e));
			classDefinitionModificationResult.setError("Error modifying class definition " + e);
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "modifyClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return classDefinitionModificationResult;
	}
	
	/**
	 * Creates a new class definition based on an existing base class.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param displayName the name of the subclass definition to be created
	 * @param symbolicName the symbolic name of the subclass definition to be created
	 * @param classDescription the description of the subclass definition to be created
	 * @param baseClass the base class definition
	 * @param isCBREnabled flag specifying if CBR shall be enabled
	 * @param propertyTemplates the property templates of the subclass definition to be created
	 * 
	 * @return the result
	 */
	static public IClassDefinitionResult  createClassDefinition(ILog debug, CPEConnection cpeConnection, String displayName, String symbolicName, 
			String classDescription, IClassDefinitionResult baseClass, 	boolean isCBREnabled, 
			List<PropertyTemplate> propertyTemplates
			)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createClassDefinition", "> Entering");
		
		IClassDefinitionResult classDefinitionCreationResult = new ClassDefinitionCreationResult();
			
		try
		{
			// The subclass exists only locally until the save at the end. Any exception before
			// that leaves the object store unchanged and is reported through the result.
			ClassDefinition objClassDefNew = baseClass.getClassDefinition().createSubclass();
						
			objClassDefNew.set_SymbolicName(symbolicName);	
			
			LocalizedStringList displayNameLocalizedNameStringList = com.filenet.api.core.Factory.LocalizedString.createList();		                                		
			LocalizedString displayNameLocalizedStr = com.filenet.api.core.Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
			// The text is stored under the object store's own locale, so the display name and
			// description show in that locale.
			displayNameLocalizedStr.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
			displayNameLocalizedStr.set_LocalizedText(displayName);
			displayNameLocalizedNameStringList.add(displayNameLocalizedStr);
			objClassDefNew.set_DisplayNames(displayNameLocalizedNameStringList);

			//if no description is available, we take the display name as descriptionText of the classDefinition
			if (null == classDescription || classDescription.trim().length() == 0)
			{
				classDescription = displayName;
			}
			
			LocalizedStringList descriptionLocalizedNameStringList = com.filenet.api.core.Factory.LocalizedString.createList();		                                		
			LocalizedString descriptionLocalizedStr = com.filenet.api.core.Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
			descriptionLocalizedStr.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
			descriptionLocalizedStr.set_LocalizedText(classDescription);
			descriptionLocalizedNameStringList.add(descriptionLocalizedStr);
			objClassDefNew.set_DescriptiveTexts(descriptionLocalizedNameStringList);
			
			objClassDefNew.set_IsCBREnabled(isCBREnabled);
			
			PropertyDefinitionList pdl = objClassDefNew.get_PropertyDefinitions();
			
			// The list must not be null; a null list throws inside the try and ends up as the
			// result error. An empty list adds no custom properties.
			for (PropertyTemplate propertyTemplate: propertyTemplates)
			{
				pdl.add(propertyTemplate.createClassProperty());
			}
			
			objClassDefNew.set_PropertyDefinitions(pdl);
			
			// One save persists the name, texts, CBR flag and properties together. REFRESH reloads
			// the server state into the object.
			objClassDefNew.save(RefreshMode.REFRESH);
			classDefinitionCreationResult.setClassDefinitiony(objClassDefNew);
		}
		catch (Exception e)
		{
			debug.log(LogLevel.SEVERE, CLASSNAME, "createClassDefinition", "Error creating class definition " + e + "\n" + Util.getStacktrace(e));
			classDefinitionCreationResult.setError("Error creating class definition " + e);
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return classDefinitionCreationResult;
	}
	
	/**
	 * Deletes a class definition.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param classDefinition the class definition
	 * 
	 * @return the result
	 */
	static public ClassDefinitionDeletionResult  deleteClassDefinition(
			ILog debug, 
			CPEConnection cpeConnection, 
			ClassDefinition classDefinition)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "deleteClassDefinition", "> Entering");
		
		ClassDefinitionDeletionResult classDefinitionDeletionResult = new ClassDefinitionDeletionResult();
			
		try
		{			
			// delete() only marks the object for deletion; nothing changes on the server until the
			// save below commits it.
			classDefinition.delete();
			
			classDefinition.save(RefreshMode.REFRESH);
			
			classDefinitionDeletionResult.setClassDefinitiony(classDefinition);
		}
		catch (RuntimeException e)
		{
			debug.log(LogLevel.SEVERE, CLASSNAME, "deleteClassDefinition", "Error deleting class definition " + e + "\n" + Util.getStacktrace(e));
			classDefinitionDeletionResult.setError("Error deleting class definition " + e);
		}

		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "deleteClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return classDefinitionDeletionResult;
	}
	
	/**
	 * create class definition.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param classDefinition class defintion definition
	 * 
	 * @return the result
	 */
	public static ClassDefinitionCreationResult createClassDefinition(ILog debug, CPEConnection cpeConnection, 
			ClassDefinitionDefinition classDefinition)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createClassDefinition", "> Entering");
		
		ClassDefinitionCreationResult result = new ClassDefinitionCreationResult();
		
		try
		{	        	
			// create class definition 	
			ClassDefinition _classDefinition = classDefinition.getClassDefinition(cpeConnection);
			_classDefinition.save(RefreshMode.REFRESH);
			result.setClassDefinitiony(_classDefinition);
		}
		catch (Exception e) 
		{					
			debug.log(LogLevel.SEVERE, CLASSNAME, "createClassDefinition", "Error creating class defintion '" 
					+ classDefinition.getClassName()  + " - " + e + "\n" + Util.getStacktrace(e));
			result.setError("Error creating class definition '" + classDefinition.getClassName()  + " - " + e + "\n" + Util.getStacktrace(e));
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		return result;
	}
	
	/**
	 * Saves the class definition held by the given class definition definition.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param classDefinitionDefinition class defintion definition
	 * 
	 * @return the result
	 */
	public static ClassDefinitionUpdateResult updateClassDefinition(ILog debug, CPEConnection cpeConnection, 
			ClassDefinitionDefinition classDefinitionDefinition)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "updateClassDefinition", "> Entering");
		
		ClassDefinitionUpdateResult result = new ClassDefinitionUpdateResult();

		try
		{	        	
			//update
			classDefinitionDefinition.getClassDefinition().save(RefreshMode.REFRESH);
			classDefinitionDefinition.setModified(true);
		}
		catch (Exception e) 
		{					
			debug.log(LogLevel.SEVERE, CLASSNAME, "updateClassDefinition", "Error updating class definition '" + classDefinitionDefinition.getClassName() + "' - " + e + "\n" + Util.getStacktrace(e));
			result.setError("Error updating subscription '" + classDefinitionDefinition.getClassName() + "' - " + e + "\n" + Util.getStacktrace(e));
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "updateClassDefinition", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return result;
	}
	
	/**
	 * Gets the default storage area.
	 * 
	 * @param classDefinition the class definition
	 * 
	 * @return the default storage area
	 */
	static public StorageArea getDefaultStorageArea(ClassDefinition classDefinition)
	{
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while (iter.hasNext())
		{
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			// The type check comes before the cast so that a non-object property with this name
			// cannot cause a ClassCastException. The name match is case-sensitive. The first match
			// wins; null is returned when nothing matches or no default is set.
			if (pd instanceof PropertyDefinitionObject && pd.get_SymbolicName().equals("StorageArea")) {
				PropertyDefinitionObject pdo = (PropertyDefinitionObject) pd;
				StorageArea defaultStorageArea = (StorageArea) pdo.get_PropertyDefaultObject();
				return defaultStorageArea;
			}
		}
		return null;
	}	
	
	/**
	 * Sets the default storage area.
	 * 
	 * @param classDefinition the class definition
	 * @param storageArea the default storage area to set
	 */
	static public void setDefaultStorageArea(ClassDefinition classDefinition, StorageArea storageArea)
	{
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while (iter.hasNext())
		{
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			// The loop does not stop at the first match, so every matching entry gets the new
			// default. The change stays local until the class definition is saved.
			if (pd instanceof PropertyDefinitionObject && pd.get_SymbolicName().equals("StorageArea")) {
				PropertyDefinitionObject pdo = (PropertyDefinitionObject) pd;
				pdo.set_PropertyDefaultObject(storageArea);
			}
		}
	}
	
	/**
	 * Gets the default storage policy.
	 * 
	 * @param classDefinition the class definition
	 * 
	 * @return the default storage policy
	 */
	static public StoragePolicy getDefaultStoragePolicy(ClassDefinition classDefinition)
	{
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while (iter.hasNext())
		{
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			// Same lookup as for the storage area: the first object-valued property named
			// StoragePolicy wins, and null means no match or no default.
			if (pd instanceof PropertyDefinitionObject && pd.get_SymbolicName().equals("StoragePolicy")) {
				PropertyDefinitionObject pdo = (PropertyDefinitionObject) pd;
				StoragePolicy defaultStoragePolicy = (StoragePolicy) pdo.get_PropertyDefaultObject();
				return defaultStoragePolicy;
			}
		}
		return null;
	}	

	/**
	 * Sets the default storage policy.
	 * 
	 * @param classDefinition the class definition
	 * @param storagePolicy the default storage policy to set
	 */
	static public void setDefaultStoragePolicy(ClassDefinition classDefinition, StoragePolicy storagePolicy)
	{
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while (iter.hasNext())
		{
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			// Every matching entry is updated, and nothing is persisted until the class definition
			// is saved.
			if (pd instanceof PropertyDefinitionObject && pd.get_SymbolicName().equals("StoragePolicy")) {
				PropertyDefinitionObject pdo = (PropertyDefinitionObject) pd;
				pdo.set_PropertyDefaultObject(storagePolicy); 
			}
		}
	}
	
	/**
	 * Searches a particular folder.
	 * 
	 * @param debug ILog instance to log messages
	 * @param cpeConnection the content engine connection
	 * @param completeFolderName the complete folder name
	 * 
	 * @return the result
	 */
	static public FolderSearchResult searchFolder(ILog debug, CPEConnection cpeConnection, String completeFolderName)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "searchFolder", "> Entering");
		
		FolderSearchResult folderSearchResult = new FolderSearchResult();
		
		try
		{			
			// The name is passed as given, so it must be the full folder path in the object store.
			Folder folder = com.filenet.api.core.Factory.Folder.fetchInstance(cpeConnection.getObjStore(), completeFolderName, null);
			folderSearchResult.setFolder(folder);	
		}
		catch (EngineRuntimeException e)
		{		
			// Only this one error id counts as "not found" here, unlike the class lookup, which
			// accepts two. Any other engine error sets the result error without logging it.
			if ("FNRCE0051".equals(e.getExceptionCode().getErrorId()))
			{
				if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "searchFolder", "Folder '" + completeFolderName + "' not found");
				folderSearchResult.addMsg("Folder '" + completeFolderName + "' not found");
			}
			else
			{
				folderSearchResult.setError("Error searching for folder '" + completeFolderName + "' " + e);	
			}
		}
		catch (Exception e)
		{
			debug.log(LogLevel.SEVERE, CLASSNAME, "searchFolder", "Error searching for folder " + e + "\n" + Util.getStacktrace(e));
			folderSearchResult.setError("Error searching for folder '" + completeFolderName + "' " + e);
		}
		finally 
		{
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "searchFolder", System.currentTimeMillis() - start, "< Exiting"); 	
		}
		
		return folderSearchResult;
	}
}
