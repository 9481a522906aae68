package com.ibm.dba.swat.cp4ba.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers for the file transfer to and from pods.
 */
public class StreamsUtil {

	/** Copies all of in to out, then closes out (for a pod's stdin this ends the input). */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
		out.close();
	}

	public static String toString(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
