package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.collection.BooleanList;
import com.filenet.api.collection.DateTimeList;
import com.filenet.api.collection.Float64List;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.Properties;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateless static helpers over an object store reached through CPEConnection. CLASSNAME keys all
 * log calls.
 */
public class CEManagerUtil extends CPEJavaBase {

  public static final String CLASSNAME = CEManagerUtil.class.getName();

  /**
   * Create a folder with given name and properties in given parent/container
   */
  public static FolderCreationResult createFolder(ILog debug, CPEConnection cpeConnection,
      String containerFolderPath, String folderName, IClassDefinitionResult folderBaseClass,
      Map<String, Object> properties) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    // Start time for the elapsed value logged on exit.
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "createFolder", "> Entering");
    }
    FolderCreationResult folderCreationResult = new FolderCreationResult();
    // Avoids a doubled slash. For example, "/a" or "/a/" with "b" both give "/a/b".
    final String completePath = containerFolderPath.endsWith("/") ? containerFolderPath + folderName
        : containerFolderPath + "/" + folderName;
    try {
      Folder folder = Factory.Folder.fetchInstance(cpeConnection.getObjStore(), completePath, null);
      // An existing folder is returned as is. The given class and properties are not applied to
      // it.
      folderCreationResult.setAlreadyExisted(true, folder);
      return folderCreationResult;
    } catch (EngineRuntimeException e) {
      // The error id only decides the log line. Any engine failure on the fetch leads on to the
      // create attempt.
      if ("FNRCE0051".equals(e.getExceptionCode().getErrorId())) {
        if (isFineLoggable) {
          debug.log(LogLevel.FINE, CLASSNAME, "createFolder", "Folder '" + completePath + "' not already found");
        }
      }
      try {
        // getInstance does not contact the server, so a missing parent path only surfaces at save,
        // inside this catch.
        Folder containerFolder = Factory.Folder.getInstance(cpeConnection.getObjStore(), null, containerFolderPath);
        Folder newFolder = Factory.Folder.createInstance(cpeConnection.getObjStore(),
            folderBaseClass.getClassDefinition().get_Id().toString());
        newFolder.set_FolderName(folderName);
        newFolder.set_Parent(containerFolder);
        Properties props = newFolder.getProperties();
        if (properties != null) {
          Iterator<Map.Entry<String, Object>> iter = properties.entrySet().iterator();
          while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            // Null values and types not listed below are skipped without notice. The casts select
            // the typed putValue overload.
            Object value = entry.getValue();
            if (value instanceof Boolean) {
              props.putValue(entry.getKey(), (Boolean) value);
            } else if (value instanceof BooleanList) {
              props.putValue(entry.getKey(), (BooleanList) value);
            } else if (value instanceof String) {
              props.putValue(entry.getKey(), (String) value);
            } else if (value instanceof StringList) {
              props.putValue(entry.getKey(), (StringList) value);
            } else if (value instanceof Integer) {
              props.putValue(entry.getKey(), (Integer) value);
            } else if (value instanceof Integer32List) {
              props.putValue(entry.getKey(), (Integer32List) value);
            } else if (value instanceof Double) {
              props.putValue(entry.getKey(), (Double) value);
            } else if (value instanceof Float64List) {
              props.putValue(entry.getKey(), (Float64List) value);
            } else if (value instanceof Date) {
              props.putValue(entry.getKey(), (Date) value);
            } else if (value instanceof DateTimeList) {
              props.putValue(entry.getKey(), (DateTimeList) value);
            }
          }
        }
        // REFRESH reloads the saved folder, so the returned object reflects server-side values.
        newFolder.save(RefreshMode.REFRESH);
        folderCreationResult.setFolder(newFolder);
      } catch (Exception e1) {
        debug.log(LogLevel.SEVERE, CLASSNAME, "createFolder",
            "Error creating folder " + e1 + "\n" + Util.getStacktrace(e1));
        // Only this path records an error. The caller sees either alreadyExisted, a folder, or
        // this message.
        folderCreationResult.setError("Error creating folder '" + folderName + "' in folder '" + containerFolderPath
            + "' - based on class '" + folderBaseClass.getClassDefinition().get_DisplayName() + "' - " + e1);
        return folderCreationResult;
      } finally {
        if (isFineLoggable) {
          debug.log(LogLevel.FINE, CLASSNAME, "createFolder", System.currentTimeMillis() - start, "< Exiting");
        }
      }
      return folderCreationResult;
    }
  }

  /**
   * Delete a folder. Recursively deleting based on given parameters
   */
  public static FolderDeletionResult deleteFolder(ILog debug, CPEConnection cpeConnection, Folder folder,
      boolean deleteSubFolders, boolean deleteDocuments) {
    FolderDeletionResult folderDeletionResult = new FolderDeletionResult();
    // Only the top call validates, starting at level 0. Levels only indent the messages.
    deleteFolder(debug, cpeConnection, folder, deleteSubFolders, deleteDocuments, true, 0, folderDeletionResult);
    return folderDeletionResult;
  }

  /**
   * Delete a folder and return a result. Recursively deleting based on given
   * parameters
   */
  private static boolean deleteFolder(ILog debug, CPEConnection cpeConnection, Folder folder, boolean deleteSubFolders,
      boolean deleteDocuments, boolean validate, int level, FolderDeletionResult folderDeletionResult) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "deleteFolder", "> Entering");
    }
    // Read outside the try, so a failure here reaches the caller instead of the result.
    String completeFolderName = folder.get_PathName();
    try {
      List<Document> documents = new ArrayList<Document>();
      List<Folder> folders = new ArrayList<Folder>();
      List<IndependentObject> others = new ArrayList<IndependentObject>();
      if (isFineLoggable) {
        // Logs both the full path and the bare name of the folder.
        debug.log(LogLevel.FINE, CLASSNAME, "deleteFolder", "delete folder '" + completeFolderName + "' ("
            + folder.get_FolderName() + ")");
      }
      ReferentialContainmentRelationshipSet refConRelSet = folder.get_Containees();
      Iterator it = refConRelSet.iterator();
      while (it.hasNext()) {
        ReferentialContainmentRelationship rel = (ReferentialContainmentRelationship) it.next();
        if (isFineLoggable) {
          debug.log(LogLevel.FINE, CLASSNAME, "deleteFolder",
              "rel '" + rel.get_ContainmentName() + " / " + rel.get_Name() + "'");
        }
        IndependentObject obj = rel.get_Head();
        if (obj instanceof Document) {
          documents.add((Document) obj);
        } else if (obj instanceof Folder) {
          folders.add((Folder) obj);
        } else {
          others.add(obj);
        }
      }
      // and a check of the subfolders
      FolderSet subFolders = folder.get_SubFolders();
      Iterator itFolders = subFolders.iterator();
      while (itFolders.hasNext()) {
        Folder childFolder = (Folder) itFolders.next();
        folders.add(childFolder);
      }

      /*
       * fill result and validate according options
       */
      if (validate) {
        List<String> messages = new ArrayList<String>();
        if (!others.isEmpty()) {
          // Pluralises by count, for example "1 custom object" or "3 custom objects".
          messages.add(others.size() + " custom object" + (others.size() > 1 ? "s" : ""));
        }
        if (!folders.isEmpty() && !deleteSubFolders) {
          messages.add(folders.size() + " folder" + (folders.size() > 1 ? "s" : ""));
        }
        if (!documents.isEmpty() && !deleteDocuments) {
          messages.add(documents.size() + " document" + (documents.size() > 1 ? "s" : ""));
        }
        if (!messages.isEmpty()) {
          folderDeletionResult.addValidationMessage(level, merge("contains ", messages));
        }

        // call recursively
        if (!folders.isEmpty()) {
          for (Folder subFolder : folders) {
            checkSubFoldersForContent(debug, cpeConnection, subFolder, deleteSubFolders, deleteDocuments, level + 1,
                folderDeletionResult);
          }
        }

        // check result of validation
        if (folderDeletionResult.hasValidationMessages()) {
          folderDeletionResult.setError("Error deleting folder '" + completeFolderName + "'");
          folderDeletionResult.setError();
          return false;
        }
      }

      // delete sub folders
      if (!folders.isEmpty()) {
        for (Folder subFolder : folders) {
          folderDeletionResult.addMessage(level, (level == 0 ? "Folder '" : "Sub folder '") + folder.get_FolderName()
              + "'");
          // Recursive calls never validate, so they delete documents and subfolders whatever the
          // flags say. The flags take effect only through the top-level validation, which has
          // already walked the whole tree.
          if (!deleteFolder(debug, cpeConnection, subFolder, deleteSubFolders, deleteDocuments, false, level + 1,
              folderDeletionResult)) {
            folderDeletionResult.setError();
            // Stops at the first failure. Items already deleted stay deleted and the rest are left
            // untouched.
            return false;
          }
        }
      } else {
        folderDeletionResult.addMessage(level, (level == 0 ? "Folder '" : "Sub folder '") + folder.get_FolderName()
            + "'");
      }

      // delete documents
      if (!documents.isEmpty()) {
        for (Document doc : documents) {
          String name = null;
          try {
            // re-read document from CE
            Document tobeDeletedDoc = Factory.Document.fetchInstance(cpeConnection.getObjStore(), doc.get_Id(), null);
            name = tobeDeletedDoc.get_Name();
            tobeDeletedDoc.delete();
            // The delete is only pending until saved.
            tobeDeletedDoc.save(RefreshMode.REFRESH);
            folderDeletionResult.addMessage(level + 1, "Successfully deleted document '" + name + "'");
            folderDeletionResult.addDeletedDocument();
          } catch (EngineRuntimeException e) {
            folderDeletionResult.addMessage(level + 1, "Failure to delete document '" + (name != null ? name : "-unknown-")
                + "' - Error: " + e + "\n" + Util.getStacktrace(e));
            folderDeletionResult.setError();
            return false;
          }
        }
      }

      // delete itself
      String name = null;
      try {
        // re-read folder from CE
        Folder toBeDeletedFolder = Factory.Folder.fetchInstance(cpeConnection.getObjStore(), folder.get_Id(), null);
        name = toBeDeletedFolder.get_Name();
        toBeDeletedFolder.delete();
        toBeDeletedFolder.save(RefreshMode.REFRESH);
        folderDeletionResult.addMessage(level, "Successfully deleted folder '" + name + "'");
        folderDeletionResult.addDeletedFolder();
        return true;
      } catch (EngineRuntimeException e) {
        folderDeletionResult.addMessage(level, "Failure to delete folder '" + (name != null ? name : "-unknown-") + "'");
        folderDeletionResult.setError();
        return false;
      }
    } catch (RuntimeException e) {
      debug.log(LogLevel.SEVERE, CLASSNAME, "deleteFolder", "Error deleting folder " + e + "\n" + Util.getStacktrace(e));
      folderDeletionResult.setError("Error deleting folder '" + completeFolderName + "' " + e);
      return false;
    } finally {
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "deleteFolder", System.currentTimeMillis() - start, "< Exiting");
      }
    }
  }

  /**
   * Validation-only walk of the whole subtree. It deletes nothing and adds a message for every
   * folder whose content the flags would not allow removing.
   */
  private static void checkSubFoldersForContent(ILog debug, CPEConnection cpeConnection, Folder folder,
      boolean deleteSubFolders, boolean deleteDocuments, int level, FolderDeletionResult folderDeletionResult) {
    List<Document> documents = new ArrayList<Document>();
    List<Folder> folders = new ArrayList<Folder>();
    List<IndependentObject> others = new ArrayList<IndependentObject>();
    ReferentialContainmentRelationshipSet refConRelSet = folder.get_Containees();
    Iterator it = refConRelSet.iterator();
    while (it.hasNext()) {
      ReferentialContainmentRelationship rel = (ReferentialContainmentRelationship) it.next();
      IndependentObject obj = rel.get_Head();
      if (obj instanceof Document) {
        documents.add((Document) obj);
      } else if (obj instanceof Folder) {
        folders.add((Folder) obj);
      } else {
        others.add(obj);
      }
    }
    // and a check of the sub folders
    FolderSet subFolders = folder.get_SubFolders();
    Iterator itFolders = subFolders.iterator();
    while (itFolders.hasNext()) {
      Folder childFolder = (Folder) itFolders.next();
      folders.add(childFolder);
    }

    /*
     * fill result and validate according options
     */
    List<String> messages = new ArrayList<String>();
    if (!others.isEmpty()) {
      messages.add(others.size() + " custom object" + (others.size() > 1 ? "s" : ""));
    }
    if (!folders.isEmpty() && !deleteSubFolders) {
      messages.add(folders.size() + " folder" + (folders.size() > 1 ? "s" : ""));
    }
    if (!documents.isEmpty() && !deleteDocuments) {
      messages.add(documents.size() + " document" + (documents.size() > 1 ? "s" : ""));
    }
    if (!messages.isEmpty()) {
      folderDeletionResult.addValidationMessage(level,
          merge("contains sub folder '" + folder.get_Name() + "' that contains ", messages));
    }

    // call check recursively for all contained folders
    for (Folder subFolder : folders) {
      checkSubFoldersForContent(debug, cpeConnection, subFolder, deleteSubFolders, deleteDocuments, level + 1,
          folderDeletionResult);
    }
  }

  /**
   * Generate a message
   */
  private static String merge(String label, List<String> messages) {
    if (!messages.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      sb.append(label);
      int length = messages.size();
      for (int i = 0; i < length; i++) {
        sb.append(messages.get(i));
        if (length == 2 && i < length - 1) {
          sb.append(" and ");
        } else if (i < length - 2) {
          sb.append(", ");
        } else if (i < length - 1) {
          sb.append(", and ");
        }
      }
      return sb.toString();
    }
    return "";
  }

  /**
   * Retrieve a document by its path
   */
  public static DocumentSearchResult getDocument(ILog debug, CPEConnection cpeConnection, String documentPathName) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "getDocument", "> Entering '" + documentPathName + "'");
    }
    DocumentSearchResult documentSearchResult = new DocumentSearchResult();
    try {
      // The path string identifies the object. The cast fails with ClassCastException if the path
      // names something that is not a Document.
      Document document = (Document) cpeConnection.getObjStore().fetchObject("Document", documentPathName, null);
      documentSearchResult.setDocument(documentPathName, document);
    } catch (EngineRuntimeException e) {
      // A missing document is reported as a plain message, not an error, and no document is set.
      if ("FNRCE0051".equals(e.getExceptionCode().getErrorId())) {
        debug.log(LogLevel.FINE, CLASSNAME, "getDocument", "Document with path/name '" + documentPathName + "' not found");
        documentSearchResult.addMsg("Document with path/name '" + documentPathName + "' not found");
      } else {
        // Other engine errors are stored as errors but not logged at SEVERE. Only non-engine
        // exceptions are.
        documentSearchResult.setError("Error while searching document '" + documentPathName + "' " + e);
      }
    } catch (Exception e) {
      debug.log(LogLevel.SEVERE, CLASSNAME, "getDocument",
          "Error while searching document '" + documentPathName + "' - " + e + "\n" + Util.getStacktrace(e));
      documentSearchResult.setError("Error while searching document '" + documentPathName + "' - " + e);
    } finally {
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "getDocument", System.currentTimeMillis() - start, "< Exiting");
      }
    }
    return documentSearchResult;
  }

  /**
   * Retrieve a folder
   */
  public static FolderSearchResult getFolder(ILog debug, CPEConnection cpeConnection, String folderPathName) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "getFolder", "> Entering '" + folderPathName + "'");
    }
    FolderSearchResult folderSearchResult = new FolderSearchResult();
    try {
      Folder folder = Factory.Folder.fetchInstance(cpeConnection.getObjStore(), folderPathName, null);
      folderSearchResult.setFolder(folder);
    } catch (EngineRuntimeException e) {
      // A missing folder leaves neither an error nor a message, so callers must check whether a
      // folder was set.
      if ("FNRCE0051".equals(e.getExceptionCode().getErrorId())) {
        debug.log(LogLevel.FINE, CLASSNAME, "getFolder", "Folder with path/name '" + folderPathName + "' not found");
      } else {
        folderSearchResult.setError("Error while searching folder '" + folderPathName + "' " + e);
      }
    } catch (Exception e) {
      debug.log(LogLevel.SEVERE, CLASSNAME, "getFolder",
          "Error while searching folder '" + folderPathName + "' - " + e + "\n" + Util.getStacktrace(e));
      folderSearchResult.setError("Error while searching folder '" + folderPathName + "' - " + e);
    } finally {
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "getFolder", System.currentTimeMillis() - start, "< Exiting");
      }
    }
    return folderSearchResult;
  }
}
