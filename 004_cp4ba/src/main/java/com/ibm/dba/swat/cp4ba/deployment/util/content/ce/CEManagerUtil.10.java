package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.AuditDefinition;
import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.admin.EventClassDefinition;
import com.filenet.api.admin.SubscribableClassDefinition;
import com.filenet.api.collection.AuditDefinitionList;
import com.filenet.api.collection.CmAbstractSearchResultSet;
import com.filenet.api.constants.AuditLevel;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEAuditDefinitions.AUDITTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEAuditDefinitions.CEAuditDefinition;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CEManagerUtil extends CPEJavaBase {

  public final static String CLASSNAME = CEManagerUtil.class.getName();


  /**
   * Apply audit history event definitions to the classes of an Object Store
   *
   * @param debug
   * @param rConfig
   * @param cpeUrlPrefix
   * @param repoId
   * @param auditDefs
   * @return the result holding messages, the modified flag or an error
   */
  public static ApplyAuditDefinitionResult handleAuditDefinitions(final ILog debug, final RetrievalConfig rConfig, final String cpeUrlPrefix, final String repoId,
      final CEAuditDefinitions auditDefs) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
    final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
    final long start = System.currentTimeMillis();
    if (isFineLoggable) {
      debug.log(LogLevel.FINE, CLASSNAME, "handleAuditDefinitions", "> Entering");
    }
    final ApplyAuditDefinitionResult result = new ApplyAuditDefinitionResult();
    Connection conn = null;


    try {
      conn = getCEConnection(debug, rConfig, cpeUrlPrefix);

      final Domain domain = Factory.Domain.fetchInstance(conn, null, null);
      final ObjectStore objStore = Factory.ObjectStore.fetchInstance(domain, repoId, null);

      if (isFinestLoggable) {
        debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Fetched object store '" + repoId + "'");
      }

      // Audit definitions have no effect while auditing is off for the object store. When enabling
      // is not requested, the method returns before anything is changed.
      if (objStore.get_AuditLevel() == AuditLevel.NONE) {
        // audit history is not enabled on the object store
        if (isFinestLoggable) {
          debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
              "Audit history is not enabled for object store '" + objStore.get_Name() + "'");
        }

        if (!auditDefs.enableAuditHistory) {
          result.setError("Auditing is not enabled for object store '" + objStore.get_Name() + "' and not set to be enabled");
          return result;
        }

        // Auditing is enabled and saved before any class is touched. It stays enabled even if a
        // later class fails.
        objStore.set_AuditLevel(AuditLevel.ENABLED);
        objStore.save(RefreshMode.REFRESH);

        if (isFinestLoggable) {
          debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
              "Enabled audit history for object store '" + objStore.get_Name() + "'");
        }

        result.addMsg("Enabled audit history for object store '" + objStore.get_Name() + "'");
      }


      boolean globalModified = false;

      final Iterator<Entry<String, List<CEAuditDefinition>>> iter = auditDefs.auditDefsByName.entrySet().iterator();
      while (iter.hasNext()) {
        final Entry<String, List<CEAuditDefinition>> entry = iter.next();

        final List<CEAuditDefinition> auditDefList = entry.getValue();
        // Every entry in a list is assumed to target the same class, so the class name comes from
        // the first one. An empty list throws here, which the catch below turns into an error
        // result.
        final CEAuditDefinition firstEntry = auditDefList.get(0);
        final String objectTypeName = firstEntry.objectTypeName;

        SubscribableClassDefinition scd = null;


        // The class is fetched as a document class. A name that is not a document class throws,
        // and any classes saved in earlier iterations stay saved even though the result reports an
        // error.
        scd = Factory.DocumentClassDefinition.fetchInstance(objStore, objectTypeName, null);


        final Map<String, AuditDefinition> existingAuditDefinitionsByName = new HashMap<>();
        final AuditDefinitionList adl = scd.get_AuditDefinitions();

        for (int i = 0; i < adl.size(); i++) {
          final AuditDefinition ad = (AuditDefinition) adl.get(i);
          // Existing events are matched to requested ones by display name. If two existing events
          // share a display name, the later one in the list wins and the earlier one is never
          // matched.
          existingAuditDefinitionsByName.put(ad.get_DisplayName(), ad);
        }

        boolean modified = false;

        for (final CEAuditDefinition auditDef : auditDefList) {
          final AuditDefinition existingDef = existingAuditDefinitionsByName.get(auditDef.auditEventName);

          if (auditDef.action == ACTION_ADD_DELETE_UPDATE.DELETE) {
            if (existingDef == null) {
              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Skipping deletion of audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                        + "' - Audit event does not exist");
              }
              result.addMsg("Skipping deletion of audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                  + "' - Audit event does not exist");
            } else {
              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Successfully deleted audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName + "'");
              }
              result.addMsg("Successfully deleted audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                  + "'");
              // This only changes the list in memory. The removal is persisted by the set and save
              // on the class after the loop.
              adl.remove(existingDef);

              modified = true;
              globalModified = true;
            }

            continue;
          }


          // A missing event is created for any action other than DELETE, so UPDATE also creates
          // it. ADD never reaches the update checks below.
          if (existingDef == null) {
            // audit event does not exist yet
            final AuditDefinition ad = Factory.AuditDefinition.createInstance(objStore);
            // The event class is resolved by its id through the object store. Its label is used
            // only in messages.
            final EventClassDefinition ecd = Factory.EventClassDefinition.getInstance(objStore, auditDef.eventType.id);
            ad.set_EventClass(ecd);
            if (auditDef.auditTypes.contains(AUDITTYPE.SUCCESS)) {
              ad.set_AuditSuccess(Boolean.TRUE);
            } else {
              ad.set_AuditSuccess(Boolean.FALSE);
            }
            if (auditDef.auditTypes.contains(AUDITTYPE.FAILURE)) {
              ad.set_AuditFailure(Boolean.TRUE);
            } else {
              ad.set_AuditFailure(Boolean.FALSE);
            }

            ad.set_IncludeSubclassesRequested(auditDef.includeSubclasses);
            ad.set_ObjectStateRecordingLevel(auditDef.recordingLevel.level);
            if (auditDef.filterExpression != null) {
              ad.set_FilterExpression(auditDef.filterExpression);
            }
            // The display name must be the requested event name, because later runs use it to find
            // this definition again.
            ad.set_DisplayName(auditDef.auditEventName);
            adl.add(ad);

            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                  "Created new audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName + "'");
            }
            result.addMsg("Created new audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName + "'");


            modified = true;
            globalModified = true;
            continue; // nothing else to update
          }

          // ADD leaves an existing definition exactly as it is, even if its settings differ from
          // the request.
          if (auditDef.action == ACTION_ADD_DELETE_UPDATE.ADD) {
            // add only: an existing audit event is not updated
            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Skipping adding audit event '" + auditDef.eventType.label
                  + "' for class '" + objectTypeName + "' - Audit event already exists");
            }
            result.addMsg("Skipping adding audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                + "' - Audit event already exists");
            continue;
          }

          // exists -> check properties

          boolean localModified = false;

          // keep a list with updates done so we can log this
          final List<String> updates = new ArrayList<>();

          // Each setting is compared before it is set, so an unchanged definition causes no save
          // and no "updated" message.
          if (auditDef.auditTypes.contains(AUDITTYPE.SUCCESS)) {
            if (!existingDef.get_AuditSuccess()) {
              existingDef.set_AuditSuccess(Boolean.TRUE);
              updates.add("Success Audit Type = true");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated audit type SUCCESS to 'true' for audit events to class '" + objectTypeName + "'");
              }
            }
          } else {
            if (existingDef.get_AuditSuccess()) {
              existingDef.set_AuditSuccess(Boolean.FALSE);
              updates.add("Success Audit Type = false");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated audit type SUCCESS to 'false' for audit events to class '" + objectTypeName + "'");
              }
            }
          }

          if (auditDef.auditTypes.contains(AUDITTYPE.FAILURE)) {
            if (!existingDef.get_AuditFailure()) {
              existingDef.set_AuditFailure(Boolean.TRUE);
              updates.add("Failure Audit Type = true");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated audit type FAILURE to 'true' for audit events to class '" + objectTypeName + "'");
              }
            }
          } else {
            if (existingDef.get_AuditFailure()) {
              existingDef.set_AuditFailure(Boolean.FALSE);
              updates.add("Failure Audit Type = false");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated audit type FAILURE to 'false' for audit events to class '" + objectTypeName + "'");
              }
            }
          }

          if (existingDef.get_IncludeSubclassesRequested().booleanValue() != auditDef.includeSubclasses) {
            existingDef.set_IncludeSubclassesRequested(auditDef.includeSubclasses);
            updates.add("Include subclasses = " + auditDef.includeSubclasses);
            modified = true;
            localModified = true;

            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Updated includeSubclasses to '" + auditDef.includeSubclasses
                  + "' for audit events to class '" + objectTypeName + "'");
            }
          }

          if (!existingDef.get_ObjectStateRecordingLevel().equals(auditDef.recordingLevel.level)) {
            existingDef.set_ObjectStateRecordingLevel(auditDef.recordingLevel.level);
            updates.add("Object state recording level = " + auditDef.recordingLevel.label);
            modified = true;
            localModified = true;

            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Updated object state recording level to '"
                  + auditDef.recordingLevel.level + "' for audit events to class '" + objectTypeName + "'");
            }
          }

          // There are four cases: both null (no change), existing set but requested null
          // (cleared), both set but different (replaced), and existing null but requested set
          // (added).
          if (existingDef.get_FilterExpression() != null) {
            if (auditDef.filterExpression == null) {
              existingDef.set_FilterExpression(null);
              updates.add("Filter expression = -unset-");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                    "Updated filter expression to '-not set-' for audit events to class '" + objectTypeName + "'");
              }
            }
            else if (!existingDef.get_FilterExpression().equals(auditDef.filterExpression)) {
              existingDef.set_FilterExpression(auditDef.filterExpression);
              // The result message leaves out the filter value, which appears only in the FINEST
              // log.
              updates.add("Filter expression = -set to new value-");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Updated filter expression to '" + auditDef.filterExpression
                    + "' for audit events to class '" + objectTypeName + "'");
              }
            }
          } else {
            if (auditDef.filterExpression != null) {
              existingDef.set_FilterExpression(auditDef.filterExpression);
              updates.add("Filter expression = -set to new value-");
              modified = true;
              localModified = true;

              if (isFinestLoggable) {
                debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Updated filter expression to '" + auditDef.filterExpression
                    + "' for audit events to class '" + objectTypeName + "'");
              }
            }
          }

          if (!localModified) {
            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Skipping audit event '" + auditDef.eventType.label
                  + "' for class '" + objectTypeName + "' - Already exists with the correct configuration");
            }
            result.addMsg("Skipping audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                + "' - Already exists with the correct configuration");
          } else {
            if (isFinestLoggable) {
              debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions", "Successfully updated audit event '"
                  + auditDef.eventType.label + "' for class '" + objectTypeName + "' - Updates: " + updates);
            }
            result.addMsg("Successfully updated audit event '" + auditDef.eventType.label + "' for class '" + objectTypeName
                + "' - Updates: " + updates);
          }
        }


        // Each class is saved at most once, after all of its events have been handled. Classes
        // with no changes cause no server round trip.
        if (modified) {
          scd.set_AuditDefinitions(adl);
          scd.save(RefreshMode.REFRESH);

          if (isFinestLoggable) {
            debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                "Saved '" + auditDefList.size() + "' audit events to class '" + objectTypeName + "'");
          }
          // The count is the number of requested entries for the class, including skipped ones,
          // not the number that changed.
          result.addMsg("Saved '" + auditDefList.size() + "' audit events to class '" + objectTypeName + "'");
        } else {
          if (isFinestLoggable) {
            debug.log(LogLevel.FINEST, CLASSNAME, "handleAuditDefinitions",
                "All audit events were already configured correctly for class '" + objectTypeName + "'");
          }
          result.addMsg("All audit events were already configured correctly for class '" + objectTypeName + "'");
        }
      }


      // This flag is set only when every class succeeded. An exception skips it, so the result
      // then carries an error even if some classes were already saved.
      result.setModified(globalModified);
      return result; // OK - operation completed successfully

    } catch (final Exception e) {
      debug.log(LogLevel.FINE, CLASSNAME, "handleAuditDefinitions", "Error applying audit event definitions " + e + "\n" + Util.getStacktrace(e));
      result.setError("Error applying audit event definitions " + e + "\n" + Util.getStacktrace(e));
      return result;
    } finally {
      // The connection is released on every path, including the early return when auditing is
      // disabled and the error path.
      releaseCEConnection(debug, conn);
      if (isFineLoggable) {
        debug.log(LogLevel.FINE, CLASSNAME, "handleAuditDefinitions", System.currentTimeMillis() - start, "< Exiting");
      }
    }

  }

  /**
   * Looks up the ADP project id from the currently deployed version of the deployed project
   * with the given repository primary key.
   *
   * @param debug
   * @param cpeConnection
   * @param repoId
   * @return the result holding the ADP project id, or an error if none was found
   */
  public static RetrieveADPProjectIdResult retrieveADPProjectID(final ILog debug, final CPEConnection cpeConnection, final String repoId) {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

    // single quotes are doubled so the id cannot break out of the string literal
    final String cpeSql = "SELECT [Id], [DbaCurrentDeployedVersion] FROM [DbaDeployedProject] WHERE [DbaRepoPrimaryKey] = '"
        + String.valueOf(repoId).replace("'", "''") + "' OPTIONS(TIMELIMIT 180,COUNT_LIMIT 10)";

    final SearchScope search = new SearchScope(cpeConnection.getObjStore());
    final SearchSQL searchSQL = new SearchSQL(cpeSql);


    // The page size is 50 and continuable is false. The query itself caps the rows at 10 and the
    // run time at 180 seconds.
    final CmAbstractSearchResultSet results = (CmAbstractSearchResultSet) search.fetchObjects(searchSQL, 50, null, Boolean.FALSE);

    final Iterator<CmAbstractPersistable> it = results.iterator();
    while (it.hasNext()) {
      final CmAbstractPersistable obj = it.next();
      final Properties props = obj.getProperties();
      final Iterator<Property> propsIter = props.iterator();
      while (propsIter.hasNext()) {
        final Property prop = propsIter.next();
        final String propName = prop.getPropertyName();


        // Only the first row that has this property is used. Other matching rows are ignored, and
        // the Id column is only fetched for the row itself.
        if ("DbaCurrentDeployedVersion".equals(propName)) {
          final CmAbstractPersistable objVal = (CmAbstractPersistable) prop.getObjectValue();
          final Properties objProps = objVal.getProperties();

          final String dbaCaProjectDescriptor = objProps.getStringValue("DbaCaProjectDescriptor");
          if (isFineLoggable) {
            debug.log(LogLevel.FINE, CLASSNAME, "retrieveADPProjectID", "Property '" + propName + "', ADPProjectID='" + dbaCaProjectDescriptor
                + "' (deployed version id '" + objVal.get_Id() + "')");
          }
          // The descriptor string is returned as-is, without checking whether it is set.
          return new RetrieveADPProjectIdResult(dbaCaProjectDescriptor);
        }
      }
    }

    // This is reached only when no row with a current deployed version was found.
    final RetrieveADPProjectIdResult result = new RetrieveADPProjectIdResult();
    result.setError("No ADP project Id found for project '" + repoId + "'");
    return result;
  }

}
