/*
 * Builds a RemittanceAdvice from extracted pages and filters it against receivable items. For each
 * table, rows above a header row are dropped; the header is found by fuzzy-matching the caller's
 * header phrase. The invoice, amount and date columns are then located by alias lists, and each
 * later row becomes a Remittance while its amount is added to a running total. After all pages,
 * that total is compared in whole cents with the numbers found in the last block of the last page;
 * the first equal candidate becomes totalAmount. createValidRemittancesFromARs later returns a
 * copy that keeps only lines with an open receivable and lowers the total by each dropped line.
 */
package com.ibm.dba.solutions;

import baca.Block;
import baca.Page;
import baca.Table;
import baca.TableRow;

import com.ibm.dba.solutions.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemittanceAdvice implements Cloneable {

	private String fileName;
	private String account;
	private String customerName;
	private int numRows;
	private double totalAmount;
	private Date paymentDate;

	
	// status of extraction, reconciliation, ERP linking
	private String extractedSuccessfully;
	private String reconciledSuccessfully;
	private String linkedWithPayment;
	private String paymentId;
	private String reconcilledSuccessfully;
	private String clearedInERP;
	
	public void addMessage(String message) {
    	if( messages == null) {
    		messages = new ArrayList<String>();
    	}
    	// The list is created on the first call; getMessages returns null until then.
    	messages.add(message);
    	
    }
	
	
	/**
	 * Starts as an empty ArrayList, so the builder can add to getRemittances() directly.
	 * createValidRemittancesFromARs casts this list to ArrayList, so replacing it with another
	 * List type breaks that method.
	 */
	private List<Remittance> remittances = new ArrayList<Remittance>();
	private String status;
	private List<String> messages;
	private String remitAdviceId;
	private String customerId;
	private String companyCode;
	
	public String getFileName() {
		return fileName;
	}
	public String getAccount() {
		return account;
	}
	public String getCustomerName() {
		return customerName;
	}
	public int getNumRows() {
		return numRows;
	}
	public double getTotalAmount() {
		return totalAmount;
	}
	public Date getPaymentDate() {
		return paymentDate;
	}
	public String getExtractedSuccessfully() {
		return extractedSuccessfully;
	}
	public String getReconciledSuccessfully() {
		return reconciledSuccessfully;
	}
	public String getLinkedWithPayment() {
		return linkedWithPayment;
	}
	public String getPaymentId() {
		return paymentId;
	}
	public String getReconcilledSuccessfully() {
		return reconcilledSuccessfully;
	}
	public String getClearedInERP() {
		return clearedInERP;
	}
	public List<Remittance> getRemittances() {
		return remittances;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public void setNumRows(int numRows) {
		this.numRows = numRows;
	}
	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}
	public void setPaymentDate(Date paymentDate) {
		this.paymentDate = paymentDate;
	}
	public void setExtractedSuccessfully(String extractedSuccessfully) {
		this.extractedSuccessfully = extractedSuccessfully;
	}
	public void setReconciledSuccessfully(String reconciledSuccessfully) {
		this.reconciledSuccessfully = reconciledSuccessfully;
	}
	public void setLinkedWithPayment(String linkedWithPayment) {
		this.linkedWithPayment = linkedWithPayment;
	}
	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}
	public void setReconcilledSuccessfully(String reconcilledSuccessfully) {
		this.reconcilledSuccessfully = reconcilledSuccessfully;
	}
	public void setClearedInERP(String clearedInERP) {
		this.clearedInERP = clearedInERP;
	}
	public void setRemittances(List<Remittance> remittances) {
		this.remittances = remittances;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	
	/*
	 for the given list of AR, verify the incoming remit advice 
	 remove lines that does not have an Open AR
	 re-calculate total by subtracting removed line item amounts
	*/
	public static RemittanceAdvice createValidRemittancesFromARs(List<AccountReceivable> arList, RemittanceAdvice ra) throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so newRa at first shares ra's remittance and message
		// lists. Building a new list and setting it on newRa leaves ra's own lines and total
		// unchanged.
		RemittanceAdvice newRa = (RemittanceAdvice)ra.clone();
		ArrayList<Remittance> newRemitList = new ArrayList<Remittance>();
		ArrayList<Remittance> existingRemits = (ArrayList) ra.getRemittances();
		for(Remittance r: existingRemits) {
				if( isOpenARPresentForRemittance(arList, r)) {
					newRemitList.add(r);
				} else {
					// The clone's total is reduced by each dropped line: a total of 300.0 with a
					// dropped line of 120.0 becomes 180.0. An empty arList drops every line.
					double updatedAmount = newRa.getTotalAmount() - r.getLineAmount();
					newRa.setTotalAmount(updatedAmount);
				}
		}
		newRa.setRemittances(newRemitList);
		return newRa;
		
	}
	
	private static boolean isOpenARPresentForRemittance(List<AccountReceivable> arList, Remittance r) {
		boolean openARPresent = false;
		for(AccountReceivable ar: arList ) {
			// Matching requires an equal document number and a cleared status other than "Yes",
			// ignoring case. A receivable with a null document number or null cleared status
			// throws a NullPointerException. There is no early exit, so every receivable is
			// checked.
			if( ar.getDocumentNumber().equals(r.getDocumentNumber()) && !( ar.getClearedStatus().equalsIgnoreCase("Yes"))) {
				openARPresent = true;
			}
		}
		return openARPresent;
	}
	
	
	public static void main(String[] args) {
		String value = " This contains an amount $93,393.93 and USD389,393 can you find them?";
		// In the sample text this matches comma-grouped numbers with optional two decimals:
		// "93,393.93" from "$93,393.93" and "389,393" from "USD389,393".
		Pattern MY_PATTERN = Pattern.compile("\\d{1,3}(,\\d{3})*(\\.\\d\\d)?|\\.\\d\\d");
	    Matcher m = MY_PATTERN.matcher(value);
	    while (m.find()) {
	     String s = m.group();
	     System.out.println(" Match found: " +s);
	    }
	}
	
	/* 
	 *  COLLECT ALL THE AMOUNTS FROM THE LAST BLOCK SO THEY CAN BE
	 *  COMPARED WITH THE TOTAL OF THE EXTRACTED LINE ITEMS
	 */
	private ArrayList<Double> getRemittanceAdviceAmounts(Block[] blockList){
		System.out.println(" --- CHECKING FOR TOTAL AMOUNT --- ");
		ArrayList<Double> totalAmounts = new ArrayList<Double>();
		double initialValue = 0;
		// The list always begins with 0.0, even for null or empty input, so a table whose lines
		// sum to zero, or that yields no lines, matches this first candidate.
		totalAmounts.add(new Double(initialValue));
		
		if( blockList == null || blockList.length == 0) {
			return totalAmounts;
		}
	 	
		
		int blockLength = blockList.length;
		// Only the last block of the array is read; other blocks add no candidates.
		Block lastBlock = blockList[blockLength - 1];
		String blockText = lastBlock.getCompleteText();
		System.out.println("---- BLOCK TEXT ---- " +  blockText);
		// Commas are stripped before matching, so "1,234.50" is read as 1234.50. Every number left
		// in the text becomes a candidate, not only labelled totals.
		blockText = blockText.trim().replace(",", "");
		
		// The decimal alternative comes first, so "12.50" is one match rather than "12" and "50".
		Pattern PATTERN = Pattern.compile("\\d+\\.\\d+|\\d+");
	    Matcher m = PATTERN.matcher(blockText);
	    while (m.find()) {
	     String s = m.group();
	     System.out.println(" Total Amount match found: " +s);
	     double value = Double.parseDouble(s);
	     System.out.println(" Parsed Value : " +value);
	     totalAmounts.add(new Double(value));
	    }
	
	    return totalAmounts;
		
	}
	
	
	
	/**
	 * The headers phrase is split on spaces for fuzzy scoring. Null or empty pages give a blank
	 * advice. Any exception thrown while building is printed and caught, and the partly filled
	 * advice is still returned.
	 */
	public static RemittanceAdvice createRemittanceAdviceFromCA(Page[] pageList, String headers) {
		
		System.out.println(" --- CREATING REMIT ADVICE --- ");
		RemittanceAdvice ra = new RemittanceAdvice();
		if( pageList == null || pageList.length == 0) {
			return ra;
		}
		try {
					
			int listSize = pageList.length;
			
			// Candidate totals are read from the last page's blocks before any table is processed.
			ArrayList<Double> totalAmounts = ra.getRemittanceAdviceAmounts(pageList[listSize -1].BlockList);
			
			double runningTotal = 0.0;
			// Cells are joined with this separator and split with Pattern.quote, because "$" is a
			// regex metacharacter and would otherwise break the split.
			String delim = "#@#$";
			// Shared across all pages and tables; a table with no header row found keeps the value
			// from an earlier table.
			int headerRowLength = 0;
			
			for(Page page: pageList ) {
				
				// A page without tables, such as a last page holding only the totals, is skipped.
				if( page == null || page.TableList == null || page.TableList.length == 0) {
					continue;
				}
				
				Table[] tableList  = page.TableList;
				
				int tabLength = 0;
				if( tableList != null && tableList.length > 0 ) {
					tabLength	= tableList.length;
				}
				
				for(int t = 0; t < tabLength; t++) {
					
					ArrayList<TableRow> rowList = (ArrayList<TableRow>) page.TableList[t].RowList;
					
					ListIterator<TableRow> iter = rowList.listIterator();
					
					// drop the rows above the header row
					while(iter.hasNext()) {

					TableRow tr = iter.next();
					String rowText = tr.getCompleteText();
					System.out.println(" -- ROW TEXT --- " + rowText );
					
					
					// A header needs a fuzzy score of at least 2 and at least three cells. Every
					// row above it is removed from the page's own row list through the iterator.
					// If no row qualifies, the list ends up empty and the table adds nothing.
					if (ra.stringContainsFuzzy(rowText, headers) >= 2 && tr.CellList.size() >= 3) {
					     // This count comes from the no-argument text split on commas; data rows
					     // below are split on delim instead.
					     headerRowLength = rowText.split(",").length;	
					     System.out.println(" HEADER ROW LENGTH " + headerRowLength);
					     break;
					} else {
						iter.remove();
					}
					}
					
					boolean isFirstRow = true;
					int invoiceColIndex = -1;
					int amountColIndex = -1;
					int dateColIndex = -1;
					for(TableRow tableRow: rowList) {
						System.out.println(" --- ACTUAL TABLE ---");
		        		String tableRowText = tableRow.getCompleteText(delim);
		        		System.out.println(tableRowText); 			
		        		if( isFirstRow) {
		        			// After removal, the first row left is the header, and its cells give
		        			// the column indexes. If any of the three columns is not found, this
		        			// table is abandoned.
		        			invoiceColIndex = ra.getInvoiceNumColumnIndex(tableRowText, delim);
		        			amountColIndex = ra.getAmountColumnIndex(tableRowText, delim);
		        			dateColIndex = ra.getDateColumnIndex(tableRowText, delim);
		        			isFirstRow = false;
		        			if( invoiceColIndex < 0 ||  amountColIndex < 0 || dateColIndex < 0) {
		        				break;
		        			}
		        		} else {
		        			System.out.println(" INDEXES ARE " + invoiceColIndex + " " + amountColIndex + " " + dateColIndex);
		        			System.out.println(" tableRowText " + tableRowText);
		        			String[] tableRowTextArray = tableRowText.split(Pattern.quote(delim));
		        			System.out.println(" table row num cols " + tableRowTextArray.length);
		        			// A row with fewer cells than the header count ends this table: the
		        			// loop breaks rather than skipping, so any rows after it are ignored.
		        			if( tableRowText == null || tableRowTextArray.length < headerRowLength) {
		        				break;
		        			} else {
		        				
		        				String invoiceNumber =  tableRowTextArray[invoiceColIndex];
		        				// Commas are removed, so "1,250.00" parses as 1250.0. An empty
		        				// cell counts as 0.0 and still produces a line. Non-numeric text
		        				// throws a NumberFormatException, which the outer catch absorbs,
		        				// and this skips all remaining pages and the total check.
		        				String amountAsString =  tableRowTextArray[amountColIndex].trim().replace(",", "");
		        				double lineAmount = 0.0;
		        				if( amountAsString != null && !amountAsString.isEmpty()) {
		        					lineAmount = Double.parseDouble(amountAsString);
		        				} 
		        				runningTotal += lineAmount;
		        				String asDate =  tableRowTextArray[dateColIndex].trim();
		        				
		        				System.out.println("Invoice Num: " + invoiceNumber + " Amount: " + lineAmount + " Date: " + asDate);
		        				Remittance rem = new Remittance();
		        				rem.setDocumentNumber(invoiceNumber.trim());
		        				rem.setLineAmount(lineAmount);
		        				Date date  = DateUtils.parseDate(asDate);
		        				if( date != null) {
		        					rem.setDate(date);
		        				}
		        		
		        				rem.setDateAsString(asDate);
		        				ra.getRemittances().add(rem);
		        				
		        			}
		        		}
					}
						
				}
				
			}	
			
			
			// The candidates are tried in order and the first equal one wins; the leading 0.0 is
			// tried first. For example, a running total of 1250.004 and a candidate of 1250.0 both
			// round to 125000 cents and match.
			for(Double remitTotal: totalAmounts) {
				 System.out.println(" Remit total " + runningTotal);
			     // The Double is unboxed and compared in whole cents. totalAmount is set only when the
			     // summed line amounts equal a candidate to the cent, and otherwise stays 0.
			     if( Math.round(remitTotal * 100) == Math.round(runningTotal * 100)) {
			    	 System.out.println(" Extracted total " + remitTotal);
			    	 ra.totalAmount = remitTotal;
			    	 break;
			     }
			}
			
		} catch ( Exception e) {
			e.printStackTrace();
		}
		return ra;
	}
	
	private int getInvoiceNumColumnIndex(String csvText, String delim) {
		String invoiceAliases = "Invoice,Invoice No.,Invoice No,Invoice Num,Invoice Number,Reference No.,Reference Number,Our Reference,Reference";
		String[] invoiceWords = invoiceAliases.split(",");
		
		String[] inputTextWords = csvText.split(Pattern.quote(delim));
		 System.out.println(" inputTextWords " +inputTextWords );
		int index = -1;
		// Cells are scanned left to right, and the first cell containing any alias and not
		// containing "date" wins. "Invoice No." qualifies, "Invoice Date" does not, and -1 means
		// no cell matched.
		for( int i=0; i < inputTextWords.length; i++) {
			String inputWord = inputTextWords[i].trim().toLowerCase();
			for(int j=0; j < invoiceWords.length; j++) {
				
				System.out.println(" inputWord " +invoiceWords[j] );
				if( inputWord.contains(invoiceWords[j].toLowerCase() ) && !(inputWord.contains("date"))) {
						index = i;
						break;
				}
			}
			if(index >= 0) {
				return index;
			}
		}
		
		return index;
	}
	
		
	private int getDateColumnIndex(String csvText, String delim) {
		String dateAliases = "Invoice Date,Date,Invoiced Date,Dated";
		String[] dateWords = dateAliases.split(",");

		String[] inputTextWords = csvText.split(Pattern.quote(delim));
		int index = -1;
		// Because the alias "Date" is itself checked, any cell containing "date" qualifies, such
		// as "Invoice Date" or "Payment Date". The leftmost one wins.
		for( int i=0; i < inputTextWords.length; i++) {
			String inputWord = inputTextWords[i].trim().toLowerCase();
			for(int j=0; j < dateWords.length; j++) {
				if( inputWord.contains(dateWords[j].toLowerCase()) && inputWord.contains("date")) {
						index = i;
						break;
				}
			}
			if(index >= 0) {
				return index;
			}
		}
		return index;
	}
	
	private int getAmountColumnIndex(String csvText, String delim) {
	
		String amountAliases = "Net Amount,Total Amount,Invoice Amount,Amount,Value,Net,Payment,Gross,Amount.";

		String[] amountWords = amountAliases.split(",");

		String[] inputTextWords = csvText.split(Pattern.quote(delim));
		int index = -1;
		// The first cell containing any alias wins, and some aliases are broad: "Payment Date"
		// matches through "payment", and any cell containing "net" or "value" also matches.
		for( int i=0; i < inputTextWords.length; i++) {
			String inputWord = inputTextWords[i].trim().toLowerCase();
			for(int j=0; j < amountWords.length; j++) {
				if( inputWord.contains(amountWords[j].toLowerCase())) {
						index = i;
						break;
				}
			}
			if(index >= 0) {
				return index;
			}
		}
		
		return index;
	
	}
	
	
	/**
	 * Scores how well target appears in source, ignoring case. The whole phrase found gives 10;
	 * every word found gives 8 or 6; more than half found gives 3; at least two found gives 2;
	 * otherwise 0. Words are matched as substrings, so "no" also matches inside "note". For
	 * example, target "invoice amount date" against "invoice no, amount" finds 2 of 3 words, and 2
	 * > 3/2 = 1, so the score is 3.
	 */
	private int stringContainsFuzzy( String source, String target) {
		
		String sourceL = source.toLowerCase();
		String targetL = target.toLowerCase();
		
		// if t exists just as-is in s, then, we have a match
		if (sourceL.contains(targetL)) {
			return 10;
		}
		
		// if just separate words exist, distributed in S, then give it a higher score if they are close together
		String[] words = targetL.split(" ");
		int numWords = words.length;
		int numExactMatches = 0;
		// Starting first at numWords and last at 0 means the first matching word sets both. The
		// indexes are word positions in target, not in source.
		int firstMatchIndex = numWords;
		int lastMatchIndex = 0;
		int proximity;	
		for (int loop = 0 ; loop < numWords; loop++) {
			if (sourceL.contains(words[loop])) {
				numExactMatches++;
				if (loop > lastMatchIndex) {
					lastMatchIndex = loop;
				}
				if (loop < firstMatchIndex) {
					firstMatchIndex = loop;
				}
			}
		}
		
		// check if we have at least one exact match
		if (numExactMatches == 0) {
			return 0;
		}
		
		// get proximity 
		proximity = lastMatchIndex - firstMatchIndex;
		if (numExactMatches == numWords) {
			// all words exist in S. give higher score if they are very close together
			if (proximity <= numWords * 2){
				return 8;
			} else {
				return 6;
			}
		}

		// see if more than half of the words matched exactly - give medium score
		if (numExactMatches > numWords / 2) {
			return 3;
		}
		
		// give low score if at least 2 matched exactly
		if (numExactMatches > 1) {
			return 2;
		} 
		
		return 0;
	}
	
	
	

	
	public String getRemitAdviceId() {
		return remitAdviceId;
	}
	public void setRemitAdviceId(String remitAdviceId) {
		this.remitAdviceId = remitAdviceId;
	}
	public String getCustomerId() {
		return customerId;
	}
	public String getCompanyCode() {
		return companyCode;
	}
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	/**
	 * Returns the live list, or null if no message has been added.
	 */
	public List<String> getMessages() {
		return messages;
	}

	


	
	

	
}
