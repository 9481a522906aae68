/*
 * Builds an OCPAction filled with sample sub-actions, and in main round-trips one such sample
 * through JSON. getSample creates the parent OCPAction first. Then, for each true flag, it builds
 * one sub-action from fixed demo values and appends it with addSubAction. Each sub-action's
 * CommonData takes that same parent as its first argument, so the parent must exist before any
 * child. main enables a single flag, serializes the result with toJSONObject and prints it, then
 * rebuilds a second OCPAction from that JSON with a logger, a local config and a validation-stats
 * object, and prints that as well.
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
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManagePVCsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageRoutesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageSecretsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ManageServicesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ModifyLocalLDAPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.ReloadOCPConfigurationAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.RestartLocalLDAPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.RestartPodsAction;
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
 * Has only static members and keeps no instance state, so each getSample call builds a new object
 * tree.
 */
public class OCPActionSampleData {

	/**
	 * Each flag controls one block below; the blocks do not depend on each other and any mix of
	 * flags may be set. Sub-actions are appended in the order of the if blocks, not the parameter
	 * order: patchMailServerYAML and reloadOCPConfiguration are added before applyYAML,
	 * restartPods and copyFiles. With every flag false, the returned OCPAction has no sub-actions.
	 * The nineteen flags are positional booleans, so shifting one argument enables a different
	 * block and the compiler cannot catch it.
	 */
	public static OCPAction getSample(
			boolean configureRPATLS,
			boolean modifyLDAP,
			
			boolean restartLocalLDAP,
			boolean manageCPUsers,
			boolean addUserToCP,
			boolean manageNamespace,
			boolean manageClusterRoleBindings,
			
			boolean manageConfigMaps,
			boolean manageSecrets,
			boolean manageRoutes,
			boolean manageDeployments,
			
			boolean managePVCs,
			boolean manageServices,
			boolean applyYAML,
			boolean copyFiles,
			boolean patchMailServerYAML,
			boolean reloadOCPConfiguration,
			boolean restartPods,
			boolean manageDockerPullSecrets
			
			) {
		// isEnabled goes to the parent and to every sub-action's CommonData;
		// isSkipSubactionsOnFailure goes only to the OCPAction constructor.
		final boolean isEnabled=true;
		final boolean isSkipSubactionsOnFailure=false;
		final String description="An OCP Action doing something";
		final String relativeBasePath="OpenShift";
		
		// Created before any block because each CommonData below takes it as its first argument;
		// null is passed as the first constructor argument here, followed by the constants above
		// and a title string.
		OCPAction ocpAction = new OCPAction(null, isEnabled, isSkipSubactionsOnFailure, description, relativeBasePath, "Configure OCP");
		
		// Declared without a value; each block that reads id assigns it first, as Java's
		// definite-assignment rule requires. The other blocks pass the literal "id" directly, so
		// every sub-action gets the same id value.
		String id;
		if (configureRPATLS) {
			id = "id";
			// The sub-action takes only its CommonData and the two file names given here.
			ApplyRPATLSAction applyRPATLSSubAction = new ApplyRPATLSAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, id, "Apply TLS", 0, 0, null, null, false), "cp4a-rpa.pem", "custom_xml.txt");
			ocpAction.addSubAction(applyRPATLSSubAction );
		}
	
		if (modifyLDAP) {
			final boolean restartPod = true;
			// If each attempt is followed by its sleep, 12 pod polls 5 seconds apart come to 60
			// seconds of polling, and 10 execution retries 10 seconds apart come to 100 seconds.
			final Integer maxRestartPodPollRepeat=12;
			final Integer sleepSecondsBetweenRestartPodPolls= 5;
			final Integer maxNumRetriesOCPExecution=10;
			final Integer sleepSecondsBetweenRetriesOCPExecution=10;
			final Boolean simulateLDAPUptateOnly=false;
			final int delayAfterRestart = 0;
			// One null attribute map is shared by all three user entities built below.
			final Map<String, String> additionalAttributes = null;
			
			final List<IModifyLocalLDAPEntity> entities = new ArrayList<IModifyLocalLDAPEntity>();
			
			// Membership list for each user: the first user joins two groups and the second joins
			// one; the third is given null rather than an empty list.
			final List<ModifyLocalLDAPEntity.MemberEntry> henryGroupMembership = new ArrayList<ModifyLocalLDAPEntity.MemberEntry>();
			henryGroupMembership.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD,  "cn=Administrators,dc=example,dc=org"));
			henryGroupMembership.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD,  "cn=GeneralUsers,dc=example,dc=org"));
			
			final List<ModifyLocalLDAPEntity.MemberEntry> debbyGroupMembership = new ArrayList<ModifyLocalLDAPEntity.MemberEntry>();
			debbyGroupMembership.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD,  "cn=PowerUsers,dc=example,dc=org"));
			
			final List<ModifyLocalLDAPEntity.MemberEntry> patrickGroupMembership = null;
			
			// Each user entity gets the ADD action, its DN, the same short name repeated in the
			// next four arguments, a password string, a home directory, a mail address, the shared
			// attribute map and its membership list.
			ModifyLocalLDAPEntity henry = new ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE.ADD,"uid=henry,dc=example,dc=org", "henry", "henry", "henry", "henry", "henry2022", "/home/henry/", "henry@example.org", additionalAttributes, henryGroupMembership);
			ModifyLocalLDAPEntity debby = new ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE.ADD,"uid=debby,dc=example,dc=org", "debby", "debby", "debby", "debby", "debby2022", "/home/debby/", "debby@example.org", additionalAttributes, debbyGroupMembership);
			ModifyLocalLDAPEntity patrick = new ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE.ADD,"uid=patrick,dc=example,dc=org", "patrick", "patrick", "patrick", "patrick", "patrick2022", "/home/patrick/", "patrick@example.org", additionalAttributes, patrickGroupMembership);
			// The users go into entities before the group entity, so they come ahead of it in the
			// list.
			entities.add(henry);
			entities.add(debby);
			entities.add(patrick);
			
			
			// The group's member list is derived from the user entities through getDN(), so those
			// entities must be constructed before this point.
			final List<ModifyLocalLDAPEntity.MemberEntry> members = new ArrayList<ModifyLocalLDAPEntity.MemberEntry>();
			members.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD, henry.getDN()));
			members.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD, debby.getDN()));
			members.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD, patrick.getDN()));
			
			
			// The group uses a shorter constructor that takes only the action, DN, name and
			// members. The first two users also name this same group DN in their own MemberEntry
			// lists.
			entities.add(new ModifyLocalLDAPEntity(ACTION_ADD_DELETE_UPDATE_CLONE.ADD, "cn=GeneralUsers,dc=example,dc=org","GeneralUsers", members));
			
			id="id";
			// Passes the settings above in order, then two literal password strings, then the
			// combined list of users and the group.
			ModifyLocalLDAPAction modifyStarterLDAP = new ModifyLocalLDAPAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, id, "Modify LDAP", 0, 0, null, null, false), restartPod, maxRestartPodPollRepeat, sleepSecondsBetweenRestartPodPolls, maxNumRetriesOCPExecution, sleepSecondsBetweenRetriesOCPExecution, simulateLDAPUptateOnly, delayAfterRestart, "adminPwd", "userPwd", entities);
			ocpAction.addSubAction(modifyStarterLDAP);
		}
		
		
		
		if (restartLocalLDAP) {
			// 12 repeats 10 seconds apart come to 120 seconds; delaySeconds of 0 is the last
			// argument.
			final int maxRepeat = 12;
			final int sleepSeconds = 10;
			final int delaySeconds = 0;
			
		    id="id";
			final RestartLocalLDAPAction restartLocalLDAPAction = new RestartLocalLDAPAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, id, "Restart LDAP", 0, 0, null, null, false), maxRepeat, sleepSeconds, delaySeconds);
			
			ocpAction.addSubAction(restartLocalLDAPAction);
		}
		
		
		if (manageCPUsers) {


			// Role names given to the single named user in entity1.
			List<String> roles = new ArrayList<String>(); 
			roles.add("iaf-automation-admin");
			roles.add("iaf-automation-developer");
			
			List<ManageCloudPakUsersEntity> entities = new ArrayList<ManageCloudPakUsersEntity>();
			
			// entity1 targets one name with an explicit role list; the final false is passed
			// through unchanged.
			ManageCloudPakUsersEntity entity1 = new ManageCloudPakUsersEntity("henry", ACTION_ADD_DELETE_UPDATE.ADD, LDIFEntry.TYPE.USER, roles, false);
			entities.add(entity1);
			
			
			// entity2 uses the bulk constructor: its role argument is null, and it instead names a
			// copy source, which is a group here because roleCopySourceNameIsGroup is true, plus a
			// numbered range. With the %d formatter, String.format turns the start 1 and target
			// 200 into 1 and 200 with no padding.
			Boolean skipIfFirstUserDoesNotExist = true;
			Boolean roleCopySourceNameIsGroup=true;
			Boolean deriveFromLDAP=false;
			String roleCopySourceName="GeneralUsers";
			String userBaseName="usr";
			String userNumberingFormatter="%d";
			Integer userStartNumber=1;
			Integer userTargetNumber=200;
			String configmapName = null;
			
			ManageCloudPakUsersEntity entity2 = new ManageCloudPakUsersEntity(skipIfFirstUserDoesNotExist, roleCopySourceNameIsGroup, roleCopySourceName, deriveFromLDAP, userBaseName, userNumberingFormatter, userStartNumber, userTargetNumber, ACTION_ADD_DELETE_UPDATE.ADD, LDIFEntry.TYPE.USER, null, false);
			entities.add(entity2);
			
			
			id="id";
			// The sub-action receives both entities in list order and the null configmapName.
			ManageCloudPakUsersAction manageCPUsersObj = new ManageCloudPakUsersAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, id, "Manage CP Users", 0, 0, null, null, false),  entities, configmapName);
			ocpAction.addSubAction(manageCPUsersObj);
			
		}

		if(addUserToCP) {

				// Builds one AddUsersGroupsEntity with directory fields, one group membership and
				// two role names, for use with the config file name given below.
				boolean enabled = true;
	            String dn = "uid=henry,dc=example,dc=org";
	            String uid = "henry";
	            String cn = "henry";
	            String sn = "henry";
	            String displayName = "Henry";
	            String userpwd = "pwd";
	            String homeDirectory = "/home/henry/";
	            String mail = "henry@example.org";
	            Map<String, String> additionalAttributes = null;
	            List<ModifyLocalLDAPEntity.MemberEntry> members = new ArrayList<ModifyLocalLDAPEntity.MemberEntry>();
	            members.add(new ModifyLocalLDAPEntity.MemberEntry(ACTION_ADD_DELETE_UPDATE.ADD, "cn=GeneralUsers,dc=example,dc=org"));
	            // Arrays.asList returns a fixed-size list backed by the array, unlike the
	            // ArrayList used for roles in the manageCPUsers block; calling add on it throws
	            // UnsupportedOperationException.
	            List<String> roles = Arrays.asList("iaf-automation-admin","iaf-automation-developer");
	            
	            AddUsersGroupsEntity addUser = new AddUsersGroupsEntity(enabled, dn, uid, cn, sn, displayName, userpwd, homeDirectory, mail, additionalAttributes, members, roles);

	            String configFile="usersGroups.json";
	            boolean restartPod = true;
	            // The same restart and retry settings as the modifyLDAP block, except 10 pod polls
	            // instead of 12: 10 × 5 = 50 seconds of polling.
	            Integer maxRestartPodPollRepeat=10;
	            Integer sleepSecondsBetweenRestartPodPolls=5;  
	            Integer maxNumRetriesOCPExecution=10;
	            Integer sleepSecondsBetweenRetriesOCPExecution=10;
	            Boolean simulateLDAPUptateOnly = false;
	            int delayAfterRestart = 0;
	            // Both passwords stay null here, whereas the modifyLDAP block passes literal
	            // strings.
	            String adminPwd=null;
	            String allusersPwd=null;

	            List<AddUsersGroupsEntity> entities = new ArrayList<AddUsersGroupsEntity>();
	            entities.add(addUser);
	            // An empty ManageCloudPakUsersEntity list is passed rather than null, so this
	            // sample has no entries of that kind.
	            List<ManageCloudPakUsersEntity> manageCPUsersEntities = new ArrayList<ManageCloudPakUsersEntity>();
	            
	            AddUsersGroupsToEnvAction addUsersGroupsAction = new AddUsersGroupsToEnvAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Add Users", 0, 0, null, null, false),configFile,restartPod,maxRestartPodPollRepeat,sleepSecondsBetweenRestartPodPolls,maxNumRetriesOCPExecution, sleepSecondsBetweenRetriesOCPExecution, simulateLDAPUptateOnly,delayAfterRestart,adminPwd,allusersPwd ,entities, manageCPUsersEntities);
	            
	            ocpAction.addSubAction(addUsersGroupsAction);
		}
		
		if (manageNamespace) {
			id="id";
			// Adds a namespace named sample-ns using ACTION_ADD_DELETE.ADD.
			ManageNamespaceAction manageNS= new ManageNamespaceAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, id, "Manage Namespace", 0, 0, null, null, false), ACTION_ADD_DELETE.ADD, "sample-ns");
			ocpAction.addSubAction(manageNS);
		}
		
		if (manageClusterRoleBindings) {
			// The manage blocks from here on share one shape: a list holding one entity made of an
			// ACTION_ADD_DELETE value and a resource name, passed to the sub-action with a
			// namespace string. The deployments block also passes poll settings.
			List<ManageClusterRoleBindingAction.ClusterRoleBindingEntity> entities=new ArrayList<ManageClusterRoleBindingAction.ClusterRoleBindingEntity>();
			final ManageClusterRoleBindingAction.ClusterRoleBindingEntity entity = new ManageClusterRoleBindingAction.ClusterRoleBindingEntity(ACTION_ADD_DELETE.ADD, "sampleRoleBinding");
			entities.add(entity );
			ManageClusterRoleBindingAction  clusterRoleBinding= new ManageClusterRoleBindingAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Manage ClusterRoleBinding", 0, 0, null, null, false), "sample-ns", entities );
			ocpAction.addSubAction(clusterRoleBinding);
		}
		
		if (manageConfigMaps) {
			List<ManageConfigMapsAction.ConfigMapEntity> entities = new  ArrayList<ManageConfigMapsAction.ConfigMapEntity>();
			// The ConfigMap, secret, route, deployment, PVC and service samples all use DELETE;
			// the namespace and cluster role binding samples use ADD. The namespace strings are
			// sometimes sampleNS and sometimes sample-ns, and each is passed as given.
			final ManageConfigMapsAction.ConfigMapEntity entity = new ManageConfigMapsAction.ConfigMapEntity(ACTION_ADD_DELETE.DELETE, "sample-configMap");
			entities.add(entity );
			ManageConfigMapsAction   manageConfigMap  = new ManageConfigMapsAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Manage ConfigMaps", 0, 0, null, null, false),  "sampleNS", entities);
			ocpAction.addSubAction(manageConfigMap );
			
		}
		
		if (manageSecrets) {
			final List<ManageSecretsAction.SecretEntity> entities= new ArrayList<ManageSecretsAction.SecretEntity>();
			final ManageSecretsAction.SecretEntity entity = new ManageSecretsAction.SecretEntity(ACTION_ADD_DELETE.DELETE, "sample-secret");
			entities.add(entity  );
			ManageSecretsAction  managesSecret = new ManageSecretsAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Manage Secrets", 0, 0, null, null, false),  "sampleNS", entities);
			ocpAction.addSubAction(managesSecret);
		}
		
		
		if (manageRoutes) {
			List<ManageRoutesAction.RouteEntity> entities = new ArrayList<ManageRoutesAction.RouteEntity>();
			final ManageRoutesAction.RouteEntity entity = new ManageRoutesAction.RouteEntity(ACTION_ADD_DELETE.DELETE, "sampleRoute");
			entities.add(entity );
			ManageRoutesAction  routeBinding = new ManageRoutesAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Manage Routes", 0, 0, null, null, false),  "sample-ns", entities);
			ocpAction.addSubAction(routeBinding);
		}
	
		if (manageDeployments) {
			final Integer maxRepeat= 12;
			final Integer sleepSeconds=10;
			final List<ManageDeploymentsAction.DeploymentEntity> entities= new ArrayList<ManageDeploymentsAction.DeploymentEntity>();
			// The third DeploymentEntity argument is null; 12 polls 10 seconds apart come to 120
			// seconds.
			final ManageDeploymentsAction.DeploymentEntity entity = new ManageDeploymentsAction.DeploymentEntity(ACTION_ADD_DELETE.DELETE, "sampleDeployment", null);
			entities.add(entity  );
			ManageDeploymentsAction  deployments = new ManageDeploymentsAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Manage Deployments", 0, 0, null, null, false),  "sample-ns", maxRepeat, sleepSeconds, entities);
			ocpAction.addSubAction(deployments);
		}
		
		
		if (managePVCs) {
			List<ManagePVCsAction.PVCEntity> entities = new ArrayList<ManagePVCsAction.PVCEntity>();
			final ManagePVCsAction.PVCEntity entity = new ManagePVCsAction.PVCEntity(ACTION_ADD_DELETE.DELETE, "sample-pvc");
			entities.add(entity );
			ManagePVCsAction  managePVC = new ManagePVCsAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Manage PVCs", 0, 0, null, null, false),  "sampleNS", entities );
			ocpAction.addSubAction(managePVC);
		}
		
		if (manageServices) {
			List<ManageServicesAction.ServiceEntity> entities = new ArrayList<ManageServicesAction.ServiceEntity>();
			final ManageServicesAction.ServiceEntity entity = new ManageServicesAction.ServiceEntity(ACTION_ADD_DELETE.DELETE, "sample-service");
			entities.add(entity );
			ManageServicesAction  manageService  =  new ManageServicesAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Manage services", 0, 0, null, null, false),  "sampleNS", entities );
			ocpAction.addSubAction(manageService);
		}
		
		if (patchMailServerYAML) {
			// configMapName and users are null, while synchronizeWithLDIF and removeAllOtherUsers
			// are true; the two external LDIF values are plain strings passed as given.
			final String configMapName = null;
			final String yamlFile = "mailserver.yaml";
			final boolean synchronizeWithLDIF = true;
			final boolean removeAllOtherUsers = true;
			final String externalLDIF1 = "externalLDIF1";
			final String externalLDIF2 = "externalLDIF2";
			final String userBase = "cn=usr";
			final String userDC = ",dc=example,dc=com";
			// %03d pads with zeros to three digits: String.format("%03d", 7) gives 007, while 1000
			// prints in full as 1000.
			final String userNumberingFormatter = "%03d";
			
			final List<ManageMailUsersAction.User> users = null;
			
			final Integer maxRestartPodPollRepeat = 10;
			// 10 polls 10 seconds apart come to 100 seconds.
			final Integer sleepSecondsBetweenRestartPolls = 10;
			
			final ManageMailUsersAction manageMailUsersAction = new ManageMailUsersAction( new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Patch Mail Users", 0, 0, null, null, false),  configMapName,  yamlFile,  synchronizeWithLDIF,  externalLDIF1,  externalLDIF2,  userBase,  userDC,  userNumberingFormatter,  removeAllOtherUsers,  users ,  maxRestartPodPollRepeat,  sleepSecondsBetweenRestartPolls);
			ocpAction.addSubAction(manageMailUsersAction);
		}
		
		if (reloadOCPConfiguration) {
			// This sub-action takes only its CommonData and no other settings.
			final ReloadOCPConfigurationAction reloadOCPConfigurationAction = new ReloadOCPConfigurationAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Reload OCP COnfiguration", 0, 0, null, null, false)); 
			
			ocpAction.addSubAction(reloadOCPConfigurationAction);
		}


		if (applyYAML) {
			final String namespace="sampleNS";
			final String fileName="sample.yaml";
			// storageClassName is null while useDefaultStorageClass is true.
			final String storageClassName=null;
			final Boolean useDefaultStorageClass=true;
			
			final String imagePullSecretName=null;
			final Integer maxNumPollForCompletion=10;
			final Integer sleepInSecBetweenPools=30;
			
			// Only the second constructor argument, the file name, is set; the other twelve are
			// null.
			final ApplyYAMLAction.YAMLEntity entity = new ApplyYAMLAction.YAMLEntity(null, fileName, null, null, null, null, null, null, null, null, null, null, null);
			

			final List<ApplyYAMLAction.YAMLEntity> entities= new ArrayList<ApplyYAMLAction.YAMLEntity>();
			entities.add(entity );
		
			// The pair maxNumPollForCompletion=10 and sleepInSecBetweenPools=30 is passed three
			// times to fill three separate poll/sleep parameter pairs, and each pair comes to 10 ×
			// 30 = 300 seconds. The two nulls before them are left unset in this sample.
			ApplyYAMLAction  manageService  =  new ApplyYAMLAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Apply YAML", 0, 0, null, null, false),  namespace, storageClassName, useDefaultStorageClass, imagePullSecretName, null, null, maxNumPollForCompletion, sleepInSecBetweenPools, maxNumPollForCompletion , sleepInSecBetweenPools,maxNumPollForCompletion , sleepInSecBetweenPools,   entities );
			ocpAction.addSubAction(manageService);
		}
		
		if (restartPods) {
			final String namespace = "sampleNS";
			// Pods are picked by a label name and value. delayAfterRestart is a null Integer here,
			// unlike the int 0 in the LDAP blocks, so the sub-action receives null rather than
			// zero.
			final String labelName = "app";
			final String labelValue = "icp4adeploy-cpe-deploy";
            final Integer maxRepeat=10;
            final Integer sleepSeconds=30;
            final Integer delayAfterRestart=null;
            
            RestartPodsAction  restartPodsAction = new RestartPodsAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Restart pods", 0, 0, null, null, false),  namespace, labelName, labelValue, maxRepeat, sleepSeconds, delayAfterRestart);
			ocpAction.addSubAction(restartPodsAction);
		}
		
		if (copyFiles) {
			
				// Both copy entries use the same pod label name, selector, container, remote path
				// and empty localPath.
				String podLabelName="service";
				String podLabelSelector="roundcubemail";
				String containerName="roundcubemail";
				String remotePath="/var/www/html/config";
				String localPath="";
				boolean overExistingFile=true;
				String remoteFileName1="config.inc.php";
				String localFileName1="config.inc.php_orig";
				boolean restartPods1=true;
				boolean copyBackWithOriginalName=true;
				// The edit entity writes its result under remoteFileName1 + "_mod", which is
				// config.inc.php_mod, and has copyBackWithOriginalName set to true; the line of
				// text to insert is passed exactly as written.
				CopyFilesAction.TxtFileEditEntity edit = new CopyFilesAction.TxtFileEditEntity(ACTION_EDITTXTFILE.ADDLINEAFTERLASTEMPTYLINECHECKEXISTS, "    include(__DIR__ . '/config.cert.inc.php');", remoteFileName1+"_mod", copyBackWithOriginalName);
				
				// entity1 copies FROMCONTAINER: the remote config.inc.php is saved locally as
				// config.inc.php_orig. restartPods1 is true, the edit entity is attached, and the
				// two nulls before it are left unset.
				CopyFilesAction.CopyEntity entity1 = new CopyFilesAction.CopyEntity(ACTION_COPYTO_COPYFROM.FROMCONTAINER, podLabelName, podLabelSelector, containerName, remotePath, localPath, remoteFileName1, localFileName1, overExistingFile, restartPods1, null,null, edit);
				

				String remoteFileName2=null;
				String localFileName2="mailserver-tls-secret.yaml";
				boolean restartPods2=false;
				// entity2 copies TOCONTAINER with a null remote file name, no edit entity and
				// restartPods2 false.
				CopyFilesAction.CopyEntity entity2 = new CopyFilesAction.CopyEntity(ACTION_COPYTO_COPYFROM.TOCONTAINER, podLabelName, podLabelSelector, containerName, remotePath, localPath, remoteFileName2, localFileName2, overExistingFile, restartPods2, null,null,null);
				
				final List<CopyFilesAction.CopyEntity> entities= new ArrayList<CopyFilesAction.CopyEntity>();
				entities.add(entity1);
				entities.add(entity2);
			
				// namespace is an empty string rather than null. 2 retries 5 seconds apart come to
				// 10 seconds, and 10 polls 10 seconds apart come to 100 seconds.
				final String namespace="";
				final Integer maxNumRetries=2;
				final Integer sleepInSecBetweenRetries=5;
				
				final Integer maxNumPollsForCompletion=10;
				final Integer sleepInSecBetweenPools=10;
				
				CopyFilesAction  manageService  =  new CopyFilesAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Copy Files", 0, 0, null, null, false),  namespace, maxNumRetries, sleepInSecBetweenRetries, maxNumPollsForCompletion,sleepInSecBetweenPools, entities);
				ocpAction.addSubAction(manageService );
		}
		
		if (manageDockerPullSecrets) {
			
			
			final String namespace="mail";
			final String secretName="secret";
			final String dockerServer="server";
			final String dockerUserName="user";
			final String dockerToken="token";
			
			
			// The pull-secret entity holds action ADD, a secret name, a server, a user name and a
			// token, all literal strings passed as given.
			final ManageDockerPullSecretsAction.SecretEntity entity = new ManageDockerPullSecretsAction.SecretEntity(ACTION_ADD_DELETE.ADD, secretName, dockerServer, dockerUserName, dockerToken);

			final List<ManageDockerPullSecretsAction.SecretEntity> entities= new ArrayList<ManageDockerPullSecretsAction.SecretEntity>();
			entities.add(entity);
			
			ManageDockerPullSecretsAction  manageDockerSecret  =  new ManageDockerPullSecretsAction(new AbstractActionSubActionBase.CommonData(ocpAction, null, isEnabled, false, "id", "Manage Docker Pull Secrets", 0, 0, null, null, false),  namespace, entities);
			ocpAction.addSubAction(manageDockerSecret);

		}
	
		// Returns the parent holding whichever sub-actions the flags enabled.
		return ocpAction;
	}
	
	/**
	 * Round-trips one sample: it builds it, serializes it, prints it, rebuilds it from the JSON
	 * and prints the rebuilt object, so the two printouts can be compared.
	 */
	public static void main(String[] args) {

		// geo, debug and localConfig are used only when rebuilding from JSON, not when building
		// the sample.
		GEO geo = GEO.parse("EMEA");
		ILog  debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		
		// Built with version CP4BA21_0_3 and the parsed geo; the empty strings, nulls and false
		// flags are passed as given.
		ILocalConfig localConfig = new DeploymentAutomationParamReader(CP4BAVERSION.CP4BA21_0_3, geo, "", "", "", null, false, false, null);
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
		
		// Only the fourth of the nineteen flags, manageCPUsers, is true, so the JSON holds one
		// sub-action with two ManageCloudPakUsersEntity entries.
		OCPAction ocpAction= getSample(false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false ,false, false);
		JSONObject jsonObj = ocpAction.toJSONObject();
		
		// toString(1) pretty-prints the JSON with an indent of one space per nesting level.
		SysOut.println(jsonObj.toString(1));
		
		// Rebuilds an OCPAction from the JSON just printed, passing the logger, 0, null,
		// localConfig and stats; printing it after the JSON lets a reader check that toJSONObject
		// and this constructor agree.
		OCPAction restoredocpAction =  new OCPAction(debug, 0, null, localConfig, stats, jsonObj);
		SysOut.println(restoredocpAction);
	}
}
