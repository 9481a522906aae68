/*
 * Collects one Record per add-on installation attempt and keeps an overall success flag that is
 * the AND of all record outcomes, so a single failed record makes the whole result fail for good.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.AddOnInstallationRecord;
import com.filenet.api.constants.InstallationStatus;

import java.util.ArrayList;
import java.util.List;

public class AddOnInstallationResult {
	
	/**
	 * A record fails either because it was built with an error message or because its installation
	 * record's status is not INSTALLED.
	 */
	public static class Record {
		protected boolean success = true;
		protected String errorMessage;
		protected AddOnInstallationRecord addOnInstallationRecord;
		protected AddOn addOn;
		protected List<String> messages = new ArrayList<String>();
		
		public Record(AddOn addOn,String errorMsg) {
			success = false;
			this.addOn = addOn;
			this.errorMessage = errorMsg;
		}
		public Record(AddOn addOn,AddOnInstallationRecord addOnInstallationRecord) {
			// Success is decided once here; addAddOnInstallationRecord later replaces the record
			// without recomputing it.
			success = addOnInstallationRecord.get_InstallationStatus() == InstallationStatus.INSTALLED;			
			this.addOn = addOn;
			this.addOnInstallationRecord  = addOnInstallationRecord;
		}
		
		public boolean isSucess() {
			return success;
		}
		public boolean isFailure() {
			return !success;
		}
		public String getErrorMessage() {
			return errorMessage;
		}
		public void addMsg(String msg) {
			messages.add(msg);
		}
		
		public List<String> getMessages() {
			return messages;
		}
		public void addAddOnInstallationRecord(AddOnInstallationRecord addOnInstallationRecord) {
			this.addOnInstallationRecord  = addOnInstallationRecord;
		}
		public com.filenet.api.admin.AddOnInstallationRecord getAddOnInstallationRecord() {
			return addOnInstallationRecord;
		}
		public AddOn getAddOn() {
			return addOn;
		}
	}
	
	/**
	 * Kept in the order the results were added.
	 */
	protected List<Record> installRecords = new ArrayList<Record>();
	protected boolean success = true;
	
	public void addAddOnInstallationResult(AddOn addOn,String errorMessage) {
		Record record = new Record(addOn,errorMessage);
		installRecords.add(record);
		// Outcomes success, failure, success leave the flag false; a result with no records stays
		// true.
		this.success =  this.success && record.isSucess();
	}
	public void addAddOnInstallationResult(AddOn addOn,AddOnInstallationRecord addOnInstallationRecord) {
		Record record = new Record(addOn,addOnInstallationRecord);
		installRecords.add(record);
		this.success =  this.success && record.isSucess();
	}
	public boolean isSucess() {
		return success;
	}
	public boolean isFailure() {
		return !success;
	}
	public List<Record> getInstallRecords() {
		return installRecords;
	}
}
