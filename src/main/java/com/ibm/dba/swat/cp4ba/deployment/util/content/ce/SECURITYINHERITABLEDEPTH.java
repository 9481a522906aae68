package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

/**
 * How far a permission entry is inherited: inheritableDepth is the value the content engine keeps
 * on the entry (0 this object only, 1 also immediate children, -1 also all children).
 */
public enum SECURITYINHERITABLEDEPTH {
	NOINHERITANCE(0, "noinheritance", "This object only"),
	IMMEDIATECHILDREN(1, "immediatechildren", "This object and immediate children"),
	ALLCHILDREN(-1, "allchildren", "This object and all children");

	private final int inheritableDepth;
	private final String label;
	private final String label2;

	private SECURITYINHERITABLEDEPTH(int inheritableDepth, String label, String label2) {
		this.inheritableDepth = inheritableDepth;
		this.label = label;
		this.label2 = label2;
	}

	public int getInheritableDepth() {
		return inheritableDepth;
	}

	public String getLabel1() {
		return label;
	}

	public String getLabel2() {
		return label2;
	}

	/**
	 * Matches either label ignoring case. Null or any other text throws IllegalArgumentException.
	 */
	public static SECURITYINHERITABLEDEPTH parse(String value) {
		for (SECURITYINHERITABLEDEPTH depth : values()) {
			if (depth.label.equalsIgnoreCase(value) || depth.label2.equalsIgnoreCase(value)) {
				return depth;
			}
		}
		throw new IllegalArgumentException(value + " is not a valid inheritable depth. Valid are [noinheritance, immediatechildren, allchildren]");
	}
}
