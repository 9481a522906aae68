/*
 * Describes the target web application settings for PEManagerUtil.manageIsolatedRegionSettings:
 * WebAppSetting entries walked in insertion order, each matched to the region's settings by its
 * WEBAPPTYPE. A setting's null id and URLs keep the current values, while its isDefault is always
 * applied.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

import java.util.ArrayList;
import java.util.List;

/**
 * Target web application settings of an isolated region. With applyOnlyProvidedWebAppSettings,
 * web application settings not listed are removed.
 */
public class IsolatedRegionSettings {

	/**
	 * The label is the type string compared with VWWebApplication.getType() and passed to
	 * createWebApplication and deleteWebApplication.
	 */
	public static enum WEBAPPTYPE {
		ICN("IBM Content Navigator"),
		WORKPLACEXT("Workplace XT"),
		CUSTOM("Custom");

		public final String label;

		private WEBAPPTYPE(String label) {
			this.label = label;
		}

		/**
		 * Matches the label or the constant name ignoring case. With failSilent an unknown value
		 * gives null, otherwise IllegalArgumentException.
		 */
		public static WEBAPPTYPE parse(String value, boolean failSilent) {
			for (WEBAPPTYPE type : values()) {
				// Accepts either form, so 'ICN' and 'IBM Content Navigator' both give ICN; null
				// matches neither and follows the failSilent rule.
				if (type.label.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
			if (failSilent) {
				return null;
			}
			throw new IllegalArgumentException(value + " is not a known web application");
		}
	}

	public static class WebAppSetting {
		public final ACTION action;
		public final WEBAPPTYPE webAppType;
		/**
		 * Null keeps the current id; otherwise it is compared with the current id as an int.
		 */
		public final Integer id;
		public final boolean isDefault;
		public final String serverBaseUrl;
		public final String lspURLTemplate;
		public final String spURLTemplate;

		public WebAppSetting(ACTION action, WEBAPPTYPE webAppType, Integer id, boolean isDefault, String serverBaseUrl, String lspURLTemplate, String spURLTemplate) {
			this.action = action;
			this.webAppType = webAppType;
			this.id = id;
			this.isDefault = isDefault;
			this.serverBaseUrl = serverBaseUrl;
			this.lspURLTemplate = lspURLTemplate;
			this.spURLTemplate = spURLTemplate;
		}

		/**
		 * Parses with failSilent false, so an unknown application name throws
		 * IllegalArgumentException from this constructor instead of leaving a null type.
		 */
		public WebAppSetting(ACTION action, String webApplication, Integer id, boolean isDefault, String serverBaseUrl, String lspURLTemplate, String spURLTemplate) {
			this(action, WEBAPPTYPE.parse(webApplication, false), id, isDefault, serverBaseUrl, lspURLTemplate, spURLTemplate);
		}
	}

	public final boolean applyOnlyProvidedWebAppSettings;
	public final List<WebAppSetting> webAppSettings = new ArrayList<WebAppSetting>();

	public IsolatedRegionSettings(boolean applyOnlyProvidedWebAppSettings) {
		this.applyOnlyProvidedWebAppSettings = applyOnlyProvidedWebAppSettings;
	}

	public void addWebAppSetting(WebAppSetting webAppSetting) {
		webAppSettings.add(webAppSetting);
	}
}
