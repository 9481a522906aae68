package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ACTION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicies;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicy;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pod;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pods;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import java.io.IOException;
import java.util.List;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;

/**
 * Static helpers that call the OpenShift REST API for Routes, NetworkPolicies and Pods. Every
 * create and delete method checks isOCPReadOnly before sending any request.
 */
public class OCPManagerUtil extends Constants {

  /**
   * Global switch shared by every caller. When true, delete and create methods return without
   * contacting the cluster.
   */
  public static boolean isOCPReadOnly = false;

  public static final String CLASSNAME = OCPManagerUtil.class.getName();


  private static CP4BAVERSION VERSION = CP4BAVERSION.CP4BA21_0_2;

  // for debug mode to read JSON from local
  private static boolean readFromLocal = false;


  public static Route deleteRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String routeName) {
    // Uses the class-level VERSION, not a version chosen by the caller. The Route is fetched
    // first, so a failed lookup is returned before the read-only check is reached.
    Route route = getRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, VERSION, namespace, routeName);
    if (!route.isSuccess())
      return route;

    // The returned Route carries the read-only message as its error. No DELETE request is sent.
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deleteRoute", "OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      SysOut.println("OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      route.setErrorMessage("OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      return route;
    }

    return deleteRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, route);
  }

  /**
   * Delete route
   */
  public static Route deleteRoute(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Route route) {
    // This is checked again here because callers can use this overload directly with a Route they
    // already hold.
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deleteRoute", "OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      SysOut.println("OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      route.setErrorMessage("OCP access is set to read-only, will not delete Route '" + route.getName() + "'");
      return route;
    }

    String url = ocpBaseUrl +  String.format("/apis/route.openshift.io/v1/namespaces/%s/routes/%s", route.getNamespace(), route.getName());

    HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Route", null);

    // delete successful
    if (response.getResponseCode() == 200) {
      if (response.isJSON()) {
        JSONObject serviceJSON = response.getAsJSONObject();
        // The DELETE response is parsed against the Route that was passed in, which supplies its
        // name and namespace.
        return Route.parse(ACTION.DELETE, route, serviceJSON, route.getNamespace());
      } else {
        return new Route(ACTION.DELETE, route.getName(), route.getNamespace(),
            "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
      }
    } else {
      return new Route(ACTION.DELETE, route.getName(), route.getNamespace(), "Response code is not 200 - " + response);
    }
  }

  public static Route getRouteStatus(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String name) {

    String url = ocpBaseUrl +  String.format("/apis/route.openshift.io/v1/namespaces/%s/routes/%s/status", namespace, name);
    HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Route status '" + namespace + "', '" + name + "'");

    if (response.getResponseCode() == 200) {
      if (response.isJSON()) {
        JSONObject routeJSON = response.getAsJSONObject();

        // A status lookup has no earlier Route object, so null is passed in its place.
        return Route.parse(ACTION.STATUS, null, routeJSON, namespace);
      } else {
        return new Route(ACTION.STATUS, name, namespace,
            "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
      }
    } else {
      return new Route(ACTION.STATUS, name, namespace, "Response code is not 200 - " + response);
    }
  }

  /**
   * @return null if route is accepted, otherwise string with error message
   */
  public static String waitForRouteToBeAccepted(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String namespace, String name, int maxRepeat, int sleepSeconds) {
    final String METHODNAME = "waitForRouteToBeAccepted";
    boolean isFineLoggable = log.isFineLoggable(CLASSNAME);

    long start = System.currentTimeMillis();
    if (isFineLoggable)
      log.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");

    try {
      // The status is read once before the loop, so an already accepted Route returns without any
      // sleep. A failed read ends the wait at once, with no retry.
      Route route = getRouteStatus(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, name);
      if (route.isFailure())
        return "Failure to wait for Route to be accepted - Error: " + route.getErrorMessage();

      int current = 0;
      // There are at most maxRepeat sleeps, so the worst-case wait is about maxRepeat *
      // sleepSeconds seconds plus request time. For example, 10 * 6 gives about 60 s. A maxRepeat
      // of 0 or less means only the first check is made.
      while (!route.isAccepted() && current < maxRepeat) {
        if (isFineLoggable)
          log.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Status for Route '" + name + "' in namespace '" + namespace + " is '" + route.getIngressStatus() + "'");

        current++;
        try {
          // An interrupt only cuts this sleep short. Polling goes on with the next status read.
          Thread.sleep(sleepSeconds * 1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        route = getRouteStatus(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, name);
        if (route.isFailure())
          return "Failure to wait for Route to become accepted - Error: " + route.getErrorMessage();

        if (isFineLoggable)
          log.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Status for Route '" + name + "' in namespace '" + namespace + " is '" + route.getIngressStatus() + "'");
      }

      // Running out of repeats gives an error message. The method returns null only when the Route
      // reached Accepted.
      if (!route.isAccepted()) {
        return "Route '" + name + "' in namespace '" + namespace + " did not get to state 'Accepted' - State is '" + route.getIngressStatus() + "'";
      }
    } finally {
      if (isFineLoggable)
        log.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis() - start, "< Exiting");
    }

    return null;
  }

  /**
   * @return true if the network policy exists, otherwise false
   */
  public static boolean hasNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String namespace, String networkPolicyName) {
    NetworkPolicy networkPolicy = getNetworkPolicy(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, networkPolicyName);
    // Relies on getNetworkPolicy returning null only for a 404. Other HTTP errors arrive here as a
    // RuntimeException, not as false.
    if (networkPolicy != null)
      return true;

    return false;
  }

  public static NetworkPolicies getNetworkPolicies(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String defaultNamespace) {
    JSONObject networkPoliciesJSON = null;

    try {
      if (!readFromLocal) {
        // A null namespace lists NetworkPolicies across all namespaces.
        String url = defaultNamespace != null ? String.format(ocpBaseUrl +  "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies", defaultNamespace) : ocpBaseUrl + "/apis/networking.k8s.io/v1/networkpolicies";
        HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get NetworkPolicies");

        if (response.getResponseCode() != 200)
          return new NetworkPolicies(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);

        if (!response.isJSON())
          return new NetworkPolicies(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

        networkPoliciesJSON = response.getAsJSONObject();

      } else {
        String fileName = (VERSION == CP4BAVERSION.CP4BA21_0_2) ? "networkpolicies_2102.json" : "networkpolicies_2103.json";
        networkPoliciesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
      }

    } catch (IOException e) {
      // Only IOException is turned into a NetworkPolicies carrying the error. Other exceptions
      // reach the caller.
      return new NetworkPolicies(cp4baversion, defaultNamespace, "Error retrieving NetworkPolicies - Exception: " + e + "\n" + Util.getStacktrace(e));
    }

    NetworkPolicies policies = NetworkPolicies.parse(cp4baversion, networkPoliciesJSON, defaultNamespace);
    return policies;
  }

  public static NetworkPolicy getNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String namespace, String networkPolicyName) {
    JSONObject networkPolicyJSON = null;

    try {
      if (!readFromLocal) {
        String url = String.format(ocpBaseUrl +  "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies/%s", namespace, networkPolicyName);
        HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get NetworkPolicy");

        int responseCode = response.getResponseCode();
        if (responseCode != 200) {
          // A 404 is turned into null, which hasNetworkPolicy reads as "does not exist". Any other
          // non-200 code throws a RuntimeException to the caller instead.
          if (responseCode == 404) {    // NetworkPolicy does not exist
            return null;
          }
          throw new RuntimeException("Response code is not 200 - " + response);

        } else if (!response.isJSON())
          throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

        networkPolicyJSON = response.getAsJSONObject();

      } else {
        String fileName = (VERSION == CP4BAVERSION.CP4BA21_0_2) ? "networkpolicy_2102.json" : "networkpolicy_2103.json";
        networkPolicyJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
      }

    } catch (IOException e) {
      e.printStackTrace();
    }

    NetworkPolicy policy = NetworkPolicy.parse(ACTION.GET, networkPolicyJSON, namespace, true, true, false, false, false, false, null);
    return policy;
  }

  public static NetworkPolicy createNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String namespace, String networkPolicyInputJSON) {
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "createNetworkPolicy", "OCP access is set to read-only, will not create network policy");
      SysOut.println("OCP access is set to read-only, will not create network policy");
      // Unlike the delete methods, this returns null in read-only mode, so callers must check for
      // null.
      return null;
    }

    JSONObject createdNetworkPolicyJSON = null;

    // The input is sent unchanged as the request body with an application/json content type. It is
    // not checked here.
    HttpEntity httpEntity = new StringEntity(networkPolicyInputJSON, ContentType.APPLICATION_JSON);
    String url = String.format(ocpBaseUrl +  "/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies", namespace);
    HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create NetworkPolicy", httpEntity);

    // Creation counts as done only on 201 Created. Any other code, including 200, throws.
    if (response.getResponseCode() == 201) {
      if (response.isJSON()) {
        createdNetworkPolicyJSON = response.getAsJSONObject();
        NetworkPolicy policy = NetworkPolicy.parse(ACTION.CREATE, createdNetworkPolicyJSON, namespace, true, false, false, true, false, false, null);
        return policy;

      } else
        throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

    } else {
      throw new RuntimeException("Response code is not 200 - " + response);
    }
  }

  public static NetworkPolicy deleteNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String policyName) {
    // Looks the policy up first so the delete uses the name and namespace of the stored object.
    NetworkPolicy networkPolicy = getNetworkPolicy(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, VERSION, namespace, policyName);
    if (!networkPolicy.isSuccess())
      return networkPolicy;

    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deleteRoute", "OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      SysOut.println("OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      networkPolicy.setErrorMessage("OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      return networkPolicy;
    }

    return deleteNetworkPolicy(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, networkPolicy);
  }

  /**
   * Same read-only rule as the Route overload. The policy passed in is returned with the message
   * set as its error.
   */
  public static NetworkPolicy deleteNetworkPolicy(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, NetworkPolicy networkPolicy) {
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deleteNetworkPolicy", "OCP access is set to read-only, will not delete NetwotkPolicy '" + networkPolicy.getName() + "'");
      SysOut.println("OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      networkPolicy.setErrorMessage("OCP access is set to read-only, will not delete NetworkPolicy '" + networkPolicy.getName() + "'");
      return networkPolicy;
    }

    String url = ocpBaseUrl +  String.format("/apis/networking.k8s.io/v1/namespaces/%s/networkpolicies/%s", networkPolicy.getNamespace(), networkPolicy.getName());
    HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Deployment", null);

    if (response.getResponseCode() == 200) {
      if (response.isJSON()) {
        JSONObject networkPolicyJSON = response.getAsJSONObject();
        // Name and namespace come from the policy passed in, not from the response.
        NetworkPolicy result = NetworkPolicy.parse(ACTION.DELETE, networkPolicy.getName(), networkPolicy.getNamespace(), networkPolicyJSON, networkPolicy.getNamespace(), true, false, false, false, false, true, null);
        return result;

      } else {
        return new NetworkPolicy(ACTION.DELETE, networkPolicy.getName(), networkPolicy.getNamespace(),
            "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
      }
    } else {
      return new NetworkPolicy(ACTION.DELETE, networkPolicy.getName(), networkPolicy.getNamespace(), "Response code is not 200 - " + response);
    }
  }

  public static Pods getPods(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String defaultNamespace, boolean includeIncompletePods) {
    return getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, defaultNamespace, null, null, includeIncompletePods);
  }

  public static Pods getPodsWithLabel(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
      CP4BAVERSION cp4baversion, String defaultNamespace, String labelKey, String labelValue, boolean includeIncompletePods) {
    JSONObject podsJSON = null;

    try {
      if (!readFromLocal) {
        // "%3D" is the URL-encoded "=", so key "app" and value "web" give
        // "?labelSelector=app%3Dweb". The selector is added only when both key and value are
        // non-null. The key and value themselves are appended without encoding.
        String labelSelector = (labelKey != null && labelValue != null) ? "?labelSelector=" + labelKey + "%3D" + labelValue : "";
        // A null namespace switches to the cluster-wide pod list instead of one namespace.
        String url = defaultNamespace != null ? String.format(ocpBaseUrl +  "/api/v1/namespaces/%s/pods", defaultNamespace) + labelSelector : ocpBaseUrl + "/api/v1/pods" + labelSelector;
        HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Pods");

        if (response.getResponseCode() != 200)
          return new Pods(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);

        if (!response.isJSON())
          return new Pods(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");

        podsJSON = response.getAsJSONObject();

      } else {
        String fileName = (VERSION == CP4BAVERSION.CP4BA21_0_3) ? "pods_2103.json" : "pods_2201.json";
        podsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
      }

    } catch (Exception e) {
      // Any exception, including JSON parsing errors, becomes a Pods result carrying the message
      // and the stack trace.
      return new Pods(cp4baversion, defaultNamespace, "Error retrieving Pods - Exception: " + e + "\n" + Util.getStacktrace(e));
    }

    Pods pods = Pods.parse(cp4baversion, podsJSON, defaultNamespace, includeIncompletePods);
    return pods;
  }

  public static void deletePods(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, List<Pod> pods) {
    if (isOCPReadOnly) {
      log.log(LogLevel.WARNING, CLASSNAME, "deletePods", "OCP access is set to read-only, will not delete pods");
      SysOut.println("OCP access is set to read-only, will not delete pods");
      return;
    }

    // Pods are deleted one at a time in list order. The first failure throws, and pods deleted
    // before it stay deleted. An empty list sends no requests.
    for (Pod pod : pods) {
      String url = String.format(ocpBaseUrl +  "/api/v1/namespaces/%s/pods/%s", pod.namespace, pod.name);

      HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Pod", null);
      if (response.getResponseCode() != 200) {
        throw new RuntimeException("Response code is not 200 - " + response);
      }

      // Even with a 200 code, a non-JSON reply throws. The JSON body is only logged, and only at
      // explicit FINEST.
      if (response.isJSON()) {
        if (log.isExplicitFinestLoggable(CLASSNAME))
          log.logFinest(CLASSNAME, "deletePods", "Delete pod response\n" + response.getPrettyFormatted());

      } else
        throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
    }
  }

}
