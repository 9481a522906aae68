/*
 * Holds one bank line item: account, text, amount, document number and company and customer codes.
 * It also holds a match score that callers add to, and two lists that are created on first add,
 * one of near-matching account strings and one of matching receivable document numbers.
 */
package com.ibm.dba.solutions;

import java.util.ArrayList;
import java.util.List;

public class BankLineItem {

	private String account;
	private String text;
	private List<String> nearMatchingAccounts;
	private List<String> matchingARs;
	private String documentNumber;
	private double amount;
	/**
	 * Starts at 0 and changes only through addToMatchScore or setMatchScore.
	 */
	private int matchScore = 0;
	private String companyCode;
	private String customerCode;
	
	
	public void updateNearMatchingAccounts(Customer[] customerList) {
		
	}
	
	/**
	 * The list is created on the first call; later calls append in order, and the same document
	 * number can appear more than once.
	 */
	public void addToMatchingARs(String docNumber) {
		if(matchingARs == null ) {
			matchingARs = new ArrayList<String>();
		}
		
		matchingARs.add(docNumber);
	}
	
	
	/**
	 * No bounds are applied: a negative value lowers the score, and a sum past Integer.MAX_VALUE
	 * wraps around to a negative number.
	 */
	public void addToMatchScore( int scoreToAdd) {
		matchScore += scoreToAdd;
	}
	
	/**
	 * Appends to whatever list is current, including one supplied through setNearMatchingAccounts.
	 * If that setter was given null, the next call here creates a fresh list.
	 */
	public void addNearMatchingAccount(String nearAccount) {
		if(nearMatchingAccounts == null ) {
			nearMatchingAccounts = new ArrayList<String>();
		}
		
		nearMatchingAccounts.add(nearAccount);
		
	}
	public String getAccount() {
		return account;
	}
	public String getText() {
		return text;
	}
	public List<String> getNearMatchingAccounts() {
		return nearMatchingAccounts;
	}
	public String getDocumentNumber() {
		return documentNumber;
	}
	public double getAmount() {
		return amount;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setNearMatchingAccounts(List<String> nearMatchingAccounts) {
		this.nearMatchingAccounts = nearMatchingAccounts;
	}
	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public int getMatchScore() {
		return matchScore;
	}
	public void setMatchScore(int matchScore) {
		this.matchScore = matchScore;
	}
	
	

	
	
	public String getCompanyCode() {
		return companyCode;
	}
	public String getCustomerCode() {
		return customerCode;
	}
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	
	
	
}
