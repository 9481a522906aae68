/*
 * Models one change to a local LDAP user or group entry: its action, its DN, the user attributes
 * or a group's clone source, and a list of member DNs that each carry their own action. The static
 * fromJSON methods fill an entity from a JSON object, and toJSON writes the stored fields back
 * out, after the inherited toJSON has written the shared fields. Once setContext has supplied a
 * non-null local config, every string getter passes its field through ReplacementVarResolver
 * before returning it. Before that, the getters return the stored value unchanged. Setters and the
 * additional-attribute map store values exactly as given.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyLocalLDAPEntity extends AbstractEntity implements IModifyLocalLDAPEntity {

	public static final String DN = "dn";
	public static final String UID = "uid";
	public static final String SN = "sn";
	public static final String DISPLAYNAME = "displayName";
	public static final String USERPWD = "userPassword";
	public static final String HOMEDIRECTORY = "homeDirectory";
	public static final String MAIL = "mail";
	/**
	 * JSON key for the DN of the group that a clone group is copied from; it is read and written
	 * only for GROUP entries.
	 */
	protected static final String CLONESOURCEDN = "cloneSourceDN";

	public static final String MEMBERS = "members";

	/**
	 * One member reference: the DN to act on and the action applied to it. The action is null when
	 * it is read from JSON that has no action key.
	 */
	public static class MemberEntry {
		public ACTION_ADD_DELETE_UPDATE action = null;
		public String dn = null;

		public MemberEntry(ACTION_ADD_DELETE_UPDATE action, String dn) {
			super();
			this.action = action;
			this.dn = dn;
		}

		public MemberEntry(JSONObject json) {
			// A missing key leaves its field null rather than throwing, so a member read from JSON
			// may lack both action and dn.
			this.action = json.has("action") ? ACTION_ADD_DELETE_UPDATE.parse(json.getString("action")) : null;
			this.dn = json.has(DN) ? json.getString(DN) : null;
		}

		public JSONObject toJSON(boolean includeAction) {
			JSONObject result = new JSONObject();

			// The action is written only when it is requested and set; toString needs it set.
			if (includeAction && this.action != null)
				result.put("action", this.action.label);
			result.put(DN, this.dn);

			return result;
		}

		public String toString() {
			return this.action.label + " - '" + this.dn + "'";
		}
	}

	protected String cloneSourceDN = null;
	protected String dn = null;
	protected String uid = null;
	protected String sn = null;
	protected String userpwd = null;
	protected String homeDirectory = null;
	protected String mail = null;
	protected String displayName = null;
	/**
	 * Keyed by attribute name, so adding the same name twice keeps only the later value.
	 */
	protected Map<String, String> additionalAttributes = new HashMap<String, String>();
	/**
	 * Stays null until a constructor, setMembers or fromJSON sets it; toJSON then writes no
	 * members key.
	 */
	protected List<MemberEntry> members = null;

	/* context */
	private ILog log = null;
	/**
	 * The context fields are null until setContext runs; a non-null localConfig is the one
	 * condition that makes the getters resolve values.
	 */
	private ILocalConfig localConfig = null;
	private Map<String, String> globalContext = null;
	private Map<String, Object> internalContext = null;

	public ModifyLocalLDAPEntity() {
		super();
	}

	public ModifyLocalLDAPEntity(String cn, ACTION_ADD_DELETE_UPDATE_CLONE action, LDIFEntry.TYPE type) {
		super(cn, action, type);
	}

	public ModifyLocalLDAPEntity(String cn, ACTION_ADD_DELETE_UPDATE action, LDIFEntry.TYPE type) {
		super(cn, action, type);
	}

	/**
	 * Shorthand for a delete, which needs only a type and a DN and no cn.
	 */
	public ModifyLocalLDAPEntity(LDIFEntry.TYPE type, String dn) {
		super(null, ACTION_ADD_DELETE_UPDATE_CLONE.DELETE, type);
		this.dn = dn;
	}

	public ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE action, String dn, String uid, String cn, String sn, String displayName, String userpwd, String homeDirectory, String mail,
			Map<String, String> additionalAttributes, List<MemberEntry> members) {
		super(cn, action, LDIFEntry.TYPE.USER);
		this.dn = dn;
		this.uid = uid;
		this.sn = sn;
		// Falls back to cn, so a null displayName with cn "user1" gives the display name "user1".
		this.displayName = displayName != null ? displayName : cn;
		this.userpwd = userpwd;
		this.homeDirectory = homeDirectory;
		this.mail = mail;
		// The caller's map is stored as the field itself, so later addAdditionalAttribute calls
		// change that same map.
		this.additionalAttributes = additionalAttributes;
		this.members = members;
	}

	public ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE action, String dn, String cn, List<MemberEntry> members) {
		super(cn, action, LDIFEntry.TYPE.GROUP);
		this.dn = dn;
		this.members = members;
	}

	public ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE action, String cloneSource, String dn, String cn) {
		super(cn, action, LDIFEntry.TYPE.GROUP);
		this.cloneSourceDN = cloneSource;
		this.dn = dn;
	}

	/**
	 * Fills an existing entity through its interface setters, so any implementation of
	 * IModifyLocalLDAPEntity can be loaded. AbstractEntity.parse must run first because the type
	 * it sets decides which branches apply.
	 */
	public static void fromJSON(final IModifyLocalLDAPEntity entity, final List<String> excludeUserAttributes, final JSONObject json) {
		AbstractEntity.parse(json, entity);
		entity.setDN(json.has(DN) ? json.getString(DN) : null);

		if (entity.getType() == LDIFEntry.TYPE.USER) {
			entity.setUID(json.has(UID) ? json.getString(UID) : null);
			entity.setSN(json.has(SN) ? json.getString(SN) : null);
			entity.setDisplayName(json.has(DISPLAYNAME) ? json.getString(DISPLAYNAME) : null);
			entity.setUserpwd(json.has(USERPWD) ? json.getString(USERPWD) : null);
			entity.setHomeDirectory(json.has(HOMEDIRECTORY) ? json.getString(HOMEDIRECTORY) : null);
			entity.setMail(json.has(MAIL) ? json.getString(MAIL) : null);
			// Every key that is not in the exclusion list becomes an additional attribute,
			// including dn, uid and the other keys above unless the list names them. With a null
			// list, no key is added at all.
			for (final Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				if (excludeUserAttributes != null && excludeUserAttributes.contains(key) == false) {
					entity.addAdditionalAttribute(key, json.getString(key));
				}
			}
		}

		// This is a separate check and not an else, but TYPE.USER and TYPE.GROUP cannot both
		// match, so at most one branch runs.
		if (entity.getType() == LDIFEntry.TYPE.GROUP) {
			entity.setCloneSourceDN(json.has(CLONESOURCEDN) ? json.getString(CLONESOURCEDN) : null);
		}

		{ // members
			List<MemberEntry> members = new ArrayList<MemberEntry>();
			final JSONArray membersArr = json.has(MEMBERS) ? json.getJSONArray(MEMBERS) : null;
			int len = membersArr != null ? membersArr.length() : 0;
			for (int i = 0; i < len; i++) {
				final JSONObject member = membersArr.getJSONObject(i);
				// Each member's action is overwritten with ADD before it is parsed, so any action
				// in the input is ignored. The caller's JSON member object is changed as well.
				member.put("action", ACTION_ADD_DELETE_UPDATE.ADD.label);
				members.add(new MemberEntry(member));
			}
			// Members are always set, to an empty list when the JSON has no members key.
			entity.setMembers(members);
		}
	}

	/**
	 * Builds a new entity by writing its fields directly. Unlike the other overload, it keeps each
	 * member's own action from the JSON and rejects a clone group that has no source.
	 */
	public static ModifyLocalLDAPEntity fromJSON(final List<String> excludeUserAttributes, final JSONObject json) {
		ModifyLocalLDAPEntity result = new ModifyLocalLDAPEntity();

		AbstractEntity.parse(json, result);
		result.dn = json.has(DN) ? json.getString(DN) : null;

		if (result.type == LDIFEntry.TYPE.USER) {
			result.uid = json.has(UID) ? json.getString(UID) : null;
			result.sn = json.has(SN) ? json.getString(SN) : null;
			result.displayName = json.has(DISPLAYNAME) ? json.getString(DISPLAYNAME) : null;
			result.userpwd = json.has(USERPWD) ? json.getString(USERPWD) : null;
			result.homeDirectory = json.has(HOMEDIRECTORY) ? json.getString(HOMEDIRECTORY) : null;
			result.mail = json.has(MAIL) ? json.getString(MAIL) : null;
			for (final Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				// Here excludeUserAttributes must be non-null for USER entries, because contains
				// is called on it without a check.
				if (excludeUserAttributes.contains(key) == false) {
					result.addAdditionalAttribute(key, json.getString(key));
				}
			}
		} else if (result.type == LDIFEntry.TYPE.GROUP) {
			result.cloneSourceDN = json.has(CLONESOURCEDN) ? json.getString(CLONESOURCEDN) : null;
			// For example, action CLONE with no cloneSourceDN key throws, while UPDATE without
			// that key just leaves the field null.
			if (result.action == ACTION_ADD_DELETE_UPDATE_CLONE.CLONE && result.cloneSourceDN == null)
				throw new IllegalArgumentException("Required parameter 'cloneSourceDN' not set");
		}
		// The member list is always non-null after this method, and it is empty when the JSON has
		// no members array.
		result.members = new ArrayList<MemberEntry>();

		{
			final JSONArray membersArr = json.has(MEMBERS) ? json.getJSONArray(MEMBERS) : null;
			int len = membersArr != null ? membersArr.length() : 0;

			for (int i = 0; i < len; i++) {
				result.members.add(new MemberEntry(membersArr.getJSONObject(i)));
			}
		}
		return result;
	}

	//********************** context *********************************************
	public void setContext(ILog log, ILocalConfig localConfig, Map<String, String> globalContext, Map<String, Object> internalContext) {
		// After this call the getters resolve replacement variables against these maps. The fields
		// themselves and toJSON output stay unresolved.
		this.log = log;
		this.localConfig = localConfig;
		this.globalContext = globalContext;
		this.internalContext = internalContext;
	}

	//********************** toJSON *********************************************
	public JSONObject toJSON(final boolean includeAction) {
		final JSONObject result = new JSONObject();

		// The inherited fields go in first, so the keys written below replace any base key of the
		// same name.
		toJSON(result);

		// The raw field is written, not the getter's resolved value. org.json removes a key when
		// it is put with null, so unset fields do not appear in the output.
		result.put(DN, this.dn);

		if (this.type == LDIFEntry.TYPE.USER) {
			result.put(UID, this.uid);
			result.put(SN, this.sn);
			result.put(DISPLAYNAME, this.displayName);
			result.put(USERPWD, this.userpwd);
			result.put(HOMEDIRECTORY, this.homeDirectory);
			result.put(MAIL, this.mail);
		}

		if (this.type == LDIFEntry.TYPE.GROUP) {
			// The key is written only when a source is set, which keeps output for non-clone
			// groups free of it.
			if (this.cloneSourceDN != null)
				result.put(CLONESOURCEDN, this.cloneSourceDN);
		}

		// A null list writes no key, while an empty list writes an empty array, so a later
		// fromJSON reads both back as an empty list.
		if (this.members != null) {
			final JSONArray membersArr = new JSONArray();
			for (MemberEntry member : this.members) {
				membersArr.put(member.toJSON(includeAction));
			}
			result.put(MEMBERS, membersArr);
		}

		return result;
	}

	public String getCloneSourceDN() {
		// Resolution runs on every call and is not cached, so a changed context gives a different
		// result on the next call.
		if (this.localConfig != null)
			return ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this.localConfig, this.globalContext, this.internalContext, false,
					this.cloneSourceDN);
		return this.cloneSourceDN;
	}

	public void setCloneSourceDN(String cloneSourceDN) {
		this.cloneSourceDN = cloneSourceDN;
	}

	public String getDN() {
		// The same pattern holds in every string getter: the value is resolved only when
		// localConfig is set, and returned raw otherwise.
		if (this.localConfig != null)
			return ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this.localConfig, this.globalContext, this.internalContext, false, this.dn);
		return this.dn;
	}

	public void setDN(String dn) {
		this.dn = dn;
	}

	public String getSN() {
		if (this.localConfig != null)
			return ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this.localConfig, this.globalContext, this.internalContext, false, this.sn);
		return this.sn;
	}

	public void setSN(String sn) {
		this.sn = sn;
	}

	public String getUID() {
		if (this.localConfig != null)
			return ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this.localConfig, this.globalContext, this.internalContext, false, this.uid);
		return this.uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public String getDisplayName() {
		if (this.localConfig != null)
			return ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this.localConfig, this.globalContext, this.internalContext, false,
					this.displayName);
		return this.displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getUserpwd() {
		if (this.localConfig != null)
			return ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this.localConfig, this.globalContext, this.internalContext, false,
					this.userpwd);
		return this.userpwd;
	}

	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}

	public String getHomeDirectory() {
		if (this.localConfig != null)
			return ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this.localConfig, this.globalContext, this.internalContext, false,
					this.homeDirectory);
		return this.homeDirectory;
	}

	public void setHomeDirectory(String homeDirectory) {
		this.homeDirectory = homeDirectory;
	}

	public String getMail() {
		if (this.localConfig != null)
			return ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, this.localConfig, this.globalContext, this.internalContext, false, this.mail);
		return this.mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public Map<String, String> getAdditionalAttributes() {
		// Returns the live map, so changes made by the caller affect this entity.
		return this.additionalAttributes;
	}

	public void addAdditionalAttribute(String name, String value) {
		this.additionalAttributes.put(name, value);
	}

	public List<MemberEntry> getMembers() {
		// Returns the live list, which may be null.
		return members;
	}

	public void setMembers(List<MemberEntry> members) {
		this.members = members;
	}

	public String toString() {
		// Uses the raw dn rather than the resolved one, and it needs action and type to be set.
		return this.action.label + " - " + this.type.label + " dn '" + this.dn + "'";
	}
}
