/*
 * Collects pipelines from a list document into a two-level sorted map of namespace to name to
 * pipeline. parse checks the document type, builds each item through Pipeline.parse with the GET
 * action and adds the non-null ones; addPipeline is public, so callers can also add entries later.
 * Lookups by namespace and name, by name in the default namespace, and by name across all
 * namespaces each lowercase the requested name first. The namespace filter given to parse becomes
 * the default namespace.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pipelines keyed by namespace and then by name. Both levels are TreeMaps and stay sorted, which
 * fixes the order used by findPipeline and printPipelineName.
 */
public class Pipelines extends AbstractListType {

	public String defaultNamespace;
	public Map<String, Map<String, Pipeline>> pipelinesPerNamespace = new TreeMap<>();

	public static Pipelines parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) {
		String kind = json.has("kind") ? json.getString("kind") : null;
		String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
		// Throws only when the kind differs from PipelineList and the apiVersion differs from
		// tekton.dev/v1 as well.
		if (!"PipelineList".equals(kind) && !"tekton.dev/v1".equals(version))
			throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");

		Pipelines pipelines = new Pipelines(cp4baversion, namespaceFilter);
		JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
		int size = arr != null ? arr.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject pipelineJSON = arr.getJSONObject(i);
			Pipeline pipeline = Pipeline.parse(ACTION.GET, null, pipelineJSON, namespaceFilter);
			if (pipeline != null)
				pipelines.addPipeline(pipeline);
		}
		return pipelines;
	}

	public Pipelines(CP4BAVERSION cp4baversion, String defaultNamespace) {
		super(cp4baversion);
		this.defaultNamespace = defaultNamespace;
	}

	public Pipelines(CP4BAVERSION cp4baversion, String defaultNamespace, String errorMessage) {
		super(cp4baversion, errorMessage);
		this.defaultNamespace = defaultNamespace;
	}

	public void setCP4BACVersion(CP4BAVERSION cp4baVersoin) {
		this.cp4baversion = cp4baVersoin;
	}

	/**
	 * Keys are names exactly as given; since every lookup lowercases the requested name, only
	 * pipelines stored under lower-case names can be reached through them. A pipeline with an
	 * existing namespace and name replaces the earlier one.
	 */
	public void addPipeline(Pipeline pipeline) {
		Map<String, Pipeline> pipelinesMapPerNamespace = this.pipelinesPerNamespace.get(pipeline.getNamespace());
		if (pipelinesMapPerNamespace == null) {
			pipelinesMapPerNamespace = new TreeMap<String, Pipeline>();
			pipelinesPerNamespace.put(pipeline.getNamespace(), pipelinesMapPerNamespace);
		}
		pipelinesMapPerNamespace.put(pipeline.getName(), pipeline);
	}

	public Pipeline getPipeline(String namespace, String name) {
		Map<String, Pipeline> pipelinesInNamespace = this.pipelinesPerNamespace.get(namespace);
		if (pipelinesInNamespace == null)
			return null;
		// A null name throws NullPointerException once its namespace has been found.
		return pipelinesInNamespace.get(name.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Walks namespaces in sorted order and returns the first match, so when two namespaces hold
	 * the same name the one sorting first wins; for example dev is found before prod.
	 */
	public Pipeline findPipeline(String name) {
		name = name.toLowerCase(Locale.ENGLISH);
		Iterator<Map<String, Pipeline>> iter = pipelinesPerNamespace.values().iterator();
		while (iter.hasNext()) {
			Map<String, Pipeline> map = iter.next();
			Pipeline pipeline = map.get(name);
			if (pipeline != null)
				return pipeline;
		}
		return null;
	}

	/**
	 * Throws when no default namespace was set, instead of returning null.
	 */
	public Pipeline getPipeline(String name) {
		if (this.defaultNamespace == null)
			throw new IllegalArgumentException("No default namespace defined");
		return getPipeline(this.defaultNamespace, name);
	}

	public boolean hasPipeline(String namespace, String name) {
		if (getPipeline(namespace, name) != null)
			return true;
		return false;
	}

	public boolean hasPipeline(String name) {
		if (getPipeline(name) != null)
			return true;
		return false;
	}

	/**
	 * Prints each namespace on its own line to standard output, followed by its pipeline names
	 * indented by two spaces, both in sorted order.
	 */
	public void printPipelineName() {
		Iterator<Map.Entry<String, Map<String, Pipeline>>> nsIter = this.pipelinesPerNamespace.entrySet().iterator();
		while (nsIter.hasNext()) {
			Map.Entry<String, Map<String, Pipeline>> nsEntry = nsIter.next();
			System.out.println(nsEntry.getKey());
			Iterator<Map.Entry<String, Pipeline>> pipelineIter = nsEntry.getValue().entrySet().iterator();
			while (pipelineIter.hasNext()) {
				Map.Entry<String, Pipeline> pipelineEntry = pipelineIter.next();
				System.out.println("  " + pipelineEntry.getKey());
			}
		}
	}

}
