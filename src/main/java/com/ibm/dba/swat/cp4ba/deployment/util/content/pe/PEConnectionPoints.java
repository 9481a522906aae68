package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

import com.filenet.api.admin.PEConnectionPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The process engine connection points of a domain.
 */
public class PEConnectionPoints {

	private final List<PEConnectionPoint> connectionPoints = new ArrayList<PEConnectionPoint>();

	public void addPEConnectionPoint(PEConnectionPoint connectionPoint) {
		connectionPoints.add(connectionPoint);
	}

	public PEConnectionPoint getConnectionPoint(String name) {
		for (PEConnectionPoint connectionPoint : connectionPoints) {
			if (connectionPoint.get_Name().equals(name)) {
				return connectionPoint;
			}
		}
		return null;
	}

	/**
	 * The connection points whose isolated region lives in the object store with this symbolic
	 * name, or null when there are none.
	 */
	public List<PEConnectionPoint> getConnectionPointsForObjectStore(String objectStoreName) {
		List<PEConnectionPoint> result = new ArrayList<PEConnectionPoint>();
		for (PEConnectionPoint connectionPoint : connectionPoints) {
			if (connectionPoint.get_IsolatedRegion().get_ObjectStore().get_SymbolicName().equalsIgnoreCase(objectStoreName)) {
				result.add(connectionPoint);
			}
		}
		return result.isEmpty() ? null : result;
	}
}
