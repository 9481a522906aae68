/*
 * Holds one receivable item's data as a mutable bean: document number, amount, currency, due date,
 * cleared status, company and customer codes, and a list of messages that is created on first use.
 * A static helper orders an array of these items by due date, and main runs that helper on three
 * sample items.
 */
package com.ibm.dba.solutions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AccountReceivable {

	private String clearedStatus;
	private String documentNumber;
	private String documentType;
	private Date documentDate;
	private String postingKey;
	private double amount;
	private String currency;
	private String text;
	private String account;
	private String status;
	private List<String> messages;
	private Date dueDate;
	private String customerCode;
	private String companyCode;

    public void addMessage(String message) {
    	if( messages == null) {
    		messages = new ArrayList<String>();
    	}
    	// Messages are appended in call order and duplicates are kept; the list stays null until
    	// the first call.
    	messages.add(message);
    	
    }
	
	public String getClearedStatus() {
		return clearedStatus;
	}
	public String getDocumentNumber() {
		// Each call writes a line to standard output, so code that loops over many items, such as
		// the open-item check in RemittanceAdvice, prints once per item it inspects.
		System.out.println("Invoked GET DOC NUMBER " + this.documentNumber);
		return documentNumber;
	}
	public String getDocumentType() {
		return documentType;
	}
	public Date getDocumentDate() {
		return documentDate;
	}
	public String getPostingKey() {
		return postingKey;
	}
	public double getAmount() {
		return amount;
	}
	public String getCurrency() {
		return currency;
	}
	public String getText() {
		return text;
	}
	public String getAccount() {
		return account;
	}
	public void setClearedStatus(String clearedStatus) {
		this.clearedStatus = clearedStatus;
	}
	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}
	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}
	public void setDocumentDate(Date documentDate) {
		this.documentDate = documentDate;
	}
	public void setPostingKey(String postingKey) {
		this.postingKey = postingKey;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	
	
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	

	
	public Date getDueDate() {
		return dueDate;
	}
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	
	/**
	 * Arrays.asList wraps inputArray without copying it, so Collections.sort reorders the caller's
	 * array itself; the returned array is a separate copy in the same order. A null element in the
	 * array makes compare throw a NullPointerException.
	 */
	public static AccountReceivable[]  sortByDueDate(AccountReceivable[] inputArray) {
		Comparator<AccountReceivable> comp = new Comparator<AccountReceivable>() {
                @Override
                public int compare(AccountReceivable c1, AccountReceivable c2) {
                    // An item with no due date sorts after every item that has one, rather than
                    // throwing.
                    if(c1.getDueDate() != null && c2.getDueDate()!=null) {
                    	// Both dates are present, so they are ordered by their millisecond values,
                    	// earliest first.
                    	return Long.valueOf(c1.getDueDate().getTime()).compareTo(Long.valueOf(c2.getDueDate().getTime()));
                    } else {
                    	// Tracing the subtraction: c1 without a date and c2 with one gives 1 - 0 =
                    	// 1, so c1 sorts later; the reverse gives -1; two missing dates give 0 and
                    	// keep their relative order, since the sort is stable.
                    	return (c1.getDueDate() == null ? 1 : 0) - (c2.getDueDate() == null ? 1 : 0);
                    }
                }
            };
            List<AccountReceivable> arList = Arrays.asList(inputArray);
            Collections.sort(arList, comp);
            return arList.toArray(new AccountReceivable[0]);
	}
	
	public static void main (String[] args) throws ParseException{
		
		AccountReceivable[] arList = new AccountReceivable[3];
		arList[0] = new AccountReceivable();
		arList[0].account = "110";
		arList[0].dueDate =  (new SimpleDateFormat("dd-MM-yyyy").parse("21-04-2020"));
		
		arList[1] = new AccountReceivable();
		arList[1].account = "111";
		arList[1].dueDate =  (new SimpleDateFormat("dd-MM-yyyy").parse("23-03-2020"));
		
		arList[2] = new AccountReceivable();
		arList[2].account = "112";
		arList[2].dueDate =  (new SimpleDateFormat("dd-MM-yyyy").parse("14-05-2020"));
		
		// The return value is discarded, but the sort has already reordered arList itself, so the
		// print shows the accounts by due date: 111 110 112.
		sortByDueDate(arList);
		System.out.println(arList[0].account + " " +arList[1].account + " " +arList[2].account);
	}
	
	public String getCustomerCode() {
		return customerCode;
	}
	public String getCompanyCode() {
		return companyCode;
	}
	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	
	
}
