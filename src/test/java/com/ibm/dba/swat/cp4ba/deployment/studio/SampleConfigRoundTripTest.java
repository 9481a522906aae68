/*
 * Checks that action configs survive a write-then-read cycle. Each case hands one JSON object to
 * the matching action's constructor, then compares that same object with the action's
 * toJSONObject, after removing "id" from both. The local config each action gets comes from
 * StudioStandIn.config, which starts the shared StandInServer on its first call.
 */
package com.ibm.dba.swat.cp4ba.deployment.studio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ADPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ADSAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.BAAAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.BAIAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata.ADPActionSampleConfig;
import com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata.ADSActionSampleConfig;
import com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata.BAAActionSampleConfig;
import com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata.BAIActionSampleConfig;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every sub action of the sample configs is written to JSON and read back by its action the way
 * a script is read: what is written must come back the same.
 */
class SampleConfigRoundTripTest {

	@TempDir
	Path dir;

	/**
	 * Removing "id" from both sides means an id that is missing or different on one side cannot
	 * fail the test. The written object is changed in place. JSONObject.similar compares content,
	 * so key order never matters.
	 */
	private static void assertReadsBackAsWritten(JSONObject written, IAction read) {
		JSONObject back = read.toJSONObject();
		written.remove("id");
		back.remove("id");
		// Printing both objects with an indent of 1 lets a failing run show which key differs.
		assertTrue(back.similar(written), "written:\n" + written.toString(1) + "\nread back:\n" + back.toString(1));
	}

	@Test
	void sampleConfigsReadBackAsWritten() throws Exception {
		// The first call in the JVM starts the server. Later calls, from this or other tests,
		// reuse it.
		StudioStandIn.Config config = StudioStandIn.config(dir);
		// Every boolean argument of each getSample call is true. The same JSON object is both the
		// constructor's input and the expected output.
		JSONObject bai = BAIActionSampleConfig.getSample(true, true, true, true, true, true).toJSONObject();
		// The constructor reads its settings from bai. Its toJSONObject must give them back.
		assertReadsBackAsWritten(bai, new BAIAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), bai));
		JSONObject baa = BAAActionSampleConfig.getSample(true, true, true, true, true).toJSONObject();
		assertReadsBackAsWritten(baa, new BAAAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), baa));
		JSONObject ads = ADSActionSampleConfig.getSample(true, true, true, true, true, true, true, true, true).toJSONObject();
		assertReadsBackAsWritten(ads, new ADSAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), ads));
		JSONObject adp = ADPActionSampleConfig.getSample(true, true, true, true, true, true, true, true).toJSONObject();
		assertReadsBackAsWritten(adp, new ADPAction(StudioStandIn.LOG, 0, null, config, new AutomationScriptValidationStats(), adp));
	}

	@Test
	void descriptionDelaysAndSkipFlagOfAScriptActionReadBack() throws Exception {
		// org.json's parser accepts the single quotes. enabled and skipRemainingSubactionOnFailure
		// are strings here, while the two delays are numbers. subActions is empty, so only the
		// action's own fields take part in the comparison.
		JSONObject ads = new JSONObject("{'description':'Decide loans','enabled':'true','delayBefore':1,'delayAfter':2,'skipRemainingSubactionOnFailure':'true',"
				+ "'relativeBasePath':'Automation Decision Services','decisionsPrjDisplayName':'Loans','subActions':[]}");
		assertReadsBackAsWritten(ads, new ADSAction(StudioStandIn.LOG, 0, null, StudioStandIn.config(dir), new AutomationScriptValidationStats(), ads));
	}
}
