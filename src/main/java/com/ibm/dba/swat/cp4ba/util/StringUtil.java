package com.ibm.dba.swat.cp4ba.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static int countChar(String s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) count++;
		}
		return count;
	}

	public static String getRandomAlphaNumericString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
		}
		return sb.toString();
	}

	/**
	 * Splits at "\r\n", "\n" or "\r"; a null text gives an empty list. Trailing empty lines are
	 * dropped, so a text ending in a line break gives no empty last line.
	 */
	public static List<String> splitStringIntoListByNL(String text) {
		List<String> result = new ArrayList<String>();
		if (text != null) {
			for (String line : text.split("\r\n|\n|\r")) {
				result.add(line);
			}
		}
		return result;
	}
}
