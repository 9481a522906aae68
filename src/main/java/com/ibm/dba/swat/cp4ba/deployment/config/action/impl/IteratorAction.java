/*
 * Runs a list of child actions once per item. Items come either from user and group entries read
 * from one or two LDIF files, or from an optional list of named items followed by a numeric
 * counter range. run() resolves the configured strings against the global context, optionally
 * loads the items handled on earlier runs from a ConfigMap, builds a LoopIterator and passes it to
 * iterate(), which picks the single-threaded or the thread-pool path. For each item, Item puts
 * index, indexRaw, iterationString and, for LDIF entries, user or group attributes into the
 * context the children see. The handled list, extended during the run, is written back to the
 * ConfigMap so a later run skips those items.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionResult;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container action whose children run once per iteration. Most settings are kept as unresolved
 * strings and resolved on each run(), so they can refer to values present in the global context at
 * that time.
 */
public class IteratorAction extends AbstractContainerBase implements IAction {

	/**
	 * Produces the items of one run in one of two modes, chosen by the constructor. LDIF mode
	 * wraps an entry list and numbers the entries from 1. Numbering mode yields every named item
	 * first, then the counters from startCount to endCount. Only hasNext() skips items found in
	 * the handled list, by advancing the counters, so hasNext() must be called before each next(),
	 * because next() alone never skips. In LDIF mode the handled list is not consulted.
	 */
	public static class LoopIterator implements Iterator<Item> {
		/**
		 * Names of items finished on earlier runs; this class only reads the list and never
		 * changes it.
		 */
		private List<String> alreadyHandledItems;
		private boolean isLDIFType;

		/* LDIF based approach data */
		private Iterator<LDIFEntry> ldifIter;

		/* Numbering based approach data */
		private List<String> additionalItems;
		/**
		 * Inclusive bounds of the counter range; start 1 and end 4 produce the counters 1, 2, 3
		 * and 4.
		 */
		private int startCount;
		private int endCount;
		private String prefix;
		private String postfix;

		/* common data */
		private String indexFormatter;
		/**
		 * Number of named items used so far, whether yielded by next() or stepped over by
		 * hasNext(); it is also the index of the next named item.
		 */
		private int addlIterationCounter;
		/**
		 * In numbering mode, the next counter value; it starts at startCount and only moves once
		 * next() has used up the named items. In LDIF mode, the 1-based number given to the next
		 * entry.
		 */
		private int iterationCounter;
		/**
		 * Item count before any skipping: the entry count in LDIF mode, or the named items plus
		 * endCount - startCount + 1 in numbering mode.
		 */
		private int size;

		/**
		 * LDIF mode; the entries are numbered 1, 2, 3 in list order.
		 */
		public LoopIterator(List<String> alreadyHandledItems, List<LDIFEntry> entities, String indexFormatter) {
			this.isLDIFType = true;
			this.alreadyHandledItems = alreadyHandledItems;
			this.ldifIter = entities.iterator();
			this.iterationCounter = 1;
			this.indexFormatter = indexFormatter;
			this.size = entities.size();
		}

		/**
		 * Numbering mode; additionalItems may be null, and iteration begins at startCount with no
		 * named items used.
		 */
		public LoopIterator(List<String> alreadyHandledItems, List<String> additionalItems, int startCount, int endCount,
				String indexFormatter, String prefix, String postfix) {
			this.isLDIFType = false;
			this.alreadyHandledItems = alreadyHandledItems;
			this.additionalItems = additionalItems;
			this.startCount = startCount;
			this.endCount = endCount;
			this.iterationCounter = startCount;
			this.addlIterationCounter = 0;
			this.indexFormatter = indexFormatter;
			// Example: 1 named item, start 1 and end 4 give a size of 1 + 4 - 1 + 1 = 5.
			this.size = ((additionalItems != null) ? additionalItems.size() : 0) + endCount - startCount + 1;

			this.prefix = prefix;
			this.postfix = postfix;
		}

		/**
		 * Count before skipping; the iterate methods compare it with the number of loops actually
		 * run to find how many items were skipped.
		 */
		public int getSize() {
			return this.size;
		}

		@Override
		public boolean hasNext() {
			if (this.isLDIFType) {
				return this.ldifIter.hasNext();
			} else {

				/*
				 * Exit quickly if nothing is handled or don't skip already handled items
				 */
				if (this.alreadyHandledItems == null || this.alreadyHandledItems.isEmpty()) {
					// With nothing to skip, the range bound alone decides. Named items are still
					// yielded by next() while this holds, because taking a named item does not
					// advance iterationCounter.
					return this.iterationCounter <= endCount;
				}

				/*
				 * Skip over items that were already handled; i is the 1-based position of the next
				 * item among the named items followed by the counter range
				 */
				for (int i = this.addlIterationCounter + this.iterationCounter - this.startCount + 1; i <= this.size; i++) {
					if (i > this.size) {
						return false;
					}
					// Named-item slot: an unhandled name ends the search. A handled name is
					// stepped over by advancing addlIterationCounter, which keeps i in step with
					// the next pass of the loop.
					if (this.additionalItems != null && i <= this.additionalItems.size()) {
						if (!this.alreadyHandledItems.contains(this.additionalItems.get(i - 1))) {
							return true;
						} else {
							this.addlIterationCounter++;
						}
					} else {
						// Counter slot: once the range is used up, nothing is left to yield.
						if (this.iterationCounter > this.endCount) {
							return false;
						}
						// peak() builds the item for the current counter without taking it, so the
						// same formatter, prefix and postfix decide whether it counts as handled.
						// A handled counter is stepped over by incrementing iterationCounter.
						Item item = peak();
						if (!item.isHandled(this.alreadyHandledItems)) {
							return true;
						} else {
							this.iterationCounter++;
						}
					}
				}
				// Reached only after every remaining slot was stepped over. i then exceeds size,
				// which puts iterationCounter past endCount, so the result here is false.
				if (this.iterationCounter <= this.endCount) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Builds the item that next() would return for the current counter, without moving any
		 * counter. LDIF mode has nothing to peek at, so it throws.
		 */
		private Item peak() {
			if (this.isLDIFType) {
				throw new UnsupportedOperationException();
			} else {
				String itemName = null;
				if (this.additionalItems != null && this.addlIterationCounter < this.additionalItems.size()) {
					itemName = this.additionalItems.get(this.addlIterationCounter);
				}
				return new Item(this.iterationCounter, itemName, this.indexFormatter, this.prefix, this.postfix);
			}
		}

		/**
		 * Named items are handed out first and leave iterationCounter unchanged, so such an item
		 * gets startCount - 1 as its counter (0 for startCount 1). Counter items increment
		 * iterationCounter and report the value it had before the increment.
		 */
		@Override
		public Item next() {
			if (this.isLDIFType) {
				return new Item(this.iterationCounter++, this.indexFormatter, this.ldifIter.next());
			} else {
				String itemName = null;
				if (this.additionalItems != null && this.addlIterationCounter < this.additionalItems.size()) {
					itemName = this.additionalItems.get(this.addlIterationCounter++);
				} else {
					this.iterationCounter++;
				}
				return new Item(this.iterationCounter - 1, itemName, this.indexFormatter, this.prefix, this.postfix);
			}
		}
	}

	/**
	 * Data for one iteration: either a named item, a counter value with its formatting settings,
	 * or an LDIF entry with its 1-based number. The derived strings are recomputed by compute() on
	 * every call.
	 */
	private static class Item {
		/**
		 * Holds the three strings compute() derives for one item.
		 */
		private static class ContextItems {
			private String index;
			private String indexRaw;
			private String iterationString;

			public ContextItems(String index, String indexRaw, String iterationString) {
				this.index = index;
				this.indexRaw = indexRaw;
				this.iterationString = iterationString;
			}
		};

		private LDIFEntry ldifEntry;
		private int iterationCounter;
		private String itemName;
		private String indexFormatter;
		private String prefix;
		private String postfix;

		public Item(int iterationCounter, String indexFormatter, LDIFEntry ldifEntry) {
			this.ldifEntry = ldifEntry;
			this.indexFormatter = indexFormatter;
			this.iterationCounter = iterationCounter;
		}

		public Item(int iterationCounter, String itemName, String indexFormatter, String prefix, String postfix) {
			this.iterationCounter = iterationCounter;
			this.itemName = itemName;
			this.indexFormatter = indexFormatter;
			this.prefix = prefix;
			this.postfix = postfix;
		}

		/**
		 * For named items this is startCount - 1, for counter items the counter itself, and for
		 * LDIF items the 1-based position; it is used only for the iteration heading.
		 */
		public int getIterationCounter() {
			return this.iterationCounter;
		}

		/**
		 * Named items (itemName set, no LDIF entry) take the name as iterationString and '-1' for
		 * both index strings. Every other item formats its counter. With indexFormatter '%03d' and
		 * counter 7, index is '007' and indexRaw is '7'. Adding prefix 'usr' makes iterationString
		 * 'usr007', a postfix '-a' alone makes it '007-a', and with neither it stays null. LDIF
		 * items never carry a prefix or postfix, so their iterationString is null.
		 */
		private ContextItems compute() {
			String index = "-1";
			String indexRaw = "-1";
			String iterationString = null;

			if (this.itemName != null && this.ldifEntry == null) {
				if (this.itemName != null) {
					iterationString = this.itemName;
				}
			} else {
				if (this.indexFormatter != null) {
					// String.format throws an IllegalFormatException if the formatter does not
					// accept a single int argument.
					index = String.format(this.indexFormatter, this.iterationCounter);
				} else {
					index = Integer.toString(this.iterationCounter);
				}
				indexRaw = Integer.toString(this.iterationCounter);

				if (prefix != null || postfix != null) {
					if (prefix != null) {
						iterationString = prefix + index + (postfix != null ? postfix : "");
					} else {
						iterationString = index + postfix;
					}
				}
			}

			return new ContextItems(index, indexRaw, iterationString);
		}

		/**
		 * An item is handled when any of its three strings is in the list. With '%03d' and prefix
		 * 'usr', the entries '3', '003' and 'usr003' each match counter 3.
		 */
		public boolean isHandled(List<String> alreadyHandledItems) {
			ContextItems contextItems = compute();

			if (alreadyHandledItems.contains(contextItems.index) || alreadyHandledItems.contains(contextItems.indexRaw)
					|| alreadyHandledItems.contains(contextItems.iterationString)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Records the most specific string: iterationString when present, otherwise the formatted
		 * index, so LDIF items and bare counters are stored as '003' and not '3'. The list is
		 * appended to, so it has to be growable.
		 */
		public void addToHandledList(List<String> alreadyHandledItems) {
			ContextItems contextItems = compute();

			if (contextItems.iterationString != null) {
				alreadyHandledItems.add(contextItems.iterationString);
			} else {
				alreadyHandledItems.add(contextItems.index);
			}
		}

		/**
		 * Writes the item's values under the keys the child actions read. iterationString is
		 * written only when it is non-null, and mail only when the entry has one, so an older
		 * value under those keys stays in place unless cleanupContext() removed it.
		 */
		public void prepareContext(Map<String, Object> globalContext) {
			ContextItems contextItems = compute();

			globalContext.put(INDEX, contextItems.index);
			globalContext.put(INDEXRAW, contextItems.indexRaw);

			if (contextItems.iterationString != null) {
				globalContext.put(ITERATIONSTRING, contextItems.iterationString);
			}

			if (ldifEntry != null) {
				globalContext.put(DN, ldifEntry.getDN());
				globalContext.put(CN, ldifEntry.getCN());
				// Users get TYPE 'user' plus UID, password, SN and display name; groups get TYPE
				// 'group' and only DN and CN.
				if (ldifEntry.isUser()) {
					globalContext.put(TYPE, "user");
					globalContext.put(UID, ldifEntry.getUID());
					globalContext.put(PWD, ldifEntry.getUserPwd());
					globalContext.put(SN, ldifEntry.getSN());
					globalContext.put(DISPLAYNAME, ldifEntry.getDisplayName());
					if (ldifEntry.hasEmail()) {
						globalContext.put(MAIL, ldifEntry.getEmail());
					}
				} else {
					globalContext.put(TYPE, "group");
				}
			}
		}

		/**
		 * Removes every key prepareContext() can set, whether or not it set that key for this
		 * item. Keys the caller already had in the context before the loop are removed as well.
		 * LDIF keys are removed only for LDIF items.
		 */
		public void cleanupContext(Map<String, Object> globalContext) {
			globalContext.remove(INDEX);
			globalContext.remove(INDEXRAW);
			globalContext.remove(ITERATIONSTRING);

			if (ldifEntry != null) {
				globalContext.remove(TYPE);
				globalContext.remove(DN);
				globalContext.remove(CN);
				globalContext.remove(UID);
				globalContext.remove(PWD);
				globalContext.remove(SN);
				globalContext.remove(DISPLAYNAME);
				globalContext.remove(MAIL);
			}
		}

		/**
		 * Example: counter 3 with '%03d' and prefix 'usr' prints Index '003', IndexRaw '3',
		 * IterationString 'usr003'.
		 */
		@Override
		public String toString() {
			ContextItems contextItems = compute();
			return "Index '" + contextItems.index + "', IndexRaw '" + contextItems.indexRaw
					+ ((contextItems.iterationString != null) ? "', IterationString '" + contextItems.iterationString + "'"
							: "'");
		}

	}

	/**
	 * Runs one item on a pool thread for iterateMultiThreaded(). Each task owns a copy of the
	 * global context, so the keys set by prepareContext() reach only its own children and need no
	 * cleanup. The outcome goes into the public result field, which stays null if the task never
	 * got that far.
	 */
	public static class IterationTask {
		private IteratorAction parent;
		private ILog log;
		private int indent;
		private ILocalConfig localConfig;
		private Map<String, Object> globalContext;
		private boolean failIfActionFails;
		private List<IAction> actions;

		public Item iterationItem;

		/**
		 * Assigned by execute() from executeActions(); the aggregation in iterateMultiThreaded()
		 * reads it after the pool has been shut down.
		 */
		public AutomationActionResult result;
		public AutomationActionStatus overall;
		public boolean hasFailed;
		public int numActions;
		public int numSuccessfulActions;
		public int numSkippedActions;
		public int numFailedActions;
		public int numNotReachedActions;
		public int numSubActions;
		public int numSkippedSubActions;
		public int numSuccessfulSubActions;
		public int numNotReachedSubActions;

		public IterationTask(IteratorAction parent, Item iterationItem, ILog log, int indent, ILocalConfig localConfig,
				Map<String, Object> globalContext, boolean failIfActionFails, List<IAction> actions) {
			this.parent = parent;
			this.iterationItem = iterationItem;
			this.log = log;
			this.indent = indent;
			this.localConfig = localConfig;
			// The copy is made at construction on the submitting thread. Each task therefore
			// starts from the context as it was before any iteration ran and never sees another
			// task's item keys.
			this.globalContext = cloneGlobalContext(globalContext);
			this.failIfActionFails = failIfActionFails;
			this.actions = actions;
		}

		/**
		 * Shallow copy: the keys are separate per task, but mutable values stored in the map are
		 * shared by all tasks and the caller.
		 */
		private Map<String, Object> cloneGlobalContext(Map<String, Object> globalContext) {
			Map<String, Object> result = new HashMap<>();
			result.putAll(globalContext);
			return result;
		}

		/**
		 * Does the work of one pass of the single-threaded loop: prints the heading, fills the
		 * private context, runs the children one level deeper, derives this iteration's status and
		 * counters, prints the summary, and throws when the status is FAILURE. Unlike that loop it
		 * applies no per-iteration delay and does no context cleanup.
		 */
		public void execute() throws Exception {
			boolean isFineLoggable = log.isFineLoggable(CLASSNAME);

			String indentStr = getIndent(indent);

			long start = System.currentTimeMillis();

			// The heading uses the item's counter, so named items show startCount - 1.
			String baseIterationText = String.valueOf(iterationItem.getIterationCounter());

			String str = "---------------------------- Running Iteration   '" + baseIterationText + "' ----------------------------";

			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "iterateSingleThreaded", str);
			}
			SysOut.println(indentStr + str);

			// Starts at SKIP and is set only from this one result: SUCCESS for success, FAILURE
			// for failure, FAILUREANDSKIPREMAINING for that status; a SKIP result leaves it at
			// SKIP.
			AutomationActionStatus overall = AutomationActionStatus.SKIP;
			hasFailed = false;
			numActions = 0;

			numSuccessfulActions = 0;
			numSkippedActions = 0;
			numFailedActions = 0;
			numNotReachedActions = 0;

			numSubActions = 0;
			numSkippedSubActions = 0;
			numSuccessfulSubActions = 0;
			numNotReachedSubActions = 0;

			iterationItem.prepareContext(globalContext);

			// Runs the children against this task's private context; the call goes through the
			// owning action because this nested class is static.
			result = parent.executeActions(log, indent + 1, CLASSNAME, true, localConfig, globalContext, failIfActionFails, actions);

			if (result.overallConfigActionStatus == AutomationActionStatus.SUCCESS) {
				if (overall == null || overall == AutomationActionStatus.SKIP) {
					overall = AutomationActionStatus.SUCCESS;
				}
				numSuccessfulActions += 1;
			} else {
				if (result.overallConfigActionStatus == AutomationActionStatus.FAILURE) {
					overall = AutomationActionStatus.FAILURE;
					hasFailed = true;
					numFailedActions += 1;
				} else {
					if (result.overallConfigActionStatus == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
						if (overall == null || overall == AutomationActionStatus.SKIP
								|| overall == AutomationActionStatus.SUCCESS) {
							overall = AutomationActionStatus.FAILUREANDSKIPREMAINING;
						}
						hasFailed = false;
						// A FAILUREANDSKIPREMAINING result that reports no failed actions still
						// counts as one failure for this iteration.
						if (result.numFailedActions == 0) {
							numFailedActions += 1;
						} else {
							numFailedActions += result.numFailedActions;
						}
					} else {
						if (result.overallConfigActionStatus == AutomationActionStatus.SKIP && overall == null) {
							overall = AutomationActionStatus.SKIP;
						}
					}
				}
			}

			// The child counts are added on top of the per-iteration tally, so
			// numSuccessfulActions includes both this iteration and its successful child actions.
			numActions += result.numActions;
			numSkippedActions += result.numSkippedActions;
			numSuccessfulActions += result.numSuccessfulActions;
			numNotReachedActions += result.numNotReachedActions;

			numSubActions += result.numSubActions;
			numSkippedSubActions += result.numSkippedSubActions;
			numSuccessfulSubActions += result.numSuccessfulSubActions;
			numNotReachedSubActions += result.numNotReachedSubActions;

			if (isFineLoggable) {
				str = "--------------------------------------------------------------------------------------------------------------------" + "\n"
						+ "Summary: Result '" + result.overallConfigActionStatus.label + "' - "

						+ "Sub actions: Successful '" + result.numSuccessfulSubActions + "/" + result.numSubActions
						+ "', Skipped '" + result.numSkippedSubActions + "/" + result.numSubActions
						+ ((failIfActionFails && result.numNotReachedActions > 0)
								? ", Not attempted due to failure '" + result.numNotReachedActions + "/"
										+ result.numSubActions + "'"
								: "")
						+ "\n" + "---------------------------- " + ((!hasFailed) ? "Completed " : "Failed ")
						+ " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true)
						+ "' ----------------------------" + "\n";

				log.log(LogLevel.FINE, CLASSNAME, "iterateSingleThreaded", System.currentTimeMillis() - start, str);
			}
			SysOut.printlnNotDetailed(indentStr + "Summary: Result '" + result.overallConfigActionStatus.label + "' - "

					+ "Sub actions: Successful '" + result.numSuccessfulSubActions + "/" + result.numSubActions
					+ "', Skipped '" + result.numSkippedSubActions + "/" + result.numSubActions + "'"
					+ ((failIfActionFails && result.numNotReachedActions > 0)
							? ", Not attempted due to failure '" + result.numNotReachedActions + "/"
									+ result.numSubActions + "'"
							: "")
					+ "\n" + indentStr + "---------------------------- " + ((!hasFailed) ? "Completed " : "Failed ")
					+ " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true)
					+ "' ----------------------------" + "\n");

			SysOut.printlnDetailed(indentStr + "---------------------------------------------------------------------------------------------------------" + "\n"
					+ indentStr + "Summary: Result '" + result.overallConfigActionStatus.label + "' - "
					+ "Sub actions: Successful '" + result.numSuccessfulSubActions + "/" + result.numSubActions
					+ "', Skipped '" + result.numSkippedSubActions + "/" + result.numSubActions + "'"
					+ ((failIfActionFails && result.numNotReachedActions > 0)
							? ", Not attempted due to failure '" + result.numNotReachedActions + "/"
									+ result.numSubActions + "'"
							: "")
					+ "\n" + indentStr + "---------------------------- " + ((!hasFailed) ? "Completed " : "Failed ")
					+ " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true)
					+ "' ----------------------------" + "\n");

			// Only FAILURE makes the future complete exceptionally. failFast then stops
			// all remaining iterations, whatever failIfActionFails says. result is assigned before
			// this point, so the aggregation still sees it.
			if (overall == AutomationActionStatus.FAILURE) {
				throw new RuntimeException("Execution failed");
			}
		}

		@Override
		public String toString() {
			return ((result != null)
					? "HasFailed '" + result.hasFailed + "',  ExecutionStatus '" + result.overallConfigActionStatus + "'"
					: "Was not invoked");
		}

	};

	/**
	 * Adapter that lets the Runnable in iterateMultiThreaded() call execute(); whatever execute()
	 * throws is passed on, including the FAILURE signal.
	 */
	private static Void executeIteration(IterationTask task) throws Exception {
		task.execute();
		return null;
	}

	/**
	 * Polls all futures in a loop, without sleeping, until one has completed exceptionally or the
	 * combined allOf future is done. getNow(null) on an exceptionally completed future throws a
	 * CompletionException, which leaves this method and ends the wait in iterateMultiThreaded().
	 * If no failure is seen, it returns normally once the combined future is done.
	 */
	private static <T> void failFast(List<CompletableFuture<T>> futures, CompletableFuture<T> joint) {
		while (true) {
			for (CompletableFuture<T> future : futures) {
				if (future.isCompletedExceptionally()) {
					future.getNow(null); // will throw the exception immediately
				}
			}
			if (joint.isDone()) {
				return;
			}
		}
	}

	public static final String CLASSNAME = IteratorAction.class.getName();
	public static final ACTIONS ACTION = ACTIONS.ITERATOR;

	/**
	 * Upper bound on the configured thread count; run() lowers larger values to it.
	 */
	private static final int MAXTHREADCOUNT = 50;

	/**
	 * Keys read from the action's JSON configuration and written back by toJSONObject().
	 */
	private static final String MAXTHREADS = "maxThreads";
	private static final String CONFIGMAPNAME = "statusConfigMapName";
	private static final String ADDITIONALITEMS = "additionalItems";
	private static final String STARTCOUNT = "startCount";
	private static final String ENDCOUNT = "endCount";
	private static final String PREFIX = "prefix";
	private static final String POSTFIX = "postfix";
	private static final String INDEXFORMATTER = "indexFormatter";

	private static final String LDIFFILES = "ldifFiles";
	private static final String USERBASE = "userBase";
	private static final String USERDC = "userDC";
	private static final String USERNUMBERINGFORMATTER = "userNumberingFormatter";

	private static final String LDIFTYPES = "ldifTypes";

	/**
	 * Context keys set for every item by Item.prepareContext().
	 */
	private static final String INDEX = "index";
	private static final String INDEXRAW = "indexRaw";
	private static final String ITERATIONSTRING = "iterationString";

	/* Parameters for LDIF based files */
	private static final String TYPE = "type";
	/**
	 * Together with TYPE, keys filled only for LDIF entries; UID, pwd, SN, displayname and mail
	 * are filled only for users.
	 */
	private static final String DN = "DN";
	private static final String CN = "CN";
	private static final String UID = "UID";
	private static final String PWD = "pwd";
	private static final String SN = "SN";
	private static final String MAIL = "mail";
	private static final String DISPLAYNAME = "displayname";

	/**
	 * Key inside the status ConfigMap whose value is a JSON array of handled item strings.
	 */
	private static final String CONFIGMAPKEY = "handledvalues";

	/**
	 * Defaults to true when the key is absent. When true, a FAILURE stops the single-threaded
	 * loop.
	 */
	private boolean failIfActionFails;

	private List<String> additionalItems;
	private String configMapName;
	/**
	 * Resolved at run time and parsed with Integer.valueOf, so it must resolve to an integer.
	 */
	private String maxThreads;

	/**
	 * Counter bounds as unresolved strings; run() parses them with Integer.valueOf.
	 */
	private String startCount;
	private String endCount;
	private String prefix;
	private String postfix;

	private String indexFormatter;

	/**
	 * Comma-separated list; only its first two entries are used, as the two LDIF inputs.
	 */
	private String ldifFiles;
	private String userBase;
	private String userDC;
	private String userNumberingFormatter;

	/**
	 * Comma-separated, case-insensitive list of 'user' and/or 'group'; when absent, only users are
	 * used.
	 */
	private String ldifTypes;

	private List<IAction> actions = new ArrayList<>();

	/**
	 * Builds the action from its JSON. Settings are read as strings (failIfActionFails as a
	 * boolean), description and ldifFiles are resolved right away, and parseActions() loads the
	 * children into actions. Statistics are collected in a local object and merged into stats in
	 * the finally block, so they count even when parsing fails. A JSONException is logged together
	 * with the JSON and the stack trace, then rethrown.
	 */
	public IteratorAction(ILog debug, int indent, IAction parent, boolean isLocalFilesOnly, boolean dontLoadNewerVersion,
			String basePath, String fileBreadCrump, ILocalConfig localConfig, AutomationScriptValidationStats stats, JSONObject config) {
		super(getCommonData(debug, parent, localConfig, config));

		description = (config.has("description")) ? resolve(debug, localConfig, config.getString("description")) : null;

		AutomationScriptValidationStats localStats = new AutomationScriptValidationStats();

		if (debug.isFineLoggable(CLASSNAME)) {
			debug.log(LogLevel.FINE, CLASSNAME, "IteratorAction-Constructor",
					"----- Starting to load configuration for 'IteratorAction=" + description + "'");
		}
		if (localConfig.isOnlyValidation()) {
			SysOut.println("\n" + getIndent(indent) + " ----- Starting to load configuration for 'IteratorAction=" + description
					+ "'");
		}

		try {
			this.failIfActionFails = (config.has("failIfActionFails")) ? config.getBoolean("failIfActionFails") : true;

			this.configMapName = (config.has(CONFIGMAPNAME)) ? config.getString(CONFIGMAPNAME) : null;

			this.maxThreads = (config.has(MAXTHREADS)) ? config.getString(MAXTHREADS) : null ;

			this.additionalItems = readAdditionalitems(config);

			this.startCount = (config.has(STARTCOUNT)) ? config.getString(STARTCOUNT) : null;
			this.endCount = (config.has(ENDCOUNT)) ? config.getString(ENDCOUNT) : null;

			this.prefix = (config.has(PREFIX)) ? config.getString(PREFIX) : null;
			this.postfix = (config.has(POSTFIX)) ? config.getString(POSTFIX) : null;

			this.indexFormatter = (config.has(INDEXFORMATTER)) ? config.getString(INDEXFORMATTER) : null;

			// ldifFiles is resolved here with the load-time configuration, and run() resolves the
			// result again against the global context.
			this.ldifFiles = (config.has(LDIFFILES)) ? resolve(debug, localConfig, config.getString(LDIFFILES)) : null;
			this.userBase = (config.has(USERBASE)) ? config.getString(USERBASE) : null;
			this.userDC = (config.has(USERDC)) ? config.getString(USERDC) : null;
			this.userNumberingFormatter = (config.has(USERNUMBERINGFORMATTER)) ? config.getString(USERNUMBERINGFORMATTER) : null;

			this.ldifTypes = (config.has(LDIFTYPES)) ? config.getString(LDIFTYPES) : null;

			parseActions(debug, indent, this, this.actions, isLocalFilesOnly, dontLoadNewerVersion, basePath, fileBreadCrump, localConfig,
					localStats, config);
		} catch (JSONException e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "IteratorAction-Constructor", "Error parsing JSON\n" + "JSON\n"
					+ config.toString(1) + "\n" + "Error: " + e.getLocalizedMessage() + "\n" + "\n" + "Stacktrace:\n"
					+ Util.getStacktrace(e));
			SysOut.println("IteratorAction-Constructor" + " - Error parsing JSON\n" + "JSON\n" + config.toString(1)
					+ "\n" + "Error: " + e.getLocalizedMessage() + "\n" + "\n" + "Stacktrace:\n"
					+ Util.getStacktrace(e));
			throw e;
		} finally {
			if (debug.isFineLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINE, CLASSNAME, "IteratorAction-Constructor",
						"----- Finished loading configuration for 'IteratorAction' - " + localStats.toString());
			}
			if (localConfig.isOnlyValidation()) {
				SysOut.println("\n" + getIndent(indent) + "----- Finished loading configuration for 'IteratorAction="
						+ description + "' - " + localStats.toString());
			}
			stats.add(localStats);
		}
	}

	/**
	 * Builds the action directly from values, with no JSON parsing or resolving; the actions list
	 * passed in is the one kept and iterated.
	 */
	public IteratorAction(IAction parent, boolean isEnabled, boolean isSkipSubactionsOnFailure, String description, boolean failIfActionFails,
			String configMapName, String maxThreads, List<String> additionalItems, String startCount, String endCount, String prefix,
			String postfix, String indexFormatter, String ldifFiles, String userBase, String userDC, String userNumberingFormatter,
			String ldifTypes, List<IAction> actions) {
		super(new AbstractActionSubActionBase.CommonData(parent, null, isEnabled, isSkipSubactionsOnFailure, null, description, 0, 0, null,
				null, false));

		this.failIfActionFails = failIfActionFails;

		this.configMapName = configMapName;
		this.maxThreads = maxThreads;

		this.additionalItems = additionalItems;
		this.startCount = startCount;
		this.endCount = endCount;
		this.prefix = prefix;
		this.postfix = postfix;
		this.indexFormatter = indexFormatter;

		this.ldifFiles = ldifFiles;
		this.userBase = userBase;
		this.userDC = userDC;
		this.userNumberingFormatter = userNumberingFormatter;

		this.ldifTypes = ldifTypes;

		this.actions = actions;
	}

	/**
	 * Writes only the settings that are set. additionalItems is written only when non-empty, so an
	 * absent list and an empty list serialize the same way. Each child is wrapped in a one-key
	 * object that maps its identifier to its own JSON.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject result = toJSONCommon();

		result.put("failIfActionFails", this.failIfActionFails);

		if (this.configMapName != null) {
			result.put(CONFIGMAPNAME, this.configMapName);
		}

		if (this.maxThreads != null) {
			result.put(MAXTHREADS, this.maxThreads);
		}
		
		if (this.additionalItems != null && !this.additionalItems.isEmpty()) {
			JSONArray items = new JSONArray();
			for (String item : this.additionalItems) {
				items.put(item);
			}
			result.put(ADDITIONALITEMS, items);
		}

		if (this.startCount != null) {
			result.put(STARTCOUNT, this.startCount);
		}

		if (this.endCount != null) {
			result.put(ENDCOUNT, this.endCount);
		}

		if (this.prefix != null) {
			result.put(PREFIX, this.prefix);
		}
		if (this.postfix != null) {
			result.put(POSTFIX, this.postfix);
		}

		if (this.indexFormatter != null) {
			result.put(INDEXFORMATTER, this.indexFormatter);
		}

		if (this.ldifFiles != null) {
			result.put(LDIFFILES, this.ldifFiles);
		}
		if (this.userBase != null) {
			result.put(USERBASE, this.userBase);
		}
		if (this.userDC != null) {
			result.put(USERDC, this.userDC);
		}
		if (this.userNumberingFormatter != null) {
			result.put(USERNUMBERINGFORMATTER, this.userNumberingFormatter);
		}

		if (this.ldifTypes != null) {
			result.put(LDIFTYPES, this.ldifTypes);
		}

		JSONArray actions = new JSONArray();
		for (IAction action : this.actions) {
			JSONObject tmp = new JSONObject();
			tmp.put(action.getIdentifier(), action.toJSONObject());
			actions.put(tmp);
		}

		result.put("actions", actions);

		return result;
	}

	@Override
	public String getIdentifier() {
		return ACTION.id;
	}

	@Override
	public boolean isContainerAction() {
		return true;
	}

	/**
	 * Counts sub actions recursively through the children, not the children themselves; the number
	 * of iterations is not factored in, since it is known only at run time.
	 */
	@Override
	public int getNumSubActions() {
		int numOfSubActions = 0;

		for (IAction action : this.actions) {
			numOfSubActions += action.getNumSubActions();
		}

		return numOfSubActions;
	}

	@Override
	public int getDelayBeforeInSec() {
		return this.delayBeforeInSec;
	}

	@Override
	public int getDelayAfterInSec() {
		return this.delayAfterInSec;
	}

	/**
	 * Not supported for this action; every call throws.
	 */
	@Override
	public String getRelativeBasePath() {
		throw new IllegalArgumentException();
	}

	/**
	 * Recognises only the two boolean keys that getValueBool() serves, ignoring case; any other
	 * key throws instead of returning false.
	 */
	@Override
	public boolean hasKey(String key) {
		if ("failIfActionFails".equalsIgnoreCase(key)) {
			return true;
		}
		if ("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) {
			return true;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public String getValue(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public Integer getValueInt(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public Boolean getValueBool(String key) {
		if ("failIfActionFails".equalsIgnoreCase(key)) {
			return this.failIfActionFails;
		}
		if ("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) {
			return isSkipSubactionsOnFailure;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Resolves every configured string against the current global context. LDIF mode is chosen
	 * when ldifFiles resolves to a non-empty list, counter mode otherwise. The iterations then run
	 * and, when a ConfigMap name is configured, the updated handled list is written back. A
	 * missing startCount or endCount in counter mode, or unknown ldifTypes, throws
	 * IllegalArgumentException; non-numeric counts or thread values throw NumberFormatException
	 * from Integer.valueOf.
	 */
	@Override
	public AutomationActionResult run(ILog log, int indent, ILocalConfig localConfig,
			Map<String, Object> globalContext) {

		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);

		String indentStr = getIndent(indent);

		// Evaluated on the first run and cached in the field, so later runs of the same instance
		// reuse the first decision.
		if (this.isEnabled == null) {
			this.isEnabled = isEnabled(log, localConfig, globalContext, config);
		}

		if (this.isEnabled == false) {
			SysOut.println(indentStr + "Action is disabled - Skipping execution");
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "run", "Action is disabled - Skipping execution");
			}
			int numSubActions = getNumSubActions();
			// When disabled, every sub action of the children is reported as skipped.
			return new AutomationActionResult(numSubActions, numSubActions, 0, 0, AutomationActionStatus.SKIP);
		}
		
		// Resolving happens here, so placeholders can use any value present in the context when
		// this action runs.
		String localConfigMapName = (this.configMapName != null)
				? resolve(log, localConfig, globalContext, null, false, this.configMapName)
				: null;

		String localMaxThreadsStr = (this.maxThreads != null)
				? resolve(log, localConfig, globalContext, null, false, this.maxThreads)
				: null;
		// No value means one thread and values above 50 are lowered to 50. Zero or negative values
		// reach iterate() unchanged, where anything up to 1 selects the single-threaded path.
		Integer localMaxThreadsCount = (localMaxThreadsStr != null) ? Integer.valueOf(localMaxThreadsStr) : null;
		if (localMaxThreadsCount == null) {
			localMaxThreadsCount = Integer.valueOf(1);
		} else {
			if (localMaxThreadsCount.intValue() > MAXTHREADCOUNT) {
				localMaxThreadsCount = Integer.valueOf(MAXTHREADCOUNT);
			}
		}

		String localStartCountStr = (this.startCount != null)
				? resolve(log, localConfig, globalContext, null, false, this.startCount)
				: null;
		Integer localStartCount = (localStartCountStr != null) ? Integer.valueOf(localStartCountStr) : null;

		String localEndCountStr = (this.endCount != null)
				? resolve(log, localConfig, globalContext, null, false, this.endCount)
				: null;
		Integer localEndCount = (localEndCountStr != null) ? Integer.valueOf(localEndCountStr) : null;

		String localPrefix = (this.prefix != null)
				? resolve(log, localConfig, globalContext, null, false, this.prefix)
				: null;
		String localPostfix = (this.postfix != null)
				? resolve(log, localConfig, globalContext, null, false, this.postfix)
				: null;

		String localLDIFFilesStr = (this.ldifFiles != null)
				? resolve(log, localConfig, globalContext, null, false, this.ldifFiles)
				: null;
		// split(",") does not trim, so 'a.ldif, b.ldif' gives a second name that starts with a
		// space.
		List<String> localLdifFiles = (localLDIFFilesStr != null) ? Arrays.asList(localLDIFFilesStr.split(","))
				: null;

		String localLDIFTypesStr = (this.ldifTypes != null)
				? resolve(log, localConfig, globalContext, null, false, this.ldifTypes).toLowerCase()
				: null;
		List<String> localLdifTypes = (localLDIFTypesStr != null) ? Arrays.asList(localLDIFTypesStr.split(",")) : null;

		// Examples: no ldifTypes gives users only; 'Group' gives groups only, after lowercasing;
		// 'user,group' gives both; 'user, group' gives users only, because ' group' with its
		// leading space does not match. A list that names neither value is rejected below.
		boolean users = ((localLdifTypes == null || localLdifTypes.isEmpty()) || localLdifTypes.contains("user"));// user is default
		boolean groups = ((localLdifTypes != null) && localLdifTypes.contains("group"));
		if (!(users || groups) || (localLdifTypes != null && localLdifTypes.size() > 1 && !(users || groups))) {
			throw new IllegalArgumentException(
					"Property '" + LDIFTYPES + "' has unrecognized values '" + localLDIFTypesStr + "' specified");
		}

		// alreadyHandledItems is the fixed snapshot the iterator skips by. newAlreadyHandledItems
		// starts as a copy of it and collects what this run handles, so recording new items never
		// changes what the iterator treats as handled.
		List<String> alreadyHandledItems = new ArrayList<>();
		List<String> newAlreadyHandledItems = new ArrayList<>();

		// The cluster environment object is expected under 'OCPEnv' and is used only to read and
		// write the status ConfigMap.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");

		// Checks the unresolved field but looks up the resolved name; a null result is treated as
		// no earlier status, so nothing is skipped.
		ConfigMap configMap = ((configMapName != null) ? envInfo.getCP4BACluster().getConfigMap(localConfigMapName) : null);
		
		if (configMap != null) {
			SysOut.printlnDetailed(indentStr + "INFO - Using existing ConfigMap '" + configMapName.toLowerCase(Locale.US) + "' in namespace '" + configMap.getNamespace() + "' to track status of this iterator action - Delete it to avoid skipping already performed iterations");
		}

		if (configMap != null) {
			// The stored value is parsed as a JSON array of strings, the same format this method
			// writes at the end.
			JSONArray handledItemsArr = new JSONArray(configMap.getData(CONFIGMAPKEY));
			for (int i = 0; i < handledItemsArr.length(); i++) {
				alreadyHandledItems.add(handledItemsArr.getString(i));
			}

			newAlreadyHandledItems.addAll(alreadyHandledItems);
		}

		LoopIterator loopIterator = null;

		// LDIF input takes precedence: the counter settings are ignored whenever ldifFiles yields
		// any entry. Relative paths are made absolute before reading.
		if (localLdifFiles != null && !localLdifFiles.isEmpty()) {
			String ldif1 = (FileUtil.isAbsolutePath(localLdifFiles.get(0))) ? localLdifFiles.get(0)
					: FileUtil.ensureAbsolutePathForInput(localLdifFiles.get(0), false, localConfig.isDevEnv());
			String ldif2 = (localLdifFiles.size() > 1)
					? (FileUtil.isAbsolutePath(localLdifFiles.get(1))) ? localLdifFiles.get(1)
							: FileUtil.ensureAbsolutePathForInput(localLdifFiles.get(1), false, localConfig.isDevEnv())
					: null;

			// userBase, userDC and userNumberingFormatter are passed as configured, without
			// resolving them against the context.
			LDIFManager ldapInfo = new LDIFManager(log, localConfig.isStarterDeployment(), localConfig.isPakDeployerDeployment(), ldif1, ldif2, this.userBase,
					this.userDC, this.userNumberingFormatter, true);

			// The entry list follows the two flags: users and groups, users only, or groups only.
			List<LDIFEntry> entities = (users && groups) ? ldapInfo.getAllUsersAndGroups()
					: (users) ? ldapInfo.getAllUsers() : ldapInfo.getAllGroups();

			loopIterator = new LoopIterator(alreadyHandledItems, entities, this.indexFormatter);

			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
					"Starting loop based on LDIF file - Iterate over '" + loopIterator.getSize() + "' entities");
		} else {
			// Counter mode needs both bounds; there is no default range.
			if (localStartCount == null) {
				throw new IllegalArgumentException(
						"Property '" + LDIFFILES + "' not specified or empty but no property '" + STARTCOUNT + "' specified");
			}

			if (localEndCount == null) {
				throw new IllegalArgumentException(
						"Property '" + LDIFFILES + "' not specified or empty but no property '" + ENDCOUNT + "' specified");
			}

			// Named items are resolved here and come before the counter range. An empty list
			// becomes null, which LoopIterator treats as having no named items.
			List<String> localAdditionalItems = resolveAdditionalitems(log, localConfig, globalContext, this.additionalItems);
			
			loopIterator = new LoopIterator(alreadyHandledItems, localAdditionalItems, localStartCount, localEndCount, this.indexFormatter,
					localPrefix, localPostfix);

			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
					"Starting loop based on counter - Number of loops '" + loopIterator.getSize() + "'");
		}

		// iterate() appends to newAlreadyHandledItems. The ConfigMap is written after it returns,
		// whatever the result, so items finished before a failure are still remembered.
		AutomationActionResult result = iterate(log, indent, CLASSNAME, localConfig, globalContext, this.failIfActionFails,
				newAlreadyHandledItems, localMaxThreadsCount, loopIterator, this.actions);

		if (localConfigMapName != null) {

			JSONArray handledItemsArr = new JSONArray();
			for (String handledItem : newAlreadyHandledItems) {
				handledItemsArr.put(handledItem);
			}

			// The whole list, old and new entries, is stored as an indented JSON array under
			// 'handledvalues'. Deleting the ConfigMap makes the next run start from the beginning.
			ConfigMap cm = envInfo.getCP4BACluster().createConfigMap(log, localConfigMapName, CONFIGMAPKEY,
					handledItemsArr.toString(1), true);

			SysOut.printlnDetailed(indentStr + "INFO - " + ((cm.created() ? "Created" : "Updated")) + " ConfigMap '" + configMapName.toLowerCase(Locale.US) + "' in namespace '" + cm.getNamespace() + "' to track status of this iterator action - Delete it to in the future avoid skipping already performed iterations");

		}

		return result;
	}

	/**
	 * Dispatches on the thread count: 1 or less runs the items in order on the calling thread,
	 * anything greater uses a fixed pool of that size.
	 */
	protected AutomationActionResult iterate(ILog log, int indent, String CLASSNAME, ILocalConfig localConfig, Map<String, Object> globalContext,
			boolean failIfActionFails, List<String> handledItems, int maxThreads, LoopIterator loopIterator, List<IAction> actions) {
		if (maxThreads <= 1) {
			return iterateSingleThreaded(log, indent, CLASSNAME, localConfig, globalContext, failIfActionFails,
					handledItems, loopIterator, actions);
		} else {
			return iterateMultiThreaded(log, indent, CLASSNAME, localConfig, globalContext, failIfActionFails,
					handledItems, maxThreads, loopIterator, actions);
		}
	}

	/**
	 * Submits every item at once to a fixed pool of maxThreads threads, each as an IterationTask,
	 * then waits in failFast() until all finish or one throws. The pool is stopped with
	 * shutdownNow(), which interrupts running tasks and drops queued ones. The aggregation then
	 * reads each task's result on this thread and counts tasks without a result as not reached.
	 */
	protected AutomationActionResult iterateMultiThreaded(ILog log, int indent, String CLASSNAME,
			ILocalConfig localConfig, Map<String, Object> globalContext, boolean failIfActionFails,
			List<String> handledItems, int maxThreads, LoopIterator loopIterator, List<IAction> actions) {

		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);

		String indentStr = getIndent(indent);

		// In validation-only mode nothing runs and an empty result is returned; run() has already
		// built the iterator by this point.
		if (localConfig.isOnlyValidation()) {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "iterateSingleThreaded",
						"Skipping execution of iterations as only configuration is validated");
			}
			SysOut.println("\n" + indentStr + "Skipping execution of iterations as only configuration is validated");
			return new AutomationActionResult();
		}

		long globalStart = System.currentTimeMillis();

		// On this path the delay happens once before all iterations, whereas the single-threaded
		// path waits before each one. An interrupt ends the sleep early and is otherwise ignored.
		if (this.delayBeforeInSec > 0) {
			SysOut.printlnDetailed(indentStr + "Starting to delay execution for '" + this.delayBeforeInSec + "' seconds");
			try {
				Thread.sleep(this.delayBeforeInSec * 1000);
			} catch (InterruptedException e) {
			}
			SysOut.printlnDetailed(indentStr + "Completed delaying execution for '" + this.delayBeforeInSec + "' seconds");
		}

		AutomationActionStatus overall = AutomationActionStatus.SKIP;
		boolean hasFailed = false;
		int numActions = 0;

		int numSuccessfulActions = 0;
		int numSkippedActions = 0;
		int numFailedActions = 0;
		int numNotReachedActions = 0;

		int numSubActions = 0;
		int numSkippedSubActions = 0;
		int numSuccessfulSubActions = 0;
		int numNotReachedSubActions = 0;

		String str = null;

		int numLoopsExecuted = 0;
		// Item count before skipping; it is compared with numLoopsExecuted after the aggregation.
		int size = loopIterator.getSize();

		ExecutorService executorService = Executors.newFixedThreadPool(maxThreads);

		List<CompletableFuture<Void>> allFutures = new ArrayList<>();
		// Kept next to the futures so each task's result can be read after the pool has stopped.
		List<IterationTask> allTasks = new ArrayList<>();
		
		try {

			// The iterator is drained completely before any waiting, so the skip decisions and
			// numLoopsExecuted are final here; queued tasks start as threads become free.
			while (loopIterator.hasNext()) {

				numLoopsExecuted++;
				Item iterationItem = loopIterator.next();

				IterationTask task = new IterationTask(this, iterationItem, log, indent, localConfig, globalContext,
						failIfActionFails, actions);
				allTasks.add(task);

				// execute() signals FAILURE by throwing; wrapping the exception makes the future
				// complete exceptionally, which failFast() detects.
				CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(() -> {
					try {
						executeIteration(task);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}, executorService);
				allFutures.add(completableFuture);
			}
			// With no items there is nothing to wait for, and the aggregation below sees an empty
			// task list.
			if (!allTasks.isEmpty()) {

				CompletableFuture<Void> combinedFuture = CompletableFuture
						.allOf(allFutures.toArray(new CompletableFuture[0]));

				// Either returns when all futures are done or throws at the first failed future;
				// the catch below absorbs the exception.
				failFast(allFutures, combinedFuture);
			}

		} catch (Exception e) {
			// a failed iteration stops the remaining ones; results are evaluated below
		} finally {
			executorService.shutdownNow();
		}

		// Tasks are visited in submission order, so handled items are appended in the order the
		// iterator produced them, not in completion order.
		for (int i = 0; i < allTasks.size(); i++) {
			IterationTask task = allTasks.get(i);

			// A null result means the task stopped or was dropped before execute() assigned it, as
			// happens after shutdownNow(); each such task counts as one not-reached action.
			if (task.result == null) {
				numNotReachedActions += 1;
			} else {
				// Same classification as the single-threaded loop, applied to stored results. Once
				// FAILURE is set it is never replaced, because the other branches only change
				// SKIP, SUCCESS or null.
				if (task.result.overallConfigActionStatus == AutomationActionStatus.SUCCESS) {
					if (overall == null || overall == AutomationActionStatus.SKIP) {
						overall = AutomationActionStatus.SUCCESS;
					}
					numSuccessfulActions += 1;
				} else {
					if (task.result.overallConfigActionStatus == AutomationActionStatus.FAILURE) {
						overall = AutomationActionStatus.FAILURE;
						hasFailed = true;
						numFailedActions += 1;
					} else {
						if (task.result.overallConfigActionStatus == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
							if (overall == null || overall == AutomationActionStatus.SKIP
									|| overall == AutomationActionStatus.SUCCESS) {
								overall = AutomationActionStatus.FAILUREANDSKIPREMAINING;
							}
							hasFailed = false;
							if (task.result.numFailedActions == 0) {
								numFailedActions += 1;
							} else {
								numFailedActions += task.result.numFailedActions;
							}
						} else {
							if (task.result.overallConfigActionStatus == AutomationActionStatus.SKIP && overall == null) {
								overall = AutomationActionStatus.SKIP;
							}
						}
					}
				}

				numActions += task.result.numActions;
				numSkippedActions += task.result.numSkippedActions;
				numSuccessfulActions += task.result.numSuccessfulActions;
				numNotReachedActions += task.result.numNotReachedActions;

				numSubActions += task.result.numSubActions;
				numSkippedSubActions += task.result.numSkippedSubActions;
				numSuccessfulSubActions += task.result.numSuccessfulSubActions;
				numNotReachedSubActions += task.result.numNotReachedSubActions;

				// Each task is judged on its own status, so a successful iteration is recorded as
				// handled even when another iteration failed.
				if (task.result.overallConfigActionStatus != AutomationActionStatus.FAILURE) {
					task.iterationItem.addToHandledList(handledItems);
				}
			}
		}			
		
		// Items that hasNext() stepped over because they were handled earlier count as skipped
		// actions. Example: 5 items with 3 already handled run 2 loops, adding 3 to both
		// numActions and numSkippedActions.
		if (numLoopsExecuted < size) {
			numActions = numActions + (size - numLoopsExecuted);
			numSkippedActions += (size - numLoopsExecuted);
		}

		// Example: two iterations that end in FAILUREANDSKIPREMAINING with one failed action each
		// give '2 iterations failed but processing continued ...'; any other status uses its own
		// label.
		String label = null;
		if (overall == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
			label = numFailedActions + " ";
			if (numFailedActions == 1) {
				label += "iteration";
			} else {
				label += "iterations";
			}
			label += " failed but processing continued as requested and completed successfully";
		} else {
			label = overall.label;
		}

		// The closing delay is left out when the overall status is FAILURE.
		if (overall == AutomationActionStatus.SUCCESS || overall == AutomationActionStatus.SKIP
				|| overall == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
			if (this.delayAfterInSec > 0) {
				SysOut.printlnDetailed(indentStr + "Starting to delay completion for '" + this.delayAfterInSec + "' seconds");
				try {
					Thread.sleep(this.delayAfterInSec * 1000);
				} catch (InterruptedException e) {
				}
				SysOut.printlnDetailed(indentStr + "Completed delaying completion for '" + this.delayAfterInSec + "' seconds");
			}
		}

		if (isFineLoggable) {
			str = "---------------------------------------------------------------------------------------------------------" + "\n"
					+ "Iterator Summary - Result: " + label + "\n" + "Actions: Successful '" + numSuccessfulActions
					+ "/" + numActions + "', Failed '" + numFailedActions + "/" + numActions + "', Skipped '"
					+ numSkippedActions + "/" + numActions + "'"
					+ ((failIfActionFails && numNotReachedActions > 0)
							? ", Not attempted due to failure '" + numNotReachedActions + "/" + numActions + "'"
							: "")
					+ "\n" + "Sub actions: Successful '" + numSuccessfulSubActions + "/" + numSubActions
					+ "', Skipped '" + numSkippedSubActions + "/" + numSubActions + "'"
					+ ((failIfActionFails && numNotReachedSubActions > 0)
							? ", Not attempted due to failure '" + numNotReachedSubActions + "/" + numSubActions + "'"
							: "")
					+ "\n" + "---------------------------------------------------------------------------------------------------------";
			log.log(LogLevel.FINE, CLASSNAME, "iterateSingleThreaded", System.currentTimeMillis() - globalStart, str);
		}
		// The iterator summary is printed at every log level; the FINE log above only adds timing.
		SysOut.println("\n" + indentStr
				+ "---------------------------------------------------------------------------------------------------------"
				+ "\n" 
				+ indentStr
				+ "Iterator Summary - Result: " + label + "\n" 
				+ indentStr
				+ "Actions: Successful '" + numSuccessfulActions + "/" + numActions + "', Failed '"
				+ numFailedActions + "/" + numActions + "', Skipped '" + numSkippedActions + "/" + numActions + "'"
				+ ((failIfActionFails && numNotReachedActions > 0)
						? ", Not attempted due to failure '" + numNotReachedActions + "/" + numActions + "'"
						: "")
				+ "\n" + indentStr 
				+ "Sub actions: Successful '" + numSuccessfulSubActions
				+ "/" + numSubActions + "', Skipped '" + numSkippedSubActions + "/" + numSubActions + "'"
				+ ((failIfActionFails && numNotReachedSubActions > 0)
						? ", Not attempted due to failure '" + numNotReachedSubActions + "/" + numSubActions + "'"
						: "")
				+ "\n" + indentStr
				+ "---------------------------------------------------------------------------------------------------------");
		return new AutomationActionResult(hasFailed, numActions, numSuccessfulActions, numSkippedActions,
				numFailedActions, numNotReachedActions, numSubActions, numSkippedSubActions, numSuccessfulSubActions,
				numNotReachedSubActions, overall);
	}

	/**
	 * Runs the items one after another on the calling thread, sharing the caller's global context:
	 * each item's keys are set before its children run and removed afterwards. The delay applies
	 * before each iteration, and with failIfActionFails a FAILURE stops the loop and counts the
	 * remaining items as not reached.
	 */
	protected AutomationActionResult iterateSingleThreaded(ILog log, int indent, String CLASSNAME, ILocalConfig localConfig,
			Map<String, Object> globalContext, boolean failIfActionFails, List<String> handledItems,
			LoopIterator loopIterator, List<IAction> actions) {

		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);

		String indentStr = getIndent(indent);

		// Validation-only mode returns an empty result without running any child action.
		if (localConfig.isOnlyValidation()) {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "iterateSingleThreaded",
						"Skipping execution of iterations as only configuration is validated");
			}
			SysOut.println("\n" + indentStr + "Skipping execution of iterations as only configuration is validated");
			return new AutomationActionResult();
		}

		long globalStart = System.currentTimeMillis();

		AutomationActionStatus overall = AutomationActionStatus.SKIP;
		boolean hasFailed = false;
		int numActions = 0;

		int numSuccessfulActions = 0;
		int numSkippedActions = 0;
		int numFailedActions = 0;
		int numNotReachedActions = 0;

		int numSubActions = 0;
		int numSkippedSubActions = 0;
		int numSuccessfulSubActions = 0;
		int numNotReachedSubActions = 0;

		String str = null;

		int numLoopsExecuted = 0;
		// Item count before skipping, used both for the not-reached count after a break and for
		// the skipped count at the end.
		int size = loopIterator.getSize();

		while (loopIterator.hasNext()) {

			numLoopsExecuted++;
			// This counter comes from the item, not from the loop position.
			Item iterationItem = loopIterator.next();
			int iterationCounter = iterationItem.getIterationCounter();

			// Sleeps before every iteration, the first one included; an interrupt only shortens
			// the sleep.
			if (this.delayBeforeInSec > 0) {
				SysOut.printlnDetailed(indentStr + "Starting to delay execution for '" + this.delayBeforeInSec + "' seconds");
				try {
					Thread.sleep(this.delayBeforeInSec * 1000);
				} catch (InterruptedException e) {
				}
				SysOut.printlnDetailed(indentStr + "Completed delaying execution for '" + this.delayBeforeInSec + "' seconds");
			}

			long start = System.currentTimeMillis();

			String baseIterationText = String.valueOf(iterationCounter);

			str = "---------------------------- Running Iteration   '" + baseIterationText + "' ----------------------------";
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "iterateSingleThreaded", str);
			}
			SysOut.println(indentStr + str);

			iterationItem.prepareContext(globalContext);

			// Children run one indent level deeper on the same globalContext object, so values
			// they add stay visible to later iterations unless they are removed.
			AutomationActionResult iterationResult = executeActions(log, indent + 1, CLASSNAME, true, localConfig, globalContext, failIfActionFails, actions);

			// Must follow every executeActions call; without it, keys such as iterationString or
			// mail from one item would stay in the context for a later item that does not set
			// them.
			iterationItem.cleanupContext(globalContext);
			
			// FAILURE is sticky: a later SUCCESS or FAILUREANDSKIPREMAINING result changes overall
			// only while it is still SKIP, SUCCESS or null.
			if (iterationResult.overallConfigActionStatus == AutomationActionStatus.SUCCESS) {
				if (overall == null || overall == AutomationActionStatus.SKIP) {
					overall = AutomationActionStatus.SUCCESS;
				}
				numSuccessfulActions += 1;
			} else {
				if (iterationResult.overallConfigActionStatus == AutomationActionStatus.FAILURE) {
					overall = AutomationActionStatus.FAILURE;
					hasFailed = true;
					numFailedActions += 1;
				} else {
					if (iterationResult.overallConfigActionStatus == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
						if (overall == null || overall == AutomationActionStatus.SKIP
								|| overall == AutomationActionStatus.SUCCESS) {
							overall = AutomationActionStatus.FAILUREANDSKIPREMAINING;
						}
						hasFailed = false;
						// A FAILUREANDSKIPREMAINING result that reports no failed actions still
						// adds one failure for this iteration.
						if (iterationResult.numFailedActions == 0) {
							numFailedActions += 1;
						} else {
							numFailedActions += iterationResult.numFailedActions;
						}
					} else {
						if (iterationResult.overallConfigActionStatus == AutomationActionStatus.SKIP && overall == null) {
							overall = AutomationActionStatus.SKIP;
						}
					}
				}
			}

			// The child counts are added on top of the per-iteration tally, so
			// numSuccessfulActions mixes successful iterations with successful child actions.
			numActions += iterationResult.numActions;
			numSkippedActions += iterationResult.numSkippedActions;
			numSuccessfulActions += iterationResult.numSuccessfulActions;
			numNotReachedActions += iterationResult.numNotReachedActions;

			numSubActions += iterationResult.numSubActions;
			numSkippedSubActions += iterationResult.numSkippedSubActions;
			numSuccessfulSubActions += iterationResult.numSuccessfulSubActions;
			numNotReachedSubActions += iterationResult.numNotReachedSubActions;

			if (isFineLoggable) {
				str = "--------------------------------------------------------------------------------------------------------------------" + "\n"
						+ "Summary: Result '" + iterationResult.overallConfigActionStatus.label + "' - "

						+ "Sub actions: Successful '" + iterationResult.numSuccessfulSubActions + "/" + iterationResult.numSubActions
						+ "', Skipped '" + iterationResult.numSkippedSubActions + "/" + iterationResult.numSubActions
						+ ((failIfActionFails && iterationResult.numNotReachedActions > 0)
								? ", Not attempted due to failure '" + iterationResult.numNotReachedActions + "/"
										+ iterationResult.numSubActions + "'"
								: "")
						+ "\n" + "---------------------------- " + ((!hasFailed) ? "Completed " : "Failed ")
						+ " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true)
						+ "' ----------------------------" + "\n";

				log.log(LogLevel.FINE, CLASSNAME, "iterateSingleThreaded", System.currentTimeMillis() - start, str);
			}
			SysOut.printlnNotDetailed(indentStr + "Summary: Result '" + iterationResult.overallConfigActionStatus.label + "' - "

					+ "Sub actions: Successful '" + iterationResult.numSuccessfulSubActions + "/" + iterationResult.numSubActions + "', Skipped '"
					+ iterationResult.numSkippedSubActions + "/" + iterationResult.numSubActions + "'"
					+ ((failIfActionFails && iterationResult.numNotReachedActions > 0)
							? ", Not attempted due to failure '" + iterationResult.numNotReachedActions + "/"
									+ iterationResult.numSubActions + "'"
							: "")
					+ "\n" + indentStr + "---------------------------- " + ((!hasFailed) ? "Completed " : "Failed ")
					+ " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true)
					+ "' ----------------------------" + "\n");

			SysOut.printlnDetailed(indentStr + "---------------------------------------------------------------------------------------------------------" + "\n"
					+ indentStr + "Summary: Result '" + iterationResult.overallConfigActionStatus.label + "' - "
					+ "Sub actions: Successful '" + iterationResult.numSuccessfulSubActions + "/" + iterationResult.numSubActions + "', Skipped '"
					+ iterationResult.numSkippedSubActions + "/" + iterationResult.numSubActions + "'"
					+ ((failIfActionFails && iterationResult.numNotReachedActions > 0)
							? ", Not attempted due to failure '" + iterationResult.numNotReachedActions + "/"
									+ iterationResult.numSubActions + "'"
							: "")
					+ "\n" + indentStr + "---------------------------- " + ((!hasFailed) ? "Completed " : "Failed ")
					+ " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - start, true)
					+ "' ----------------------------" + "\n");

			// Uses the cumulative status: after the first FAILURE no later iteration is recorded
			// as handled, even a successful one, so such items run again on the next run.
			if (overall != AutomationActionStatus.FAILURE) {
				iterationItem.addToHandledList(handledItems);
			}

			// Stops only when an iteration produced FAILURE and failIfActionFails is set;
			// FAILUREANDSKIPREMAINING leaves hasFailed false, and the loop goes on.
			if (hasFailed && failIfActionFails) {
				// Example: size 10 and a failure in the third executed loop add 7 not-reached actions.
				numNotReachedActions += (size - numLoopsExecuted);
				break;
			}
		}

		// Same difference as in the multi-threaded path. After a break the remaining items are
		// already counted as not reached.
		if (numLoopsExecuted < size && !(hasFailed && failIfActionFails)) {
			numActions = numActions + (size - numLoopsExecuted);
			numSkippedActions += (size - numLoopsExecuted);
		}

		String label = null;
		// Same label rule as the multi-threaded path.
		if (overall == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
			label = numFailedActions + " ";
			if (numFailedActions == 1) {
				label += "iteration";
			} else {
				label += "iterations";
			}
			label += " failed but processing continued as requested and completed successfully";
		} else {
			label = overall.label;
		}

		if (overall == AutomationActionStatus.SUCCESS || overall == AutomationActionStatus.SKIP
				|| overall == AutomationActionStatus.FAILUREANDSKIPREMAINING) {
			if (this.delayAfterInSec > 0) {
				SysOut.printlnDetailed(indentStr + "Starting to delay completion for '" + this.delayAfterInSec + "' seconds");
				try {
					Thread.sleep(this.delayAfterInSec * 1000);
				} catch (InterruptedException e) {
				}
				SysOut.printlnDetailed(indentStr + "Completed delaying completion for '" + this.delayAfterInSec + "' seconds");
			}
		}

		if (isFineLoggable) {
			str = "---------------------------------------------------------------------------------------------------------" + "\n"
					+ "Iterator Summary - Result: " + label + "\n" + "Actions: Successful '" + numSuccessfulActions
					+ "/" + numActions + "', Failed '" + numFailedActions + "/" + numActions + "', Skipped '"
					+ numSkippedActions + "/" + numActions + "'"
					+ ((failIfActionFails && numNotReachedActions > 0)
							? ", Not attempted due to failure '" + numNotReachedActions + "/" + numActions + "'"
							: "")
					+ "\n" + "Sub actions: Successful '" + numSuccessfulSubActions + "/" + numSubActions
					+ "', Skipped '" + numSkippedSubActions + "/" + numSubActions + "'"
					+ ((failIfActionFails && numNotReachedSubActions > 0)
							? ", Not attempted due to failure '" + numNotReachedSubActions + "/" + numSubActions + "'"
							: "")
					+ "\n" + "---------------------------------------------------------------------------------------------------------";
			log.log(LogLevel.FINE, CLASSNAME, "iterateSingleThreaded", System.currentTimeMillis() - globalStart, str);
		}
		SysOut.println("\n" + indentStr
				+ "---------------------------------------------------------------------------------------------------------"
				+ "\n" 
				+ indentStr
				+ "Iterator Summary - Result: " + label + "\n" 
				+ indentStr
				+ "Actions: Successful '" + numSuccessfulActions + "/" + numActions + "', Failed '"
				+ numFailedActions + "/" + numActions + "', Skipped '" + numSkippedActions + "/" + numActions + "'"
				+ ((failIfActionFails && numNotReachedActions > 0)
						? ", Not attempted due to failure '" + numNotReachedActions + "/" + numActions + "'"
						: "")
				+ "\n" + indentStr 
				+ "Sub actions: Successful '" + numSuccessfulSubActions
				+ "/" + numSubActions + "', Skipped '" + numSkippedSubActions + "/" + numSubActions + "'"
				+ ((failIfActionFails && numNotReachedSubActions > 0)
						? ", Not attempted due to failure '" + numNotReachedSubActions + "/" + numSubActions + "'"
						: "")
				+ "\n" + indentStr
				+ "---------------------------------------------------------------------------------------------------------");
		return new AutomationActionResult(hasFailed, numActions, numSuccessfulActions, numSkippedActions,
				numFailedActions, numNotReachedActions, numSubActions, numSkippedSubActions, numSuccessfulSubActions,
				numNotReachedSubActions, overall);

	}

	/**
	 * Never returns null: an absent key gives an empty list, which toJSONObject() leaves out
	 * again.
	 */
	private static List<String> readAdditionalitems(JSONObject config) {
		List<String> result = new ArrayList<>();

		if (config.has(ADDITIONALITEMS)) {
			JSONArray items = config.getJSONArray(ADDITIONALITEMS);
			for (int i=0; i < items.length(); i++) {
				result.add(items.getString(i));
			}
			return result;
		} else {
			return result;
		}
	}
	
	/**
	 * Resolves each name against the current context; returns null rather than an empty list when
	 * there is nothing to resolve.
	 */
	private static List<String> resolveAdditionalitems(ILog log, ILocalConfig localConfig,
			Map<String, Object> globalContext, List<String> additionalItems) {
		
		if (additionalItems != null && !additionalItems.isEmpty()) {
			List<String> result = new ArrayList<>();
			for (String item : additionalItems) {
				result.add(resolve(log, localConfig, globalContext, null, false, item));
			}
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Shows skipping in numbering mode. With handled {cp4badmin, usr002, usr004}, the named item
	 * cp4badmin, range 1 to 4, formatter '%03d' and prefix 'usr', the first loop steps over
	 * cp4badmin, usr002 and usr004, yields usr001 and usr003, and appends both to the copy. The
	 * second iterator gets that longer list, so it yields nothing.
	 */
	public static void main(String[] args) {

		List<String> alreadyHandledItems = Arrays.asList(new String[] { "cp4badmin", "usr002", "usr004" });

		List<String> additionalItems = Arrays.asList(new String[] { "cp4badmin" });

		int localStartCount = 1;
		int localEndCount = 4;

		String indexFormatter = "%03d";

		String localPrefix = "usr";
		String localPostfix = null;

		// A growable copy is needed because addToHandledList() appends, and a list from
		// Arrays.asList cannot grow.
		List<String> newAlreadyHandledItems = new ArrayList<>(alreadyHandledItems);
		LoopIterator loopIterator = new LoopIterator(alreadyHandledItems, additionalItems, localStartCount, localEndCount,
				indexFormatter, localPrefix, localPostfix);

		while (loopIterator.hasNext()) {
			Item item = loopIterator.next();
			item.addToHandledList(newAlreadyHandledItems);
			System.out.println(item.toString());
		}

		System.out.println("DONE 1\n------------------------\n");

		// The same list feeds this iterator's skip checks and receives the new entries, so appends
		// made during the loop affect later hasNext() calls.
		LoopIterator loopIterator2 = new LoopIterator(newAlreadyHandledItems, additionalItems, localStartCount,
				localEndCount, indexFormatter, localPrefix, localPostfix);

		while (loopIterator2.hasNext()) {
			Item item = loopIterator2.next();
			item.addToHandledList(newAlreadyHandledItems);
			System.out.println(item.toString());
		}
		System.out.println("DONE 2");
	}	
}
