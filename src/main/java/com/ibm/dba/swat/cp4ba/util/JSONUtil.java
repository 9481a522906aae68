package com.ibm.dba.swat.cp4ba.util;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Util class providing some helpful methods for JSON processing
 *
 */
public class JSONUtil {
	
	/**
	 * Returns the JSONObject from a given path
	 * 
	 * @param source source JSON object in which should be searched
	 * @param path path which should be searched
	 * @param failIfNotFound if true an IllegalArgumentException will be thrown if the path is incomplete, or not of the expected type
	 * @return JSONObject from the path
	 * @throws IllegalArgumentException if the path is incomplete, or not of the expected type
	 */
	public static JSONObject resolveAsJSONObject(JSONObject source, String path, boolean failIfNotFound) {
		Object obj = resolve(source, path, failIfNotFound);
		
		// A null here means either a lenient miss or a JSON null at the last key. The second case
		// returns null even when failIfNotFound is true.
		if (obj == null) {
			return null;
		}

		if (obj instanceof JSONObject) {
			return (JSONObject)obj;
		}
		
		if (failIfNotFound) {
			// Reached only when a value exists but has the wrong type. Without failIfNotFound the
			// mismatch yields null.
			throw new IllegalArgumentException("Failed to resolve path '" + path + "', element found is of type '" + obj.getClass().getSimpleName() + "' instead of JSONObject");
		}
		return null;
	}
	
	/**
	 * Returns the JSONArray from a given path
	 * 
	 * @param source source JSON object in which should be searched
	 * @param path path which should be searched
	 * @param failIfNotFound if true an IllegalArgumentException will be thrown if the path is incomplete, or not of the expected type
	 * @return JSONArray from the path
	 * @throws IllegalArgumentException if the path is incomplete, or not of the expected type
	 */
	public static JSONArray resolveAsJSONArray(JSONObject source, String path, boolean failIfNotFound) {
		Object obj = resolve(source, path, failIfNotFound);
		
		if (obj == null) {
			return null;
		}

		if (obj instanceof JSONArray) {
			return (JSONArray)obj;
		}
		
		if (failIfNotFound) {
			throw new IllegalArgumentException("Failed to resolve path '" + path + "', element found is of type '" + obj.getClass().getSimpleName() + "' instead of JSONArray");
		}
		return null;
	}
	
	/**
	 * Returns the String from a given path
	 * 
	 * @param source source JSON object in which should be searched
	 * @param path path which should be searched
	 * @param failIfNotFound if true an IllegalArgumentException will be thrown if the path is incomplete, or not of the expected type
	 * @return String from the path
	 * @throws IllegalArgumentException if the path is incomplete, or not of the expected type
	 */
	public static String resolveAsString(JSONObject source, String path, boolean failIfNotFound) {
		Object obj = resolve(source, path, failIfNotFound);
		
		if (obj == null) {
			return null;
		}

		if (obj instanceof String) {
			return (String)obj;
		}
		
		if (failIfNotFound) {
			throw new IllegalArgumentException("Failed to resolve path '" + path + "', element found is of type '" + obj.getClass().getSimpleName() + "' instead of String");
		}
		return null;
	}
	
	/**
	 * Returns the Integer from a given path
	 * 
	 * @param source source JSON object in which should be searched
	 * @param path path which should be searched
	 * @param failIfNotFound if true an IllegalArgumentException will be thrown if the path is incomplete, or not of the expected type
	 * @return Integer from the path
	 * @throws IllegalArgumentException if the path is incomplete, or not of the expected type
	 */
	public static Integer resolveAsInteger(JSONObject source, String path, boolean failIfNotFound) {
		Object obj = resolve(source, path, failIfNotFound);
		
		if (obj == null) {
			return null;
		}

		// Only Integer instances pass. A numeric value held as Long, Double or another Number type
		// is treated as a type mismatch.
		if (obj instanceof Integer) {
			return (Integer)obj;
		}
		
		if (failIfNotFound) {
			throw new IllegalArgumentException("Failed to resolve path '" + path + "', element found is of type '" + obj.getClass().getSimpleName() + "' instead of Integer");
		}
		return null;
	}
	
	/**
	 * Returns the boolean from a given path
	 * 
	 * @param source source JSON object in which should be searched
	 * @param path path which should be searched
	 * @param failIfNotFound if true an IllegalArgumentException will be thrown if the path is incomplete, or not of the expected type
	 * @return boolean from the path
	 * @throws IllegalArgumentException if the path is incomplete, or not of the expected type
	 */
	public static Boolean resolveAsBoolean(JSONObject source, String path, boolean failIfNotFound) {
		Object obj = resolve(source, path, failIfNotFound);
		
		if (obj == null) {
			return null;
		}

		if (obj instanceof Boolean) {
			return (Boolean)obj;
		}
		
		if (failIfNotFound) {
			throw new IllegalArgumentException("Failed to resolve path '" + path + "', element found is of type '" + obj.getClass().getSimpleName() + "' instead of Boolean");
		}
		
		return null;
	}
	
	/**
	 * Returns the JSON element if found
	 * 
	 * @param source source JSON object in which should be searched
	 * @param path path which should be searched
	 * @param failIfNotFound if true an IllegalArgumentException will be thrown if the path is incomplete, or not of the expected type
	 * @return JSON element
	 * @throws IllegalArgumentException if the path is incomplete, or not of the expected type
	 */
	public static Object resolve(JSONObject source, String path, boolean failIfNotFound) {
		StringBuilder sb = new StringBuilder();
		// Keys are separated by "/" with no escaping, so a key that itself contains "/" cannot be
		// addressed. A leading "/" yields an empty first key, which is then looked up as is.
		String[] elems = path.split("/");
		int size = elems.length;
		Object obj = null;
		
		for (int i=0; i<size; i++) {
			// sb keeps the path resolved so far, used only in exception messages.
			sb.append("/").append(elems[i]);

			if (obj == null) {
				obj = getElement(source, elems[i], sb.toString(), failIfNotFound);
			} else {
				obj = getElement((JSONObject)obj, elems[i], sb.toString(), failIfNotFound);
			}

			// Only a JSONObject may sit before the last key, so for every later step obj is a
			// JSONObject and the cast in the else branch cannot fail.
			if (i < size-1 && !(obj instanceof JSONObject)) {
				// path is incomplete as there are more keys in the path, but the current element is null or not a JSONObject
				if (failIfNotFound) {
					throw new IllegalArgumentException("Key '" + elems[i] + "' as part of path '" + sb.toString() + "' is either null or not a JSONObject, therefore path '" + path + "'");
				} else {
					return null;
				}
			}
		}
		
		return obj;
	}

	/**
	 * Returns the current element in the given JSONObject for the given key
	 * 
	 * @param obj JSON object in which should be searched
	 * @param elem key to be searched
	 * @param currentPath already resolved path, for exception handling
	 * @param failIfNotFound if true an IllegalArgumentException will be thrown if the key is missing
	 * @return JSON element for the given key
	 * @throws IllegalArgumentException key is not found in the JSON object
	 */
	private static Object getElement(JSONObject obj, String elem, String currentPath, boolean failIfNotFound) {
		if (obj.has(elem)) {
			// A key that is present but holds JSON null returns null without throwing, even when
			// failIfNotFound is true. Only an absent key throws.
			if (!obj.isNull(elem)) {
				return obj.get(elem);
			}
		} else {
			if (failIfNotFound) {
				throw new IllegalArgumentException("Key '" + elem + "' not found in path '" + currentPath + "'");
			}
		}
		
		return null;
	}
	
	/* ##############################################################
	 * 
	 * From here comparison methods
	 */
	/**
	 * Compares two JSON objects for equality.
	 * Only checks what's in sourceObject and whether the same data is in baseObject
	 * If baseObject has more data than the result is still true!
	 * 
	 * @param source main JSONObject for comparison
	 * @param base second JSONObject for comparison
	 * @return true if source is the same or a subset of base
	 */
	public static boolean compareJSON(JSONObject source, JSONObject base) {
		// Messages are suppressed. Use the three-argument overload to print each difference.
		return compareJSON(source, base, false);
	}
	
	/**
	 * Compares two JSON objects for equality.
	 * Only checks what's in source and whether the same data is in base
	 * If base has more data than the result is still true!
	 * 
	 * @param source main JSONObject for comparison
	 * @param base secon JSONObject for comparison
	 * @param writeMessages flag whether difference should be written to System.out
	 * @return true if source is the same or a subset of base
	 */
	public static boolean compareJSON(JSONObject source, JSONObject base, boolean writeMessages) {
		// The top-level call starts with an empty path, so message paths begin with the first key.
		return compareJSONInternal(source, base, "", writeMessages);
	}
	
	/**
	 * Internal method for internal recursive calls
	 * 
	 * @param source main JSONObject for comparison
	 * @param base secon JSONObject for comparison
	 * @param path current path that is already resolved, for error and exception handling
	 * @param writeMessages flag whether difference should be written to System.out
	 * @return true if source is the same or a subset of base
	 */
	public static boolean compareJSONInternal(JSONObject source, JSONObject base, String path, boolean writeMessages) {
		// Only keys of source are checked; extra keys in base do not affect the result. The first
		// difference returns false, so at most one message is printed per pass.
		Iterator<String> iter = source.keys();
		String key;
		Object sourceValue;
		Object baseValue;
		
		while (iter.hasNext()) {
			key = iter.next();
			// A JSON null comes back from get as JSONObject.NULL, not as Java null, so it goes
			// through the class and equals checks below rather than the null branch.
			sourceValue = source.get(key);
			if (!base.has(key)) {
				if (writeMessages) {
					// Paths in messages use a backslash separator, e.g. "\a\b", not the "/" form
					// that resolve accepts.
					System.out.println("Second object does not contain key '" + path + "\\" + key + "'");
				}
				return false;
			}
			
			baseValue = base.get(key);
			if (!compareJSONValue(sourceValue, baseValue, path + "\\" + key, writeMessages)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Compares two JSON arrays for equality.
	 * Both arrays must have the same number of entries, which are compared by index.
	 * 
	 * @param source main JSONArray for comparison
	 * @param base secon JSONArray for comparison
	 * @param path current path that is already resolved, for error and exception handling
	 * @param writeMessages flag whether difference should be written to System.out
	 * @return true if all entries of source match the entries of base
	 */
	private static boolean compareJSONArray(JSONArray source, JSONArray base, String path, boolean writeMessages) {
		int sourceSize = source.length();
		int baseSize = base.length();
		
		// Arrays must match in length and are compared by index, so the same entries in a
		// different order do not match.
		if (sourceSize != baseSize) {
			if (writeMessages) {
				System.out.println("Number of array entries for path '" + path + "' do not match - size1 '" + sourceSize + "' != size2 '" + baseSize + "'");
			}
			return false;
		}

		for (int i=0; i<sourceSize; i++) {
			if (!compareJSONValue(source.get(i), base.get(i), path + "[" + i + "]", writeMessages)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Compares two JSON values for equality.
	 * Expects values of an JSONObject, so is recursively called form the JSONObject comparison.
	 * If values are of type JSONObject or JSONArray the comparison logic is passed along to this. 
	 * 
	 * @param sourceValue main value for comparison
	 * @param baseValue secon value for comparison
	 * @param path current path that is already resolved, for error and exception handling
	 * @param writeMessages flag whether difference should be written to System.out
	 * @return true if values are the same or a subset of each other
	 */
	private static boolean compareJSONValue(Object sourceValue, Object baseValue, String path, boolean writeMessages) {
		
		if (baseValue == null || sourceValue == null) {
			if (baseValue == null && sourceValue != null) {
				if (writeMessages) {
					System.out.println("Values for path '" + path + "' do not match - value1 '" + sourceValue + "' != value2 '" + baseValue + "'");
				}
				return false;
			} else if (baseValue != null && sourceValue == null) {
				if (writeMessages) {
					System.out.println("Values for path '" + path + "' do not match - value1 '" + sourceValue + "' != value2 '" + baseValue + "'");
				}
				return false;
			}
			// both are null
			return true;
		}
		
		// Values of different Java classes never match, even when numerically equal, e.g. Integer
		// 1 against Long 1.
		if (sourceValue.getClass() != baseValue.getClass()) {
			if (writeMessages) {
				System.out.println("Data types do not match for path '" + path + "' - type1 '" + sourceValue.getClass() + "' != type2 '" + baseValue.getClass() + "'");
			}
			return false;
		}
		
		// The result is true when either nested object contains the other, so below the top level
		// the subset rule works in both directions. Messages from a failed first pass are still
		// printed when the reverse pass succeeds.
		if (sourceValue instanceof JSONObject) {
			// recursively verify in both directions; if the first check succeeds the second is skipped
			if (!compareJSONInternal((JSONObject)sourceValue, (JSONObject)baseValue, path, writeMessages) &&
				!compareJSONInternal((JSONObject)baseValue, (JSONObject)sourceValue, path, writeMessages))
			{
				return false;
			}
		} else if (sourceValue instanceof JSONArray) {
			// recursively verify in both directions; if the first check succeeds the second is skipped
			if (!compareJSONArray((JSONArray)sourceValue, (JSONArray)baseValue, path, writeMessages) &&
				!compareJSONArray((JSONArray)baseValue, (JSONArray)sourceValue, path, writeMessages))
			{
				return false;
			}
		} else {
			if (!sourceValue.equals(baseValue)) {
				if (writeMessages) {
					System.out.println("Values for path '" + path + "' do not match - value1 '" + sourceValue + "' != value2 '" + baseValue + "'");
				}
				return false;
			}
		}
		
		return true;		
	}
	
	/**
	 * Transforms a generic List into an JSONArray.
	 * For the internal transformation the JSONArray.put(Object) is used, 
	 * which should automatically handle basic types and if required even transform a POJO (including e.g. its Map properties) 
	 * into a JSONObject.
	 * 
	 * @param entries list of all collected entries that should be put into the JSONArray
	 * @return new JSONArray with all given objects transformed into JSONObjects (if required)
	 */
	public static JSONArray transform(List<?> entries) {
		JSONArray result = new JSONArray();
		
		// A null list gives an empty array rather than null.
		if (entries == null) return result;
		
		for (Object obj : entries) {
			// Each entry is handed to JSONArray.put as is, so a null entry is passed on as well.
			result.put(obj);
		}
		
		return result;
	}

	/**
	 * Compares two sets of JSON files read from fixed local paths and prints the result for each
	 * pair of entries with the same "id".
	 */
	public static void main(String[] args) {
		// compare import Json
		try {
			String orig = "d:/javaImportPayload.json";
			JSONObject origJSON = new JSONObject();
			JSONArray origArr = new JSONArray(FileUtil.readFileToString(orig));
			origJSON.put("test", origArr);
			
			String gen = "d:/browserImportPayload.json";
			JSONObject genJSON = new JSONObject();
			JSONArray genArr = new JSONArray(FileUtil.readFileToString(gen));
			genJSON.put("test", genArr);
			
			JSONObject origEntry;
			String origId;
			JSONObject genEntry;
			String genId;
			int origSize = origArr.length();
			int genSize = genArr.length();
			// Entries are paired by their "id". Each entry uses the first match found, and an
			// entry with no match prints nothing.
			for (int origCount=0; origCount<origSize; origCount++) {
				origEntry = origArr.getJSONObject(origCount);
				// getString throws if an entry has no "id" string, which ends this whole block
				// through the catch below.
				origId = origEntry.getString("id");
				
				for (int genCount=0; genCount<genSize; genCount++) {
					genEntry = genArr.getJSONObject(genCount);
					genId = genEntry.getString("id");
					if (origId.equals(genId)) {
						System.out.println("Id " + genId);
						System.out.println("--> Equal " + compareJSON(origEntry, genEntry, true));
						break;
					}
				}
			}
		} catch (Exception e) {
			// Each block has its own try, so a failure in the first comparison still lets the
			// second run.
			e.printStackTrace();
		}

		System.out.println("\n\n-------------------------------\n\n Repos \n\n");
		// compare repos skipped
		try {
			String orig = "d:/realRepos.json";
			JSONObject origObj = new JSONObject(FileUtil.readFileToString(orig));
			// Both files must hold a "skipped" array at the top level, otherwise getJSONArray
			// throws.
			JSONArray origArr = new JSONArray(origObj.getJSONArray("skipped"));
			
			String gen = "d:/testRepos.json";
			JSONObject genObj = new JSONObject(FileUtil.readFileToString(gen));
			JSONArray genArr = new JSONArray(genObj.getJSONArray("skipped"));
			
			JSONObject origEntry;
			String origId;
			JSONObject genEntry;
			String genId;
			int origSize = origArr.length();
			int genSize = genArr.length();
			for (int origCount=0; origCount<origSize; origCount++) {
				origEntry = origArr.getJSONObject(origCount);
				origId = origEntry.getString("id");
				
				for (int genCount=0; genCount<genSize; genCount++) {
					genEntry = genArr.getJSONObject(genCount);
					genId = genEntry.getString("id");
					if (origId.equals(genId)) {
						System.out.println("Id " + genId);
						System.out.println("--> Equal " + compareJSON(origEntry, genEntry, true));
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
}
