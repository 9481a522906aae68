/*
 * Represents one access-control entry as a JSON object, created either from a server response or
 * from a chosen access level and user or group. The ACCESSTYPE enum maps four named levels to
 * fixed accessType/accessMask pairs and back, and getAccessEnum uses the pair read from the JSON
 * to find the level. Getters read the JSON on each call, returning null for missing strings and -1
 * for missing integers. The isNew flag separates entries built locally from those read from a
 * response, until resetIsNew clears it.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult;

import org.json.JSONObject;

/**
{
    "accessType": 1,
    "permissionSource": 0,
    "accessMask": 132599,
    "emailAddress": "user@example.com",
    "displayName": "Sample User",
    "id": "sampleuser",
    "granteeType": 1,
    "inheritableDepth": 0,
    "granteeName": "sampleuser"
}
 */
public class P8InstancePermission {

	/**
	 * owner = [1, 998903]
	 * author = [1, 132599]
	 * reader = [1, 131201]
	 * noaccess = [2, 984535]
	 * 
	 */
	public enum ACCESSTYPE {
		/**
		 * Each constant's pair must be unique, since the reverse parse matches both numbers and
		 * returns the first constant that fits.
		 */
		OWNER(1, 998903, "owner", "Owner"),
		AUTHOR(1, 132599, "author", "Author"),
		READER(1, 131201, "reader", "Reader"),
		NOACCESS(2, 984535, "no access", "No access");
		
		public final int accessType;
		public final int accessMask;
		public final String label;
		public final String labelUpper;
		
		private ACCESSTYPE(int accessType, int accessMask, String label, String labelUpper) {
			this.accessType = accessType;
			this.accessMask = accessMask;
			this.label = label;
			this.labelUpper = labelUpper;
		}
		
		/**
		 * Compares against label case-insensitively, so "READER" gives READER and "No Access"
		 * gives NOACCESS, but "noaccess" throws because the label has a space; null never matches
		 * and throws with the text null.
		 */
		public static ACCESSTYPE parse(String value) {
			if (ACCESSTYPE.OWNER.label.equalsIgnoreCase(value)) return ACCESSTYPE.OWNER;
			if (ACCESSTYPE.AUTHOR.label.equalsIgnoreCase(value)) return ACCESSTYPE.AUTHOR;
			if (ACCESSTYPE.READER.label.equalsIgnoreCase(value)) return ACCESSTYPE.READER;
			if (ACCESSTYPE.NOACCESS.label.equalsIgnoreCase(value)) return ACCESSTYPE.NOACCESS;
			throw new IllegalArgumentException(new StringBuilder(String.valueOf(value)).append(" is not a valid type. Valid are [").append(ACCESSTYPE.OWNER.label).append(", ").append(ACCESSTYPE.AUTHOR.label).append(", ").append(ACCESSTYPE.READER.label).append(", ").append(ACCESSTYPE.NOACCESS.label).append("]").toString());
		}
		
		/**
		 * Both numbers must match: (1, 131201) gives READER, while (2, 132599) or (1, 0) throw
		 * IllegalArgumentException, whose message starts with the accessType only.
		 */
		public static ACCESSTYPE parse(int accessType, int accessMask) {
			if (ACCESSTYPE.OWNER.accessType == accessType && ACCESSTYPE.OWNER.accessMask == accessMask) return ACCESSTYPE.OWNER;
			if (ACCESSTYPE.AUTHOR.accessType == accessType && ACCESSTYPE.AUTHOR.accessMask == accessMask) return ACCESSTYPE.AUTHOR;
			if (ACCESSTYPE.READER.accessType == accessType && ACCESSTYPE.READER.accessMask == accessMask) return ACCESSTYPE.READER;
			if (ACCESSTYPE.NOACCESS.accessType == accessType && ACCESSTYPE.NOACCESS.accessMask == accessMask) return ACCESSTYPE.NOACCESS;
			throw new IllegalArgumentException(new StringBuilder(String.valueOf(accessType)).append(" is not a valid type. Valid are [Owner '").append(ACCESSTYPE.OWNER.accessType).append("/").append(ACCESSTYPE.OWNER.accessMask).append("', Author '").append(ACCESSTYPE.AUTHOR.accessType).append("/").append(ACCESSTYPE.AUTHOR.accessMask).append("', Reader '").append(ACCESSTYPE.READER.accessType).append("/").append(ACCESSTYPE.READER.accessMask).append("', No Access '").append(ACCESSTYPE.NOACCESS.accessType).append("/").append(ACCESSTYPE.NOACCESS.accessMask).append("']").toString());
		}
	}
	
	private JSONObject defaultInstancePermission;
	/**
	 * Public and also exposed through isNew() and resetIsNew(); true only after the constructor
	 * that builds from an access level.
	 */
	public boolean isNew;
	
	/**
	 * Constructor to create an instance
	 * 
	 * @param userOrGroup permission object to grant access for
	 */
	public P8InstancePermission(ACCESSTYPE accessType, P8UserGroupSearchResult.P8UserGroup userOrGroup) {
		// Builds the JSON in the same shape as an entry from a response, so the getters and the
		// list serialiser treat both kinds alike.
		isNew = true;
		JSONObject json = new JSONObject();
		json.put("accessType", accessType.accessType);
		json.put("accessMask", accessType.accessMask);
		// A null email address is stored as an empty string, so getEmailAddress returns "" rather
		// than null for such entries.
		json.put("emailAddress", (userOrGroup.emailAddress != null) ? userOrGroup.emailAddress : "");
		json.put("displayName", userOrGroup.displayName);
		// New entries get permission source 0 and inheritable depth 0 as fixed values.
		json.put("permissionSource", 0);
		json.put("id", userOrGroup.id);
		// The grantee type follows isGroup on the user or group, using the numeric value of the
		// matching GRANTEETYPE constant.
		json.put("granteeType", userOrGroup.isGroup() ? GRANTEETYPE.GROUP.value : GRANTEETYPE.USER.value);
		json.put("inheritableDepth", 0);
		json.put("granteeName", userOrGroup.shortName);
		
		this.defaultInstancePermission = json;
	}
	
	public P8InstancePermission(JSONObject json) {
		isNew = false;
		defaultInstancePermission = json;
	}
	
	public String getId() {
		return defaultInstancePermission.has("id") ? defaultInstancePermission.getString("id") : null;
	}
	
	public String getDisplayName() {
		return defaultInstancePermission.has("displayName") ? defaultInstancePermission.getString("displayName") : null;
	}
	
	public String getGranteeName() {
		return defaultInstancePermission.has("granteeName") ? defaultInstancePermission.getString("granteeName") : null;
	}
	
	public String getEmailAddress() {
		return defaultInstancePermission.has("emailAddress") ? defaultInstancePermission.getString("emailAddress") : null;
	}
	
	/**
	 * Throws IllegalArgumentException when the entry carries a pair outside the four levels,
	 * including -1 from a missing key.
	 */
	public ACCESSTYPE getAccessEnum() {
		return ACCESSTYPE.parse(getAccessType(), getAccessMask());
	}
	
	public int getAccessType() {
		// -1 marks a missing key; it matches no ACCESSTYPE pair.
		return defaultInstancePermission.has("accessType") ? defaultInstancePermission.getInt("accessType") : -1;
	}
	
	public int getPermissionSource() {
		return defaultInstancePermission.has("permissionSource") ? defaultInstancePermission.getInt("permissionSource") : -1;
	}
	
	public int getAccessMask() {
		return defaultInstancePermission.has("accessMask") ? defaultInstancePermission.getInt("accessMask") : -1;
	}
	
	public int getGranteeType() {
		return defaultInstancePermission.has("granteeType") ? defaultInstancePermission.getInt("granteeType") : -1;
	}
	
	public GRANTEETYPE getGranteeTypeEnum() {
		return GRANTEETYPE.parse(getGranteeType());
	}
	
	public int getInheritableDepth() {
		return defaultInstancePermission.has("inheritableDepth") ? defaultInstancePermission.getInt("inheritableDepth") : -1;
	}
	
	public boolean isNew() {
		return isNew;
	}

	/**
	 * Sets the status of the permission to 'inserted' = not new 
	 */
	public void resetIsNew() {
		this.isNew = false;
	}
	
	public String toString() {
		// Calls getAccessEnum, so an entry with an unknown type/mask pair makes toString throw
		// instead of printing.
		return new StringBuilder("Default Instance Permission: '").append(getDisplayName()).append("' ").append("(").append(getId()).append("), granteeType '").append(getGranteeTypeEnum().label).append("' (").append(getGranteeType()).append("), access '").append(getAccessEnum().label).append("' (accessType '").append(getAccessType()).append("'/accessMask '").append(getAccessMask()).append("')").toString();
	}
}
