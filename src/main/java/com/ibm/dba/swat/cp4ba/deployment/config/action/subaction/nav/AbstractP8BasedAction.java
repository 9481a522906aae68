/*
 * Shared base for P8-based sub-actions, adding one helper that resolves a user or group name to a
 * single P8 directory entry through the ICN desktop connection. Subclasses pass their own class
 * name, indent and a label that is inserted into the failure messages.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerP8Util;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.PRINCIPLETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8DirectoriesResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult.P8UserGroup;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

public abstract class AbstractP8BasedAction extends AbstractActionSubActionBase {

    public AbstractP8BasedAction(CommonData commonData, boolean isAction) {
        super(commonData, isAction);
    }

    
    /**
     * Searches users when entityType is USER, otherwise groups, in the directory returned by
     * getFirstIfOnlyDirectory. Exactly one hit is returned directly; with several hits an entry
     * matched by name is preferred, then one matched by short name; zero hits, or several hits
     * without such a match, give null.
     */
    protected P8UserGroup lookupUserOrGroup(ILog debug, String CLASSNAME, boolean isFineLoggable, String indentStr, String label, ICNLogin desktop, Connection conConfig, P8DirectoriesResult directories, PRINCIPLETYPE entityType, String entityName) {
        P8UserGroupSearchResult searchResult = (entityType == PRINCIPLETYPE.USER) ? ICNManagerP8Util.searchP8ForUsers(desktop, conConfig, directories.getFirstIfOnlyDirectory(), entityName) : ICNManagerP8Util.searchP8ForGroups(desktop, conConfig, directories.getFirstIfOnlyDirectory(), entityName);

        // A failed search is only logged here; the code goes on to read the result count.
        if (!searchResult.isSucess()) {
            printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "lookupUserOrGroup", "Failure to manage redaction " + label + " - Error: " + searchResult.getErrorMessage());                                            
        }

        int searchResultCount = searchResult.getSearchResultCount();

        if (searchResultCount != 1) {
            // Example: a count of 0 logs a failure and returns null; a count of 3 where neither
            // the name nor the short-name lookup finds an entry also returns null.
            if (searchResultCount == 0) {
                printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "lookupUserOrGroup", "Failure to manage redaction " + label + " - No " + entityType.label + " with name '" + entityName + "' found");
            } else {                                           
                // check if name is matching
                P8UserGroup entity = searchResult.getUserOrGroupByName(entityName);
                if (entity != null) {
                    printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "lookupUserOrGroup", "Found multiple " + entityType.label + " whose name contain '" + entityName + "' - Used name to select entry '" + entity.name + "'");
                    return entity;
                }
            
                entity = searchResult.getUserOrGroupByShortName(entityName);
                if (entity != null) {
                    printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "lookupUserOrGroup", "Found multiple " + entityType.label + " whose name contain '" + entityName + "' - Used short name to select entry '" + entity.name + "'");
                    return entity;
                }

                printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "lookupUserOrGroup", "Failure to manage redaction " + label + " - Multiple " + entityType.label + " whose name contain '" + entityName + "' found");
            }

            return null;
        }

        // Reached only when the count is exactly 1.
        return searchResult.getFirstUserOrGroup();
    }

    
}
