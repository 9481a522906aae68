/*
 * Collects requested security changes per class path as a tree of segments. addClassChanges splits
 * a slash-separated path and walks or creates one NavSegment per level under secChangesByName,
 * attaching the replace flags and modification maps only to the last segment. Segments created on
 * the way are given null flags and empty maps, and a later call for an existing path overwrites
 * its actions. All maps are TreeMaps, so children are ordered by name.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DISSSecurityChanges {
	/**
	 * One level of a class path; parent links let getPath rebuild the full path, and subClass
	 * holds the next level keyed by segment name.
	 */
	public static class NavSegment {
		public NavSegment parent;                            
		public boolean handled;
		public String name;                            
		/**
		 * A null flag here means no action was given for this level, as with segments created only
		 * on the way to a deeper path.
		 */
		public Boolean replaceInstanceSecurity;        
		public Map<String, DISSModification> disMod = new TreeMap<> ();
		public Boolean replaceSecurity;              
		public Map<String, DISSModification> sMod = new TreeMap<> ();
		public Map<String, NavSegment> subClass = new TreeMap<> ();
		public NavSegment (NavSegment _parent, String _name, Boolean _replaceInstanceSecurity, Map<String, DISSModification> _disModifications, Boolean _replaceSecurity, Map<String, DISSModification> _sModifications) {
			parent = _parent;                            
			name = _name;                                
			replaceInstanceSecurity = _replaceInstanceSecurity;  
			// A null map keeps the empty TreeMap default, so neither the constructor nor
			// setActions ever sets disMod or sMod to null.
			if ( _disModifications != null)disMod = _disModifications; 
			replaceSecurity = _replaceSecurity;                  
			if ( _sModifications != null)sMod = _sModifications;
		}
		/**
		 * Both flags are overwritten even with null, but each map is replaced only when the new
		 * one is non-null, so passing a null map keeps the earlier modifications.
		 */
		private void setActions(Boolean _replaceInstanceSecurity, Map<String, DISSModification> _disModifications, Boolean _replaceSecurity, Map<String, DISSModification> _sModifications) {
			replaceInstanceSecurity = _replaceInstanceSecurity;  
			if ( _disModifications != null)disMod = _disModifications; 
			replaceSecurity = _replaceSecurity;                  
			if ( _sModifications != null)sMod = _sModifications;
		}
		/**
		 * Recurses to the root; for segments A, B and C nested in turn the result is "A/B/C".
		 */
		public String getPath() {
			if ( parent == null) return name;
			return parent.getPath()+"/"+name;
		}
		/**
		 * Example: on an empty root, "Document/Invoice" creates "Document" with no actions in root
		 * and "Invoice" with the given actions in Document.subClass; a later "Document" finds the
		 * existing segment as last part and calls setActions on it.
		 */
		public static void  parse(Map<String, NavSegment> root, String fullpath, Boolean _replaceInstanceSecurity, Map<String, DISSModification> _disModifications, Boolean _replaceSecurity, Map<String, DISSModification> _sModifications) {
			// A leading slash yields an empty first part and thus a segment named ""; an empty
			// path gives one part, the empty string.
			String[] parts = fullpath.split("/");
			NavSegment parent = null;
			Map<String,NavSegment> levelSegments = root;
			for(int i = 0; i < parts.length; i++ ) {
				NavSegment navSegment = levelSegments.get(parts[i]);
				if ( navSegment == null) {
					navSegment = i == parts.length - 1 ? 
							new NavSegment (parent, parts[i], _replaceInstanceSecurity, _disModifications ,_replaceSecurity, _sModifications) :
							new NavSegment (parent, parts[i], null, null ,null, null)  ;
					levelSegments.put(parts[i], navSegment);
				}else if (i == parts.length - 1) {
					navSegment.setActions(_replaceInstanceSecurity, _disModifications ,_replaceSecurity, _sModifications);
				}
				// Steps down one level so the next part is looked up among this segment's
				// children.
				parent = navSegment;
				levelSegments =navSegment.subClass;
			}
			
			
			
		}
		/**
		 * Prints this segment at the given indent, then each child one level deeper, in name
		 * order.
		 */
		public String toString(int indent) {
			StringBuilder sb = new StringBuilder();
			sb.append(Util.indent(indent)).append("Segment '").append(name).append("'\n");
			for (Iterator <NavSegment> iter = subClass.values().iterator(); iter.hasNext(); ) {
				NavSegment classLevel = iter.next();	
				sb.append(classLevel.toString(indent+1));
			}
			return sb.toString();
		}
		
	}                           
	/**
	 * Top-level segments keyed by the first part of each path.
	 */
	protected Map<String, NavSegment> secChangesByName = new TreeMap<>();
	public void addClassChanges(String fullpath, Boolean _replaceInstanceSecurity, Map<String,  DISSModification> _disModifications, Boolean _replaceSecurity, Map<String, DISSModification> _sModifications) {
		NavSegment.parse( secChangesByName, fullpath, _replaceInstanceSecurity, _disModifications, _replaceSecurity, _sModifications);
	}

	/**
	 * True until the first addClassChanges call adds a top-level segment.
	 */
	public boolean isEmpty() {
		return secChangesByName.isEmpty();
	}

}
