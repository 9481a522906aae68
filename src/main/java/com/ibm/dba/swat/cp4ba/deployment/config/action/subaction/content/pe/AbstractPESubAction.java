/*
 * Sets up process engine access for its subclasses and reports each failure as a status instead of
 * throwing. connectToCEAndPE logs into the object store, picks a connection point and opens a PE
 * session. getQueueDefinition then looks up a queue through that session. Each step returns a
 * small info holder whose result field stays null on success and holds the failure status
 * otherwise. Resources opened before a failure are left in the ConnectionInfo, so
 * release(ConnectionInfo) closes whatever was opened, whether the steps succeeded or not.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe;

import com.filenet.api.admin.PEConnectionPoint;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEConnectionPoints;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PESession;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import filenet.vw.api.VWQueueDefinition;

import java.util.List;

/**
 * Base of the process engine sub-actions: logs into the object store, finds the connection point
 * of its isolated region, opens the PE session and looks up queues. A failing step is reported
 * through the status in the returned info instead of an exception.
 */
public abstract class AbstractPESubAction extends AbstractActionSubActionBase {

	/**
	 * A null result means success. cpeConnection and peSession are filled as far as the steps got,
	 * so after a failed session login the connection is still open here.
	 */
	public static class ConnectionInfo {
		public AutomationActionStatus result;
		public CPEConnection cpeConnection;
		public PESession peSession;
	}

	/**
	 * A null result means queueDef was found. queueDef is null whenever result is set.
	 */
	public static class QueueInfo {
		public AutomationActionStatus result;
		public VWQueueDefinition queueDef;
	}

	public AbstractPESubAction(CommonData commonData, boolean isAction) {
		super(commonData, isAction);
	}

	/**
	 * Without a connection point name the single connection point of the object store is used.
	 */
	protected ConnectionInfo connectToCEAndPE(ILog debug, boolean isFineLoggable, String className, String indentStr, RetrievalConfig rConfig,
			String cpeUrlPrefix, boolean isSkipSubactionsOnFailure, String objectStoreName, String username, String password, String connectionPoint) {
		ConnectionInfo result = new ConnectionInfo();
		// The same failure status is used for every early return below.
		AutomationActionStatus failure = isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		try {
			result.cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);
		} catch (RuntimeException e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, className, "run", "Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
			result.result = failure;
			return result;
		}
		// A login can succeed while the named object store is absent, so this is checked apart
		// from the connect call. The connection stays in the result so release can close it.
		if (!result.cpeConnection.isConnectedToObjectStore()) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, className, "run", "Failure retrieving connection - Object store '" + objectStoreName + "' does not exist");
			result.result = failure;
			return result;
		}
		PEConnectionPoints conPoints = CEManagerUtil.getPEConnectionPoints(debug, result.cpeConnection);
		PEConnectionPoint point = null;
		// A named connection point is looked up directly. Without a name, the object store must
		// have exactly one. For example, two found gives the message "2 connection points found
		// but only one expected".
		if (connectionPoint != null) {
			point = conPoints.getConnectionPoint(connectionPoint);
			if (point == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, className, "run", "Failure retrieving connection point '" + connectionPoint + "' - Connection point does not exist");
				result.result = failure;
				return result;
			}
		} else {
			List<PEConnectionPoint> conPointsForOS = conPoints.getConnectionPointsForObjectStore(objectStoreName);
			if (conPointsForOS == null || conPointsForOS.size() != 1) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, className, "run", "Failure retrieving single connection point for object store '" + objectStoreName + "' - "
						+ (conPointsForOS == null ? 0 : conPointsForOS.size()) + " connection points found but only one expected");
				result.result = failure;
				return result;
			}
			point = conPointsForOS.get(0);
		}
		try {
			// Explicit credentials are passed only when both username and password are set.
			// Otherwise the overload without credentials is used.
			result.peSession = (username != null && password != null)
					? CPEJavaBase.getPESession(debug, rConfig, cpeUrlPrefix, username, password, point)
					: CPEJavaBase.getPESession(debug, rConfig, cpeUrlPrefix, point);
		} catch (RuntimeException e) {
			// point is non-null here, since both branches above either set it or return.
			printFineFailureMsg(debug, isFineLoggable, indentStr, className, "run", "Failure - Logging into connection point '" + point.get_Name() + "' failed - " + e);
			result.result = failure;
		}
		return result;
	}

	protected QueueInfo getQueueDefinition(ILog debug, boolean isFineLoggable, String className, String indentStr, PESession peSession, String queueName) {
		QueueInfo result = new QueueInfo();
		try {
			// A missing queue and a thrown exception both end with a null queueDef, which is
			// turned into a failure below.
			result.queueDef = peSession.getSystemConfiguration(true).getQueueDefinition(queueName);
			if (result.queueDef == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, className, "run", "Failure retrieving queue '" + queueName + "' - Queue does not exist in isolated region '" + peSession.getIsolatedRegionName() + "'");
			}
		} catch (Exception e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, className, "run", "Failure retrieving queue '" + queueName + "' - " + e);
		}
		if (result.queueDef == null) {
			// Unlike connectToCEAndPE, this uses the inherited isSkipSubactionsOnFailure field
			// rather than a parameter.
			result.result = isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		return result;
	}

	protected void release(ILog debug, ConnectionInfo conInfo) {
		if (conInfo == null) {
			return;
		}
		// Closes in reverse order of opening, session first and then the object store connection.
		// Null fields are skipped, so a partly set-up ConnectionInfo is accepted.
		if (conInfo.peSession != null) {
			CPEJavaBase.closePESession(debug, conInfo.peSession);
		}
		if (conInfo.cpeConnection != null) {
			CEManagerUtil.closeCPEConnection(debug, conInfo.cpeConnection);
		}
	}

	protected void printMessages(String indentStr, List<String> msgs) {
		for (String msg : msgs) {
			// Each message is printed on its own line with the indent in front.
			SysOut.printlnDetailed(indentStr + msg);
		}
	}
}
