/*
 * Describes one FileNet subscription on a document class, built from JSON input, from live objects
 * at creation time, or from a Subscription found in an object store, and written back out by
 * toJSON. A JSON-built definition knows the event action only by name, so setResolvedValues stores
 * the looked-up action and target, and isCompleteForCreation reports whether both are present. The
 * setters for description, enablement, filter and synchronous mode raise isModified on a change
 * and copy the value onto a held Subscription.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.Subscribable;
import com.filenet.api.events.EventAction;
import com.filenet.api.events.Subscription;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_DISPLAY;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract  class AbstractSubscriptionDefinition {
	
	/**
	 * Keys of the JSON form written by toJSON(JSONObject) and read by
	 * getSubscriptionType(JSONObject).
	 */
	protected static final String ACTION = "action";
	protected static final String ISENABLED = "isEnabled";
	protected static final String SUBSCRIPTIONTYPESTR = "subscriptionType";
	protected static final String ISSUBSCRIPTIONENABLED = "isSubscriptionEnabled";
	protected static final String DISPLAYNAME = "displayName";
	protected static final String DECSRIPTION = "description";
	protected static final String EVENTACTIONNAME  = "eventActionName";
	protected static final String SUBSCRIBEDEVENTS = "subscribedEvents";
	protected static final String FILTEREXPRESSION = "filterExpression";
	protected static final String ISSYNCHRONOUS = "isSynchronous";
		
	/**
	 * Set only by the JSON constructor; toJSON writes its label only when it is non-null.
	 */
	protected ACTION_ADD_DELETE_UPDATE_DISPLAY action;
	/**
	 * Set only by the two discovery constructors; while it is non-null, the setters copy changes
	 * onto it.
	 */
	protected Subscription subscription;
	/**
	 * Stays false after construction except when the resolve constructor's setters detect a
	 * difference.
	 */
	protected boolean isModified = false;
	/**
	 * Both discovery constructors force this to true; the subscription's own IsEnabled goes into
	 * isSubscriptionEnabled.
	 */
	protected Boolean isEnabled; 	
	/**
	 * Each constant pairs the label used in JSON with the FileNet class its subscription target
	 * must be an instance of; CLASSSUBSCRIPTION is the only one.
	 */
	public static enum SUBSCRIPTIONTYPE {		
		CLASSSUBSCRIPTION("classSubscription",DocumentClassDefinition.class);		
		public final String label;
		public final Class clazz;
		private SUBSCRIPTIONTYPE(String label,Class clazz) {
			this.label = label;
			this.clazz = clazz;
		}
		// json value
		public static SUBSCRIPTIONTYPE parse(String text) {
			// Matching ignores case, so "ClassSubscription" also parses; a null or unknown text
			// falls through to the exception.
			if (CLASSSUBSCRIPTION.label.equalsIgnoreCase(text)) {
				return CLASSSUBSCRIPTION;
			}
			throw new IllegalArgumentException(text + " is not a known subscription type");
		}
		// used to build the json
		public static SUBSCRIPTIONTYPE parse(Class type) {			
			// The target's runtime class implements the type, so an implementing class matches.
			if (CLASSSUBSCRIPTION.clazz.isAssignableFrom(type)) {
				return CLASSSUBSCRIPTION;
			}
			throw new IllegalArgumentException(type  + " is not a known subscription type");
		}
	}
	protected SUBSCRIPTIONTYPE subscriptionType;
	protected Boolean isSubscriptionEnabled;
	protected String displayName;
	protected String description;
	protected Subscribable subscriptionTarget;
	
	// 1:1
	protected String eventActionName;	// as super set, the inputs contains the name instead of the action
	/**
	 * Null for JSON-built definitions until the resolved object is stored through
	 * setResolvedValues.
	 */
	protected EventAction eventAction;
	// n:m
	protected List<EVENTTYPE> subscribedEvents = new ArrayList<EVENTTYPE>();
	
	protected String filterExpression;
	protected Boolean isSynchronous;
	
	// creation runtime constructor
	public AbstractSubscriptionDefinition(Boolean isEnabled,SUBSCRIPTIONTYPE subscriptionType,Boolean isSubscriptionEnabled,String displayName,String description,EventAction eventAction,
			Subscribable targetSubscribable,List<EVENTTYPE> subscribedEvents,String filterExpression, Boolean isSynchronous ) {
		// Leaves action and subscription null; the event action name is taken from the action's
		// display name so that toJSON has a name as in the JSON path.
		this.isEnabled = isEnabled;
		this.subscriptionType = subscriptionType;
		this.isSubscriptionEnabled = isSubscriptionEnabled;
		this.displayName = displayName;
		this.description = description;
		this.eventAction = eventAction;
		this.eventActionName = eventAction!=null ? eventAction.get_DisplayName() : null;
		this.subscriptionTarget = targetSubscribable;
		this.subscribedEvents = subscribedEvents;
		this.filterExpression = filterExpression;
		this.isSynchronous = isSynchronous;
	}
	
	// json constructor
	public AbstractSubscriptionDefinition(ACTION_ADD_DELETE_UPDATE_DISPLAY action,Boolean isEnabled,SUBSCRIPTIONTYPE subscriptionType,Boolean isSubscriptionEnabled,
			String displayName,String description,String eventActionName,List<EVENTTYPE>subscribedEvents,String filterExpression, Boolean isSynchronous) {
		// Leaves eventAction, subscriptionTarget and subscription null, so isCompleteForCreation
		// is false until the resolved objects are stored.
		this.action = action;
		this.isEnabled = isEnabled;
		this.subscriptionType = subscriptionType;
		this.isSubscriptionEnabled = isSubscriptionEnabled;
		this.displayName = displayName;
		this.description = description;
		this.eventActionName = eventActionName;
		this.subscribedEvents = subscribedEvents;
		this.filterExpression = filterExpression;
		this.isSynchronous = isSynchronous;
	}
	// discovery constructor
	public AbstractSubscriptionDefinition(Subscription subscription) {
		// Reads the fields from the subscription; parse(Class) throws IllegalArgumentException
		// when the target's runtime class is not a DocumentClassDefinition.
		this.subscription = subscription;
		this.isEnabled = true;
		this.subscriptionType = SUBSCRIPTIONTYPE.parse(subscription.get_SubscriptionTarget().getClass());
		this.isSubscriptionEnabled = subscription.get_IsEnabled();
		this.displayName = subscription.get_DisplayName();
		this.description = subscription.get_DescriptiveText();		
		this.eventActionName = subscription.get_EventAction().get_DisplayName(); // keep this. in json the name is needed as input
		this.eventAction = subscription.get_EventAction();
		this.subscriptionTarget = subscription.get_SubscriptionTarget();
		this.subscribedEvents = EVENTTYPE.from(subscription.get_SubscribedEvents(),false);
		this.filterExpression = subscription.get_FilterExpression();
		this.isSynchronous = subscription.get_IsSynchronous();
	}
	// discovery constructor for resolve - takes the values of the found subscription and applies the set values of the definition
	public AbstractSubscriptionDefinition(AbstractSubscriptionDefinition fromDefinition,Subscription fromSubscription) {
		// Takes the found subscription's values, but keeps the definition's subscription type
		// instead of deriving it from the target.
		this.subscription = fromSubscription;
		this.isEnabled = true;
		this.subscriptionType = fromDefinition.subscriptionType;
		this.isSubscriptionEnabled = fromSubscription.get_IsEnabled();
		this.displayName = fromSubscription.get_DisplayName();
		this.description = fromSubscription.get_DescriptiveText();		
		this.eventActionName = fromSubscription.get_EventAction().get_DisplayName(); // keep this. in json the name is needed as input
		this.eventAction = fromSubscription.get_EventAction();
		this.subscriptionTarget = fromSubscription.get_SubscriptionTarget();
		this.subscribedEvents = EVENTTYPE.from(fromSubscription.get_SubscribedEvents(),false);
		this.filterExpression = fromSubscription.get_FilterExpression();
		this.isSynchronous = fromSubscription.get_IsSynchronous();
		
		// Non-null values of the definition then overlay the found ones through the setters, which
		// raise isModified and write onto fromSubscription; the filter expression is not overlaid.
		// setIsSubscriptionEnabled assigns isModified instead of or-ing it, so it has to run
		// before setDescription and setIsSynchronous or a change they recorded would be lost.
		setEnabled(fromDefinition.isEnabled());
		if (fromDefinition.isSubscriptionEnabled()!=null) {
			setIsSubscriptionEnabled(fromDefinition.isSubscriptionEnabled());
		}
		if (fromDefinition.getDescription()!=null) {
			setDescription(fromDefinition.getDescription());
		}
	
		if (fromDefinition.isSynchronous()!=null) {
			setIsSynchronous(fromDefinition.isSynchronous());
		}
	}
	
	public abstract String resolve(ILog log,CPEConnection con,EventAction eventAction);
	
	public abstract Subscription getSubscription(ObjectStore objectStore);
	
	public abstract JSONObject toJSON();
	
	/**
	 * Stores the looked-up objects; only when both are non-null does isCompleteForCreation return
	 * true.
	 */
	protected void setResolvedValues(EventAction eventAction,Subscribable subscriptionTarget) {
		this.eventAction = eventAction;
		this.subscriptionTarget = subscriptionTarget;
	}
	public boolean isCompleteForCreation() {
		if (eventAction!=null && subscriptionTarget!=null) {
			return true;
		}
		return false;
	}
	
	protected Subscription getSubscription() {
		return this.subscription;
	}
	
	public ACTION_ADD_DELETE_UPDATE_DISPLAY getAction() {
		return action;
	}
	
	public boolean isModified() {
		return isModified;
	}
	
	protected void setModified(boolean val) {
		this.isModified = val;
	}
	
	public SUBSCRIPTIONTYPE getSubscriptionType() {
		return subscriptionType;
	}
	public boolean isEnabled() {
		return isEnabled;
	}
	public void setEnabled(boolean isEnabled) {		
		this.isEnabled = isEnabled;					
	}
	public Boolean isSubscriptionEnabled() {
		return isSubscriptionEnabled;
	}
	public void setIsSubscriptionEnabled(boolean isSubscriptionEnabled) {
		// The flag becomes whether the value flips: true then false gives true, true then true
		// gives false. A held subscription gets the value even when it is unchanged, and the
		// current field must be non-null to unbox.
		isModified = this.isSubscriptionEnabled ^ isSubscriptionEnabled;
		this.isSubscriptionEnabled = isSubscriptionEnabled;
		if (this.subscription!=null) {
			this.subscription.set_IsEnabled(isSubscriptionEnabled);
		}
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		// Or-ed into the flag, so an earlier change stays recorded; null to "a", "a" to null and
		// "a" to "b" count as changes, null to null and "a" to "a" do not.
		isModified |= (description!=null && this.description==null) || (this.description!=null && description==null) 
				|| (this.description!=null && !this.description.equals(description));
		this.description = description;
		if (this.subscription!=null) {
			this.subscription.set_DescriptiveText(description);
		}
	}
	public String getEventActionName() {
		return eventActionName;
	}
	public EventAction getEventAction() {
		return eventAction;
	}
	public Subscribable getTargetClass() {
		return subscriptionTarget;
	}
	public String getFilterExpression() {
		return filterExpression;
	}
	public void setFilterExpression(String filterExpression) {		
		// Same change test as setDescription, but neither the field nor the subscription is
		// written unless the value differs.
		boolean isModified = (filterExpression!=null && this.filterExpression==null) || (this.filterExpression!=null && filterExpression==null) 
				|| 	(this.filterExpression!=null && !this.filterExpression.equals(filterExpression) );	
		if (isModified) {
			this.filterExpression = filterExpression;
			if (this.subscription!=null) {
				this.subscription.set_FilterExpression(filterExpression);
			}
			this.isModified = true;
		}
	}
	public Boolean isSynchronous() {
		return isSynchronous;
	}
	public void setIsSynchronous(boolean isSynchonous) {		
		// Unboxes the current field, so it must be non-null; on a flip the field is updated first
		// and then that updated field is written to the subscription.
		boolean isModified = this.isSynchronous ^ isSynchonous;
		if (isModified) {
			this.isSynchronous = isSynchonous;
			if (this.subscription!=null) {
				this.subscription.set_IsSynchronous(isSynchronous);
			}
			this.isModified = true;
		}		
	}
	
	/**
	 * Writes only non-null fields, except the subscription type, whose label is always written and
	 * so must be set. An empty event list still gives an empty array.
	 */
	protected void toJSON(JSONObject json) {
		if (isEnabled!=null) {
			json.put(ISENABLED, isEnabled);			
		}
		if (action!=null) {
			json.put(ACTION, action.label);	
		}
		json.put(SUBSCRIPTIONTYPESTR, subscriptionType.label);
		if (isSubscriptionEnabled!=null) {
			json.put(ISSUBSCRIPTIONENABLED, isSubscriptionEnabled);
		}
		if (displayName!=null) {
			json.put(DISPLAYNAME, displayName);
		}
		if (description!=null) {
			json.put(DECSRIPTION, description);
		}
		if (subscribedEvents!=null) {
			JSONArray subscribedEventsArr = new JSONArray();
			for (EVENTTYPE eventType : subscribedEvents) {
				subscribedEventsArr.put(eventType.label);
			}
			json.put(SUBSCRIBEDEVENTS,subscribedEventsArr);
		}
		
		// The stored name wins; the action's display name is used only when no name was kept, as
		// after a creation with a null action that was resolved later.
		if (eventActionName!=null) {
			json.put(EVENTACTIONNAME, eventActionName);
		} else {
			if (eventAction!=null) {
				json.put(EVENTACTIONNAME, eventAction.get_DisplayName());
			}
		}
		if (filterExpression!=null) {
			json.put(FILTEREXPRESSION, filterExpression);
		}
		if (isSynchronous!=null) {
			json.put(ISSYNCHRONOUS, isSynchronous);
		}
	}
	
	public static SUBSCRIPTIONTYPE getSubscriptionType(JSONObject json) {
		// A missing key passes null to parse(String), which throws IllegalArgumentException
		// because no label matches null.
		final String subscriptionTypeStr = json.has(SUBSCRIPTIONTYPESTR) ? json.getString(SUBSCRIPTIONTYPESTR) : null;
		return SUBSCRIPTIONTYPE.parse(subscriptionTypeStr);
	}
}
