/*
 * Maps each Content Engine event class GUID to a readable label, so subscriptions can be described
 * in configuration text and translated to and from server objects. from turns a server
 * SubscribedEventList into constants by matching GUIDs with parse(Id). to does the reverse,
 * looking up an EventClassDefinition in an object store for each constant. parse(String) matches
 * labels without regard to case. Both parse methods throw IllegalArgumentException when nothing
 * matches, so a single unknown entry fails a whole conversion.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.EventClassDefinition;
import com.filenet.api.collection.SubscribedEventList;
import com.filenet.api.constants.GuidConstants;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.SubscribedEvent;
import com.filenet.api.util.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Helper to handle CE event types
 *
 */
public enum EVENTTYPE {
	/**
	 * Each constant pairs a GuidConstants class id with the label used in configuration; labels
	 * may contain spaces, and parse(String) must match them exactly apart from case.
	 */
	AUDITCONFIGURATION(GuidConstants.Class_AuditConfigurationEvent, "audit configuration"),
	CANCELCHECKOUT(GuidConstants.Class_CancelCheckoutEvent, "cancel checkout"),
	CHANGECLASS(GuidConstants.Class_ChangeClassEvent, "change class"),
	CHANGESTATE(GuidConstants.Class_ChangeStateEvent, "change state"),
	CHECKIN(GuidConstants.Class_CheckinEvent, "checkin"),
	CHECKOUT(GuidConstants.Class_CheckoutEvent, "checkout"),
	CLASSIFYCOMPLETE(GuidConstants.Class_ClassifyCompleteEvent, "classify complete"),
	CREATION(GuidConstants.Class_CreationEvent, "creation"),
	CUSTOM(GuidConstants.Class_CustomEvent, "custom"),
	DELETION(GuidConstants.Class_DeletionEvent, "deletion"),
	DEMOTEVERSION(GuidConstants.Class_DemoteVersionEvent, "demote version"),
	EXPORTSTORE(GuidConstants.Class_CmEventExportStore, "export store"),
	FILE(GuidConstants.Class_FileEvent, "file"),
	FREEZE(GuidConstants.Class_FreezeEvent, "freeze"),
	GETCONTENT(GuidConstants.Class_GetContentEvent, "get content"),
	GETOBJECT(GuidConstants.Class_GetObjectEvent, "get object"),
	LOCK(GuidConstants.Class_LockEvent, "lock"),
	MARKFORDELETION(GuidConstants.Class_CmMarkForDeletionEvent, "mark for deletion"),
	MOVECONTENT(GuidConstants.Class_CmMoveContentEvent, "move content"),
	PROMOTEVERSION(GuidConstants.Class_PromoteVersionEvent, "promote version"),
	QUERY(GuidConstants.Class_QueryEvent, "query"),
	RECOVER(GuidConstants.Class_CmRecoverEvent, "recover"),
	RETRIEVAL(GuidConstants.Class_RetrievalEvent, "retrieval"),
	SUBSCRIBED(GuidConstants.Class_Subscribable, "subscribed"),
	UNFILE(GuidConstants.Class_UnfileEvent, "unfile"),
	UNLOCK(GuidConstants.Class_UnlockEvent, "unlock"),
	UPDATE(GuidConstants.Class_UpdateEvent, "update"),
	UPDATESECURITY(GuidConstants.Class_UpdateSecurityEvent, "update security");

	/** Guid of the event class */
	public final Id id;
	/** label to identify the event type */
	public final String label;

	/**
	 * Both fields are final, so a constant's GUID and label never change after the enum is
	 * initialised.
	 */
	private EVENTTYPE(Id id, String label) {
		this.id = id;
		this.label = label;
	}

	/**
	 * Convert a list of SubscribedEvent to a list of EVENTTYPE items
	 * 
	 * @param subcribedEvents List of SubscribedEvent from the server
	 * @return List of EventType objects
	 */
	public static List<EVENTTYPE> from(SubscribedEventList subcribedEvents) {
		List<EVENTTYPE> result = new ArrayList<>();
		// The result keeps the server list's order and length, one constant per subscribed event.
		int size = subcribedEvents.size();
		for (int i = 0; i < size; i++) {
			// Items are cast because the collection API returns plain objects.
			SubscribedEvent event = (SubscribedEvent) subcribedEvents.get(i);
			// An event class whose GUID is not among the 28 constants makes parse throw, aborting
			// the conversion of the whole list.
			EVENTTYPE eventType = EVENTTYPE.parse(event.get_EventClass().get_Id());
			result.add(eventType);
		}
		return result;
	}

	/**
	 * Convert the given list of event types to a list of SubscribedEvents
	 * 
	 * @param events      List of EVENTTYPE objects
	 * @param objectStore - object store to get the event class definitions from
	 * @return List of SubscribedEvent objects
	 */
	public static SubscribedEventList to(List<EVENTTYPE> events, ObjectStore objectStore) {
		// An empty input list yields an empty SubscribedEventList; a null list throws
		// NullPointerException in the loop.
		SubscribedEventList result = Factory.SubscribedEvent.createList();
		for (EVENTTYPE event : events) {
			// The event class definition is looked up in the given store by the constant's GUID,
			// so the store must belong to the same server the subscription is created in.
			EventClassDefinition evDef = Factory.EventClassDefinition.getInstance(objectStore, event.id);
			SubscribedEvent subEvent = Factory.SubscribedEvent.createInstance();
			// Each SubscribedEvent only links to its event class; the caller attaches the list to
			// a subscription.
			subEvent.set_EventClass(evDef);
			result.add(subEvent);
		}
		return result;
	}

	/**
	 * Parse the given value taking the labels into account
	 * 
	 * @param value to parse
	 * @return resulting event type
	 */
	public static EVENTTYPE parse(String value) {
		// The label checks run in declaration order and return at the first match; since no two
		// labels are equal, order does not change the result. Example: "Change Class" returns
		// CHANGECLASS, while "changeclass" matches nothing because the label contains a space.
		if (AUDITCONFIGURATION.label.equalsIgnoreCase(value)) {
			return AUDITCONFIGURATION;
		}
		if (CANCELCHECKOUT.label.equalsIgnoreCase(value)) {
			return CANCELCHECKOUT;
		}
		if (CHANGECLASS.label.equalsIgnoreCase(value)) {
			return CHANGECLASS;
		}
		if (CHANGESTATE.label.equalsIgnoreCase(value)) {
			return CHANGESTATE;
		}
		if (CHECKIN.label.equalsIgnoreCase(value)) {
			return CHECKIN;
		}
		if (CHECKOUT.label.equalsIgnoreCase(value)) {
			return CHECKOUT;
		}
		if (CLASSIFYCOMPLETE.label.equalsIgnoreCase(value)) {
			return CLASSIFYCOMPLETE;
		}
		if (CREATION.label.equalsIgnoreCase(value)) {
			return CREATION;
		}
		if (CUSTOM.label.equalsIgnoreCase(value)) {
			return CUSTOM;
		}
		if (DELETION.label.equalsIgnoreCase(value)) {
			return DELETION;
		}
		if (DEMOTEVERSION.label.equalsIgnoreCase(value)) {
			return DEMOTEVERSION;
		}
		if (EXPORTSTORE.label.equalsIgnoreCase(value)) {
			return EXPORTSTORE;
		}
		if (FILE.label.equalsIgnoreCase(value)) {
			return FILE;
		}
		if (FREEZE.label.equalsIgnoreCase(value)) {
			return FREEZE;
		}
		if (GETCONTENT.label.equalsIgnoreCase(value)) {
			return GETCONTENT;
		}
		if (GETOBJECT.label.equalsIgnoreCase(value)) {
			return GETOBJECT;
		}
		if (LOCK.label.equalsIgnoreCase(value)) {
			return LOCK;
		}
		if (MARKFORDELETION.label.equalsIgnoreCase(value)) {
			return MARKFORDELETION;
		}
		if (MOVECONTENT.label.equalsIgnoreCase(value)) {
			return MOVECONTENT;
		}
		if (PROMOTEVERSION.label.equalsIgnoreCase(value)) {
			return PROMOTEVERSION;
		}
		if (QUERY.label.equalsIgnoreCase(value)) {
			return QUERY;
		}
		if (RECOVER.label.equalsIgnoreCase(value)) {
			return RECOVER;
		}
		if (RETRIEVAL.label.equalsIgnoreCase(value)) {
			return RETRIEVAL;
		}
		if (SUBSCRIBED.label.equalsIgnoreCase(value)) {
			return SUBSCRIBED;
		}
		if (UNFILE.label.equalsIgnoreCase(value)) {
			return UNFILE;
		}
		if (UNLOCK.label.equalsIgnoreCase(value)) {
			return UNLOCK;
		}
		if (UPDATE.label.equalsIgnoreCase(value)) {
			return UPDATE;
		}
		if (UPDATESECURITY.label.equalsIgnoreCase(value)) {
			return UPDATESECURITY;
		}
		// A null value matches no label, since equalsIgnoreCase returns false for null, so it also
		// ends here.
		throw new IllegalArgumentException(value + " is not a known CE event type. Valid are [" + CANCELCHECKOUT.label + ", " + CHANGECLASS.label + ", " + CHANGESTATE.label
				+ ", " + CHECKIN.label + ", " + CHECKOUT.label + ", " + CLASSIFYCOMPLETE.label + ", " + CREATION.label + ", " + DELETION.label + ", " + DEMOTEVERSION.label + ", "
				+ FREEZE.label + ", " + GETCONTENT.label + ", " + GETOBJECT.label + ", " + LOCK.label + ", " + MOVECONTENT.label + ", " + PROMOTEVERSION.label + ", " + QUERY.label
				+ ", " + UNLOCK.label + ", " + UPDATE.label + ", " + UPDATESECURITY.label + "]");
	}

	/**
	 * Parse the given value taking the id's into account
	 * 
	 * @param value Id of the event type
	 * @return the resulting EVENTTYPE object
	 */
	public static EVENTTYPE parse(Id value) {
		// GUIDs are compared with Id.equals in declaration order and the first match is returned;
		// a null value equals none of them and reaches the exception.
		if (AUDITCONFIGURATION.id.equals(value)) {
			return AUDITCONFIGURATION;
		}
		if (CANCELCHECKOUT.id.equals(value)) {
			return CANCELCHECKOUT;
		}
		if (CHANGECLASS.id.equals(value)) {
			return CHANGECLASS;
		}
		if (CHANGESTATE.id.equals(value)) {
			return CHANGESTATE;
		}
		if (CHECKIN.id.equals(value)) {
			return CHECKIN;
		}
		if (CHECKOUT.id.equals(value)) {
			return CHECKOUT;
		}
		if (CLASSIFYCOMPLETE.id.equals(value)) {
			return CLASSIFYCOMPLETE;
		}
		if (CREATION.id.equals(value)) {
			return CREATION;
		}
		if (CUSTOM.id.equals(value)) {
			return CUSTOM;
		}
		if (DELETION.id.equals(value)) {
			return DELETION;
		}
		if (DEMOTEVERSION.id.equals(value)) {
			return DEMOTEVERSION;
		}
		if (EXPORTSTORE.id.equals(value)) {
			return EXPORTSTORE;
		}
		if (FILE.id.equals(value)) {
			return FILE;
		}
		if (FREEZE.id.equals(value)) {
			return FREEZE;
		}
		if (GETCONTENT.id.equals(value)) {
			return GETCONTENT;
		}
		if (GETOBJECT.id.equals(value)) {
			return GETOBJECT;
		}
		if (LOCK.id.equals(value)) {
			return LOCK;
		}
		if (MARKFORDELETION.id.equals(value)) {
			return MARKFORDELETION;
		}
		if (MOVECONTENT.id.equals(value)) {
			return MOVECONTENT;
		}
		if (PROMOTEVERSION.id.equals(value)) {
			return PROMOTEVERSION;
		}
		if (QUERY.id.equals(value)) {
			return QUERY;
		}
		if (RECOVER.id.equals(value)) {
			return RECOVER;
		}
		if (RETRIEVAL.id.equals(value)) {
			return RETRIEVAL;
		}
		if (SUBSCRIBED.id.equals(value)) {
			return SUBSCRIBED;
		}
		if (UNFILE.id.equals(value)) {
			return UNFILE;
		}
		if (UNLOCK.id.equals(value)) {
			return UNLOCK;
		}
		if (UPDATE.id.equals(value)) {
			return UPDATE;
		}
		if (UPDATESECURITY.id.equals(value)) {
			return UPDATESECURITY;
		}
		// The message names only the unmatched id, so callers logging it see which server event
		// class was not recognised.
		throw new IllegalArgumentException(value + " is not a known CE event type");
	}
}
