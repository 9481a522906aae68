/*
 * Tracks subscriptions in a general list and a display-name map, and keeps class subscriptions in
 * a second list and map, along with a success flag and error message. addSubscription and
 * removeDeletedSubscription update all four collections together, so the class collections stay a
 * subset of the general ones. Static helpers render a subscription, or its target class, as text.
 * Each public toString overload builds a StringBuilder and hands it to one private writer, which
 * emits the fields in a fixed order. The instance toString joins every held subscription in
 * insertion order.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.admin.ReplicableClassDefinition;
import com.filenet.api.admin.SubscribableClassDefinition;
import com.filenet.api.core.Subscribable;
import com.filenet.api.events.ClassSubscription;
import com.filenet.api.events.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Subscriptions {

	private boolean success = true;
	private String errorMessage;
    private List<Subscription> subscriptions = new ArrayList<Subscription>();
    private Map<String, Subscription> subscriptionsByDisplayName = new HashMap<String, Subscription>();
    /**
     * Holds the same objects as subscriptions, filtered to ClassSubscription instances. It is
     * filled only through addSubscription.
     */
    private List<ClassSubscription> classSubscriptions = new ArrayList<ClassSubscription>();
    private Map<String, ClassSubscription> classSubscriptionsByDisplayName = new HashMap<String, ClassSubscription>();
    
    public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}
    
    /**
     * A duplicate display name leaves both objects in the lists, but each map keeps only the later
     * one. A lookup by that name therefore returns the last subscription added.
     */
    public void addSubscription(Subscription subscription) {
        this.subscriptions.add(subscription);
        this.subscriptionsByDisplayName.put(subscription.get_DisplayName(), subscription);
        if (isClassSubscription(subscription)) {
            this.classSubscriptions.add((ClassSubscription) subscription);
            this.classSubscriptionsByDisplayName.put(subscription.get_DisplayName(), (ClassSubscription) subscription);        	
        }
    }

    /**
     * List.remove drops the first element equal to the argument. The map removal is by display
     * name, so it removes whatever entry holds that name, even if it is a different object with
     * the same name. An absent subscription changes nothing.
     */
    public void removeDeletedSubscription(Subscription subscription) {
        this.subscriptions.remove(subscription);
        this.subscriptionsByDisplayName.remove(subscription.get_DisplayName());
        if (subscription instanceof ClassSubscription) {
            this.classSubscriptions.remove(subscription);
            this.classSubscriptionsByDisplayName.remove(subscription.get_DisplayName());        	
        }
    }
    
    public boolean hasSubscription(String displayName) {
    	return this.subscriptionsByDisplayName.containsKey(displayName);
    }
    
    public Subscription getSubscription(String displayName) {
    	return this.subscriptionsByDisplayName.get(displayName);
    }   
    
    /**
     * Only names of ClassSubscription instances are found here. Other kinds of subscription are
     * visible only through hasSubscription and getSubscription.
     */
    public boolean hasClassSubscription(String displayName) {
    	return this.classSubscriptionsByDisplayName.containsKey(displayName);
    }
    
    public ClassSubscription getClassSubscription(String displayName) {
    	return this.classSubscriptionsByDisplayName.get(displayName);
    }   
    
    public boolean isSucess() {
        return this.success;
    }

    public boolean isFailure() {
        return !this.success;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * A null argument yields false, because instanceof is false for null.
     */
    public static boolean isClassSubscription(Subscription subscription) {
		return (subscription instanceof ClassSubscription);
	}
    
	/**
	 * Throws for any subscription that is not a ClassSubscription. The private toString calls this
	 * only after its own isClassSubscription check.
	 */
	private static boolean isIncludeSubclasses(Subscription subscription) {
        if (isClassSubscription(subscription)) {
            return ((ClassSubscription) subscription).get_IncludeSubclassesRequested();
        }
        throw new IllegalArgumentException("Only allowed for sweep jobs of type BulkMoveContent");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Subscription subscription : this.subscriptions) {
            toString(sb, subscription, "", false);
        }
        return sb.toString();
    }
    
    public static String toString(Subscription subscription) {
    	StringBuilder sb = new StringBuilder();
    	toString(sb, subscription, "", false);
        return sb.toString();
    }

    /**
     * The prefix goes before the first field. When oneLine is true, it also follows every newline
     * the writer inserts between fields.
     */
    public static String toString(Subscription subscription, String prefix, boolean oneLine) {
    	StringBuilder sb = new StringBuilder();
    	toString(sb, subscription, prefix, oneLine);
        return sb.toString();
    }

    /**
     * Checks the three definition types in order and formats the first match as "display
     * (symbolic)". For example, display name "Claims" and symbolic name "ClaimDoc" give "Claims
     * (ClaimDoc)". String.valueOf turns a null display name into "null".
     */
    public static String getSubscribableTarget(Subscribable subscribable) {
    	if (subscribable instanceof DocumentClassDefinition) {
            return new StringBuilder(String.valueOf(((DocumentClassDefinition) subscribable).get_DisplayName())).append(" (").append(((DocumentClassDefinition) subscribable).get_SymbolicName()).append(")").toString();
    	} else 
    		if (subscribable instanceof ReplicableClassDefinition) {
                return new StringBuilder(String.valueOf(((ReplicableClassDefinition) subscribable).get_DisplayName())).append(" (").append(((ReplicableClassDefinition) subscribable).get_SymbolicName()).append(")").toString();
    	} else 
    		if (subscribable instanceof SubscribableClassDefinition) {
    			return new StringBuilder(String.valueOf(((SubscribableClassDefinition) subscribable).get_DisplayName())).append(" (").append(((SubscribableClassDefinition) subscribable).get_SymbolicName()).append(")").toString();
    	} else {
			return new StringBuilder("Unknown class '").append(subscribable.getClass().getName()).toString();
    	}
    }

    /**
     * Same type checks as getSubscribableTarget. A target of none of the three types yields the
     * "Unknown class" text, not null.
     */
    public static String getSubscribableTargetDisplayName(Subscribable subscribable) {
    	if (subscribable instanceof DocumentClassDefinition) {
            return ((DocumentClassDefinition) subscribable).get_DisplayName();
    	} else 
    		if (subscribable instanceof ReplicableClassDefinition) {
                return ((ReplicableClassDefinition) subscribable).get_DisplayName();
    	} else 
    		if (subscribable instanceof SubscribableClassDefinition) {
    			return ((SubscribableClassDefinition) subscribable).get_DisplayName();
    	} else {
			return new StringBuilder("Unknown class '").append(subscribable.getClass().getName()).toString();
    	}
    }

    /**
     * Mirrors getSubscribableTargetDisplayName but returns the symbolic name. Its fallback is the
     * same "Unknown class" text.
     */
    public static String getSubscribableTargetSymbolicName(Subscribable subscribable) {
    	if (subscribable instanceof DocumentClassDefinition) {
            return ((DocumentClassDefinition) subscribable).get_SymbolicName();
    	} else 
    		if (subscribable instanceof ReplicableClassDefinition) {
                return ((ReplicableClassDefinition) subscribable).get_SymbolicName();
    	} else 
    		if (subscribable instanceof SubscribableClassDefinition) {
    			return ((SubscribableClassDefinition) subscribable).get_SymbolicName();
    	} else {
			return new StringBuilder("Unknown class '").append(subscribable.getClass().getName()).toString();
    	}
    }
    
    /**
     * After every field, a true oneLine appends a newline plus the prefix and a false oneLine
     * appends ", ". For example, with oneLine false and prefix "  ", the record reads "  Name='A'
     * (ID '…'), Is enabled='true', … Last modified='…', " and then a newline.
     */
    private static void toString(StringBuilder sb, Subscription subscription, String prefix, boolean oneLine) {
    	boolean isClassSubscription = isClassSubscription(subscription);
    	sb.append(prefix).append(new StringBuilder("Name='").append(subscription.get_DisplayName()).append("' (ID '").append(subscription.get_Id()).append("')").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	sb.append(new StringBuilder("Is enabled='").append(subscription.get_IsEnabled()).append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	// A null descriptive text prints as "-not set-". Filter expression, filtered property id
    	// and owner are handled the same way. Creator and the two dates are appended as they are,
    	// so a null value prints as "null".
    	sb.append(new StringBuilder("Descriptive text='").append( subscription.get_DescriptiveText() != null ? subscription.get_DescriptiveText() : "-not set-").append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	sb.append(new StringBuilder("Target Class=").append(getSubscribableTarget(subscription.get_SubscriptionTarget())).toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	sb.append(new StringBuilder("Subscribed events='").append(EVENTTYPE.from(subscription.get_SubscribedEvents())).append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	// This field appears only for class subscriptions, which also keeps isIncludeSubclasses
    	// from reaching its exception.
    	if(isClassSubscription) {
        	sb.append(new StringBuilder("Include sub classes='").append(isIncludeSubclasses(subscription)).append("'").toString());
        	if (oneLine) 
        		sb.append("\n").append(prefix); 
        	else
        		sb.append(", ");
    	}
    	sb.append(new StringBuilder("Filter expression='").append( subscription.get_FilterExpression() != null ? subscription.get_FilterExpression() : "-not set-").append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	sb.append(new StringBuilder("Filter property Id='").append( subscription.get_FilteredPropertyId() != null ? subscription.get_FilteredPropertyId() : "-not set-").append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	sb.append(new StringBuilder("Owner='").append( subscription.get_Owner() != null ? subscription.get_Owner() : "-not set-").append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	sb.append(new StringBuilder("Creator='").append( subscription.get_Creator()).append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	sb.append(new StringBuilder("Created='").append( subscription.get_DateCreated()).append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	sb.append(new StringBuilder("Last modifier='").append( subscription.get_LastModifier()).append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	sb.append(new StringBuilder("Last modified='").append( subscription.get_DateLastModified()).append("'").toString());
    	if (oneLine) 
    		sb.append("\n").append(prefix); 
    	else
    		sb.append(", ");
    	// Comes after the last field's separator. A false oneLine therefore ends the record with
    	// ", " and a newline, and a true oneLine ends it with a newline, the prefix, and a
    	// newline.
    	sb.append("\n");
    }
    
}
