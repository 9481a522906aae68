/*
 * Models a Content Engine class subscription as a definition that can be built from configuration
 * JSON, from live server objects, or by merging a configuration onto an existing server
 * subscription. Definitions read through fromJSON carry only names, so resolve must look up the
 * target class before getSubscription is called to build the server-side ClassSubscription. The
 * merge constructor starts from the server's values and then applies every non-null configured
 * value through the setter, which writes it to the wrapped subscription and raises isModified.
 * toJSON writes the same keys that fromJSON reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.ClassSubscription;
import com.filenet.api.events.EventAction;
import com.filenet.api.events.Subscription;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_DISPLAY;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassSubscriptionDefinition extends AbstractSubscriptionDefinition {

	/**
	 * These two keys are used by both fromJSON and toJSON, so JSON written by toJSON can be read
	 * back under the same key spelling.
	 */
	protected static final String TARGETCLASSSYMBOLICNAME = "targetClassSmybolicName";
	protected static final String INCLUDESUBCLASSES = "includeSubclasses";

	/**
	 * The first two constructors assign this; the constructors taking a server subscription do
	 * not, so toJSON falls back to deriving the name from subscriptionTarget.
	 */
	protected String targetClassSymbolicName;
	/**
	 * Null means the value was not given, for example when the JSON key is absent; toJSON then
	 * omits the key.
	 */
	protected Boolean includeSubclasses;

	public ClassSubscriptionDefinition(Boolean isEnabled, Boolean isSubscrptionEnabled, String displayName, String description, EventAction eventAction,
			ClassDefinition targetClass, List<EVENTTYPE> subscribedEvents, String filterExpression, Boolean includeSubclasses, Boolean isSynchronous) {
		super(isEnabled, SUBSCRIPTIONTYPE.CLASSSUBSCRIPTION, isSubscrptionEnabled, displayName, description, eventAction, targetClass, subscribedEvents, filterExpression, isSynchronous);
		// The name is derived from the target class only when the superclass kept a non-null
		// target, otherwise it stays null.
		this.targetClassSymbolicName = this.subscriptionTarget != null ? Subscriptions.getSubscribableTargetSymbolicName(this.subscriptionTarget) : null;
		this.includeSubclasses = includeSubclasses;
	}

	/**
	 * Used for configuration input: the event action and target class are held only by name until
	 * resolve looks them up.
	 */
	public ClassSubscriptionDefinition(ACTION_ADD_DELETE_UPDATE_DISPLAY action, Boolean isEnabled, Boolean isSubscriptionEnabled, String displayName, String description,
			String eventActionName, String targetClassSymbolicName, List<EVENTTYPE> subscribedEvents, String filterExpression, Boolean includeSubclasses, Boolean isSynchronous) {
		super(action, isEnabled, SUBSCRIPTIONTYPE.CLASSSUBSCRIPTION, isSubscriptionEnabled, displayName, description, eventActionName, subscribedEvents, filterExpression,
				isSynchronous);
		this.targetClassSymbolicName = targetClassSymbolicName;
		this.includeSubclasses = includeSubclasses;
	}

	public ClassSubscriptionDefinition(ClassSubscription subscription) {
		super(subscription);
		// The flag is copied from the server object so toJSON can report the current server
		// setting.
		this.includeSubclasses = subscription.get_IncludeSubclassesRequested();
	}

	/**
	 * Both arguments must be the class-subscription variants, otherwise IllegalArgumentException
	 * is thrown after the superclass constructor has already run.
	 */
	public ClassSubscriptionDefinition(AbstractSubscriptionDefinition definition, Subscription subscription) {
		super(definition, subscription);
		if (definition instanceof ClassSubscriptionDefinition == false) {
			throw new IllegalArgumentException(
					"Definition is not an instance of '" + ClassSubscriptionDefinition.class.getName() + "' but '" + definition.getClass().getName() + "'");
		}
		if (subscription instanceof ClassSubscription == false) {
			throw new IllegalArgumentException(
					"Subscription is not an instance of '" + com.filenet.api.events.ClassSubscription.class.getName() + "' but '" + subscription.getClass().getName() + "'");
		}
		this.includeSubclasses = ((ClassSubscription) subscription).get_IncludeSubclassesRequested();
		// A null configured value keeps the server's setting; a non-null one goes through the
		// setter, so a differing value marks the definition modified. Example: server false,
		// configuration true, so the setter flips the value and sets isModified.
		if (((ClassSubscriptionDefinition) definition).isIncludeSubclasses() != null) {
			setIncludeSubclasses(((ClassSubscriptionDefinition) definition).isIncludeSubclasses());
		}
	}

	protected ClassSubscription getClassSubscription() {
		return (ClassSubscription) this.subscription;
	}

	public String getTargetClassSymbolicName() {
		return targetClassSymbolicName;
	}

	public Boolean isIncludeSubclasses() {
		return includeSubclasses;
	}

	public void setIncludeSubclasses(boolean includeSubclasses) {
		// XOR is true only when the stored and new values differ. Example: stored true, new true
		// gives false, so nothing is written and isModified stays unchanged.
		boolean modified = this.includeSubclasses ^ includeSubclasses;
		if (modified) {
			this.includeSubclasses = includeSubclasses;
			if (subscription != null) {
				((ClassSubscription) subscription).set_IncludeSubclassesRequested(includeSubclasses);
			}
			isModified = true;
		}
	}

	/**
	 * Returns null on success and an error message on failure, so callers test the result for null
	 * rather than catching an exception.
	 */
	@Override
	public String resolve(ILog log, CPEConnection cpeConnection, EventAction eventAction) {
		ClassDefinitionSearchResult classDefResult = CEManagerUtil.getClassDefinition(log, cpeConnection, targetClassSymbolicName);
		if (classDefResult.isFailure()) {
			return new StringBuilder("Failed to get ClassDefinition for class '").append(this.targetClassSymbolicName).append("' - Error: ").append(classDefResult.getErrorMessage())
					.toString();
		}
		// Only reached after a successful lookup, so setResolvedValues always receives a found
		// class definition.
		setResolvedValues(eventAction, classDefResult.getClassDefinition());
		return null;
	}

	public static ClassSubscriptionDefinition fromJSON(JSONObject json) {
		// Every absent key becomes null rather than a default, leaving later steps to decide how
		// unset values are treated.
		ACTION_ADD_DELETE_UPDATE_DISPLAY action = json.has("action") ? ACTION_ADD_DELETE_UPDATE_DISPLAY.parse(json.getString("action")) : null;
		Boolean isEnabled = json.has("isEnabled") ? json.getBoolean("isEnabled") : null;
		Boolean isSubscrptionEnabled = json.has("isSubscriptionEnabled") ? json.getBoolean("isSubscriptionEnabled") : null;
		String displayName = json.has("displayName") ? json.getString("displayName") : null;
		String description = json.has("description") ? json.getString("description") : null;
		String eventActionName = json.has("eventActionName") ? json.getString("eventActionName") : null;
		String targetClassSymbolicName = json.has(TARGETCLASSSYMBOLICNAME) ? json.getString(TARGETCLASSSYMBOLICNAME) : null;
		String filterExpression = json.has("filterExpression") ? json.getString("filterExpression") : null;
		Boolean includeSubclasses = json.has(INCLUDESUBCLASSES) ? json.getBoolean(INCLUDESUBCLASSES) : null;
		Boolean isSynchronous = json.has("isSynchronous") ? json.getBoolean("isSynchronous") : null;

		// A missing subscribedEvents array yields an empty list; an unknown label makes
		// EVENTTYPE.parse throw IllegalArgumentException.
		List<EVENTTYPE> subscribedEvents = new ArrayList<>();
		JSONArray subscribedEventsArr = json.has("subscribedEvents") ? json.getJSONArray("subscribedEvents") : null;
		int size = subscribedEventsArr != null ? subscribedEventsArr.length() : 0;
		for (int i = 0; i < size; i++) {
			subscribedEvents.add(EVENTTYPE.parse(subscribedEventsArr.getString(i)));
		}
		return new ClassSubscriptionDefinition(action, isEnabled, isSubscrptionEnabled, displayName, description, eventActionName, targetClassSymbolicName, subscribedEvents,
				filterExpression, includeSubclasses, isSynchronous);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		super.toJSON(result);
		// An explicitly configured name takes precedence over one derived from a resolved target.
		if (targetClassSymbolicName != null) {
			result.put(TARGETCLASSSYMBOLICNAME, targetClassSymbolicName);
		} else if (subscriptionTarget != null) {
			result.put(TARGETCLASSSYMBOLICNAME, Subscriptions.getSubscribableTargetSymbolicName(subscriptionTarget));
		}
		if (includeSubclasses != null) {
			result.put(INCLUDESUBCLASSES, includeSubclasses);
		}
		return result;
	}

	@Override
	public Subscription getSubscription(ObjectStore os) {
		// Builds a new subscription in the given store; this method never calls save on it.
		ClassSubscription subscription = Factory.ClassSubscription.createInstance(os, null);
		subscription.set_DisplayName(displayName);
		if (description != null) {
			subscription.set_DescriptiveText(description);
		}
		// These Boolean fields are passed to the setters even when null, unlike description and
		// filterExpression, which are set only when present.
		subscription.set_IsEnabled(isSubscriptionEnabled);
		subscription.set_EventAction(eventAction);
		subscription.set_SubscriptionTarget(subscriptionTarget);
		subscription.set_SubscribedEvents(EVENTTYPE.to(subscribedEvents, os));
		if (filterExpression != null) {
			subscription.set_FilterExpression(filterExpression);
		}
		subscription.set_IncludeSubclassesRequested(includeSubclasses);
		subscription.set_IsSynchronous(isSynchronous);
		return subscription;
	}
}
