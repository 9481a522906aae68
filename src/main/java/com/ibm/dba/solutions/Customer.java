package com.ibm.dba.solutions;

/**
 * A customer whose accounts a bank line item can be matched against (see
 * BankLineItem.updateNearMatchingAccounts).
 */
public class Customer {

}
