/*
 * Defines the capability tokens that can be requested or detected, turns text and cluster
 * configuration into sets of them, and maps a requested list to the namespaces and routes it
 * needs. Text goes through parse and parseList, and cluster data through either the OLM-based or
 * the config-map-based getAvailableCP4BAClusterCapabilities. parseList and the config-map path
 * expand each match with handleCapabilityResolution, which adds the capability and whatever it
 * depends on to a Capabilities result that is sorted at the end. Separately, resolveCapabilities
 * flattens a user list of ALL_* bundles and '!' negations into a plain list, and
 * getOCRPRequiredConfigForCapabilities calls it before deriving an OCPRequiredConfigDef. The only
 * static state is the constant ALLCAPABILITIES array; every result is built fresh on each call.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace.NAMESPACE;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route.ROUTE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Each constant carries its parse name, a display label, the deployment pattern and optional
 * component it maps to in a cluster configuration, and two flags. The '!'-prefixed constants exist
 * so that resolveCapabilities can remove their positive counterpart.
 */
public enum CAPABILITY {

		/**
		 * NONE, BASE and the ALL_* bundles have no pattern or component, so cluster detection
		 * never reports them, and only resolveCapabilities expands the bundles into real
		 * capabilities.
		 */
		NONE("None","None",null,null,false,false),
		BASE("Base","Base",null,null,false,true),
		ALL_CORE("All_Core","All Core capabilities",null,null,false,true),
		/**
		 * Its name differs from ALL_CO_WITHGITEA's only by the missing underscore before
		 * WithGitea, and both carry the same label.
		 */
		ALL_CO_WITHGITEA_ORIG("All_ClientOnboardingWithGitea","All capabilities required by Client Onboarding incl. Gitea",null,null, false,true),
		ALL_CO_WITHGITEA("All_ClientOnboarding_WithGitea"                    ,"All capabilities required by Client Onboarding incl. Gitea",null,null, false,true),
		ALL_CO_WITHGITEA_WITHOUTADP("All_ClientOnboarding_WithGitea_WithoutADP"   ,"All capabilities required by Client Onboarding incl. Gitea but without ADP",null,null, false,true),
		ALL_CO("All_ClientOnboarding","All capabilities required by Client Onboarding",null,null, false,true),
		ALL_CO_WITHOUTADP("All_ClientOnboarding_WithoutADP"                  ,"All capabilities required by Client Onboarding without ADP",null,null, false,true),
		
		/**
		 * Constants with a productPattern are matched against the deployment pattern list, and
		 * those with a productOptionalComponent against the optional component list, in the
		 * config-map overload of getAvailableCP4BAClusterCapabilities.
		 */
		ADS("ADS","ADS","decisions_ads",null, false,true),
		/**
		 * The negation shape: the name is the positive name with a leading '!', every other value
		 * is null and isNot is true. positiveOf depends on exactly this naming.
		 */
		NOADS("!ADS",null,null,null, true,true),
		ADS_DESIGNER("ADS_DESIGNER","ADS Designer",null,"ads_designer", false,true),
		NOADS_DESIGNER("!ADS_DESIGNER",null,null,null, true,true),
		ADS_RUNTIME("ADS_RUNTIME","ADS Runtime",null,"ads_runtime", false,true),
		NOADS_RUNTIME("!ADS_RUNTIME",null,null,null, true,true),
		
		ADP("ADP","ADP","document_processing",null, false,true),
		NOADP("!ADP",null,null,null, true,true),
		ADP_DESIGNER("ADP_DESIGNER","ADP Designer",null,"document_processing_designer", false,true),
		NOADP_DESIGNER("!ADP_DESIGNER",null,null,null, true,true),
		
		APP("APP","APP","application",null, false,true),
		NOAPP("!APP",null,null,null, true,true),
		APP_DESIGNER("APP_DESIGNER","APP Designer",null,"app_designer", false,true),
		NOAPP_DESIGNER("!APP_DESIGNER",null,null,null, true,true),
		APP_DATAPERSISTENCE("APP_DATAPERSISTENCE","APP Engine Data Persistenence",null,"ae_data_persistence", false,true),
		NOAPP_DATAPERSISTENCE("!APP_DATAPERSISTENCE",null,null,null, true,true),
		
		BAS("BAS","BA Studio","bas",null, false,true),
		NOBAS("!BAS",null,null,null, true,true),
		
		BAI("BAI","BAI",null,"bai", false,true),
		NOBAI("!BAI",null,null,null, true,true),
		
		CPE("CPE","CPE","content",null, false,true),
		NOCPE("!CPE",null,null,null, true,true),
		CPE_CMIS("CPE_CMIS",              "CPE CMIS",null,"cmis", false,true),
		NOCPE_CMIS("!CPE_CMIS",null,null,null, true,true),
		CPE_CSS("CPE_CSS",                "CPE CSS",null,"css", false,true),
		NOCPE_CSS("!CPE_CSS",null,null,null, true,true),
		/**
		 * Shares the 'content' pattern with CPE, so any configuration listing that pattern yields
		 * both CPE and CPE_GRAPHQL in cluster detection, whatever the version.
		 */
		CPE_GRAPHQL("CPE_GRAPHQL",        "CPE GraphQL","content",null, false,true),
		NOCPE_GRAPHQL("!CPE_GRAPHQL",null,null,null, true,true),
		CPE_TM("CPE_TM",                  "CPE TaskManager",null,"tm", false,true),
		NOCPE_TM("!CPE_TM",null,null,null, true,true),
		
		FOUNDATION("FOUNDATION","Foundation","foundation",null, false,true),
		NOFOUNDATION("!FOUNDATION",null,null,null, true,true),
		
		GITEA("GITEA","Gitea",null,null, false, false),
		NOGITEA("!GITEA",null,null,null, true, false),
		
		IER("IER","IER",null,"ier", false,true),
		NOIER("!IER",null,null,null, true,true),

		NAVIGATOR("NAVIGATOR","Navigator",null,"ban", false,true),
		NONAVIGATOR("!NAVIGATOR",null,null,null, true,true),
		
		ODM("ODM","ODM","decisions",null, false,true),
		NOODM("!ODM",null,null,null, true,true),
		ODM_CENTER("ODM_CENTER","ODM Center",null,"decisionCenter", false,true),
		NOODM_CENTER("!ODM_CENTER",null,null,null, true,true),
		ODM_RUNNER("ODM_RUNNER","ODM Runner",null,"decisionRunner", false,true),
		NOODM_RUNNER("!ODM_RUNNER",null,null,null, true,true),
		ODM_RUNTIME("ODM_RUNTIME","ODM Runtime",null,"decisionRuntime", false,true),
		NOODM_RUNTIME("!ODM_RUNTIME",null,null,null, true,true),
		
		OPS("OPS","Open Prediction Service",null,null, false, false),
		NOOPS("!OPS",null,null,null, true, false),
		
		PFS("PFS","PFS",null,"pfs", false,true),
		NOPFS("!PFS",null,null,null, true,true),
		
		WORKFLOW("WORKFLOW","Workflow","workflow",null, false,true),
		NOWORKFLOW("!WORKFLOW",null,null,null, true,true),
		/**
		 * The parse name is 'CASE', not the constant name, so text must say CASE or !CASE;
		 * toString still prints WORKFLOW_CASE because it uses name().
		 */
		WORKFLOW_CASE("CASE","Case",null,"case", false,true),
		NOWORKFLOW_CASE("!CASE",null,null,null, true,true),
		WORKFLOW_AUTHORING("WORKFLOW_AUTHORING","Wokflow Authoring",null,"baw_authoring", false,true),
		NOWORKFLOW_AUTHORING("!WORKFLOW_AUTHORING",null,null,null, true,true),
		/**
		 * Has no negated counterpart, so no '!' entry can remove it in resolveCapabilities.
		 */
		WORKFLOWANDWORKSTREAMS("WORKFLOWANDWORKSTREAMS","Workflow and Workstreams","workflow-workstreams",null, false,true),

		WORKSTREAMS("WORKSTREAMS","Workstreams","workstreams",null, false,true),
		NOWORKSTREAMS("!WORKSTREAMS",null,null,null, true,true),

		;

		/**
		 * Text that parse matches case-insensitively; negations carry the positive name prefixed
		 * with '!'. It can differ from the enum's own name(), as WORKFLOW_CASE shows.
		 */
		public final String name;
		/**
		 * Display text; null for every negated constant.
		 */
		public final String label;
		/**
		 * Entry of sc_deployment_patterns that signals this capability in a cluster, or null.
		 */
		public final String productPattern;
		/**
		 * Entry of sc_optional_components that signals this capability, or null. None of the
		 * constants sets both this and productPattern.
		 */
		public final String productOptionalComponent;
		/**
		 * True only for the '!' constants; resolveCapabilities removes the positive counterpart
		 * instead of adding the entry.
		 */
		public final boolean isNot;
		/**
		 * False for NONE and for GITEA, OPS and their two negations; every other constant passes
		 * true.
		 */
		public final boolean cpCapability;

		private CAPABILITY(String name,String label, String productPattern, String productOptionalComponent, boolean isNot, boolean cpCapability) {
			this.name = name;
			this.label = label;
			this.productPattern = productPattern;
			this.productOptionalComponent = productOptionalComponent;
			this.isNot = isNot;
			this.cpCapability = cpCapability;
		}
		
		@Override
		public String toString() {
			// Prints the enum identifier from name(), not the name field, followed by the raw
			// pattern and component. Absent values print as null, e.g. BAI gives "BAI (pPattern
			// 'null', optComponent 'bai')".
			return(this.name()+ " (pPattern '"+productPattern+"', optComponent '"+productOptionalComponent+"')" );
		}
	
		/**
		 * Strict form: unknown or null text throws IllegalArgumentException.
		 */
		public static CAPABILITY parse(String capability) {
			return(parse(capability,false));
		}
	
		/**
		 * Matching is case-insensitive and the first match wins. Only constants with a check below
		 * can be produced. With failSilent, null input and unknown names return null instead of
		 * throwing.
		 */
		public static CAPABILITY parse(String capability, boolean failSilent) {
	
			if(capability!=null) {
			
				if(NONE.name.equalsIgnoreCase(capability)) {
					return(NONE);
				}
	
				if(BASE.name.equalsIgnoreCase(capability)) {
					return(BASE);
				}

				if(ALL_CORE.name.equalsIgnoreCase(capability)) {
					return(ALL_CORE);
				}
	
	
				if(ALL_CO.name.equalsIgnoreCase(capability)) {
					return(ALL_CO);
				}
				if(ALL_CO_WITHOUTADP.name.equalsIgnoreCase(capability)) {
					return(ALL_CO_WITHOUTADP);
				}
				
				if(ALL_CO_WITHGITEA.name.equalsIgnoreCase(capability)) {
					return(ALL_CO_WITHGITEA);
				}
				
				// The older spelling maps to the underscored constant, so both texts parse to
				// ALL_CO_WITHGITEA.
				if(ALL_CO_WITHGITEA_ORIG.name.equalsIgnoreCase(capability)) {
					return(ALL_CO_WITHGITEA);
				}
	
				if(ALL_CO_WITHGITEA_WITHOUTADP.name.equalsIgnoreCase(capability)) {
					return(ALL_CO_WITHGITEA_WITHOUTADP);
				}
				
				if(ADS.name.equalsIgnoreCase(capability)) {
					return(ADS);
				}
	
				if(NOADS.name.equalsIgnoreCase(capability)) {
					return(NOADS);
				}			
	
				if(ADS_DESIGNER.name.equalsIgnoreCase(capability)) {
					return(ADS_DESIGNER);
				}
				
				if(NOADS_DESIGNER.name.equalsIgnoreCase(capability)) {
					return(NOADS_DESIGNER);
				}			
	
				if(ADS_RUNTIME.name.equalsIgnoreCase(capability)) {
					return(ADS_RUNTIME);
				}
				
				if(NOADS_RUNTIME.name.equalsIgnoreCase(capability)) {
					return(NOADS_RUNTIME);
				}			
	
	
				if(ADP.name.equalsIgnoreCase(capability)) {
					return(ADP);
				}
				
				if(NOADP.name.equalsIgnoreCase(capability)) {
					return(NOADP);
				}			
	
				if(ADP_DESIGNER.name.equalsIgnoreCase(capability)) {
					return(ADP_DESIGNER);
				}
	
				if(NOADP_DESIGNER.name.equalsIgnoreCase(capability)) {
					return(NOADP_DESIGNER);
				}			
	
				
				
				if(APP.name.equalsIgnoreCase(capability)) {
					return(APP);
				}
				
				if(NOAPP.name.equalsIgnoreCase(capability)) {
					return(NOAPP);
				}
				
				if(APP_DESIGNER.name.equalsIgnoreCase(capability)) {
					return(APP_DESIGNER);
				}				

				if(NOAPP_DESIGNER.name.equalsIgnoreCase(capability)) {
					return(NOAPP_DESIGNER);
				}
				
				if(APP_DATAPERSISTENCE.name.equalsIgnoreCase(capability)) {
					return(APP_DATAPERSISTENCE);
				}

				if(NOAPP_DATAPERSISTENCE.name.equalsIgnoreCase(capability)) {
					return(NOAPP_DATAPERSISTENCE);
				}
				
				if(BAI.name.equalsIgnoreCase(capability)) {
					return(BAI);
				}
	
				if(NOBAI.name.equalsIgnoreCase(capability)) {
					return(NOBAI);
				}			
	
				if(BAS.name.equalsIgnoreCase(capability)) {
					return(BAS);
				}

				if(NOBAS.name.equalsIgnoreCase(capability)) {
					return(NOBAS);
				}
				
				if(CPE.name.equalsIgnoreCase(capability)) {
					return(CPE);
				}
				
				if(NOCPE.name.equalsIgnoreCase(capability)) {
					return(NOCPE);
				}			
	
				if(CPE_CMIS.name.equalsIgnoreCase(capability)) {
					return(CPE_CMIS);
				}			
	
				if(NOCPE_CMIS.name.equalsIgnoreCase(capability)) {
					return(NOCPE_CMIS);
				}			
	
				if(CPE_CSS.name.equalsIgnoreCase(capability)) {
					return(CPE_CSS);
				}			
	
				if(NOCPE_CSS.name.equalsIgnoreCase(capability)) {
					return(NOCPE_CSS);
				}			
	
				if(CPE_GRAPHQL.name.equalsIgnoreCase(capability)) {
					return(CPE_GRAPHQL);
				}			
	
				if(NOCPE_GRAPHQL.name.equalsIgnoreCase(capability)) {
					return(NOCPE_GRAPHQL);
				}			

				if(CPE_TM.name.equalsIgnoreCase(capability)) {
					return(CPE_TM);
				}

				if(NOCPE_TM.name.equalsIgnoreCase(capability)) {
					return(NOCPE_TM);
				}
	
				if(FOUNDATION.name.equalsIgnoreCase(capability)) {
					return(FOUNDATION);
				}
				
				if(NOFOUNDATION.name.equalsIgnoreCase(capability)) {
					return(NOFOUNDATION);
				}			
	
				
				
				if(GITEA.name.equalsIgnoreCase(capability)) {
					return(GITEA);
				}
	
				if(NOGITEA.name.equalsIgnoreCase(capability)) {
					return(NOGITEA);
				}			

				
					
				
				
				if(IER.name.equalsIgnoreCase(capability)) {
					return(IER);
				}			
				if(NOIER.name.equalsIgnoreCase(capability)) {
					return(NOIER);
				}			
					
				
				
				if(NAVIGATOR.name.equalsIgnoreCase(capability)) {
					return(NAVIGATOR);
				}
				
				if(NONAVIGATOR.name.equalsIgnoreCase(capability)) {
					return(NONAVIGATOR);
				}			
	
				
				
				if(ODM.name.equalsIgnoreCase(capability)) {
					return(ODM);
				}
				
				if(NOODM.name.equalsIgnoreCase(capability)) {
					return(NOODM);
				}			
	
				
				
				if(ODM_CENTER.name.equalsIgnoreCase(capability)) {
					return(ODM_CENTER);
				}			
				
				if(NOODM_CENTER.name.equalsIgnoreCase(capability)) {
					return(NOODM_CENTER);
				}			
	
				if(ODM_RUNNER.name.equalsIgnoreCase(capability)) {
					return(ODM_RUNNER);
				}
				
				if(NOODM_RUNNER.name.equalsIgnoreCase(capability)) {
					return(NOODM_RUNNER);
				}
				
				if(ODM_RUNTIME.name.equalsIgnoreCase(capability)) {
					return(ODM_RUNTIME);
				}
				
				if(NOODM_RUNTIME.name.equalsIgnoreCase(capability)) {
					return(NOODM_RUNTIME);
				}
				
				
				if(OPS.name.equalsIgnoreCase(capability)) {
					return(OPS);
				}
				
				if(NOOPS.name.equalsIgnoreCase(capability)) {
					return(NOOPS);
				}			
	
				
				
				if(PFS.name.equalsIgnoreCase(capability)) {
					return(PFS);
				}
				
				if(NOPFS.name.equalsIgnoreCase(capability)) {
					return(NOPFS);
				}			
	
				
				
				
				if(WORKFLOW.name.equalsIgnoreCase(capability)) {
					return(WORKFLOW);
				}
				
				if(NOWORKFLOW.name.equalsIgnoreCase(capability)) {
					return(NOWORKFLOW);
				}			
				
				
				if(WORKFLOW_AUTHORING.name.equalsIgnoreCase(capability)) {
					return(WORKFLOW_AUTHORING);
				}
				
				if(NOWORKFLOW_AUTHORING.name.equalsIgnoreCase(capability)) {
					return(NOWORKFLOW_AUTHORING);
				}
	
				
				if(WORKFLOW_CASE.name.equalsIgnoreCase(capability)) {
					return(WORKFLOW_CASE);
				}			
	
				if(NOWORKFLOW_CASE.name.equalsIgnoreCase(capability)) {
					return(NOWORKFLOW_CASE);
				}			
	
				
	
				if(WORKSTREAMS.name.equalsIgnoreCase(capability)) {
					return(WORKSTREAMS);
				}			
	
				if(NOWORKSTREAMS.name.equalsIgnoreCase(capability)) {
					return(NOWORKSTREAMS);
				}			
	
				
				if(WORKFLOWANDWORKSTREAMS.name.equalsIgnoreCase(capability)) {
					return(WORKFLOWANDWORKSTREAMS);
				}			
	
				// Non-null text that matches no name ends here, including a name with surrounding
				// spaces. parseList trims each token before calling, but other callers must trim
				// for themselves.
				if(failSilent) {
					return(null);
				} else {
					throw(new IllegalArgumentException(capability+" is not a known capability"));
				}
	
			} else if(failSilent) {
				return(null);
			} else {
				throw(new IllegalArgumentException("Capability cannot be null"));
			}

		}
	
		/**
		 * Strict form: a null list or any unknown token throws IllegalArgumentException.
		 */
		public static Capabilities parseList(CP4BAVERSION cp4baVersion, String capabilities) {
			return(parseList(cp4baVersion,capabilities,false));
		}
	
		/**
		 * Splits on ';', parses each trimmed token and expands it with handleCapabilityResolution,
		 * so dependencies are included: "ads;cpe_cmis" yields ADS, CPE and CPE_CMIS before
		 * sorting. With failSilent, a null list returns an empty Capabilities.
		 */
		public static Capabilities parseList(CP4BAVERSION cp4baVersion, String capabilities, boolean failSilent) {
	
			Capabilities result = new Capabilities();
	
			if(capabilities!=null) {
	
				String[] parsedCapabilities = capabilities.split(";");
				for(int i=0;i<parsedCapabilities.length;i++) {
						
					// Negated and bundle tokens are not interpreted here; they pass through
					// resolution unchanged as ordinary entries.
					CAPABILITY capability = CAPABILITY.parse(parsedCapabilities[i].trim(),failSilent);

					// Each token is expanded into its own fresh Capabilities, which is then merged
					// into result.
					Capabilities localResult = handleCapabilityResolution(cp4baVersion,null,capability);
					result.addAll(localResult);
					
				}
	
				result.sort();
			
			} else if (!failSilent) {
				
				throw(new IllegalArgumentException("Capabilities list cannot be null"));
				
			}
			
			return(result);
	
		}

		/**
		 * The 30 positive constants that config-map detection examines, in the order it resolves
		 * them. The bundles, NONE, BASE and all negations are excluded.
		 */
		private static final CAPABILITY[] ALLCAPABILITIES = new CAPABILITY[] {
		  	ADS,ADS_DESIGNER,ADS_RUNTIME,
		  	ADP,ADP_DESIGNER,
		  	APP,   APP_DESIGNER, APP_DATAPERSISTENCE,
		  	BAS,
			BAI,
		  	CPE,CPE_CMIS,CPE_CSS,CPE_GRAPHQL,CPE_TM,
		  	FOUNDATION,
		  	GITEA,
			IER,
			NAVIGATOR,
		  	ODM,ODM_CENTER,ODM_RUNNER,ODM_RUNTIME,
		  	OPS,
		  	PFS,
		  	WORKFLOW,WORKFLOW_AUTHORING,WORKFLOW_CASE,WORKSTREAMS,
		  	WORKFLOWANDWORKSTREAMS
		};
		
		/**
		 * OLM values take priority. When olm_deployment_type, olm_production_option and
		 * olm_starter_option are all present, the answer comes only from them, and starter mode is
		 * read from olm_deployment_type rather than isStarterPattern. Otherwise it falls back to
		 * shared_configuration and returns null if that is unusable. olmValues must be non-null.
		 */
		public static Capabilities getAvailableCP4BAClusterCapabilities(CP4BAVERSION cp4baVersion, boolean isStarterPattern, JSONObject olmValues) {

			Capabilities result = new Capabilities();
			
			if(
					olmValues.has("olm_deployment_type")
					&&			
					olmValues.has("olm_production_option")
					&&			
					olmValues.has("olm_starter_option")
			) {
				// Any deployment type other than 'Starter' (case-insensitive) counts as
				// production; prefix selects which olm_<prefix>_* keys are read.
				boolean isStarter = "Starter".equalsIgnoreCase(olmValues.getString("olm_deployment_type")); 
				String prefix = isStarter?"starter":"production";
				// getJSONObject throws a JSONException if the option value is not a JSON object.
				JSONObject olmOptions = olmValues.has("olm_"+prefix+"_option")?olmValues.getJSONObject("olm_"+prefix+"_option"):null;
				if(olmOptions!=null) {	
					
					// Every product block has the same shape. The olm_<prefix>_<product> flag adds
					// the base capability, then the product's option set, if present, decides the
					// sub-capabilities through addIfNotPresent. getBoolean throws if the flag is
					// neither a boolean nor 'true'/'false' text.
					if(
							olmValues.has("olm_"+prefix+"_decisions")
							&&
							olmValues.getBoolean("olm_"+prefix+"_decisions")
					) {
						// Sub-capabilities are considered only when the option object has a
						// 'decisions' entry; without it, only ODM is added.
						result.add(CAPABILITY.ODM);
						if(olmOptions.has("decisions")) {
							JSONObject optionSet = olmOptions.getJSONObject("decisions");
							addIfNotPresent(result,optionSet,"bai",CAPABILITY.BAI);
							addIfNotPresent(result,optionSet,"decisionCenter",CAPABILITY.ODM_CENTER);
							addIfNotPresent(result,optionSet,"decisionRunner",CAPABILITY.ODM_RUNNER);
							addIfNotPresent(result,optionSet,"decisionServerRuntime",CAPABILITY.ODM_RUNTIME);
							// Navigator is forced on with ODM whenever the decisions option set
							// exists.
							addIfNotPresent(result,null,null,CAPABILITY.NAVIGATOR);
							// In starter mode these are forced on even if the option set marks
							// them false, because addIfNotPresent with null options adds without
							// condition.
							if(isStarter) {
								addIfNotPresent(result,null,null,CAPABILITY.ODM_CENTER);
								addIfNotPresent(result,null,null,CAPABILITY.ODM_RUNNER);
								addIfNotPresent(result,null,null,CAPABILITY.ODM_RUNTIME);
							}
						}
					}
					
					if(
							olmValues.has("olm_"+prefix+"_decisions_ads")
							&&
							olmValues.getBoolean("olm_"+prefix+"_decisions_ads")
					) {
						result.add(CAPABILITY.ADS);
						if(olmOptions.has("ads")) {
							JSONObject optionSet = olmOptions.getJSONObject("ads");
							addIfNotPresent(result,optionSet,"bai",CAPABILITY.BAI);
							addIfNotPresent(result,optionSet,"ads_designer",CAPABILITY.ADS_DESIGNER);
							addIfNotPresent(result,optionSet,"ads_runtime",CAPABILITY.ADS_RUNTIME);
							if(isStarter) {
								addIfNotPresent(result,null,null,CAPABILITY.ADS_DESIGNER);
								addIfNotPresent(result,null,null,CAPABILITY.ADS_RUNTIME);
							}
						}
					}
					
					if(
							olmValues.has("olm_"+prefix+"_content")
							&&
							olmValues.getBoolean("olm_"+prefix+"_content")
					) {
						result.add(CAPABILITY.CPE);
						if(olmOptions.has("content")) {
							JSONObject optionSet = olmOptions.getJSONObject("content");
							addIfNotPresent(result,optionSet,"bai",CAPABILITY.BAI);
							addIfNotPresent(result,optionSet,"cmis",CAPABILITY.CPE_CMIS);
							addIfNotPresent(result,optionSet,"css",CAPABILITY.CPE_CSS);
							addIfNotPresent(result,optionSet,"ier",CAPABILITY.IER);
							addIfNotPresent(result,optionSet,"tm",CAPABILITY.CPE_TM);
							// GraphQL and Navigator come with CPE whenever the content option set
							// exists, whatever its values.
							addIfNotPresent(result,null,null,CAPABILITY.CPE_GRAPHQL);
							addIfNotPresent(result,null,null,CAPABILITY.NAVIGATOR);
						}
					}

					if(
							olmValues.has("olm_"+prefix+"_application")
							&&
							olmValues.getBoolean("olm_"+prefix+"_application")
					) {
						result.add(CAPABILITY.APP);
						if(olmOptions.has("application")) {
							JSONObject optionSet = olmOptions.getJSONObject("application");
							// For the application product, Navigator is controlled by the 'ban'
							// option rather than added without condition.
							addIfNotPresent(result,optionSet,"ban",CAPABILITY.NAVIGATOR);
							addIfNotPresent(result,optionSet,"ae_data_persistence",CAPABILITY.APP_DATAPERSISTENCE);
							addIfNotPresent(result,optionSet,"app_designer",CAPABILITY.APP_DESIGNER);
							if(isStarter) {
								addIfNotPresent(result,null,null,CAPABILITY.APP_DATAPERSISTENCE);
								addIfNotPresent(result,null,null,CAPABILITY.APP_DESIGNER);
							}
						}
					}

					if(
							olmValues.has("olm_"+prefix+"_document_processing")
							&&
							olmValues.getBoolean("olm_"+prefix+"_document_processing")
					) {
						result.add(CAPABILITY.ADP);
						// ADP reads its options from 'adp', not 'document_processing'.
						// ADP_DESIGNER is added nowhere else in this method, and only in starter
						// mode.
						if(olmOptions.has("adp")) {
							JSONObject optionSet = olmOptions.getJSONObject("adp");
							addIfNotPresent(result,optionSet,"cmis",CAPABILITY.CPE_CMIS);
							addIfNotPresent(result,optionSet,"css",CAPABILITY.CPE_CSS);
							addIfNotPresent(result,optionSet,"tm",CAPABILITY.CPE_TM);
							if(isStarter) {
								addIfNotPresent(result,null,null,CAPABILITY.ADP_DESIGNER);
							}
						}
					}
					

					if(
							olmValues.has("olm_"+prefix+"_workflow")
							&&
							olmValues.getBoolean("olm_"+prefix+"_workflow")
					) {
						result.add(CAPABILITY.WORKFLOW);
						// Workflow sub-options come from the 'workstreams' option set, whose
						// 'workstreams' key controls both WORKSTREAMS and WORKFLOWANDWORKSTREAMS.
						if(olmOptions.has("workstreams")) {
							JSONObject optionSet = olmOptions.getJSONObject("workstreams");
							addIfNotPresent(result,optionSet,"bai",CAPABILITY.BAI);
							addIfNotPresent(result,optionSet,"pfs",CAPABILITY.PFS);
							addIfNotPresent(result,optionSet,"case",CAPABILITY.WORKFLOW_CASE);
							addIfNotPresent(result,optionSet,"workstreams",CAPABILITY.WORKSTREAMS);
							addIfNotPresent(result,optionSet,"workstreams",CAPABILITY.WORKFLOWANDWORKSTREAMS);
							// Checked after the case option is applied, so Navigator follows Case
							// only when Case actually ended up in the result.
							if(result.contains(CAPABILITY.WORKFLOW_CASE)) {
								addIfNotPresent(result,null,null,CAPABILITY.NAVIGATOR);
							}
							if(isStarter) {
								addIfNotPresent(result,null,null,CAPABILITY.WORKFLOW_AUTHORING);
							}
						} 
						// Production runs this even without a 'workstreams' option set. It forces
						// Case and Navigator on, plus PFS unless the version is older than 23.0.2.
						if(!isStarter) {
							if(!cp4baVersion.isOlderThan(CP4BAVERSION.CP4BA23_0_2)) {
								addIfNotPresent(result,null,null,CAPABILITY.PFS);
							}
							addIfNotPresent(result,null,null,CAPABILITY.WORKFLOW_CASE);
							addIfNotPresent(result,null,null,CAPABILITY.NAVIGATOR);
							// BAI can also come from the 'bai' entry of the workfow_authoring or
							// workfow_runtime option sets; if such a set exists but lacks 'bai',
							// BAI is added.
							if(olmOptions.has("workfow_authoring")) {
								addIfNotPresent(result,olmOptions.getJSONObject("workfow_authoring"),"bai",CAPABILITY.BAI);
							}
							if(olmOptions.has("workfow_runtime")) {
								addIfNotPresent(result,olmOptions.getJSONObject("workfow_runtime"),"bai",CAPABILITY.BAI);
							}
						}
					}

					// Foundation comes with any non-empty result, so a cluster with no product
					// flag set returns an empty Capabilities, not null.
					if(!result.isEmpty()) {
						addIfNotPresent(result,null,null,CAPABILITY.FOUNDATION);
					}
					
					// Studio is decided after all product blocks so that it sees designers added
					// by any of them, e.g. ODM_CENTER from the decisions block.
					if(
						result.contains(CAPABILITY.ADS_DESIGNER)
						||
						result.contains(CAPABILITY.ODM_CENTER)
						||
						result.contains(CAPABILITY.ADP_DESIGNER)
						||
						result.contains(CAPABILITY.APP_DESIGNER)
					  	||
					  	result.contains(CAPABILITY.WORKFLOW_AUTHORING)
					) {
						addIfNotPresent(result,null,null,CAPABILITY.BAS);
					}
		
					// Version-specific rule: exactly 22.0.2 adds GraphQL for Case in starter mode,
					// or for Workflow in production.
					if(cp4baVersion==CP4BAVERSION.CP4BA22_0_2) {
						
							if(isStarter) {
								if(result.contains(CAPABILITY.WORKFLOW_CASE)) {
									addIfNotPresent(result,null,null,CAPABILITY.CPE_GRAPHQL);
								}
							} else {
								if(result.contains(CAPABILITY.WORKFLOW)) {
									addIfNotPresent(result,null,null,CAPABILITY.CPE_GRAPHQL);
								}
							}
					}
					
					result.sort();
						
					return(result);
				} 

				return(null);

			}
				
			// Fallback source: both sc_deployment_patterns and sc_optional_components must be
			// present as strings. If either one or shared_configuration itself is missing, the
			// method returns null.
			JSONObject sc = olmValues.has("shared_configuration")?olmValues.getJSONObject("shared_configuration"):null;
				
			if(sc!=null) {
	
				String sc_deployment_patterns = sc.has("sc_deployment_patterns")?sc.getString("sc_deployment_patterns"):null;
				String sc_optional_components = sc.has("sc_optional_components")?sc.getString("sc_optional_components"):null;
					
				if(sc_deployment_patterns!=null && sc_optional_components!=null) {
					return(getAvailableCP4BAClusterCapabilities(cp4baVersion,isStarterPattern,sc_deployment_patterns,sc_optional_components));
				} else {
					return(null);
				}
				
				
			} else {
				return(null);
			}
	
		}
		
		/**
		 * Adds capability unless it is already present. When options has optionName, its boolean
		 * decides; when options is null or lacks the key, the capability is added anyway, so an
		 * absent option means enabled. For example, {'bai': false} skips BAI while {} adds it.
		 */
		private static void addIfNotPresent(Capabilities result, JSONObject options, String optionName, CAPABILITY capability) {
			if(options!=null && options.has(optionName)) {
				if(!result.contains(capability) && options.getBoolean(optionName)) {
					result.add(capability);
				}
			} else {
				if(!result.contains(capability)) {
					result.add(capability);
				}
			}
		}
		
		/**
		 * Checks each constant in ALLCAPABILITIES against the comma-separated lists and resolves
		 * each match, with its dependencies, into one result. Entries are compared exactly as
		 * split, without trimming. Example: patterns 'content,workflow' with component 'cmis' give
		 * CPE, CPE_CMIS and CPE_GRAPHQL, then WORKFLOW adds WORKFLOW_CASE, NAVIGATOR and PFS. Both
		 * strings must be non-null.
		 */
		public static Capabilities getAvailableCP4BAClusterCapabilities(CP4BAVERSION cp4baVersion, boolean isStarterPattern, String sc_deployment_patterns, String sc_optional_components) {
			
			//Parse the values from the config map
			List<String> deploymentPatterns = Arrays.asList(sc_deployment_patterns.split(","));
			List<String> optionalComponents = Arrays.asList(sc_optional_components.split(","));
			
			//Create the result based on what is available in the cluster
			Capabilities result = new Capabilities();
			
			// GITEA and OPS have neither a pattern nor a component and match none of the branches
			// below, so this path never detects them.
			for(CAPABILITY capability:ALLCAPABILITIES) {
	
				// This branch needs both entries to match. Since no constant sets both fields, the
				// next two branches decide in practice.
				if(capability.productPattern!=null && capability.productOptionalComponent!=null) {
	
					if(
							deploymentPatterns.contains(capability.productPattern) 
							&& 
							optionalComponents.contains(capability.productOptionalComponent)
					) {
						
						handleCapabilityResolution(cp4baVersion,isStarterPattern,capability,result);			
							
					}

				} else if(capability.productPattern!=null) {
	
					if(deploymentPatterns.contains(capability.productPattern)) {
						
						handleCapabilityResolution(cp4baVersion,isStarterPattern,capability,result);			
							
					}

				} else if(capability.productOptionalComponent!=null) {
					
					if(optionalComponents.contains(capability.productOptionalComponent)) {
						
						handleCapabilityResolution(cp4baVersion,isStarterPattern,capability,result);			
							
					}
					
				}
				
			}
	
			result.sort();
	
			return(result);
	
		}
	
		/**
		 * Resolves one capability into a fresh Capabilities; parseList uses it so that each token
		 * is expanded on its own.
		 */
		private static Capabilities handleCapabilityResolution(CP4BAVERSION cp4baVersion, Boolean isStarterPattern, CAPABILITY capability) {
			Capabilities result = new Capabilities();
			handleCapabilityResolution(cp4baVersion,isStarterPattern,capability,result);
			return(result);
		}
		
		/**
		 * Adds capability and its dependencies to result, skipping any already present. The rules
		 * are independent ifs, so one capability can trigger several of them: WORKFLOW_AUTHORING
		 * adds BAS and the whole workflow set. cp4baVersion is dereferenced for the workflow
		 * group, so it must be non-null there.
		 */
		private static void handleCapabilityResolution(CP4BAVERSION cp4baVersion, Boolean isStarterPattern, CAPABILITY capability, Capabilities result) {
			  	
			// Foundation brings Navigator with it.
			if(capability==CAPABILITY.FOUNDATION) {
			  	if(!result.contains(CAPABILITY.NAVIGATOR)) {
			  		result.add(CAPABILITY.NAVIGATOR);
			  	}
			}
						
			if(
					capability==CAPABILITY.WORKFLOW_AUTHORING							  		
					||
					capability==CAPABILITY.ADS_DESIGNER
					||
					capability==CAPABILITY.ADP_DESIGNER
					||
					capability==CAPABILITY.APP_DESIGNER
			) {
				if(!result.contains(CAPABILITY.BAS)) {
					result.add(CAPABILITY.BAS);
				}
			}

			// The workflow group brings Workflow, Case, Navigator, PFS, CPE and CMIS, plus GraphQL
			// from 22.0.2. For example, CASE at an older version ends with exactly those six
			// entries, since its own entry is already among them.
			if(
					capability==CAPABILITY.WORKFLOW
					||
					capability==CAPABILITY.WORKFLOW_AUTHORING
					||
					capability==CAPABILITY.WORKFLOW_CASE
					||
					capability==CAPABILITY.WORKFLOWANDWORKSTREAMS
				 
			) {
				if(!result.contains(CAPABILITY.WORKFLOW)) {
					result.add(CAPABILITY.WORKFLOW);
				}
				if(!result.contains(CAPABILITY.WORKFLOW_CASE)) {
					result.add(CAPABILITY.WORKFLOW_CASE);
				}
				if(!result.contains(CAPABILITY.NAVIGATOR)) {
					result.add(CAPABILITY.NAVIGATOR);
				}
				if(!result.contains(CAPABILITY.PFS)) {
					result.add(CAPABILITY.PFS);
				}
				if(!result.contains(CAPABILITY.CPE)) {
					result.add(CAPABILITY.CPE);
				}
				if(!result.contains(CAPABILITY.CPE_CMIS)) {
					result.add(CAPABILITY.CPE_CMIS);
				}
				if(cp4baVersion.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_2)) {
					if(!result.contains(CAPABILITY.CPE_GRAPHQL)) {
						result.add(CAPABILITY.CPE_GRAPHQL);
					}
				}
			}
				
			// CMIS is the only case that brings CPE, and it adds CPE first. Every other
			// capability, negations and bundles included, is simply added if absent.
			if(capability==CAPABILITY.CPE_CMIS) {
							if(!result.contains(CAPABILITY.CPE)) {
								result.add(CAPABILITY.CPE);
							}
							if(!result.contains(CAPABILITY.CPE_CMIS)) {
								result.add(CAPABILITY.CPE_CMIS);
							}
						
			} else {
				if(!result.contains(capability)) {
					result.add(capability);
				}
			}
				
		}


		/**
		 * Flattens a user list in order. Plain entries are added once, '!' entries remove their
		 * positive, ALL_CORE replaces everything so far with eight core capabilities and
		 * continues, and an ALL_CO* bundle replaces the list and stops the loop. Example: [NOADS,
		 * ADS] gives [ADS], but [ADS, NOADS] gives [].
		 */
		public static List<CAPABILITY> resolveCapabilities(boolean isSaaSEnv, CP4BAVERSION version, List<CAPABILITY> capabilityList) {
					
			boolean containsAll = false;
			//Make resolved capabilites which can contain all, remove or add
			List<CAPABILITY> internalCapabilityList = new ArrayList<CAPABILITY>();
			for(CAPABILITY capability: capabilityList){
				if (capability == CAPABILITY.ALL_CORE){
					internalCapabilityList = new ArrayList<CAPABILITY>(Arrays.asList(CAPABILITY.ADS,CAPABILITY.ADP,CAPABILITY.APP,CAPABILITY.BAI,CAPABILITY.CPE,CAPABILITY.NAVIGATOR,CAPABILITY.ODM,CAPABILITY.WORKFLOW));
				} else if (capability == CAPABILITY.ALL_CO){
					// From 22.0.1 the Client Onboarding sets include CPE_CMIS, CPE_GRAPHQL and
					// PFS; older versions get OPS instead.
					internalCapabilityList = version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1) 
							? Arrays.asList(CAPABILITY.ADS,CAPABILITY.ADP,CAPABILITY.APP,CAPABILITY.BAI,CAPABILITY.CPE,CAPABILITY.CPE_CMIS,CAPABILITY.CPE_GRAPHQL,CAPABILITY.NAVIGATOR,CAPABILITY.WORKFLOW,CAPABILITY.PFS)
							: Arrays.asList(CAPABILITY.ADS,CAPABILITY.ADP,CAPABILITY.APP,CAPABILITY.BAI,CAPABILITY.CPE,CAPABILITY.NAVIGATOR,CAPABILITY.OPS,CAPABILITY.WORKFLOW);
					containsAll = true;
					// After the break, entries following the bundle are ignored, except negations.
					// The second pass applies those from the whole input, including any listed
					// before the bundle.
					break;
				} else if (capability == CAPABILITY.ALL_CO_WITHOUTADP){
					internalCapabilityList = version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1) 
							?  Arrays.asList(CAPABILITY.ADS,            CAPABILITY.APP,CAPABILITY.BAI,CAPABILITY.CPE,CAPABILITY.CPE_CMIS,CAPABILITY.CPE_GRAPHQL,CAPABILITY.NAVIGATOR,CAPABILITY.WORKFLOW,CAPABILITY.PFS)
							:  Arrays.asList(CAPABILITY.ADS,            CAPABILITY.APP,CAPABILITY.BAI,CAPABILITY.CPE,CAPABILITY.NAVIGATOR,CAPABILITY.OPS,CAPABILITY.WORKFLOW);
					containsAll = true;
					break;
				} else if (capability == CAPABILITY.ALL_CO_WITHGITEA){
					internalCapabilityList = version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1) 
							?  Arrays.asList(CAPABILITY.ADS,CAPABILITY.ADP,CAPABILITY.APP,CAPABILITY.BAI,CAPABILITY.CPE,CAPABILITY.CPE_CMIS,CAPABILITY.CPE_GRAPHQL,CAPABILITY.GITEA,CAPABILITY.NAVIGATOR,CAPABILITY.WORKFLOW,CAPABILITY.PFS)
							:  Arrays.asList(CAPABILITY.ADS,CAPABILITY.ADP,CAPABILITY.APP,CAPABILITY.BAI,CAPABILITY.CPE,CAPABILITY.GITEA,CAPABILITY.NAVIGATOR,CAPABILITY.OPS,CAPABILITY.WORKFLOW);
					containsAll = true;
					break;
				} else if ( capability == CAPABILITY.ALL_CO_WITHGITEA_WITHOUTADP){
					internalCapabilityList = version.isNewerOrSameThan(CP4BAVERSION.CP4BA22_0_1) 
							?  Arrays.asList(CAPABILITY.ADS,            CAPABILITY.APP,CAPABILITY.BAI,CAPABILITY.CPE,CAPABILITY.CPE_CMIS,CAPABILITY.CPE_GRAPHQL,CAPABILITY.GITEA,CAPABILITY.NAVIGATOR,CAPABILITY.WORKFLOW,CAPABILITY.PFS)
							:  Arrays.asList(CAPABILITY.ADS,            CAPABILITY.APP,CAPABILITY.BAI,CAPABILITY.CPE,CAPABILITY.GITEA,CAPABILITY.NAVIGATOR,CAPABILITY.OPS,CAPABILITY.WORKFLOW);
					containsAll = true;
					break;
				} else if (capability.isNot){
					// Removing a capability that has not been added yet does nothing, so without a
					// bundle the order of entries matters.
					internalCapabilityList.remove(positiveOf(capability));
				} else {
					if(!internalCapabilityList.contains(capability)){
						internalCapabilityList.add(capability);
					}
				}
			}
			
			if(containsAll){
				// Arrays.asList lists are fixed-size and reject remove, so the bundle is copied
				// into an ArrayList before negations are applied. At 22.0.1 or newer, [ALL_CO,
				// NOADP] yields the ten bundle entries minus ADP, i.e. nine.
				internalCapabilityList = new ArrayList<CAPABILITY>(internalCapabilityList);
				for(CAPABILITY capability: capabilityList){
					if(capability.isNot){
						internalCapabilityList.remove(positiveOf(capability));
					}
				}
				capabilityList = internalCapabilityList;
			} else {
				capabilityList = internalCapabilityList;
			}
			return capabilityList;
		}

		/**
		 * Finds the non-negated constant whose name equals the negated name without its '!', e.g.
		 * '!CASE' gives WORKFLOW_CASE. Each '!' constant defined here has such a partner; if none
		 * matches, the argument itself is returned.
		 */
		private static CAPABILITY positiveOf(CAPABILITY negated) {
			for(CAPABILITY candidate: values()) {
				if(!candidate.isNot && ("!"+candidate.name).equals(negated.name)) {
					return(candidate);
				}
			}
			return(negated);
		}

		/**
		 * Translates the resolved capabilities into namespaces and routes. CS is always required,
		 * while the CPCONSOLE and CPD routes are added only outside SaaS. The CP4BA namespace
		 * comes only from the capabilities tested below.
		 */
		public static OCPRequiredConfigDef getOCRPRequiredConfigForCapabilities(boolean isSaaSEnv, CP4BAVERSION version, List<CAPABILITY> capabilityList) {
			// The list is flattened first, so bundles and negations are settled before any
			// namespace or route decision. The caller's list is only read, not modified.
			capabilityList = resolveCapabilities(isSaaSEnv, version, capabilityList);
		 	List<NAMESPACE> nsList = new ArrayList<NAMESPACE>();
	 		List<ROUTE> routeList = new ArrayList<ROUTE>();
		 	nsList.add(NAMESPACE.CS);
		 	if(!isSaaSEnv) {
		 		routeList.add(ROUTE.CPCONSOLE);
				routeList.add(ROUTE.CPD);
		 	}
		 	
	
		 	//OPS and GITEA can be added
	 		if(capabilityList.contains(CAPABILITY.OPS)) {
	 			nsList.add(NAMESPACE.OPS);
	 			routeList.add(ROUTE.OPS);
	 		}
		  	
		  	if(capabilityList.contains(CAPABILITY.GITEA)) {
		 		nsList.add(NAMESPACE.GITEA);
		 		routeList.add(ROUTE.GITEA);
		  	}
			 
		 	// Only these eleven entries make CP4BA required. A list such as [PFS] or [ODM_CENTER]
		 	// gets only the CS namespace.
		 	if(	capabilityList.contains(CAPABILITY.BASE) 
		 			||
		 		capabilityList.contains(CAPABILITY.ADP) 
			 	||
		 		capabilityList.contains(CAPABILITY.ADS) 
			 	||
		 		capabilityList.contains(CAPABILITY.ODM) 
			 	||
		 		capabilityList.contains(CAPABILITY.APP) 
			 	||
		 		capabilityList.contains(CAPABILITY.BAI) 
			 	||
		 		capabilityList.contains(CAPABILITY.CPE) 
			 	||
		 		capabilityList.contains(CAPABILITY.NAVIGATOR) 
			 	||
		 		capabilityList.contains(CAPABILITY.WORKFLOW) 
			 	||
		 		capabilityList.contains(CAPABILITY.WORKSTREAMS)
		 		||
		 		capabilityList.contains(CAPABILITY.WORKFLOWANDWORKSTREAMS)
		 	) {
		 		//CP4BA is added if any capability is added
			 	if(!nsList.contains(NAMESPACE.CP4BA)) {
			 		nsList.add(NAMESPACE.CP4BA);
			 	}
			 	//Just added for CP4BA2102
			 	if(version.isCP4BA2102()) {
			 		// Added without a duplicate check; this point is reached at most once per
			 		// call.
			 		routeList.add(ROUTE.UMS);
			 	}
	
		 	}
		 	
		 	// Routes are appended only when absent, because CPE, NAVIGATOR and the workflow group
		 	// can each request the Navigator route.
		 	if(capabilityList.contains(CAPABILITY.BAI)) {
		 		//BAI routes are added if BAI is added
		 		if(!routeList.contains(ROUTE.BAIBPC)) {
		 			routeList.add(ROUTE.BAIBPC);
		 		}
		 		if(!routeList.contains(ROUTE.ES)) {
		 			routeList.add(ROUTE.ES);
		 		}
		 	}
		 	// CPE implies the CMIS, GraphQL, both CPE and the Navigator routes, whether or not
		 	// CPE_CMIS or CPE_GRAPHQL is in the list.
		 	if(capabilityList.contains(CAPABILITY.CPE)) {
		 		if(!routeList.contains(ROUTE.CMIS)) {
		 			routeList.add(ROUTE.CMIS);
		 		}								
		 		if(!routeList.contains(ROUTE.GRAPHQL)) {
		 			routeList.add(ROUTE.GRAPHQL);
		 		}								
		 		if(!routeList.contains(ROUTE.CPESTATEFUL)) {
		 			routeList.add(ROUTE.CPESTATEFUL);
		 		}								
		 		if(!routeList.contains(ROUTE.CPESTATELESS)) {
		 			routeList.add(ROUTE.CPESTATELESS);
		 		}								
		 		if(!routeList.contains(ROUTE.NAVIGATOR)) {
		 			routeList.add(ROUTE.NAVIGATOR);
		 		}
		 	}
	
		 	//Navigator route is added if NAVIGATOR is added
		 	if(capabilityList.contains(CAPABILITY.NAVIGATOR)) {
		 		if(!routeList.contains(ROUTE.NAVIGATOR)) {
		 			routeList.add(ROUTE.NAVIGATOR);
		 		}
		 	}

		 	//BAW authoring and Navigator routes are added if workflow or workstreams is added
		 	if(	capabilityList.contains(CAPABILITY.WORKFLOW) 
		 		|| 
		 		capabilityList.contains(CAPABILITY.WORKSTREAMS)
				||
			 	capabilityList.contains(CAPABILITY.WORKFLOWANDWORKSTREAMS)
		 	) {
		 		// Any of the three workflow variants, WORKSTREAMS alone included, brings the BAW
		 		// authoring route.
		 		if(!routeList.contains(ROUTE.BAWAUTHORING)) {
		 			routeList.add(ROUTE.BAWAUTHORING);
		 		}
		 		if(!routeList.contains(ROUTE.NAVIGATOR)) {
		 			routeList.add(ROUTE.NAVIGATOR);
		 		}
			}
		  
			// Routes keep the order in which the checks added them: the console routes first
			// outside SaaS, then OPS, GITEA, UMS, BAI, CPE and the workflow routes.
			return(new OCPRequiredConfigDef(nsList,routeList));
		}

}
