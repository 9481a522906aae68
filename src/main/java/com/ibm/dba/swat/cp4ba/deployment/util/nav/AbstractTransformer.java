package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the navigator read-modify-write objects (desktops, repository details). What the
 * navigator returns on a read differs from what its save services accept; transformToOutput turns
 * the read JSON into the save JSON, key by key and level by level, as the subclass's action maps
 * say.
 */
public abstract class AbstractTransformer extends AbstractBaseResult {

	/**
	 * What happens to a key's value on the way out.
	 */
	public enum TF {
		REMOVE,
		TO_STRING,
		STRING_TO_BOOLEAN,
		COLLATEJSON_TO_STRING,
		EMPTYSTRING_TO_NULL,
		NULLSTRING_TO_EMPTYARRAY,
		RENAME,
		TRANSFORM_P8REPO_ADMINUSERIDS,
		TRANSFORM_P8REPO_ADMINGROUPIDS,
		TRANSFORM_DESKTOP_APPNAMEVALUELABELS,
		TRANSFORM_DESKTOP_MOBILEFEATURES,
		TRANSFORM_DESKTOP_OFFICECUSTOMCMDS,
		TRANSFORM_DESKTOP_DESKTOPFEATURES
	}

	/**
	 * One transform action; name and newName are used by RENAME and by the entries to add, source
	 * holds the object the desktop transforms read from.
	 */
	public static class Container {
		public final String name;
		public final String newName;
		public final boolean isForCopy;
		public final JSONObject source;
		public final TF tf;

		public Container(TF tf) {
			this(null, null, false, null, tf);
		}

		public Container(String name, String newName, TF tf) {
			this(name, newName, false, null, tf);
		}

		public Container(String name, boolean isForCopy, JSONObject source, TF tf) {
			this(name, null, isForCopy, source, tf);
		}

		private Container(String name, String newName, boolean isForCopy, JSONObject source, TF tf) {
			this.name = name;
			this.newName = newName;
			this.isForCopy = isForCopy;
			this.source = source;
			this.tf = tf;
		}
	}

	public static final Container REMOVE = new Container(TF.REMOVE);
	public static final Container TO_STRING = new Container(TF.TO_STRING);
	public static final Container STRING_TO_BOOLEAN = new Container(TF.STRING_TO_BOOLEAN);
	public static final Container COLLATEJSON_TO_STRING = new Container(TF.COLLATEJSON_TO_STRING);
	public static final Container EMPTYSTRING_TO_NULL = new Container(TF.EMPTYSTRING_TO_NULL);
	public static final Container NULLSTRING_TO_EMPTYARRAY = new Container(TF.NULLSTRING_TO_EMPTYARRAY);
	public static final Container TRANSFORM_P8REPO_ADMINUSERIDS = new Container(TF.TRANSFORM_P8REPO_ADMINUSERIDS);
	public static final Container TRANSFORM_P8REPO_ADMINGROUPIDS = new Container(TF.TRANSFORM_P8REPO_ADMINGROUPIDS);

	/**
	 * Returns a new object: each key of input at this level gets the action mapped for it (none
	 * means copied as is, nested objects are walked one level deeper), then the entries listed to
	 * add at this level are put in from their source.
	 */
	public static JSONObject transformToOutput(Map<Integer, Map<String, Container>> actions, Map<Integer, List<Container>> adds, int level, JSONObject input) {
		JSONObject result = new JSONObject();
		Map<String, Container> levelActions = actions.get(level);
		for (String key : input.keySet()) {
			Object value = input.get(key);
			Container action = levelActions != null ? levelActions.get(key) : null;
			if (action == null) {
				result.put(key, value instanceof JSONObject ? transformToOutput(actions, adds, level + 1, (JSONObject) value) : value);
				continue;
			}
			switch (action.tf) {
				case REMOVE:
					break;
				case TO_STRING:
					result.put(key, value == JSONObject.NULL ? "" : String.valueOf(value));
					break;
				case STRING_TO_BOOLEAN:
					result.put(key, value instanceof Boolean ? value : Boolean.parseBoolean(String.valueOf(value)));
					break;
				case EMPTYSTRING_TO_NULL:
					result.put(key, "".equals(value) ? JSONObject.NULL : value);
					break;
				case NULLSTRING_TO_EMPTYARRAY:
					result.put(key, value == JSONObject.NULL || "null".equals(value) || "".equals(value) ? new JSONArray() : value);
					break;
				case RENAME:
					result.put(action.newName, value);
					break;
				case TRANSFORM_P8REPO_ADMINUSERIDS:
				case TRANSFORM_P8REPO_ADMINGROUPIDS:
					result.put(key, toIds(value));
					break;
				default:
					// COLLATEJSON_TO_STRING and the desktop transforms: the save services take
					// these structures as JSON text
					result.put(key, String.valueOf(value));
			}
		}
		List<Container> levelAdds = adds.get(level);
		if (levelAdds != null) {
			for (Container add : levelAdds) {
				if (add.source != null && add.source.has(add.name)) {
					result.put(add.newName != null ? add.newName : add.name, add.source.get(add.name));
				}
			}
		}
		return result;
	}

	/**
	 * An array of principal objects becomes the array of their ids; strings stay as they are.
	 */
	private static Object toIds(Object value) {
		if (!(value instanceof JSONArray)) {
			return value;
		}
		JSONArray in = (JSONArray) value;
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			Object entry = in.get(i);
			out.put(entry instanceof JSONObject ? ((JSONObject) entry).optString("id", null) : entry);
		}
		return out;
	}
}
