/*
 * Models deployable capabilities as enum constants and converts between them and text or JSON
 * descriptions of a cluster. Text goes through parse and parseList, which expand each entry with
 * handleCapabilityResolution into the capabilities it implies. A custom resource spec goes through
 * getAvailableCP4BAClusterCapabilities, which reads either its olm_* flags and option objects or
 * its shared_configuration pattern and component strings. resolveCapabilities flattens a requested
 * list, expanding group entries and applying '!' negations. getOCRPRequiredConfigForCapabilities
 * turns that flat list into the namespaces and routes that must exist. No mutable state is kept
 * between calls: result collections are built per call and filled in place only by the private
 * helpers.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Each constant carries its textual name, a display label, the deployment pattern or optional
 * component string that detects it in a cluster spec, a negation flag and cpCapability.
 * cpCapability is false only for NONE, GITEA, NOGITEA, OPS and NOOPS. The constants from NONE to
 * ALL_CO_WITHOUTGITEA_WITHOUTADP have neither a pattern nor a component, so cluster detection
 * never reports them; resolveCapabilities expands the ALL_* ones.
 */
public enum CAPABILITY {
		
	// predefined capabilities
	NONE("None",													"None",												null,							null,										false, 		false),
	/**
	 * BASE has no expansion in resolveCapabilities. It passes through as an ordinary entry, and in
	 * getOCRPRequiredConfigForCapabilities it alone is enough to require the CP4BA namespace.
	 */
	BASE("Base",													"Base",												null,							null,										false, 		true),
	/**
	 * ALL_CORE expands in resolveCapabilities to ADS, ADP, APP, BAI, CPE, NAVIGATOR, ODM and
	 * WORKFLOW, in a list that later entries can still extend or trim.
	 */
	ALL_CORE("All_Core",							 				"All Core capabilities",							null,							null,										false,		true),
	ALL_CO_WITHGITEA_ORIG("All_ClientOnboardingWithGitea",			"All capabilities required by Client Onboarding incl. Gitea",	null,				null,										false,		true),
	ALL_CO_WITHGITEA("All_ClientOnboarding_WithGitea",				"All capabilities required by Client Onboarding incl. Gitea",	null,				null,										false,		true),
	ALL_CO_WITHGITEA_WITHOUTADP("All_ClientOnboarding_WithGitea_WithoutADP",	"All capabilities required by Client Onboarding incl. Gitea but without ADP",	null,	null,					false,		true),
	/**
	 * ALL_CO and the variants after it expand in resolveCapabilities to a version-dependent fixed
	 * set and end the scan of the requested list. ALL_CO and ALL_CO_WITHOUTGITEA expand to
	 * identical sets, neither of which contains GITEA.
	 */
	ALL_CO("All_ClientOnboarding",									"All capabilities required by Client Onboarding",	null,							null,										false,		true),
	ALL_CO_WITHOUTGITEA("All_ClientOnboarding_WithoutGitea",		"All capabilities required by Client Onboarding without Gitea",	null,				null,										false,		true),
	/**
	 * Both version variants of this entry's expansion include GITEA and leave out ADP, the same as
	 * ALL_CO_WITHGITEA_WITHOUTADP.
	 */
	ALL_CO_WITHOUTADP("All_ClientOnboarding_WithoutADP",			"All capabilities required by Client Onboarding without ADP",	null,				null,										false,		true),
	ALL_CO_WITHOUTGITEA_WITHOUTADP("All_ClientOnboarding_WithoutGitea_WithoutADP",		"All capabilities required by Client Onboarding without Gitea and ADP",	null,	null,				false,		true),
	
	// capabilities
	ADS("ADS",														"ADS",							"decisions_ads",				null,										false,		true		),
	/**
	 * Negated entries use a '!' prefix in their name, carry no label, pattern or component, and
	 * set isNot, which resolveCapabilities uses to remove the capability they negate.
	 */
	NOADS("!ADS",													null,							null,							null,										true,		true		),
	/**
	 * Sub-capabilities like this one have only an optional component, so the string overload of
	 * getAvailableCP4BAClusterCapabilities matches them against sc_optional_components alone.
	 * Top-level ones such as ADS have only a pattern and match against sc_deployment_patterns
	 * alone.
	 */
	ADS_DESIGNER("ADS_DESIGNER",									"ADS Designer",					null,							"ads_designer",								false,		true		),	
	NOADS_DESIGNER("!ADS_DESIGNER",									null,							null,							null,										true,		true		),
	ADS_RUNTIME("ADS_RUNTIME",										"ADS Runtime",					null,							"ads_runtime",								false,		true		),	
	NOADS_RUNTIME("!ADS_RUNTIME",									null,							null,							null,										true,		true		),
	ADP("ADP",														"ADP",							"document_processing",			null,										false,		true		),
	NOADP("!ADP",													null,							null,							null,										true,		true		),
	ADP_DESIGNER("ADP_DESIGNER",									"ADP Designer",					null,							"document_processing_designer",				false,		true		),	
	NOADP_DESIGNER("!ADP_DESIGNER",									null,							null,							null,										true,		true		),
	APP("APP",														"APP",							"application",					null,										false,		true		),
	NOAPP("!APP",													null,							null,							null,										true,		true		),
	APP_DESIGNER("APP_DESIGNER",									"APP Designer",					null,							"app_designer",								false,		true		),
	NOAPP_DESIGNER("!APP_DESIGNER",									null,							null,							null,										true,		true		),
	APP_DATAPERSISTENCE("APP_DATAPERSISTENCE",						"APP Engine Data Persistenence",	null,						"ae_data_persistence",						false,		true		),
	NOAPP_DATAPERSISTENCE("!APP_DATAPERSISTENCE",					null,							null,							null,										true,		true		),
	/**
	 * BAS is detected directly only when 'bas' is among the deployment patterns. Otherwise it is
	 * implied: by designers or workflow authoring in handleCapabilityResolution, and also by
	 * ODM_CENTER in the olm_* path.
	 */
	BAS("BAS",														"BA Studio",					"bas",							null,										false,		true		),
	NOBAS("!BAS",													null,							null,							null,										true,		true		),
	BAI("BAI",														"BAI",							null,							"bai",										false,		true		),
	NOBAI("!BAI",													null,							null,							null,										true,		true		),
	CPE("CPE",														"CPE",							"content",						null,										false,		true		),
	NOCPE("!CPE",													null,							null,							null,										true,		true		),
	CPE_CMIS("CPE_CMIS",											"CPE CMIS",						null,							"cmis",										false,		true		),
	NOCPE_CMIS("!CPE_CMIS",											null,							null,							null,										true,		true		),
	CPE_CSS("CPE_CSS",												"CPE CSS",						null,							"css",										false,		true		),
	NOCPE_CSS("!CPE_CSS",											null,							null,							null,										true,		true		),
	/**
	 * CPE_GRAPHQL uses the same 'content' pattern as CPE, so the shared_configuration path reports
	 * both whenever 'content' is listed.
	 */
	CPE_GRAPHQL("CPE_GRAPHQL",										"CPE GraphQL",					"content",						null,										false,		true		),	
	NOCPE_GRAPHQL("!CPE_GRAPHQL",									null,							null,							null,										true,		true		),
	CPE_TM("CPE_TM",												"CPE TaskManager",				null,							"tm",										false,		true		),
	NOCPE_TM("!CPE_TM",												null,							null,							null,										true,		true		),
	/**
	 * FOUNDATION pulls in NAVIGATOR during resolution. In the olm_* path it is added whenever any
	 * other capability was found.
	 */
	FOUNDATION("FOUNDATION",										"Foundation",					"foundation",					null,										false,		true		),
	NOFOUNDATION("!FOUNDATION",										null,							null,							null,										true,		true		),
	/**
	 * GITEA and OPS have no pattern or component, so cluster detection never reports them. They
	 * enter only through requested lists, where they add their own namespace and route in
	 * getOCRPRequiredConfigForCapabilities.
	 */
	GITEA("GITEA",													"Gitea",						null,							null,										false,		false		),
	NOGITEA("!GITEA",												null,							null,							null,										true,		false		),
	IER("IER",														"IER",							null,							"ier",										false,		true		),
	NOIER("!IER",													null,							null,							null,										true,		true		),
	NAVIGATOR("NAVIGATOR",											"Navigator",					null,							"ban",										false,		true		),
	NONAVIGATOR("!NAVIGATOR",										null,							null,							null,										true,		true		),
    ODM("ODM",														"ODM",							"decisions",					null,										false,		true		),
    NOODM("!ODM",													null,							null,							null,										true,		true		),
    ODM_CENTER("ODM_CENTER",										"ODM Center",					null,							"decisionCenter",							false,		true		),
    NOODM_CENTER("!ODM_CENTER",										null,							null,							null,										true,		true		),
    ODM_RUNNER("ODM_RUNNER",										"ODM Runner",					null,							"decisionRunner",							false,		true		),
    NOODM_RUNNER("!ODM_RUNNER",										null,							null,							null,										true,		true		),
    ODM_RUNTIME("ODM_RUNTIME",										"ODM Runtime",					null,							"decisionRuntime",							false,		true		),
    NOODM_RUNTIME("!ODM_RUNTIME",									null,							null,							null,										true,		true		),
	OPS("OPS",														"Open Prediction Service",		null,							null,										false,		false		),
	NOOPS("!OPS",													null,							null,							null,										true,		false		),
	PFS("PFS",														"PFS",							null,							"pfs",										false,		true		),
	NOPFS("!PFS",													null,							null,							null,										true,		true		),
	WORKFLOW("WORKFLOW",											"Workflow",						"workflow",						null,										false,		true		),
	NOWORKFLOW("!WORKFLOW",											null,							null,							null,										true,		true		),
	/**
	 * The textual name is 'CASE', not the constant's identifier. parse accepts 'CASE' and '!CASE'
	 * and rejects 'WORKFLOW_CASE', while toString and the log messages show the identifier.
	 */
	WORKFLOW_CASE("CASE",											"Case",							null,							"case",										false,		true		),
	NOWORKFLOW_CASE("!CASE",										null,							null,							null,										true,		true		),
	WORKFLOW_AUTHORING("WORKFLOW_AUTHORING",						"Wokflow Authoring",			null,							"baw_authoring",							false,		true		),
	NOWORKFLOW_AUTHORING("!WORKFLOW_AUTHORING",						null,							null,							null,										true,		true		),
	/**
	 * No negated form of this entry exists, so a requested list cannot remove it with a '!'
	 * prefix.
	 */
	WORKFLOWANDWORKSTREAMS("WORKFLOWANDWORKSTREAMS",				"Workflow and Workstreams",		"workflow-workstreams",			null,										false,		true		),
	WORKSTREAMS("WORKSTREAMS",										"Workstreams",					"workstreams",					null,										false,		true		),
	NOWORKSTREAMS("!WORKSTREAMS",									null,							null,							null,										true,		true		),
	;
	
	/**
	 * Logger key passed to every isFineLoggable and logFine call in this enum.
	 */
	private static final String CLASSNAME = CAPABILITY.class.getName();

	// name
	public final String name;
	// label
	public final String label;
	// corresponding product pattern
	public final String productPattern;
	// corresponding product optional component
	public final String productOptionalComponent;
	// is this capability negated?
	public final boolean isNot;
	// is this capability a CP implemented capability?
	public final boolean cpCapability;
	
	/**
	 * The public field name is separate from the enum's own name() method. For WORKFLOW_CASE the
	 * field holds "CASE" and name() returns "WORKFLOW_CASE". Group and negated constants leave
	 * productPattern and productOptionalComponent null, so readers of those fields must check for
	 * null, as the string overload of getAvailableCP4BAClusterCapabilities does.
	 */
	private CAPABILITY(String name, String label, String productPattern, String productOptionalComponent, boolean isNot, boolean cpCapability) {
		this.name = name;
		this.label = label;
		this.productPattern = productPattern;
		this.productOptionalComponent = productOptionalComponent;
		this.isNot = isNot;
		this.cpCapability = cpCapability;
	}

	@Override
	public String toString() {
		// Uses the identifier from name(), not the name field, and prints null detection strings
		// literally. For WORKFLOW_CASE this gives "WORKFLOW_CASE (pPattern 'null', optComponent
		// 'case')".
		return name() + " (pPattern '" + productPattern + "', optComponent '" + productOptionalComponent + "')";
	}
	
	/**
	 * Strict form: a null or unknown value throws IllegalArgumentException instead of returning
	 * null.
	 */
	public static CAPABILITY parse(String value) {
		return parse(value, false);
	}
	
	/**
	 * Compares the value case-insensitively against each constant's name field in a fixed order
	 * and returns the first match, so 'ads' gives ADS and '!Ads' gives NOADS. The value is not
	 * trimmed, so ' ADS' matches nothing. With failSilent, null and unknown values return null
	 * instead of throwing.
	 */
	public static CAPABILITY parse(String value, boolean failSilent) {
		// null check
		if (value == null) {
			if (failSilent) {
				return null;
			} else {
				throw new IllegalArgumentException("Capability cannot be null");
			}
		}
		
		// parse capabilities
		if (NONE.name.equalsIgnoreCase(value)) {
			return NONE;
		}
		if (BASE.name.equalsIgnoreCase(value)) {
			return BASE;
		}
		if (ALL_CORE.name.equalsIgnoreCase(value)) {
			return ALL_CORE;
		}
		if (ALL_CO.name.equalsIgnoreCase(value)) {
			return ALL_CO;
		}
		if (ALL_CO_WITHOUTGITEA.name.equalsIgnoreCase(value)) {
			return ALL_CO_WITHOUTGITEA;
		}
		if (ALL_CO_WITHOUTADP.name.equalsIgnoreCase(value)) {
			return ALL_CO_WITHOUTADP;
		}
		if (ALL_CO_WITHGITEA.name.equalsIgnoreCase(value)) {
			return ALL_CO_WITHGITEA;
		}
		// The alternative spelling resolves to ALL_CO_WITHGITEA, so everything downstream treats
		// both spellings the same and never sees ALL_CO_WITHGITEA_ORIG from this method.
		if (ALL_CO_WITHGITEA_ORIG.name.equalsIgnoreCase(value)) {
			return ALL_CO_WITHGITEA;
		}
		if (ALL_CO_WITHGITEA_WITHOUTADP.name.equalsIgnoreCase(value)) {
			return ALL_CO_WITHGITEA_WITHOUTADP;
		}
		if (ALL_CO_WITHOUTGITEA_WITHOUTADP.name.equalsIgnoreCase(value)) {
			return ALL_CO_WITHOUTGITEA_WITHOUTADP;
		}
		if (ADS.name.equalsIgnoreCase(value)) {
			return ADS;
		}
		if (NOADS.name.equalsIgnoreCase(value)) {
			return NOADS;
		}
		if (ADS_DESIGNER.name.equalsIgnoreCase(value)) {
			return ADS_DESIGNER;
		}
		if (NOADS_DESIGNER.name.equalsIgnoreCase(value)) {
			return NOADS_DESIGNER;
		}
		if (ADS_RUNTIME.name.equalsIgnoreCase(value)) {
			return ADS_RUNTIME;
		}
		if (NOADS_RUNTIME.name.equalsIgnoreCase(value)) {
			return NOADS_RUNTIME;
		}
		if (ADP.name.equalsIgnoreCase(value)) {
			return ADP;
		}
		if (NOADP.name.equalsIgnoreCase(value)) {
			return NOADP;
		}
		if (ADP_DESIGNER.name.equalsIgnoreCase(value)) {
			return ADP_DESIGNER;
		}
		if (NOADP_DESIGNER.name.equalsIgnoreCase(value)) {
			return NOADP_DESIGNER;
		}
		if (APP.name.equalsIgnoreCase(value)) {
			return APP;
		}
		if (NOAPP.name.equalsIgnoreCase(value)) {
			return NOAPP;
		}
		if (APP_DESIGNER.name.equalsIgnoreCase(value)) {
			return APP_DESIGNER;
		}
		if (NOAPP_DESIGNER.name.equalsIgnoreCase(value)) {
			return NOAPP_DESIGNER;
		}
		if (APP_DATAPERSISTENCE.name.equalsIgnoreCase(value)) {
			return APP_DATAPERSISTENCE;
		}
		if (NOAPP_DATAPERSISTENCE.name.equalsIgnoreCase(value)) {
			return NOAPP_DATAPERSISTENCE;
		}
		if (BAI.name.equalsIgnoreCase(value)) {
			return BAI;
		}
		if (NOBAI.name.equalsIgnoreCase(value)) {
			return NOBAI;
		}
		if (BAS.name.equalsIgnoreCase(value)) {
			return BAS;
		}
		if (NOBAS.name.equalsIgnoreCase(value)) {
			return NOBAS;
		}
		if (CPE.name.equalsIgnoreCase(value)) {
			return CPE;
		}
		if (NOCPE.name.equalsIgnoreCase(value)) {
			return NOCPE;
		}
		if (CPE_CMIS.name.equalsIgnoreCase(value)) {
			return CPE_CMIS;
		}
		if (NOCPE_CMIS.name.equalsIgnoreCase(value)) {
			return NOCPE_CMIS;
		}
		if (CPE_CSS.name.equalsIgnoreCase(value)) {
			return CPE_CSS;
		}
		if (NOCPE_CSS.name.equalsIgnoreCase(value)) {
			return NOCPE_CSS;
		}
		if (CPE_TM.name.equalsIgnoreCase(value)) {
			return CPE_TM;
		}
		if (NOCPE_TM.name.equalsIgnoreCase(value)) {
			return NOCPE_TM;
		}
		if (CPE_GRAPHQL.name.equalsIgnoreCase(value)) {
			return CPE_GRAPHQL;
		}
		if (NOCPE_GRAPHQL.name.equalsIgnoreCase(value)) {
			return NOCPE_GRAPHQL;
		}
		if (FOUNDATION.name.equalsIgnoreCase(value)) {
			return FOUNDATION;
		}
		if (NOFOUNDATION.name.equalsIgnoreCase(value)) {
			return NOFOUNDATION;
		}
		if (GITEA.name.equalsIgnoreCase(value)) {
			return GITEA;
		}
		if (NOGITEA.name.equalsIgnoreCase(value)) {
			return NOGITEA;
		}
		if (IER.name.equalsIgnoreCase(value)) {
			return IER;
		}
		if (NOIER.name.equalsIgnoreCase(value)) {
			return NOIER;
		}
		if (NAVIGATOR.name.equalsIgnoreCase(value)) {
			return NAVIGATOR;
		}
		if (NONAVIGATOR.name.equalsIgnoreCase(value)) {
			return NONAVIGATOR;
		}
		if (ODM.name.equalsIgnoreCase(value)) {
			return ODM;
		}
		if (NOODM.name.equalsIgnoreCase(value)) {
			return NOODM;
		}
		if (ODM_CENTER.name.equalsIgnoreCase(value)) {
			return ODM_CENTER;
		}
		if (NOODM_CENTER.name.equalsIgnoreCase(value)) {
			return NOODM_CENTER;
		}
		if (ODM_RUNNER.name.equalsIgnoreCase(value)) {
			return ODM_RUNNER;
		}
		if (NOODM_RUNNER.name.equalsIgnoreCase(value)) {
			return NOODM_RUNNER;
		}
		if (ODM_RUNTIME.name.equalsIgnoreCase(value)) {
			return ODM_RUNTIME;
		}
		if (NOODM_RUNTIME.name.equalsIgnoreCase(value)) {
			return NOODM_RUNTIME;
		}
		if (OPS.name.equalsIgnoreCase(value)) {
			return OPS;
		}
		if (NOOPS.name.equalsIgnoreCase(value)) {
			return NOOPS;
		}
		if (PFS.name.equalsIgnoreCase(value)) {
			return PFS;
		}
		if (NOPFS.name.equalsIgnoreCase(value)) {
			return NOPFS;
		}
		if (WORKFLOW.name.equalsIgnoreCase(value)) {
			return WORKFLOW;
		}
		if (NOWORKFLOW.name.equalsIgnoreCase(value)) {
			return NOWORKFLOW;
		}
		if (WORKFLOW_AUTHORING.name.equalsIgnoreCase(value)) {
			return WORKFLOW_AUTHORING;
		}
		if (NOWORKFLOW_AUTHORING.name.equalsIgnoreCase(value)) {
			return NOWORKFLOW_AUTHORING;
		}
		if (WORKFLOW_CASE.name.equalsIgnoreCase(value)) {
			return WORKFLOW_CASE;
		}
		if (NOWORKFLOW_CASE.name.equalsIgnoreCase(value)) {
			return NOWORKFLOW_CASE;
		}
		if (WORKSTREAMS.name.equalsIgnoreCase(value)) {
			return WORKSTREAMS;
		}
		if (NOWORKSTREAMS.name.equalsIgnoreCase(value)) {
			return NOWORKSTREAMS;
		}
		if (WORKFLOWANDWORKSTREAMS.name.equalsIgnoreCase(value)) {
			return WORKFLOWANDWORKSTREAMS;
		}
		
		// capability not found
		if (failSilent) {
			return null;
		} else {
			// The message carries the raw value, so a caller of parseList can tell which list
			// entry failed.
			throw new IllegalArgumentException(value + " is not a known capability");
		}
	}

	/**
	 * Strict form: a null list or any unknown entry throws IllegalArgumentException.
	 */
	public static Capabilities parseList(ILog log, CP4BAVERSION cp4baVersion, String list) {
		return parseList(log, cp4baVersion, list, false);
	}

	/**
	 * Splits on ';' and parses each trimmed entry. Each entry is passed through
	 * handleCapabilityResolution on its own, with the version and a null starter flag, so it
	 * contributes itself plus what it implies. Example: 'CPE_CMIS;FOUNDATION' yields CPE,
	 * CPE_CMIS, NAVIGATOR and FOUNDATION. Group and negated entries are kept unexpanded, because
	 * the resolution step has no case for them; resolveCapabilities applies them later.
	 */
	public static Capabilities parseList(ILog log, CP4BAVERSION cp4baVersion, String list, boolean failSilent) {
		Capabilities result = new Capabilities();
		
		// null check
		if (list == null) {
			if (failSilent) {
				// In silent mode a null list yields an empty result, not null.
				return result;
			} else {
				throw new IllegalArgumentException("Capabilities list cannot be null");
			}
		}
		
		// parse capabilities list
		String[] capabilities = list.split(";");
		// Entries are trimmed, so "ADS; ODM" gives ADS and ODM. String.split drops a trailing
		// ';', but a leading or doubled one produces an empty entry that parse cannot match.
		for (int i = 0; i < capabilities.length; i++) {
			CAPABILITY capability = parse(capabilities[i].trim(), failSilent);
			// handle capability resolution
			Capabilities localResult = handleCapabilityResolution(log, cp4baVersion, null, capability);
			// add localResult to result
			result.addAll(localResult);
		}
		
		result.sort();
		return result;
	}
	
	/**
	 * Reports the capabilities a cluster already has, taken from its custom resource spec. A spec
	 * with olm_deployment_type, olm_production_option and olm_starter_option is read through its
	 * olm_* flags; any other spec is handed to the string overload through shared_configuration.
	 * After the per-product blocks, FOUNDATION is added if anything was found, and BAS if any
	 * designer, ODM_CENTER or workflow authoring was found. Returns null when neither form is
	 * usable, so callers must check for null. In the olm_* path the starter decision comes from
	 * olm_deployment_type, not from isStarterPattern.
	 */
	public static Capabilities getAvailableCP4BAClusterCapabilities(ILog log, CP4BAVERSION cp4baVersion, boolean isStarterPattern, JSONObject spec) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		
		Capabilities result = new Capabilities();
		
		if (spec.has("olm_deployment_type")
				&& spec.has("olm_production_option")
				&& spec.has("olm_starter_option")) {
			// handle spec from content only
			boolean isStarter = "Starter".equalsIgnoreCase(spec.getString("olm_deployment_type"));
			// pu picks whether the olm_starter_* or the olm_production_* keys are read below. Any
			// deployment type other than 'Starter', compared case-insensitively, counts as
			// production.
			String pu = isStarter ? "starter" : "production";
			// get olm_*_option
			JSONObject options = spec.has("olm_" + pu + "_option") ? spec.getJSONObject("olm_" + pu + "_option") : null;
			// toString(1) pretty-prints with an indent of one space and is only evaluated when
			// fine logging is on.
			if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_option:" + (options != null ? ("\n" + options.toString(1)) : " null"));
			
			// if option null -> return
			if (options == null) {
				return null;
			}
			
			// check availability of capabilities
			// ODM
			if (spec.has("olm_" + pu + "_decisions") && spec.getBoolean("olm_" + pu + "_decisions")) {
				// mark ODM as available
				result.add(CAPABILITY.ODM);
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_decisions: marked ODM as available");
				// Sub-capabilities are read only when the product's options object exists. Inside
				// it, addIfNotPresent adds a sub-capability when its key is true or missing, and
				// skips it only when the key is present and false. Example, production with
				// decisions {decisionCenter: true, bai: false}: ODM_CENTER, ODM_RUNNER,
				// ODM_RUNTIME and NAVIGATOR are added, BAI is not.
				if (options.has("decisions")) {
					JSONObject temp = options.getJSONObject("decisions");
					if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_option -> " + "decisions:" + (temp != null ? ("\n" + temp.toString(1)) : " null"));
					addIfNotPresent(log, result, temp, "bai", CAPABILITY.BAI);
					addIfNotPresent(log, result, temp, "decisionCenter", CAPABILITY.ODM_CENTER);
					addIfNotPresent(log, result, temp, "decisionRunner", CAPABILITY.ODM_RUNNER);
					addIfNotPresent(log, result, temp, "decisionServerRuntime", CAPABILITY.ODM_RUNTIME);
					// mark Navigator as available for ODM
					addIfNotPresent(log, result, null, null, CAPABILITY.NAVIGATOR);
					// For starter deployments the three ODM components are added whatever the
					// option values, so a false flag read just above has no effect here.
					if (isStarter) {
						// mark ODM CENTER & RUNNER & RUNTIME as available
						addIfNotPresent(log, result, null, null, CAPABILITY.ODM_CENTER);
						addIfNotPresent(log, result, null, null, CAPABILITY.ODM_RUNNER);
						addIfNotPresent(log, result, null, null, CAPABILITY.ODM_RUNTIME);
					}
				}
			} else {
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Did not find olm_" + pu + "_decisions: ODM is unavailable");
			}
			
			// ADS
			if (spec.has("olm_" + pu + "_decisions_ads") && spec.getBoolean("olm_" + pu + "_decisions_ads")) {
				// mark ADS as available
				result.add(CAPABILITY.ADS);
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_decisions_ads: marked ADS as available");
				if (options.has("ads")) {
					JSONObject temp = options.getJSONObject("ads");
					if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_option -> " + "ads:" + (temp != null ? ("\n" + temp.toString(1)) : " null"));
					// add ADS capabilities
					addIfNotPresent(log, result, temp, "bai", CAPABILITY.BAI);
					addIfNotPresent(log, result, temp, "ads_designer", CAPABILITY.ADS_DESIGNER);
					addIfNotPresent(log, result, temp, "ads_runtime", CAPABILITY.ADS_RUNTIME);
					// Starter forces ADS designer and runtime on, even when the ads options set
					// them to false.
					if (isStarter) {
						// mark ADS DESIGNER & RUNTIME as available
						addIfNotPresent(log, result, null, null, CAPABILITY.ADS_DESIGNER);
						addIfNotPresent(log, result, null, null, CAPABILITY.ADS_RUNTIME);
					}
				}
			} else {
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Did not find olm_" + pu + "_decisions_ads: ADS is unavailable");
			}
			
			
			// CPE
			if (spec.has("olm_" + pu + "_content") && spec.getBoolean("olm_" + pu + "_content")) {
				// mark CPE as available
				result.add(CAPABILITY.CPE);
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_content: marked CPE as available");
				// Once a content options object exists, CPE_GRAPHQL and NAVIGATOR are added
				// regardless of any flag, for starter and production alike.
				if (options.has("content")) {
					JSONObject temp = options.getJSONObject("content");
					if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_option -> " + "content:" + (temp != null ? ("\n" + temp.toString(1)) : " null"));
					// add CPE capabilities
					addIfNotPresent(log, result, temp, "bai", CAPABILITY.BAI);
					addIfNotPresent(log, result, temp, "cmis", CAPABILITY.CPE_CMIS);
					addIfNotPresent(log, result, temp, "css", CAPABILITY.CPE_CSS);
					addIfNotPresent(log, result, temp, "ier", CAPABILITY.IER);
					addIfNotPresent(log, result, temp, "tm", CAPABILITY.CPE_TM);
					// mark CPE_GRAPHQL as available
					addIfNotPresent(log, result, null, null, CAPABILITY.CPE_GRAPHQL);
					// mark Navigator as available for CPE
					addIfNotPresent(log, result, null, null, CAPABILITY.NAVIGATOR);
				}
			} else {
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Did not find olm_" + pu + "_content: CPE is unavailable");
			}
			
			// APP
			if (spec.has("olm_" + pu + "_application") && spec.getBoolean("olm_" + pu + "_application")) {
				// mark APP as available
				result.add(CAPABILITY.APP);
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_application: marked APPs as available");
				// NAVIGATOR here depends on the 'ban' key. It is already present if the decisions
				// or content blocks added it, so a false 'ban' keeps it out only when neither of
				// those did.
				if (options.has("application")) {
					JSONObject temp = options.getJSONObject("application");
					if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_option -> " + "application:" + (temp != null ? ("\n" + temp.toString(1)) : " null"));
					// mark Navigator as available for APP
					addIfNotPresent(log, result, temp, "ban", CAPABILITY.NAVIGATOR);
					addIfNotPresent(log, result, temp, "ae_data_persistence", CAPABILITY.APP_DATAPERSISTENCE);
					addIfNotPresent(log, result, temp, "app_designer", CAPABILITY.APP_DESIGNER);
					if (isStarter) {
						// mark APP PDC & App DESIGNER as available
						addIfNotPresent(log, result, null, null, CAPABILITY.APP_DATAPERSISTENCE);
						addIfNotPresent(log, result, null, null, CAPABILITY.APP_DESIGNER);
					}
				}
			} else {
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Did not find olm_" + pu + "_application: APPs are unavailable");
			}
			
			// ADP
			if (spec.has("olm_" + pu + "_document_processing") && spec.getBoolean("olm_" + pu + "_document_processing")) {
				// mark ADP as available
				result.add(CAPABILITY.ADP);
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_document: marked APPs as available");
				// ADP's options are read from the 'adp' key and only add CPE sub-capabilities.
				// ADP_DESIGNER is added only for starter deployments.
				if (options.has("adp")) {
					JSONObject temp = options.getJSONObject("adp");
					if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_option -> " + "adp:" + (temp != null ? ("\n" + temp.toString(1)) : " null"));
					// add ADP capabilities
					addIfNotPresent(log, result, temp, "cmis", CAPABILITY.CPE_CMIS);
					addIfNotPresent(log, result, temp, "css", CAPABILITY.CPE_CSS);
					addIfNotPresent(log, result, temp, "tm", CAPABILITY.CPE_TM);
					if (isStarter) {
						// mark ADP DESIGNER as available
						addIfNotPresent(log, result, null, null, CAPABILITY.ADP_DESIGNER);
					}
				}
			} else {
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Did not find olm_" + pu + "_document: APPs are unavailable");
			}
			
			
			
			// Workflow
			if (spec.has("olm_" + pu + "_workflow") && spec.getBoolean("olm_" + pu + "_workflow")) {
				// mark WORKFLOW as available
				result.add(CAPABILITY.WORKFLOW);
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_workflow: marked Workflow as available");
				// Workflow sub-capabilities come from the 'workstreams' options object. The same
				// 'workstreams' key decides both WORKSTREAMS and WORKFLOWANDWORKSTREAMS.
				if (options.has("workstreams")) {
					JSONObject temp = options.getJSONObject("workstreams");
					if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_option -> " + "workstreams:" + (temp != null ? ("\n" + temp.toString(1)) : " null"));
					// add Workflow & Workstreams capabilities
					addIfNotPresent(log, result, temp, "bai", CAPABILITY.BAI);
					addIfNotPresent(log, result, temp, "pfs", CAPABILITY.PFS);
					addIfNotPresent(log, result, temp, "case", CAPABILITY.WORKFLOW_CASE);
					addIfNotPresent(log, result, temp, "workstreams", CAPABILITY.WORKSTREAMS);
					addIfNotPresent(log, result, temp, "workstreams", CAPABILITY.WORKFLOWANDWORKSTREAMS);
					// Checked after the 'case' key has been applied, so NAVIGATOR follows CASE
					// whenever the case flag is true or missing.
					if (result.contains(CAPABILITY.WORKFLOW_CASE)) {
						// mark Navigator as available for case
						addIfNotPresent(log, result, null, null, CAPABILITY.NAVIGATOR);
					}
					if (isStarter) {
						// mark workflow authoring as available
						addIfNotPresent(log, result, null, null, CAPABILITY.WORKFLOW_AUTHORING);
					}
				}			
				// Production workflow always gets CASE and NAVIGATOR, and PFS from 23.0.2 on,
				// whether or not a workstreams options object was found; cp4baVersion must be
				// non-null here. The authoring and runtime objects only decide BAI.
				if (!isStarter) {
					if (!cp4baVersion.isOlderThan(CP4BAVERSION.CP4BA23_0_2)) {
						// add PFS as missing component
						addIfNotPresent(log, result, null, null, CAPABILITY.PFS);
					}
					// add case & navigator as missing components
					addIfNotPresent(log, result, null, null, CAPABILITY.WORKFLOW_CASE);
					addIfNotPresent(log, result, null, null, CAPABILITY.NAVIGATOR);
					// check authoring
					if (options.has("workfow_authoring")) {
						JSONObject temp = options.getJSONObject("workfow_authoring");
						if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_option -> " + "workfow_authoring:" + (temp != null ? ("\n" + temp.toString(1)) : " null"));
						// add Workflow authoring capabilities
						addIfNotPresent(log, result, temp, "bai", CAPABILITY.BAI);
					}
					// check runtime
					if (options.has("workfow_runtime")) {
						JSONObject temp = options.getJSONObject("workfow_runtime");
						if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found olm_" + pu + "_option -> " + "workfow_runtime:" + (temp != null ? ("\n" + temp.toString(1)) : " null"));
						// add Workflow runtime capabilities
						addIfNotPresent(log, result, options.getJSONObject("workfow_runtime"), "bai", CAPABILITY.BAI);
					}

				}
			} else {
				if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Did not find olm_" + pu + "_workflow: Workflow is unavailable");
			}
			
			// add foundation
			if (!result.isEmpty()) {
				// mark foundation as available
				addIfNotPresent(log, result, null, null, CAPABILITY.FOUNDATION);
			}
			
			// add BAS
			if (result.contains(CAPABILITY.ADS_DESIGNER) || result.contains(CAPABILITY.ODM_CENTER) || result.contains(CAPABILITY.ADP_DESIGNER) || result.contains(CAPABILITY.APP_DESIGNER) || result.contains(CAPABILITY.WORKFLOW_AUTHORING)) {
				// mark BAS as missing
				addIfNotPresent(log, result, null, null, CAPABILITY.BAS);
			}

			// CP4BA 22.0.2 only
			if (cp4baVersion == CP4BAVERSION.CP4BA22_0_2) {
				// This branch runs only when the version is exactly CP4BA22_0_2, compared by
				// identity. Starter adds CPE_GRAPHQL when CASE was found; production adds it when
				// WORKFLOW was found.
				if (isStarter) {
					if (result.contains(CAPABILITY.WORKFLOW_CASE)) {
						// add CPE GRAPHQL
						addIfNotPresent(log, result, null, null, CAPABILITY.CPE_GRAPHQL);
					}
				} else {
					if (result.contains(CAPABILITY.WORKFLOW)) {
						// add CPE GRAPHQL
						addIfNotPresent(log, result, null, null, CAPABILITY.CPE_GRAPHQL);
					}
				}
			}
			
			// sort list of capabilities
			result.sort();
			
		} else {
			// handle spec with shared_configuration
			JSONObject sharedConfig = spec.has("shared_configuration") ? spec.getJSONObject("shared_configuration") : null;
			// Both sc_deployment_patterns and sc_optional_components must be present. If either is
			// missing, the method returns null rather than an empty result.
			if (sharedConfig != null) {
				String deploymentPatterns = sharedConfig.has("sc_deployment_patterns") ? sharedConfig.getString("sc_deployment_patterns") : null;
				String optionalComponents = sharedConfig.has("sc_optional_components") ? sharedConfig.getString("sc_optional_components") : null;
				
				if (deploymentPatterns != null && optionalComponents != null) {
					if (isFineLoggable) log.logFine(CLASSNAME, "getAvailableCP4BAClusterCapabilities", "Found shared_configuration\ndeploymentPatterns: " + deploymentPatterns + "\noptionalComponents: " + optionalComponents);
					// The string overload builds its result only from the two comma-separated
					// lists.
					return getAvailableCP4BAClusterCapabilities(log, cp4baVersion, isStarterPattern, deploymentPatterns, optionalComponents);
				}
			}
			return null;
		}
		
		// Only the olm_* path reaches this return; the shared_configuration path has already
		// returned.
		return result;
	}

	/**
	 * Adds value unless result already holds it. When options is non-null and has the key, the
	 * key's boolean must also be true. When options is null or the key is missing, value is added
	 * unconditionally, which is why callers pass null, null to force a capability on. getBoolean
	 * throws JSONException if the key holds neither a boolean nor a 'true' or 'false' string.
	 */
	private static void addIfNotPresent(ILog log, Capabilities result, JSONObject options, String option, CAPABILITY value) {
		if (options != null && options.has(option)) {
			if (!result.contains(value) && options.getBoolean(option) ) {
				result.add(value);
				if (log.isFineLoggable(CLASSNAME)) log.logFine(CLASSNAME, "addIfNotPresent", "Added capability '" + value.label + "'");
			}
		} else {
			// check if capability is already present
			if (!result.contains(value)) {
				result.add(value);
				if (log.isFineLoggable(CLASSNAME)) log.logFine(CLASSNAME, "addIfNotPresent", "Added capability '" + value.label + "'");
			}
		}
	}

	/**
	 * Splits both strings on commas without trimming, so 'foundation, workflow' yields '
	 * workflow', which matches no pattern. Each entry of ALLCAPABILITIES is tested against
	 * whichever detection strings it has. Matches are resolved into one shared result, so implied
	 * capabilities appear once. Example, patterns 'foundation,workflow' and components 'case' on
	 * 22.0.2: FOUNDATION brings NAVIGATOR, and WORKFLOW brings CASE, PFS, CPE, CPE_CMIS and
	 * CPE_GRAPHQL.
	 */
	public static Capabilities getAvailableCP4BAClusterCapabilities(ILog log, CP4BAVERSION cp4baVersion, boolean isStarterPattern, String deploymentPatterns, String optionalComponents) {
		List<String> patterns = Arrays.asList(deploymentPatterns.split(","));
		List<String> components = Arrays.asList(optionalComponents.split(","));
		
		Capabilities result = new Capabilities();
		
		// Only positive, non-group constants are scanned, in the array's order, so negated and
		// ALL_* entries never come out of this path. GITEA and OPS have no detection string and
		// are never matched.
		for (CAPABILITY capability : CAPABILITY.ALLCAPABILITIES) {
			if (capability.productPattern != null && capability.productOptionalComponent != null) {
				if (patterns.contains(capability.productPattern) && components.contains(capability.productOptionalComponent)) {
					// handle capability resolution
					handleCapabilityResolution(log, cp4baVersion, isStarterPattern, capability, result);
				}
			} else if (capability.productPattern != null) {
				if (patterns.contains(capability.productPattern)) {
					// handle capability resolution
					handleCapabilityResolution(log, cp4baVersion, isStarterPattern, capability, result);					
				}
			} else if (capability.productOptionalComponent != null) {
				if (components.contains(capability.productOptionalComponent)) {
					// handle capability resolution
					handleCapabilityResolution(log, cp4baVersion, isStarterPattern, capability, result);					
				}
			}
		}	
		
		result.sort();		
		return result;
	}
	
	/**
	 * The 30 positive capabilities, without NONE, BASE, the ALL_* groups and the negated forms.
	 * Static fields of an enum are initialized after all its constants, so every constant listed
	 * here is already set.
	 */
	private final static CAPABILITY[] ALLCAPABILITIES = new CAPABILITY[] {
			ADS, ADS_DESIGNER, ADS_RUNTIME, ADP, ADP_DESIGNER, APP, APP_DESIGNER, APP_DATAPERSISTENCE, BAS, BAI, CPE, CPE_CMIS, CPE_CSS, CPE_GRAPHQL, CPE_TM, FOUNDATION, GITEA, IER,
			NAVIGATOR, ODM, ODM_CENTER, ODM_RUNNER, ODM_RUNTIME, OPS, PFS, WORKFLOW, WORKFLOW_AUTHORING, WORKFLOW_CASE, WORKSTREAMS, WORKFLOWANDWORKSTREAMS
	};

	/**
	 * Resolves one capability into a fresh collection, so parseList can resolve each entry on its
	 * own before merging the results.
	 */
	private static Capabilities handleCapabilityResolution(ILog log, CP4BAVERSION cp4baVersion, Boolean isStarterPattern, CAPABILITY capability) {
		Capabilities result = new Capabilities();
		handleCapabilityResolution(log, cp4baVersion, isStarterPattern, capability, result);
		return result;
	}
	
	/**
	 * Adds the capability and everything it implies to result, skipping whatever is already
	 * present. FOUNDATION brings NAVIGATOR. WORKFLOW_AUTHORING and the ADS, ADP and APP designers
	 * bring BAS. The workflow family brings WORKFLOW, CASE, NAVIGATOR, PFS, CPE and CPE_CMIS, plus
	 * CPE_GRAPHQL when the version is known and is 22.0.2 or later. Implied entries go in before
	 * the capability itself.
	 */
	private static void handleCapabilityResolution(ILog log, CP4BAVERSION cp4baVersion, Boolean isStarterPattern, CAPABILITY capability, Capabilities result) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
	
		if (capability == CAPABILITY.FOUNDATION) {
			if (!result.contains(CAPABILITY.NAVIGATOR)) {
				// add navigator as well if foundation was found
				result.add(CAPABILITY.NAVIGATOR);
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found capability " + CAPABILITY.FOUNDATION.name() + " - Adding " + CAPABILITY.NAVIGATOR.name());
			}
		}
		if (capability == CAPABILITY.WORKFLOW_AUTHORING || capability == CAPABILITY.ADS_DESIGNER || capability == CAPABILITY.ADP_DESIGNER || capability == CAPABILITY.APP_DESIGNER) {
			if (!result.contains(CAPABILITY.BAS)) {
				// add BAS as well if a designer or workflow authoring was found
				result.add(CAPABILITY.BAS);
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found at least one of capabilities " + CAPABILITY.WORKFLOW_AUTHORING.name() + "/" + CAPABILITY.ADS_DESIGNER.name() + "/" + CAPABILITY.ADP_DESIGNER.name() + "/" + CAPABILITY.APP_DESIGNER.name() + " - Adding " + CAPABILITY.BAS.name());
			}
		}
		// WORKSTREAMS alone is not in this family and implies nothing, while
		// WORKFLOWANDWORKSTREAMS is in it.
		if (capability == CAPABILITY.WORKFLOW || capability == CAPABILITY.WORKFLOW_AUTHORING || capability == CAPABILITY.WORKFLOW_CASE || capability == CAPABILITY.WORKFLOWANDWORKSTREAMS) {				
			if (!result.contains(CAPABILITY.WORKFLOW)) {
				result.add(CAPABILITY.WORKFLOW);
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found at least one of capabilities " + CAPABILITY.WORKFLOW.name() + "/" + CAPABILITY.WORKFLOW_AUTHORING.name() + "/" + CAPABILITY.WORKFLOW_CASE.name() + "/" + CAPABILITY.WORKFLOWANDWORKSTREAMS.name() + " - Adding " + CAPABILITY.WORKFLOW.name());
			}
			if (!result.contains(CAPABILITY.WORKFLOW_CASE)) {
				result.add(CAPABILITY.WORKFLOW_CASE);
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found at least one of capabilities " + CAPABILITY.WORKFLOW.name() + "/" + CAPABILITY.WORKFLOW_AUTHORING.name() + "/" + CAPABILITY.WORKFLOW_CASE.name() + "/" + CAPABILITY.WORKFLOWANDWORKSTREAMS.name() + " - Adding " + CAPABILITY.WORKFLOW_CASE.name());
			}
			if (!result.contains(CAPABILITY.NAVIGATOR)) {
				result.add(CAPABILITY.NAVIGATOR);
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found at least one of capabilities " + CAPABILITY.WORKFLOW.name() + "/" + CAPABILITY.WORKFLOW_AUTHORING.name() + "/" + CAPABILITY.WORKFLOW_CASE.name() + "/" + CAPABILITY.WORKFLOWANDWORKSTREAMS.name() + " - Adding " + CAPABILITY.NAVIGATOR.name());
			}
			if (!result.contains(CAPABILITY.PFS)) {
				result.add(CAPABILITY.PFS);
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found at least one of capabilities " + CAPABILITY.WORKFLOW.name() + "/" + CAPABILITY.WORKFLOW_AUTHORING.name() + "/" + CAPABILITY.WORKFLOW_CASE.name() + "/" + CAPABILITY.WORKFLOWANDWORKSTREAMS.name() + " - Adding " + CAPABILITY.PFS.name());
			}
			if (!result.contains(CAPABILITY.CPE)) {
				result.add(CAPABILITY.CPE);					
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found at least one of capabilities " + CAPABILITY.WORKFLOW.name() + "/" + CAPABILITY.WORKFLOW_AUTHORING.name() + "/" + CAPABILITY.WORKFLOW_CASE.name() + "/" + CAPABILITY.WORKFLOWANDWORKSTREAMS.name() + " - Adding " + CAPABILITY.CPE.name());
			}
			if (!result.contains(CAPABILITY.CPE_CMIS)) {
				result.add(CAPABILITY.CPE_CMIS);
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found at least one of capabilities " + CAPABILITY.WORKFLOW.name() + "/" + CAPABILITY.WORKFLOW_AUTHORING.name() + "/" + CAPABILITY.WORKFLOW_CASE.name() + "/" + CAPABILITY.WORKFLOWANDWORKSTREAMS.name() + " - Adding " + CAPABILITY.CPE_CMIS.name());
			}
			// Before 22.0.2, or while the version is not known yet (the config's list), the workflow
			// family does not bring in CPE_GRAPHQL.
			if (cp4baVersion != null && cp4baVersion.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_2)) {
				if (!result.contains(CAPABILITY.CPE_GRAPHQL)) {
					result.add(CAPABILITY.CPE_GRAPHQL);
					if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found at least one of capabilities " + CAPABILITY.WORKFLOW.name() + "/" + CAPABILITY.WORKFLOW_AUTHORING.name() + "/" + CAPABILITY.WORKFLOW_CASE.name() + "/" + CAPABILITY.WORKFLOWANDWORKSTREAMS.name() + " - Adding " + CAPABILITY.CPE_GRAPHQL.name());
				}
			}
		}
		// CPE_CMIS brings CPE and is added right after it in this branch, so the general branch
		// below is skipped for it.
		if (capability == CAPABILITY.CPE_CMIS) {
			if (!result.contains(CAPABILITY.CPE)) {
				// add CPE as well if CPE_CMIS was found
				result.add(CAPABILITY.CPE);
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found capability " + CAPABILITY.CPE_CMIS.name() + " - Adding " + CAPABILITY.CPE.name());
			}
			if (!result.contains(CAPABILITY.CPE_CMIS)) {
				result.add(CAPABILITY.CPE_CMIS);
				if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Found capability " + CAPABILITY.CPE_CMIS.name() + " - Adding " + CAPABILITY.CPE_CMIS.name());
			}
		} else if (!result.contains(capability)) {
			result.add(capability);
			if (isFineLoggable) log.logFine(CLASSNAME, "handleCapabilityResolution", "Add capability " + capability.name());
		}
	}

	/**
	 * Turns requested capabilities, including group entries, into a flat list. ALL_CORE replaces
	 * anything gathered so far with a modifiable list, and later entries still apply. Any ALL_CO*
	 * entry replaces the list with a fixed-size one and stops the loop. Entries before it are
	 * discarded, and later non-negated entries are ignored. A negated entry is never added; it
	 * removes the capability it negates.
	 */
	public static List<CAPABILITY> resolveCapabilities(ILog log, boolean isSaaSEnv, CP4BAVERSION version, List<CAPABILITY> capabilities) {
		// Set when an ALL_CO* entry ends the loop. It triggers the second negation pass below.
		boolean containsAll = false;
		// Starts empty and modifiable. Each ALL_* entry replaces this reference, so whatever the
		// list held before is dropped.
		List<CAPABILITY> internalCapabilities = new ArrayList<CAPABILITY>();
		
		// Order matters outside the ALL_CO* case: [ADS, !ADS, ODM] leaves only ODM, but [!ADS,
		// ADS, ODM] keeps both. A negation only removes what is already in the list at that point.
		for (CAPABILITY capability : capabilities) {
			// Example: [ALL_CORE, !ADP, GITEA] gives ADS, APP, BAI, CPE, NAVIGATOR, ODM, WORKFLOW
			// and GITEA. [GITEA, ALL_CORE] loses GITEA, because the list is replaced.
			if (capability == CAPABILITY.ALL_CORE) {
				// add ADS, ADP, APP, BAI, CPE, Navigator, ODM, Workflow to capabilities list (modifiable, further capabilities may follow)
				internalCapabilities = new ArrayList<CAPABILITY>(Arrays.asList(new CAPABILITY[] {
					CAPABILITY.ADS, CAPABILITY.ADP, CAPABILITY.APP, 
					CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.NAVIGATOR, CAPABILITY.ODM, CAPABILITY.WORKFLOW
				}));
			} else if (capability == CAPABILITY.ALL_CO) {				
				// add Client Onboarding capabilities depending on version
				if (version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1)) {
					// From 22.0.1 on, the Client Onboarding sets swap OPS for CPE_CMIS,
					// CPE_GRAPHQL and PFS. version is dereferenced only in these ALL_CO* branches,
					// so it must be non-null when such an entry is present.
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
							CAPABILITY.ADS, CAPABILITY.ADP, CAPABILITY.APP, 
							CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.CPE_CMIS, CAPABILITY.CPE_GRAPHQL,  CAPABILITY.NAVIGATOR, CAPABILITY.WORKFLOW,
							CAPABILITY.PFS
						});
					
				} else {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
						CAPABILITY.ADS, CAPABILITY.ADP, CAPABILITY.APP, 
						CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.NAVIGATOR, CAPABILITY.OPS, CAPABILITY.WORKFLOW
					});
				}
				// This flag is what makes negations anywhere in the input, before or after this
				// entry, take effect on the fixed set.
				containsAll = true;
				break;
			} else if (capability == CAPABILITY.ALL_CO_WITHOUTADP) {
				// add Client Onboarding capabilities without ADP (incl. Gitea) depending on version
				if (version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1)) {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
							CAPABILITY.ADS, CAPABILITY.APP, 
							CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.CPE_CMIS, CAPABILITY.CPE_GRAPHQL,  CAPABILITY.NAVIGATOR, CAPABILITY.WORKFLOW,
							CAPABILITY.PFS,
							CAPABILITY.GITEA
						});
					
				} else {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
						CAPABILITY.ADS, CAPABILITY.APP, 
						CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.NAVIGATOR, CAPABILITY.OPS, CAPABILITY.WORKFLOW, 
						CAPABILITY.GITEA
					});
				}
				containsAll = true;
				break;
			} else if (capability == CAPABILITY.ALL_CO_WITHOUTGITEA) {
				// add Client Onboarding capabilities without Gitea depending on version
				if (version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1)) {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
							CAPABILITY.ADS, CAPABILITY.ADP, CAPABILITY.APP, 
							CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.CPE_CMIS, CAPABILITY.CPE_GRAPHQL, CAPABILITY.NAVIGATOR, CAPABILITY.WORKFLOW,
							CAPABILITY.PFS
						});
					
				} else {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
						CAPABILITY.ADS, CAPABILITY.ADP, CAPABILITY.APP, 
						CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.NAVIGATOR, CAPABILITY.OPS, CAPABILITY.WORKFLOW
					});
				}
				containsAll = true;
				break;
			} else if (capability == CAPABILITY.ALL_CO_WITHGITEA) {
				// add Client Onboarding capabilities incl. Gitea depending on version
				if (version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1)) {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
							CAPABILITY.ADS, CAPABILITY.ADP, CAPABILITY.APP, 
							CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.CPE_CMIS, CAPABILITY.CPE_GRAPHQL, CAPABILITY.GITEA, CAPABILITY.NAVIGATOR, CAPABILITY.WORKFLOW,
							CAPABILITY.PFS
						});
					
				} else {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
						CAPABILITY.ADS, CAPABILITY.ADP, CAPABILITY.APP, 
						CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.GITEA, CAPABILITY.NAVIGATOR, CAPABILITY.OPS, CAPABILITY.WORKFLOW
					});
				}
				containsAll = true;
				break;
			} else if (capability == CAPABILITY.ALL_CO_WITHGITEA_WITHOUTADP) {
				// add Client Onboarding capabilities incl. Gitea but without ADP depending on version
				if (version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1)) {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
							CAPABILITY.ADS, CAPABILITY.APP, 
							CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.CPE_CMIS, CAPABILITY.CPE_GRAPHQL, CAPABILITY.GITEA, CAPABILITY.NAVIGATOR, CAPABILITY.WORKFLOW,
							CAPABILITY.PFS
						});
					
				} else {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
						CAPABILITY.ADS, CAPABILITY.APP, 
						CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.GITEA, CAPABILITY.NAVIGATOR, CAPABILITY.OPS, CAPABILITY.WORKFLOW
					});
				}
				containsAll = true;
				break;
			} else if (capability == CAPABILITY.ALL_CO_WITHOUTGITEA_WITHOUTADP) {
				// add Client Onboarding capabilities without Gitea and ADP depending on version
				if (version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1)) {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
							CAPABILITY.ADS, CAPABILITY.APP, 
							CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.CPE_CMIS, CAPABILITY.CPE_GRAPHQL, CAPABILITY.NAVIGATOR, CAPABILITY.WORKFLOW,
							CAPABILITY.PFS
						});
					
				} else {
					internalCapabilities = Arrays.asList(new CAPABILITY[] {
						CAPABILITY.ADS, CAPABILITY.APP, 
						CAPABILITY.BAI, CAPABILITY.CPE, CAPABILITY.NAVIGATOR, CAPABILITY.OPS, CAPABILITY.WORKFLOW
					});
				}
				containsAll = true;
				break;
			} else if (capability.isNot) {
				// remove the negated capability from list ("!ADS" removes ADS)
				internalCapabilities.remove(parse(capability.name.substring(1)));
			} else if (!internalCapabilities.contains(capability)) {
				// add capability to list
				internalCapabilities.add(capability);
			}
		}
		
		// Example on 22.0.1 or later: [!GITEA, ALL_CO_WITHGITEA, ODM] gives ADS, ADP, APP, BAI,
		// CPE, CPE_CMIS, CPE_GRAPHQL, NAVIGATOR, WORKFLOW and PFS. The leading negation counts,
		// and ODM is dropped.
		if (containsAll) {
			// the ALL_CO* lists are fixed-size
			internalCapabilities = new ArrayList<CAPABILITY>(internalCapabilities);
			// Removing a present element from an Arrays.asList view throws
			// UnsupportedOperationException, so the copy must be made before this pass.
			for (CAPABILITY capability : capabilities) {
				if (capability.isNot) {
					// remove the negated capability from list
					internalCapabilities.remove(parse(capability.name.substring(1)));
				}
			}
		}
		
		// The result can still hold entries that nothing expanded, such as BASE or NONE, in the
		// order first met.
		return internalCapabilities;
	}


	/**
	 * Only the flattened list from resolveCapabilities is checked, and only for top-level entries.
	 * A list holding just ODM_CENTER, for example, adds neither the CP4BA namespace nor any
	 * product route. Each namespace and route is added at most once, in the order of the checks
	 * below.
	 */
	public static OCPRequiredConfigDef getOCRPRequiredConfigForCapabilities(ILog log, boolean isSaaSEnv, CP4BAVERSION version, List<CAPABILITY> capabilities) {
		List<CAPABILITY> internalCapabilities = resolveCapabilities(log, isSaaSEnv, version, capabilities);
		
		List<Namespace.NAMESPACE> namespaces = new ArrayList<Namespace.NAMESPACE>();
		List<Route.ROUTE> routes = new ArrayList<Route.ROUTE>();
		
		// CS namespace is always required
		namespaces.add(Namespace.NAMESPACE.CS);
		// The console routes are required only outside SaaS; isSaaSEnv has no other effect on the
		// result.
		if (!isSaaSEnv) {
			// if env != SaaS CloudPak console is installed		
			routes.add(Route.ROUTE.CPCONSOLE);
			routes.add(Route.ROUTE.CPD);
		}
		 
		if (internalCapabilities.contains(CAPABILITY.OPS)) {
			// OPS namespace & routes if OPS capability is present
			namespaces.add(Namespace.NAMESPACE.OPS);
			routes.add(Route.ROUTE.OPS);
		}
		
		if (internalCapabilities.contains(CAPABILITY.GITEA)) {
			// GITEA namespace & routes if GITEA capability is present
			namespaces.add(Namespace.NAMESPACE.GITEA);
			routes.add(Route.ROUTE.GITEA);
		}
		
		// BASE counts here although it carries no product, so a request for BASE alone still
		// requires the CP4BA namespace.
		if (internalCapabilities.contains(CAPABILITY.BASE) || internalCapabilities.contains(CAPABILITY.ADP) || internalCapabilities.contains(CAPABILITY.ADS) || internalCapabilities.contains(CAPABILITY.ODM) || internalCapabilities.contains(CAPABILITY.APP) || 
				internalCapabilities.contains(CAPABILITY.BAI) || internalCapabilities.contains(CAPABILITY.CPE) || internalCapabilities.contains(CAPABILITY.NAVIGATOR) || 
				internalCapabilities.contains(CAPABILITY.WORKFLOW) || internalCapabilities.contains(CAPABILITY.WORKSTREAMS) || internalCapabilities.contains(CAPABILITY.WORKFLOWANDWORKSTREAMS)) {
			// namespace CP4BA is required if any of the listed CP4BA capabilities exists
			if (!namespaces.contains(Namespace.NAMESPACE.CP4BA)) {
				namespaces.add(Namespace.NAMESPACE.CP4BA);
			}
			
			// UMS route is required if CP4BAVERSION = 21.0.2
			if (version.isCP4BA2102()) {
				routes.add(Route.ROUTE.UMS);
			}
		}
		
		if (internalCapabilities.contains(CAPABILITY.BAI)) {
			// BAIBPC route is required if BAI capability is present
			if (!routes.contains(Route.ROUTE.BAIBPC)) {
				routes.add(Route.ROUTE.BAIBPC);
			}
			// ES route is required if BAI capability is present
			if (!routes.contains(Route.ROUTE.ES)) {
				routes.add(Route.ROUTE.ES);
			}
		}
		
		// CPE also requires the Navigator route, so the separate Navigator check below finds it
		// already present.
		if (internalCapabilities.contains(CAPABILITY.CPE)) {
			// CMIS, GRAPHQL, CPE & Navigator routes are required if CPE capability is present
			if (!routes.contains(Route.ROUTE.CMIS)) {
				routes.add(Route.ROUTE.CMIS);
			}
			if (!routes.contains(Route.ROUTE.GRAPHQL)) {
				routes.add(Route.ROUTE.GRAPHQL);
			}
			if (!routes.contains(Route.ROUTE.CPESTATEFUL)) {
				routes.add(Route.ROUTE.CPESTATEFUL);
			}
			if (!routes.contains(Route.ROUTE.CPESTATELESS)) {
				routes.add(Route.ROUTE.CPESTATELESS);
			}
			if (!routes.contains(Route.ROUTE.NAVIGATOR)) {
				routes.add(Route.ROUTE.NAVIGATOR);
			}
		}
		
		if (internalCapabilities.contains(CAPABILITY.NAVIGATOR)) {
			if (!routes.contains(Route.ROUTE.NAVIGATOR)) {
				// Navigator route is required if Navigator capability is present
				routes.add(Route.ROUTE.NAVIGATOR);
			}
		}
		
		// WORKSTREAMS counts here, although handleCapabilityResolution does not treat it as part
		// of the workflow family.
		if (internalCapabilities.contains(CAPABILITY.WORKFLOW) || internalCapabilities.contains(CAPABILITY.WORKSTREAMS) || internalCapabilities.contains(CAPABILITY.WORKFLOWANDWORKSTREAMS)) {
			if (!routes.contains(Route.ROUTE.BAWAUTHORING)) {
				// BAWAUTHORING route is required if Workflow encoded capability is present
				routes.add(Route.ROUTE.BAWAUTHORING);
			}
			if (!routes.contains(Route.ROUTE.NAVIGATOR)) {
				// NAVIGATOR route is required if Workflow encoded capability is present
				routes.add(Route.ROUTE.NAVIGATOR);
			}
		}
		
		// Example, non-SaaS with [ALL_CORE, !ADP] and a version for which isCP4BA2102 is false:
		// namespaces CS and CP4BA, and routes CPCONSOLE, CPD, BAIBPC, ES, CMIS, GRAPHQL,
		// CPESTATEFUL, CPESTATELESS, NAVIGATOR and BAWAUTHORING.
		return new OCPRequiredConfigDef(namespaces, routes);
	}
}
