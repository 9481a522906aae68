/*
 * Holds one line of a remittance advice: the referenced document number, the line amount, the date
 * both parsed and as raw text, advice-level totals, and status fields.
 * createRemittanceAdviceFromCA fills documentNumber, lineAmount, date and dateAsString from each
 * table row. createValidRemittancesFromARs matches documentNumber against receivable items to
 * decide whether the line is kept.
 */
package com.ibm.dba.solutions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Remittance {
	
	private String key;
	private String adviceId;
	private String account;
	private String customerName;
	private String documentNumber;
	/**
	 * Remains null when the extracted date text cannot be parsed, because the builder sets it only
	 * for a non-null parse result.
	 */
	private Date date;
	/**
	 * Keeps the trimmed cell text exactly as extracted, whether or not it parsed into date.
	 */
	private String dateAsString;
	/**
	 * When a line has no open receivable, this amount is subtracted from the cloned advice's
	 * total.
	 */
	private double lineAmount;
	private double totalAmount;
	private String status;
	private String text;
	private String transactionOpenInERP;
	private double remitAmountMatchInERP;
	private String clearedInERP;
	private List<String> messages;
	
	/**
	 * The list is created on the first call, and messages are kept in call order, duplicates
	 * included.
	 */
	public void addMessage(String message) {
    	if( messages == null) {
    		messages = new ArrayList<String>();
    	}
    	messages.add(message);
    	
    }
	
	public String getKey() {
		return key;
	}
	public String getAdviceId() {
		return adviceId;
	}
	public String getAccount() {
		return account;
	}
	public String getCustomerName() {
		return customerName;
	}
	public String getDocumentNumber() {
		return documentNumber;
	}
	public Date getDate() {
		return date;
	}
	public double getLineAmount() {
		return lineAmount;
	}
	public double getTotalAmount() {
		return totalAmount;
	}
	public String getStatus() {
		return status;
	}
	public String getText() {
		return text;
	}
	public String getTransactionOpenInERP() {
		return transactionOpenInERP;
	}
	public double getRemitAmountMatchInERP() {
		return remitAmountMatchInERP;
	}
	public String getClearedInERP() {
		return clearedInERP;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setAdviceId(String adviceId) {
		this.adviceId = adviceId;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setLineAmount(double lineAmount) {
		this.lineAmount = lineAmount;
	}
	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setTransactionOpenInERP(String transactionOpenInERP) {
		this.transactionOpenInERP = transactionOpenInERP;
	}
	public void setRemitAmountMatchInERP(double remitAmountMatchInERP) {
		this.remitAmountMatchInERP = remitAmountMatchInERP;
	}
	public void setClearedInERP(String clearedInERP) {
		this.clearedInERP = clearedInERP;
	}

	public String getDateAsString() {
		return dateAsString;
	}

	public void setDateAsString(String dateAsString) {
		this.dateAsString = dateAsString;
	}
	
	
	
	
}
