/*
 * Builds an index of CP4BA cluster definitions from an ICP4AClusterList JSON document and answers
 * questions about one cluster's versions, deployment pattern and object store names. parse turns
 * each item into a CP4BACluster and passes it to addCluster, which files it by name, by namespace,
 * and under every label and annotation key/value pair it carries. Accessors without a namespace
 * need exactly one cluster and otherwise throw IllegalArgumentException. Namespace variants look
 * the cluster up by namespace, and a null namespace falls back to the single-cluster rule. The
 * name and namespace maps keep one cluster per key, so a later cluster replaces an earlier one
 * there, while the label and annotation lists keep every cluster added.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.CSVERSION;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CP4BAClusters {
  /**
   * Its size decides whether a single cluster can be assumed, so clusters that share a name count
   * once.
   */
  public Map<String, CP4BACluster> clustersByName = new HashMap<String, CP4BACluster>();
  public Map<String, CP4BACluster> clustersByNamespace = new HashMap<String, CP4BACluster>();
  /**
   * Outer key is the label key and inner key the label value; each list holds clusters in the
   * order they were added.
   */
  public Map<String, Map<String, List<CP4BACluster>>> clustersByLabelInNamespace = new HashMap<String, Map<String, List<CP4BACluster>>>();
  public Map<String, Map<String, List<CP4BACluster>>> clustersByAnnotationInNamespace = new HashMap<String, Map<String, List<CP4BACluster>>>();
  
  public static CP4BAClusters parse(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
                                    Operators operators, Secrets secrets, ConfigMaps configMaps, Namespace csGlobalNamespace, 
                                    JSONObject json) {
    // make sure it has has the right type and kind
    String kind = json.has("kind") ? json.getString("kind") : null;
    String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
    // The document is rejected only when neither the kind nor the apiVersion matches, e.g. kind
    // 'ICP4AClusterList' with apiVersion 'v2' still passes.
    if (!"ICP4AClusterList".equals(kind) && !"icp4a.ibm.com/v1".equals(version)) {
      throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");
    }

    // parse the items in the list
    CP4BAClusters clusters = new CP4BAClusters();
    // A document without "items" gives size 0 and an empty index instead of an error.
    JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
    int size = arr != null ? arr.length() : 0;
    for (int i = 0; i < size; i++) {
      JSONObject clusterJSON = arr.getJSONObject(i);
      CP4BACluster cluster = CP4BACluster.parse(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, operators, secrets, configMaps, csGlobalNamespace, clusterJSON, null);
      // Items for which CP4BACluster.parse returns null are left out of every map.
      if (cluster != null) {
        clusters.addCluster(cluster);
      }
    }
    
    return clusters;
  }

  public void addCluster(CP4BACluster cluster) {
    // put replaces any cluster already stored under the same name, and the next line does the same
    // per namespace.
    clustersByName.put(cluster.name, cluster);
    clustersByNamespace.put(cluster.namespace, cluster);
    
    // labels
    Iterator<Map.Entry<String, String>> labelsIter = cluster.labels.entrySet().iterator();
    while (labelsIter.hasNext()) {
      Map.Entry<String, String> entry = labelsIter.next();
      // The per-key map and the per-value list are created on first use, so lookups elsewhere must
      // handle missing keys.
      Map<String, List<CP4BACluster>> clustersPerLabel = clustersByLabelInNamespace.get(entry.getKey());
      if (clustersPerLabel == null) {
        clustersPerLabel = new HashMap<String, List<CP4BACluster>>();
        clustersByLabelInNamespace.put(entry.getKey(), clustersPerLabel);
      }
      List<CP4BACluster> clustersByLabelPerKeyAndLabel = clustersPerLabel.get(entry.getValue());
      if (clustersByLabelPerKeyAndLabel == null) {
        clustersByLabelPerKeyAndLabel = new ArrayList<CP4BACluster>();
        clustersPerLabel.put(entry.getValue(), clustersByLabelPerKeyAndLabel);
      }
      // No duplicate check is made, so adding the same cluster twice lists it twice under each
      // label.
      clustersByLabelPerKeyAndLabel.add(cluster);
    }

    // annotations
    Iterator<Map.Entry<String, String>> annotationsIter = cluster.annotations.entrySet().iterator();
    while (annotationsIter.hasNext()) {
      Map.Entry<String, String> entry = annotationsIter.next();
      Map<String, List<CP4BACluster>> clustersPerAnnotation = clustersByAnnotationInNamespace.get(entry.getKey());
      if (clustersPerAnnotation == null) {
        clustersPerAnnotation = new HashMap<String, List<CP4BACluster>>();
        clustersByAnnotationInNamespace.put(entry.getKey(), clustersPerAnnotation);
      }
      List<CP4BACluster> clustersByAnnotationPerKeyAndValue = clustersPerAnnotation.get(entry.getValue());
      if (clustersByAnnotationPerKeyAndValue == null) {
        clustersByAnnotationPerKeyAndValue = new ArrayList<CP4BACluster>();
        clustersPerAnnotation.put(entry.getValue(), clustersByAnnotationPerKeyAndValue);
      }
      clustersByAnnotationPerKeyAndValue.add(cluster);
    }
  }
  
  public CP4BACluster getICP4BAClusterByNamespace(String namespace) {
    return clustersByNamespace.get(namespace);
  }
  
  public CP4BACluster getICP4BAClusterByName(String name) {
    return clustersByName.get(name);
  }
  
  /**
   * When the pair is found the stored list itself is returned, so a caller that changes it changes
   * the index; otherwise a new empty list is returned.
   */
  public List<CP4BACluster> getICP4BAClusterByAnnotation(String annotationKey, String annotationValue) {
    Map<String, List<CP4BACluster>> clustersForKey = clustersByAnnotationInNamespace.get(annotationKey);
    if (clustersForKey == null) {
      return new ArrayList<CP4BACluster>();
    }
    List<CP4BACluster> clusters = clustersForKey.get(annotationValue);
    if (clusters == null) {
      return new ArrayList<CP4BACluster>();
    }
    return clusters;
  }
  
  public List<CP4BACluster> getICP4BAClustersByLabel(String labelKey, String labelValue) {
    Map<String, List<CP4BACluster>> clustersForKey = clustersByLabelInNamespace.get(labelKey);
    if (clustersForKey == null) {
      return new ArrayList<CP4BACluster>();
    }
    List<CP4BACluster> clusters = clustersForKey.get(labelValue);
    if (clusters == null) {
      return new ArrayList<CP4BACluster>();
    }
    return clusters;
  }

  /**
   * Counts distinct names, so two clusters with the same name in different namespaces still report
   * a single cluster.
   */
  public boolean hasSingleCluster() {
    if (clustersByName.size() == 1) {
      return true;
    }
    return false;
  }
  
  /**
   * The label is appended to the error text, e.g. with no clusters and label " - Cannot determine
   * CS version" the message reads "Found '0' CP4BA cluster definitions - Cannot determine CS
   * version".
   */
  private CP4BACluster getSingleCluster(String label) {
    // when we have a single CP4BA Cluster, we can get the info from it
    if (clustersByName.size() == 1) {
      return clustersByName.values().iterator().next();
    }
    // apparently we have none or multiple clusters
    throw new IllegalArgumentException("Found '" + clustersByName.size() + "' CP4BA cluster definitions" + label);
  }
  
  /**
   * Callers pass the label so the error names the value they were trying to find.
   */
  private CP4BACluster getClusterForNamespace(String namespace, String label) {
    // when no namespace is specified, we might have a single cluster
    if (namespace == null) {
      // A null namespace is treated as "use the only cluster" and throws if there are zero or
      // several.
      return getSingleCluster(label);
    }
    CP4BACluster cp4baCluster = clustersByNamespace.get(namespace);
    if (cp4baCluster != null) {
      return cp4baCluster;
    }
    // no cluster in the requested namespace
    throw new IllegalArgumentException("Did not find CP4BA cluster definition in namespace '" + namespace + "'" + label);
  }

  public CP4BACluster getCP4BACluster() {
    return getSingleCluster(" - Cannot determine cluster without specifying namespace");
  }
  
  /**
   * An empty label gives a bare error message.
   */
  public CP4BACluster getCP4BACluster(String namespace) {
    return getClusterForNamespace(namespace, "");
  }
  
  public CP4BAVERSION getCP4BAClusterVersion() {
    CP4BACluster cp4baCluster = getSingleCluster(" - Cannot determine cluster version");
    return cp4baCluster.cp4baVersion;
  }
  
  public CP4BAVERSION getCP4BAClusterVersion(String namespace) {
    CP4BACluster cp4baCluster = getClusterForNamespace(namespace, " - Cannot determine cluster version");
    return cp4baCluster.cp4baVersion;
  }
  
  public String getCP4BAClusterVersionWithFixpack() {
    CP4BACluster cp4baCluster = getSingleCluster(" - Cannot determine cluster version with fixpack");
    return cp4baCluster.cp4baVersionStringWithFP;
  }

  public String getCP4BAClusterVersionWithFixpack(String namespace) {
    CP4BACluster cp4baCluster = getClusterForNamespace(namespace, " - Cannot determine cluster version with fixpack");
    return cp4baCluster.cp4baVersionStringWithFP;
  }
  
  public boolean isStarterPattern() {
    CP4BACluster cp4baCluster = getSingleCluster(" - Cannot determine if deployment type is starter pattern");
    return cp4baCluster.isStarterPattern;
  }
  
  public boolean isStarterPattern(String namespace) {
    CP4BACluster cp4baCluster = getClusterForNamespace(namespace, " - Cannot determine if deployment type is starter pattern");
    return cp4baCluster.isStarterPattern;
  }
  
  public CSVERSION getCSVersionEnum() {
    CP4BACluster cp4baCluster = getSingleCluster(" - Cannot determine CS version");
    return cp4baCluster.csVersion;
  }

  public CSVERSION getCSVersionEnum(String namespace) {
    CP4BACluster cp4baCluster = getClusterForNamespace(namespace, " - Cannot determine CS version");
    return cp4baCluster.csVersion;
  }
  
  public SemanticVersion getCSVersion() {
    CP4BACluster cp4baCluster = getSingleCluster(" - Cannot determine CS version");
    // A new SemanticVersion is built from csVersionStr on every call, so results are not cached.
    return new SemanticVersion(cp4baCluster.csVersionStr, true);
  }

  public SemanticVersion getCSVersion(String namespace) {
    CP4BACluster cp4baCluster = getClusterForNamespace(namespace, " - Cannot determine CS version");
    return new SemanticVersion(cp4baCluster.csVersionStr, true);
  }
  
  public String getAppEngineName() { 
    CP4BACluster cp4baCluster = getSingleCluster(" - Cannot determine cluster app engine name");
    return cp4baCluster.appEngineName;
  }
  
  public String getAppEngineName(String namespace) { 
    CP4BACluster cp4baCluster = getClusterForNamespace(namespace, " - Cannot determine cluster app engine name");
    return cp4baCluster.appEngineName;
  }
  
  public String getDOCSName() { 
    CP4BACluster cp4baCluster = getSingleCluster(" - Cannot determine cluster DOCS name");
    // isStarterPattern() repeats the single-cluster check; for a starter pattern the fixed name
    // "CONTENT" is returned and docsName is ignored.
    if (isStarterPattern()) {
      return "CONTENT";
    }
    return cp4baCluster.docsName;
  }
  
  public String getDOCSName(String namespace) { 
    CP4BACluster cp4baCluster = getClusterForNamespace(namespace, " - Cannot determine cluster DOCS name");
    // The namespace is passed on, so a null namespace also resolves through the single-cluster
    // rule here.
    if (isStarterPattern(namespace)) {
      return "CONTENT";
    }
    return cp4baCluster.docsName;
  }
  
  public String getDOSName() { 
    CP4BACluster cp4baCluster = getSingleCluster(" - Cannot determine cluster DOS name");
    // For a starter pattern the fixed name "DESIGN" is returned and dosName is ignored.
    if (isStarterPattern()) {
      return "DESIGN";
    }
    return cp4baCluster.dosName;
  }
  
  public String getDOSName(String namespace) { 
    CP4BACluster cp4baCluster = getClusterForNamespace(namespace, " - Cannot determine cluster DOS name");
    // The same namespace is used for the pattern check, so both lookups resolve to the same
    // cluster.
    if (isStarterPattern(namespace)) {
      return "DESIGN";
    }
    return cp4baCluster.dosName;
  }
  
  public String getTOSName() { 
    CP4BACluster cp4baCluster = getSingleCluster(" - Cannot determine cluster TOS name");
    // For a starter pattern the fixed name "TARGET" is returned and tosName is ignored.
    if (isStarterPattern()) {
      return "TARGET";
    }
    return cp4baCluster.tosName;
  }
  
  public String getTOSName(String namespace) { 
    CP4BACluster cp4baCluster = getClusterForNamespace(namespace, " - Cannot determine cluster TOS name");
    // The starter check takes precedence over tosName for the cluster in this namespace.
    if (isStarterPattern(namespace)) {
      return "TARGET";
    }
    return cp4baCluster.tosName;
  }
}
