// Stand-in for the content engine client API (com.filenet.api): AccessRight, the single bits of an access mask.
package com.filenet.api.constants;

import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AccessRight {
	private static final Map<Integer, AccessRight> BY_VALUE = new LinkedHashMap<Integer, AccessRight>();
	public static final AccessRight READ = new AccessRight("READ", 1);
	public static final AccessRight WRITE = new AccessRight("WRITE", 2);
	public static final AccessRight MAJOR_VERSION = new AccessRight("MAJOR_VERSION", 4);
	public static final AccessRight DELEGATE_ACCESS = new AccessRight("DELEGATE_ACCESS", 8);
	public static final AccessRight LINK = new AccessRight("LINK", 16);
	public static final AccessRight UNLINK = new AccessRight("UNLINK", 32);
	public static final AccessRight MINOR_VERSION = new AccessRight("MINOR_VERSION", 64);
	public static final AccessRight VIEW_CONTENT = new AccessRight("VIEW_CONTENT", 128);
	public static final AccessRight CREATE_INSTANCE = new AccessRight("CREATE_INSTANCE", 256);
	public static final AccessRight CREATE_CHILD = new AccessRight("CREATE_CHILD", 512);
	public static final AccessRight CHANGE_STATE = new AccessRight("CHANGE_STATE", 1024);
	public static final AccessRight PUBLISH = new AccessRight("PUBLISH", 2048);
	public static final AccessRight RESERVED12 = new AccessRight("RESERVED12", 4096);
	public static final AccessRight RESERVED13 = new AccessRight("RESERVED13", 8192);
	public static final AccessRight DELETE = new AccessRight("DELETE", 65536);
	public static final AccessRight READ_ACL = new AccessRight("READ_ACL", 131072);
	public static final AccessRight WRITE_ACL = new AccessRight("WRITE_ACL", 262144);
	public static final AccessRight WRITE_OWNER = new AccessRight("WRITE_OWNER", 524288);
	public static final AccessRight CONNECT = new AccessRight("CONNECT", 1048576);
	public static final AccessRight STORE_OBJECTS = new AccessRight("STORE_OBJECTS", 2097152);
	public static final AccessRight MODIFY_OBJECTS = new AccessRight("MODIFY_OBJECTS", 4194304);
	public static final AccessRight REMOVE_OBJECTS = new AccessRight("REMOVE_OBJECTS", 8388608);
	public static final AccessRight WRITE_ANY_OWNER = new AccessRight("WRITE_ANY_OWNER", 16777216);
	public static final AccessRight PRIVILEGED_WRITE = new AccessRight("PRIVILEGED_WRITE", 268435456);
	public static final AccessRight MODIFY_RETENTION = new AccessRight("MODIFY_RETENTION", 536870912);
	public static final AccessRight VIEW_RECOVERABLE_OBJECTS = new AccessRight("VIEW_RECOVERABLE_OBJECTS", 1073741824);
	private final String name;
	private final int value;

	private AccessRight(String name, int value) {
		this.name = name;
		this.value = value;
		BY_VALUE.put(value, this);
	}

	public static AccessRight getInstanceFromInt(int value) {
		AccessRight right = BY_VALUE.get(value);
		if (right == null) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, "No access right with value " + value);
		}
		return right;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
