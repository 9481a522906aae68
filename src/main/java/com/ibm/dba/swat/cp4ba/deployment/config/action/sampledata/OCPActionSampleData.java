/*
 * Builds a sample action tree and checks it by eye. getSample creates one parent OCPAction. For
 * each boolean flag that is true, it builds one sub-action from hard-coded sample values and
 * attaches it to the parent with addSubAction. Every sub-action's CommonData takes that same
 * parent as its first argument. main turns on a single flag, serializes the tree to JSON and
 * prints it, then rebuilds a second OCPAction from that JSON with a local config and a stats
 * object and prints that too. No state is kept between calls, so each call to getSample returns a
 * new, independent tree.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.OCPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_CLONE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_COPYTO_COPYFROM;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_EDITTXTFILE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.AddUsersGroupsToEnvAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ApplyRPATLSAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ApplyYAMLAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.CopyFilesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageCloudPakUsersAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageClusterRoleBindingAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageConfigMapsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageDeploymentsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageDockerPullSecretsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageMailUsersAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageNamespaceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageNetworkPoliciesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManagePVCsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageRoutesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageSecretsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageServicesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageTrustCertificatesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ModifyLocalLDAPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ReloadOCPConfigurationAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.RestartLocalLDAPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.RestartPodsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ValidateCP4BAMailUserLoginAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.AddUsersGroupsEntity;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.IModifyLocalLDAPEntity;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ManageCloudPakUsersEntity;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ModifyLocalLDAPEntity;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFEntry;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static members and no fields, so callers never need an instance and separate calls to
 * getSample share nothing.
 */
public class OCPActionSampleData {
	
	/**
	 * Returns a parent with between zero and twenty-two sub-actions, one per true flag; with all
	 * flags false the parent has no children. The flags are independent of each other. Children
	 * are attached in the order of the blocks below, not the order of the parameters. For example,
	 * the YAML flag is the fifteenth flag, but its sub-action is added after the mail-user and
	 * reload sub-actions, which come from the seventeenth and eighteenth flags.
	 */
	public static OCPAction getSample(
			ILog debug,
			boolean BELATED_configureRPATLSAction, 
			boolean BELATED_modifyLDAPAction, 
			boolean BELATED_restartLocalLDAPAction, 
			boolean BELATED_manageCPUsersActionObj, 
			boolean BELATED_addUsersGroupsAction,
			boolean BELATED_manageNS,
			boolean BELATED_manageClusterRoleBinding,
			boolean BELATED_manageConfigMap,
			boolean BELATED_managesSecret,
			boolean BELATED_manageRoutes,
			boolean BELATED_manageDeployments,
			boolean BELATED_managePVC,
			boolean BELATED_manageService,
			boolean BELATED_manageNetworkPoliciesA,
			boolean BELATED_applyYAML,
			boolean BELATED_copyFiles,
			boolean BELATED_manageMailUsersAction,
			boolean BELATED_reloadOCPConfigurationAction,
			boolean BELATED_restartPods,
			boolean BELATED_manageDockerSecrets,
			boolean BELATED_trustCertifcateSecret,
			boolean BELATED_validateLogin) {
		
		//////////////
		// Setting up the base for OCP action
		boolean isEnabled = true;
		// These parent settings are fixed for every call; isEnabled is also reused as the enabled
		// value in every sub-action's CommonData, so changing it here affects the parent and all
		// children at once.
		boolean isSkipSubactionsOnFailure = false;
		String description = "An OCP Action doing something";
		String relativeBasePath = "OpenShift";
		String actionName = "Configure OCP";
		
		////////////////////////////////////////////////////////////////////////////////
		//  OCP 
		////////////////////////////////////////////////////////////////////////////////
		OCPAction ocpAction = null;
		{
			// The parent must exist before any sub-action is built, because each CommonData below
			// receives it as its first argument. Its first constructor argument is null here,
			// whereas the JSON-restoring constructor in main receives the debug log.
			ocpAction = new OCPAction(
					null, 
					isEnabled, 
					isSkipSubactionsOnFailure, 
					description, 
					relativeBasePath,
					actionName);


			// The TLS sub-action carries only two file names. Its CommonData shows the pattern
			// every block repeats: parent, null, isEnabled, false, the literal "id", a display
			// label, two zeros, two nulls and false. Only the label differs between blocks, so all
			// sub-actions share the id string "id".
			if (BELATED_configureRPATLSAction) {
				String certificateFileNameRPAPEM = "cp4a-rpa.pem";
				String customxmlTemplateFileName = "custom_xml.txt";
				
				ApplyRPATLSAction applyRPATLSSubAction = new ApplyRPATLSAction(
						new AbstractActionSubActionBase.CommonData(ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Apply TLS", 
								0, 
								0, 
								null, 
								null, 
								false),
						certificateFileNameRPAPEM,
						customxmlTemplateFileName
						);
				ocpAction.addSubAction(applyRPATLSSubAction);
			}


			if (BELATED_modifyLDAPAction) {
				boolean restartPod = true;
				// Restart polling and command retries are configured separately. At 12 polls and 5
				// seconds the restart wait spans about 60 seconds if a sleep follows each poll; 10
				// retries at 10 seconds give about 100 seconds for command execution.
				Integer maxRestartPodPollRepeat = 12;
				Integer sleepSecondsBetweenRestartPodPolls = 5;
				Integer maxNumRetriesOCPExecution = 10;
		  	    Integer sleepSecondsBetweenRetriesOCPExecution = 10;
				
		  	    Boolean simulateLDAPUptateOnly = false;
		  	    int delayAfterRestart = 0;

		  	    // Both null values are passed unchanged to all three user entries, each of which
		  	    // also receives an explicit password literal.
		  	    Integer generatedUserpwdLength = null;
		  	    Map<String, String> additionalAttributes = null;

		  	  // Modify LDAP
		  	    List<IModifyLocalLDAPEntity> entities = new ArrayList<>();
		  	    
		  	  // Each user gets its own membership list of add-operations on group DNs. The first
		  	  // user joins two groups and the second joins one.
		  	  List<ModifyLocalLDAPEntity.MemberEntry> henryGroupMembership = new ArrayList<>();
		  	  henryGroupMembership.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD,
		  			  "cn=Administrators,dc=example,dc=org"));
		  	  henryGroupMembership.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD,
		  		"cn=GeneralUsers,dc=example,dc=org"));
		  	  
		  	  List<ModifyLocalLDAPEntity.MemberEntry> debbyGroupMembership = new ArrayList<>();
		  	  debbyGroupMembership.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD,
		  			  "cn=PowerUsers,dc=example,dc=org"));
		  			  
		  	  // The third user's membership is null rather than an empty list, so that constructor
		  	  // must accept a null membership.
		  	  List<ModifyLocalLDAPEntity.MemberEntry> patrickGroupMembership = null;
		  			  
		  	  ModifyLocalLDAPEntity henry = new ModifyLocalLDAPEntity(
		  			ACTION_ADD_DELETE_UPDATE_CLONE.ADD,
					"uid=henry,dc=example,dc=org",
					"henry",
					"henry",
					"henry",
					"henry", 
					"henry2022",
					generatedUserpwdLength,
					"/home/henry/",
					"henry@example.org",
					additionalAttributes,
					henryGroupMembership);

		  	  ModifyLocalLDAPEntity debby = new ModifyLocalLDAPEntity(
		  			ACTION_ADD_DELETE_UPDATE_CLONE.ADD,
					"uid=debby,dc=example,dc=org",
					"debby",
					"debby",
					"debby",
					"debby", 
					"debby2022",
					generatedUserpwdLength,
					"/home/debby/",
					"debby@example.org",
					additionalAttributes,
					debbyGroupMembership);

		  	  ModifyLocalLDAPEntity patrick = new ModifyLocalLDAPEntity(
		  			ACTION_ADD_DELETE_UPDATE_CLONE.ADD,
					"uid=patrick,dc=example,dc=org",
					"patrick",
					"patrick",
					"patrick",
					"patrick", 
					"patrick2022",
					generatedUserpwdLength,
					"/home/patrick/",
					"patrick@example.org",
					additionalAttributes,
					patrickGroupMembership);
		  	  
		  	  // Users are appended before the group entry built below, so the list holds the three
		  	  // user entries first and the group last.
		  	  entities.add(henry);
		  	  entities.add(debby);
		  	  entities.add(patrick);
		  	  
		  	  // Group members are taken from getDN of the entries just built rather than retyped,
		  	  // so editing a user's DN above keeps the group membership consistent.
		  	  List<ModifyLocalLDAPEntity.MemberEntry> members = new ArrayList<>();
		  	  members.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD, henry.getDN()));
		  	  members.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD, debby.getDN()));
		  	  members.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD, patrick.getDN()));
		  	  
		  	  // The group entry uses the shorter constructor: operation, DN, group name and the
		  	  // member list only.
		  	  entities.add(new ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE.ADD, "cn=GeneralUsers,dc=example,dc=org", "GeneralUsers", members));

				// Positional arguments mirror the local variables above in the same order;
				// swapping two Integer arguments would still compile, so keep the order aligned
				// with the constructor.
				ModifyLocalLDAPAction modifyStarterLDAP = new ModifyLocalLDAPAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Modify LDAP", 
								0, 
								0, 
								null, 
								null, 
								false), 
						restartPod, 
						maxRestartPodPollRepeat,
						sleepSecondsBetweenRestartPodPolls, 
						maxNumRetriesOCPExecution, 
						sleepSecondsBetweenRetriesOCPExecution, 
						simulateLDAPUptateOnly, 
						delayAfterRestart, 
						"adminPwd", 
						"userPwd", 
						entities
						);
				ocpAction.addSubAction(modifyStarterLDAP);
			}
			
			
			if (BELATED_restartLocalLDAPAction) {
				// With 12 repeats and 10 seconds between them, the restart check spans about 120
				// seconds if each repeat sleeps; the zero delay is passed as a plain int.
				int maxRepeat = 12;
		  	    int sleepSeconds = 10;
		  	    int delaySeconds = 0;
				RestartLocalLDAPAction aSubActionObj = new RestartLocalLDAPAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Restart LDAP", 
								0, 
								0, 
								null, 
								null, 
								false), 
						maxRepeat,
						sleepSeconds, 
						delaySeconds);
				ocpAction.addSubAction(aSubActionObj);
			}
			
			
			// Two entity styles go into one list: an explicit single-user entry with a fixed role
			// list, and a generated-range entry that names a role source instead of roles.
			if (BELATED_manageCPUsersActionObj) {

				Boolean isEntityEnabled = true;
				List<String> roles = new ArrayList<>();
				roles.add("iaf-automation-admin");
				roles.add("iaf-automation-developer");
						
				List<ManageCloudPakUsersEntity> entities = new ArrayList<>();
				// The trailing false turns off role assignment from user groups, so this entry
				// relies only on the two roles listed above.
				ManageCloudPakUsersEntity entity1 = new ManageCloudPakUsersEntity(
						isEntityEnabled,
						"henry",
						ACTION_ADD_DELETE_UPDATE.ADD,
						LDIFEntry.TYPE.USER,
						roles,
						false // assignRolesFromUserGroups
						);
				entities.add(entity1);

				Boolean skipIfFirstUserDoesNotExist = true;
				Boolean roleCopySourceNameIsGroup = true;
				Boolean deriveFromLDAP = false;
				Boolean onboardGroupMembers = true;
				String roleCopySourceName = "GeneralUsers";
				String userBaseName = "usr";
				// Start and target are strings, not numbers. With the %d formatter, 1 and 200
				// format as "1" and "200"; compare %03d further down, which turns 1 into "001".
				String userNumberingFormatter = "%d";
				String userStartNumber = "1";
				String userTargetNumber = "200";
				
				// A null config-map name is passed straight through to the action.
				String configmapName = null;
				
				// This entry receives null for its role list and instead names a group
				// (roleCopySourceNameIsGroup is true) as the source to copy roles from. It still
				// passes false for role assignment from user groups.
				ManageCloudPakUsersEntity entity2 = new ManageCloudPakUsersEntity(
						isEntityEnabled,
						skipIfFirstUserDoesNotExist,
						roleCopySourceNameIsGroup,
						roleCopySourceName,
						deriveFromLDAP,
						onboardGroupMembers,
						userBaseName,
						userNumberingFormatter,
						userStartNumber,
						userTargetNumber,
						ACTION_ADD_DELETE_UPDATE.ADD,
						LDIFEntry.TYPE.USER,
						null, // role
						false //assignRolesFromUserGroups
						);
				entities.add(entity2);
				
				
				ManageCloudPakUsersAction manageCPUsersObj = new ManageCloudPakUsersAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Manage CP Users", 
								0, 
								0, 
								null, 
								null, 
								false),
						entities,
						configmapName
						);
				ocpAction.addSubAction(manageCPUsersObj);
			}
			
			
			if (BELATED_addUsersGroupsAction) {
				boolean enabled = true;
				String dn = "uid=henry,dc=example,dc=org";
				String uid = "henry";
				String cn = "henry";
				String sn = "henry";
				String displayName = "Henry";
				String userpwd = "pwd";
				Integer generatedUserpwdLength = null;
				String homeDirectory = "/home/henry/";
				String mail = "henry@example.org";
				Map<String, String> additionalAttributes = null;
				String replacementText = "USER";
				String userBaseName = "usr";
				// %03d pads to three digits, so start "1" formats as "001" and target "30" as
				// "030".
				String userNumberingFormatter = "%03d";
				String userStartNumber = "1";
				String userTargetNumber = "30";

				List<ModifyLocalLDAPEntity.MemberEntry> members = new ArrayList<>();
				members.add(new ModifyLocalLDAPEntity.MemberEntry(
						ACTION_ADD_DELETE_UPDATE.ADD, 
						"cn=GeneralUsers,dc=example,dc=org"));
				// Arrays.asList returns a fixed-size list, so anything that later calls add or
				// remove on these roles would throw UnsupportedOperationException.
				List<String> roles = Arrays.asList("iaf-automation-admin", "iaf-automation-developer");
				
				
				// Eighteen positional arguments, mostly Strings; several neighbouring ones share a
				// type, so a misordering compiles silently.
				AddUsersGroupsEntity addUser = new AddUsersGroupsEntity(	 
						enabled, 
						dn, 
						uid, 
						cn, 
						sn,
						displayName, 
						userpwd, 
						generatedUserpwdLength,
						homeDirectory, 
						mail, 
						additionalAttributes, 
						members, 
						replacementText,
						userBaseName,
						userNumberingFormatter, 
						userStartNumber, 
						userTargetNumber,
						roles);
				
				// The restart poll count here is 10, unlike 12 in the modify-LDAP block; at 5
				// seconds per poll that spans about 50 seconds.
				String configFile = "usersGroups.json";
				boolean restartPod = true;
				Integer maxRestartPodPollRepeat = 10;
				Integer sleepSecondsBetweenRestartPodPolls = 5;
				Integer maxNumRetriesOCPExecution = 10;
				Integer sleepSecondsBetweenRetriesOCPExecution = 10;
				Boolean simulateLDAPUptateOnly = false;
				int delayAfterRestart = 0;
				// Both passwords are null here, whereas the modify-LDAP block passes literal
				// strings for the same two positions.
				String adminPwd = null;
				String allusersPwd = null ;
			
				List<AddUsersGroupsEntity> entities = new ArrayList<AddUsersGroupsEntity>();
				entities.add(addUser);
				
				// The cloud-pak user entities and the generation definitions are passed as empty
				// lists rather than null.
				List<ManageCloudPakUsersEntity> manageCPUsersEntities= new ArrayList<ManageCloudPakUsersEntity>();
				List<AddUsersGroupsEntity.UserGenerationDefinition> userGenerationDefinitions = new ArrayList<AddUsersGroupsEntity.UserGenerationDefinition>();

				AddUsersGroupsToEnvAction addUsersGroupsAction = new AddUsersGroupsToEnvAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Add Users", 
								0, 
								0, 
								null, 
								null, 
								false), 
						configFile,
						restartPod, 
						maxRestartPodPollRepeat, 
						sleepSecondsBetweenRestartPodPolls, 
						maxNumRetriesOCPExecution,
						sleepSecondsBetweenRetriesOCPExecution, 
						simulateLDAPUptateOnly, 
						delayAfterRestart, 
						adminPwd, 
						allusersPwd, 
						entities,
						manageCPUsersEntities,
						userGenerationDefinitions
						);
				ocpAction.addSubAction(addUsersGroupsAction);
			}
			
			
			// Namespace literals differ between blocks: "sample-ns" here and in the
			// cluster-role-binding, route and deployment blocks, "sampleNS" in the config map,
			// secret, PVC, service, network-policy, YAML and pod-restart blocks. Each block must
			// be edited separately to retarget.
			if (BELATED_manageNS) {
				ManageNamespaceAction manageNS = new ManageNamespaceAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Manage Namespace", 
								0, 
								0, 
								null, 
								null, 
								false), 
						ACTION_ADD_DELETE.ADD, 
						"sample-ns");
				ocpAction.addSubAction(manageNS);
				}
			
			
			// The namespace goes to the action, while each entity carries only an operation and a
			// name.
			if (BELATED_manageClusterRoleBinding) {
				List<ManageClusterRoleBindingAction.ClusterRoleBindingEntity> entities = new ArrayList<>();
				ManageClusterRoleBindingAction.ClusterRoleBindingEntity entity = new ManageClusterRoleBindingAction.ClusterRoleBindingEntity(
						ACTION_ADD_DELETE.ADD, 
						"sampleRoleBinding");
				entities.add(entity);
				ManageClusterRoleBindingAction clusterRoleBinding = new ManageClusterRoleBindingAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false,
								"id", 
								"Manage ClusterRoleBinding", 
								0, 
								0, 
								null, 
								null, 
								false
								), 
						"sample-ns", 
						entities);
				ocpAction.addSubAction(clusterRoleBinding);
				}
			
			
			// This block and the secret, route, deployment, PVC, service and network-policy blocks
			// use DELETE; the namespace, cluster-role-binding, Docker-secret and trust-certificate
			// blocks use ADD.
			if (BELATED_manageConfigMap) {
				List<ManageConfigMapsAction.ConfigMapEntity> entities = new ArrayList<>();
				ManageConfigMapsAction.ConfigMapEntity entity = new ManageConfigMapsAction.ConfigMapEntity(
						ACTION_ADD_DELETE.DELETE, 
						"sample-configMap");
				entities.add(entity);
				ManageConfigMapsAction manageConfigMap = new ManageConfigMapsAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false,
								"id", 
								"Manage ConfigMaps", 
								0, 
								0, 
								null, 
								null, 
								false
								), 
						"sampleNS", 
						entities);
				ocpAction.addSubAction(manageConfigMap);
			}
			
			
			if (BELATED_managesSecret) {
					List<ManageSecretsAction.SecretEntity> entities = new ArrayList<>();
					ManageSecretsAction.SecretEntity entity = new ManageSecretsAction.SecretEntity(
							ACTION_ADD_DELETE.DELETE, 
							"sample-secret");
					entities.add(entity);
					ManageSecretsAction managesSecret = new ManageSecretsAction(
							new AbstractActionSubActionBase.CommonData(
									ocpAction, 
									null, 
									isEnabled, 
									false,
									"id", 
									"Manage Secrets", 
									0, 
									0, 
									null, 
									null, 
									false
									), 
							"sampleNS", 
							entities);
					ocpAction.addSubAction(managesSecret);
				}
			
			
			if (BELATED_manageRoutes) {
				List<ManageRoutesAction.RouteEntity> entities =
					new ArrayList<>();
				ManageRoutesAction.RouteEntity entity = new ManageRoutesAction.RouteEntity(
						ACTION_ADD_DELETE.DELETE, 
						"sampleRoute");
				entities.add(entity);
				ManageRoutesAction manageRoutesAction = new ManageRoutesAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false,
								"id", 
								"Manage Routes", 
								0, 
								0, 
								null, 
								null, 
								false
								), 
						"sample-ns", 
						entities);
				ocpAction.addSubAction(manageRoutesAction);
			}
			
			
			if (BELATED_manageDeployments) {
				// These are Integer objects, unlike the int counters in the LDAP restart block; 12
				// repeats at 10 seconds span about 120 seconds if each repeat sleeps.
				Integer maxRepeat = 12;
				Integer sleepSeconds = 10; 
				
				List<ManageDeploymentsAction.DeploymentEntity> entities = new ArrayList<>();
				// The third entity argument is null; only the operation and the deployment name
				// are set.
				ManageDeploymentsAction.DeploymentEntity entity = new ManageDeploymentsAction.DeploymentEntity(
						ACTION_ADD_DELETE.DELETE, 
						"sampleDeployment", 
						null);
				entities.add(entity);
				ManageDeploymentsAction deployments = new ManageDeploymentsAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false,
								"id", 
								"Manage Deployments", 
								0, 
								0, 
								null, 
								null, 
								false
								), 
						"sample-ns", 
						maxRepeat,
						sleepSeconds, 
						entities);
				ocpAction.addSubAction(deployments);
			}
			
			
			if (BELATED_managePVC) {
				List<ManagePVCsAction.PVCEntity> entities = new ArrayList<>();
				ManagePVCsAction.PVCEntity entity = new ManagePVCsAction.PVCEntity(
						ACTION_ADD_DELETE.DELETE, 
						"sample-pvc");
				entities.add(entity);
				ManagePVCsAction managePVC = new ManagePVCsAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false,
								"id", 
								"Manage PVCs", 
								0, 
								0, 
								null, 
								null, 
								false
								), 
						"sampleNS", 
						entities);
				ocpAction.addSubAction(managePVC);
				}
			
			
			if (BELATED_manageService) {
				List<ManageServicesAction.ServiceEntity> entities = new ArrayList<>();
				ManageServicesAction.ServiceEntity entity = new ManageServicesAction.ServiceEntity(
						ACTION_ADD_DELETE.DELETE, 
						"sample-service");
				entities.add(entity);
				ManageServicesAction manageService = new ManageServicesAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false,
								"id", 
								"Manage services", 
								0, 
								0, 
								null, 
								null, 
								false
								), 
						"sampleNS", 
						entities);
				ocpAction.addSubAction(manageService);
				}
			
			
			if (BELATED_manageNetworkPoliciesA) {
				List<ManageNetworkPoliciesAction.NetworkPolicyEntity> entities = new ArrayList<>();
				// Besides the operation and the name, this entity takes a YAML file name and a
				// boolean set to true.
				ManageNetworkPoliciesAction.NetworkPolicyEntity entity = new ManageNetworkPoliciesAction.NetworkPolicyEntity(
						ACTION_ADD_DELETE.DELETE, 
						"sample-policy",
						"networkPolicy.yaml",
						true
						);
				entities.add(entity);
				ManageNetworkPoliciesAction manageNetworkPoliciesA = new ManageNetworkPoliciesAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false,
								"id", 
								"Manage NetworkPolicies", 
								0, 
								0, 
								null, 
								null, 
								false
								), 
						"sampleNS", 
						entities);
				ocpAction.addSubAction(manageNetworkPoliciesA);
			}
			
			
			if (BELATED_manageMailUsersAction) {
				// The user list stays null; the action instead receives two external LDIF names
				// plus a user base, a DC suffix and a formatter. The DC suffix here is
				// example.com, while the LDAP sample entries use example.org.
				String configMapName = null;
				String yamlFile = "mailserver.yaml";
				boolean synchronizeWithLDIF = true;
				boolean removeAllOtherUsers = true;
				String externalLDIF1 = "externalLDIF1";
				String externalLDIF2 = "externalLDIF2";
				String userBase = "cn=usr";
				String userDC = ",dc=example,dc=com";
				String userNumberingFormatter = "%03d";
				
				List<ManageMailUsersAction.User> users = null;
								
				// Restart polling spans about 100 seconds at 10 polls of 10 seconds.
				Integer maxRestartPodPollRepeat = 10;
				Integer sleepSecondsBetweenRestartPolls = 10;
				
				ManageMailUsersAction manageMailUsersAction = new ManageMailUsersAction(
						new AbstractActionSubActionBase.CommonData(
								 ocpAction, 
								 null, 
								 isEnabled, 
								false, 
								"id", 
								"Patch Mail Users", 
								0, 
								0, 
								null, 
								null, 
								false),
						configMapName,
						yamlFile,
						synchronizeWithLDIF,
						externalLDIF1,
						externalLDIF2,
						userBase,
						userDC,
						userNumberingFormatter,
						removeAllOtherUsers,
						users,
						maxRestartPodPollRepeat,
						sleepSecondsBetweenRestartPolls
						);
				ocpAction.addSubAction(manageMailUsersAction);
			}
			
			
			// This sub-action takes nothing but its CommonData.
			if (BELATED_reloadOCPConfigurationAction) {
				ReloadOCPConfigurationAction reloadOCPConfigurationAction = new ReloadOCPConfigurationAction(
						new AbstractActionSubActionBase.CommonData(
								 ocpAction, 
								 null, 
								 isEnabled, 
								false, 
								"id", 
								"Reload OCP COnfiguration", 
								0, 
								0, 
								null, 
								null, 
								false)
						);
				ocpAction.addSubAction(reloadOCPConfigurationAction);
			}
			
			
			if (BELATED_applyYAML) {
				// Storage-class name, fallback pattern and pull-secret name are null while the
				// default-storage-class flag is true; these four go to the action, not to the
				// entity.
				String namespace = "sampleNS";
				String fileName = "sample.yaml";
				String storageClassName = null;
				String fallbackStorageClassNamePattern = null;
				Boolean useDefaultStorageClass = true;
				String imagePullSecretName = null;
				
				// Three poll/sleep pairs cover pod deletion, creation and running; each is 10
				// polls at 30 seconds, so up to about 300 seconds per phase if every poll sleeps.
				Integer maxNumPoll4PodDeletion = 10;
				Integer sleepInSecBetween4PodDeletion = 30;
				Integer maxNumPoll4PodCreation = 10;
				Integer sleepInSecBetween4PodCreation = 30;
				Integer maxNumPoll4PodRunning = 10;
				Integer sleepInSecBetween4PodRunning = 30;

				// Of the fourteen entity arguments, only the second, the file name, is non-null.
				ApplyYAMLAction.YAMLEntity entity = new ApplyYAMLAction.YAMLEntity(
						null, 
						fileName,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null);
				// A single-entry list; further YAML files would be added as further entities here.
				List<ApplyYAMLAction.YAMLEntity> entities = new ArrayList<>();
				entities.add(entity);
				
				// The two bare nulls sit between the pull-secret name and the deletion poll count,
				// and the entity list comes last.
				ApplyYAMLAction applyYAMLAction = new ApplyYAMLAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Apply YAML", 
								0, 
								0, 
								null, 
								null, 
								false), 
						namespace, 
						storageClassName,
						fallbackStorageClassNamePattern,
						useDefaultStorageClass,
						imagePullSecretName,
						null,
						null,
						maxNumPoll4PodDeletion,
						sleepInSecBetween4PodDeletion, 
						maxNumPoll4PodCreation,
						sleepInSecBetween4PodCreation,
						maxNumPoll4PodRunning,
						sleepInSecBetween4PodRunning,
						entities);
				ocpAction.addSubAction(applyYAMLAction);
			}
			
			
			// Pods are selected by the label name and value pair. The poll budget is 10 at 30
			// seconds, about 300 seconds.
			if (BELATED_restartPods) {
				String namespace = "sampleNS";
				String labelName = "app";
				String labelValue = "icp4adeploy-cpe-deploy";
				Integer maxRepeat = 10;
		  	    Integer sleepSeconds = 30;
		  	    // This delay is a null Integer, whereas the LDAP blocks pass an int zero for their
		  	    // delay.
		  	    Integer delayAfterRestart = null;
		  	    
		  	    RestartPodsAction restartPodsAction = new RestartPodsAction(
						new AbstractActionSubActionBase.CommonData(
								 ocpAction, 
								 null, 
								 isEnabled, 
								false, 
								"id", 
								"Restart pods", 
								0, 
								0, 
								null, 
								null, 
								false),
		  	    		namespace, 
		  	    		labelName, 
		  	    		labelValue, 
		  	    		maxRepeat,
		  	    		sleepSeconds, 
		  	    		delayAfterRestart);
		  	    ocpAction.addSubAction(restartPodsAction);
			}
			
			if (BELATED_copyFiles) {
				String podLabelName = "service";
				String podLabelSelector = "roundcubemail";
				String containerName = "roundcubemail";
				String remotePath = "/var/www/html/config";
				String localPath = "";
				boolean overExistingFile = true;
				String remoteFileName1 = "config.inc.php";
				String localFileName1 = "config.inc.php_orig";
				
				boolean restartPods1 = true;
				boolean copyBackWithOriginalName = true;
				
				// The edit's output name is derived by appending a suffix: "config.inc.php" +
				// "_mod" gives "config.inc.php_mod". Copy-back with the original name is set to
				// true.
				CopyFilesAction.TxtFileEditEntity edit = new CopyFilesAction.TxtFileEditEntity(
							ACTION_EDITTXTFILE.ADDLINEAFTERLASTEMPTYLINECHECKEXISTS, 
							"    include(__DIR__ . '/config.cert.inc.php');", 
							remoteFileName1 + "_mod",
							copyBackWithOriginalName
						);
				
				// The first entity copies from the container, saves under a different local name
				// ("config.inc.php_orig"), sets its restart flag to true and carries the text edit
				// as its last argument.
				CopyFilesAction.CopyEntity entity1 = new CopyFilesAction.CopyEntity(
						ACTION_COPYTO_COPYFROM.FROMCONTAINER,
						podLabelName,
						podLabelSelector,
						containerName,
						remotePath,
						localPath,
						remoteFileName1,
						localFileName1,
						overExistingFile,
						restartPods1,
						null,
						null,
						edit
						);

				// The second entity copies to the container with a null remote file name and only
				// a local name. Its restart flag is false and its edit argument is null.
				String remoteFileName2 = null;
				String localFileName2 = "mailserver-tls-secret.yaml";
				boolean restartPods2 = false;
				
				CopyFilesAction.CopyEntity entity2 = new CopyFilesAction.CopyEntity(
						ACTION_COPYTO_COPYFROM.TOCONTAINER,
						podLabelName,
						podLabelSelector,
						containerName,
						remotePath,
						localPath,
						remoteFileName2,
						localFileName2,
						overExistingFile,
						restartPods2,
						null,
						null,
						null
						);
				
				// The list order follows the entity order: the copy-from-container entry first,
				// the copy-to-container entry second.
				List<CopyFilesAction.CopyEntity> entities = new ArrayList<CopyFilesAction.CopyEntity>();
				entities.add(entity1);
				entities.add(entity2);
				
				String namespace = "";
				// Two retries at 5 seconds and ten completion polls at 10 seconds are passed to
				// the action, not to the entities.
				Integer maxNumRetries = 2;
				Integer sleepInSecBetweenRetries = 5;
				Integer maxNumPollsForCompletion = 10;
				Integer sleepInSecBetweenPools = 10;
				
				CopyFilesAction copyFilesAction = new CopyFilesAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Copy Files", 
								0, 
								0, 
								null, 
								null, 
								false), 
						namespace,
						maxNumRetries,
				    	sleepInSecBetweenRetries,
				    	maxNumPollsForCompletion,
				    	sleepInSecBetweenPools,
				    	entities
				    	);
				ocpAction.addSubAction(copyFilesAction);
			}
			
			
			if (BELATED_manageDockerSecrets) {
				String namespace = "mail";
				String secretName = "secret";
				String dockerServer = "server";
				String dockerUserName = "user";
				String dockerToken = "token";

				// Entity arguments are positional: operation, secret name, server, user name,
				// token. The namespace goes to the action instead.
				ManageDockerPullSecretsAction.SecretEntity entity = new ManageDockerPullSecretsAction.SecretEntity(
						ACTION_ADD_DELETE.ADD, 
						secretName,
						dockerServer,
						dockerUserName,
						dockerToken
						);
				List<ManageDockerPullSecretsAction.SecretEntity> entities = new ArrayList<ManageDockerPullSecretsAction.SecretEntity>();
				entities.add(entity);
				
				ManageDockerPullSecretsAction manageDockerSecret = new ManageDockerPullSecretsAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Manage Docker Pull Secrets", 
								0, 
								0, 
								null, 
								null, 
								false), 
						namespace,
						entities);
				ocpAction.addSubAction(manageDockerSecret);		
			}
			
			// Unlike the other manage blocks, this action receives no namespace argument, only its
			// CommonData and the entity list.
			if (BELATED_trustCertifcateSecret) {
				String secretName = "secret";

				ManageTrustCertificatesAction.TrustCertificateEntity entity = new ManageTrustCertificatesAction.TrustCertificateEntity(
						ACTION_ADD_DELETE.ADD, 
						secretName
						);
				List<ManageTrustCertificatesAction.TrustCertificateEntity> entities = new ArrayList<ManageTrustCertificatesAction.TrustCertificateEntity>();
				entities.add(entity);
				
				ManageTrustCertificatesAction trustCertifcateSecret = new ManageTrustCertificatesAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Manage Trust Certificates", 
								0, 
								0, 
								null, 
								null, 
								false), 
						entities);
				ocpAction.addSubAction(trustCertifcateSecret);		
			}
			
			if (BELATED_validateLogin) {
				// The random-user count is passed as the String "5", not as a number.
				String numRandomUsers = "5";
				String externalLDIF1 = "externalLDIF1";
				String externalLDIF2 = "externalLDIF2";
				String userBase = "cn=usr";
				String userDC = ",dc=example,dc=com";
				String userNumberingFormatter = "%03d";
				
				// The user list stays null, so only the LDIF names, user base, DC suffix and
				// formatter describe the users.
				List<ValidateCP4BAMailUserLoginAction.User> users = null;
				
				ValidateCP4BAMailUserLoginAction validateLoginAction = new ValidateCP4BAMailUserLoginAction(
						new AbstractActionSubActionBase.CommonData(
								ocpAction, 
								null, 
								isEnabled, 
								false, 
								"id", 
								"Validate user logins", 
								0, 
								0, 
								null, 
								null, 
								false), 
						numRandomUsers,
						externalLDIF1,
				    	externalLDIF2,
				    	userBase,
				    	userDC,
				    	userNumberingFormatter,
				    	users
				    	);
				ocpAction.addSubAction(validateLoginAction);		
			}
			
			
		}
		
		// Never null: the parent is assigned unconditionally before any flag is tested.
		return ocpAction;
	}
	

	/**
	 * Builds a one-child sample, prints its JSON, rebuilds an action from that JSON and prints the
	 * rebuilt object, so the two printouts can be compared by eye.
	 */
	public static void main(String[] args) {
		
		GEO geo = GEO.parse("EMEA");
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		// The config and the stats object are used only by the JSON-restoring constructor below,
		// not by getSample.
		ILocalConfig localConfig = new DeploymentAutomationParamReader(CP4BAVERSION.CP4BA21_0_3, geo, "", "", "", null, false, false, null);
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
		
		// Only the last flag is true, so the returned parent holds exactly one child, the
		// login-validation sub-action.
		OCPAction ocpAction = getSample(
				debug,
				false, // BELATED_configureRPATLSAction, 
				false, // BELATED_modifyLDAPAction, 
				false, // BELATED_restartLocalLDAPAction, 
				false, // BELATED_manageCPUsersActionObj,
				false, // BELATED_addUsersGroupsAction,
				false, // BELATED_manageNS,
				false, // BELATED_manageClusterRoleBinding, 
				false, // BELATED_manageConfigMap,
				false, // BELATED_managesSecret,
				false, // BELATED_manageRoutes,
				false, // BELATED_manageDeployments, 
				false, // BELATED_managePVC,
				false, // BELATED_manageService,
				false, // BELATED_manageNetworkPoliciesA,
				false, // BELATED_applyYAML,
				false, // BELATED_copyFiles,
				false, // BELATED_manageMailUsersAction,
				false, // BELATED_reloadOCPConfigurationAction,
				false, // BELATED_restartPods,
				false, // BELATED_manageDockerSecrets,
				false, // BELATED_trustCertifcateSecret,
				true // BELATED_validateLogin
				);
		
		// org.json's toString(1) indents each nesting level by one space, which keeps the nested
		// sub-action output readable.
		JSONObject jsonObj = ocpAction.toJSONObject();
		SysOut.println(jsonObj.toString(1));
		
		// The restore uses a different constructor from getSample's: debug log, a zero, null, the
		// local config, the stats object and the JSON just produced.
		OCPAction restoredocpAction = new OCPAction(debug, 0, null, localConfig, stats, jsonObj);
		
		SysOut.println(restoredocpAction);

	}

}
