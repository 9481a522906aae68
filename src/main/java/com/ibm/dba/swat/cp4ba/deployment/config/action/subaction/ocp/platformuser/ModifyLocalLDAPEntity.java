/*
 * Describes one LDAP user or group entry to add, delete, update or clone in a local directory,
 * built from constructors or JSON and written back out as JSON. The two static fromJSON variants
 * read the same keys: one fills any IModifyLocalLDAPEntity through its setters and forces every
 * member action to add, the other builds a new instance, keeps member actions as given and rejects
 * a group clone without a source DN. Once setContext supplies a config, most string getters
 * resolve replacement variables on every call; before that they return the stored text unchanged.
 * getUserpwd swaps the marker "-generated-" for a random password and caches it.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ResolveVariablesWrapper;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.StringUtil;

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
	public static final String GENERATEDUSERPWDLENGTH = "generatedUserPasswordLength";
	public static final String HOMEDIRECTORY = "homeDirectory";
	public static final String MAIL = "mail";
	protected static final String CLONESOURCEDN = "cloneSourceDN";
	public static final String MEMBERS = "members";
	
	/**
	 * One member DN of a group entry, with an optional add/delete/update action that says what to
	 * do with that membership.
	 */
	public static class MemberEntry{
		public ACTION_ADD_DELETE_UPDATE action;
		public String dn;
		public MemberEntry(ACTION_ADD_DELETE_UPDATE action, String dn) {
			this.action = action;
			this.dn = dn;
		}
		/**
		 * A missing "action" or "dn" key leaves that field null; only the dn goes through
		 * r.resolve, while the action label is parsed as written.
		 */
		public MemberEntry(ResolveVariablesWrapper r, JSONObject o) {
			action = o.has("action") ? ACTION_ADD_DELETE_UPDATE.parse(o.getString("action")) : null;
			dn = o.has(DN)?r.resolve(o.getString(DN)):null;
		}
		
		/**
		 * The action is left out when includeAction is false or the action is null, which gives a
		 * plain DN list for output.
		 */
		public JSONObject toJSON(boolean includeAction) {
			JSONObject json = new JSONObject();
			if(includeAction && action!=null)
				json.put("action",action.label);
			json.put(DN, dn);
			return json;
		}
		@Override
		public String toString() {
			return action.label+" - '"+dn+"'";
		}
	}
	
	/**
	 * Source group DN for a CLONE; JSON reads and writes it only for GROUP entries.
	 */
	protected String cloneSourceDN;
	
	/**
	 * Extra user attributes taken from JSON keys that are not in the exclusion list; the user
	 * constructor replaces this map with the caller's own.
	 */
	protected Map<String,String> additionalAttributes = new HashMap<>();

	protected String dn;
	protected String uid;
	protected String sn;
	protected String userPwd;
	/**
	 * Cache for the random password made on the first getUserpwd call, so later calls return the
	 * same value.
	 */
	protected String generatedUserPwd;
	/**
	 * Length used for a generated password; null means the default of 5 in getUserpwd.
	 */
	protected Integer generatedUserPwdLen;
	protected String homeDirectory;
	protected String mail;
	protected String displayName;
	protected List<MemberEntry> members;
	/**
	 * These four are set together by setContext; a non-null localConfig switches the getters to
	 * variable resolution.
	 */
	protected ILog log;
	protected ILocalConfig localConfig;
	protected Map<String,Object> globalContext;
	protected Map<String,Object> internalContext;
	
	public ModifyLocalLDAPEntity() {
	}
	
	public ModifyLocalLDAPEntity(String cn, com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE action, LDIFEntry.TYPE type) {
		super(cn,action, type);
	}
	
	public ModifyLocalLDAPEntity(String cn, com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE action, LDIFEntry.TYPE type) {
		super(cn,action, type);
	}

	
	/**
	 * Entry used only for deletion: cn is null, the action is fixed to DELETE and only the dn
	 * identifies the target.
	 */
	public ModifyLocalLDAPEntity(LDIFEntry.TYPE type, String dn) {
		super(null, ACTION_ADD_DELETE_UPDATE_CLONE.DELETE, type);
		this.dn = dn;
	}
	public ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE action, String dn, String uid, String cn, String sn, String displayName, String userpwd, Integer generatedUserPwdLen, String homeDirectory, String mail,
			Map<String, String> additionalAttributes, List<MemberEntry> members) {
		super(cn, action, LDIFEntry.TYPE.USER);
		this.dn = dn;
		this.uid = uid;
		this.sn = sn;
		// Falls back to the cn, so cn "jdoe" with a null displayName stores "jdoe".
		this.displayName = displayName!=null ? displayName : cn;
		this.userPwd = userpwd;
		this.generatedUserPwdLen = generatedUserPwdLen;
		this.homeDirectory = homeDirectory;
		this.mail = mail;
		this.additionalAttributes = additionalAttributes;
		this.members = members;
	}

	public ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE action, String dn, String cn, List<MemberEntry> members) {
		super(cn, action, LDIFEntry.TYPE.GROUP);
		this.dn = dn;
		this.members = members;
	}
	
	/**
	 * Takes cloneSource before dn; the type is fixed to GROUP, but the action is whatever the
	 * caller passes.
	 */
	public ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE action, String cloneSource, String dn, String cn) {
		super(cn, action, LDIFEntry.TYPE.GROUP);
		this.cloneSourceDN =cloneSource;
		this.dn = dn;
	}
	public static void fromJSON(ResolveVariablesWrapper r, IModifyLocalLDAPEntity entity, List<String> excludeUserAttributes, JSONObject o) {
		// The common fields are parsed first, so the getType checks below see the type from this
		// JSON.
		parse(o,entity);
		// Stored unresolved; getDN resolves variables later, once a context is set.
		entity.setDN(o.has(DN)?o.getString(DN):null);
		
		if(entity.getType()==LDIFEntry.TYPE.USER) {
			entity.setUID(o.has(UID)?o.getString(UID):null);
			entity.setSN(o.has(SN)?o.getString(SN):null);
			entity.setDisplayName(o.has(DISPLAYNAME)?o.getString(DISPLAYNAME):null);
			entity.setUserpwd(o.has(USERPWD)?o.getString(USERPWD):null);
			entity.setGeneratedUserpwdLength(o.has(GENERATEDUSERPWDLENGTH)?o.getInt(GENERATEDUSERPWDLENGTH):null);
			entity.setHomeDirectory(o.has(HOMEDIRECTORY)?o.getString(HOMEDIRECTORY):null);
			entity.setMail(o.has(MAIL)?o.getString(MAIL):null);
			// Walks every key of the object, including dn, uid and the other named keys, so the
			// exclusion list must name them or they are also copied as additional attributes.
			Iterator<String> it = o.keys();
			while(it.hasNext()) {
				String key = it.next();
				// With a null exclusion list no additional attributes are added at all.
				if(excludeUserAttributes!=null && !excludeUserAttributes.contains(key))
					entity.addAdditionalAttribute(key, o.getString(key));
			}
		}
		
		if(entity.getType()==LDIFEntry.TYPE.GROUP) {
			entity.setCloneSourceDN(o.has(CLONESOURCEDN)?o.getString(CLONESOURCEDN):null);
		}
		
		List<MemberEntry> members = new ArrayList<>();
		JSONArray array = o.has(MEMBERS)?o.getJSONArray(MEMBERS):null;
		int len = array!=null?array.length():0;
		for(int i=0; i<len; i++) {
			JSONObject el = array.getJSONObject(i);
			// Overwrites any action in the element with "add" and changes the caller's JSON in
			// place before the member is built.
			el.put("action", ACTION_ADD_DELETE_UPDATE.ADD.label);
			members.add(new MemberEntry(r, el));
		}
		
		// Always sets a list, which is empty when the JSON has no "members" key.
		entity.setMembers(members);
	}
	
	/**
	 * Same key layout as the variant above, but it writes the fields directly and keeps each
	 * member's own action, which may be null.
	 */
	public static ModifyLocalLDAPEntity fromJSON(ResolveVariablesWrapper ctx, List<String> excludeUserAttributes, JSONObject o) {
		ModifyLocalLDAPEntity result = new ModifyLocalLDAPEntity();
		parse(o,result);
		result.dn = o.has(DN)?o.getString(DN):null;
		
		if(result.type==LDIFEntry.TYPE.USER) {
			result.uid = o.has(UID)?o.getString(UID):null;
			result.sn = o.has(SN)?o.getString(SN):null;
			result.displayName = o.has(DISPLAYNAME)?o.getString(DISPLAYNAME):null;
			result.userPwd = o.has(USERPWD)?o.getString(USERPWD):null;
			result.setGeneratedUserpwdLength(o.has(GENERATEDUSERPWDLENGTH)?o.getInt(GENERATEDUSERPWDLENGTH):null);
			result.homeDirectory = o.has(HOMEDIRECTORY)?o.getString(HOMEDIRECTORY):null;
			result.mail = o.has(MAIL)?o.getString(MAIL):null;
			Iterator<String> it = o.keys();
			while(it.hasNext()) {
				String key = it.next();
				// excludeUserAttributes must be non-null for USER entries here, because it is read
				// without a null check.
				if(!excludeUserAttributes.contains(key))
					result.addAdditionalAttribute(key, o.getString(key));
			}
		}
		else if(result.type==LDIFEntry.TYPE.GROUP) {
			result.cloneSourceDN = o.has(CLONESOURCEDN)?o.getString(CLONESOURCEDN):null;
			// The source DN is required only for a group CLONE; user entries are never checked.
			if(result.action==ACTION_ADD_DELETE_UPDATE_CLONE.CLONE && result.cloneSourceDN==null)
				throw new IllegalArgumentException("Required parameter 'cloneSourceDN' not set");
		}

		result.members = new ArrayList<>();
		JSONArray array = o.has(MEMBERS)?o.getJSONArray(MEMBERS):null;
		int len = array!=null?array.length():0;
		for(int i=0; i<len; i++) {
			result.members.add(new MemberEntry(ctx, array.getJSONObject(i)));
		}
		
		return result;
	}
	@Override
	public void setContext(ILog log, ILocalConfig localConfig, Map<String,Object> globalContext,Map<String,Object> internalContext) {
		this.log = log;
		this.localConfig = localConfig;
		this.globalContext = globalContext;
		this.internalContext= internalContext;
	}
	
	@Override
	public JSONObject toJSON(boolean includeAction) {
		JSONObject result = new JSONObject();
		// The common fields go in first; the fields below are added to the same object.
		toJSON(result);
		result.put(DN, dn);
		
		if(type==LDIFEntry.TYPE.USER) {
			result.put(UID, uid);
			result.put(SN, sn);
			result.put(DISPLAYNAME, displayName);
			// Writes the raw stored value, so a "-generated-" marker is kept rather than the
			// generated password, and reading the JSON back generates again.
			result.put(USERPWD, userPwd);
			if(generatedUserPwdLen!=null)
				result.put(GENERATEDUSERPWDLENGTH, generatedUserPwdLen);
			result.put(HOMEDIRECTORY, homeDirectory);
			result.put(MAIL, mail);
		}
		if(type==LDIFEntry.TYPE.GROUP) {
			if(cloneSourceDN!=null)
				result.put(CLONESOURCEDN, cloneSourceDN);
		}

		// The members key is omitted only when the list is null; an empty list becomes an empty
		// array.
		if(members!=null) {
			JSONArray array = new JSONArray();
			for(MemberEntry o:members)
				array.put(o.toJSON(includeAction));
			result.put(MEMBERS, array);
		}
		
		return result;
	}
	@Override
	public String getCloneSourceDN() {
		// Without a localConfig the stored string is returned unchanged; with one, the same
		// resolver call as the other getters is used.
		return localConfig!=null?ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, cloneSourceDN):cloneSourceDN;
	}
	@Override
	public void setCloneSourceDN(String cloneSourceDN) {
		this.cloneSourceDN = cloneSourceDN;
	}
	@Override
	public String getDN() {
		return localConfig!=null?ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, dn):dn;
	}
	@Override
	public void setDN(String dn) {
		this.dn = dn;
	}
	@Override
	public String getSN() {
		return localConfig!=null?ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, sn):sn;
	}
	@Override
	public void setSN(String sn) {
		this.sn = sn;
	}
	@Override
	public String getUID() {
		return localConfig!=null?ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, uid):uid;
	}
	@Override
	public void setUID(String uid) {
		this.uid = uid;
	}
	
	@Override
	public String getDisplayName() {
		return localConfig!=null?ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, displayName):displayName;
	}

	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public boolean isGeneratePwd() {
		// Compares the resolved value, so a variable that resolves to "-generated-" also turns on
		// generation.
		return "-generated-".equals(getUserpwdInternal());
	}

	@Override
	public String getUserpwd() {
		// Once generated, the cached value wins even if setUserpwd later stores a different
		// password.
		if(generatedUserPwd!=null)
			return generatedUserPwd;
		if(isGeneratePwd()) {
			// A null length gives a random 5-character alphanumeric password; a length of 12 gives
			// 12 characters.
			generatedUserPwd = StringUtil.getRandomAlphaNumericString(generatedUserPwdLen!=null?generatedUserPwdLen:5);
			return generatedUserPwd;
		}
		return getUserpwdInternal();
	}
	private String getUserpwdInternal() {
		return localConfig!=null?ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, userPwd):userPwd;
	}
	@Override
	public void setUserpwd(String userpwd) {
		this.userPwd = userpwd;
	}
	@Override
	public Integer getGeneratedUserpwdLength() {
		return generatedUserPwdLen;
	}
	@Override
	public void setGeneratedUserpwdLength(Integer generatedUserpwdLength) {
		this.generatedUserPwdLen = generatedUserpwdLength;
	}
	
	@Override
	public String getHomeDirectory() {
		return localConfig!=null?ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, homeDirectory):homeDirectory;
	}
	@Override
	public void setHomeDirectory(String homeDirectory) {
		this.homeDirectory = homeDirectory;
	}
	@Override
	public String getMail() {
		return localConfig!=null?ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, mail):mail;
	}
	@Override
	public void setMail(String mail) {
		this.mail = mail;
	}

	@Override
	public Map<String, String> getAdditionalAttributes() {
		// Returns the live map, so callers that change it change this entry.
		return additionalAttributes;
	}

	@Override
	public void addAdditionalAttribute(String name, String value) {
		additionalAttributes.put(name, value);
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
		// Uses the stored dn without variable resolution.
		return action.label+" - "+type.label+" dn '"+dn+"'";
	}
}
