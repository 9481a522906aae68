/*
 * Collects security changes for individual documents and folders, each held as an Instance with
 * its target object, path name, replace flag and grantee modifications, in the order added.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SecurityChanges {

	// security changes to apply to a single document or folder.

	public static class Instance {
		public Object object; // should be folder or document
		/**
		 * Set by the public constructors after delegating, since the private constructor receives
		 * only an Object.
		 */
		public boolean isFolder;
		public String name;
		public Boolean replaceSecurity;
		/**
		 * Starts as an empty TreeMap, so keys iterate sorted; a non-null map given to the
		 * constructor replaces it and is stored as the same reference.
		 */
		public Map<String, DISSModification> sMod = new TreeMap<String, DISSModification>();

		public Instance(Folder folder, String name, Boolean replaceSecurity, Map<String, DISSModification> sMod) {
			// The cast selects the private constructor; without it the call would match this same
			// constructor.
			this((Object) folder, name, replaceSecurity, sMod);
			this.isFolder = true;
		}

		public Instance(Document document, String name, Boolean replaceSecurity, Map<String, DISSModification> sMod) {
			this((Object) document, name, replaceSecurity, sMod);
			this.isFolder = false;
		}

		private Instance(Object object, String name, Boolean replaceSecurity, Map<String, DISSModification> sMod) {
			this.object = object;
			this.name = name;
			this.replaceSecurity = replaceSecurity;
			if (sMod != null) {
				this.sMod = sMod;
			}
		}
	}

	/**
	 * Kept in insertion order; adding the same document or folder twice yields two entries.
	 */
	protected List<Instance> secChanges = new ArrayList<Instance>();

	/**
	 * The full path is stored as the Instance name.
	 */
	public void addDocumentChanges(Document document, String fullpath, Boolean replaceSecurity, Map<String, DISSModification> sMod) {
		secChanges.add(new Instance(document, fullpath, replaceSecurity, sMod));
	}

	public void addFolderChanges(Folder folder, String fullpath, Boolean replaceSecurity, Map<String, DISSModification> sMod) {
		secChanges.add(new Instance(folder, fullpath, replaceSecurity, sMod));
	}

}
