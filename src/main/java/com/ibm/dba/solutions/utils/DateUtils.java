/*
 * Turns date text into a Date by trying fixed patterns in turn on one strict SimpleDateFormat;
 * main only prints the current epoch milliseconds.
 */
package com.ibm.dba.solutions.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static void main(String args[]) {
		long val = System.currentTimeMillis();
		System.out.println(val);
	}

	/*
	 * Parse a date which can be in pretty formats e.g. "04-Dec-2012"
	 */
	static public Date parseDate(String asDate) {
		final SimpleDateFormat df = new SimpleDateFormat();
		// Strict parsing rejects out-of-range fields such as 32-Dec-2012 instead of rolling them
		// into the next month.
		df.setLenient(false);
		Date date = null;
		boolean parsed = false;
		if (!parsed) {
			try {
				// MMM month names follow the default locale, since the formatter has no explicit
				// locale.
				df.applyPattern("dd-MMM-yyyy");
				date = df.parse(asDate);
				parsed = true;
			} catch (final java.text.ParseException pex) {
			}
		}
		if (!parsed) {
			try {
				df.applyPattern("yyyy-MMM-dd");
				date = df.parse(asDate);
			} catch (final java.text.ParseException pex) {
			}
		}
		if (!parsed) {
			try {
				df.applyPattern("MM-dd-yyyy");
				date = df.parse(asDate);
			} catch (final java.text.ParseException pex) {
			}
		}
		if (!parsed) {
			try {
				df.applyPattern("MM/dd/yyyy");
				date = df.parse(asDate);
			} catch (final java.text.ParseException pex) {
			}
		}

		// Stays null when no pattern parses the input.
		return date;
	}

}
