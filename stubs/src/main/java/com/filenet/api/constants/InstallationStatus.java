// Stand-in for the content engine client API (com.filenet.api): InstallationStatus.
package com.filenet.api.constants;

public final class InstallationStatus {
	public static final InstallationStatus INSTALLED = new InstallationStatus("INSTALLED", 0);
	public static final InstallationStatus INSTALLATION_FAILURE = new InstallationStatus("INSTALLATION_FAILURE", 1);
	private final String name;
	private final int value;

	private InstallationStatus(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
