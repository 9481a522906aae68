/*
 * Produces sample action configurations, with three hard-coded flags choosing which ones. The base
 * branch collects one sample action from each product sample builder into a list, wraps it in an
 * AutomationScriptHandler, and writes its JSON to SampleMainConfig.json. The container branch
 * nests a workflow action that has a print-message sub-action inside a ContainerAction. The
 * iteration branch builds two IteratorAction objects around separate workflow actions and prints
 * both. As the flags are set, only the iteration branch runs, and it writes to standard out.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptHandler;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ADPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ADSAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.BAAAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.BAIAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ContainerAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.FNCMAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ICNAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.IteratorAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.OPSAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.WFAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.PrintMessageAction;
import com.ibm.dba.swat.cp4ba.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class GlobalSampleData {

	public static void main(String[] args) {
		// The flags are independent, so turning on several runs each of them in the order base,
		// container, iteration.
		boolean createContainerConfig = false;
		boolean createIterationConfig = true;
		boolean createBaseConfig = false;
		
		if (createBaseConfig) {
			// The output directory is resolved before any action is built; SampleMainConfig.json
			// is written under it.
			String basePath	= FileUtil.ensureAbsolutePathForOutput("/", false, true);
			
			OPSAction _1_opsAction = OPSActionSampleConfig.getSample(true, true, true);
			
			ADSAction _2_adsAction = ADSActionSampleConfig.getSample(true, true, true, true,
					true, true, true, true, true);		
			
			
			ADPAction _3_adpAction = ADPActionSampleConfig.getSample(true, true, true, true,
					true, true, true, true);
			
			
			WFAction _5_wfAction = WFActionSampleConfig.getSample(true, true, true, true,
					true, true, true, true,
					true, true, true, true,
					true, true, true, true,
					true, true);
	
			
			// Unlike the all-true calls around it, the first and third flags here are false.
			FNCMAction _6_fncmAction = FNCMActionSampleConfig.getSample(false, true, false, true,
					true, true, true, true,
					true, true, true, true,
					true, true, true, true,
					true, true, true, true,
					true, true, true, true,
					true, true, true, true,
					true, true);
	
			
			ICNAction _7_icnAction = ICNActionSampleConfig.getSample(true, true, true, true,
					true, true, true, true,
					true, true, true, true,
					true, true, true, true, true);
	
			
			BAAAction _7_baaAction = BAAActionSampleConfig.getSample(true, true, true, true, true);
			BAIAction _8_baiAction = BAIActionSampleConfig.getSample(true, true, true, true, true, true);
			
			// Actions are added to the list in the same order they were built above.
			List<IAction> actions = new ArrayList<IAction>();
			
			actions.add(_1_opsAction);
			actions.add(_2_adsAction);
			actions.add(_3_adpAction);
			actions.add(_5_wfAction);
			actions.add(_6_fncmAction);
			actions.add(_7_icnAction);
			actions.add(_7_baaAction);
			actions.add(_8_baiAction);
	
			AutomationScriptHandler configActions = new AutomationScriptHandler(true, actions);

			
			// The file name is appended to basePath after a slash, and toString(1) indents the
			// JSON by one space per level.
			FileUtil.writeStringToFile(basePath+"/SampleMainConfig.json", configActions.toJSON().toString(1));
		}
		
		if (createContainerConfig) {
			IAction parent = null;
			boolean isEnabled = true;
			boolean isSkipSubactionsOnFailure = false;
			String description = "A WF Action doing something";
			String relativeBasePath = "Business Automation Workflow";
			// The workflow action is built with a null parent; it ends up under the container only
			// because it is in the actions list passed to ContainerAction.
			WFAction workflowAction = new WFAction(parent, isEnabled, isSkipSubactionsOnFailure, description, relativeBasePath);
			
			
			parent = null;
			String cDescription = "Container action";
			boolean failIfActionFails = true;
			
			// Messages and DebugMessages each hold one entry; they become the normal and debug
			// lists of the print sub-action.
			List<String> Messages = new ArrayList<String>();
			Messages.add("Msg1");
			
			List<String> DebugMessages = new ArrayList<String>();
			DebugMessages.add("Msg1");
			
			PrintMessageAction pAction = new PrintMessageAction (new AbstractActionSubActionBase.CommonData(workflowAction, null, isEnabled, false, "id", "Download", 0, 0, null, null, false), 
					Messages, DebugMessages );
			workflowAction.addSubAction(pAction);
			
			
			List<IAction> actions = new ArrayList<IAction>();
			actions.add(workflowAction);
			
			// failIfActionFails is true, and the container holds the single workflow action.
			ContainerAction containerAction = new ContainerAction(parent, isEnabled, isSkipSubactionsOnFailure, cDescription, 
					failIfActionFails, actions);
	
			System.out.println(containerAction.toJSONObject().toString(1));
		}
		
		if (createIterationConfig) {
			IAction parent = null;
			boolean isEnabled = true;
			boolean isSkipSubactionsOnFailure = false;
			String iterDescription = "Iterator";
			boolean failIfActionFails = true;
			String configMapName = "Iterator";
			// Apart from startCount 1 and endCount 2, every iterator setting here is null. The
			// first iterator therefore receives only a numeric range and no LDIF settings.
			String type = null;
			List<String> additionalItems = null;
			String startCount="1";
			String endCount="2";
			
			String userPrefix=null;
			String userPostfix=null;
			String userNumberingFormatter=null;
			String ldifFiles=null;
			String ldifBasePath=null;
			String dc=null;
			String dataFormatter=null;
			String idFormatter=null;
			List<IAction> actions1 = new ArrayList<IAction>();
			List<IAction> actions2 = new ArrayList<IAction>();
			String description = "A WF Action doing something";
			String relativeBasePath = "Business Automation Workflow";
			// Two separate workflow actions are needed because each iterator gets its own actions
			// list.
			WFAction workflowAction1 = new WFAction(parent, isEnabled, isSkipSubactionsOnFailure, description, relativeBasePath);
			WFAction workflowAction2 = new WFAction(parent, isEnabled, isSkipSubactionsOnFailure, description, relativeBasePath);
			
			List<String> Messages = new ArrayList<String>();
			// The $(index)$ token stays in the message text as a literal. The second workflow's
			// message adds further $(...)$ tokens such as $(type)$, $(UID)$ and $(mail)$.
			Messages.add("Msg1 '$(index)$'");
			
			List<String> DebugMessages = new ArrayList<String>();
			DebugMessages.add("Msg1 '$(index)$'");
			
			PrintMessageAction pAction1 = new PrintMessageAction (new AbstractActionSubActionBase.CommonData(workflowAction1, null, isEnabled, false, "id", "Download", 0, 0, null, null, false), 
					Messages, DebugMessages);
			
			workflowAction1.addSubAction(pAction1);
			
			actions1.add(workflowAction1);
			
			List<String> Messages2 = new ArrayList<String>();
			Messages2.add("Msg1 '$(index)$ $(type)$ $(DN)$ $(CN)$ $(SN)$ $(UID)$ $(pwd)$ $(mail)$ $(displayname)$'");
			
			List<String> DebugMessages2 = new ArrayList<String>();
			DebugMessages2.add("Msg1 '$(index)$'");
			
			PrintMessageAction pAction2 = new PrintMessageAction (new AbstractActionSubActionBase.CommonData(workflowAction2, null, isEnabled, false, "id", "Download", 0, 0, null, null, false), 
					Messages2, DebugMessages2);
			workflowAction2.addSubAction(pAction2);
			
			actions2.add(workflowAction2);
			
			// First iterator, built from actions1 with the counts "1" and "2" passed as strings.
			IteratorAction iterAction1 = new IteratorAction(parent, isEnabled, isSkipSubactionsOnFailure, iterDescription, failIfActionFails, configMapName,
					type, additionalItems, startCount, endCount, userPrefix, userPostfix, userNumberingFormatter, ldifFiles, ldifBasePath, dc, dataFormatter, idFormatter, actions1);
			
			System.out.println(iterAction1.toJSONObject().toString(1));
			
			// The same locals are reassigned for the second iterator: the LDIF file, base path, dc
			// suffix and formatters are set, and both counts are cleared to null. iterAction1 was
			// already built and printed, so these reassignments do not reach it. In
			// java.util.Formatter syntax, %03d pads an integer to three digits, for example 7
			// becomes 007.
			ldifFiles="predefined_swat_roks02.ldif";
			ldifBasePath="cn=usr";
			dc=",dc=example,dc=com";
			dataFormatter="%03d";
			idFormatter="user";
			startCount=null;
			endCount=null;
			
			// Uses actions2, so this iterator wraps the workflow whose message carries the extra
			// tokens.
			IteratorAction iterAction2 = new IteratorAction(parent, isEnabled, isSkipSubactionsOnFailure, iterDescription, failIfActionFails, configMapName,
					type, additionalItems, startCount, endCount, userPrefix, userPostfix, userNumberingFormatter, ldifFiles, ldifBasePath, dc, dataFormatter, idFormatter, actions2);
			
			System.out.println(iterAction2.toJSONObject().toString(1));
		}
	}
}
