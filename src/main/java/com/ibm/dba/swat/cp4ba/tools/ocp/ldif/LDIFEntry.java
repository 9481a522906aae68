/*
 * Holds one LDIF record as parsed "key: value" lines and keeps four views of them in step:
 * insertion order, by key, grouped in the order each key first appeared, and by key and value.
 * Lines enter through addLine, and completedReading then sets the entry type from its objectClass
 * values. Edits through add, remove, removeValue, setUserPwd and addMember change every view and
 * also queue a record on the parent manager's change tracker. The externalize methods walk the
 * grouped view to write the entry back as text, and the clone helpers write edited text and parse
 * it again through createEntry.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.ldif;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeMap;

public class LDIFEntry {

	/**
	 * Attribute name written for password lines when the parent reports a starter environment,
	 * instead of the spelling read from the input.
	 */
	private static final String STARTERUSERPASSWORD="userpassword";
	
	/**
	 * Marks where an attribute key first appeared; counter supplies the order, and holderLinesMap
	 * sorts on it so each key's lines are written together at that position.
	 */
	private static class Holder implements Comparable<Holder> {
		public final int order;
		public final String key;
		
		public Holder(int order, String key) {
			super();
			this.order = order;
			this.key = key;
		}
		@Override
		public int hashCode() {
			return Objects.hash(key, order);
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Holder other = (Holder) obj;
			if (Objects.equals(key, other.key) && order == other.order)
				return true;
			return false;
		}

		/**
		 * Sorts by order alone, so in the TreeMap two holders with the same order count as the
		 * same key; equals and hashCode also use the key.
		 */
		@Override
		public int compareTo(Holder o) {
			return Integer.valueOf(order).compareTo(Integer.valueOf(o.order));
		}
		
	}
	
	/**
	 * One attribute line; order comes from the entry's counter, and value is mutable so setUserPwd
	 * can change it in place for every view that shares the object.
	 */
	public static class Line implements Comparable<Line> {
		public int order;
		public String key;
		public String value;
		
		public Line(int order, String key, String value) {
			super();
			this.order = order;
			this.key = key;
			this.value = value;
		}

		public String externalize() {
			return key+": "+value;
		}
		
		/**
		 * Writes this line's key with a substituted value; the clone helpers use it to swap in new
		 * values while keeping the key's spelling.
		 */
		public String externalize(String value) {
			return key+": "+value;
		}
		
		/**
		 * Uses only the given key and value, so a decoded password can be written under another
		 * attribute name.
		 */
		public String externalizePwd(String key, String value) {
			return key+": "+value;
		}
		
		/**
		 * The double colon marks the stored value as Base64 in LDIF, so the still-encoded value is
		 * written as is.
		 */
		public String externalizeEncodedPwd(String key) {
			return key+":: "+value;
		}
		
		@Override
		public int compareTo(Line o) {
			return Integer.valueOf(order).compareTo(Integer.valueOf(o.order));
		}
		
		public String toString() {
			return "Line: Order '"+order+"', key '"+key+"', value '"+value+"'";
		}
		
	}
	
	public static enum TYPE {
		
		GROUP("group"),
		USER("user"),
		OTHER("other");

		public final String label;
		
		private TYPE(String label) {
			this.label=label;
		}
		
		public static TYPE parse(String value) {
			return parse(value, false);
		}
		
		/**
		 * Only GROUP matches regardless of case; "user" and "other" must match exactly, so "User"
		 * throws unless failSilent is set, in which case null is returned.
		 */
		public static TYPE parse(String value, boolean failSilent) {
			if (GROUP.label.equalsIgnoreCase(value)) return GROUP;
			if (USER.label.equals(value)) return USER;
			if (OTHER.label.equals(value)) return OTHER;
			if (failSilent) return null;
			throw new IllegalArgumentException(value+" is not a known type");
		}
		
	}
	
	/**
	 * Sequence for Line and Holder orders; it starts at 0, so the first line read gets order 1 and
	 * isInitialized turns true.
	 */
	private int counter=0;

	private LDIFManager parent;
	
	/**
	 * Set when a password line arrives in "::" form, and it makes getUserPwd decode and setUserPwd
	 * encode.
	 */
	private boolean pwdBase64Encoded;

	private String userPasswordString="userpassword"; //Of course this works only until more than one userpassword string is found, but this unlikely use case is ignored for now ...
	
	/**
	 * When true, getValue and hasKeyWithValue match keys (and, for hasKeyWithValue, values)
	 * without regard to case; getValues and remove always match exactly.
	 */
	private boolean ignoreCase;
	
	public TYPE type;
	
	public List<Line> lines=new ArrayList<Line>();
	/**
	 * Key to all its lines in insertion order; getValue treats a key with more than one line as
	 * having no single value.
	 */
	public Map<String,List<Line>> linesMap=new HashMap<String,List<Line>>();
	/**
	 * Ordered by each key's first appearance, so the writers emit all lines of a key together even
	 * when a value was added later.
	 */
	public Map<Holder,List<Line>> holderLinesMap=new TreeMap<Holder,List<Line>>();
	/**
	 * Key to value to line; a repeated value for the same key replaces the earlier map entry,
	 * while both lines remain in the lists.
	 */
	public Map<String,Map<String,Line>> linesMapWithValues=new HashMap<String,Map<String,Line>>();
	
	/**
	 * Groups this entry belongs to, filled by addMember on the group side through addMembership.
	 */
	public List<LDIFEntry> memberof=new ArrayList<LDIFEntry>();
	
	/**
	 * One Holder per key; remove leaves it here, so a key removed and added again returns to its
	 * first position in the output.
	 */
	private Map<String,Holder> holders=new HashMap<String,Holder>();
	
	public LDIFEntry(LDIFManager parent, boolean pwdBase64Encoded, boolean ignoreCase) {
		this.parent=parent;
		this.pwdBase64Encoded=pwdBase64Encoded;
		this.ignoreCase=ignoreCase;
	}
	
	/**
	 * Starts with the password flag off; it is switched on only by reading a "::" password line.
	 */
	public LDIFEntry(LDIFManager parent, boolean ignoreCase) {
		this.parent=parent;
		this.pwdBase64Encoded=false;
		this.ignoreCase=ignoreCase;
	}
	
	public boolean isPwdBase64Encoded() {
		return pwdBase64Encoded;
	}
	
	/**
	 * With ignoreCase, "objectclass: GroupOfNames" also counts, because both the key and the value
	 * are compared without case.
	 */
	public boolean isGroup() {
		return hasKeyWithValue("objectClass", "groupOfNames");
	}
	
	public boolean isUser() {
		return hasKeyWithValue("objectClass", "inetOrgPerson");
	}
	
	/**
	 * Passes only a true value up to the parent and never clears the parent flag; parent must be
	 * non-null when a "::" password line is read.
	 */
	private void setIsPwdBase64Encoded(boolean value) {
		this.pwdBase64Encoded=value;
		if (!parent.isPwdBase64Encoded() && value) {
			parent.setPwdBase64Encoded(value);
		}
	}
	
	public String getDN() {
		return getValue("dn");
	}
	
	public String getCN() {
		return getValue("cn");
	}
	
	public String getSN() {
		return getValue("sn");
	}
	
	public String getDisplayName() {
		return getValue("displayName");
	}
	
	public String getUserPwd() {
		String userPwd=getValue(userPasswordString);
		// getValue returns null unless the entry holds exactly one password line; null is
		// returned as is.
		return pwdBase64Encoded && userPwd!=null ? new String(Base64.getDecoder().decode(userPwd), StandardCharsets.UTF_8) : userPwd;
	}
	
	public String getUserPwdRaw() {
		return getValue(userPasswordString);
	}
	
	public boolean hasEmail() {
		if (getValue("mail")!=null) return true;
		return false;
	}
	
	public String getEmail() {
		return getValue("mail");
	}
	
	public String getUID() {
		return getValue("uid");
	}
	
	public String getUIDNumber() {
		return getValue("uidNumber");
	}
	
	/**
	 * Long.valueOf also throws NumberFormatException for null, so a missing, repeated or
	 * non-numeric uidNumber all give -1.
	 */
	public long getUIDNumberLong() {
		String uidStr=getValue("uidNumber");
		try {
			return Long.valueOf(uidStr);
		} catch (NumberFormatException nfe) {
			return -1L;
		}
	}
	
	public String getGIDNumber() {
		return getValue("gidNumber");
	}
	
	public long getGIDNumberLong() {
		String gidStr=getValue("gidNumber");
		try {
			return Long.valueOf(gidStr);
		} catch (NumberFormatException nfe) {
			return -1L;
		}
	}
	
	public boolean hasMember(String member) {
		List<String> members=getMembers();
		return members!=null && members.contains(member);
	}
	
	/**
	 * Never returns null, so hasMember and toString can test membership directly.
	 */
	public List<String> getMembers() {
		List<String> members=getValues("member");
		return members!=null ? members : new ArrayList<String>();
	}
	
	public List<LDIFEntry> getMemberOf() {
		return memberof;
	}
	
	/**
	 * Returns a value only when the key has exactly one line; with ignoreCase the first matching
	 * key that has one line wins, and a match with several lines is skipped rather than ending the
	 * search.
	 */
	public String getValue(String key) {
		if (ignoreCase) {
			Iterator<Entry<String, List<Line>>> iter=linesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, List<Line>> entry=iter.next();
				if (entry.getKey().equalsIgnoreCase(key)) {
					List<Line> lines=entry.getValue();
					if (lines!=null && lines.size()==1) return lines.get(0).value;
				}
			}
			
			return null;
		}
		
		List<Line> lines=linesMap.get(key);
		if (lines==null || lines.size()!=1) return null;
		
		return lines.get(0).value;
	}
	
	/**
	 * Always an exact key lookup, even when ignoreCase is set; null means the key is absent, not
	 * that it is empty.
	 */
	public List<String> getValues(String key) {
		List<Line> lines=linesMap.get(key);
		if (lines==null) return null;
		List<String> result=new ArrayList<String>();
		for (Line line : lines) {
			result.add(line.value);
		}
		
		return result;
	}
	
	/**
	 * Looks up the exact spelling last read for the password key and does nothing unless there is
	 * exactly one such line.
	 */
	public void setUserPwd(String userPwd) {
		List<Line> lines=this.linesMap.get(userPasswordString);
		if (lines==null || lines.size()!=1) return;
		
		// The value stored and the one queued on the change tracker are both the encoded form,
		// matching how the password was read.
		if (pwdBase64Encoded) {
			userPwd=Base64.getEncoder().encodeToString(userPwd.getBytes(StandardCharsets.UTF_8));
		}
		lines.get(0).value=userPwd;
		LDIFChangeTracker.AttributeLevelChange attrChange=new LDIFChangeTracker.AttributeLevelChange(LDIFChangeTracker.CHANGETYPE.MODIFY, userPasswordString, Arrays.asList(new String[] {userPwd}));
		LDIFChangeTracker.TopLevelChange record=new LDIFChangeTracker.TopLevelChange(this, LDIFChangeTracker.CHANGETYPE.MODIFY, attrChange);
		parent.changeTracker.addChange(record);
	}
	
	/**
	 * Adds the member DN once; a DN already present changes nothing and queues no change.
	 */
	public void addMember(LDIFEntry member) {
		if (!isGroup()) throw new IllegalArgumentException("Members can only be added to a group");
		
		//Check if such an entry already exists
		List<String> members=getValues("member");
		if (members!=null) {
			if (members.contains(member.getDN())) return; //Nothing to do 
			
			// Orders the line one after the last line read, without advancing counter; the
			// existing member holder keeps it beside the other member lines in the output.
			addLine(new Line(lines.get(lines.size()-1).order+1,"member", member.getDN()));
			
			// Values are merged into an ADD record already queued for this DN and attribute, so
			// several additions end up in one change with many values.
			LDIFChangeTracker.AttributeLevelChange existingAttrChange=parent.changeTracker.getTopLevelModifyRecordForAttribute(getDN(), "member");
			if (existingAttrChange!=null && existingAttrChange.changeType==LDIFChangeTracker.CHANGETYPE.ADD) {
				existingAttrChange.addValue(LDIFChangeTracker.CHANGETYPE.ADD, member.getDN());
			} else {
				LDIFChangeTracker.AttributeLevelChange attrChange=new LDIFChangeTracker.AttributeLevelChange(LDIFChangeTracker.CHANGETYPE.ADD, "member", Arrays.asList(new String[] {member.getDN()}));
				LDIFChangeTracker.TopLevelChange record=new LDIFChangeTracker.TopLevelChange(this, LDIFChangeTracker.CHANGETYPE.MODIFY, attrChange);
				parent.changeTracker.addChange(record);
			}
		} else {
			addLine("member: "+member.getDN());
			
			LDIFChangeTracker.AttributeLevelChange existingAttrChange=parent.changeTracker.getTopLevelModifyRecordForAttribute(getDN(), "member");
			if (existingAttrChange!=null && existingAttrChange.changeType==LDIFChangeTracker.CHANGETYPE.ADD) {
				existingAttrChange.addValue(LDIFChangeTracker.CHANGETYPE.ADD, member.getDN());
			} else {
				LDIFChangeTracker.AttributeLevelChange attrChange=new LDIFChangeTracker.AttributeLevelChange(LDIFChangeTracker.CHANGETYPE.ADD, "member", Arrays.asList(new String[] {member.getDN()}));
				LDIFChangeTracker.TopLevelChange record=new LDIFChangeTracker.TopLevelChange(this, LDIFChangeTracker.CHANGETYPE.MODIFY, attrChange);
				parent.changeTracker.addChange(record);
			}
		}
		
		// Links the back-reference only when the parent already indexes the member's DN as a user
		// or a group, looked up by the member's own type.
		if (parent!=null) {
			LDIFEntry entry=member.isUser() ? parent.userEntriesByDN.get(member.getDN()) : parent.groupEntriesByDN.get(member.getDN());
			if (entry!=null) {
				entry.addMembership(this);
			}
		}
	}
	
	/**
	 * Removes only the last line whose value equals the member DN, through remove, which also
	 * queues the DELETE change.
	 */
	public void removeMember(LDIFEntry member) {
		if (!isGroup()) throw new IllegalArgumentException("Members can only be added to a group");
		
		//Check if any member entries exist
		List<String> members=getValues("member");
		if (members!=null) {
			remove("member", member.getDN());
		}
	}
	
	/**
	 * Unlike remove, this drops every line with this key and value and queues a top-level DELETE
	 * record, even when no line matched.
	 */
	public void removeValue(String key, String value) {
		List<Line> lines=linesMap.get(key);
		if (lines!=null) {
			int len=lines.size();
			// Walking backwards keeps the indexes still to be visited valid while lines are
			// removed.
			for (int i=len-1; i>=0; --i) {
				Line line=lines.get(i);
				if (line.key.equals(key) && line.value.equals(value)) {
					lines.remove(i);
					this.lines.remove(line);
					Holder holder=holders.get(key);
					List<Line> hlinesByKey=holder!=null ? holderLinesMap.get(holder) : null;
					if (hlinesByKey!=null) {
						hlinesByKey.remove(line);
						if (hlinesByKey.isEmpty()) holderLinesMap.remove(holder);
					}
				}
			}
			if (lines.isEmpty()) linesMap.remove(key);
			Map<String,Line> withValues=linesMapWithValues.get(key);
			if (withValues!=null) {
				withValues.remove(value);
				if (withValues.isEmpty()) linesMapWithValues.remove(key);
			}
		}
		
		LDIFChangeTracker.AttributeLevelChange attrChange=new LDIFChangeTracker.AttributeLevelChange(LDIFChangeTracker.CHANGETYPE.DELETE, key, Arrays.asList(new String[] {value}));
		LDIFChangeTracker.TopLevelChange record=new LDIFChangeTracker.TopLevelChange(this, LDIFChangeTracker.CHANGETYPE.DELETE, attrChange);
		parent.changeTracker.addChange(record);
	}
	
	/**
	 * The change is queued as MODIFY when the key already exists and as ADD when it is new, and
	 * this is decided before the line is stored.
	 */
	public void add(String key, String value) {
		LDIFChangeTracker.AttributeLevelChange attrChange;
		if (this.linesMap.containsKey(key)) {
			attrChange=new LDIFChangeTracker.AttributeLevelChange(LDIFChangeTracker.CHANGETYPE.MODIFY, key, Arrays.asList(new String[] {value}));
		} else {
			attrChange=new LDIFChangeTracker.AttributeLevelChange(LDIFChangeTracker.CHANGETYPE.ADD, key, Arrays.asList(new String[] {value}));
		}
		LDIFChangeTracker.TopLevelChange record=new LDIFChangeTracker.TopLevelChange(this, LDIFChangeTracker.CHANGETYPE.MODIFY, attrChange);
		if (parent!=null) parent.changeTracker.addChange(record);
		
		Line lineObj=new Line(++counter, key, value);
		addLine(lineObj);
	}
	
	public void remove(String key) {
		remove(key, null);
	}
	
	/**
	 * If value is null, all entries with matching key are removed
	 * @param key
	 * @param value
	 */
	public void remove(String key, String value) {
		// The change is queued first; a null value becomes a null value list, meaning the whole
		// attribute.
		LDIFChangeTracker.AttributeLevelChange attrChange=new LDIFChangeTracker.AttributeLevelChange(LDIFChangeTracker.CHANGETYPE.DELETE, key, value!=null ? Arrays.asList(new String[] {value}) : null);
		LDIFChangeTracker.TopLevelChange record=new LDIFChangeTracker.TopLevelChange(this, LDIFChangeTracker.CHANGETYPE.MODIFY, attrChange);
		if (parent!=null) parent.changeTracker.addChange(record);
		
		// Each view is scanned on its own from the end; with a value only the last matching line
		// is removed, and without one all lines of the key go, e.g. remove("mail") drops both mail
		// lines in main.
		int len=lines.size();
		for (int i=len-1; i>=0; --i) {
			Line line=lines.get(i);
			if (line.key.equals(key)) {
				if (value==null || line.value.equals(value)) {
					lines.remove(line);
					if (value!=null) break;
				}
			}
		}
		
		List<Line> linesByKey=linesMap.get(key);
		if (linesByKey!=null) {
			len=linesByKey.size();
			for (int i=len-1; i>=0; --i) {
				Line line=linesByKey.get(i);
				if (line.key.equals(key)) {
					if (value==null || line.value.equals(value)) {
						linesByKey.remove(line);
						if (value!=null) break;
					}
				}
			}
			
			if (linesByKey.isEmpty()) {
				linesMap.remove(key);
			}
		}
		
		// When the key's group becomes empty it leaves the ordered view, but its Holder stays in
		// holders.
		Holder holder=holders.get(key);
		if (holder!=null) {
			List<Line> hlinesByKey=holderLinesMap.get(holder);
			if (hlinesByKey!=null) {
				len=hlinesByKey.size();
				for (int i=len-1; i>=0; --i) {
					Line line=hlinesByKey.get(i);
					if (line.key.equals(key)) {
						if (value==null || line.value.equals(value)) {
							hlinesByKey.remove(line);
							if (value!=null) break;
						}
					}
				}
				
				if (hlinesByKey.isEmpty()) {
					holderLinesMap.remove(holder);
				}
			}
		}
		
		if (value==null) {
			linesMapWithValues.remove(key);
		} else {
			Map<String,Line> withValues=linesMapWithValues.get(key);
			if (withValues!=null) {
				withValues.remove(value);
				if (withValues.isEmpty()) {
					linesMapWithValues.remove(key);
				}
			}
		}
	}
	
	/**
	 * Splits on CRLF, LF or CR and stops at the first empty line, so only the first record in the
	 * text is read; the new entry takes the parent's password-encoding flag, so parent must be
	 * non-null.
	 */
	public LDIFEntry createEntry(LDIFManager parent, String ldifEntryContent, boolean ignoreCase) {
		String[] lines=ldifEntryContent.split("\\r?\\n|\\r");
		LDIFEntry entry=new LDIFEntry(parent, parent.isPwdBase64Encoded(), ignoreCase);
		int len=lines.length;
		for (int i=0; i<len; ++i) {
			String line=lines[i];
			if (line==null || line.length()==0) break;
			entry.addLine(line);
		}
		// Sets type once after all lines are in, since isGroup and isUser need the objectClass
		// lines.
		entry.completedReading();
		
		return entry;
	}
	
	/**
	 * This method can only be applied for an existing user; the new user is not added to the LDIFManager
	 */
	protected LDIFEntry cloneUser(String dn, String uid, String cn, String sn, String displayName, String userpwd, String uidNumber, String homeDirectory, String mail, Map<String, String> additionalAttributes) {
		// Only the attributes listed in that method are carried into the new entry, which is built
		// by parsing the text again.
		String ext=externalizeAsLDIF(dn, uid, cn, sn, displayName, userpwd, uidNumber, homeDirectory, mail, additionalAttributes);
		return createEntry(parent, ext, ignoreCase);
	}
	
	/**
	 * This method can only be applied for an existing group, plus the new group is added to the LDIFManager as well
	 */
	public LDIFEntry cloneGroup(String dn, String cn, List<String> members) {
		// Unlike cloneGroupInternal, this also registers the new group with the parent manager.
		String ext=externalizeAsLDIF(dn, cn, members);
		LDIFEntry clonedGroup=createEntry(parent, ext, ignoreCase);
		parent.addGroup(clonedGroup);
		return clonedGroup;
	}
	
	/**
	 * This method can only be applied for an existing group, but the new group is not added to the LDIFManager
	 */
	protected LDIFEntry cloneGroupInternal(String dn, String cn, List<String> members) {
		String ext=externalizeAsLDIF(dn, cn, members);
		return createEntry(parent, ext, ignoreCase);
	}
	
	public String externalizeAsLDIF() {
		return externalizeAsLDIF(false, false);
	}
	
	/**
	 * @param skipDN
	 * @param dontEncodePwd : Makes sense if the entry originates from a Base64 Encoded file and had a pwd set afterwards
	 */
	public String externalizeAsLDIF(boolean skipDN, boolean dontEncodePwd) {
		// Lines come out grouped by key in the order each key first appeared; in main the mail
		// value added later is written right after the first mail line, not at the end.
		StringBuilder sb=new StringBuilder();
		Iterator<Entry<Holder, List<Line>>> iter=holderLinesMap.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<Holder, List<Line>> entry=iter.next();
			List<Line> lines=entry.getValue();
			int len=lines.size();
			for (int i=0; i<len; ++i) {
				Line line=lines.get(i);
				if ("dn".equals(line.key) && skipDN) {
					continue;
				}
				// Password lines match regardless of case and are rewritten only when the entry
				// was read in Base64 form; otherwise they are written as stored.
				if (userPasswordString.equalsIgnoreCase(line.key) && isPwdBase64Encoded()) {
					String plainPwd=getUserPwd();
					// The decoded password is written plainly only when asked and when LDIFManager
					// says it needs no Base64; otherwise the stored encoded value is kept in "::"
					// form.
					if (dontEncodePwd && !LDIFManager.requiresBase64Encoding(plainPwd)) {
						sb.append(line.externalizePwd(parent.isStarterEnv() ? STARTERUSERPASSWORD : userPasswordString, plainPwd)).append("\n");
					} else {
						sb.append(line.externalizeEncodedPwd(parent.isStarterEnv() ? STARTERUSERPASSWORD : userPasswordString)).append("\n");
					}
				} else {
					sb.append(line.externalize()).append("\n");
				}
			}
		}
		String result=sb.toString();
		
		// Output ends without a newline, unlike the clone writers, whose text ends with one.
		result=result.substring(0, result.length()-1); //Remove last line break
		
		return result;
	}
	
	/**
	 * Copies only the listed keys: a null argument drops that attribute, e.g. dn null writes no dn
	 * line, while gidNumber and objectClass are always copied and any other key is left out.
	 */
	protected String externalizeAsLDIF(String dn, String uid, String cn, String sn, String displayName, String userpwd, String uidNumber, String homeDirectory, String mail, Map<String, String> additionalAttributes) {
		StringBuilder sb=new StringBuilder();
		
		boolean displayNameDone=false;
		
		Iterator<Entry<LDIFEntry.Holder, List<LDIFEntry.Line>>> iter=holderLinesMap.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<LDIFEntry.Holder, List<LDIFEntry.Line>> entry=iter.next();
			List<LDIFEntry.Line> lines=entry.getValue();
			for (LDIFEntry.Line line : lines) {
				if (dn!=null && "dn".equals(line.key)) {
					sb.append(line.externalize(dn)).append("\n");
				} else if (uid!=null && "uid".equals(line.key)) {
					sb.append(line.externalize(uid)).append("\n");
				} else if (cn!=null && "cn".equals(line.key)) {
					sb.append(line.externalize(cn)).append("\n");
				} else if (sn!=null && "sn".equals(line.key)) {
					sb.append(line.externalize(sn)).append("\n");
				} else if (displayName!=null && "displayName".equals(line.key)) {
					sb.append(line.externalize(displayName)).append("\n");
					displayNameDone=true;
				} else if (userpwd!=null && userPasswordString.equals(line.key)) { 
					sb.append(line.externalize(userpwd)).append("\n");
				} else if (uidNumber!=null && "uidNumber".equals(line.key)) { 
					sb.append(line.externalize(uidNumber)).append("\n");
				} else if ("gidNumber".equals(line.key)) { 
					sb.append(line.externalize()).append("\n");
				} else if (homeDirectory!=null && "homeDirectory".equals(line.key)) { 
					sb.append(line.externalize(homeDirectory)).append("\n");
				} else if (mail!=null && "mail".equals(line.key)) { 
					sb.append(line.externalize(mail)).append("\n");
				} else if ("objectClass".equals(line.key)) {
					sb.append(line.externalize()).append("\n");
				}
			}
		}
		
		// A displayName the source entry lacked is appended after the copied lines.
		if (displayName!=null && !displayNameDone) {
			sb.append("displayName: "+displayName).append("\n");
		}
		
		Iterator<Entry<String,String>> addIter=additionalAttributes!=null ? additionalAttributes.entrySet().iterator() : null;
		while (addIter!=null && addIter.hasNext()) {
			Entry<String,String> entry=addIter.next();
			// Order -1 is never used here, since the line is only written out and not stored.
			Line line=new Line(-1, entry.getKey(), entry.getValue());
			sb.append(line.externalize()).append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Copies every line of the group, putting the new DN and CN in place of the old ones.
	 */
	protected String externalizeAsLDIF(String dn, String cn, List<String> members) {
		StringBuilder sb=new StringBuilder();
		
		boolean memberHandled=false;
		
		Iterator<Entry<LDIFEntry.Holder, List<LDIFEntry.Line>>> iter=holderLinesMap.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<LDIFEntry.Holder, List<LDIFEntry.Line>> entry=iter.next();
			List<LDIFEntry.Line> lines=entry.getValue();
			for (LDIFEntry.Line line : lines) {
				if (dn!=null && "dn".equals(line.key)) {
					sb.append(line.externalize(dn)).append("\n");
				} else if (cn!=null && "cn".equals(line.key)) {
					sb.append(line.externalize(cn)).append("\n");
				} else if (userPasswordString.equalsIgnoreCase(line.key) && isPwdBase64Encoded()) {
					sb.append(line.externalizeEncodedPwd(parent.isStarterEnv() ? STARTERUSERPASSWORD : userPasswordString)).append("\n");
				} else if (members!=null && "member".equals(line.key)) {
					if (!memberHandled) {
						for (String member : members) {
							sb.append("member: "+member).append("\n");
						}
						memberHandled=true;
					}
				} else {
					sb.append(line.externalize()).append("\n");
				}
			}
		}
		
		// The members are appended at the end when the source group had no member lines.
		if (members!=null && !memberHandled) {
			for (String member : members) {
				sb.append("member: "+member).append("\n");
			}
		}

		return sb.toString();
	}
	
	public String toString() {
		return toString(false);
	}
	
	/**
	 * Users list the CNs of groups in memberof; every other type, including a null type before
	 * completedReading, lists member DNs.
	 */
	public String toString(boolean withMembers) {
		StringBuilder sb=new StringBuilder();
		sb.append("LDIFEntry - Type "+type+", DN '"+getDN()+"' (CN="+getCN()+")");
		if (type==TYPE.USER) {
			sb.append(", uid '"+getUID()+"' (uidNumber '"+getUIDNumber()+"', guidNumber '"+getGIDNumber()+"'), displayName '"+(getDisplayName()!=null ? getDisplayName() : "-not set-")+"', pwd '"+getUserPwd()+"'"+(pwdBase64Encoded ? " (encoded) '"+getUserPwdRaw()+"'" : ""));
			if (withMembers) {
				//List the direct membership groups
				sb.append(" - Direct membership: [");
				if (!memberof.isEmpty()) {
					int len=memberof.size();
					for (int i=0; i<len; ++i) {
						sb.append(memberof.get(i).getCN());
						if (i<len-1) sb.append(",");
					}
				} else {
					sb.append("-none-");
				}
				sb.append("]");
			}
		} else {
			if (withMembers) {
				sb.append(" - Direct members: [");
				List<String> members=getMembers();
				if (members!=null && !members.isEmpty()) {
					int len=members.size();
					for (int i=0; i<len; ++i) {
						sb.append(members.get(i));
						if (i<len-1) sb.append(", ");
					}
				} else {
					sb.append("-none-");
				}
				sb.append("]");
			}
		}
		sb.append("\n");
		
		return sb.toString();
	}
	
	/**
	 * Counter rises only when addLine(String) or add store a line, so a line added by addMember to
	 * an existing member attribute does not count.
	 */
	protected boolean isInitialized() {
		if (counter>0) return true;
		return false;
	}
	
	/**
	 * Splits at the first colon only, so values keep their own colons, e.g. "dn: uid=a,dc=b" gives
	 * key "dn"; a "key:: value" line keeps ": value" for the password check in addLine(Line).
	 */
	protected void addLine(String line) {
		int splitPos=line.indexOf(":");
		if (splitPos==-1) throw new IllegalArgumentException("Line '"+line+"' does not contain expected colon separator");
		String key=line.substring(0, splitPos).trim();
		String value=line.substring(splitPos+1).trim();
		Line lineObj=new Line(++counter, key, value);
		addLine(lineObj);
	}
	
	/**
	 * A group objectClass wins over a user one; an entry with neither becomes OTHER.
	 */
	protected void completedReading() {
		type=isGroup() ? TYPE.GROUP : (isUser() ? TYPE.USER : TYPE.OTHER);
	}
	
	public boolean hasKeyWithValue(String key, String value) {
		// With ignoreCase every key is scanned and both key and value are compared without case;
		// otherwise this is two exact map lookups.
		if (ignoreCase) {
			Iterator<Entry<String,Map<String,Line>>> iter=this.linesMapWithValues.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String,Map<String,Line>> entry=iter.next();
				if (entry.getKey().equalsIgnoreCase(key)) {
					Map<String,Line> withValues=entry.getValue();
					Iterator<String> iter2=withValues.keySet().iterator();
					while (iter2.hasNext()) {
						String value2=iter2.next();
						if (value2.equalsIgnoreCase(value)) return true;
					}
				}
			}
			
			return false;
		}
		Map<String,Line> withValues=this.linesMapWithValues.get(key);
		if (withValues==null) return false;
		return withValues.containsKey(value);
	}
	
	/**
	 * Adds the same Line object to every view, so a later change to its value is seen by all of
	 * them.
	 */
	private void addLine(Line lineObj) {
		String key=lineObj.key;
		String value=lineObj.value;
		
		if ("userpassword".equalsIgnoreCase(key)) {
			userPasswordString=key;
			//A value starting with ": " comes from a "key:: value" line, i.e. a Base64 encoded password
			if (value.startsWith(": ")) {
				value=value.substring(2);
				lineObj.value=value;
				setIsPwdBase64Encoded(true);
			}
		}
		
		lines.add(lineObj);
		List<Line> linesByKey=linesMap.get(key);
		if (linesByKey==null) {
			linesByKey=new ArrayList<Line>();
			linesMap.put(key, linesByKey);
		}
		linesByKey.add(lineObj);
		
		// A new key's Holder takes the current counter, which the String paths have already
		// advanced to this line's order, so the key sorts after every key seen before.
		Holder holder=holders.get(key);
		if (holder==null) {
			holder=new Holder(counter, key);
			holders.put(key, holder);
		}
		List<Line> hlinesByKey=holderLinesMap.get(holder);
		if (hlinesByKey==null) {
			hlinesByKey=new ArrayList<Line>();
			holderLinesMap.put(holder, hlinesByKey);
		}
		hlinesByKey.add(lineObj);
		
		Map<String,Line> withValues=linesMapWithValues.get(key);
		if (withValues==null) {
			withValues=new HashMap<String,Line>();
			linesMapWithValues.put(key, withValues);
		}
		withValues.put(value, lineObj);
	}
	
	/**
	 * Called by addMember on the member's side and not checked for duplicates; removeMembership
	 * removes the first equal entry.
	 */
	protected void addMembership(LDIFEntry entry) {
		this.memberof.add(entry);
	}
	
	protected void removeMembership(LDIFEntry entry) {
		this.memberof.remove(entry);
	}
	
	/**
	 * Runs with a null parent, so only the paths that check for a null parent, such as add and
	 * remove, can be used here.
	 */
	public static void main (String[] args) {
		LDIFEntry ldifEntry=new LDIFEntry(null, false, true);
		ldifEntry.addLine("dn: uid=cp4admin,dc=example,dc=org");
		ldifEntry.addLine("uid: cp4admin");
		ldifEntry.addLine("cn: cp4admin");
		ldifEntry.addLine("sn: cp4admin");
		ldifEntry.addLine("displayName: cp4admin");
		ldifEntry.addLine("userpassword: PASSWORD_PLACEHOLDER");
		ldifEntry.addLine("objectClass: top");
		ldifEntry.addLine("objectClass: posixAccount");
		ldifEntry.addLine("objectClass: organizationalPerson");
		ldifEntry.addLine("objectClass: inetOrgPerson");
		ldifEntry.addLine("objectClass: person");
		ldifEntry.addLine("uidNumber: 14583102");
		ldifEntry.addLine("gidNumber: 14564100");
		ldifEntry.addLine("homeDirectory: /home/cp4admin/");
		ldifEntry.addLine("mail: cp4admin@example.org");
		
		System.out.println("Group '"+ldifEntry.isGroup()+"' - User '"+ldifEntry.isUser()+"'");
		
		if (ldifEntry.isUser()) {
			System.out.println("gidNumber '"+ldifEntry.getValue("gidNumber")+"'");
			System.out.println("objectClass "+ldifEntry.getValues("objectClass"));
		}
		
		System.out.println("\n\n"+ldifEntry.externalizeAsLDIF());
		
		// The second objectClass value joins the objectClass group, so it is printed after
		// "objectClass: person" and before uidNumber.
		ldifEntry.add("mail", "jdoe@mail.example");
		ldifEntry.add("objectClass", "jdoe@mail.example");
		System.out.println("\n\n"+ldifEntry.externalizeAsLDIF());
		
		// Removes the single gidNumber line and then both mail lines.
		ldifEntry.remove("gidNumber", "14564100");
		ldifEntry.remove("mail");
		System.out.println("\n\n"+ldifEntry.externalizeAsLDIF());
	}

	
}
