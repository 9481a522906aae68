/*
 * Builds a tree of path segments, keyed by name, in which a segment may carry security change
 * sets. addClassChanges splits a slash-separated path and walks or extends the tree one level per
 * part. Intermediate segments get no actions, and the last segment receives the given flags and
 * modification maps. TreeMap keys keep the children of each level sorted by name, so toString
 * lists them alphabetically.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DISSSecurityChanges
{
	public static class NavSegment
	{
		public NavSegment parent;
		public boolean handled;
		public String name;
		public Boolean replaceInstanceSecurity;
		/**
		 * Starts as an empty map and is replaced only when a non-null map is passed, so the
		 * constructor and setActions never leave it null. A map that is passed in is stored as
		 * given.
		 */
		public Map<String, DISSModification> disMod = new TreeMap<String, DISSModification>();
		public Boolean replaceSecurity;
		public Map<String, DISSModification> sMod = new TreeMap<String, DISSModification>();
		public Map<String, NavSegment> subClass = new TreeMap<String, NavSegment>();

		public NavSegment(NavSegment parent, String name, Boolean replaceInstanceSecurity, Map<String, DISSModification> disModifications,
				Boolean replaceSecurity, Map<String, DISSModification> sModifications)
		{
			this.parent = parent;
			this.name = name;

			this.replaceInstanceSecurity = replaceInstanceSecurity;
			if (disModifications != null)
			{
				this.disMod = disModifications;
			}
			this.replaceSecurity = replaceSecurity;

			if (sModifications != null)
			{
				this.sMod = sModifications;
			}

		}

		/**
		 * Both Boolean flags are always overwritten, even with null, while each map is replaced
		 * only when the new map is non-null. A repeated path can therefore clear a flag but keep
		 * an earlier map.
		 */
		private void setActions(Boolean replaceInstanceSecurity, Map<String, DISSModification> disModifications, Boolean replaceSecurity,
				Map<String, DISSModification> sModifications)
		{
			this.replaceInstanceSecurity = replaceInstanceSecurity;
			if (disModifications != null)
			{
				this.disMod = disModifications;
			}
			this.replaceSecurity = replaceSecurity;
			if (sModifications != null)
			{
				this.sMod = sModifications;
			}

		}

		/**
		 * Recurses up through the parents. For example, segment C under B under A gives "A/B/C",
		 * with no leading slash.
		 */
		public String getPath()
		{
			if (parent == null)
			{
				return name;
			}
			else
			{
				return parent.getPath() + "/" + name;
			}
		}

		/**
		 * For example, with an empty root, "A/B/C" creates A and B with no actions and C with
		 * them; a later "A/B" reuses B and calls setActions on it. Java's split drops trailing
		 * empty parts but keeps a leading one, so "/A" also creates a segment named "".
		 */
		public static void parse(Map<String, NavSegment> root, String fullpath, Boolean replaceInstanceSecurity,
				Map<String, DISSModification> disModifications, Boolean replaceSecurity, Map<String, DISSModification> sModifications)
		{
			String[] parts = fullpath.split("/");

			NavSegment parent = null;

			Map<String, NavSegment> levelSegments = root;

			for (int i = 0; i < parts.length; i++)
			{
				NavSegment navSegment = levelSegments.get(parts[i]);

				if (navSegment == null)
				{
					if (i == parts.length - 1)
					{
						navSegment = new NavSegment(parent, parts[i], replaceInstanceSecurity, disModifications, replaceSecurity, sModifications);
					}
					else
					{
						navSegment = new NavSegment(parent, parts[i], null, null, null, null);
					}
					levelSegments.put(parts[i], navSegment);
				}
				else
				{
					if (i == parts.length - 1)
					{
						navSegment.setActions(replaceInstanceSecurity, disModifications, replaceSecurity, sModifications);
					}
				}
				// Moves one level down: the segment just found or created becomes the parent, and
				// its children map becomes the map searched for the next part.
				parent = navSegment;
				levelSegments = navSegment.subClass;
			}
		}

		/**
		 * Depth-first: each child is printed one indent level deeper than its parent.
		 */
		public String toString(int indent)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(Util.indent(indent)).append("Segment '").append(name).append("'\n");
			Iterator< NavSegment> iter = subClass.values().iterator();
			while (iter.hasNext())
			{
				NavSegment classLevel = iter.next();
				sb.append(classLevel.toString(indent + 1));
			}
			return sb.toString();
		}
	}

	protected Map<String, NavSegment> secChangesByName = new TreeMap<String, NavSegment>();

	public void addClassChanges(String fullpath, Boolean replaceInstanceSecurity, Map<String, DISSModification> disModifications, Boolean replaceSecurity,
			Map<String, DISSModification> sModifications)
	{
		NavSegment.parse(secChangesByName, fullpath, replaceInstanceSecurity, disModifications, replaceSecurity, sModifications);
	}

}
