package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Class represents the result of the delete case operation, including the IDs
 * of unfiled documents reported by the server.
 *
 */
public class DeleteCaseResult extends AbstractBaseResult {
	
	/**
	 * The match is greedy and '.' stops at line ends, so each line yields at most one match,
	 * running from its first '{' to its last '}'. MULTILINE has no effect because the pattern uses
	 * no ^ or $.
	 */
	private static final String REGEX = "(\\{.*\\})";
	private static final Pattern PATTERN = Pattern.compile(REGEX, Pattern.MULTILINE);
	
	/** contains IDs of the unfiled on the server side documents */
	public List<String> unfiledDocuments = new ArrayList<>();

	/**  parses the unfiled doc. IDs out of the given error message */
	public void setUnfilledDocIdsMsg(String unfiledDocIdsMsg) {
		// Null leaves the list unchanged.
		if (unfiledDocIdsMsg == null)
			return;
		
		Matcher matcher = PATTERN.matcher(unfiledDocIdsMsg);
		
		   // Matches are appended and duplicates kept, so repeated calls add to the list. For
		   // example, "x {a,b} y" matches "{a,b}", which splits into "{a" and "b}".
		   while (matcher.find()) {
			     for (int i = 1; i <= matcher.groupCount(); i++) {
			    	 
			    	   String docIds = matcher.group(i);
			    	   String[] docIdsArr = docIds.split(",");
			    	   for(int c=0;c<docIdsArr.length;c++) {
			    		   unfiledDocuments.add(docIdsArr[c]);
			    	   }
			       }
			   }
	}
	
	@Override
	public String toString() {
	   StringBuilder sb = new StringBuilder(super.toString());
	   
	   int size = unfiledDocuments.size();
	   sb.append(", Unfiled documents: ");
	   // For example, with two IDs the output ends in ", Unfiled documents: id1, id2".
	   if (size == 0) {
		   sb.append("-none-");
	   }
	   
	   for(int i = 0; i < size; i++) {
		   sb.append(unfiledDocuments.get(i));
		   if (i < size - 1)
			   sb.append(", ");
	   }
	   
	   return sb.toString();
	}
}
