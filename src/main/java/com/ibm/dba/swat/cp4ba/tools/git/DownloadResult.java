package com.ibm.dba.swat.cp4ba.tools.git;

import java.io.ByteArrayOutputStream;

/**
 * Outcome of GitManagerUtil.downloadFile: the HTTP status, the content (when kept in memory) or
 * the stored file, and how long it took.
 */
public class DownloadResult {
	public boolean success;
	public int httpStatusCode = -1;
	public String error;
	public long dureation;
	public long downloadSize = -1;
	public ByteArrayOutputStream content;
	public String encoding = "UTF-8";
	public String path;
	public String fileName;
	public boolean fileExisted;
	public boolean fileOverwritten;
}
