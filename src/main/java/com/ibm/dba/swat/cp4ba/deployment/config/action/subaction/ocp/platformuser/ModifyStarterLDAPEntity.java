/*
 * Models one LDAP entry change, either a user or a group, and converts it to and from JSON. Each
 * entry has a DN, user-only attributes and a list of member DNs, each member tagged with an add,
 * delete or update action. Shared fields such as cn, action and type come from
 * AbstractEntity.parse and the base toJSON(JSONObject). This class adds the DN, the members array
 * and the user attributes, which are read and written only when the type is USER.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyStarterLDAPEntity extends AbstractEntity implements IModifyStarterLDAPEntity {
	/**
	 * One membership change: a member DN paired with the action to apply to it.
	 */
	public static class MemberEntry {
		public ACTION_ADD_DELETE_UPDATE action;
		public String dn;

		public MemberEntry(ACTION_ADD_DELETE_UPDATE action, String dn) {
			super();
			this.action = action;
			this.dn = dn;
		}

		public MemberEntry(JSONObject json) {
			super();
			// A missing action key leaves action null instead of failing, while a present one goes
			// through ACTION_ADD_DELETE_UPDATE.parse.
			this.action = json.has("action")
					? ACTION_ADD_DELETE_UPDATE.parse(json.getString("action"))
					: null;
			this.dn = json.has(DN) ? json.getString(DN) : null;
		}

		public JSONObject toJSON(boolean includeAction) {
			JSONObject result = new JSONObject();
			// A null action, for example after parsing JSON that had no action, is left out.
			if (includeAction == true && action != null) {
				result.put("action", action.label);
			}
			result.put(DN, dn);
			return result;
		}

		@Override
		public String toString() {
			return action.label + " - '" + dn + "'";
		}
	}

	/**
	 * JSON key names; MemberEntry also uses DN for its own dn key.
	 */
	protected static final String DN = "dn";
	protected static final String UID = "uid";
	protected static final String SN = "sn";
	protected static final String USERPWD = "userPassword";
	protected static final String HOMEDIRECTORY = "homeDirectory";
	protected static final String MAIL = "mail";
	protected static final String MEMBERS = "members";

	protected String dn;
	protected String uid;
	protected String sn;
	protected String userpwd;
	protected String homeDirectory;
	protected String mail;

	/**
	 * When this is null, toJSON writes no members key. Both fromJSON methods always assign a list,
	 * which is empty when the JSON has none.
	 */
	protected List<MemberEntry> members;

	public ModifyStarterLDAPEntity() {
		super();
	}

	public ModifyStarterLDAPEntity(String cn, ACTION_ADD_DELETE_UPDATE action, com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry.TYPE type) {
		super(cn, action, type);
	}

	/**
	 * Builds a DELETE request for an entry identified only by its DN, with a null cn.
	 */
	public ModifyStarterLDAPEntity(com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry.TYPE type, String dn) {
		super(null, ACTION_ADD_DELETE_UPDATE.DELETE, type);
		this.dn = dn;
	}

	/**
	 * User entry with every attribute set; the type is fixed to USER.
	 */
	public ModifyStarterLDAPEntity(ACTION_ADD_DELETE_UPDATE action, String dn, String uid, String cn, String sn,
			String userpwd, String homeDirectory, String mail, List<MemberEntry> members) {
		super(cn, action, com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry.TYPE.USER);
		this.dn = dn;
		this.uid = uid;
		this.sn = sn;
		this.userpwd = userpwd;
		this.homeDirectory = homeDirectory;
		this.mail = mail;
		this.members = members;
	}

	/**
	 * Group entry with the type fixed to GROUP, so the user-only attributes stay null and toJSON
	 * never writes them.
	 */
	public ModifyStarterLDAPEntity(ACTION_ADD_DELETE_UPDATE action, String dn, String cn, List<MemberEntry> members) {
		super(cn, action, com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry.TYPE.GROUP);
		this.dn = dn;
		this.members = members;
	}

	/**
	 * Fills an existing entity through its interface setters, so any implementation can be
	 * populated. parse must run first because the type it sets decides whether the user attributes
	 * are read.
	 */
	public static void fromJSON(IModifyStarterLDAPEntity entity, JSONObject json) {
		AbstractEntity.parse(json, entity);
		entity.setDN(json.has(DN) ? json.getString(DN) : null);

		if (entity.getType() == LDIFEntry.TYPE.USER) {
			entity.setUID(json.has(UID) ? json.getString(UID) : null);
			entity.setSN(json.has(SN) ? json.getString(SN) : null);
			entity.setUserpwd(json.has(USERPWD) ? json.getString(USERPWD) : null);
			entity.setHomeDirectory(json.has(HOMEDIRECTORY) ? json.getString(HOMEDIRECTORY) : null);
			entity.setMail(json.has(MAIL) ? json.getString(MAIL) : null);
		}
		List<MemberEntry> members = new ArrayList<MemberEntry>();
		JSONArray membersArr = json.has(MEMBERS) ? json.getJSONArray(MEMBERS) : null;
		// len stays 0 when the key is absent, so the loop never touches the null array.
		int len = (membersArr != null ? membersArr.length() : 0);
		for (int i = 0; i < len; i++) {
			JSONObject member = membersArr.getJSONObject(i);
			// This overwrites whatever action the input listed and writes it into the caller's own
			// JSON object, so a member marked for delete or update still comes out as ADD.
			member.put("action", ACTION_ADD_DELETE_UPDATE.ADD.label); // member action always defaults to add
			members.add(new MemberEntry(member));
		}
		entity.setMembers(members);
	}

	/**
	 * Unlike the overload above, this keeps each member's own action from the JSON, leaving it
	 * null when the key is absent. It also assigns fields directly instead of through setters.
	 */
	public static ModifyStarterLDAPEntity fromJSON(JSONObject json) {
		ModifyStarterLDAPEntity result = new ModifyStarterLDAPEntity();
		AbstractEntity.parse(json, result);
		result.dn = json.has(DN) ? json.getString(DN) : null;

		if (result.type == LDIFEntry.TYPE.USER) {
			result.uid = json.has(UID) ? json.getString(UID) : null;
			result.sn = json.has(SN) ? json.getString(SN) : null;
			result.userpwd = json.has(USERPWD) ? json.getString(USERPWD) : null;
			result.homeDirectory = json.has(HOMEDIRECTORY) ? json.getString(HOMEDIRECTORY) : null;
			result.mail = json.has(MAIL) ? json.getString(MAIL) : null;
		}
		result.members = new ArrayList<MemberEntry>();
		JSONArray membersArr = json.has(MEMBERS) ? json.getJSONArray(MEMBERS) : null;
		int len = (membersArr != null ? membersArr.length() : 0);
		for (int i = 0; i < len; i++) {
			result.members.add(new MemberEntry(membersArr.getJSONObject(i)));
		}
		return result;
	}

	@Override
	public JSONObject toJSON(boolean includeAction) {
		JSONObject result = new JSONObject();
		this.toJSON(result);
		// org.json's put removes the key when the value is null, so unset attributes are left out
		// of the output rather than written as nulls.
		result.put(DN, dn);
		if (type == LDIFEntry.TYPE.USER) {
			result.put(UID, uid);
			result.put(SN, sn);
			result.put(USERPWD, userpwd);
			result.put(HOMEDIRECTORY, homeDirectory);
			result.put(MAIL, mail);
		}
		// An empty list still produces an empty members array, whereas null produces no key at
		// all.
		if (members != null) {
			JSONArray membersArr = new JSONArray();
			for (MemberEntry member : members) {
				membersArr.put(member.toJSON(includeAction));
			}
			result.put(MEMBERS, membersArr);
		}
		return result;
	}

	@Override
	public String getDN() {
		return dn;
	}

	@Override
	public void setDN(String dn) {
		this.dn = dn;
	}

	@Override
	public String getSN() {
		return sn;
	}

	@Override
	public void setSN(String sn) {
		this.sn = sn;
	}

	@Override
	public String getUID() {
		return uid;
	}

	@Override
	public void setUID(String uid) {
		this.uid = uid;
	}

	@Override
	public String getUserpwd() {
		return userpwd;
	}

	@Override
	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}

	@Override
	public String getHomeDirectory() {
		return homeDirectory;
	}

	@Override
	public void setHomeDirectory(String homeDirectory) {
		this.homeDirectory = homeDirectory;
	}

	@Override
	public String getMail() {
		return mail;
	}

	@Override
	public void setMail(String mail) {
		this.mail = mail;
	}

	@Override
	public List<MemberEntry> getMembers() {
		return members;
	}

	@Override
	public void setMembers(List<MemberEntry> members) {
		this.members = members;
	}

	@Override
	public String toString() {
		return action.label + " - " + type.label + " dn '" + dn + "'";
	}
}
