/*
 * Reads a reply's viewer maps into an ordered list plus two HashMaps, keyed by name and by id, so
 * that after setJSON a map can be found either way.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The viewer maps from the reply's "list" array, with lookups by name and by id.
 */
public class ViewerMaps extends AbstractBaseResult {

	private List<ViewerMap> viewerMaps = new ArrayList<ViewerMap>();
	private Map<String, ViewerMap> viewerMapsByName = new HashMap<String, ViewerMap>();
	private Map<String, ViewerMap> viewerMapsById = new HashMap<String, ViewerMap>();

	public ViewerMaps() {
	}

	public ViewerMaps(String errorMessage) {
		setError(errorMessage);
	}

	/**
	 * Each map goes into all three collections. On a duplicate name or id the later map wins that
	 * lookup, while the list keeps both, and maps without a name or id are filed under the null
	 * key. A reply without "list" leaves everything empty.
	 */
	public void setJSON(JSONObject json) {
		JSONArray arr = json.has("list") ? json.getJSONArray("list") : null;
		int len = arr != null ? arr.length() : 0;
		for (int i = 0; i < len; i++) {
			ViewerMap viewerMap = new ViewerMap(arr.getJSONObject(i));
			viewerMaps.add(viewerMap);
			viewerMapsByName.put(viewerMap.getName(), viewerMap);
			viewerMapsById.put(viewerMap.getId(), viewerMap);
		}
	}

	public ViewerMap getViewerMapByName(String name) {
		return viewerMapsByName.get(name);
	}

	public ViewerMap getViewerMapById(String id) {
		return viewerMapsById.get(id);
	}

	@Override
	public String toString() {
		// Uses the list's toString, which calls ViewerMap.toString for each element.
		return "ViewerMaps: " + viewerMaps;
	}
}
