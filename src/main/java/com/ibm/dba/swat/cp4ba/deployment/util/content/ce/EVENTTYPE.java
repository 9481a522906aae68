/*
 * Maps Content Engine event classes to enum constants, each holding a class Id and a lower-case
 * label used for text input. from turns a subscription's event list into constants by matching
 * each event class Id, and to builds a new subscribed event list for an object store from
 * constants. parse(String) matches labels case-insensitively and throws on unknown text, while
 * parse(Id, boolean) matches Ids and either returns UNKNOWN or throws, as the caller chooses.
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
 * The first group takes its Ids from the API's GuidConstants; the group below builds its Ids from
 * fixed GUID strings.
 */
public enum EVENTTYPE {
	AUDITCONFIGURATION (GuidConstants.Class_AuditConfigurationEvent , "audit configuration"),
	CANCELCHECKOUT (GuidConstants.Class_CancelCheckoutEvent, "cancel checkout"),
	CHANGECLASS (GuidConstants.Class_ChangeClassEvent, "change class"),
	CHANGESTATE (GuidConstants.Class_ChangeStateEvent, "change state"),
	CHECKIN (GuidConstants.Class_CheckinEvent, "checkin"),
	CHECKOUT (GuidConstants.Class_CheckoutEvent, "checkout"),
	CLASSIFYCOMPLETE (GuidConstants.Class_ClassifyCompleteEvent, "classify complete"),
	CREATION (GuidConstants.Class_CreationEvent, "creation"),
	CUSTOM (GuidConstants.Class_CustomEvent, "custom"),
	DELETION (GuidConstants.Class_DeletionEvent, "deletion"),
	DEMOTEVERSION (GuidConstants.Class_DemoteVersionEvent, "demote version"),
	EXPORTSTORE (GuidConstants.Class_CmEventExportStore, "export store"),
	FILE (GuidConstants.Class_FileEvent, "file"),
	FREEZE (GuidConstants.Class_FreezeEvent, "freeze"),
	GETCONTENT (GuidConstants.Class_GetContentEvent, "get content"),
	GETOBJECT (GuidConstants.Class_GetObjectEvent, "get object"),
	LOCK (GuidConstants.Class_LockEvent, "lock"),
	MARKFORDELETION (GuidConstants.Class_CmMarkForDeletionEvent, "mark for deletion"),
	MOVECONTENT (GuidConstants.Class_CmMoveContentEvent, "move content"),
	PROMOTEVERSION (GuidConstants.Class_PromoteVersionEvent, "promote version"),
	QUERY (GuidConstants.Class_QueryEvent, "query"),
	RECOVER (GuidConstants.Class_CmRecoverEvent, "recover"),
	RETRIEVAL (GuidConstants.Class_RetrievalEvent, "retrieval"),
	SUBSCRIBED (GuidConstants.Class_Subscribable, "subscribed"),
	UNFILE (GuidConstants.Class_UnfileEvent, "unfile"),
	UNLOCK (GuidConstants.Class_UnlockEvent, "unlock"),
	UPDATE (GuidConstants.Class_UpdateEvent, "update"),
	UPDATESECURITY (GuidConstants.Class_UpdateSecurityEvent, "update security"),
	
	/**
	 * These constants are matched by Id.equals, so an object store's event class resolves to one
	 * of them only if it carries exactly this Id; otherwise it falls to the noFail branch of
	 * parse(Id, boolean).
	 */
	CASEFILEEVENT(new Id("{DEC2C561-C97B-41A7-95E8-4BF36B7A51D7}"), "case file"),                        	
	CASEUNFILEEVENT(new Id("{57761474-798B-4565-9479-08CD45F9A9AF}"), "case unfile"),                        
	CASERULEDEPLOYMENTEVENT(new Id("{D3EBBD4D-3508-4662-B783-98BC992FFDA8}"), "case rule deployment"),                
	CASERULEEXPORTEVENT(new Id("{3DD8B8BE-73D6-4C04-8A81-816DAE438A3A}"), "case rule export"),                    
	CASERULERESETEVENT(new Id("{49B538DF-4E7C-4004-AA47-1799A455A048}"), "case rule reset"),                    
	CASERULEDIRECTORYVALIDATIONEVENT(new Id("{B4046129-07D9-4D0C-B27D-D844C1E5C20F}"), "case rule directory validation"),  
	CASERULEEXECUTION(new Id("{2007C577-0000-C51B-8015-569F4A86D0F7}"), "case rule execution"),	                        
	UNKNOWN (new Id("{00000000-0000-0000-0000-000000000000}"), "unknown event type");
	
	/**
	 * The Id drives both to(), which looks up the event class definition, and parse(Id, boolean);
	 * the label is only matched by parse(String).
	 */
	public final Id id;
	public final String label;
	
	EVENTTYPE(Id _id, String _label) {
		id = _id;
		label = _label;
	}
	
	/**
	 * Walks the list by index and resolves each event class Id in order, keeping duplicates. With
	 * noFail true, unmatched classes become UNKNOWN, so the result has one entry per subscribed
	 * event; with noFail false the first unmatched Id throws IllegalArgumentException and no list
	 * is returned.
	 */
	public static List<EVENTTYPE> from(SubscribedEventList subcribedEvents, boolean noFail){
		List<EVENTTYPE>  result = new ArrayList<>();
		int size = subcribedEvents.size();
		for (int i = 0; i < size; i++) {
		    SubscribedEvent event = (SubscribedEvent) subcribedEvents.get(i);
		    EVENTTYPE eventType = EVENTTYPE.parse(event.get_EventClass().get_Id(), noFail);
		    result.add(eventType);
		}
		
		return result;
	}
	
	/**
	 * Builds one new SubscribedEvent per constant, in list order and keeping duplicates; an empty
	 * list gives an empty SubscribedEventList. Factory getInstance makes a reference to the event
	 * class definition by Id without fetching it, so nothing here contacts the server.
	 */
	public static 	SubscribedEventList to(List<EVENTTYPE> events, ObjectStore objectStore) {
		SubscribedEventList result = Factory.SubscribedEvent.createList();
		for ( EVENTTYPE event: events) {
			EventClassDefinition evDef = Factory.EventClassDefinition.getInstance(objectStore, event.id);
			SubscribedEvent subEvent = Factory.SubscribedEvent.createInstance();
			subEvent.set_EventClass(evDef);
			result.add(subEvent);
		}
		return result;
	}
	/**
	 * Checks labels in declaration order and returns the first match; matching ignores case, so
	 * "CheckIn" gives CHECKIN, but "check in" matches nothing because of the space. UNKNOWN's
	 * label is not checked, so "unknown event type" throws, and a null value matches nothing and
	 * throws with "null" in the message.
	 */
	public static EVENTTYPE parse(String value) {
		if (AUDITCONFIGURATION.label.equalsIgnoreCase(value)) return AUDITCONFIGURATION;
		if (CANCELCHECKOUT.label.equalsIgnoreCase(value)) return CANCELCHECKOUT;
		if (CHANGECLASS.label.equalsIgnoreCase(value)) return CHANGECLASS;
		if (CHANGESTATE.label.equalsIgnoreCase(value)) return CHANGESTATE;
		if (CHECKIN.label.equalsIgnoreCase(value)) return CHECKIN;		
		if (CHECKOUT.label.equalsIgnoreCase(value)) return CHECKOUT;
		if (CLASSIFYCOMPLETE.label.equalsIgnoreCase(value)) return CLASSIFYCOMPLETE;
		if (CREATION.label.equalsIgnoreCase(value)) return CREATION;
		if (CUSTOM.label.equalsIgnoreCase(value)) return CUSTOM;
		if (DELETION.label.equalsIgnoreCase(value)) return DELETION;
		if (DEMOTEVERSION.label.equalsIgnoreCase(value)) return DEMOTEVERSION;
		if (EXPORTSTORE.label.equalsIgnoreCase(value)) return EXPORTSTORE;
		if (FILE.label.equalsIgnoreCase(value)) return FILE;
		if (FREEZE.label.equalsIgnoreCase(value)) return FREEZE;
		if (GETCONTENT.label.equalsIgnoreCase(value)) return GETCONTENT;
		if (GETOBJECT.label.equalsIgnoreCase(value)) return GETOBJECT;
		if (LOCK.label.equalsIgnoreCase(value)) return LOCK;
		if (MARKFORDELETION.label.equalsIgnoreCase(value)) return MARKFORDELETION;
		if (MOVECONTENT.label.equalsIgnoreCase(value)) return MOVECONTENT;
		if (PROMOTEVERSION.label.equalsIgnoreCase(value)) return PROMOTEVERSION;
		if (QUERY.label.equalsIgnoreCase(value)) return QUERY;
		if (RECOVER.label.equalsIgnoreCase(value)) return RECOVER;
		if (RETRIEVAL.label.equalsIgnoreCase(value)) return RETRIEVAL;
		if (SUBSCRIBED.label.equalsIgnoreCase(value)) return SUBSCRIBED;
		if (UNFILE.label.equalsIgnoreCase(value)) return UNFILE;
		if (UNLOCK.label.equalsIgnoreCase(value)) return UNLOCK;		
		if (UPDATE.label.equalsIgnoreCase(value)) return UPDATE;
		if (UPDATESECURITY.label.equalsIgnoreCase(value)) return UPDATESECURITY;

		if (CASEFILEEVENT.label.equalsIgnoreCase(value)) return CASEFILEEVENT;          
		if (CASEUNFILEEVENT.label.equalsIgnoreCase(value)) return CASEUNFILEEVENT;
		if (CASERULEDEPLOYMENTEVENT.label.equalsIgnoreCase(value)) return CASERULEDEPLOYMENTEVENT;
		if (CASERULEEXPORTEVENT.label.equalsIgnoreCase(value)) return CASERULEEXPORTEVENT;
		if (CASERULERESETEVENT.label.equalsIgnoreCase(value)) return CASERULERESETEVENT;
		if (CASERULEDIRECTORYVALIDATIONEVENT.label.equalsIgnoreCase(value)) return CASERULEDIRECTORYVALIDATIONEVENT;
		// The label's earlier spelling, which existing scripts may still carry.
		if ("case rule directory vaidation".equalsIgnoreCase(value)) return CASERULEDIRECTORYVALIDATIONEVENT;
		// Checked after the alternate spelling; the labels are distinct, so the order of these
		// checks does not change the result.
		if (CASERULEEXECUTION.label.equalsIgnoreCase(value)) return CASERULEEXECUTION;
		
		
		// The exception is unchecked, so callers that read labels from input must catch it
		// themselves if bad text should not end the run.
		throw new IllegalArgumentException(value+" is not a known CE event type. Valid are ["+
				CANCELCHECKOUT.label+", "+
				CHANGECLASS.label+", "+
				CHANGESTATE.label+", "+
				CHECKIN.label+", "+
				CHECKOUT.label+", "+
				CLASSIFYCOMPLETE.label+", "+				
				CREATION.label+", "+
				DELETION.label+", "+
				DEMOTEVERSION.label+", "+
				FREEZE.label+", "+
				GETCONTENT.label+", "+
				GETOBJECT.label+", "+
				LOCK.label +", "+				
				MOVECONTENT.label+", "+
				PROMOTEVERSION.label+", "+
				QUERY.label+", "+
				UNLOCK.label+", "+						
				UPDATE.label+", "+
				UPDATESECURITY.label+		
				"]");
		
	}
	/**
	 * Compares the given Id against each constant's Id in declaration order. A null value equals
	 * none of them and reaches the final branch; UNKNOWN's own Id is not checked either, so
	 * passing it also ends there.
	 */
	public static EVENTTYPE parse(Id value, boolean noFail ) {
		if (AUDITCONFIGURATION.id.equals(value ) )return AUDITCONFIGURATION;
		if (CANCELCHECKOUT.id.equals(value)) return CANCELCHECKOUT;
		if (CHANGECLASS.id.equals(value)) return CHANGECLASS;
		if (CHANGESTATE.id.equals(value)) return CHANGESTATE;
		if (CHECKIN.id.equals(value)) return CHECKIN;		
		if (CHECKOUT.id.equals(value)) return CHECKOUT;
		if (CLASSIFYCOMPLETE.id.equals(value)) return CLASSIFYCOMPLETE;
		if (CREATION.id.equals(value)) return CREATION;
		if (CUSTOM.id.equals(value)) return CUSTOM;
		if (DELETION.id.equals(value)) return DELETION;
		if (DEMOTEVERSION.id.equals(value)) return DEMOTEVERSION;
		if (EXPORTSTORE.id.equals(value)) return EXPORTSTORE;
		if (FILE.id.equals(value)) return FILE;
		if (FREEZE.id.equals(value)) return FREEZE;
		if (GETCONTENT.id.equals(value)) return GETCONTENT;
		if (GETOBJECT.id.equals(value)) return GETOBJECT;
		if (LOCK.id.equals(value)) return LOCK;
		if (MARKFORDELETION.id.equals(value)) return MARKFORDELETION;
		if (MOVECONTENT.id.equals(value)) return MOVECONTENT;
		if (PROMOTEVERSION.id.equals(value)) return PROMOTEVERSION;
		if (QUERY.id.equals(value)) return QUERY;
		if (RECOVER.id.equals(value)) return RECOVER;
		if (RETRIEVAL.id.equals(value)) return RETRIEVAL;
		if (SUBSCRIBED.id.equals(value)) return SUBSCRIBED;
		if (UNFILE.id.equals(value)) return UNFILE;
		if (UNLOCK.id.equals(value)) return UNLOCK;		
		if (UPDATE.id.equals(value)) return UPDATE;
		if (UPDATESECURITY.id.equals(value)) return UPDATESECURITY;

		if (CASEFILEEVENT.id.equals(value)) return CASEFILEEVENT  ;                                          
		if (CASEUNFILEEVENT.id.equals(value)) return CASEUNFILEEVENT;  
		if (CASERULEDEPLOYMENTEVENT.id.equals(value)) return CASERULEDEPLOYMENTEVENT ;                                  
		if (CASERULEEXPORTEVENT.id.equals(value)) return CASERULEEXPORTEVENT;  
		if (CASERULERESETEVENT.id.equals(value)) return CASERULERESETEVENT;
		if (CASERULEDIRECTORYVALIDATIONEVENT.id.equals(value)) return CASERULEDIRECTORYVALIDATIONEVENT;       
		if (CASERULEEXECUTION.id.equals(value)) return CASERULEEXECUTION	;                        
		
		// noFail lets callers such as from() keep going over event classes this enum does not
		// list.
		if (noFail) 
			return  UNKNOWN;
		else	
			throw new IllegalArgumentException(value+" is not a known CE event type");
		
	}
}
