/*
 * Holds the endpoint URLs, credentials, flags and options needed to reach a deployment, built
 * through static factory methods that each call one of several protected constructors. The
 * constructors check the admin user's distinguished name and keep both the full form and the short
 * name after "cn=" or "uid=". They build full URLs from protocol, host prefix and ocpBaseUrl,
 * parse the semicolon-separated custom option string into a map, and expand "usrNNN-usrMMM" ranges
 * in the exclude list into single ids. getConfigForLocalUsageAsJSON writes a subset of the fields,
 * chosen by INCLUDES values, to JSON, and readConfigForLocalUsageFromJSON rebuilds an instance
 * from that JSON through the full local-usage constructor. clone copies field references, so a
 * copy shares the options map and both exclude lists with its source.
 */
package com.ibm.dba.swat.cp4ba.util.config;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers read most settings straight from public fields. excludeUserlist is the exception: it is
 * private so that assignments go through setExcludeUserList and its range expansion. Only the SaaS
 * constructor and the copy constructor set that field directly.
 */
public class RetrievalConfig {

	/**
	 * Used as the logger category in setExcludeUserList's debug messages.
	 */
	public final static String CLASSNAME = RetrievalConfig.class.getName();
	
	/**
	 * Can be null: the public constructor never sets it, and setExcludeUserList checks for null
	 * before logging.
	 */
	private ILog log;

	public CP4BAVERSION cp4baVersion;
	/**
	 * The SaaS constructor fills this from cp4baVersion.getLabel(), and the JSON reader falls back
	 * to CP4BA22_0_2.toString() when the key is absent.
	 */
	public String cp4baVersionWithFP;

	public GEO geo;

	/**
	 * Starts as an empty map, so an instance from the public three-argument constructor still has
	 * a usable map for getCustomOptions; the other constructors replace it with the result of
	 * convertCustomOptions.
	 */
	public Map<String, String> customOptions = new HashMap<>();

	/**
	 * Only the SaaS constructor sets this to true; the copy constructor carries it over, and every
	 * other constructor leaves it false.
	 */
	public boolean isSaaS;
	/**
	 * The ZIP constructor forces this to true, while the install, deployment and collect factories
	 * pass false.
	 */
	public boolean readFromFile;
	public boolean disableSSLCheck;
	public boolean statefulBASReqs;

	/**
	 * The local-usage constructor uses it both as the prefix it prepends and as the startsWith
	 * test that decides whether a URL is already complete.
	 */
	public String protocol; // http:// or https://
	public String rpaTenantBaseUrl;
	/**
	 * Appended after a "." to each host prefix when URLs are built; only the retrieve-credentials
	 * constructor strips a trailing "/" from it first.
	 */
	public String ocpBaseUrl;
	public String iamIdentityUrl;
	public String cpdUrl;
	public String umsSSOUrl;
	public String cmisUrl;
	public String graphQLUrl;
	public String basUrl;
	public String adpUrl;
	public String adsMongoDBConnectionString;
	public String esUrl;
	public String pmUrl;
	public String umsClientId;
	public String umsClientSecret;
	public String zenAdminUserName;
	public String zenAdminPassword;
	public String cp4baAdminUserName;
	/**
	 * The distinguished name exactly as passed in. cp4baAdminUserName holds only the part between
	 * "cn=" or "uid=" and the first comma, and the JSON export writes this full form so that
	 * re-reading passes the DN check again.
	 */
	public String cp4baAdminUserNameFullyQualified;	
	public String cp4baAdminPassword;
	/**
	 * Only checked for containing "cn="; some constructors and factories accept null here and
	 * others reject it.
	 */
	public String cp4baAdminGroupFullyQualified;
	public String esUserName;
	public String esPassword;
	public String adsRuntimeUserName;
	public String adsRuntimePassword;
	public String rpaTenantUserName;
	public String rpaTenantUserPassword;
	public String pmAPIKey;
	public String pmAPIAccount;
	
	/**
	 * Do not use the field directly but call setExcludeUserList to assign value
	 */
	private List<String> excludeUserlist;
	
	/**
	 * Unlike excludeUserlist, this is stored as given, with no range expansion and no duplicate
	 * removal.
	 */
	public List<String> excludeUserlistRPATenant;
	
	/**
	 * Set to the system default by the SaaS and retrieve-credentials constructors; any other
	 * constructor leaves it null until setZoneId is called.
	 */
	public ZoneId zoneId;

	/**
	 * Sets only geo and the two version fields; log, every URL and credential, and excludeUserlist
	 * stay null, and customOptions stays the empty initial map.
	 */
	public RetrievalConfig(GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP) {
		this.geo = geo;
		this.cp4baVersion = cp4baVersion;
		this.cp4baVersionWithFP = cp4baVersionWithFP;
	}

	/**
	 * Registered-users variant: URLs are stored as given, without the protocol or base URL added.
	 * A null cp4baAdminUserName throws NullPointerException on the first indexOf. The name must
	 * contain a comma after its "cn=" or "uid=" prefix, because the short name is cut at the first
	 * comma.
	 */
	protected RetrievalConfig(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, String umsClientId, String umsClientSecret,
			String cp4baAdminUserName, String cp4baAdminPassword, String iamIdentityUrl, String cpdUrl, String umsSSOUrl, String cmisUrl,
			String graphQLUrl, boolean disableSSLCheck, String customOptions, List<String> excludeUserlist) {
		
		this.log = log;
		this.geo = geo;
		this.cp4baVersion = cp4baVersion;
		this.cp4baVersionWithFP = cp4baVersionWithFP;
		this.umsClientId = umsClientId;
		this.umsClientSecret = umsClientSecret;
		
		// The full DN is stored before validation, but a failed check throws, so the half-built
		// object is never returned.
		this.cp4baAdminUserNameFullyQualified = cp4baAdminUserName;
		if ( (cp4baAdminUserName.indexOf("cn=") == -1) && (cp4baAdminUserName.indexOf("uid=") == -1) ) {
			throw new IllegalArgumentException(
					"Property 'cp4baAdminUserName' needs to be fully qualified cn=<name>,dc=<org>,... or uid=<name>, dc=<org>, ... but is '"
							+ cp4baAdminUserName + '\'');
		}
		// When a name contains both prefixes, "cn=" wins. For example,
		// "cn=admin,dc=example,dc=org" gives "admin" (from index of "cn=" plus 3 up to the first
		// comma).
		if (cp4baAdminUserName.indexOf("cn=")!=-1) {
			this.cp4baAdminUserName = cp4baAdminUserName.substring(cp4baAdminUserName.indexOf("cn=") + 3, cp4baAdminUserName.indexOf(','));	
		} else {
			this.cp4baAdminUserName = cp4baAdminUserName.substring(cp4baAdminUserName.indexOf("uid=") + 4, cp4baAdminUserName.indexOf(','));
		}
		this.cp4baAdminPassword = cp4baAdminPassword;

		this.iamIdentityUrl = iamIdentityUrl;
		this.cpdUrl = cpdUrl;
		this.umsSSOUrl = umsSSOUrl;
		this.cmisUrl = cmisUrl;
		this.graphQLUrl = graphQLUrl;

		this.disableSSLCheck = disableSSLCheck;
		this.customOptions = convertCustomOptions(customOptions);

		setExcludeUserList(excludeUserlist);
	}

	/**
	 * Workflow variant: URLs are kept verbatim. Unlike the other constructors it accepts only the
	 * "cn=" form, so a "uid=" DN is rejected here.
	 */
	protected RetrievalConfig(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			boolean readFromFile, boolean disableSSLCheck, boolean statefuleBASReq, String customOptions,
					String rpaTenantBaseUrl,
					String iamIdentityUrl, String cpdUrl, String umsSSOUrl, String cmisUrl, 
					String graphQLUrl, String basUrl, String esUrl, String pmUrl,
					String umsClientId, String umsClientSecret, String cp4baAdminUserName, String cp4baAdminPassword, 
					List<String> excludeUserlist, List<String> excludeUserlistRPATenant) {
		
		this.log = log;
		this.geo = geo;
		this.cp4baVersion = cp4baVersion;
		this.cp4baVersionWithFP = cp4baVersionWithFP;
		this.readFromFile = readFromFile;
		this.disableSSLCheck = disableSSLCheck;
		this.statefulBASReqs = statefuleBASReq;
		this.customOptions = convertCustomOptions(customOptions);
		
		this.rpaTenantBaseUrl = rpaTenantBaseUrl;
		
		this.iamIdentityUrl = iamIdentityUrl;
		this.cpdUrl = cpdUrl;
		this.umsSSOUrl = umsSSOUrl;
		this.cmisUrl = cmisUrl;
		this.graphQLUrl = graphQLUrl;
		this.basUrl = basUrl;
		this.esUrl = esUrl;
		this.pmUrl = pmUrl;
		
		this.umsClientId = umsClientId;
		this.umsClientSecret = umsClientSecret;
		this.cp4baAdminUserNameFullyQualified = cp4baAdminUserName;
		// No "uid=" branch here, so the short name is always taken after "cn=".
		if (cp4baAdminUserName.indexOf("cn=") == -1) {
			throw new IllegalArgumentException(
					"Property 'cp4baAdminUserName' needs to be fully qualified cn=<name>,dc=<org>,... but is '"
							+ cp4baAdminUserName + '\'');
		}
		this.cp4baAdminUserName = cp4baAdminUserName.substring(cp4baAdminUserName.indexOf("cn=") + 3,
				cp4baAdminUserName.indexOf(','));
		this.cp4baAdminPassword = cp4baAdminPassword;
		setExcludeUserList(excludeUserlist);

		// Stored without expansion, so ranges such as "usr001-usr005" stay literal in this list.
		this.excludeUserlistRPATenant = excludeUserlistRPATenant;
		
	}

	/**
	 * Full local-usage variant, also used by readConfigForLocalUsageFromJSON. Each URL argument is
	 * either already complete (it starts with protocol) or a host prefix to expand, and every one
	 * must be non-null because startsWith is called on it. The group DN may be null.
	 */
	protected RetrievalConfig(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			boolean readFromFile, boolean disableSSLCheck, boolean statefulBASReqs, String customOptions,
			String protocol, String rpaTenantBaseUrl, String ocpBaseUrl, 
			String iamIdentityUrl, String cpdUrl, String umsSSOUrl, String cmisUrl, 
			String graphQLUrl, String basUrl, String adpUrl, String esUrl, String pmUrl, String adsMongoDBConnectionString,
			String umsClientId, String umsClientSecret, String zenAdminUserName, String zenAdminPassword, 
			String cp4baAdminUserName, String cp4baAdminPassword, String cp4baAdminGroup,
			String esUserName, String esPassword, String adsRuntimeUserName, String adsRuntimePassword,
			String rpaTenantUserName, String rpaTenantUserPassword, 
			String pmAPIKey, String pmAPIAccount, List<String> excludeUserlist, List<String> excludeUserlistRPATenant) {
		
		this.log = log;
		this.geo = geo;
		this.cp4baVersion = cp4baVersion;
		this.cp4baVersionWithFP = cp4baVersionWithFP;
		this.readFromFile = readFromFile;
		this.disableSSLCheck = disableSSLCheck;
		this.statefulBASReqs = statefulBASReqs;
		this.customOptions = convertCustomOptions(customOptions);

		this.protocol = protocol;
		this.rpaTenantBaseUrl = rpaTenantBaseUrl;
		this.ocpBaseUrl = ocpBaseUrl;
		
		this.iamIdentityUrl = iamIdentityUrl.startsWith(protocol) ? iamIdentityUrl : protocol+iamIdentityUrl+"."+ocpBaseUrl;
		this.cpdUrl = cpdUrl.startsWith(protocol) ? cpdUrl : protocol+cpdUrl+"."+ocpBaseUrl;
		this.umsSSOUrl = umsSSOUrl.startsWith(protocol) ? umsSSOUrl : protocol+umsSSOUrl+"."+ocpBaseUrl;
		this.cmisUrl = cmisUrl.startsWith(protocol) ? cmisUrl : protocol + cmisUrl + "." + ocpBaseUrl;
		this.graphQLUrl = graphQLUrl.startsWith(protocol) ? graphQLUrl : protocol + graphQLUrl + "." + ocpBaseUrl;
		this.basUrl = basUrl.startsWith(protocol) ? basUrl : protocol+basUrl+"."+ocpBaseUrl;
		this.adpUrl = adpUrl.startsWith(protocol) ? adpUrl : protocol+adpUrl+"."+ocpBaseUrl;
		this.esUrl = esUrl.startsWith(protocol) ? esUrl : protocol + esUrl + "." + ocpBaseUrl;
		this.pmUrl = pmUrl.startsWith(protocol) ? pmUrl : protocol + pmUrl + "." + ocpBaseUrl;
		// Kept verbatim; it is a connection string and is not built from protocol and base URL.
		this.adsMongoDBConnectionString = adsMongoDBConnectionString;
		
		this.umsClientId = umsClientId;
		this.umsClientSecret = umsClientSecret;
		this.zenAdminUserName = zenAdminUserName;
		this.zenAdminPassword = zenAdminPassword;
		this.cp4baAdminUserNameFullyQualified = cp4baAdminUserName;
		if ( (cp4baAdminUserName.indexOf("cn=") == -1) && (cp4baAdminUserName.indexOf("uid=") == -1) ) {
			throw new IllegalArgumentException(
					"Property 'cp4baAdminUserName' needs to be fully qualified cn=<name>,dc=<org>,... or uid=<name>,dc=<org>," + "... but is '"
							+ cp4baAdminUserName + '\'');
		}
		// Same short-name rule as the other constructors: "uid=svc,dc=org" gives "svc" (from index
		// of "uid=" plus 4 up to the first comma).
		if (cp4baAdminUserName.indexOf("cn=")!=-1) {
			this.cp4baAdminUserName = cp4baAdminUserName.substring(cp4baAdminUserName.indexOf("cn=") + 3, cp4baAdminUserName.indexOf(','));	
		} else {
			this.cp4baAdminUserName = cp4baAdminUserName.substring(cp4baAdminUserName.indexOf("uid=") + 4, cp4baAdminUserName.indexOf(','));	
		}
		this.cp4baAdminPassword = cp4baAdminPassword;
		// The group is optional here; only a non-null value must contain "cn=".
		if (cp4baAdminGroup!=null && cp4baAdminGroup.indexOf("cn=") == -1) {
			throw new IllegalArgumentException(
					"Property 'cp4baAdminGroup' needs to be fully qualified cn=<name>,dc=<org>, ... but is '"
							+ cp4baAdminGroup + '\'');
		}
		this.cp4baAdminGroupFullyQualified = cp4baAdminGroup;
		this.esUserName = esUserName;
		this.esPassword = esPassword;
		this.adsRuntimeUserName = adsRuntimeUserName;
		this.adsRuntimePassword = adsRuntimePassword;
		
		this.rpaTenantUserName = rpaTenantUserName;
		this.rpaTenantUserPassword = rpaTenantUserPassword;
		this.pmAPIKey = pmAPIKey;
		this.pmAPIAccount = pmAPIAccount;

		setExcludeUserList(excludeUserlist);
		this.excludeUserlistRPATenant = excludeUserlistRPATenant;
	}
	
	/**
	 * SaaS variant: the geo and time zone are fixed to the defaults and isSaaS is set. Only
	 * cmisUrl, graphQLUrl and the admin credentials are taken from the arguments, and the admin
	 * name is stored as passed, with no DN check. excludeUserlist ends up null, not empty, so
	 * getExcludeUserList returns null for these configs.
	 */
	protected RetrievalConfig(ILog log, CP4BAVERSION cp4baVersion, boolean disableSSLCheck, 
			boolean statefulBASReqs, String customOptions,
			String cmisUrl, String graphQLUrl, String basUrl, 
			String cp4baAdminUserName, String cp4baAdminPassword) {
		
		this.log = log;
		this.geo = GEO.DEFAULT;
		this.cp4baVersion = cp4baVersion;
		this.cp4baVersionWithFP = cp4baVersion.getLabel();
		this.zoneId = ZoneId.systemDefault();
		this.isSaaS = true;
		this.readFromFile = false;
		this.disableSSLCheck = disableSSLCheck;
		this.statefulBASReqs = statefulBASReqs;
		this.customOptions = convertCustomOptions(customOptions);

		this.protocol = null;
		this.rpaTenantBaseUrl = null;
		this.ocpBaseUrl = null;
		this.iamIdentityUrl = null;
		this.cpdUrl = null;
		this.umsSSOUrl = null;
		this.cmisUrl = cmisUrl;
		this.graphQLUrl = graphQLUrl;
		this.basUrl = null;
		this.adpUrl = null;
		this.esUrl = null;
		this.pmUrl = null;

		this.umsClientId = null;
		this.umsClientSecret = null;
		this.zenAdminUserName = null;
		this.zenAdminPassword = null;
		this.cp4baAdminUserNameFullyQualified = null;
		this.cp4baAdminUserName = cp4baAdminUserName;
		this.cp4baAdminPassword = cp4baAdminPassword;
		this.adsRuntimeUserName = null;
		this.adsRuntimePassword = null;
		
		// Set directly rather than through setExcludeUserList, which would have turned null into
		// an empty list.
		this.excludeUserlist = null;
		this.excludeUserlistRPATenant = null;
	}
	
	/**
	 * Retrieve-credentials variant, used by the local, install, deployment and collect factories.
	 * Unlike the full local-usage constructor, URLs are always built as protocol plus prefix plus
	 * "." plus ocpBaseUrl, with no startsWith test. A null admin name is reported as
	 * IllegalArgumentException instead of NullPointerException.
	 */
	protected RetrievalConfig(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			boolean readFromFile, boolean disableSSLCheck, boolean statefulBASReqs, String customOptions,
			String protocol, String rpaTenantBaseUrl, String ocpBaseUrl, 
			String iamIdentityUrl, String cpdUrl, String umsSSOUrl, String cmisUrl, 
			String graphQLUrl, String basUrl, String adpUrl, String esUrl, String pmUrl,
			String umsClientId, String umsClientSecret, String zenAdminUserName, String zenAdminPassword, 
			String cp4baAdminUserName, String cp4baAdminPassword, 
			String adsRuntimeUserName, String adsRuntimePassword, List<String> excludeUserlist, List<String> excludeUserlistRPATenant) {
		
		// ensure ocpBaseUrl is not ending with "/"
		ocpBaseUrl = ocpBaseUrl != null && ocpBaseUrl.endsWith("/") ? ocpBaseUrl.substring(0, ocpBaseUrl.length()-1) : ocpBaseUrl;		
		
		this.log = log;
		this.geo = geo;
		this.cp4baVersion = cp4baVersion;
		this.cp4baVersionWithFP = cp4baVersionWithFP;
		this.zoneId = ZoneId.systemDefault();
		this.readFromFile = readFromFile;
		this.disableSSLCheck = disableSSLCheck;
		this.statefulBASReqs = statefulBASReqs;
		this.customOptions = convertCustomOptions(customOptions);

		this.protocol = protocol;
		this.rpaTenantBaseUrl = rpaTenantBaseUrl;
		this.ocpBaseUrl = ocpBaseUrl;
		this.iamIdentityUrl = protocol+iamIdentityUrl+"."+ocpBaseUrl;
		this.cpdUrl = protocol+cpdUrl+"."+ocpBaseUrl;
		if ( (cp4baVersion).isNewerOrSameThan(CP4BAVERSION.CP4BA21_0_3) ) {
			this.cmisUrl = protocol + cpdUrl + "." + ocpBaseUrl;
			this.graphQLUrl = protocol + cpdUrl + "." + ocpBaseUrl;
			this.basUrl = protocol + cpdUrl + "." + ocpBaseUrl + "/bas";
			this.esUrl = protocol + esUrl + "." + ocpBaseUrl;
			this.pmUrl = protocol + cpdUrl + "." + ocpBaseUrl + "/processmining";
		} else {
			this.umsSSOUrl = protocol+umsSSOUrl+"."+ocpBaseUrl;
			this.cmisUrl = protocol + cmisUrl + "." + ocpBaseUrl;
			this.graphQLUrl = protocol + graphQLUrl + "." + ocpBaseUrl;
			this.basUrl = protocol+basUrl+"."+ocpBaseUrl;
			this.adpUrl = protocol+adpUrl+"."+ocpBaseUrl;
			this.esUrl = protocol + esUrl + "." + ocpBaseUrl;
			this.pmUrl = protocol + pmUrl + "." + ocpBaseUrl;

			this.umsClientId = umsClientId;
			this.umsClientSecret = umsClientSecret;
		}
		this.zenAdminUserName = zenAdminUserName;
		this.zenAdminPassword = zenAdminPassword;

		this.cp4baAdminUserNameFullyQualified = cp4baAdminUserName;
		// Both indexes are computed null-safely so that a missing name falls into the
		// IllegalArgumentException below; the indexes are reused for the substring start.
		int cnIndex = cp4baAdminUserName != null ? cp4baAdminUserName.indexOf("cn=") : -1; 
		int uidIndex = cp4baAdminUserName != null ? cp4baAdminUserName.indexOf("uid=") : -1; 
		if ( (cnIndex == -1) && (uidIndex == -1) ) {
			throw new IllegalArgumentException(
					"Property 'cp4baAdminUserName' needs to be fully qualified cn=<name>,dc=<org>,... or uid=<name>,... but is '"
							+ cp4baAdminUserName + '\'');
		}
		if (cnIndex != -1) {
			this.cp4baAdminUserName = cp4baAdminUserName.substring(cnIndex + 3, cp4baAdminUserName.indexOf(','));	
		} else {
			this.cp4baAdminUserName = cp4baAdminUserName.substring(uidIndex + 4, cp4baAdminUserName.indexOf(','));	
		}

		this.cp4baAdminPassword = cp4baAdminPassword;
		this.adsRuntimeUserName = adsRuntimeUserName;
		this.adsRuntimePassword = adsRuntimePassword;
		
		setExcludeUserList(excludeUserlist);
		this.excludeUserlistRPATenant = excludeUserlistRPATenant;
	}
		

	
	/**
	 * ZIP variant: only version, geo, options and exclude lists are set. URLs, credentials and
	 * zoneId stay null, and disableSSLCheck stays false.
	 */
	protected RetrievalConfig(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			 String customOptions, List<String> excludeUserlist, List<String> excludeUserlistRPATenant) {
		this.log = log;
		
		this.geo = geo;
		this.cp4baVersion = cp4baVersion;
		this.cp4baVersionWithFP = cp4baVersionWithFP;
		this.readFromFile = true; // forced when zip files are analyzed.
		this.customOptions = convertCustomOptions(customOptions);
		
		setExcludeUserList(excludeUserlist);
		this.excludeUserlistRPATenant = excludeUserlistRPATenant;

	}

	//------------ Copy constructors

	protected RetrievalConfig (RetrievalConfig source) {
		this.cp4baVersion = source.cp4baVersion;
		this.cp4baVersionWithFP = source.cp4baVersionWithFP;
		this.geo = source.geo;
		this.customOptions = source.customOptions;
		this.readFromFile = source.readFromFile;
		this.log = source.log;
		this.isSaaS = source.isSaaS;
		
		this.disableSSLCheck = source.disableSSLCheck;
		this.statefulBASReqs = source.statefulBASReqs;

		this.protocol = source.protocol;
		this.rpaTenantBaseUrl = source.rpaTenantBaseUrl;
		this.ocpBaseUrl = source.ocpBaseUrl;
		this.iamIdentityUrl = source.iamIdentityUrl;
		this.cpdUrl = source.cpdUrl;
		this.umsSSOUrl = source.umsSSOUrl;
		this.cmisUrl = source.cmisUrl;
		this.graphQLUrl = source.graphQLUrl;
		this.basUrl = source.basUrl;
		this.adpUrl = source.adpUrl;
		this.adsMongoDBConnectionString = source.adsMongoDBConnectionString;
		this.esUrl = source.esUrl;
		this.pmUrl = source.pmUrl;
		this.umsClientId = source.umsClientId;
		this.umsClientSecret = source.umsClientSecret;
		this.zenAdminUserName = source.zenAdminUserName;
		this.zenAdminPassword = source.zenAdminPassword;
		this.cp4baAdminUserName = source.cp4baAdminUserName;
		this.cp4baAdminUserNameFullyQualified = source.cp4baAdminUserNameFullyQualified;
		this.cp4baAdminPassword = source.cp4baAdminPassword;
		this.cp4baAdminGroupFullyQualified = source.cp4baAdminGroupFullyQualified;
		this.esUserName = source.esUserName;
		this.esPassword = source.esPassword;
		this.adsRuntimeUserName = source.adsRuntimeUserName;
		this.adsRuntimePassword = source.adsRuntimePassword;
		this.rpaTenantUserName = source.rpaTenantUserName;
		this.rpaTenantUserPassword = source.rpaTenantUserPassword;
		this.pmAPIKey = source.pmAPIKey;
		this.pmAPIAccount = source.pmAPIAccount;
		
		this.excludeUserlist = source.excludeUserlist;
		this.excludeUserlistRPATenant = source.excludeUserlistRPATenant;

		this.zoneId = source.zoneId;
	}
	
	/**
	 * Builds the copy through the copy constructor, so it shares the mutable map and lists with
	 * this instance.
	 */
	@Override
	public RetrievalConfig clone() {
		return new RetrievalConfig(this);
	}
	
	/**
	 * The only way to set the zone on instances whose constructor left zoneId null.
	 */
	public void setZoneId(ZoneId zoneId) {
		this.zoneId = zoneId;
	}


	//------------ Private methods
	
	private static final String USERRANGE_REGEX = "usr(\\d\\d\\d)-usr(\\d\\d\\d)";
	/**
	 * Each side must have exactly three digits, so ranges span usr000 to usr999. Because
	 * setExcludeUserList uses find(), a range embedded in longer text still matches, and the
	 * surrounding text is dropped.
	 */
	private static final Pattern pattern = Pattern.compile(USERRANGE_REGEX, Pattern.MULTILINE);

	/**
	 * Parse range usr000-usrXYZ and generate the userId between them
	 * @param excludeUserlist
	 */
	private void setExcludeUserList(List<String> excludeUserlist) {
		
		// Logs the raw input before expansion so that it can be compared with the final list
		// logged at the end.
		if ( log!=null && log.isLoggable(CLASSNAME, LogLevel.DEBUG) ) {
			log.logDebug(CLASSNAME, "setExcludeUserList", "original excludeUserlist "+excludeUserlist);
		}
		
		// A fresh list is always assigned, so a null input leaves an empty list, not null.
		List<String> result = new ArrayList<String>();

		if (excludeUserlist!=null) {
			
			for (String record : excludeUserlist) {
				Matcher matcher = pattern.matcher(record);			
				// Example: "usr005-usr008" adds usr005, usr006, usr007 and usr008. A record
				// without a range is added as is, and "usr008-usr005" adds nothing because the
				// loop start exceeds its end.
				if (matcher.find()) {
					String startNumStr = matcher.group(1);
					String endNumStr = matcher.group(2);
					
					// Leading zeros are read as decimal, so "005" becomes 5.
					int startNum = Integer.valueOf(startNumStr);
					int endNum = Integer.valueOf(endNumStr);
					
					for (int i = startNum; i <= endNum; i++) {
						
						String generatedId = generateUserId(i);
						// contains keeps the first-seen order and drops duplicates across records,
						// so overlapping ranges such as "usr001-usr003" and "usr002-usr004" yield
						// four ids, not six.
						if (!result.contains(generatedId)) result.add(generatedId);
					}
					
				} else {
					if (!result.contains(record)) result.add(record);
				}
			}
			
		}
		
		if ( log!=null && log.isLoggable(CLASSNAME, LogLevel.DEBUG) ) {
			log.logDebug(CLASSNAME, "setExcludeUserList", "final excludeUserlist "+result);
		}

		// Replaced only after the whole input is processed, so the field never holds a partial
		// result.
		this.excludeUserlist = result;
	
	}


	/**
	 * Convert an int value to a string with the prefix 'usr' and left-padded with 3-digits of 0
	 * @param i
	 */
	private String generateUserId(int i) {
		// Pads to three digits: 7 gives "usr007", 42 gives "usr042" and 100 gives "usr100". Since
		// the regex caps numbers at 999, a generated id never needs more padding.
		StringBuilder sb = new StringBuilder();
		sb.append("usr");
		if (i<10) sb.append("0");
		if (i<100) sb.append("0");
		sb.append(i);

		return sb.toString();
	}

	//------------Public creators methods
	public static RetrievalConfig getConfigForSaaSDeployment(ILog log, CP4BAVERSION cp4baVersion, boolean disableSSLCheck, 
			boolean statefulBASReqs, String customOptions,
			String cmisUrl, String graphQLUrl, String basUrl, 
			String cp4baAdminUserName, String cp4baAdminPassword) {


		// Goes to the SaaS constructor, which ignores basUrl and does not check the admin DN.
		return new RetrievalConfig(log, cp4baVersion, disableSSLCheck, statefulBASReqs, customOptions,
				cmisUrl, graphQLUrl, basUrl, 
				cp4baAdminUserName, cp4baAdminPassword);
	}

	public static RetrievalConfig getConfigForRegisteredUsers(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			String umsClientId, String umsClientSecret, String cp4baAdminUserName, String cp4baAdminPassword, 
			String iamIdentityUrl, String cpdUrl, String umsSSOUrl, String cmisUrl, 
			String graphQLUrl, boolean disableSSLCheck, String customOptions, List<String> excludeUserlist) {

		// The only factory whose admin-name check runs without building any URLs.
		return new RetrievalConfig(log, geo, cp4baVersion, cp4baVersionWithFP, 
				umsClientId, umsClientSecret, cp4baAdminUserName,
				cp4baAdminPassword, iamIdentityUrl, cpdUrl, umsSSOUrl, cmisUrl, graphQLUrl,
				disableSSLCheck, customOptions, excludeUserlist);
	}

	public static RetrievalConfig getConfigForWorkflowUsage(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			boolean readFromFile, boolean disableSSLCheck, boolean statefulBASReqs, String customOptions,
			String rpaTenantBaseUrl,
			String iamIdentityUrl, String cpdUrl, String umsSSOUrl, String cmisUrl, 
			String graphQLUrl, String basUrl, String esUrl, String pmUrl,			
			String umsClientId, String umsClientSecret, String cp4baAdminUserName, String cp4baAdminPassword, 
			List<String> excludeUserlist, List<String> excludeUserlistRPATenant) {

		// Passes URLs through unchanged; the admin name must be in "cn=" form.
		return new RetrievalConfig(log, geo, cp4baVersion, cp4baVersionWithFP, 
				readFromFile, disableSSLCheck, statefulBASReqs, customOptions, 
				rpaTenantBaseUrl,
				iamIdentityUrl, cpdUrl, umsSSOUrl, cmisUrl, 
				graphQLUrl, basUrl, esUrl, pmUrl, 
				umsClientId, umsClientSecret, cp4baAdminUserName, cp4baAdminPassword, 
				excludeUserlist, excludeUserlistRPATenant);
	
	}

	public static RetrievalConfig getConfigForLocalUsage(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			boolean readFromFile, boolean disableSSLCheck, boolean statefulBASReqs, String customOptions,
			String protocol, String rpaTenantBaseUrl, String ocpBaseUrl,
			String iamIdentityUrl, String cpdUrl, String umsSSOUrl, String cmisUrl, 
			String graphQLUrl, String basUrl, String adpUrl, String esUrl, String pmUrl, String adsMongoDBConnectionString,
			String umsClientId, String umsClientSecret,
			String zenAdminUserName, String zenAdminPassword,
			String cp4baAdminUserName, String cp4baAdminPassword, String cp4baAdminGroup,
			String esUserName, String esPassword,
			String adsRuntimeUserName, String adsRuntimePassword, 
			String rpaTenantUserName, String rpaTenantUserPassword,
			String pmAPIKey, String pmAPIAccount,
			List<String> excludeUserlist, List<String> excludeUserlistRPATenant) {
		
		// Uses the full local-usage constructor, so each URL may be either a host prefix or a full
		// URL starting with protocol.
		return new RetrievalConfig(log, geo, cp4baVersion, cp4baVersionWithFP, readFromFile, disableSSLCheck, 
				statefulBASReqs, customOptions, 
				protocol, rpaTenantBaseUrl, ocpBaseUrl,
				iamIdentityUrl, cpdUrl, umsSSOUrl, cmisUrl,
				graphQLUrl, basUrl, adpUrl, esUrl, pmUrl, adsMongoDBConnectionString,
				umsClientId, umsClientSecret, zenAdminUserName, zenAdminPassword,
				cp4baAdminUserName, cp4baAdminPassword, cp4baAdminGroup,
				esUserName, esPassword,
				adsRuntimeUserName, adsRuntimePassword, 
				rpaTenantUserName, rpaTenantUserPassword, 
				pmAPIKey, pmAPIAccount,
				excludeUserlist, excludeUserlistRPATenant);
	}
	
	/**
	 * The version, flag, admin and base URL fields are always written; each service group is
	 * written only when its INCLUDES value is in the list. ALL is never tested here, so the list
	 * should come from parseStringList, which expands "All". org.json drops keys whose value is
	 * null, so unset fields are absent and the reader applies its defaults. customOptions and
	 * zoneId are not written.
	 */
	public JSONObject getConfigForLocalUsageAsJSON(List<INCLUDES> includes, ILocalConfig localConfig) {
		
		JSONObject result = new JSONObject();
		JSONObject otherData = new JSONObject();
		
		result.put("geo", geo.getLabel());
		result.put("cp4baVersion", cp4baVersion.getLabel());
		result.put("cp4baVersionWithFP", cp4baVersionWithFP);
		result.put("readFromFile", readFromFile);
		result.put("disableSSLCheck", disableSSLCheck);
		result.put("statefulBASReqs", statefulBASReqs);
		
		result.put("protocol", protocol);
		result.put("cp4baAdminUserName", cp4baAdminUserNameFullyQualified);
		result.put("cp4baAdminPassword", cp4baAdminPassword);
		result.put("cp4baAdminGroup", cp4baAdminGroupFullyQualified);
		result.put("ocpBaseUrl", ocpBaseUrl);
		result.put("iamIdentityUrl", iamIdentityUrl);
		result.put("cpdUrl", cpdUrl);
		result.put("basUrl", basUrl);
		
		// localConfig is dereferenced only in this branch, so it may be null when FNCM is not
		// included. The reader does not read otherData back.
		if (includes.contains(INCLUDES.FNCM)) {
			result.put("cmisUrl", cmisUrl);
			result.put("graphQLUrl", graphQLUrl);
			result.put("adpUrl", adpUrl);
			otherData.put("cpeUrlPrefixStateful", localConfig.getCPEStfulUrlPrefix());
			otherData.put("cpeUrlPrefixStateless", localConfig.getCPEStlessUrlPrefix());
		}
		
		if (includes.contains(INCLUDES.UMS)) {
			result.put("umsSSOUrl", umsSSOUrl);
			result.put("umsClientId", umsClientId);
			result.put("umsClientSecret", umsClientSecret);
		}
		
		if (includes.contains(INCLUDES.ZEN)) {
			result.put("zenAdminPassword", zenAdminPassword);
			result.put("zenAdminUserName", zenAdminUserName);
		}
		if (includes.contains(INCLUDES.ES)) {
			result.put("esUrl", esUrl);
			result.put("esUserName", esUserName);
			result.put("esPassword", esPassword);
		}		
		if (includes.contains(INCLUDES.ADS)) {
			result.put("adsMongoDBConnectionString", adsMongoDBConnectionString);
			result.put("adsRuntimeUserName", adsRuntimeUserName);
			result.put("adsRuntimePassword", adsRuntimePassword);
		}
		// excludeUserlistRPATenant must be non-null when RPA is included, because
		// convertListToArray iterates it.
		if (includes.contains(INCLUDES.RPA)) {
			result.put("rpaTenantBaseUrl", rpaTenantBaseUrl);
			result.put("rpaTenantUserName", rpaTenantUserName);
			result.put("rpaTenantBaseUrl", rpaTenantBaseUrl);
			result.put("rpaTenantUserPassword", rpaTenantUserPassword);
			result.put("excludeUserlistRPATenant", convertListToArray(excludeUserlistRPATenant));
		}
		// Writes the already-expanded list, so ranges come back as single ids, and expanding them
		// again on read changes nothing.
		if (includes.contains(INCLUDES.PM)) {
			result.put("pmUrl", pmUrl);
			result.put("pmAPIKey", pmAPIKey);
			result.put("pmAPIAccount", pmAPIAccount);
			result.put("excludeUserlist", convertListToArray(excludeUserlist));
		}
		

		result.put("otherData", otherData);
		
		return result;
	}

	/**
	 * The list must be non-null, because the for-each loop dereferences it.
	 */
	private static JSONArray convertListToArray(List<String> list) {
		
		JSONArray result = new JSONArray();
		for (String value : list) {
			result.put(value);
		}
		
		return result;
	}

	/**
	 * Tolerates a null array by returning an empty list.
	 */
	private static List<String> convertArrayToList(JSONArray array) {
		List<String> result = new ArrayList<String>();
		int size = array!=null ? array.length() : 0;
		for (int i = 0; i < size; i++) {
			result.add(array.getString(i));
		}
		
		return result;
	}
	
	public static RetrievalConfig readConfigForLocalUsageFromJSON(ILog log, JSONObject json) {

		return new RetrievalConfig(log,
				json.has("geo") ? GEO.parse(json.getString("geo")) : GEO.DEFAULT, 
				json.has("cp4baVersion") ? CP4BAVERSION.parse(json.getString("cp4baVersion")) : CP4BAVERSION.CP4BA22_0_2,
				json.has("cp4baVersionWithFP") ? json.getString("cp4baVersionWithFP") : CP4BAVERSION.CP4BA22_0_2.toString(),
				json.has("readFromFile") ? json.getBoolean("readFromFile") : false, 
				json.has("disableSSLCheck") ? json.getBoolean("disableSSLCheck") : true, 
				json.has("statefulBASReqs") ? json.getBoolean("statefulBASReqs") : false, 
				json.has("customOptions") ? json.getString("customOptions") : "",
				json.has("protocol") ? json.getString("protocol") : "https://", 
				
				json.has("rpaTenantBaseUrl") ? json.getString("rpaTenantBaseUrl") : null,
				
				json.has("ocpBaseUrl") ? json.getString("ocpBaseUrl") : "-not set-",
				json.has("iamIdentityUrl") ? json.getString("iamIdentityUrl") : "-not set-",
				json.has("cpdUrl") ? json.getString("cpdUrl") : "-not set-",
				json.has("umsSSOUrl") ? json.getString("umsSSOUrl") : "-not set-",
				json.has("cmisUrl") ? json.getString("cmisUrl") : "-not set-",
				json.has("graphQLUrl") ? json.getString("graphQLUrl") : "-not set-",			
				json.has("basUrl") ? json.getString("basUrl") : "-not set-",
				json.has("adpUrl") ? json.getString("adpUrl") : "-not set-",
				json.has("esUrl") ? json.getString("esUrl") : "-not set-",
				json.has("pmUrl") ? json.getString("pmUrl") : "-not set-",
				json.has("adsMongoDBConnectionString") ? json.getString("adsMongoDBConnectionString") : null,
				json.has("umsClientId") ? json.getString("umsClientId") : null,
				json.has("umsClientSecret") ? json.getString("umsClientSecret") : null,
				json.has("zenAdminUserName") ? json.getString("zenAdminUserName") : null,
				json.has("zenAdminPassword") ? json.getString("zenAdminPassword") : null,
				json.has("cp4baAdminUserName") ? json.getString("cp4baAdminUserName") : null,
				json.has("cp4baAdminPassword") ? json.getString("cp4baAdminPassword") : null,
				json.has("cp4baAdminGroup") ? json.getString("cp4baAdminGroup") : null,
				json.has("esUserName") ? json.getString("esUserName") : null,
				json.has("esPassword") ? json.getString("esPassword") : null,
				json.has("adsRuntimeUserName") ? json.getString("adsRuntimeUserName") : null,
				json.has("adsRuntimePassword") ? json.getString("adsRuntimePassword") : null,
				json.has("rpaTenantUserName") ? json.getString("rpaTenantUserName") : null,
				json.has("rpaTenantUserPassword") ? json.getString("rpaTenantUserPassword") : null,
				json.has("pmAPIKey") ? json.getString("pmAPIKey") : null,
				json.has("pmAPIAccount") ? json.getString("pmAPIAccount") : null,
				json.has("excludeUserlist") ? convertArrayToList(json.getJSONArray("excludeUserlist")) : new ArrayList<String>(),
				json.has("excludeUserlistRPATenant") ? convertArrayToList(json.getJSONArray("excludeUserlistRPATenant")) : new ArrayList<String>()
				);
	}
	/**
	 * Leaves the Zen and ADS runtime credentials null. Pass the group through another path if
	 * needed, because this factory never sets it.
	 */
	public static RetrievalConfig getConfigForLocalUsageRetrieveCredentials(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			boolean readFromFile, boolean disableSSLCheck, boolean statefulBASReqs, String customOptions,
			String protocol, String rpaTenantBaseUrl, String ocpBaseUrl, 
			String iamIdentityUrl, String cpdUrl, String umsSSOUrl, String cmisUrl, 
			String graphQLUrl, String basUrl, String adpUrl, String esUrl, String pmUrl,  String umsClientId, String umsClientSecret,
			String cp4baAdminUserName, String cp4baAdminPassword, 
			List<String> excludeUserlist, List<String> excludeUserlistRPATenant) {

		return new RetrievalConfig(log,	geo, cp4baVersion, cp4baVersionWithFP, readFromFile, disableSSLCheck, 
				statefulBASReqs, customOptions, 
				protocol, rpaTenantBaseUrl, ocpBaseUrl,
				iamIdentityUrl, cpdUrl, umsSSOUrl, cmisUrl, 
				graphQLUrl, basUrl, adpUrl, esUrl, pmUrl,
				umsClientId, umsClientSecret, 
				null, null,
				cp4baAdminUserName, cp4baAdminPassword, 
				null, null,
				excludeUserlist, excludeUserlistRPATenant);
	}
	
	public static RetrievalConfig getConfigForInstallUsageRetrieveCredentials(ILog log, GEO geo, 
			CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			boolean disableSSLCheck, boolean statefulBASReqs, String customOptions, 
			String ocpBaseUrl, String iamIdentityUrl, String cpdUrl,
			String umsSSOUrl, String graphQLUrl,			
			String umsClientId, String umsClientSecret, 
			String cp4baAdminUserName, String cp4baAdminPassword, String cp4baAdminGroup,  
			String adsRuntimeUserName, String adsRuntimePassword) {
		
		RetrievalConfig rConfig = new RetrievalConfig(log, geo, cp4baVersion, cp4baVersionWithFP, false /*readFromFile*/, disableSSLCheck, 
				statefulBASReqs, customOptions,
				"https://", null /* rpaTenantBaseUrl */, ocpBaseUrl, 
				iamIdentityUrl, cpdUrl, umsSSOUrl, null /* cmisUrl */, 
				graphQLUrl, null /* basURL */, null /* adpUrl */, null /* esUrl */, null /* pmUrl */,
				umsClientId, umsClientSecret, null /* zenAdminUserName */, null /* zenAdminPassword */,
				cp4baAdminUserName, cp4baAdminPassword, 
				adsRuntimeUserName, adsRuntimePassword,
				//excludeUserlist
				null, null);
		
		
		rConfig.cp4baAdminGroupFullyQualified = cp4baAdminGroup;	
		// Null fails this check, unlike the deployment-automation factory, where a null group is
		// accepted.
		if ( (rConfig.cp4baAdminGroupFullyQualified == null)  || (rConfig.cp4baAdminGroupFullyQualified.indexOf("cn=")==-1)) {
			throw new IllegalArgumentException("Property 'cp4baAdminGroup' with value '" 
					+ rConfig.cp4baAdminGroupFullyQualified + "' needs to be fully qualified cn=<name>,dc=<org>,..." );
		}
	
		return rConfig;
	}

	/**
	 * Like the install factory, but it also takes esUrl and the Zen credentials, and it treats the
	 * group as optional.
	 */
	public static RetrievalConfig getConfigForDeploymentAutomation(ILog log, GEO geo, 
			CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			boolean disableSSLCheck, boolean statefulBASReqs, String customOptions, 
			String ocpBaseUrl, String iamIdentityUrl, String cpdUrl,
			String umsSSOUrl, String graphQLUrl, String esUrl, 
			String umsClientId, String umsClientSecret, 
			String zenAdminUserName, String zenAdminPassword,
			String cp4baAdminUserName, String cp4baAdminPassword, String cp4baAdminGroup,  
			String adsRuntimeUserName, String adsRuntimePassword) {
		
		RetrievalConfig rConfig = new RetrievalConfig(log, geo, cp4baVersion, cp4baVersionWithFP, false /*readFromFile*/, disableSSLCheck, 
				statefulBASReqs, customOptions,
				"https://", null /* rpaTenantBaseUrl */, ocpBaseUrl, 
				iamIdentityUrl, cpdUrl, umsSSOUrl, null /* cmisUrl */, 
				graphQLUrl, null /* basURL */, null /* adpUrl */, esUrl, null /* pmUrl */,
				umsClientId, umsClientSecret, zenAdminUserName, zenAdminPassword,
				cp4baAdminUserName, cp4baAdminPassword, 
				adsRuntimeUserName, adsRuntimePassword,
				//excludeUserlist
				null, null);
		
		
		rConfig.cp4baAdminGroupFullyQualified = cp4baAdminGroup;	
		if ( (rConfig.cp4baAdminGroupFullyQualified != null)  && (rConfig.cp4baAdminGroupFullyQualified.indexOf("cn=")==-1)) {
			throw new IllegalArgumentException("Property 'cp4baAdminGroup' with value '" 
					+ rConfig.cp4baAdminGroupFullyQualified + "' needs to be fully qualified cn=<name>,dc=<org>,..." );
		}
	
		return rConfig;
	}

	/**
	 * Forces disableSSLCheck to true and passes no group or ADS credentials.
	 */
	public static RetrievalConfig getConfigForCollectUsageRetrieveCredentials(ILog log, GEO geo, 
			CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			boolean statefulBASReqs, String customOptions, 
			String ocpBaseUrl, String iamIdentityUrl, String cpdUrl,
			String umsSSOUrl, String graphQLUrl,			
			String umsClientId, String umsClientSecret, 
			String cp4baAdminUserName, String cp4baAdminPassword) {
		
		return new RetrievalConfig(log, geo, cp4baVersion, cp4baVersionWithFP, false /*readFromFile*/, true /*disableSSLCheck*/,
				statefulBASReqs, customOptions,
				"https://", null /* rpaTenantBaseUrl */, ocpBaseUrl,
				iamIdentityUrl, cpdUrl, umsSSOUrl, null /* cmisUrl */, 
				graphQLUrl, null /* basURL */, null /* adpUrl */, null /* esUrl */, null /* pmUrl */, 
				umsClientId, umsClientSecret, null /* zenAdminUserName */, null /* zenAdminPassword */,
				cp4baAdminUserName, cp4baAdminPassword, 
				null /* adsRuntimeUserName */, null /* adsRuntimePassword */, 
				null, null);
	}

	
	/**
	 * Goes to the ZIP constructor, which forces readFromFile to true.
	 */
	public static RetrievalConfig getConfigForZIP(ILog log, GEO geo, CP4BAVERSION cp4baVersion, String cp4baVersionWithFP, 
			 String customOptions, List<String> excludeUserlist, List<String> excludeUserlistRPATenant) {
		
		return new RetrievalConfig(log, geo, cp4baVersion, cp4baVersionWithFP,
				customOptions, excludeUserlist, excludeUserlistRPATenant);
	}

	//------------ Other methods
	private static Map<String, String> convertCustomOptions(String optionsStr) {
		// A null or empty string gives an empty map, not null, so callers can always iterate
		// customOptions.
		Map<String, String> result = new HashMap<String, String>();
		if ((optionsStr == null) || (optionsStr.length() == 0)) {
			return result;
		}

		// Entries are separated by ";" and keys and values are not trimmed. Example:
		// "a=1;b=2;c;d=x=y" gives {a=1, b=2}; "c" and "d=x=y" do not split into exactly two parts
		// and are dropped. A repeated key keeps its last value.
		String[] options = optionsStr.split(";");
		for (int i = 0; i < options.length; i++) {
			String[] option = options[i].split("=");
			if (option.length == 2) {
				result.put(option[0], option[1]);
			}
		}

		return result;
	}

	/**
	 * Joins the pairs with "," in HashMap iteration order, which is unspecified;
	 * convertCustomOptions splits on ";". For example, {a=1, b=2} can give "a=1,b=2".
	 */
	public String getCustomOptions() {
		StringBuilder sb = new StringBuilder();

		Iterator<Map.Entry<String, String>> iter = customOptions.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
		}

		String result = sb.toString();

		// Removes the trailing comma; an empty map gives "".
		return result.length() > 0 ? result.substring(0, result.length() - 1) : "";
	}

	/**
	 * Names the service groups that getConfigForLocalUsageAsJSON can include. parse never returns
	 * ALL, so ALL appears only as the "All" token in parseStringList.
	 */
	public static enum INCLUDES {
		ALL("All"), RPA("RPA"), ES("ES"), PM("PM"),
		UMS("UMS"), ZEN("ZEN"), ADS("ADS"), FNCM("FNCM");

		public String label;
		/**
		 * A fixed-size view holding the seven groups without ALL itself. parseStringList copies it
		 * into a new ArrayList before removing entries, so this shared list is never changed.
		 */
		private static List<INCLUDES> ALLLIST = Arrays.asList( new INCLUDES[] {RPA, ES, PM, UMS, ZEN, ADS, FNCM} );
		
		private INCLUDES(String label) {
			this.label = label;
		}

		/**
		 * The match ignores case but not surrounding spaces, and "All" is not accepted. With
		 * failSilent, null and unknown values return null; otherwise they throw
		 * IllegalArgumentException.
		 */
		public static INCLUDES parse(String value, boolean failSilent) {

			if (value == null) {
				if (failSilent) {
					return null;
				}
				throw new IllegalArgumentException("Capability cannot be null");
			}

			if (INCLUDES.RPA.label.equalsIgnoreCase(value)) {
				return INCLUDES.RPA;
			} else if (INCLUDES.ES.label.equalsIgnoreCase(value)) {
				return INCLUDES.ES;
			} else if (INCLUDES.PM.label.equalsIgnoreCase(value)) {
				return INCLUDES.PM;
			} else if (INCLUDES.UMS.label.equalsIgnoreCase(value)) {
				return INCLUDES.UMS;
			} else if (INCLUDES.ZEN.label.equalsIgnoreCase(value)) {
				return INCLUDES.ZEN;
			} else if (INCLUDES.ADS.label.equalsIgnoreCase(value)) {
				return INCLUDES.ADS;
			} else if (INCLUDES.FNCM.label.equalsIgnoreCase(value)) {
				return INCLUDES.FNCM;
			}

			if (failSilent) {
				return null;
			}
			throw new IllegalArgumentException(value + " is not a known capability");
		}
		
		/**
		 * A null typeStr throws NullPointerException on split. "!All" throws, because parse does
		 * not know All, and "!X" for an X that is not yet in the list removes nothing. Example:
		 * "PM,ES,pm" gives [PM, ES].
		 */
		public static List<INCLUDES> parseStringList(String typeStr) {
			
			List<INCLUDES> result = new ArrayList<INCLUDES>();

			// Tokens apply left to right. "All" replaces everything gathered so far with the seven
			// capabilities, "!X" removes one, and repeats are ignored. For example, "All,!RPA"
			// gives six entries, but "!RPA,All" gives all seven. "All" is compared trimmed, so "
			// All" also counts as All. An empty string throws as an unknown capability.
			String[] types = typeStr.split(",");
			int size = types.length;
			for (int i = 0; i < size; i++) {
				if (ALL.label.equalsIgnoreCase(types[i].trim())) {
					result = new ArrayList<INCLUDES>(ALLLIST);
				} else {
					String value = types[i].trim();
					if (value.startsWith("!")) { //exclude the value
						// remove(Object) deletes the single matching enum entry; an unknown name
						// after "!" throws, because failSilent is false.
						result.remove(parse(value.substring(1, value.length()), false));
					} else {
						INCLUDES include = parse(value, false);
						if (!result.contains(include)) {
							result.add(include);				
						}
					}
				}
			}
			return result;
		}

	}
	
	/**
	 * Returns the internal list, not a copy, so changes made by a caller change this config and
	 * any clones that share the list. Configs from the SaaS constructor or the public
	 * three-argument constructor return null.
	 */
	public List<String> getExcludeUserList() {
		return excludeUserlist;
	}
}
