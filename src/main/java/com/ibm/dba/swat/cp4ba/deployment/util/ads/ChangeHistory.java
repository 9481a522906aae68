/*
 * Turns a JSON commit log into a list of commit entries sorted newest first, with helpers that
 * return the newest commit and look for a tag name. The constructor reads "log.totalSize" and
 * turns each element of "log.objects" into an inner entry. Each entry converts its numeric commit
 * time to a local date-time in the system time zone and collects its tags by name. Sorting happens
 * once, right after parsing.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import com.ibm.dba.swat.cp4ba.util.DateUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeHistory  {
	public String				org;
	public String				repo;
	/**
	 * Taken from the log as reported, not counted from the parsed list, so it can differ from
	 * objects.size().
	 */
	public int 					totalSize;
	public String				branchHeadCommitId;
	public String				userBaseCommitId;

	public List<Object>  		objects = new ArrayList<Object>();

	public ChangeHistory(JSONObject json) {
		if (json.has("log")) {
			JSONObject logObj = json.getJSONObject("log");
			totalSize = logObj.has("totalSize")? logObj.getInt("totalSize") : 0;
			if (logObj.has("objects")) {
				JSONArray objectsArr = logObj.getJSONArray("objects");
				for (int i=0;i<objectsArr.length();i++) {
					objects.add(new Object(objectsArr.getJSONObject(i)));
				}
				// getLatestCommit depends on this sort having put the newest commit at index 0.
				Collections.sort(objects);
			}
		}
	}

	public class Object implements Comparable<Object> {
		public String				author;
		public String 				commit;
		public String				commitMessage;
		public long 				commitTime;
		public LocalDateTime 		commitTimeObj;
		public String				authorEmail;
		public Map<String, String> 	tags = new HashMap<String, String>();

		public Object(JSONObject json) {
			author = json.has("author")? json.getString("author") : null;
			authorEmail = json.has("authorEmail")? json.getString("authorEmail") : null;
			commit = json.has("commit")? json.getString("commit") : null;
			commitMessage = json.has("commitMessage")? json.getString("commitMessage") : null;
			// A missing commit time becomes 0 and is still passed to the converter.
			commitTime = json.has("commitTime")? json.getLong("commitTime") : 0;
			commitTimeObj = DateUtil.convertADSIntegerTimeToLocalDateTime(ZoneId.systemDefault(), commitTime);
			if (json.has("tags")) {
				JSONArray tagsArr = json.getJSONArray("tags");
				for (int i=0; i<tagsArr.length(); i++) {
					JSONObject tagObj = tagsArr.getJSONObject(i);
					if (tagObj.has("tagName")) {
						// A tag without a message is stored with a null value, so doesTagExist
						// still finds it by name; a repeated tag name keeps the last message.
						this.tags.put(tagObj.getString("tagName"), tagObj.has("tagMessage")? tagObj.getString("tagMessage") : null);
					}
				}
			}
		}
		
		public String toString() {
			return "Object - author '" + author + "' (authorEmail '" + authorEmail + "'), commitTime '" + commitTimeObj + "' (" + commitTime + "), commit '" + commit + "', commitMessage '" + commitMessage + "'";
		}

		@Override
		public int compareTo(Object o) {
			// we always want to have the newest first
			return o.commitTimeObj.compareTo(commitTimeObj);
		}
	}
	
	public Object getLatestCommit() {
		// Throws IndexOutOfBoundsException when the log held no objects.
		return objects.get(0);
	}
	
	public boolean doesTagExist(String tag) {
		for (Object object : this.objects) {
			if (object.tags.containsKey(tag)) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return "ChangeHistory - totalSize '" + totalSize + "', Change History:\n" + objects;
	}
}
