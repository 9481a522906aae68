/*
 * Collects Content Engine subscriptions into an insertion-ordered list and a map keyed by display
 * name, with a second list and map that hold only the class subscriptions, and carries a success
 * flag with an error message. addSubscription fills both sets of structures and
 * removeDeletedSubscription takes entries out of both, while the has/get methods look entries up
 * by display name. The instance toString walks the list and hands each subscription to the private
 * toString, which builds the field text from the static target-name helpers.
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


	/**
	 * Starts true and only setError changes it, so once a failure is recorded it stays recorded
	 * for the life of the object.
	 */
	private boolean success = true;
	private String errorMessage;



	/**
	 * List with all subscriptions
	 */
	private List<Subscription> subscriptions = new ArrayList<Subscription>();
	/**
	 * Map with all subscriptions, effectively by display name to allow lookup based on name
	 */
	private Map<String,Subscription> subscriptionsByDisplayName = new HashMap<String, Subscription>();


	/**
	 * List with all class subscriptions
	 */
	private List<ClassSubscription> classSubscriptions = new ArrayList<ClassSubscription>();
	/**
	 * Map with all class subscriptions, effectively by display name to allow lookup based on name
	 */
	private Map<String,ClassSubscription> classSubscriptionsByDisplayName = new HashMap<String, ClassSubscription>();


	public Subscriptions() {
		super();
	}

	/**
	 * Calling it again replaces the earlier message, so getErrorMessage returns only the last one.
	 */
	public void setError( String errorMessage ) {
		success = false;
		this.errorMessage = errorMessage;
	}

	/**
	 * The list keeps every added subscription, but each map holds one entry per display name, so
	 * adding a second subscription named "A" leaves both in the list while lookups for "A" return
	 * the later one.
	 */
	public void addSubscription( Subscription subscription ) {
		subscriptions.add( subscription );
		subscriptionsByDisplayName.put( subscription.get_DisplayName(), subscription );

		// Class subscriptions go into the general structures as well, so hasSubscription is also
		// true for them.
		if( subscription instanceof ClassSubscription ) {
			classSubscriptions.add( (ClassSubscription) subscription );
			classSubscriptionsByDisplayName.put( subscription.get_DisplayName(), ((ClassSubscription) subscription) );
		};
	}

	/**
	 * Remove a subscription from the internal lists.
	 */
	public void removeDeletedSubscription( Subscription subscription ) {
		// The list drops the first element equal to the argument, while the map entry is removed
		// by display name, so it goes even if it belongs to a different subscription with the same
		// name.
		subscriptions.remove( subscription );
		subscriptionsByDisplayName.remove( subscription.get_DisplayName() );

		if( subscription instanceof ClassSubscription ) {
			classSubscriptions.remove( subscription );
			classSubscriptionsByDisplayName.remove( subscription.get_DisplayName() );
		};

	}

	public boolean hasSubscription( String displayName ) {
		return subscriptionsByDisplayName.containsKey( displayName );
	}

	/**
	 * Returns null when no subscription with that display name has been added.
	 */
	public Subscription getSubscription( String displayName ) {
		return subscriptionsByDisplayName.get( displayName );
	}

	public boolean hasClassSubscription( String displayName ) {
		return classSubscriptionsByDisplayName.containsKey( displayName );
	}

	public ClassSubscription getClassSubscription( String displayName ) {
		return classSubscriptionsByDisplayName.get( displayName );
	}

	/**
	 * Always the opposite of isFailure, since both read the same flag.
	 */
	public boolean isSucess() {
		return success;
	}


	public boolean isFailure() {
		return !success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The private toString calls this only after isClassSubscription returned true, so the
	 * exception branch is not reached from there.
	 */
	private static boolean isIncludeSubclasses( Subscription subscription ) {
		if( isClassSubscription( subscription ) ) {
			return ((ClassSubscription) subscription).get_IncludeSubclassesRequested();

		} else {
			throw new IllegalArgumentException( "Only allowed for sweep jobs of type BulkMoveContent");
		}
	}

	@Override
	public String toString() {
		// Entries appear in insertion order and each ends with a newline, so an empty collection
		// yields an empty string.
		StringBuilder sb = new StringBuilder();
		for( Subscription subscription : this.subscriptions ) {
			toString( sb, subscription, "", false );
		}
		return sb.toString();
	}

	/**
	 * instanceof is false for null, so a null argument returns false here.
	 */
	public static boolean isClassSubscription( Subscription subscription ) {
		if( subscription instanceof ClassSubscription ) {
			return true;
		} else {
			return false;
		}
	}

	public static String toString( Subscription subscription ) {
		StringBuilder sb = new StringBuilder();
		toString( sb, subscription, "", false );
		return sb.toString();
	}

	/**
	 * The indent goes before the first field and, when newLines is true, after every line break.
	 */
	public static String toString( Subscription subscription, String indent, boolean newLines ) {
		StringBuilder sb = new StringBuilder();
		toString( sb, subscription, indent, newLines );
		return sb.toString();
	}

	/**
	 * The three type checks run in order and the first match builds "display name (symbolic
	 * name)", for example "Invoice (InvoiceDoc)"; a null argument fails all three checks and
	 * throws NullPointerException at getClass.
	 */
	public static String getSubscribableTarget( Subscribable subscribable ) {

		if( subscribable instanceof DocumentClassDefinition ) {
			return new StringBuilder()
					.append( ((DocumentClassDefinition) subscribable).get_DisplayName() ).append( " (" )
					.append( ((DocumentClassDefinition) subscribable).get_SymbolicName() ).append( ")" )
					.toString();
		} else if( subscribable instanceof ReplicableClassDefinition ) {
			return new StringBuilder()
					.append( ((ReplicableClassDefinition) subscribable).get_DisplayName() ).append( " (" )
					.append( ((ReplicableClassDefinition) subscribable).get_SymbolicName() ).append( ")" )
					.toString();

		} else if( subscribable instanceof SubscribableClassDefinition ) {
			return new StringBuilder()
					.append( ((SubscribableClassDefinition) subscribable).get_DisplayName() ).append( " (" )
					.append( ((SubscribableClassDefinition) subscribable).get_SymbolicName() ).append( ")" )
					.toString();

		} else {
			return new StringBuilder( "Unknown class '" ).append( subscribable.getClass().getName() ).toString();
		}
	}

	/**
	 * Same type checks as getSubscribableTarget, returning only the display name, or the
	 * unknown-class text when no check matches.
	 */
	public static String getSubscribableTargetDisplayName( Subscribable subscribable ) {

		if( subscribable instanceof DocumentClassDefinition ) {
			return ((DocumentClassDefinition) subscribable).get_DisplayName();

		} else if( subscribable instanceof ReplicableClassDefinition ) {
			return ((ReplicableClassDefinition) subscribable).get_DisplayName();

		} else if( subscribable instanceof SubscribableClassDefinition ) {
			return ((SubscribableClassDefinition) subscribable).get_DisplayName();

		} else {
			return new StringBuilder( "Unknown class '" ).append( subscribable.getClass().getName() ).toString();
		}
	}

	/**
	 * Same type checks again, returning only the symbolic name, or the unknown-class text when no
	 * check matches.
	 */
	public static String getSubscribableTargetSymbolicName( Subscribable subscribable ) {

		if( subscribable instanceof DocumentClassDefinition ) {
			return ((DocumentClassDefinition) subscribable).get_SymbolicName();

		} else if( subscribable instanceof ReplicableClassDefinition ) {
			return ((ReplicableClassDefinition) subscribable).get_SymbolicName();

		} else if( subscribable instanceof SubscribableClassDefinition ) {
			return ((SubscribableClassDefinition) subscribable).get_SymbolicName();

		} else {
			return new StringBuilder( "Unknown class '" ).append( subscribable.getClass().getName() ).toString();
		}
	}

	/**
	 * Fields are appended in a fixed order, each followed by a separator: ", " when newLines is
	 * false, or a line break plus the indent when it is true. The last field keeps its separator
	 * too, so a single-line entry ends with ", " and then a newline. A null descriptive text,
	 * filter expression, filtered property id or owner prints as "-not set-", while a null
	 * creator, date or modifier prints as "null" through StringBuilder.append.
	 */
	private static void toString( StringBuilder sb, Subscription subscription, String indent, boolean newLines ) {

		boolean isClassSubscription = isClassSubscription( subscription );

		sb
		.append( indent )
		.append( new StringBuilder()
				.append( "Name='" ).append( subscription.get_DisplayName() ).append( "'" )
				.append( " (ID '"  ).append( subscription.get_Id() ).append( "')" )
				.toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		sb
		.append( new StringBuilder()
				.append( "Is enabled='" ).append( subscription.get_IsEnabled() ).append( "'" ).toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		sb
		.append( new StringBuilder()
				.append( "Descriptive text='" ).append( subscription.get_DescriptiveText()!=null ? subscription.get_DescriptiveText() : "-not set-" ).append( "'" ).toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		// The target is rendered as "display name (symbolic name)" by getSubscribableTarget.
		sb
		.append( new StringBuilder()
				.append( "Target Class=" )
				.append( getSubscribableTarget( subscription.get_SubscriptionTarget() ) )
				.toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		sb
		.append( new StringBuilder()
				.append( "Subscribed events='" )
				.append( EVENTTYPE.from( subscription.get_SubscribedEvents(), true ) )
				.append( "'" )
				.toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		// Only class subscriptions get this field, so other subscriptions print one field fewer.
		// The guard also keeps isIncludeSubclasses from throwing.
		if( isClassSubscription ) {
			sb
			.append( new StringBuilder()
					.append( "Include sub classes='" ).append( isIncludeSubclasses( subscription ) ).append( "'" ).toString() )
			;

			if( newLines ) {
				sb.append( "\n" ).append( indent );
			} else {
				sb.append( ", ");
			}
		}

		sb
		.append( new StringBuilder()
				.append( "Filter expression='" ).append( subscription.get_FilterExpression()!=null ? subscription.get_FilterExpression() : "-not set-" ).append( "'" ).toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		sb
		.append( new StringBuilder()
				.append( "Filter property Id='" ).append( subscription.get_FilteredPropertyId()!=null ? subscription.get_FilteredPropertyId() : "-not set-" ).append( "'" ).toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		sb
		.append( new StringBuilder()
				.append( "Owner='" ).append( subscription.get_Owner()!=null ? subscription.get_Owner() : "-not set-" ).append( "'" ).toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		sb
		.append( new StringBuilder()
				.append( "Creator='" ).append( subscription.get_Creator() ).append( "'" ).toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		sb
		.append( new StringBuilder()
				.append( "Created='" ).append( subscription.get_DateCreated() ).append( "'" ).toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		sb
		.append( new StringBuilder()
				.append( "Last modifier='" ).append( subscription.get_LastModifier() ).append( "'" ).toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		sb
		.append( new StringBuilder()
				.append( "Last modified='" ).append( subscription.get_DateLastModified() ).append( "'" ).toString() )
		;

		if( newLines ) {
			sb.append( "\n" ).append( indent );
		} else {
			sb.append( ", ");
		}

		// With newLines true, this line break follows the trailing separator's break and indent,
		// so each entry ends with a line that holds only the indent.
		sb.append( "\n");
	}

}
