package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.CmTextSearchIndexArea;
import com.filenet.api.admin.IndexArea;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.collection.ChoiceListSet;
import com.filenet.api.collection.IndexAreaSet;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import java.util.Iterator;

/**
 * Static helpers for index areas, storage policies and choice lists. Each method except
 * findIndexAreaRootFolderFromExistingIndexAreas reports failure through the result object's error
 * instead of throwing, so callers must check it.
 */
public class CEManagerUtil extends CPEJavaBase {

	public static final String CLASSNAME = CEManagerUtil.class.getName();

	/**
	 * Scans every object store in the domain, not just the connection's own store. Returns the
	 * root directory of the first text search index area found, or null if there is none or the
	 * lookup fails.
	 */
	public static String findIndexAreaRootFolderFromExistingIndexAreas(ILog debug, CPEConnection cpeConnection) {
		// The log levels are read once per call so the checks inside the loops stay cheap.
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		// The start time is used in the finally block to log elapsed time, which also covers the
		// early returns.
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "findIndexAreaRootFolderFromExistingIndexAreas", "> Entering");
		}
		try {
			Domain domain = cpeConnection.getDomain();
			ObjectStoreSet oss = domain.get_ObjectStores();
			Iterator<ObjectStore> ioss = oss.iterator();
			while (ioss.hasNext()) {
				ObjectStore objectStore = ioss.next();
				if (finest)
					debug.log(LogLevel.FINEST, CLASSNAME, "findIndexAreaRootFolderFromExistingIndexAreas", "------ Object Store - Index Areas ------");

				IndexAreaSet ias = objectStore.get_IndexAreas();
				Iterator<IndexArea> itsps = ias.iterator();
				while (itsps.hasNext()) {
					IndexArea indexArea = itsps.next();
					// Other index area types have no root directory path, so they are skipped.
					if (indexArea instanceof CmTextSearchIndexArea) {

						CmTextSearchIndexArea textSearchIndexArea = (CmTextSearchIndexArea) indexArea;
						if (finest)
							debug.log(LogLevel.FINEST, CLASSNAME, "getIndexAreas", "" + "Name='" + textSearchIndexArea.get_Name() + "'" + ", Display name='"
									+ textSearchIndexArea.get_DisplayName() + "'" + ", Root directory='" + textSearchIndexArea.get_RootDirectoryPath() + "'" + ", Id='"
									+ textSearchIndexArea.get_Id() + "'" + ", Creator='" + textSearchIndexArea.get_Creator() + "'" + ", Created='"
									+ textSearchIndexArea.get_DateCreated() + "'" + ", Last modifier='" + textSearchIndexArea.get_LastModifier() + "'"
									+ ", Last modified " + textSearchIndexArea.get_DateLastModified() + "'");
						// The first match wins, so with several index areas the result depends on
						// the server's iteration order.
						return textSearchIndexArea.get_RootDirectoryPath();
					}
				}

			}
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "findIndexAreaRootFolderFromExistingIndexAreas", "Error determining root path " + e + "\n" + Util.getStacktrace(e));
			return null;
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "findIndexAreaRootFolderFromExistingIndexAreas", d, "< Exiting");
			}
		}
		return null;
	}

	/**
	 * Reads only the object store of the given connection. If an error occurs partway through, the
	 * areas collected so far stay in the result alongside the error text.
	 */
	public static IndexAreas getIndexAreas(ILog debug, CPEConnection cpeConnection) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "getIndexAreas", "> Entering");
		}
		IndexAreas indexAreas = new IndexAreas();
		try {
			if (finest)
				debug.log(LogLevel.FINEST, CLASSNAME, "getIndexAreas", "------ Object Store - Index Areas ------");

			IndexAreaSet ias = cpeConnection.getObjStore().get_IndexAreas();
			Iterator<IndexArea> itsps = ias.iterator();
			while (itsps.hasNext()) {
				IndexArea indexArea = itsps.next();
				if (indexArea instanceof CmTextSearchIndexArea) {

					CmTextSearchIndexArea textSearchIndexArea = (CmTextSearchIndexArea) indexArea;
					indexAreas.addIndexAreas(textSearchIndexArea);
					if (finest)
						debug.log(LogLevel.FINEST, CLASSNAME, "getIndexAreas", "" + "Name='" + textSearchIndexArea.get_Name() + "'" + ", Display name='"
								+ textSearchIndexArea.get_DisplayName() + "'" + ", Root directory='" + textSearchIndexArea.get_RootDirectoryPath() + "'" + ", Id='"
								+ textSearchIndexArea.get_Id() + "'" + ", Creator='" + textSearchIndexArea.get_Creator() + "'" + ", Created='"
								+ textSearchIndexArea.get_DateCreated() + "'" + ", Last modifier='" + textSearchIndexArea.get_LastModifier() + "'"
								+ ", Last modified " + textSearchIndexArea.get_DateLastModified() + "'");
				}
			}
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getIndexAreas", "Error retrieving index areas " + e + "\n" + Util.getStacktrace(e));
			indexAreas.setError("Error retrieving index areas " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "getIndexAreas", d, "< Exiting");
			}
		}
		return indexAreas;
	}

	/**
	 * The new area is bound to the domain's only affinity group. The root directory path is passed
	 * through unchecked, and the server validates it on save.
	 */
	public static IndexAreaCreationResult createIndexArea(ILog debug, CPEConnection cpeConnection, String indexAreaName, String rootDirectoryPath) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "createIndexArea", "> Entering");
		}
		IndexAreaCreationResult res = new IndexAreaCreationResult();
		try {
			//  Only a domain with a single affinity group is supported
			AffinityGroups affinityGroups = getAffinityGroups(debug, cpeConnection);
			// With more than one group there is no way to pick the right one, so the method stops
			// before creating anything on the server.
			if (!affinityGroups.hasSingleAffinityGroup()) {
				res.setError("Domain has multiple text search affinity groups defined which is not supported by this method");
				return res;
			}
			// Create an instance of a CmTextSearchIndexArea object
			CmTextSearchIndexArea indexArea = Factory.CmTextSearchIndexArea.createInstance(cpeConnection.getObjStore());
			// Set the display name of the index area
			indexArea.set_DisplayName(indexAreaName);
			indexArea.set_AffinityGroup(affinityGroups.getSingleAffinityGroup());
			indexArea.set_RootDirectoryPath(rootDirectoryPath);
			if (finest)
				debug.log(LogLevel.FINEST, CLASSNAME, "createIndexArea", "Affinity group '" + affinityGroups.getSingleAffinityGroup().get_DisplayName() + "'");
			// Nothing is persisted until this save. REFRESH reloads server-assigned values such as
			// the Id into the returned object.
			indexArea.save(RefreshMode.REFRESH);
			res.setIndexArea(indexArea);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "createIndexArea", "Error creating index area " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error creating index area " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "createIndexArea", d, "< Exiting");
			}
		}
		return res;
	}

	/**
	 * The connection is not used. The index area must already be fetched from its object store.
	 */
	public static IndexAreaDeletionResult deleteIndexArea(ILog debug, CPEConnection cpeConnection, CmTextSearchIndexArea indexArea) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "deleteIndexArea", "> Entering");
		}
		IndexAreaDeletionResult res = new IndexAreaDeletionResult();
		try {
			// delete() only marks the object for deletion, and the following save() commits it.
			// Without the save the area would remain on the server.
			indexArea.delete();
			indexArea.save(RefreshMode.REFRESH);
			res.setIndexArea(indexArea);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "deleteIndexArea", "Error deleting index area " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error deleting index area " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "deleteIndexArea", d, "< Exiting");
			}
		}
		return res;
	}

	/**
	 * The policy selects exactly one storage area, through a filter on that area's Id.
	 */
	public static StoragePolicyCreationResult createStoragePolicy(ILog debug, CPEConnection cpeConnection, String storagePolicyName, String description,
			StorageArea storageArea) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "createStoragePolicy", "> Entering");
		}

		StoragePolicyCreationResult res = new StoragePolicyCreationResult();
		try {
			// A null description falls back to the policy name, so the descriptive text is never
			// null.
			if (description == null)
				description = storagePolicyName;
			StoragePolicy storagePolicy = Factory.StoragePolicy.createInstance(cpeConnection.getObjStore());
			storagePolicy.set_DisplayName(storagePolicyName);
			storagePolicy.set_DescriptiveText(description);
			// The Id object's string form is placed directly into the filter, for example "Id =
			// {…}". A null storage area or Id raises an exception here, which is reported as an
			// error in the result.
			storagePolicy.set_FilterExpression("Id = " + storageArea.get_Id().toString());
			if (finest)
				debug.log(LogLevel.FINEST, CLASSNAME, "createStoragePolicy", "Filter criteria 'Id = " + storageArea.get_Id().toString() + "'");
			storagePolicy.save(RefreshMode.REFRESH);
			res.setStoragePolicy(storagePolicy);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "createStoragePolicy", "Error creating storage policy " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error creating storage policy " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "createStoragePolicy", d, "< Exiting");
			}
		}
		return res;
	}

	public static StoragePolicyDeletionResult deleteStoragePolicy(ILog debug, CPEConnection cpeConnection, StoragePolicy storagePolicy) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "deleteStoragePolicy", "> Entering");
		}
		StoragePolicyDeletionResult res = new StoragePolicyDeletionResult();
		try {
			// As with index areas, the deletion takes effect only when the save that follows runs.
			storagePolicy.delete();
			storagePolicy.save(RefreshMode.REFRESH);
			res.setStoragePolicy(storagePolicy);
		} catch (RuntimeException e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "deleteStoragePolicy", "Error deleting storage policy " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error deleting storage policy " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "deleteStoragePolicy", d, "< Exiting");
			}
		}
		return res;
	}

	/**
	 * Returns every choice list in the connection's object store. On failure the lists read so far
	 * are kept and the error is set.
	 */
	public static ChoiceLists getChoiceLists(ILog debug, CPEConnection cpeConnection) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		boolean finest = debug.isFinestLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "getChoiceList", "> Entering");
		}

		ChoiceLists choiceListsResult = new ChoiceLists();
		try {
			if (finest)
				debug.log(LogLevel.FINEST, CLASSNAME, "getChoiceList", "------ Object Store - Choice Lists ------");

			ChoiceListSet choiceLists = cpeConnection.getObjStore().get_ChoiceLists();
			Iterator<ChoiceList> itps = choiceLists.iterator();
			while (itps.hasNext()) {
				ChoiceList choiceList = itps.next();
				choiceListsResult.addChoiceList(choiceList);
				if (finest)
					debug.log(LogLevel.FINEST, CLASSNAME, "getChoiceLists", "Name='" + choiceList.get_Name() + "'" + ", Display name='" + choiceList.get_DisplayName() + "'"
							+ ", Descriptive text='" + choiceList.get_DescriptiveText() + "'" + ", Id='" + choiceList.get_Id() + "'" + ", Owner='" + choiceList.get_Owner()
							+ "'" + ", Creator='" + choiceList.get_Creator() + "'" + ", Created='" + choiceList.get_DateCreated() + "'" + ", Last modifier='"
							+ choiceList.get_LastModifier() + "'" + ", Last modified='" + choiceList.get_DateLastModified() + "'" + ", Data type='"
							+ CHOICELISTDATATYPE.parse(choiceList.get_DataType()) + "'" + ", HasHierarchy='" + choiceList.get_HasHierarchy() + "'");
			}
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getChoiceList", "Error retrieving choice lists - " + e + "\n" + Util.getStacktrace(e));
			choiceListsResult.setError("Error retrieving choice lists - " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "getChoiceList", d, "< Exiting");
			}
		}
		return choiceListsResult;
	}

	/**
	 * The definition builds an unsaved ChoiceList bound to this object store. Saving it is the
	 * only server call that creates the list.
	 */
	public static ChoiceListCreationResult createChoiceList(ILog debug, CPEConnection cpeConnection, ChoiceListDefinition choiceListDefinition) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		long st = System.currentTimeMillis();

		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "createChoiceList", "> Entering");
		}
		ChoiceListCreationResult res = new ChoiceListCreationResult();
		try {
			ChoiceList choiceList = choiceListDefinition.getChoiceList(cpeConnection.getObjStore());
			choiceList.save(RefreshMode.REFRESH);

			res.setChoiceList(choiceList);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "createChoiceList", "Error creating choice list " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error creating choice list " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "createChoiceList", d, "< Exiting");
			}
		}
		return res;
	}

	public static ChoiceListDeletionResult deleteChoiceList(ILog debug, CPEConnection cpeConnection, ChoiceList choiceList) {
		boolean fine = debug.isFineLoggable(CLASSNAME);
		long st = System.currentTimeMillis();
		if (fine) {
			debug.log(LogLevel.FINE, CLASSNAME, "deleteChoiceList", "> Entering");
		}
		ChoiceListDeletionResult res = new ChoiceListDeletionResult();
		try {
			// The object is marked for deletion, and save commits it. A list that is still
			// referenced can fail at save, and that failure is reported in the result.
			choiceList.delete();
			choiceList.save(RefreshMode.REFRESH);
			res.setChoiceList(choiceList);
		} catch (RuntimeException e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "deletePropertyTemplate", "Error deleting choice list " + e + "\n" + Util.getStacktrace(e));
			res.setError("Error deleting choice list " + e);
		} finally {
			if (fine) {
				long d = System.currentTimeMillis() - st;
				debug.log(LogLevel.FINE, CLASSNAME, "deleteChoiceList", d, "< Exiting");
			}
		}
		return res;
	}
}
