/*
 * Builds a snapshot of a PersistentVolumeClaim from its JSON. It reads the requested access modes,
 * storage class and volume mode from spec, and the phase and granted access modes from status. A
 * missing section gives null strings and empty lists. isBound reports whether the status phase is
 * "Bound".
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistentVolumeClaim extends AbstractSingleType
{
	public List<String> accessModes;
	public String storageClassName;
	public String volumeMode;
	
	public String statusPhase;
	public List<String> statusAccessModes;
	
	public static PersistentVolumeClaim parse(ACTION action, JSONObject json, final String namespaceFilter)
	{
		String name = null;
		String namespace = null;
		
		JSONObject metadata = (json.has("metadata") ? json.getJSONObject("metadata") : null);
		if (metadata==null)
			return null;
		
		namespace = (metadata.has("namespace") ? metadata.getString("namespace") : null);
		
		// Unlike NetworkPolicy, this filter applies to every action, DELETE included.
		if ((namespaceFilter!=null) && (!namespaceFilter.equals(namespace)))
			return null;

		name = (metadata.has("name") ? metadata.getString("name") : null);
		
		// spec
		JSONObject specObj = (json.has("spec") ? json.getJSONObject("spec") : null);
		
		// The list is never null; it stays empty when spec or accessModes is missing.
		List<String> accessModes = new ArrayList<String>();
		{
			JSONArray accessModesArr = (specObj!=null && specObj.has("accessModes") ? specObj.getJSONArray("accessModes") : null);
			
			int len = (accessModesArr!=null) ? accessModesArr.length() : 0;
			for (int i=0; i<len; i++)
				accessModes.add(accessModesArr.getString(i));
		}
		String storageClassName = (specObj!=null && specObj.has("storageClassName") ? specObj.getString("storageClassName") : null);
		String volumeMode = (specObj!=null && specObj.has("volumeMode") ? specObj.getString("volumeMode") : null);
		
		// status
		JSONObject statusObj = (json.has("status") ? json.getJSONObject("status") : null);
		// Status access modes are kept apart from the requested ones, so a caller can compare what
		// was requested with what was granted.
		List<String> statusAccessModes = new ArrayList<String>();
		{
			JSONArray statusAccessModesArr = (statusObj!=null && statusObj.has("accessModes") ? statusObj.getJSONArray("accessModes") : null);
			
			int len = (statusAccessModesArr!=null) ? statusAccessModesArr.length() : 0;
			for (int i=0; i<len; i++)
				statusAccessModes.add(statusAccessModesArr.getString(i));
		}
		String statusPhase = (statusObj!=null && statusObj.has("phase") ? statusObj.getString("phase") : null);
		
		return new PersistentVolumeClaim(action, name, namespace, accessModes, storageClassName, volumeMode, statusPhase, statusAccessModes);
	}

	public PersistentVolumeClaim(ACTION action, String name, String namespace, List<String> accessModes, String storageClassName, String volumeMode, String statusPhase, List<String> statusAccessModes)
	{
		super(name, namespace, action);
		// Every claim built from parsed fields is marked as already existing; the error
		// constructor does not set this flag.
		this.alreadyExists = true;
		
		this.accessModes = accessModes;
		this.storageClassName = storageClassName;
		this.volumeMode = volumeMode;
		this.statusPhase = statusPhase;
		this.statusAccessModes = statusAccessModes;
	}
	public PersistentVolumeClaim(ACTION action, String name, String namespace, String errorMessage)
	{
		super(name, namespace, action, errorMessage);
	}
	
	public boolean isBound()
	{
		// The comparison is exact and case-sensitive; a null phase returns false.
		return("Bound".equals(this.statusPhase));
	}
	
	@Override
	public String toString()
	{
		// The status phase and status access modes are not included in this text.
		return("PVC: '" + this.name + "' (" + this.namespace + ")"
			+ ", accessModes " + this.accessModes
			+ ", storageClassName '" + this.storageClassName + "'"
			+ ", volumeMode '" + this.volumeMode + "'"
			);
	}
}
