package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.collection.CmSweepJobSet;
import com.filenet.api.collection.EventActionSet;
import com.filenet.api.collection.GroupSet;
import com.filenet.api.collection.RealmSet;
import com.filenet.api.collection.SubscriptionSet;
import com.filenet.api.collection.UserSet;
import com.filenet.api.constants.PrincipalSearchAttribute;
import com.filenet.api.constants.PrincipalSearchSortType;
import com.filenet.api.constants.PrincipalSearchType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.EntireNetwork;
import com.filenet.api.core.Factory;
import com.filenet.api.events.Action;
import com.filenet.api.events.EventAction;
import com.filenet.api.events.Subscription;
import com.filenet.api.security.Group;
import com.filenet.api.security.Realm;
import com.filenet.api.security.User;
import com.filenet.api.sweep.CmSweepJob;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CEManagerUtil extends CPEJavaBase
{
    public static final String CLASSNAME = CEManagerUtil.class.getName();

    /**
     * Builds a one-line description for logging. The interface list is wrapped in parentheses only
     * when the class implements at least one interface. Two interfaces A and B give " (A, B)".
     */
    private static String classDefinitionToString(DocumentClassDefinition classDef)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Title '").append(classDef.get_DisplayName()).append("', ").append("Creator '").append(classDef.get_Creator()).append("', Id '").append(classDef.get_Id().toString()).append("'").append(", Class '").append(classDef.getClassName()).append("' (").append(classDef.get_DisplayName()).append(")").append(", This '").append(classDef.getClass().getSimpleName()).append("'");
        Class[] theInterfaces = classDef.getClass().getInterfaces();
        if (theInterfaces.length > 0)
        {
            sb.append(" (");
        }
        for (int i = 0; i < theInterfaces.length; i++)
        {
            String interfaceName = theInterfaces[i].getName();
            sb.append(interfaceName);
            if (i + 1 < theInterfaces.length)
            {
                sb.append(", ");
            }
        }
        if (theInterfaces.length > 0)
        {
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Copies every realm the connection can see into a new list. The list is empty when there are
     * none.
     */
    public static List<Realm> getRealms(ILog debug, CPEConnection cpeConnection)
    {
        List<Realm> realms = new ArrayList<Realm>();
        // Fetch the entire network
        EntireNetwork entireNetwork = Factory.EntireNetwork.fetchInstance(cpeConnection.getConn(), null);
        // Get the collection of available realms.
        RealmSet allRealms = entireNetwork.get_AllRealms();
        Iterator iter = allRealms.iterator();
        while (iter.hasNext())
        {
            realms.add((Realm) iter.next());
        }
        return realms;
    }

    /**
     * Returns the realm the entire network reports as its own, rather than searching the full
     * realm list.
     */
    public static Realm getRealmForOS(ILog debug, CPEConnection cpeConnection)
    {
        // Fetch the entire network
        EntireNetwork entireNetwork = Factory.EntireNetwork.fetchInstance(cpeConnection.getConn(), null);
        // Get the available realm.
        return entireNetwork.get_MyRealm();
    }

    public static User findUser(ILog debug, CPEConnection cpeConnection, Realm realm, String userName)
    {
        String userNameCN = null;
        boolean dnNameMatch;
        // A value counts as a distinguished name only if it starts with "cn=" in any case and has
        // a comma after that prefix. For "cn=user1,ou=people" the search term becomes "user1". A
        // plain "cn=user1" with no comma is searched as is, prefix included. Locale.ENGLISH keeps
        // the lowercasing independent of the default locale.
        if (userName.toLowerCase(Locale.ENGLISH).startsWith("cn=") && userName.indexOf(",", 3) != -1)
        {
            dnNameMatch = true;
            userNameCN = userName.substring(3, userName.indexOf(",", 3));
        }
        else
        {
            dnNameMatch = false;
            userNameCN = userName;
        }
        // The server search is always by short name, capped at 50 results. When several principals
        // share a short name and more than 50 come back, the matching distinguished name may not
        // be among them and null is returned.
        UserSet users = realm.findUsers(userNameCN, PrincipalSearchType.EXACT, PrincipalSearchAttribute.SHORT_NAME,
                PrincipalSearchSortType.NONE, Integer.valueOf("50"), null);
        Iterator it = users.iterator();
        while (it.hasNext())
        {
            User user = (User) it.next();
            // In distinguished-name mode the whole input must equal the user's DN, ignoring case.
            // A short-name hit in another branch of the directory is skipped.
            if (dnNameMatch)
            {
                String name = user.get_DistinguishedName();
                if (userName.equalsIgnoreCase(name))
                {
                    return user;
                }
            }
            else
            {
                String name = user.get_ShortName();
                if (userNameCN.equalsIgnoreCase(name))
                {
                    return user;
                }
            }
        }
        // Null means no match. A null userName throws before any search.
        return null;
    }

    public static Group findGroup(ILog debug, CPEConnection cpeConnection, Realm realm, String groupName)
    {
        String groupNameCN = null;
        boolean dnNameMatch;
        // Same rule as for users: "cn=group1,ou=groups" searches for "group1" and then needs the
        // full DN to match.
        if (groupName.toLowerCase(Locale.ENGLISH).startsWith("cn=") && groupName.indexOf(",", 3) != -1)
        {
            dnNameMatch = true;
            groupNameCN = groupName.substring(3, groupName.indexOf(",", 3));
        }
        else
        {
            dnNameMatch = false;
            groupNameCN = groupName;
        }
        // Groups are searched and compared by display name, not short name as for users, also
        // capped at 50 results.
        GroupSet groups = realm.findGroups(groupNameCN, PrincipalSearchType.EXACT, PrincipalSearchAttribute.DISPLAY_NAME,
                PrincipalSearchSortType.NONE, Integer.valueOf("50"), null);
        Iterator it = groups.iterator();
        while (it.hasNext())
        {
            Group group = (Group) it.next();
            if (dnNameMatch)
            {

                String name = group.get_DistinguishedName();
                if (groupName.equalsIgnoreCase(name))
                {
                    return group;
                }
            }
            else
            {
                String name = group.get_DisplayName();
                if (groupNameCN.equalsIgnoreCase(name))
                {
                    return group;
                }
            }
        }
        // Null means no match.
        return null;
    }

    /**
     * Never throws for failures inside the try. The error text goes on the result instead. Jobs
     * added before a failure stay in the result, so callers must check for an error, not for an
     * empty list.
     */
    public static SweepJobs getSweepJobs(ILog debug, CPEConnection cpeConnection)
    {
        // Log levels are read once, so a level change while this runs does not affect it.
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "getSweepJobs", "> Entering");
        // return object
        SweepJobs SweepJobsResult = new SweepJobs();
        try
        {
            if (isFinestLoggable)
                debug.log(LogLevel.FINEST, CLASSNAME, "getSweepJobs", "------ Object Store - SweepJobs ------");
            CmSweepJobSet choiceLists = cpeConnection.getObjStore().get_SweepJobs();
            // loop for all sweep jobs
            Iterator<CmSweepJob> itps = choiceLists.iterator();
            while (itps.hasNext())
            {
                CmSweepJob sweepJob = itps.next();
                SweepJobsResult.addSweepJob(sweepJob);
                if (isFinestLoggable)
                {
                    debug.log(LogLevel.FINEST, CLASSNAME, "getSweepJobs", SweepJobs.toString(sweepJob));
                }
            }
            return SweepJobsResult;
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "getSweepJobs", "Error retrieving SweepJobs - " + e + "\n" + Util.getStacktrace(e));
            SweepJobsResult.setError("Error retrieving SweepJobs - " + e);
            return SweepJobsResult;
        }
        finally
        {
            // Runs on both the normal and the error return, so the elapsed time is always logged
            // at FINE.
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "getSweepJobs", System.currentTimeMillis() - start, "< Exiting");
        }
    }

    /**
     * Failures are reported on the result, not thrown. Unlike the getters, the error text includes
     * the stack trace.
     */
    public static SweepJobCreationResult createBulkMoveContentJob(ILog debug, CPEConnection cpeConnection, BulkContentMoveJobDefinition bulkMoveSweepJobDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "createBulkMoveContentJob", "> Entering");
        SweepJobCreationResult result = new SweepJobCreationResult();

        try
        {
            CmSweepJob sweepJob = bulkMoveSweepJobDefinition.getBulkMoveContentJob(cpeConnection.getObjStore());
            // REFRESH reloads the saved object, so the job handed back carries the values the
            // server assigned on creation.
            sweepJob.save(RefreshMode.REFRESH);
            result.setSweepJob(sweepJob);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "createBulkMoveContentJob", "Error creating BulkMoveContentJob " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error creating BulkMoveContent sweep job " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "createBulkMoveContentJob", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    public static SweepJobUpdateResult updateSweepJob(ILog debug, CPEConnection cpeConnection, BulkContentMoveJobDefinition bulkMoveSweepJobDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "updateSweepJob", "> Entering");
        SweepJobUpdateResult result = new SweepJobUpdateResult();

        try
        {
            // Saves the job the definition already holds. No new object is fetched from the object
            // store.
            bulkMoveSweepJobDefinition.getSweepJob().save(RefreshMode.REFRESH);
            // Cleared only after the save succeeds. After a failure the definition stays marked as
            // modified and can be saved again.
            bulkMoveSweepJobDefinition.setModified(false);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "updateSweepJob", "Error updating BulkMoveContentJob " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error updating BulkMoveContent sweep job " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "updateSweepJob", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    public static SweepJobDeletionResult deleteSweepJob(ILog debug, CPEConnection cpeConnection, CmSweepJob sweepJob)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "deleteSweepJob", "> Entering");
        SweepJobDeletionResult result = new SweepJobDeletionResult();

        try
        {
            // delete() only marks the object for deletion. The save below commits it, so the two
            // calls must stay in this order.
            sweepJob.delete();
            sweepJob.save(RefreshMode.REFRESH);
            // The result gets the object after the delete has been committed, not a live store
            // entry.
            result.setSweepJob(sweepJob);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "deleteSweepJob", "Error deleting sweep job " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error deleting sweep job " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "deleteSweepJob", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    /**
     * Same contract as getSweepJobs: errors go on the result, and event actions collected before a
     * failure are kept.
     */
    public static Actions getEventActions(ILog debug, CPEConnection cpeConnection)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "getEventActions", "> Entering");
        // return object
        Actions eventActionsResult = new Actions();
        try
        {
            if (isFinestLoggable)
                debug.log(LogLevel.FINEST, CLASSNAME, "getEventActions", "------ Object Store - EventActions ------");
            EventActionSet eventActionsLists = cpeConnection.getObjStore().get_EventActions();
            // loop for all event actions
            Iterator<EventAction> itps = eventActionsLists.iterator();
            while (itps.hasNext())
            {
                EventAction eventAction = itps.next();
                eventActionsResult.addAction(eventAction);
                if (isFinestLoggable)
                {
                    debug.log(LogLevel.FINEST, CLASSNAME, "getEventActions", Actions.toString(eventAction));
                }
            }
            return eventActionsResult;
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "getEventActions", "Error retrieving EventActions - " + e + "\n" + Util.getStacktrace(e));
            eventActionsResult.setError("Error retrieving EventActions - " + e);
            return eventActionsResult;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "getEventActions", System.currentTimeMillis() - start, "< Exiting");
        }
    }

    /**
     * Builds the action object from the definition against this object store and saves it.
     * Failures are returned on the result, not thrown.
     */
    public static ActionCreationResult createAction(ILog debug, CPEConnection cpeConnection, AbstractActionDefinition actionDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "createAction", "> Entering");
        ActionCreationResult result = new ActionCreationResult();

        try
        {
            Action action = actionDefinition.getActionObj(cpeConnection.getObjStore());
            // REFRESH makes the returned action reflect the server's state after creation.
            action.save(RefreshMode.REFRESH);
            result.setAction(action);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "createAction", "Error creating action '" + actionDefinition.getDisplayName() + " - " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error creating action '" + actionDefinition.getDisplayName() + " - " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "createAction", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    public static ActionUpdateResult updateAction(ILog debug, CPEConnection cpeConnection, AbstractActionDefinition actionDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "updateAction", "> Entering");
        ActionUpdateResult result = new ActionUpdateResult();

        try
        {
            // Uses the action object the definition already holds. The object store is not passed
            // in here, unlike createAction.
            actionDefinition.getActionObj().save(RefreshMode.REFRESH);
            // Reset only after a successful save, so a failed update leaves the definition marked
            // as modified.
            actionDefinition.setModified(false);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "updateAction", "Error updating action '" + actionDefinition.getDisplayName() + "' - " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error updating action '" + actionDefinition.getDisplayName() + "' - " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "updateAction", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    public static ActionDeletionResult deleteAction(ILog debug, CPEConnection cpeConnection, Action action)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "deleteAction", "> Entering");
        ActionDeletionResult result = new ActionDeletionResult();

        try
        {
            // Marks the action for deletion. The save commits it, so the order is required.
            action.delete();
            action.save(RefreshMode.REFRESH);
            result.setAction(action);
        }
        catch (Exception e)
        {
            // The error text reads the action's names after delete() was called on it.
            debug.log(LogLevel.SEVERE, CLASSNAME, "deleteAction", "Error deleting action '" + action.get_DisplayName() + "' (" + action.get_Name() + ") - " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error deleting action '" + action.get_DisplayName() + "' (" + action.get_Name() + ") - " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "deleteAction", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

    /**
     * Same contract as the other getters: errors are set on the result, and subscriptions read
     * before a failure remain in it.
     */
    public static Subscriptions getSubscriptions(ILog debug, CPEConnection cpeConnection)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "getSubscriptions", "> Entering");
        // return object
        Subscriptions subscriptionsResult = new Subscriptions();
        try
        {
            if (isFinestLoggable)
                debug.log(LogLevel.FINEST, CLASSNAME, "getSubscriptions", "------ Object Store - Subscriptions ------");
            SubscriptionSet subscriptionsList = cpeConnection.getObjStore().get_Subscriptions();
            // loop for all subscriptions
            Iterator<Subscription> itps = subscriptionsList.iterator();
            while (itps.hasNext())
            {
                Subscription subscription = itps.next();
                subscriptionsResult.addSubscription(subscription);
                if (isFinestLoggable)
                {
                    debug.log(LogLevel.FINEST, CLASSNAME, "getSubscriptions", Subscriptions.toString(subscription));
                }
            }
            return subscriptionsResult;
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "getSubscriptions", "Error retrieving subscriptions - " + e + "\n" + Util.getStacktrace(e));
            subscriptionsResult.setError("Error retrieving subscriptions - " + e);
            return subscriptionsResult;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "getSubscriptions", System.currentTimeMillis() - start, "< Exiting");
        }
    }

    /**
     * The definition builds the subscription for this object store. Saving with REFRESH returns it
     * with server-assigned values. Errors are reported on the result with the stack trace.
     */
    public static SubscriptionCreationResult createSubscription(ILog debug, CPEConnection cpeConnection, AbstractSubscriptionDefinition subscriptionDefinition)
    {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

        final long start = System.currentTimeMillis();
        if (isFineLoggable)
            debug.log(LogLevel.FINE, CLASSNAME, "createSubscription", "> Entering");
        SubscriptionCreationResult result = new SubscriptionCreationResult();

        try
        {
            Subscription subscription = subscriptionDefinition.getSubscription(cpeConnection.getObjStore());
            subscription.save(RefreshMode.REFRESH);
            result.setSubscription(subscription);
        }
        catch (Exception e)
        {
            debug.log(LogLevel.SEVERE, CLASSNAME, "createSubscription", "Error creating subscription '" + subscriptionDefinition.getDisplayName() + " - " + e + "\n" + Util.getStacktrace(e));
            result.setError("Error creating subscription '" + subscriptionDefinition.getDisplayName() + " - " + e + "\n" + Util.getStacktrace(e));
            return result;
        }
        finally
        {
            if (isFineLoggable)
                debug.log(LogLevel.FINE, CLASSNAME, "createSubscription", System.currentTimeMillis() - start, "< Exiting");
        }
        return result;
    }

}
