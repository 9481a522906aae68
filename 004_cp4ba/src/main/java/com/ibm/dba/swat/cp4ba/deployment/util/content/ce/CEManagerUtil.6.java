package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.Realm;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import java.util.Iterator;

/**
 * Static helpers that work on a CPE object store through a CPEConnection and report their outcome
 * in result objects instead of throwing.
 */
public class CEManagerUtil extends CPEJavaBase {
    public static final String CLASSNAME = CEManagerUtil.class.getName();


  //------------------------------------------------------------------------
  /**
   * Deletes the document held by the specified
   * search result from the repository.<br>
   *
   * @param debug Logger
   * @param cpeConnection Connection to CPE
   * @param doc Search result holding the document to delete
   * @return Wrapper object containing the search result and error message, if any
   */
  public static DocumentDeletionResult deleteDocument(final ILog debug, final CPEConnection cpeConnection, final DocumentSearchResult doc) {    
    final String documentPathName= doc.getOriginalPath();    
    final boolean isFineLoggable= debug.isFineLoggable(CLASSNAME);
    
    // The start time is taken before any work so the exit log covers the whole call.
    final long start= System.currentTimeMillis();
    if( isFineLoggable ) {debug.log(LogLevel.FINE, CLASSNAME, "getDocument", "> Entering '"+documentPathName+"'");}

    final DocumentDeletionResult documentDeletionResult= new DocumentDeletionResult(doc);
    
    Document document;
    try {
      document = ((doc==null ? null : doc.getDocument()));
      // In the FileNet API delete() only marks the document for deletion, and nothing is removed
      // from the repository until the save below runs.
      document.delete();
      document.save(RefreshMode.REFRESH);                              
    } catch( EngineRuntimeException e ) {
      // FNRCE0051: document not found
      if( "FNRCE0051".equals(e.getExceptionCode().getErrorId()) ) {
        // A missing document is only logged and no error is set, so the caller sees the deletion
        // as successful.
        debug.log(LogLevel.FINE, CLASSNAME, "getDocument", "Document with path/name '"+documentPathName+"' not found"); 
      } else {
        documentDeletionResult.setError("Error while searching document '"+documentPathName+"' "+e);
      }
    } catch( RuntimeException e ) {
      debug.log(LogLevel.SEVERE, CLASSNAME, "getDocument", "Error while searching document '"+documentPathName+"' - "+e+"\n"+Util.getStacktrace(e));
      documentDeletionResult.setError("Error while searching document '"+documentPathName+"' - "+e);
    } finally {
      // This runs in finally, so the exit entry and elapsed time are logged even when deletion
      // throws.
      if( isFineLoggable ) {debug.log(LogLevel.FINE, CLASSNAME, "getDocument", (System.currentTimeMillis()-start), "< Exiting");}
    }

    return documentDeletionResult;
  }

  //------------------------------------------------------------------------
  /**
   * Applies text search and security changes to the object store.<br>
   *
   * @param debug Logger
   * @param cpeConnection Connection to CPE
   * @param replaceSecurityEntries Whether existing security entries are replaced
   * @param ignoreMissingGrantees Whether missing grantees are ignored
   * @param changes Changes to apply
   * @return Result holding messages, modification state and error, if any
   */
  public static ObjectStoreChangeResult applyObjectStoreChanges(final ILog debug, final CPEConnection cpeConnection, final Boolean replaceSecurityEntries, final Boolean ignoreMissingGrantees, final ObjectStoreChanges changes) {
    final boolean isFineLoggable= debug.isFineLoggable(CLASSNAME);
    final boolean isFinestLoggable= debug.isFinestLoggable(CLASSNAME);
    
    final long start= System.currentTimeMillis();
    if( isFineLoggable ) {debug.log(LogLevel.FINE, CLASSNAME, "applyObjectStoreChanges", "> Entering");}
    
    final ObjectStoreChangeResult result= new ObjectStoreChangeResult(true, false);
    try {            
      if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Fetched object store '"+cpeConnection.getObjectStoreName()+"'");}
      ObjectStore objStore= cpeConnection.getObjStore(true);
      
      // *** TEXT SEARCH CHANGES
      final String defaultTextSearchIndexingLanguage= changes.getDefaultTextSearchIndexingLanguage();
      // A null value means the default indexing language is left as it is.
      if( defaultTextSearchIndexingLanguage!=null ) {
        
        StringList indexingLanguages = objStore.get_TextSearchIndexingLanguages();
  
        // The language counts as already set wherever it sits in the list, so a language that is
        // present but not first is not moved to the front.
        if( indexingLanguages.contains(defaultTextSearchIndexingLanguage)) {
          // Language already in the indexing languages
          if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Current value for default text search indexing language already set to '"+defaultTextSearchIndexingLanguage+"'");}
          result.addMsg("Skipping to set default text indexing language - Already set correctly");          
        } else {
          // Add language as first entry
          if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Setting value '"+defaultTextSearchIndexingLanguage+"' as default text search indexing language");}
          // Existing languages shift back one place, so adding "de" to [en, fr] gives [de, en,
          // fr].
          indexingLanguages.add(0, defaultTextSearchIndexingLanguage);
          objStore.set_TextSearchIndexingLanguages(indexingLanguages);
          cpeConnection.getObjStore().save(RefreshMode.REFRESH);
          result.addMsg("Modified default text indexing language to '"+defaultTextSearchIndexingLanguage+"'");
          result.hasBeenModified(true);
          
          objStore= cpeConnection.getObjStore(true);    // reload object store after save()
        }
      }
      
      final Boolean enableTextSearch= changes.getTextSearchEnabled();
      // A null value means no text search change was requested, and the setting is left untouched.
      if( enableTextSearch!=null) {
        boolean currentEnableTextSearch= objStore.get_TextSearchEnabled();     
        if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Current value of TextSearch '"+(currentEnableTextSearch ? "enabled" : "disabled")+"'");}
        if( currentEnableTextSearch!=enableTextSearch.booleanValue()) {
          // This branch runs only when the current and requested values differ, so negating the
          // current value sets exactly the requested one.
          objStore.set_TextSearchEnabled(!currentEnableTextSearch);
          result.addMsg("Modified TextSearch to '"+(!currentEnableTextSearch ? "enabled" : "disabled")+"'");
          if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Modified TextSearch to '"+(!currentEnableTextSearch ? "enabled" : "disabled")+"'");}
          result.hasBeenModified(true);
        } else {
          result.addMsg("Skipping to set text search - Already set to '"+(currentEnableTextSearch ? "enabled" : "disabled")+"'");
        }
      }
      
      // *** SECURITY CHANGES      
      if( !changes.securityModifications.isEmpty() ) {
        // *** Resolve realm for the object store
        final Realm realm= getRealmForOS(debug, cpeConnection);
        
        // *** Log existing object store security entries
        if( isFinestLoggable ) { 
          debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "------ Object Store Security ------");        
          // This loop only reads permissions for FINEST logging and makes no changes.
          final AccessPermissionList dis= cpeConnection.getObjStore().get_Permissions();       
          for( final Iterator itdis= dis.iterator(); itdis.hasNext(); ) {
            final AccessPermission permission= (AccessPermission)itdis.next();      
            // Only an exact match with one of the three preset levels gets a name, so any other
            // combination of rights is labelled Custom.
            final int accessMask= permission.get_AccessMask().intValue(); 
            debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Grantee name='"+permission.get_GranteeName()+"', Grantee type='"+permission.get_GranteeType().toString()+"', Permission source='"+permission.get_PermissionSource().toString()+"', Access type='"+permission.get_AccessType().toString()+"', Inheritable depth='"+permission.get_InheritableDepth().toString()+"', Access mask='"+permission.get_AccessMask().toString()+(accessMask==OBJECTSTOREACCESSRIGHT.FULL_CONTROL_LEVEL ? " (Full Control)" : (accessMask==OBJECTSTOREACCESSRIGHT.USEOBJECTSTORE_LEVEL ? " (Use Object Store)" : (accessMask==OBJECTSTOREACCESSRIGHT.VIEWOBJECTSTORE_LEVEL ? " (View Object Store)" : " (Custom)")))+"', Access rights "+OBJECTSTOREACCESSRIGHT.parseAccessMask(permission.get_AccessMask().intValue())+"");
          }
        }
        
        // The security changes go only to the in-memory objStore, and they are written only by the
        // final save, which requires success and a recorded modification.
        modifyObjectStoreSecurityEntryFromAccessPermissionList(debug, cpeConnection, realm, objStore, replaceSecurityEntries, ignoreMissingGrantees, changes, result);
      }
      
      // *** PERSIST CHANGES
      
      if( !result.isSucess() ) {        
        // *** Error while processing modification
      } else if( result.hasBeenModified() ) {
        // *** Save changes
        if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "About to save ObjecStore changes, current update sequence number '"+objStore.getUpdateSequenceNumber()+"'");}
        // The save and refresh reload the server state, so the update sequence number logged next
        // shows the value after the save.
        objStore.save(RefreshMode.REFRESH);
        objStore.refresh();
        if( isFinestLoggable ) {debug.log(LogLevel.FINEST, CLASSNAME, "applyObjectStoreChanges", "Saved ObjecStore changes, new update sequence number '"+objStore.getUpdateSequenceNumber()+"'");}
      } else {
        // *** No modification applied      
      }
      
    } catch( Exception e ) {
      debug.log(LogLevel.SEVERE, CLASSNAME, "applyObjectStoreChanges", "Error applying security changes "+e+"\n"+Util.getStacktrace(e));
      // After any exception the result is always reported as unmodified with an error, even if
      // earlier steps in this method already ran a save.
      result.hasBeenModified(false);
      
      result.setError("Error applying security changes "+e);
    
    } finally {
      if( isFineLoggable ) {debug.log(LogLevel.FINE, CLASSNAME, "applyObjectStoreChanges", System.currentTimeMillis()-start, "< Exiting");}      
    }      
    return result;
  }

  /**
   * The mask must match a preset level exactly, otherwise it falls back to " (Custom) ", and every
   * label is padded with spaces for inlining into messages.
   */
  private static String getAccessMaskType(int accessMask) {
    return (accessMask==OBJECTSTOREACCESSRIGHT.FULL_CONTROL_LEVEL ? " (Full Control) " :
         (accessMask==OBJECTSTOREACCESSRIGHT.USEOBJECTSTORE_LEVEL ? " (Use Object Store) " :
         (accessMask==OBJECTSTOREACCESSRIGHT.VIEWOBJECTSTORE_LEVEL ? " (View Object Store) " :
               " (Custom) ")));
  }  
  //------------------------------------------------------------------------
}
