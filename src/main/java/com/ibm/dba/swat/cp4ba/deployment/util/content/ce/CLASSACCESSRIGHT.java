/*
 * Translates class access rights between readable labels, enum constants and integer access-mask
 * bits, using two preset families: default-instance-security levels (DIS_*) and class-security
 * levels (S_*). Comma-separated text is parsed left to right. A preset name replaces the whole
 * list with the decoded preset mask, a "!"-prefixed label removes every entry carrying that bit,
 * and any other label is added once. Masks or AccessPermission objects are decoded back into lists
 * by bit tests, and getAccessMask and serializeToString turn lists back into a mask or a label
 * string. The two AccessPermissionList overloads combine decoding with grantee headers to produce
 * indented text.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.security.AccessPermission;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum CLASSACCESSRIGHT {
	
	/**
	 * Each constant carries a display label used by parse, the library AccessRight, and the same
	 * right as a raw int bit; the decoders and presets use only the int.
	 */
	VIEWALLPROPERTIES	("View all properties"		, AccessRight.READ			 				,	1		), // -> View Properties
	MODIFYALLPROPERTIES	("Modify all properties"	, AccessRight.WRITE			 				,	2		), // -> Modify Properties
	DEPLOY				("Deploy"					, AccessRight.RESERVED12 					,	4096	),
	ARCHIVE				("Archive"					, AccessRight.RESERVED13 					,	8192	),
	VIEWCONTENT			("View content"				, AccessRight.VIEW_CONTENT   				,	128		),
	/**
	 * LINK and LINK_SECURITY share bit 16, and CREATECHILD and CREATECHILD_SECURITY share bit 512.
	 * Decoding a mask therefore always yields LINK and CREATECHILD, and a "!" removal of either
	 * twin drops both.
	 */
	LINK				("Link a document / annotate"		, AccessRight.LINK		 			,	16		),			// override by 'LINK_SECURITY'
	LINK_SECURITY		("Link"						, AccessRight.LINK		 					,	16		),
	PUBLISH				("Publish"					, AccessRight.PUBLISH 						,	2048	),
	CREATEINSTANCE		("Create instance"			, AccessRight.CREATE_INSTANCE 				,	256		),
	CHANGESTATE			("Change state"				, AccessRight.CHANGE_STATE 					,	1024	),
	MINORVERSION		("Minor versioning"			, AccessRight.MINOR_VERSION					,	64		),
	MAJORVERSION		("Major versioning"			, AccessRight.MAJOR_VERSION					,	4		),
	DELETE				("Delete"					, AccessRight.DELETE 						,	65536	),
	READACL				("Read permissions"			, AccessRight.READ_ACL  					,	131072	), // -> Read Security
	WRITEACL			("Modify permissions"		, AccessRight.WRITE_ACL 					,	262144	), // -> Modify Security
	WRITEOWNER			("Modify owner"				, AccessRight.WRITE_OWNER  					,	524288	),
	DELEGATEACCESS		("Delegate access"			, AccessRight.DELEGATE_ACCESS				,	8		),
	UNLINK				("Unlink document"			, AccessRight.UNLINK		  				,	32		),
	CREATECHILD			("Create subfolder"			, AccessRight.CREATE_CHILD 					,	512		), // override by 'CREATECHILD_SECURITY' in security context
	CREATECHILD_SECURITY("Create subclass"			, AccessRight.CREATE_CHILD 					,	512		) // -> Create Child Class
	;
	
	private static int DIS_FULL_CONTROL_LEVEL;	// full control = |, ==> so all bits are to be set
	private static int DIS_MINOR_VERSIONING_LEVEL;	// minor versioning = |, ==> so all bits are to be set
	private static int DIS_MAJOR_VERSIONING_LEVEL;	// major versioning = |, ==> so all bits are to be set
	private static int DIS_MODIFY_PROPERTIES_LEVEL;	// modify properties = |, ==> so all bits are to be set
	private static int DIS_VIEW_CONTENT_LEVEL;	// view content = |, ==> so all bits are to be set
	private static int DIS_VIEW_PROPERTIES_LEVEL;	// view properties = |, ==> so all bits are to be set
	static {
		// Covers every constant except DELEGATEACCESS (8), CREATECHILD (512) and the two
		// *_SECURITY twins; the ORed value is 998903.
		DIS_FULL_CONTROL_LEVEL =  VIEWALLPROPERTIES.accessRightInt
								| MODIFYALLPROPERTIES.accessRightInt
								| DEPLOY.accessRightInt
								| ARCHIVE.accessRightInt
								| VIEWCONTENT.accessRightInt
								| LINK.accessRightInt
								| PUBLISH.accessRightInt
								| CREATEINSTANCE.accessRightInt
								| CHANGESTATE.accessRightInt
								| MINORVERSION.accessRightInt
								| MAJORVERSION.accessRightInt
								| DELETE.accessRightInt
								| READACL.accessRightInt
								| WRITEACL.accessRightInt
								| WRITEOWNER.accessRightInt
								| UNLINK.accessRightInt
								;
		DIS_MINOR_VERSIONING_LEVEL =  VIEWALLPROPERTIES.accessRightInt
									| MODIFYALLPROPERTIES.accessRightInt
									| VIEWCONTENT.accessRightInt
									| LINK.accessRightInt
									| CREATEINSTANCE.accessRightInt
									| CHANGESTATE.accessRightInt
									| MINORVERSION.accessRightInt
									| READACL.accessRightInt
									| UNLINK.accessRightInt
									;
		DIS_MAJOR_VERSIONING_LEVEL =  VIEWALLPROPERTIES.accessRightInt
									| MODIFYALLPROPERTIES.accessRightInt
									| VIEWCONTENT.accessRightInt
									| LINK.accessRightInt
									| CREATEINSTANCE.accessRightInt
									| CHANGESTATE.accessRightInt
									| MINORVERSION.accessRightInt
									| MAJORVERSION.accessRightInt
									| READACL.accessRightInt
									| UNLINK.accessRightInt
									;
		DIS_MODIFY_PROPERTIES_LEVEL =  VIEWALLPROPERTIES.accessRightInt
										| MODIFYALLPROPERTIES.accessRightInt
										| VIEWCONTENT.accessRightInt
										| LINK.accessRightInt
										| CREATEINSTANCE.accessRightInt
										| CHANGESTATE.accessRightInt
										| READACL.accessRightInt
										| UNLINK.accessRightInt
										;
		DIS_VIEW_CONTENT_LEVEL =  VIEWALLPROPERTIES.accessRightInt
								| VIEWCONTENT.accessRightInt
								| READACL.accessRightInt
								;
		// 1 | 131072 = 131073, so a "View properties" token in a default-instance list yields
		// exactly [VIEWALLPROPERTIES, READACL].
		DIS_VIEW_PROPERTIES_LEVEL =  VIEWALLPROPERTIES.accessRightInt
									| READACL.accessRightInt
									;
	}
	
	private static int S_FULL_CONTROL_LEVEL;	// full control = |, ==> so all bits are to be set
	private static int S_MODIFY_PROPERTIES_LEVEL;	// modify properties = |, ==> so all bits are to be set
	private static int S_LINK_LEVEL;	// link = |, ==> so all bits are to be set
	private static int S_VIEW_PROPERTIES_LEVEL;	// view properties = |, ==> so all bits are to be set
	static {
		// Uses the *_SECURITY twins, but their bits are the same as LINK and CREATECHILD. The
		// total is 983827, which decodes to VIEWALLPROPERTIES, MODIFYALLPROPERTIES, LINK,
		// CREATEINSTANCE, CREATECHILD, DELETE, READACL, WRITEACL and WRITEOWNER.
		S_FULL_CONTROL_LEVEL =  VIEWALLPROPERTIES.accessRightInt
								| MODIFYALLPROPERTIES.accessRightInt
								| LINK_SECURITY.accessRightInt
								| CREATEINSTANCE.accessRightInt
								| CREATECHILD_SECURITY.accessRightInt
								| DELETE.accessRightInt
								| READACL.accessRightInt
								| WRITEACL.accessRightInt
								| WRITEOWNER.accessRightInt
								;
		S_MODIFY_PROPERTIES_LEVEL =  VIEWALLPROPERTIES.accessRightInt
									| MODIFYALLPROPERTIES.accessRightInt
									| LINK_SECURITY.accessRightInt
									| CREATEINSTANCE.accessRightInt
									| CREATECHILD_SECURITY.accessRightInt
									| READACL.accessRightInt
									;
		// 1 | 16 | 131072 = 131089; LINK and LINK_SECURITY contribute the identical bit 16 here.
		S_LINK_LEVEL =  VIEWALLPROPERTIES.accessRightInt
						| LINK.accessRightInt
						| READACL.accessRightInt
						;
		S_VIEW_PROPERTIES_LEVEL =  VIEWALLPROPERTIES.accessRightInt
									| READACL.accessRightInt
									;
	}
	private final String label;
	private final AccessRight accessRight;
	/**
	 * The single bit this right occupies in an access mask; getAccessMask ORs these, and the
	 * decoders test them with &.
	 */
	private final int accessRightInt;
	
	CLASSACCESSRIGHT(String label, AccessRight accessRight, int accessRightInt) {
		this.label = label;
		this.accessRight = accessRight;
		this.accessRightInt = accessRightInt;
	}
	
	public AccessRight getAccessRight() {
		return accessRight;
	}
	
	public int getAccessRightInt() {
		return accessRightInt;
	}
	
	@Override
	public String toString() {
		// For example, READACL renders as "Read permissions (READACL)". This form appears in the
		// text produced by the AccessPermissionList overloads.
		return new StringBuilder().append(label).append(" (").append(name()).append(")").toString();
	}
	
	/**
	 * Matches the label case-insensitively, but not the constant name or trimmed text, so "
	 * Delete" fails. A null value matches nothing and ends in the exception below. Labels are
	 * tested in this order, and the first match wins.
	 */
	public static CLASSACCESSRIGHT parse(String value) {
		if      (VIEWALLPROPERTIES	.label.equalsIgnoreCase(value)) return VIEWALLPROPERTIES;
		else if (MODIFYALLPROPERTIES.label.equalsIgnoreCase(value)) return MODIFYALLPROPERTIES;
		else if (VIEWCONTENT		.label.equalsIgnoreCase(value)) return VIEWCONTENT;
		else if (DEPLOY				.label.equalsIgnoreCase(value)) return DEPLOY;
		else if (ARCHIVE			.label.equalsIgnoreCase(value)) return ARCHIVE;
		else if (LINK				.label.equalsIgnoreCase(value)) return LINK;
		else if (LINK_SECURITY		.label.equalsIgnoreCase(value)) return LINK_SECURITY;
		else if (PUBLISH			.label.equalsIgnoreCase(value)) return PUBLISH;
		else if (CREATEINSTANCE		.label.equalsIgnoreCase(value)) return CREATEINSTANCE;
		else if (CHANGESTATE		.label.equalsIgnoreCase(value)) return CHANGESTATE;
		else if (MINORVERSION		.label.equalsIgnoreCase(value)) return MINORVERSION;
		else if (MAJORVERSION		.label.equalsIgnoreCase(value)) return MAJORVERSION;
		else if (DELETE				.label.equalsIgnoreCase(value)) return DELETE;
		else if (READACL			.label.equalsIgnoreCase(value)) return READACL;
		else if (WRITEACL			.label.equalsIgnoreCase(value)) return WRITEACL;
		else if (WRITEOWNER			.label.equalsIgnoreCase(value)) return WRITEOWNER;
		else if (DELEGATEACCESS		.label.equalsIgnoreCase(value)) return DELEGATEACCESS;
		else if (UNLINK				.label.equalsIgnoreCase(value)) return UNLINK;
		else if (CREATECHILD		.label.equalsIgnoreCase(value)) return CREATECHILD;
		else if (CREATECHILD_SECURITY	.label.equalsIgnoreCase(value)) return CREATECHILD_SECURITY;
		else {
			throw new IllegalArgumentException(new StringBuilder().append(value).append(" is not a known access right").toString());
		}
	}
	
	/**
	 * Converts labels one by one, keeping order and duplicates; the first unknown label aborts the
	 * whole call with IllegalArgumentException.
	 */
	public static List<CLASSACCESSRIGHT> parse(List<String> accessRights) {
		List<CLASSACCESSRIGHT> result = new ArrayList<>();
		for (String accessRight : accessRights) {
			result.add(parse(accessRight));
		}
		return result;
	}
	
	/**
	 * Tokens are processed in order and are not trimmed. A preset token reassigns result,
	 * discarding everything gathered before it, so presets must come first. For example,
	 * "Delete,View properties" ends as [VIEWALLPROPERTIES, READACL], while "View
	 * properties,Delete" ends as [VIEWALLPROPERTIES, READACL, DELETE].
	 */
	public static List<CLASSACCESSRIGHT> parseStringListDefaultInstanceSecurity(String accessRightsStr) {
		List<CLASSACCESSRIGHT> result = new ArrayList<>();
		String[] accessRights = accessRightsStr.split(",");
		for (int i=0, size=accessRights.length; i<size; i++) {
			// These preset checks run before the single-label branch. "View content", "Minor
			// versioning" and "Major versioning" equal the labels of VIEWCONTENT, MINORVERSION and
			// MAJORVERSION, so such tokens always expand to the preset rather than adding that one
			// right.
			if ("Full control".equalsIgnoreCase(accessRights[i])) { // is joker ?
				result = parseDefaultInstanceSecurity(DIS_FULL_CONTROL_LEVEL);
			} else if ("Minor versioning".equalsIgnoreCase(accessRights[i])) { // is joker ?
				result = parseDefaultInstanceSecurity(DIS_MINOR_VERSIONING_LEVEL);
			} else if ("Major versioning".equalsIgnoreCase(accessRights[i])) { // is joker ?
				result = parseDefaultInstanceSecurity(DIS_MAJOR_VERSIONING_LEVEL);
			} else if ("Modify properties".equalsIgnoreCase(accessRights[i])) { // is joker ?
				result = parseDefaultInstanceSecurity(DIS_MODIFY_PROPERTIES_LEVEL);
			} else if ("View content".equalsIgnoreCase(accessRights[i])) {	 // is joker ?
				result = parseDefaultInstanceSecurity(DIS_VIEW_CONTENT_LEVEL);
			} else if ("View properties".equalsIgnoreCase(accessRights[i])) {	 // is joker ?
				result = parseDefaultInstanceSecurity(DIS_VIEW_PROPERTIES_LEVEL);
			} else if (accessRights[i].startsWith("!")) { // is NO access for right ?
				// The label after "!" goes through parse, so an unknown label throws here just as
				// in the add branch.
				final int removedBit = parse(accessRights[i].substring(1,accessRights[i].length())).accessRightInt;
				result.removeIf(r -> r.accessRightInt == removedBit);
			} else {
				CLASSACCESSRIGHT accessRight = parse(accessRights[i]);
				// Keeps each constant at most once when it is named repeatedly or already supplied
				// by a preset.
				if (result.contains(accessRight)) continue;
				else result.add(accessRight);
			}
		}
		return result;
	}
	
	/**
	 * Follows the same ordered token rules as the default-instance variant but with the S_*
	 * presets. The token "Link" hits the preset branch first, so it expands to S_LINK_LEVEL and
	 * never adds LINK_SECURITY alone.
	 */
	public static List<CLASSACCESSRIGHT> parseStringListSecurity(String accessRightsStr) {
		List<CLASSACCESSRIGHT> result = new ArrayList<>();
		String[] accessRights = accessRightsStr.split(",");
		for (int i=0, size=accessRights.length; i<size; i++) {
			if ("Full control".equalsIgnoreCase(accessRights[i])) { // is joker ?
				// The preset is decoded through parseSecurity(int), so the *_SECURITY twins in the
				// preset come back as LINK and CREATECHILD.
				result = parseSecurity(S_FULL_CONTROL_LEVEL);
			} else if ("Modify properties".equalsIgnoreCase(accessRights[i])) { // is joker ?
				result = parseSecurity(S_MODIFY_PROPERTIES_LEVEL);
			} else if ("Link".equalsIgnoreCase(accessRights[i])) { // is joker ?
				result = parseSecurity(S_LINK_LEVEL);
			} else if ("View properties".equalsIgnoreCase(accessRights[i])) {	 // is joker ?
				result = parseSecurity(S_VIEW_PROPERTIES_LEVEL);
			} else if (accessRights[i].startsWith("!")) { // is NO access for right ?
				// Bit 512 removal via "!Create subclass" or "!Create subfolder" drops both
				// CREATECHILD twins, because removal compares accessRightInt values.
				final int removedBit = parse(accessRights[i].substring(1,accessRights[i].length())).accessRightInt;
				result.removeIf(r -> r.accessRightInt == removedBit);
			} else {
				CLASSACCESSRIGHT accessRight = parse(accessRights[i]);
				if (result.contains(accessRight)) continue;
				else result.add(accessRight);
			}
		}
		return result;
	}

	/**
	 * Joins labels with commas and no trailing separator; an empty list gives "". Reparsing this
	 * text treats labels that coincide with preset names as presets, per the rules above.
	 */
	public static String serializeToString(List<CLASSACCESSRIGHT> accessRights) {
		StringBuilder sb = new StringBuilder();
		for (int i=0, size=accessRights.size(); i<size; i++) {
			sb.append(accessRights.get(i).label);
			if (i<(size-1)) sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * ORs the bits, so order and duplicates do not matter and an empty list gives 0. For example,
	 * [VIEWALLPROPERTIES, READACL] gives 131073.
	 */
	public static int getAccessMask(List<CLASSACCESSRIGHT> accessRights) {
		int result = 0;
		for (CLASSACCESSRIGHT accessRight : accessRights) {
			result = result | accessRight.accessRightInt;
		}
		return result;
	}
	
	/**
	 * Tests 18 constants in declaration order, skipping the *_SECURITY twins, so the result never
	 * contains duplicates. Mask bits that belong to no constant are ignored, and 0 yields an empty
	 * list.
	 */
	public static List<CLASSACCESSRIGHT> parseDefaultInstanceSecurity(int accessMask) {
		List<CLASSACCESSRIGHT> result = new ArrayList<>();
		if ((accessMask & CLASSACCESSRIGHT.VIEWALLPROPERTIES.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.VIEWALLPROPERTIES);
		if ((accessMask & CLASSACCESSRIGHT.MODIFYALLPROPERTIES.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MODIFYALLPROPERTIES);
		if ((accessMask & CLASSACCESSRIGHT.DEPLOY.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DEPLOY);
		if ((accessMask & CLASSACCESSRIGHT.ARCHIVE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.ARCHIVE);
		if ((accessMask & CLASSACCESSRIGHT.VIEWCONTENT.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.VIEWCONTENT);
		if ((accessMask & CLASSACCESSRIGHT.LINK.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.LINK);
		if ((accessMask & CLASSACCESSRIGHT.PUBLISH.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.PUBLISH);
		if ((accessMask & CLASSACCESSRIGHT.CREATEINSTANCE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CREATEINSTANCE);
		if ((accessMask & CLASSACCESSRIGHT.CHANGESTATE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CHANGESTATE);
		if ((accessMask & CLASSACCESSRIGHT.MINORVERSION.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MINORVERSION);
		if ((accessMask & CLASSACCESSRIGHT.MAJORVERSION.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MAJORVERSION);
		if ((accessMask & CLASSACCESSRIGHT.DELETE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DELETE);
		if ((accessMask & CLASSACCESSRIGHT.READACL.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.READACL);
		if ((accessMask & CLASSACCESSRIGHT.WRITEACL.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.WRITEACL);
		if ((accessMask & CLASSACCESSRIGHT.WRITEOWNER.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.WRITEOWNER);
		if ((accessMask & CLASSACCESSRIGHT.DELEGATEACCESS.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DELEGATEACCESS);
		if ((accessMask & CLASSACCESSRIGHT.UNLINK.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.UNLINK);
		if ((accessMask & CLASSACCESSRIGHT.CREATECHILD.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CREATECHILD);
		return result;
	}

	/**
	 * Uses the same bit tests as the int overload, applied to the permission's access mask, which
	 * is unboxed for the & comparisons.
	 */
	public static List<CLASSACCESSRIGHT> parseDefaultInstanceSecurity(AccessPermission permission) {
		List<CLASSACCESSRIGHT> result = new ArrayList<>();
		Integer accessMask = permission.get_AccessMask();
		if ((accessMask & CLASSACCESSRIGHT.VIEWALLPROPERTIES.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.VIEWALLPROPERTIES);
		if ((accessMask & CLASSACCESSRIGHT.MODIFYALLPROPERTIES.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MODIFYALLPROPERTIES);
		if ((accessMask & CLASSACCESSRIGHT.DEPLOY.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DEPLOY);
		if ((accessMask & CLASSACCESSRIGHT.ARCHIVE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.ARCHIVE);
		if ((accessMask & CLASSACCESSRIGHT.VIEWCONTENT.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.VIEWCONTENT);
		if ((accessMask & CLASSACCESSRIGHT.LINK.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.LINK);
		if ((accessMask & CLASSACCESSRIGHT.PUBLISH.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.PUBLISH);
		if ((accessMask & CLASSACCESSRIGHT.CREATEINSTANCE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CREATEINSTANCE);
		if ((accessMask & CLASSACCESSRIGHT.CHANGESTATE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CHANGESTATE);
		if ((accessMask & CLASSACCESSRIGHT.MINORVERSION.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MINORVERSION);
		if ((accessMask & CLASSACCESSRIGHT.MAJORVERSION.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MAJORVERSION);
		if ((accessMask & CLASSACCESSRIGHT.DELETE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DELETE);
		if ((accessMask & CLASSACCESSRIGHT.READACL.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.READACL);
		if ((accessMask & CLASSACCESSRIGHT.WRITEACL.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.WRITEACL);
		if ((accessMask & CLASSACCESSRIGHT.WRITEOWNER.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.WRITEOWNER);
		if ((accessMask & CLASSACCESSRIGHT.DELEGATEACCESS.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DELEGATEACCESS);
		if ((accessMask & CLASSACCESSRIGHT.UNLINK.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.UNLINK);
		if ((accessMask & CLASSACCESSRIGHT.CREATECHILD.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CREATECHILD);
		return result;
	}
	
	/**
	 * Builds one block per permission: a grantee line with name and upper-case type label, then
	 * "Security:", then one toString line per decoded right one indent level deeper. An empty
	 * permission list gives "".
	 */
	public static String parseDefaultInstanceSecurity(int indent, AccessPermissionList permissions) {
		String indentStr1 = Util.indent(indent);
		String indentStr2 = Util.indent(indent+1);
		StringBuilder sb = new StringBuilder();
		Iterator<AccessPermission> permissionIterator = permissions.iterator();
		while (permissionIterator.hasNext()) {
			AccessPermission permission = permissionIterator.next();
			// The grantee type's numeric value is mapped through GRANTEETYPE.parse before its
			// labelUpper is printed.
			sb.append(indentStr1).append("Grantee '").append(permission.get_GranteeName()).append("' (").append(GRANTEETYPE.parse(permission.get_GranteeType().getValue()).labelUpper).append(")").append("\n")
				.append(indentStr1).append("Security:").append("\n");
			List<CLASSACCESSRIGHT> rights = parseDefaultInstanceSecurity(permission);
			for (CLASSACCESSRIGHT right : rights) {
				sb.append(indentStr2).append(right).append("\n");
			}																	
		}
		return sb.toString();
	}
	
	/**
	 * Has the same body as parseDefaultInstanceSecurity(int), so both contexts decode a mask
	 * identically, including mapping bits 16 and 512 to LINK and CREATECHILD.
	 */
	public static List<CLASSACCESSRIGHT> parseSecurity(int accessMask) {
		List<CLASSACCESSRIGHT> result = new ArrayList<>();
		if ((accessMask & CLASSACCESSRIGHT.VIEWALLPROPERTIES.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.VIEWALLPROPERTIES);
		if ((accessMask & CLASSACCESSRIGHT.MODIFYALLPROPERTIES.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MODIFYALLPROPERTIES);
		if ((accessMask & CLASSACCESSRIGHT.DEPLOY.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DEPLOY);
		if ((accessMask & CLASSACCESSRIGHT.ARCHIVE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.ARCHIVE);
		if ((accessMask & CLASSACCESSRIGHT.VIEWCONTENT.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.VIEWCONTENT);
		if ((accessMask & CLASSACCESSRIGHT.LINK.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.LINK);
		if ((accessMask & CLASSACCESSRIGHT.PUBLISH.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.PUBLISH);
		if ((accessMask & CLASSACCESSRIGHT.CREATEINSTANCE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CREATEINSTANCE);
		if ((accessMask & CLASSACCESSRIGHT.CHANGESTATE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CHANGESTATE);
		if ((accessMask & CLASSACCESSRIGHT.MINORVERSION.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MINORVERSION);
		if ((accessMask & CLASSACCESSRIGHT.MAJORVERSION.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MAJORVERSION);
		if ((accessMask & CLASSACCESSRIGHT.DELETE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DELETE);
		if ((accessMask & CLASSACCESSRIGHT.READACL.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.READACL);
		if ((accessMask & CLASSACCESSRIGHT.WRITEACL.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.WRITEACL);
		if ((accessMask & CLASSACCESSRIGHT.WRITEOWNER.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.WRITEOWNER);
		if ((accessMask & CLASSACCESSRIGHT.DELEGATEACCESS.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DELEGATEACCESS);
		if ((accessMask & CLASSACCESSRIGHT.UNLINK.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.UNLINK);
		if ((accessMask & CLASSACCESSRIGHT.CREATECHILD.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CREATECHILD);
		return result;
	}

	/**
	 * Reads the permission's access mask and applies the same 18 bit tests as parseSecurity(int).
	 */
	public static List<CLASSACCESSRIGHT> parseSecurity(AccessPermission permission) {
		List<CLASSACCESSRIGHT> result = new ArrayList<>();
		Integer accessMask = permission.get_AccessMask();
		if ((accessMask & CLASSACCESSRIGHT.VIEWALLPROPERTIES.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.VIEWALLPROPERTIES);
		if ((accessMask & CLASSACCESSRIGHT.MODIFYALLPROPERTIES.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MODIFYALLPROPERTIES);
		if ((accessMask & CLASSACCESSRIGHT.DEPLOY.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DEPLOY);
		if ((accessMask & CLASSACCESSRIGHT.ARCHIVE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.ARCHIVE);
		if ((accessMask & CLASSACCESSRIGHT.VIEWCONTENT.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.VIEWCONTENT);
		if ((accessMask & CLASSACCESSRIGHT.LINK.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.LINK);
		if ((accessMask & CLASSACCESSRIGHT.PUBLISH.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.PUBLISH);
		if ((accessMask & CLASSACCESSRIGHT.CREATEINSTANCE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CREATEINSTANCE);
		if ((accessMask & CLASSACCESSRIGHT.CHANGESTATE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CHANGESTATE);
		if ((accessMask & CLASSACCESSRIGHT.MINORVERSION.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MINORVERSION);
		if ((accessMask & CLASSACCESSRIGHT.MAJORVERSION.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.MAJORVERSION);
		if ((accessMask & CLASSACCESSRIGHT.DELETE.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DELETE);
		if ((accessMask & CLASSACCESSRIGHT.READACL.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.READACL);
		if ((accessMask & CLASSACCESSRIGHT.WRITEACL.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.WRITEACL);
		if ((accessMask & CLASSACCESSRIGHT.WRITEOWNER.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.WRITEOWNER);
		if ((accessMask & CLASSACCESSRIGHT.DELEGATEACCESS.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.DELEGATEACCESS);
		if ((accessMask & CLASSACCESSRIGHT.UNLINK.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.UNLINK);
		if ((accessMask & CLASSACCESSRIGHT.CREATECHILD.accessRightInt) != 0) result.add(CLASSACCESSRIGHT.CREATECHILD);
		return result;
	}
	
	/**
	 * Produces the same layout as the default-instance text overload, decoding each permission
	 * through parseSecurity; because the decoders match, the two outputs for the same permissions
	 * are identical.
	 */
	public static String parseSecurity(int indent, AccessPermissionList permissions) {
		String indentStr1 = Util.indent(indent);
		String indentStr2 = Util.indent(indent+1);
		StringBuilder sb = new StringBuilder();
		Iterator<AccessPermission> permissionIterator = permissions.iterator();
		while (permissionIterator.hasNext()) {
			AccessPermission permission = permissionIterator.next();
			sb.append(indentStr1).append("Grantee '").append(permission.get_GranteeName()).append("' (").append(GRANTEETYPE.parse(permission.get_GranteeType().getValue()).labelUpper).append(")").append("\n")
				.append(indentStr1).append("Security:").append("\n");
			List<CLASSACCESSRIGHT> rights = parseSecurity(permission);
			for (CLASSACCESSRIGHT right : rights) {
				sb.append(indentStr2).append(right).append("\n");
			}																	
		}
		return sb.toString();
	}
}
