/*
 * Builds one sample FNCMAction tree in memory and, from main, shows that tree surviving a JSON
 * round trip. getSample first creates the parent action and then walks a fixed sequence of if
 * blocks. Each true boolean argument adds one or more fully populated sub-actions, each tied to
 * the parent through a freshly built CommonData and appended with addSubAction in the order of the
 * blocks, not the order of the parameters. All blocks share the local objectStoreName, and two
 * blocks overwrite it, which changes the store named by every later block that reads it. main
 * enables a single block, serializes the result with toJSONObject and constructs a new FNCMAction
 * from that JSON.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata;

import static java.lang.Boolean.FALSE;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.CommonData;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.FNCMAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_DISPLAY;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.AbstractModifySecurityBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.AddAddOnAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.AddAdminToObjectStoreAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CheckObjectStoreExistsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CheckUserOrGroupExistsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CheckUserOrGroupExistsAction.UserOrGroup;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ConfgureGenAIAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateChoiceListAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateClassDefinitionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateFolderAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateIndexAreaAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreatePropertyTemplateAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreatePropertyTemplateAction.PropertyTemplate;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateStoragePolicyAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.DocumentUploadAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ExecuteGraphQLStmtsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ExecuteGraphQLStmtsAction.Stmt;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageAuditDefinitionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageBulkMoveContentSweepsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageClassDefinitionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageEventActionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManagePersistentTextExtractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageSubscriptionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ModifyDocOrFolderSecurityAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ModifyDocOrFolderSecurityAction.ENTITYTYPE;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ModifyObjectStoreAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ModifySecurityDefaultInstanceSecurityAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ModifySecurityDefaultInstanceSecurityAction.ClassDefinition;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.UpdateClassDefinitionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageAppSpaceRolesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageAppSpaceSecurityAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageIsolatedRegionSettingsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageQueueExposedSystemFieldsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageQueueSecurityAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageQueueWorkBasketsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageWFSecurityGoupsAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.AbstractSubscriptionDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.BulkContentMoveJobDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEAuditDefinitions;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEAuditDefinitions.AUDITTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEAuditDefinitions.CEAuditDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEOBJECTTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CHOICELISTDATATYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CLASSACCESSRIGHT;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassSubscriptionDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.EVENTTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.EventActionDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.OBJECTSTOREACCESSRIGHT;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.PROPERTYCARDINALITY;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.PROPERTYDATATYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYINHERITABLEDEPTH;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SWEEPMODE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SecurityChanger;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SecurityChanger.Restrictions;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SecurityChanger.TYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.AccessRights;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.AccessRights.EntityAccessRight;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.IsolatedRegionSettings;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.IsolatedRegionSettings.WebAppSetting;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.Roles;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.Roles.Role;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.SystemFields;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.SystemFields.SystemField;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.WorkBaskets;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.WorkBaskets.WorkBasket;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.graphql.ECMGraphQLHelper;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static code and no fields, so no state carries over between calls and each getSample
 * call returns a new, independent tree.
 */
public class FNCMActionSampleConfig {

	/**
	 * Takes thirty positional booleans, one per sample block; because they all share one type, the
	 * compiler cannot catch two swapped arguments, so callers must follow this exact order.
	 * Passing all false returns a parent action with no sub-actions. The blocks in the body mostly
	 * follow the parameter order, with one exception: the app space roles block runs before the
	 * app space security block, although manageAppSpaceSecurity is declared first. The
	 * createFolder block adds three sub-actions, and every other block adds exactly one.
	 */
	public static FNCMAction getSample( //
			boolean fileAction, //
			boolean addAminToOS, //
			boolean objectStoreAccessRightsAction, //
			boolean classAccessRightsAction, //
			boolean docOrFolderAccessRightsAction, //
			boolean createIndexArea, //
			boolean createStoragePolicy, //
			boolean createChoiceListAction, //
			boolean createPropertyTemplateAction, //
			boolean createClassDefinitionAction, //
			boolean updateClassDefinitionAction, //
			boolean createFolder, //
			boolean manageIsolatedRegionSettings, //
			boolean manageQueueExposedSystemFields, //
			boolean manageQueueSecurity, //
			boolean manageQueueWorkBaskets, //
			boolean manageAppSpaceSecurity, //
			boolean manageAppSpaceRoles, //
			boolean checkObjectStoreExistsAction, //
			boolean manageWFSecurityGroups, //
			boolean checkUsersAndGroups, //
			boolean manageAuditDefinitions, //
			boolean manageBulkContentMoceSweepJob, //
			boolean manageEventActions, //
			boolean manageSubscriptions, //
			boolean manageClassDefinitions, //
			boolean executeGraphQL, //
			boolean addAddOnAction, //
			boolean managePersistentTextExtracts, //
			boolean confgureGenAIAction
			) {
		// isEnabled is reused by the parent, by every CommonData and by the nested grantee and
		// definition objects, so changing it here switches all of them at once;
		// isReplaceExistingDocuments reaches both the parent and the upload sub-action.
		boolean isEnabled = true;
		boolean isSkipSubactionsOnFailure = false;
		boolean isReplaceExistingDocuments = false;
		String description = "An FNCM Action doing something";
		String relativeBasePath = "FileNet Content Manager";

		// objectStoreName starts as "BAWTOS" and is the only setting local that gets reassigned:
		// the index area and storage policy blocks set it to "CLOS". The parent and the earlier
		// blocks keep "BAWTOS", but when either of those blocks runs, every later block that
		// passes objectStoreName targets "CLOS". For example, with createIndexArea and
		// createChoiceListAction both true, the choice lists are created for "CLOS". Blocks that
		// pass a literal such as "objectStoreName" or "CONTENT" are never affected.
		String objectStoreName = "BAWTOS";
		// All four credentials stay null for the whole method, so the parent and every sub-action
		// that takes a username and password receive null from here.
		String username = null;
		String password = null;
		String subActionUsername = null;
		String subActionPassword = null;

		// The parent is built before any sub-action because each CommonData below takes it as its
		// first argument, which links every child back to this instance.
		FNCMAction fncmAction = new FNCMAction(null, //
				isEnabled, //
				isSkipSubactionsOnFailure, //
				isReplaceExistingDocuments, //
				description, //
				relativeBasePath, //
				objectStoreName, //
				username, //
				password);

		// File Action
		if (fileAction) {
			// The property map mixes value types, holding Strings, an Integer (123) and a
			// two-element List for a multi-valued property, which is why it is typed Map<String,
			// Object>; a HashMap keeps no insertion order, so the order of the puts does not
			// matter.
			String folderName = "Client Documents";
			String docClass = "Identification";
			String docTitle = "June Marie - Driver's License";
			Map<String, Object> docProps = new HashMap<String, Object>();
			docProps.put("Client Name", "Automation Elite Inc.");
			docProps.put("Identification Number", "S 100 100 100 100");
			docProps.put("First Name", "June Marie");
			docProps.put("Last Name", "Sample");
			docProps.put("Numeric", 123);
			docProps.put("Multi Value", Arrays.asList("Line1", "Line2"));
			String file = "June Marie - Driver's License.png";
			// The PNG content type constant from ECMGraphQLHelper pairs with the .png file name
			// above, so the two should change together if the sample file changes.
			String fileContentType = ECMGraphQLHelper.CONTENTTYPE_PNG;

			// Every CommonData in this method has the same shape: the parent action, null, the
			// shared isEnabled flag, false, the literal "id", a label, two zeros, two nulls and
			// false. Only the label differs between blocks, so all the sub-actions carry the same
			// id string.
			DocumentUploadAction uploadDocumentSubAction = new DocumentUploadAction(
					new CommonData(fncmAction, null, isEnabled, false, "id", "Download", 0, 0, null, null, false), //
					isReplaceExistingDocuments, //
					objectStoreName, //
					folderName, //
					docClass, //
					docTitle, //
					docProps, //
					file, //
					fileContentType);

			fncmAction.addSubAction(uploadDocumentSubAction);
		}

		//Add Admin To ACL
		if (addAminToOS) {
			// The grantee list names two principals, and TYPE.parseStringList turns the
			// comma-separated text into a list of TYPE values. restrictionsMap holds one key,
			// FOLDERS, mapped to two names: a bare one and one with a "root/" path prefix.
			String configmapName = "sample-configmap";
			List<String> granteeNames = Arrays.asList("cp4bausers", "GeneralUsers");
			List<TYPE> types = TYPE.parseStringList("ALL, !ENTRYTEMPLATES");
			Map<TYPE, List<String>> restrictionsMap = new HashMap<SecurityChanger.TYPE, List<String>>();
			List<String> restrictionsList = new ArrayList<String>();
			restrictionsList.add("SampleObj1");
			restrictionsList.add("root/SampleObj1");
			restrictionsMap.put(TYPE.FOLDERS, restrictionsList);

			// A null action goes into Restrictions through a local variable that declares its
			// type, so the value passed in is still an ACTION_DELETE_UPDATE reference.
			ACTION_DELETE_UPDATE action = null;
			Restrictions restrictions = new Restrictions(types, restrictionsMap, action);

			// Apart from the usual CommonData, this constructor gets the config map name, the
			// shared store name, the null sub-action credentials, the grantees, the restrictions
			// and a trailing null.
			AddAdminToObjectStoreAction addAdminToObjectStoreSecurityAction = new AddAdminToObjectStoreAction(
					new CommonData(fncmAction, null, isEnabled, false, "id", "Add admin to ObjectStore", 0, 0, null,
							null, false),
					configmapName, objectStoreName, subActionUsername, subActionPassword, granteeNames, restrictions,
					null);

			fncmAction.addSubAction(addAdminToObjectStoreSecurityAction);
		}

		// Object Store Security Action
		if (objectStoreAccessRightsAction) {
			// These flags come in three forms: boxed Booleans for text search and replacement,
			// plain booleans for the two case-sensitivity options, and the String "true" for
			// ignoreMissingGrantee. Each is passed in the form its constructor slot declares.
			String name = "Modify security for CLOS Object Store";
			Boolean isReplaceAccessRights = false;
			Boolean isEnableTextSearch = true;
			String defaultTextSearchIndexingLanguage = "en";
			boolean isNonCaseSensitive = false;
			boolean isNonCaseSensitiveOrg = false;
			String ignoreMissingGrantee = "true";
			
			ModifyObjectStoreAction modifyObjectStoreSecurityAction = new ModifyObjectStoreAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Modify ObjectStore security", //
					0, 0, null, null, false), //
					name, //
					objectStoreName, //
					subActionUsername, //
					subActionPassword, //
					isEnableTextSearch, //
					defaultTextSearchIndexingLanguage, //
					isReplaceAccessRights, //
					ignoreMissingGrantee);
			//Access Right for cp4bausers
			String cp4bausers = "cn=cp4bausers,dc=example,dc=com";
			// The grantee takes its owning action as its first argument and is then attached to
			// that action with addGranteeSettings below, so both directions of the link get set.
			// The enabled flag goes in as the String "true" through String.valueOf, and the rights
			// list is parsed from the text "Full control".
			ModifyObjectStoreAction.GranteeSetting granteeSetting1 = new ModifyObjectStoreAction.GranteeSetting(//
					modifyObjectStoreSecurityAction, //
					String.valueOf(isEnabled), //
					isNonCaseSensitive, //
					isNonCaseSensitiveOrg, //
					cp4bausers, //
					GRANTEETYPE.GROUP, //
					SECURITYACTION.UPDATE, //
					ACCESSTYPE.ALLOW, //
					SECURITYINHERITABLEDEPTH.NOINHERITANCE, //
					OBJECTSTOREACCESSRIGHT.parseStringList("Full control"));
			
			// addGranteeSettings takes a list, so more grantees for the same action would be added
			// to this list before the call.
			List<ModifyObjectStoreAction.GranteeSetting> granteeSesttings = new ArrayList<ModifyObjectStoreAction.GranteeSetting>(); 
			granteeSesttings.add(granteeSetting1);
			modifyObjectStoreSecurityAction.addGranteeSettings(granteeSesttings);
			
			fncmAction.addSubAction(modifyObjectStoreSecurityAction);
		}

		// Class Security Action
		if (classAccessRightsAction) {
			// Builds a three-level structure: action, then ClassDefinition, then GranteeSetting.
			// Each child is constructed with its parent and later handed to that parent through a
			// setter or adder. The same ignoreMissingGrantee string goes to both the action and
			// the class definition.
			String ignoreMissingGrantee = "true";

			String name = "Modify security for Client Onboarding classes";

			ModifySecurityDefaultInstanceSecurityAction modifySecurityDefaultInstanceSecurityAction = new ModifySecurityDefaultInstanceSecurityAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Modify SecurityDefaultInstanceSecurity", //
							0, 0, null, null, false), //
					name, //
					objectStoreName, //
					subActionUsername, //
					subActionPassword, //
					ignoreMissingGrantee);

			//Add class definition
			List<ModifySecurityDefaultInstanceSecurityAction.ClassDefinition> classDefinitions = new ArrayList<ClassDefinition>(); 
			
			//Class 1
			String className = "Document/DemoSample/Child1";

			// The class is named by a slash-separated path that starts at the base class
			// "Document". FALSE is Boolean.FALSE, statically imported at the top of the file.
			ModifySecurityDefaultInstanceSecurityAction.ClassDefinition classDefinition = new ModifySecurityDefaultInstanceSecurityAction.ClassDefinition(
					modifySecurityDefaultInstanceSecurityAction, //
					isEnabled, //
					className, //
					null, //
					FALSE, //
					ignoreMissingGrantee);

			classDefinitions.add(classDefinition);
			
			//Access Right for cp4bausers
			String cp4bausers = "cn=cp4bausers,dc=example,dc=com";
			// This constructor receives two SECURITYACTION values in separate positions, REMOVE
			// and then UPDATE, with three nulls between them. Each value's role is fixed by the
			// constructor's parameter order, so keep the positions if you edit either one. The
			// rights come from parsing the text "Modify properties".
			AbstractModifySecurityBase.GranteeSetting granteeSetting1 = new AbstractModifySecurityBase.GranteeSetting(//
					classDefinition, //
					isEnabled, //
					true, //
					cp4bausers, //
					GRANTEETYPE.GROUP, //
					false, //
					SECURITYACTION.REMOVE,
					null,
					null,
					null,
					SECURITYACTION.UPDATE, //
					ACCESSTYPE.ALLOW, //
					SECURITYINHERITABLEDEPTH.NOINHERITANCE, //
					CLASSACCESSRIGHT.parseStringListSecurity("Modify properties"));
			
			List<AbstractModifySecurityBase.GranteeSetting> granteeSesttings = new ArrayList<AbstractModifySecurityBase.GranteeSetting>(); 
			granteeSesttings.add(granteeSetting1);
			classDefinition.addGranteeSettings(granteeSesttings);
			
			// The action receives its definitions only here, after each definition already holds
			// its grantees.
			modifySecurityDefaultInstanceSecurityAction.setClassDefinitions(classDefinitions);
			
			fncmAction.addSubAction(modifySecurityDefaultInstanceSecurityAction);

		}

		// Document or Folder Security Action
		if (docOrFolderAccessRightsAction) {
			// Follows the same three-level pattern as the class block, but the middle level is an
			// EntityDefinition of type FOLDER, addressed by the absolute path "/Folder". The local
			// lists keep the class-block names even though they hold entity definitions.
			String name = "Modify folder security";

			ModifyDocOrFolderSecurityAction modifyDocOrFolderSecurityAction = new ModifyDocOrFolderSecurityAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Modify Security", //
							0, 0, null, null, false), //
					name, //
					objectStoreName, //
					subActionUsername, //
					subActionPassword);

			//Add entity (folder)
			List<ModifyDocOrFolderSecurityAction.EntityDefinition> classDefinitions = new ArrayList<ModifyDocOrFolderSecurityAction.EntityDefinition>(); 
			
			//Folder 1
			String fullPathName = "/Folder";

			ModifyDocOrFolderSecurityAction.EntityDefinition classDefinition = new ModifyDocOrFolderSecurityAction.EntityDefinition(
					modifyDocOrFolderSecurityAction, //
					isEnabled, //
					ENTITYTYPE.FOLDER, //
					fullPathName, //
					FALSE);

			classDefinitions.add(classDefinition);
			
			//Access Right for cp4bausers
			String cp4bausers = "cn=cp4bausers,dc=example,dc=com";
			// Identical to the grantee in the class block except for its parent, including rights
			// parsed through CLASSACCESSRIGHT even though the entity here is a folder.
			AbstractModifySecurityBase.GranteeSetting granteeSetting1 = new AbstractModifySecurityBase.GranteeSetting(//
					classDefinition, //
					isEnabled, //
					true, //
					cp4bausers, //
					GRANTEETYPE.GROUP, //
					false, //
					SECURITYACTION.REMOVE,
					null,
					null,
					null,
					SECURITYACTION.UPDATE, //
					ACCESSTYPE.ALLOW, //
					SECURITYINHERITABLEDEPTH.NOINHERITANCE, //
					CLASSACCESSRIGHT.parseStringListSecurity("Modify properties"));
			
			List<AbstractModifySecurityBase.GranteeSetting> granteeSesttings = new ArrayList<AbstractModifySecurityBase.GranteeSetting>(); 
			granteeSesttings.add(granteeSetting1);
			classDefinition.addGranteeSettings(granteeSesttings);
			
			modifyDocOrFolderSecurityAction.setEntityDefinitions(classDefinitions);
			
			fncmAction.addSubAction(modifyDocOrFolderSecurityAction);

		}

		// Create Index Area
		if (createIndexArea) {
			// Overwrites the shared store name for the rest of the method, not just for this
			// block; see the note at the declaration.
			objectStoreName = "CLOS";
			String indexAreaName = "Index Area";
			String rootDirectoryPath = "/opt/ibm/indexareas";

			CreateIndexAreaAction createIndexAreaAction = new CreateIndexAreaAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Create Index Area", //
					0, 0, null, null, false), //
					objectStoreName, //
					subActionUsername, //
					subActionPassword, //
					indexAreaName, //
					rootDirectoryPath);

			fncmAction.addSubAction(createIndexAreaAction);
		}

		// Create Storage Policy
		if (createStoragePolicy) {
			// Sets the same value as the index area block, so the store name for later blocks is
			// "CLOS" whether one or both of these blocks run.
			objectStoreName = "CLOS";
			// The same policy name is referenced again by the bulk move sweep definition and by
			// the ADD class definition further down, so renaming it here breaks the link between
			// those samples unless they are changed too.
			String storagePolicyName = "Default Advanced Storage Area";
			String storagePolicyDescription = null;
			String storageAreaName = "CLOS_asa";

			// Passes a null description, the storage area "CLOS_asa", the literal true and the ASA
			// storage area type.
			CreateStoragePolicyAction spa = new CreateStoragePolicyAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Create Storage Policy", //
					0, 0, null, null, false), //
					objectStoreName, //
					subActionUsername, //
					subActionPassword, //
					storagePolicyName, //
					storagePolicyDescription, //
					storageAreaName, //
					true, //
					CreateStoragePolicyAction.STROAGEAREA_TYPE.ASA);

			fncmAction.addSubAction(spa);

		}

		// Create ChoiceList
		if (createChoiceListAction) {
			// Builds two lists with the same display names but different value slots. The STRING
			// list fills the second Choice argument and leaves the third null, and the INTEGER
			// list does the reverse. So "USA" maps to "US" in the first list and to 1 in the
			// second. The CHOICELISTDATATYPE given to each list matches the slot its choices fill.
			String choiceListStringDisplayName = "ASampleChoiceListString";
			String choiceListStringDescription = "ASampleChoiceListStringDescription";

			String choiceListIntDisplayName = "ASampleChoiceListInt";
			String choiceListIntDescription = "ASampleChoiceListIntDescription";

			String choice1DisplayName = "USA";
			String choice2DisplayName = "CAN";

			String choice1ValueStr = "US";
			String choice2ValueStr = "CA";

			Integer choice1ValueInt = Integer.valueOf(1);
			Integer choice2ValueInt = Integer.valueOf(2);

			List<CreateChoiceListAction.ChoiceList> choiceLists = new ArrayList<CreateChoiceListAction.ChoiceList>();
			List<CreateChoiceListAction.Choice> cl1Choices = new ArrayList<CreateChoiceListAction.Choice>();
			cl1Choices.add(new CreateChoiceListAction.Choice(choice1DisplayName, choice1ValueStr, null));
			cl1Choices.add(new CreateChoiceListAction.Choice(choice2DisplayName, choice2ValueStr, null));

			CreateChoiceListAction.ChoiceList cl1 = new CreateChoiceListAction.ChoiceList(choiceListStringDisplayName,
					choiceListStringDescription, CHOICELISTDATATYPE.STRING, cl1Choices);

			List<CreateChoiceListAction.Choice> cl2Choices = new ArrayList<CreateChoiceListAction.Choice>();
			cl2Choices.add(new CreateChoiceListAction.Choice(choice1DisplayName, null, choice1ValueInt));
			cl2Choices.add(new CreateChoiceListAction.Choice(choice2DisplayName, null, choice2ValueInt));

			CreateChoiceListAction.ChoiceList cl2 = new CreateChoiceListAction.ChoiceList(choiceListIntDisplayName,
					choiceListIntDescription, CHOICELISTDATATYPE.INTEGER, cl2Choices);

			choiceLists.add(cl1);
			choiceLists.add(cl2);

			CreateChoiceListAction cl = new CreateChoiceListAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Create ChoiceList", //
					0, 0, null, null, false), //
					objectStoreName, //
					subActionUsername, //
					subActionPassword, //
					choiceLists);

			fncmAction.addSubAction(cl);
		}

		//Create PropertyTemplates
		if (createPropertyTemplateAction) {

			// The one template definition is built twice from identical arguments, including the
			// same additionalProps map instance, so the list holds two entries that both have the
			// symbolic name "Client_Name" and a MaximumLength of 256 (an autoboxed Integer).
			String name = "Client Name";
			String symbolicName = "Client_Name";
			String propDescription = null;
			PROPERTYDATATYPE dataType = PROPERTYDATATYPE.STRING;
			PROPERTYCARDINALITY cardinality = PROPERTYCARDINALITY.SINGLE;
			Map<String, Object> additionalProps = new HashMap<String, Object>();
			additionalProps.put("MaximumLength", 256);

			PropertyTemplate propT1 = new CreatePropertyTemplateAction.PropertyTemplate(name, symbolicName, propDescription, dataType, cardinality, additionalProps);
			PropertyTemplate propT2 = new CreatePropertyTemplateAction.PropertyTemplate(name, symbolicName, propDescription, dataType, cardinality, additionalProps);

			List<PropertyTemplate> propertyTemplates = new ArrayList<CreatePropertyTemplateAction.PropertyTemplate>();
			propertyTemplates.add(propT1);
			propertyTemplates.add(propT2);

			CreatePropertyTemplateAction cpta = new CreatePropertyTemplateAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Create Property Template", //
					0, 0, null, null, false), //
					objectStoreName, subActionUsername, subActionPassword, propertyTemplates);

			fncmAction.addSubAction(cpta);
		}

		//CreateClassDefinitionAction
		if (createClassDefinitionAction) {
			
			// Defines a folder subclass whose property templates are named by symbolic name.
			// "Client_Name" matches the template block above, while "Case_Reference_ID" is not
			// created anywhere in this method. The folder block below uses this class's symbolic
			// name and both property names.
			String baseClassSymbolicName = "Folder";
			String className = "SWAT Jam Case Folder";
			String classSymbolicName = "SWAT_JAM_Case_Folder";
			String classDescription = null;
			boolean enableCBR = false;
			List<String> propertyTemplateNames = new ArrayList<String>(); 
			propertyTemplateNames.add("Case_Reference_ID");
			propertyTemplateNames.add("Client_Name");
			
			CreateClassDefinitionAction ccda = new CreateClassDefinitionAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Create Class Definition", //
					0, 0, null, null, false), //
					objectStoreName, subActionUsername, subActionPassword, //
					baseClassSymbolicName, 
					className, 
					classSymbolicName, 
					classDescription, 
					enableCBR, 
					propertyTemplateNames);

			fncmAction.addSubAction(ccda);
		}
		
		//UpdateClassDefinitionAction
		if (updateClassDefinitionAction) {
			
			// Reconfigures the existing "Document" class and turns on the option that the create
			// block leaves false.
			String classSymbolicName = "Document";
			boolean enableCBR = true;
			
			UpdateClassDefinitionAction ucda = new UpdateClassDefinitionAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Update Class Definition", //
					0, 0, null, null, false), //
					objectStoreName, subActionUsername, subActionPassword, //
					classSymbolicName, 
					enableCBR	
					);

			fncmAction.addSubAction(ucda);
		}
		
		//CreateFolder
		if (createFolder) {

			//Root folder creation
			String parentFolderPath = "/";
			String folderName = "Case Folders";
			String folderClassSymbolicName = "Folder";

			CreateFolderAction createFolderSubActionBase = new CreateFolderAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Create Folder", //
					0, 0, null, null, false), //
					objectStoreName, subActionUsername, subActionPassword, //
					parentFolderPath, 
					folderName,
					folderClassSymbolicName,
					null);
			
			//Case folder Test1 creation
			parentFolderPath = "/Case Folders";
			folderName = "Sample Test Folder TEST1";
			folderClassSymbolicName = "SWAT_JAM_Case_Folder";
			
			Map<String, Object> properties1 = new HashMap<String, Object>();
			properties1.put("Client_Name", "TEST1");
			properties1.put("Case_Reference_ID", "TEST1");
			
			CreateFolderAction createFolderSubAction1 = new CreateFolderAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Create Folder", //
					0, 0, null, null, false), //
					objectStoreName, subActionUsername, subActionPassword, //
					parentFolderPath, 
					folderName,
					folderClassSymbolicName,
					properties1);

			//Case folder Test2 creation
			parentFolderPath = "/Case Folders";
			folderName = "Sample Test Folder TEST2";
			folderClassSymbolicName = "SWAT_JAM_Case_Folder";
			
			Map<String, Object> properties2 = new HashMap<String, Object>();
			properties2.put("Client_Name", "TEST2");
			properties2.put("Case_Reference_ID", "TEST2");
			
			CreateFolderAction createFolderSubAction2 = new CreateFolderAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Create Folder", //
					0, 0, null, null, false), //
					objectStoreName, subActionUsername, subActionPassword, //
					parentFolderPath, 
					folderName,
					folderClassSymbolicName,
					properties2);
			
			// All three are appended only after they are built, root first, so the sub-action that
			// creates the parent comes before the two that name it as their parent path.
			fncmAction.addSubAction(createFolderSubActionBase);
			fncmAction.addSubAction(createFolderSubAction1);
			fncmAction.addSubAction(createFolderSubAction2);
		}
		
		//manageIsolatedRegionSettings
		if (manageIsolatedRegionSettings) {
			// Every workflow-side block (isolated region, queue fields, queue security, work
			// baskets, roles, app space security) passes a null connection point name.
			String connectionPointName = null;
			// Holds a single web application setting with ACTION.ADD; the container itself is
			// constructed with false.
			IsolatedRegionSettings targetIsolatedRegionSettings = new IsolatedRegionSettings(false);
			targetIsolatedRegionSettings.addWebAppSetting(new WebAppSetting(ACTION.ADD, 
					"IBM Content Navigator", null, true, "https://cpd-cp4ba.example/icn/navigator", null, null));
			
			ManageIsolatedRegionSettingsAction manageIsolatedRegionSettingsSubActionBase = new ManageIsolatedRegionSettingsAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage Isolated Region Settings", //
							0, 0, null, null, false), 
					objectStoreName, 
					subActionUsername, 
					subActionPassword, 
					connectionPointName, 
					targetIsolatedRegionSettings);
			
			fncmAction.addSubAction(manageIsolatedRegionSettingsSubActionBase);
		}
		
		//manageQueueExposedSystemFields
		if (manageQueueExposedSystemFields) {
			// Adds five system fields to the "Inbox" queue, each using the two-argument
			// SystemField form with ACTION.ADD and just the field name.
			String connectionPointName = null;
			String queueName = "Inbox";
			SystemFields targetExposeSystemFields = new SystemFields(false);
			targetExposeSystemFields.addSystemField(new SystemField(ACTION.ADD, "F_StartTime"));
			targetExposeSystemFields.addSystemField(new SystemField(ACTION.ADD, "F_Comment"));
			targetExposeSystemFields.addSystemField(new SystemField(ACTION.ADD, "F_Response"));
			targetExposeSystemFields.addSystemField(new SystemField(ACTION.ADD, "F_StepName"));
			targetExposeSystemFields.addSystemField(new SystemField(ACTION.ADD, "F_Deadline"));
			
			ManageQueueExposedSystemFieldsAction managedQueueExposedSystemFields = new ManageQueueExposedSystemFieldsAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage Queue Exposed System Fields", //
							0, 0, null, null, false), 
					objectStoreName, 
					subActionUsername, 
					subActionPassword, 
					connectionPointName, 
					queueName, 
					targetExposeSystemFields);
			
			fncmAction.addSubAction(managedQueueExposedSystemFields);
		}
		
		//manageQueueSecurity
		if (manageQueueSecurity) {
			String connectionPointName = null;
			String queueName = "Inbox";
			// Grants one principal, "user2", on the queue through an EntityAccessRight that takes
			// two extra booleans, both true.
			AccessRights targetQueueAccessRights = new AccessRights(false);
			targetQueueAccessRights.addEntity(new EntityAccessRight(ACTION.ADD, "user2", true, true));
			
			ManageQueueSecurityAction manageQueueSecurityAction = new ManageQueueSecurityAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage Queue Security", //
							0, 0, null, null, false), 
					objectStoreName, 
					subActionUsername, 
					subActionPassword, 
					connectionPointName, 
					queueName, 
					targetQueueAccessRights);
			
			fncmAction.addSubAction(manageQueueSecurityAction);
		}
		
		//manageQueueWorkBaskets
		if (manageQueueWorkBaskets) {
			// The basket's columns use the four-argument SystemField form, which adds a display
			// label and a final boolean; that boolean is true only for F_Deadline. This
			// WorkBaskets container is the only one in the method constructed with true.
			String connectionPointName = null;
			String queueName = "Inbox";
			String wb1Name = "FC review inbox";
			String wb1Descr = "Sample FC review inbox";
			SystemFields wbColumns = new SystemFields(false);
			wbColumns.addSystemField(new SystemField(ACTION.ADD, "F_CreateTime", "Creation time", false));
			wbColumns.addSystemField(new SystemField(ACTION.ADD, "F_Subject", "Subject", false));
			wbColumns.addSystemField(new SystemField(ACTION.ADD, "F_Overdue", "Overdue", false));
			wbColumns.addSystemField(new SystemField(ACTION.ADD, "F_StartTime", "Start time", false));
			wbColumns.addSystemField(new SystemField(ACTION.ADD, "F_Comment", "Comment", false));
			wbColumns.addSystemField(new SystemField(ACTION.ADD, "F_Response", "Response", false));
			wbColumns.addSystemField(new SystemField(ACTION.ADD, "F_Deadline", "Due date", true));
			wbColumns.addSystemField(new SystemField(ACTION.ADD, "F_StepName", "Workflow step name", false));
			
			// Creates one basket with ACTION.ADD; the roles block below refers to it by the same
			// name.
			WorkBaskets targetWorkBaskets = new WorkBaskets(true);
			targetWorkBaskets.addWorkBasket(new WorkBasket(ACTION.ADD, wb1Name, wb1Descr, wbColumns));
			
			ManageQueueWorkBasketsAction manageQueueWorkBasketsAction = new ManageQueueWorkBasketsAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage WorkBaskets for Queue", //
							0, 0, null, null, false), 
					objectStoreName, 
					subActionUsername, 
					subActionPassword, 
					connectionPointName, 
					queueName, 
					targetWorkBaskets);
			
			fncmAction.addSubAction(manageQueueWorkBasketsAction);
		}
		
		//manageAppSpaceRoles
		if (manageAppSpaceRoles) {
			// The role refers to "FC review inbox" with ACTION.REFERENCE instead of ADD, which
			// ties it to the basket that the work basket block creates. The role is granted to two
			// principals, and the queue name is passed even though the target is an application
			// space.
			String connectionPointName = null;
			String queueName = "Inbox";
			String appSpaceName = "DefaultApplication";
			String roleName = "FC Approvers";
			String roleDescription = "Description: FC Approvers";
			String wb1Name = "FC review inbox";
			
			WorkBaskets workBasketsForRole = new WorkBaskets(false);
			workBasketsForRole.addWorkBasket(new WorkBasket(ACTION.REFERENCE, wb1Name, null));
			
			AccessRights accessRightsForRole = new AccessRights(false);
			accessRightsForRole.addEntity(new EntityAccessRight(ACTION.ADD, "user1"));
			accessRightsForRole.addEntity(new EntityAccessRight(ACTION.ADD, "user2"));
			
			Roles targetRoles = new Roles(false);
			// The Role constructor gets a name, a description, a null, the referenced baskets and
			// the access rights; the Roles container holds just this one role.
			targetRoles.addRole(new Role(ACTION.ADD, roleName, roleDescription, null, workBasketsForRole, accessRightsForRole));
			
			ManageAppSpaceRolesAction manageAppSpaceRolesAction = new ManageAppSpaceRolesAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage Roles for Application Space", //
							0, 0, null, null, false), 
					objectStoreName, 
					subActionUsername, 
					subActionPassword, 
					connectionPointName, 
					queueName, 
					appSpaceName, 
					targetRoles);
			
			fncmAction.addSubAction(manageAppSpaceRolesAction);	
		}
		
		//manageAppSpaceSecurity
		if (manageAppSpaceSecurity) {
			String connectionPointName = null;
			String appSpaceName = "DefaultApplication";
			// Grants the application space to one principal, using the shorter EntityAccessRight
			// form without the extra booleans that the queue security block passes.
			AccessRights targetAppSpaceAccessRights = new AccessRights(false);
			targetAppSpaceAccessRights.addEntity(new EntityAccessRight(ACTION.ADD, "user2"));
			
			ManageAppSpaceSecurityAction manageAppSpaceSecurityAction = new ManageAppSpaceSecurityAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage App Space Security", //
							0, 0, null, null, false), 
					objectStoreName, 
					subActionUsername, 
					subActionPassword, 
					connectionPointName, 
					appSpaceName, 
					targetAppSpaceAccessRights);
			
			fncmAction.addSubAction(manageAppSpaceSecurityAction);	
		}
		
		//checkObjectStoreExistsAction
		if (checkObjectStoreExistsAction) {
			// Passes the literal strings "objectStoreName" and "variableName" rather than the
			// shared local, so this block is unaffected by the store-name reassignment above.
			CheckObjectStoreExistsAction checkObjectStoreExistsActionObj = new CheckObjectStoreExistsAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Check Object Store Exists", //
							0, 0, null, null, false),
					"objectStoreName", 
					subActionUsername, 
					subActionPassword,
					"variableName");
			
			fncmAction.addSubAction(checkObjectStoreExistsActionObj);
		}

		//manageWFSecurityGroups
		if (manageWFSecurityGroups) {
			// Also passes literal strings for the store and for both group names. The restart flag
			// is a boxed Boolean, while the repeat count and the sleep value are plain ints, both
			// 10.
			Boolean restartCPEPods = true; 
			int maxRepeat = 10; 
			int sleepSeconds = 10;
			ManageWFSecurityGoupsAction manageWFSecurityGroupsAction = new ManageWFSecurityGoupsAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage WF Security Groups", //
							0, 0, null, null, false),
					"objectStoreName", 
					subActionUsername, 
					subActionPassword,
					"adminGroupName", 
					"configurationGroupName", 
					restartCPEPods, 
					maxRepeat, 
					sleepSeconds);
			
			fncmAction.addSubAction(manageWFSecurityGroupsAction);
		}
		
		//checkUsersAndGroups
		if (checkUsersAndGroups) {
			// Always checks the fixed store "CONTENT" for two users and two groups. The three
			// variable names passed with them are the global existence name, the fully qualified
			// entity name and the common-name entity name.
			String osSymbolicName = "CONTENT";
			String fullyQualifiedEntityVariableName = "userDN";
			String cnEntityVariableName = "userCN";
			List<UserOrGroup> usersAndGroups = new ArrayList<>();
			UserOrGroup user1 = new UserOrGroup(GRANTEETYPE.USER, "cp4badmin");
			UserOrGroup user2 = new UserOrGroup(GRANTEETYPE.USER, "cp4admin");
			UserOrGroup group1 = new UserOrGroup(GRANTEETYPE.GROUP, "cp4badministrators");
			UserOrGroup group2 = new UserOrGroup(GRANTEETYPE.GROUP, "GeneralUsers");
			usersAndGroups.add(user1);
			usersAndGroups.add(user2);
			usersAndGroups.add(group1);
			usersAndGroups.add(group2);
			
			String globalExistsVariableName = "entitiesExist";
			
			CheckUserOrGroupExistsAction checkUsersAndGroupsObj = new CheckUserOrGroupExistsAction(
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Check Users and Groups exist", //
							0, 0, null, null, false),
					osSymbolicName, 
					subActionUsername, 
					subActionPassword,
					usersAndGroups,
					globalExistsVariableName,
					fullyQualifiedEntityVariableName,
					cnEntityVariableName);
			
			fncmAction.addSubAction(checkUsersAndGroupsObj);
		}
		
		// manageAuditDefinitions
		if (manageAuditDefinitions) {

			// The three definitions all UPDATE the document class "ClientDocument" and differ only
			// in their label and EVENTTYPE: CHECKIN, CHANGECLASS and MOVECONTENT. Each records
			// only AUDITTYPE.SUCCESS. The enableAuditHistory flag is passed both to the container
			// and to the action.
			String osSymbolicName = "CONTENT";
			Boolean enableAuditHistory = true;

			CEAuditDefinition auditDef1 = new CEAuditDefinition(//
					ACTION_ADD_DELETE_UPDATE.UPDATE, //
					CEOBJECTTYPE.DOCUMENTCLASS, //
					"ClientDocument", //
					true, //
					"Checked-in Event", //
					EVENTTYPE.CHECKIN, //
					CEAuditDefinitions.OBJECTSTATERECORDINGLEVEL.ORIGINALANDMODIFYOBJECTS, //
					Arrays.asList(AUDITTYPE.SUCCESS), 
					null, 
					true //
			);//

			CEAuditDefinition auditDef2 = new CEAuditDefinition(//
					ACTION_ADD_DELETE_UPDATE.UPDATE, //
					CEOBJECTTYPE.DOCUMENTCLASS, //
					"ClientDocument", //
					true, //
					"Change Class Event", //
					EVENTTYPE.CHANGECLASS, //
					CEAuditDefinitions.OBJECTSTATERECORDINGLEVEL.ORIGINALANDMODIFYOBJECTS, //
					Arrays.asList(AUDITTYPE.SUCCESS), 
					null, true //
			);//

			CEAuditDefinition auditDef3 = new CEAuditDefinition(//
					ACTION_ADD_DELETE_UPDATE.UPDATE, //
					CEOBJECTTYPE.DOCUMENTCLASS, //
					"ClientDocument", //
					true, //
					"Move Content Event", //
					EVENTTYPE.MOVECONTENT, //
					CEAuditDefinitions.OBJECTSTATERECORDINGLEVEL.ORIGINALANDMODIFYOBJECTS, //
					Arrays.asList(AUDITTYPE.SUCCESS), 
					null, true //
			);//

			CEAuditDefinitions auditDefs = new CEAuditDefinitions(enableAuditHistory);
			auditDefs.addAuditDefinition(auditDef1);
			auditDefs.addAuditDefinition(auditDef2);
			auditDefs.addAuditDefinition(auditDef3);

			ManageAuditDefinitionsAction manageAuditDefinitionsAction = new ManageAuditDefinitionsAction(//
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage Audit Defintions", //
							0, 0, null, null, false), //
					osSymbolicName, //
					subActionUsername, //
					subActionPassword, //
					enableAuditHistory, 
					auditDefs);//

			fncmAction.addSubAction(manageAuditDefinitionsAction);

		}

		// manageBulkMoveContentAction
		if (manageBulkContentMoceSweepJob) {
			// These four booleans are autoboxed into the first definition. The second definition
			// passes null in all of those positions.
			boolean includeSubclasses = true;
			boolean endReplicationAfterMove = false;
			boolean updateStoragePolicy = true;
			boolean recordFailures = true;

			// The ADD definition fully describes the job "Sweep Job": NORMAL mode, class
			// "Document" and the target policy name. Its third argument is false.
			BulkContentMoveJobDefinition def1 = new BulkContentMoveJobDefinition(//
					ACTION_ADD_DELETE_UPDATE_DISPLAY.ADD, //
					Boolean.valueOf(true), //
					Boolean.valueOf(false), //
					"Sweep Job", //
					null, //
					SWEEPMODE.NORMAL, //
					"Document", //
					null, 
					"Default Advanced Storage Area", 
					includeSubclasses, 
					endReplicationAfterMove, 
					updateStoragePolicy, 
					recordFailures);

			// The UPDATE definition reuses the job name, sets its third argument to true and
			// leaves every later field null.
			BulkContentMoveJobDefinition def2 = new BulkContentMoveJobDefinition(//
					ACTION_ADD_DELETE_UPDATE_DISPLAY.UPDATE, //
					Boolean.valueOf(true), //
					Boolean.valueOf(true), // 
					"Sweep Job", //
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null);

			// The ADD definition is placed before the UPDATE, so the update names a job that an
			// earlier entry in the same list defines.
			List<BulkContentMoveJobDefinition> definitionsList = new ArrayList<BulkContentMoveJobDefinition>();
			definitionsList.add(def1);
			definitionsList.add(def2);

			ManageBulkMoveContentSweepsAction manageBulkMoveContentAction = new ManageBulkMoveContentSweepsAction(//
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage Bulk MOve Content Sweep Job", //
							0, 0, null, null, false), //
					objectStoreName, //
					subActionUsername, //
					subActionPassword, //
					definitionsList);

			fncmAction.addSubAction(manageBulkMoveContentAction);
		}

		// manageEventActionsAction
		if (manageEventActions) {
			// Of the last two constructor arguments, exactly one is non-null in each ADD
			// definition: def1 carries inline script text and def3 carries the file name
			// "sample.js". def2 UPDATEs "Event Action1" with its third argument set to true and
			// both of those slots null.
			EventActionDefinition def1 = new EventActionDefinition(//
					ACTION_ADD_DELETE_UPDATE.ADD, //
					Boolean.valueOf(true), //
					Boolean.valueOf(false), //
					"Event Action1", //
					null, 
					"function onEvent(Event, Subscription){ }", 
					null);

			EventActionDefinition def2 = new EventActionDefinition(//
					ACTION_ADD_DELETE_UPDATE.UPDATE, //
					Boolean.valueOf(true), //
					Boolean.valueOf(true), //
					"Event Action1", //
					null, 
					null, 
					null);

			EventActionDefinition def3 = new EventActionDefinition(//
					ACTION_ADD_DELETE_UPDATE.ADD, //
					Boolean.valueOf(true), //
					Boolean.valueOf(false), //
					"Event Action2", //
					null, 
					null, 
					"sample.js");

			List<EventActionDefinition> definitionsList = new ArrayList<EventActionDefinition>();
			definitionsList.add(def1);
			definitionsList.add(def2);
			definitionsList.add(def3);

			ManageEventActionsAction manageEventActionsAction = new ManageEventActionsAction(//
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage Event Actions", //
							0, 0, null, null, false), //
					objectStoreName, //
					subActionUsername, //
					subActionPassword, //
					definitionsList);

			fncmAction.addSubAction(manageEventActionsAction);
		}

		// manageSubscriptions
		if (manageSubscriptions) {
			// Arrays.asList returns a fixed-size list, and that single list instance is shared by
			// def1 and def3.
			List<EVENTTYPE> subscribedEvents = Arrays.asList(EVENTTYPE.CHECKIN);

			// def1 and def3 both point at "Event Action1", the name used in the event action
			// block, but at different target classes. def2 UPDATEs "Subscription1" with nearly
			// every field null. def4 uses DISPLAY and is the only definition whose third argument
			// is null.
			ClassSubscriptionDefinition def1 = new ClassSubscriptionDefinition(//
					ACTION_ADD_DELETE_UPDATE_DISPLAY.ADD, //
					Boolean.valueOf(true), //
					Boolean.valueOf(false), //
					"Subscription1", //
					null, 
					"Event Action1", 
					"TargetClass1", 
					subscribedEvents, 
					null, 
					Boolean.valueOf(true), 
					Boolean.valueOf(false));

			ClassSubscriptionDefinition def2 = new ClassSubscriptionDefinition(//
					ACTION_ADD_DELETE_UPDATE_DISPLAY.UPDATE, //
					Boolean.valueOf(true), //
					Boolean.valueOf(true), //
					"Subscription1", //
					null, 
					null, 
					null, 
					null, 
					null, 
					null,
					Boolean.valueOf(false));

			ClassSubscriptionDefinition def3 = new ClassSubscriptionDefinition(//
					ACTION_ADD_DELETE_UPDATE_DISPLAY.ADD, //
					Boolean.valueOf(true), //
					Boolean.valueOf(false), //
					"Subscription2", //
					null, 
					"Event Action1", 
					"TargetClass2", 
					subscribedEvents, 
					null, 
					Boolean.valueOf(true), 
					Boolean.valueOf(true));

			ClassSubscriptionDefinition def4 = new ClassSubscriptionDefinition(//
					ACTION_ADD_DELETE_UPDATE_DISPLAY.DISPLAY, //
					Boolean.valueOf(true), //
					null, //
					"Subscription1", //
					null, 
					null, 
					null, 
					null, 
					null, 
					Boolean.valueOf(true), 
					Boolean.valueOf(true));

			// Typing the list with the abstract base lets ManageSubscriptionsAction take any
			// subscription definition subclass, although only class subscriptions are used here.
			List<AbstractSubscriptionDefinition> definitionsList = new ArrayList<AbstractSubscriptionDefinition>();
			definitionsList.add(def1);
			definitionsList.add(def2);
			definitionsList.add(def3);
			definitionsList.add(def4);

			ManageSubscriptionsAction manageSubscriptionsAction = new ManageSubscriptionsAction(//
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage Subscriptions Actions", //
							0, 0, null, null, false), //
					objectStoreName, //
					subActionUsername, //
					subActionPassword, //
					definitionsList);

			fncmAction.addSubAction(manageSubscriptionsAction);
		}

		// manageClassDefinitions
		if (manageClassDefinitions) {
			// The ADD definition creates "ClassSymbolicName1" under "Document" with two property
			// templates and the same storage policy name created earlier. The UPDATE definition
			// identifies the class only by that symbolic name and leaves its display name and
			// every other field null.
			List<String> propertyTemplateNames = new ArrayList<String>();
			propertyTemplateNames.add("Property1");
			propertyTemplateNames.add("Property2");
			ClassDefinitionDefinition def1 = new ClassDefinitionDefinition(//
					ACTION_ADD_DELETE_UPDATE_DISPLAY.ADD, //
					Boolean.valueOf(true), //
					"Class1", //
					"ClassSymbolicName1", 
					"Document", 
					Boolean.valueOf(true), 
					propertyTemplateNames, 
					null,
					"Default Advanced Storage Area");
			
			ClassDefinitionDefinition def2 = new ClassDefinitionDefinition(//
					ACTION_ADD_DELETE_UPDATE_DISPLAY.UPDATE, //
					Boolean.valueOf(true), //
					null, //
					"ClassSymbolicName1", 
					null, 
					null, 
					null, 
					null, 
					null);

			List<ClassDefinitionDefinition> definitionsList = new ArrayList<ClassDefinitionDefinition>();
			definitionsList.add(def1);
			definitionsList.add(def2);
			
			ManageClassDefinitionsAction manageClassDefinitionsAction = new ManageClassDefinitionsAction(//
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Manage ClassDefinitions", //
							0, 0, null, null, false), //
					objectStoreName, //
					subActionUsername, //
					subActionPassword, //
					definitionsList);
			
			fncmAction.addSubAction(manageClassDefinitionsAction);
		}
		
		// "EXECUTE GRAPHQL STATEMENTS"
		if (executeGraphQL) {

			List<ExecuteGraphQLStmtsAction.Stmt> stmts = new ArrayList<>();

			// The statement is assembled with \r\n line endings and escaped quotes. The $$(...)$$
			// markers stay in the text as literal characters, because this method does not replace
			// them.
			String stmt1Str = ""//
					+ "mutation createfolder {\r\n" //
					+ "  createFolder (\r\n" //
					+ "    repositoryIdentifier: \"$$(CPEICNLABOBJECTSTORE)$$\"\r\n" //
					+ "    classIdentifier: \"Folder\"\r\n" //
					+ "    folderProperties: {\r\n" //
					+ "      parent: {\r\n" //
					+ "        identifier: \"/\"\r\n" //
					+ "      }\r\n" //
					+ "      name: \"$$(usr_label)$$ GraphQL Folder\"\r\n" //
					+ "    })\r\n" //
					+ "    {\r\n" //
					+ "      id pathName \r\n" //
					+ "      permissions {\r\n" //
					+ "        permissionSource\r\n" //
					+ "        inheritableDepth\r\n" //
					+ "        ... on AccessPermissionType {\r\n" //
					+ "          granteeName\r\n" //
					+ "          granteeType\r\n" //
					+ "          accessMask\r\n" //
					+ "        }\r\n" //
					+ "      }\r\n" //
					+ "    }\r\n" //
					+ "}\r\n";

			// Every Stmt argument is a String, including the leading "true" and the third value
			// "404"; the variables argument is null here.
			Stmt stmt1 = new Stmt(//
					"true", //
					"Stmt1", //
					"404", //
					stmt1Str, // statement
					null); // variables
			
			// The second statement passes the literal words "stmt" and "variables" as its
			// statement and variables arguments, with a null third argument.
			Stmt stmt2 = new Stmt(//
					"true", //
					"Stmt2", //
					null, //
					"stmt", // statement
					"variables"); // variables
			
			stmts.add(stmt1);
			stmts.add(stmt2);

			// Unlike the other sub-actions, this one takes no object store name, only the
			// credentials, a literal true and the ordered list of statements.
			ExecuteGraphQLStmtsAction executeGraphQLAction = new ExecuteGraphQLStmtsAction(//
					new CommonData(fncmAction, //
							null, //
							isEnabled, //
							false, //
							"id", //
							"Execute GraphQL", //
							0, 0, null, null, false), //
					subActionUsername, //
					subActionPassword, //
					true, //
					stmts);

			fncmAction.addSubAction(executeGraphQLAction);
		}
		
		if (addAddOnAction) {

			// The poll count and the sleep value are passed as the Strings "5" and "10", not as
			// numbers, together with two add-on display names.
			String maxNumPolls = "5";
			String sleepInSecBetweenPools = "10";
			
			List<String> addOnDisplayNames = new ArrayList<String>(); 
			addOnDisplayNames.add("5.2.1 Thumbnail Extensions");
			addOnDisplayNames.add("5.2.1 Teamspace Extensions");
			
			// Like the PTE and GenAI sub-actions below, this constructor takes no username or
			// password.
			AddAddOnAction addAddOnSubAction = new AddAddOnAction(new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Add AddOns", //
					0, 0, null, null, false), //
					objectStoreName, 
					addOnDisplayNames, 
					maxNumPolls, 
					sleepInSecBetweenPools);

			fncmAction.addSubAction(addAddOnSubAction);
		}
		
		// manage persistent text extracts
		if (managePersistentTextExtracts) {

			// The enable flag is the String "true", and it applies to the two document class
			// symbolic names listed below.
			String enablePTE = "true";
						
			List<String> docClassSymbolicNames = new ArrayList<String>(); 
			docClassSymbolicNames.add("Test1");
			docClassSymbolicNames.add("Test2");
			
			ManagePersistentTextExtractAction action = new ManagePersistentTextExtractAction(//
					new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Enable Persistent Text Extraction", //
					0, 0, null, null, false), //
					objectStoreName, 
					enablePTE, 
					docClassSymbolicNames);

			fncmAction.addSubAction(action);
		}
		
		// manage generative AI assistent action
		if (confgureGenAIAction) {

			// The access code and the service location are fixed literals passed straight into the
			// constructor, together with the shared store name.
			String genAIAccessCode = "abcde";
			String genAIServiceURL = "https://genai-service.example/demo";
						
			ConfgureGenAIAction action = new ConfgureGenAIAction(//
					new CommonData(fncmAction, //
					null, //
					isEnabled, //
					false, //
					"id", //
					"Enable Persistent Text Extraction", //
					0, 0, null, null, false), //
					objectStoreName, 
					genAIAccessCode, 
					genAIServiceURL);

			fncmAction.addSubAction(action);
		}
		
		
		// The returned parent holds its sub-actions in the order they were added above.
		return fncmAction;
	}

	/**
	 * Builds a sample with only the subscriptions block enabled, prints its JSON and then prints
	 * an FNCMAction constructed from that JSON, so the two outputs can be compared by eye.
	 */
	public static void main(String[] args) {
		GEO geo = GEO.parse("EMEA");
		// The logger and the local configuration are needed only by the JSON-based constructor
		// below; getSample itself receives neither.
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		ILocalConfig localConfig = new DeploymentAutomationParamReader(CP4BAVERSION.CP4BA21_0_3, geo, "", "", "", null,
				false, false, null);
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
		// Only manageSubscriptions is true, so the tree has a single sub-action holding the four
		// subscription definitions. The inline comments name each positional argument and must be
		// kept in sync with the parameter list.
		FNCMAction fncmAction = getSample(//
				false, //fileAction, //
				false, //addAminToOS, //
				false, //objectStoreAccessRightsAction, //
				false, //classAccessRightsAction, //
				false, //docOrFolderAccessRightsAction, //
				false, //createIndexArea, //
				false, //createStoragePolicy, //
				false, //createChoiceListAction, //
				false, //createPropertyTemplateAction, //
				false, //createClassDefinitionAction, //
				false, //updateClassDefinitionAction,
				false, //createFolder,
				false, //manageIsolatedRegionSettings,
				false, //manageQueueExposedSystemFields,
				false, //manageQueueSecurity,
				false, //manageQueueWorkBaskets,
				false, //manageAppSpaceSecurity,
				false, //manageAppSpaceRoles,
				false, //checkObjectStoreExistsAction
				false, //manageWFSecurityGroups
				false, //checkUsersAndGroups,
				false, //manageAuditDefinitions
				false, //manageBulkContentMoceSweepJob
				false, //manageEventActions, //
				true, //manageSubscriptions
				false, //manageClassDefinitions
				false, //executegraphql, //
				false, //addAddOnAction
				false, //managePersistentTextExtracts,
				false); //confgureGenAIAction,

		// JSONObject.toString(1) pretty-prints with an indent of one space per nesting level.
		JSONObject jsonObj = fncmAction.toJSONObject();
		SysOut.println(jsonObj.toString(1));

		// The rebuild uses a different constructor from getSample: it takes the logger, 0, null,
		// the configuration, the statistics object and the JSON produced above.
		FNCMAction restoredFNCMAction = new FNCMAction(//
				debug, //
				0, //
				null, //
				localConfig, //
				stats, //
				jsonObj);

		SysOut.println(restoredFNCMAction);

	}

}
