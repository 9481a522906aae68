/*
 * Maps the object store access rights to readable labels, FileNet AccessRight constants and the
 * single-bit ints used to build access masks. Labels are parsed from lists or comma-separated
 * strings, optionally starting from one of three preset levels; lists convert to and from int
 * masks and back to a comma-joined label string.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.AccessRight;

import java.util.ArrayList;
import java.util.List;

public enum OBJECTSTOREACCESSRIGHT {

	/**
	 * Each int is one distinct bit, so OR-ing rights builds a mask and AND-ing with a mask tests
	 * one right.
	 */
	CONNECTTOSTORE("Connect to store", AccessRight.CONNECT, 1<<20),
	CREATENEWOBJECTS("Create new objects", AccessRight.STORE_OBJECTS, 1<<21),
	MODIFYEXISTINGOBJECTS("Modify existing objects", AccessRight.MODIFY_OBJECTS, 1<<22),
	DELETEOBJECTS("Delete objects", AccessRight.REMOVE_OBJECTS, 1<<23),
	SETOWNEROFANYOBJECTS("Set owner of any object",AccessRight.WRITE_ANY_OWNER, 1<<24),
	VIEWALLPROPERTIES("View all properties",AccessRight.READ, 1<<0),
	MODIFYALLPROPERTIES("Modify all properties",AccessRight.WRITE, 1<<1),
	READACL("Read permissions",AccessRight.READ_ACL, 1<<17),
	WRITEACL("Modify permissions",AccessRight.WRITE_ACL, 1<<18),
	DELEGATEACCESS("Delegate access",AccessRight.DELEGATE_ACCESS, 1<<3),
	MODIFYCERTAINSYSTEMPROPS("Modify certain system properties",AccessRight.PRIVILEGED_WRITE, 1<<28),	
	MODIFYRETENTION("Modify retention",AccessRight.MODIFY_RETENTION, 1<<29),	
	VIEWRECOVERABLEOBJECTS("View recoverable objects",AccessRight.VIEW_RECOVERABLE_OBJECTS, 1<<30);
	
	/**
	 * Ten rights; DELEGATEACCESS, MODIFYCERTAINSYSTEMPROPS and VIEWRECOVERABLEOBJECTS are not part
	 * of this level.
	 */
	public static final int FULL_CONTROL_LEVEL = CONNECTTOSTORE.accessRightInt | CREATENEWOBJECTS.accessRightInt
			| MODIFYEXISTINGOBJECTS.accessRightInt | DELETEOBJECTS.accessRightInt | SETOWNEROFANYOBJECTS.accessRightInt | 
			VIEWALLPROPERTIES.accessRightInt | MODIFYALLPROPERTIES.accessRightInt | READACL.accessRightInt | WRITEACL.accessRightInt | MODIFYRETENTION.accessRightInt;

	public static final int USEOBJECTSTORE_LEVEL = CONNECTTOSTORE.accessRightInt | CREATENEWOBJECTS.accessRightInt | 
			MODIFYEXISTINGOBJECTS.accessRightInt | DELETEOBJECTS.accessRightInt | VIEWALLPROPERTIES.accessRightInt;
	
	/**
	 * (1<<20) | (1<<0) = 1048576 + 1 = 1048577.
	 */
	public static final int VIEWOBJECTSTORE_LEVEL = CONNECTTOSTORE.accessRightInt | VIEWALLPROPERTIES.accessRightInt;
	
	private final String label;
	private final AccessRight accessRight;
	private final int accessRightInt;
	
	private OBJECTSTOREACCESSRIGHT( String label, AccessRight baseRight, int accessRightInt) {
		this.label = label;
		this.accessRight = baseRight;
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
		// E.g. "Connect to store (CONNECTTOSTORE)".
		return label+" ("+this.name()+")";
	} 
	
	/**
	 * Matches the label ignoring case, e.g. "connect to store" gives CONNECTTOSTORE; enum names
	 * such as "READACL" are not accepted and throw.
	 */
	public static OBJECTSTOREACCESSRIGHT parseSingleValue (String str) {
		if ( CONNECTTOSTORE.label.equalsIgnoreCase(str) ) return CONNECTTOSTORE;
		if ( CREATENEWOBJECTS.label.equalsIgnoreCase(str) ) return CREATENEWOBJECTS;
		if ( MODIFYEXISTINGOBJECTS.label.equalsIgnoreCase(str) ) return MODIFYEXISTINGOBJECTS;
		if ( DELETEOBJECTS.label.equalsIgnoreCase(str) ) return DELETEOBJECTS;
		if ( SETOWNEROFANYOBJECTS.label.equalsIgnoreCase(str) ) return SETOWNEROFANYOBJECTS;
		if ( VIEWALLPROPERTIES.label.equalsIgnoreCase(str) ) return VIEWALLPROPERTIES;
		if ( MODIFYALLPROPERTIES.label.equalsIgnoreCase(str) ) return MODIFYALLPROPERTIES;
		if ( READACL.label.equalsIgnoreCase(str) ) return READACL;
		if ( WRITEACL.label.equalsIgnoreCase(str) ) return WRITEACL;
		if ( DELEGATEACCESS.label.equalsIgnoreCase(str) ) return DELEGATEACCESS;
		if ( MODIFYCERTAINSYSTEMPROPS.label.equalsIgnoreCase(str) ) return MODIFYCERTAINSYSTEMPROPS;
		if ( MODIFYRETENTION.label.equalsIgnoreCase(str) ) return MODIFYRETENTION;
		if ( VIEWRECOVERABLEOBJECTS.label.equalsIgnoreCase(str) ) return VIEWRECOVERABLEOBJECTS;
		
		throw new IllegalArgumentException(str+" is not a known access right");
	}
	
	/**
	 * Throws on the first unknown name and keeps duplicates as given.
	 */
	public static List<OBJECTSTOREACCESSRIGHT> parseList(List<String> names) {
		List<OBJECTSTOREACCESSRIGHT> rc = new ArrayList<OBJECTSTOREACCESSRIGHT>();
		for (String name : names) {
			rc.add(parseSingleValue(name));
		}
		return rc;
	}
	
	/**
	 * Tokens apply left to right: a preset name replaces everything collected so far, a "!" token
	 * removes that right, any other token adds it once. E.g. "Full control,!Delete objects" gives
	 * the ten full-control rights minus DELETEOBJECTS, while "Delete objects,View object store"
	 * ends with only the two view rights because the preset discards the earlier token.
	 */
	public static List<OBJECTSTOREACCESSRIGHT> parseStringList(String str) {
		List<OBJECTSTOREACCESSRIGHT> rc = new ArrayList<OBJECTSTOREACCESSRIGHT>();
		String[] names = str.split(",");
		int nameCount = names.length;
		for (int i = 0; i<nameCount; i++) {
			// Preset names are compared without trimming, while single rights below are trimmed,
			// so " Full control" after a comma and space reaches parseSingleValue and throws.
			if ( "Full control".equalsIgnoreCase(names[i]) ) {
				rc = parseAccessMask (FULL_CONTROL_LEVEL);
			} else if ("Use object store".equalsIgnoreCase(names[i]) ) {
				rc = parseAccessMask(USEOBJECTSTORE_LEVEL);
			} else if ("View object store".equalsIgnoreCase(names[i]) ) {
				rc = parseAccessMask(VIEWOBJECTSTORE_LEVEL);
			} else {
				String name =  names[i].trim();
				if ( name.startsWith("!")) {
					rc.remove(parseSingleValue(name.substring(1, name.length())));
				} else {
					OBJECTSTOREACCESSRIGHT newName = parseSingleValue(name);
					if ( !rc.contains(newName) ){
						rc.add(newName);
					}
				}
			}
		}
		return rc;
	}
	
	/**
	 * Bits that match no right are ignored and a mask of 0 gives an empty list; the list follows
	 * the order of these checks, not bit order. E.g. 1048577 gives [CONNECTTOSTORE,
	 * VIEWALLPROPERTIES].
	 */
	public static List<OBJECTSTOREACCESSRIGHT> parseAccessMask( int accessMask) {
		List<OBJECTSTOREACCESSRIGHT> rc = new ArrayList<OBJECTSTOREACCESSRIGHT>();
		if (  (accessMask & CONNECTTOSTORE.accessRightInt) != 0 ) {
			rc.add(CONNECTTOSTORE);
		}
		if (  (accessMask & CREATENEWOBJECTS.accessRightInt) != 0 ) {
			rc.add(CREATENEWOBJECTS);
		}
		if (  (accessMask & MODIFYEXISTINGOBJECTS.accessRightInt) != 0 ) {
			rc.add(MODIFYEXISTINGOBJECTS);
		}
		if (  (accessMask & DELETEOBJECTS.accessRightInt) != 0 ) {
			rc.add(DELETEOBJECTS);
		}
		if (  (accessMask & SETOWNEROFANYOBJECTS.accessRightInt) != 0 ) {
			rc.add(SETOWNEROFANYOBJECTS);
		}
		if (  (accessMask & VIEWALLPROPERTIES.accessRightInt) != 0 ) {
			rc.add(VIEWALLPROPERTIES);
		}
		if (  (accessMask & MODIFYALLPROPERTIES.accessRightInt) != 0 ) {
			rc.add(MODIFYALLPROPERTIES);
		}
		if (  (accessMask & READACL.accessRightInt) != 0 ) {
			rc.add(READACL );
		}
		if (  (accessMask & WRITEACL.accessRightInt) != 0 ) {
			rc.add(WRITEACL );
		}
		if (  (accessMask & DELEGATEACCESS.accessRightInt) != 0 ) {
			rc.add(DELEGATEACCESS);
		}
		if (  (accessMask & MODIFYCERTAINSYSTEMPROPS.accessRightInt) != 0 ) {
			rc.add(MODIFYCERTAINSYSTEMPROPS);
		}
		if (  (accessMask & MODIFYRETENTION.accessRightInt) != 0 ) {
			rc.add(MODIFYRETENTION);
		}
		if (  (accessMask & VIEWRECOVERABLEOBJECTS.accessRightInt) != 0 ) {
			rc.add(VIEWRECOVERABLEOBJECTS);
		}
		return rc;

	}
	
	/**
	 * Labels are joined by commas with no spaces, so the result parses back through
	 * parseStringList; an empty list gives an empty string.
	 */
	public static String serializeToString(List<OBJECTSTOREACCESSRIGHT> rights) {
		StringBuilder sb = new StringBuilder();
		int size = rights.size();
		for (int i = 0; i < size; i++) {
			OBJECTSTOREACCESSRIGHT right = rights.get(i);
			sb.append(right.label);
			if ( i < size-1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	/**
	 * ORs the bit of each listed right; a repeated right changes nothing, and an empty list gives
	 * 0. E.g. [CONNECTTOSTORE, VIEWALLPROPERTIES] gives 1048577.
	 */
	public static int getAccessMask(List<OBJECTSTOREACCESSRIGHT> rights) {
		int result = 0;
		for (OBJECTSTOREACCESSRIGHT right : rights) {
			switch(right) {
			case CONNECTTOSTORE:
				result |= CONNECTTOSTORE.accessRightInt;
				break;
			case CREATENEWOBJECTS:
				result |= CREATENEWOBJECTS.accessRightInt;
				break;
			case MODIFYEXISTINGOBJECTS:
				result |= MODIFYEXISTINGOBJECTS.accessRightInt;
				break;
			case DELETEOBJECTS:
				result |= DELETEOBJECTS.accessRightInt;
				break;
			case SETOWNEROFANYOBJECTS:
				result |= SETOWNEROFANYOBJECTS.accessRightInt;
				break;
			case VIEWALLPROPERTIES:
				result |= VIEWALLPROPERTIES.accessRightInt;
				break;
			case MODIFYALLPROPERTIES:
				result |= MODIFYALLPROPERTIES.accessRightInt;
				break;
			case READACL:
				result |= READACL.accessRightInt;
				break;
			case WRITEACL:
				result |= WRITEACL.accessRightInt;
				break;
			case DELEGATEACCESS:
				result |= DELEGATEACCESS.accessRightInt;
				break;
			case MODIFYCERTAINSYSTEMPROPS:
				result |= MODIFYCERTAINSYSTEMPROPS.accessRightInt;
				break;
			case MODIFYRETENTION:
				result |= MODIFYRETENTION.accessRightInt;
				break;
			case VIEWRECOVERABLEOBJECTS:
				result |= VIEWRECOVERABLEOBJECTS.accessRightInt;
				break;
			}
		}
		return result;
	}
}
