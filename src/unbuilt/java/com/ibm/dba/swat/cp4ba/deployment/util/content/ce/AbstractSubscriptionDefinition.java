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

/**
 * Defines a subscription in the content engine.
 */
public abstract class AbstractSubscriptionDefinition {

	protected static final String ACTION = "action";
	protected static final String ISENABLED = "isEnabled";
	protected static final String SUBSCRIPTIONTYPESTR = "subscriptionType";
	protected static final String ISSUBSCRIPTIONENABLED = "isSubscriptionEnabled";
	protected static final String DISPLAYNAME = "displayName";
	protected static final String DECSRIPTION = "description";
	protected static final String EVENTACTIONNAME = "eventActionName";
	protected static final String SUBSCRIBEDEVENTS = "subscribedEvents";
	protected static final String FILTEREXPRESSION = "filterExpression";
	protected static final String ISSYNCHRONOUS = "isSynchronous";

	/**
	 * Only class subscriptions are known; each constant pairs its JSON label with the CE class
	 * used as target type.
	 */
	public enum SUBSCRIPTIONTYPE {
		CLASSSUBSCRIPTION ("classSubscription", DocumentClassDefinition.class);

		public final String label;
		public final Class clazz;

		private SUBSCRIPTIONTYPE (String label, Class clazz) {
			this.label = label;
			this.clazz = clazz;
		}

		/**
		 * Case-insensitive match on the label. Null or any other text throws
		 * IllegalArgumentException.
		 */
		public static SUBSCRIPTIONTYPE parse (String subscriptionTypeStr) {
			if (SUBSCRIPTIONTYPE.CLASSSUBSCRIPTION.label.equalsIgnoreCase (subscriptionTypeStr)) {
				return SUBSCRIPTIONTYPE.CLASSSUBSCRIPTION;
			} else {
				throw new IllegalArgumentException(subscriptionTypeStr
					+ " is not a known subscription type");
			}
		}
		
		/**
		 * Compares class objects by identity, so only exactly DocumentClassDefinition.class
		 * matches; a subclass or an implementing class throws.
		 */
		public static SUBSCRIPTIONTYPE parse (Class subscriptionType) {
			if (SUBSCRIPTIONTYPE.CLASSSUBSCRIPTION.clazz == subscriptionType) {
				return SUBSCRIPTIONTYPE.CLASSSUBSCRIPTION;
			} else {
				throw new IllegalArgumentException(subscriptionType
					+ " is not a known subscription type");
			}
		}
	}

	protected ACTION_ADD_DELETE_UPDATE_DISPLAY action;
	/**
	 * Set only by setters and setModified; the setters never reset it to false.
	 */
	protected boolean isModified = false; // the subscription has been modified.
	protected Subscription subscription;

	protected Boolean isEnabled;
	protected SUBSCRIPTIONTYPE subscriptionType;
	protected Boolean isSubscriptionEnabled;
	protected String displayName;
	protected String description;
	protected Subscribable subscriptionTarget;
	protected String eventActionName;
	protected EventAction eventAction;
	/**
	 * Replaced by the list handed to a constructor or built by EVENTTYPE.from, which may be null;
	 * toJSON then omits the field.
	 */
	protected List<EVENTTYPE> subscribedEvents = new ArrayList<EVENTTYPE>();
	
	protected String filterExpression;
	protected Boolean isSynchronous;

	/**
	 * Constructor
	 * 
	 * @param isEnabled
	 * @param subscriptionType
	 * @param isSubscriptionEnabled
	 * @param displayName
	 * @param description
	 * @param eventAction
	 * @param targetSubscribable
	 * @param subscribedEvents
	 * @param filterExpression
	 * @param isSynchronous
	 */
	public AbstractSubscriptionDefinition (Boolean isEnabled,
		SUBSCRIPTIONTYPE subscriptionType, Boolean isSubscriptionEnabled, String displayName, String description,
		EventAction eventAction, Subscribable targetSubscribable,
		List<EVENTTYPE> subscribedEvents, String filterExpression, Boolean isSynchronous) {
		super();
		this.isEnabled = isEnabled;
		this.subscriptionType = subscriptionType;
		this.isSubscriptionEnabled = isSubscriptionEnabled;
		this.displayName = displayName;
		this.description = description;
		this.eventAction = eventAction;
		this.eventActionName = eventAction!=null?eventAction.get_DisplayName():null;
		this.subscriptionTarget = targetSubscribable;
		this.subscribedEvents = subscribedEvents;
		this.filterExpression = filterExpression;
		this.isSynchronous = isSynchronous;
	}

	/**
	 * Support constructor.
	 * 
	 * @param action
	 * @param isEnabled
	 * @param subscriptionType
	 * @param isSubscriptionEnabled
	 * @param displayName
	 * @param description
	 * @param eventActionName
	 * @param subscribedEvents
	 * @param filterExpression
	 * @param isSynchronous
	 */
	public AbstractSubscriptionDefinition (ACTION_ADD_DELETE_UPDATE_DISPLAY action, Boolean isEnabled,
		SUBSCRIPTIONTYPE subscriptionType, Boolean isSubscriptionEnabled, String displayName,
		String description, String eventActionName,
		List<EVENTTYPE> subscribedEvents, String filterExpression, Boolean isSynchronous) {
		super();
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

	/**
	 * Creates a definition from an existing subscription.
	 * 
	 * @param subscription
	 */
	public AbstractSubscriptionDefinition (Subscription subscription) {
		this.subscription = subscription;
		this.isEnabled = true;
		this.subscriptionType = SUBSCRIPTIONTYPE.parse (subscription.get_SubscriptionTarget().getClass());
		this.isSubscriptionEnabled = subscription.get_IsEnabled();
		this.displayName = subscription.get_DisplayName();
		this.description = subscription.get_DescriptiveText();
		this.eventActionName = subscription.get_EventAction().get_DisplayName();
		this.eventAction = subscription.get_EventAction();
		this.subscriptionTarget = subscription.get_SubscriptionTarget();
		this.subscribedEvents = EVENTTYPE.from (subscription.get_SubscribedEvents());		
		this.filterExpression = subscription.get_FilterExpression();
		this.isSynchronous = subscription.get_IsSynchronous();
	}

	/**
	 * Copy Constructor.
	 * 
	 * @param definition
	 * @param subscription
	 */
	public AbstractSubscriptionDefinition (AbstractSubscriptionDefinition definition, Subscription subscription) {
		this.subscription = subscription;
		this.isEnabled = true;
		this.subscriptionType = definition.subscriptionType;
		this.isSubscriptionEnabled = subscription.get_IsEnabled();
		this.displayName = subscription.get_DisplayName();
		this.description = subscription.get_DescriptiveText();
		this.eventActionName = subscription.get_EventAction().get_DisplayName();
		this.eventAction = subscription.get_EventAction();
		this.subscriptionTarget = subscription.get_SubscriptionTarget();
		this.subscribedEvents = EVENTTYPE.from (subscription.get_SubscribedEvents());		
		this.filterExpression = subscription.get_FilterExpression();
		this.isSynchronous = subscription.get_IsSynchronous();
		
		this.setEnabled(definition.isEnabled());
		if (definition.isSubscriptionEnabled() != null) {
			this.setIsSubscriptionEnabled(definition.isSubscriptionEnabled());
		}
		if (definition.getDescription() != null) {
			this.setDescription (definition.getDescription());
		}
		// Runs after isSynchronous was loaded from the subscription, so the setter compares
		// against the stored CE value.
		if (definition.isSynchronous() != null) {
			this.setIsSynchronous (definition.isSynchronous());
		}
	}
	
	/**
	 * Retrieves the necessary connection objects and sets the onto the definition.
	 *  
	 * @param debug
	 * @param conn
	 * @param globalEventAction
	 */
	public abstract String resolve (ILog debug, CPEConnection conn, EventAction globalEventAction);
	
	/**
	 * Returns the subscription object constructed or the changes made.
	 * @param os
	 * 
	 * @return
	 */
	public abstract Subscription getSubscription (ObjectStore os);
	
	
	/**
	 * Dump this object into JSON
	 * 
	 * @return
	 */
	public abstract JSONObject toJSON ();
	
	protected void setResolvedValues (EventAction eventAction, Subscribable subscribable) {
		this.eventAction = eventAction;
		this.subscriptionTarget = subscribable;
	}
	/**
	 * Returns if this subscription is complete for creation with all the necessary values set.
	 * 
	 * @return
	 */
	public boolean isCompleteForCreation() {
		if (this.eventAction == null || this.subscriptionTarget == null) {
			return false;
		}
		return true;
	}
	
	protected Subscription getSubscription () {
		return this.subscription;
	}
	
	/**
	 * Action to execute for the object.
	 * 
	 * @return
	 */
	public ACTION_ADD_DELETE_UPDATE_DISPLAY getAction () {
		return this.action;
	}

	/**
	 * If modified then this subscription must be updated.
	 * 
	 * @return
	 */
	public boolean isModified () {
		return this.isModified;
	}

	protected void setModified (boolean isModified) {
		this.isModified = isModified;
	}

	/**
	 * returns the subscription type
	 * 
	 * @return
	 */
	public SUBSCRIPTIONTYPE getSubscriptionType () {
		return this.subscriptionType;
	}

	/**
	 * Returns if the subscription should be created in the CE or not.
	 * 
	 * @return
	 */
	public boolean isEnabled () {
		return this.isEnabled;
	}

	/**
	 * If subscription should be created or not.
	 * 
	 * @param isEnabled
	 */
	public void setEnabled (boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * If subscription is enabled or not.
	 * 
	 * @return
	 */
	public Boolean isSubscriptionEnabled () {
		return this.isSubscriptionEnabled;
	}

	/**
	 * the subscription should be disabled in the CE.
	 * 
	 * @param isEnabled
	 */
	public void setIsSubscriptionEnabled (boolean isEnabled) {
		this.isModified |= this.isSubscriptionEnabled ^ isEnabled; 
		this.isSubscriptionEnabled = isEnabled;
		
		if (this.subscription != null) {
			this.subscription.set_IsEnabled(isEnabled);
		}
	}

	/**
	 * Returns the display name which identifies this subscription.
	 * 
	 * 
	 * @return
	 */
	public String getDisplayName () {
		return this.displayName;
	}

	/**
	 * Returns the description for this subscription.
	 * 
	 * @return
	 */
	public String getDescription () {
		return this.description;
	}

	/**
	 * Set the description for this subscription.
	 * @param description
	 */
	public void setDescription (String description) {
		// Same null-safe change rule as setFilterExpression, but the field and the subscription
		// object are written even when nothing changed.
		this.isModified |= (description != null && this.description == null) ||
			    (this.description != null && description == null) ||
			    (this.description != null && !this.description.equals (description));
		
		this.description = description;
		
		if (this.subscription != null) {
			this.subscription.set_DescriptiveText (description);
		}
	}

	/**
	 * 
	 * @return the event action name
	 */
	public String getEventActionName () {
		return this.eventActionName;
	}

	public EventAction getEventAction () {
		return this.eventAction;
	}
	
	/**
	 * Returns the class that should be subscriped to.
	 * 
	 * @return
	 */
	public Subscribable getTargetClass () {
		return this.subscriptionTarget;
	}

	/**
	 * Returns the filter expression.
	 * 
	 * @return
	 */
	public String getFilterExpression () {
		return this.filterExpression;
	}

	/**
	 * Sets the filter expression.
	 * 
	 * @param filterExpression
	 */
	public void setFilterExpression (String filterExpression) {
		// Null-safe compare: null to null is no change. Only a change updates the field, the
		// subscription object and the modified flag.
		boolean modified =  (filterExpression != null && this.filterExpression == null) ||
			(this.filterExpression != null && filterExpression == null) ||
			(this.filterExpression != null && !this.filterExpression.equals(filterExpression));
		
		if (modified) {
			this.filterExpression = filterExpression;
			this.isModified = true;		
			if (this.subscription != null) {
				this.subscription.set_FilterExpression (filterExpression);
			}
		}
	}

	/**
	 * if the subscription is a synchronousuos subscription.
	 * @return
	 */
	public Boolean isSynchronous () {
		return this.isSynchronous;
	}

	/**
	 * Set if this should be a synchronous or asynchronoues operation
	 * @param isSynchonous
	 */
	public void setIsSynchronous (boolean isSynchonous) {
		// Unboxes the current field for the XOR. The field is assigned before the subscription
		// call, so the subscription receives the new value.
		boolean modified = isSynchronous ^ isSynchonous;
		
		if (modified) {
			this.isSynchronous = isSynchonous;
			if (this.subscription != null) {
				this.subscription.set_IsSynchronous (isSynchronous);
			}
			this.isModified = true;		
		}		
	}

	/**
	 * helper method for toJSON.
	 * 
	 * @param json
	 */
	protected void toJSON (JSONObject json) {
		if (this.isEnabled != null) {
			json.put (ISENABLED, this.isEnabled);
		}

		if (this.action != null) {
			json.put (ACTION, this.action.label);
		}

		// Written unconditionally, so subscriptionType must be set before toJSON is called.
		json.put (SUBSCRIPTIONTYPESTR, this.subscriptionType.label);
		if (this.isSubscriptionEnabled != null) {
			json.put (ISSUBSCRIPTIONENABLED, this.isSubscriptionEnabled);
		}

		if (this.displayName != null) {
			json.put (DISPLAYNAME, this.displayName);
		}

		if (this.description != null) {
			json.put (DECSRIPTION, this.description);
		}
		if (this.subscribedEvents != null) {
			JSONArray subscribedEventsArr = new JSONArray();
			for (EVENTTYPE eventType: this.subscribedEvents) {
				subscribedEventsArr.put(eventType.label);
			}
			json.put(SUBSCRIBEDEVENTS, subscribedEventsArr);
		}
		// The stored name takes precedence; the resolved action's display name is used only when
		// no name was given.
		if (this.eventActionName != null) {
			json.put (EVENTACTIONNAME, this.eventActionName);
		} else if (this.eventAction != null) {
			json.put (EVENTACTIONNAME, this.eventAction.get_DisplayName());
		}
		if (this.filterExpression != null) {
			json.put (FILTEREXPRESSION, this.filterExpression);
		}

		if (this.isSynchronous != null) {
			json.put (ISSYNCHRONOUS, this.isSynchronous);
		}

	}
	
	/**
	 * A missing key passes null to parse, which throws IllegalArgumentException.
	 */
	public static SUBSCRIPTIONTYPE getSubscriptionType (JSONObject json) {
		String subscriptionTypeStr = json.has(AbstractSubscriptionDefinition.SUBSCRIPTIONTYPESTR) ? json.getString(AbstractSubscriptionDefinition.SUBSCRIPTIONTYPESTR) : null;
		return SUBSCRIPTIONTYPE.parse(subscriptionTypeStr);
	}

}
