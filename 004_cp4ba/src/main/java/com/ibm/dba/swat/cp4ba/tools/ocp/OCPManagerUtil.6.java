package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ACTION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pod;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pods;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;

public class OCPManagerUtil extends Constants
{
    /**
     * Shared by all callers in the process. It blocks pod deletion, service creation and service
     * deletion, but not the read and wait methods.
     */
    public static       boolean isOCPReadOnly = false;
    public static final String CLASSNAME      = OCPManagerUtil.class.getName();

    private static CP4BAVERSION VERSION      = CP4BAVERSION.CP4BA21_0_2;
    private static boolean      readFromLocal= false;

    /**
     * Deletes the pods matching the label selector and waits until the same number of replacement pods are ready.<br>
     * The replacement pods may have different names than the deleted ones.<br>
     */
    public static void deletePodsAndWaitForRestart(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, String labelName, String labelSelector, int maxRepeat, int sleepSeconds)
    {
        final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        final long start = System.currentTimeMillis();
        if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "> Entering");

        try
        {
            // Read-only mode returns before any pod is listed or deleted.
            if (isOCPReadOnly)
            {
                log.log(LogLevel.WARNING, CLASSNAME, "deletePodsAndWaitForRestart", "OCP access is set to read-only, will not delete pods with label'" + labelName + "=" + labelSelector + "' and wait for restart");
                SysOut.println("OCP access is set to read-only, will not delete pods with label'" + labelName + "=" + labelSelector + "' and wait for restart");
                return;
            }

            Pods currentPods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, false);
            List<Pod> toBeDeletedPods = currentPods.getPods();
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Retrieved pods '" + currentPods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(toBeDeletedPods, null));
            deletePods(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, toBeDeletedPods);
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Deleted pods");

            final int numberOfPods = toBeDeletedPods.size();
            int current = 0;
            boolean allReady = false;
            List<Pod> toBeWatchedPods = toBeDeletedPods;
            boolean[] status = null;

            // With maxRepeat <= 0 the loop never runs and the exception below is thrown even
            // though the pods were already deleted.
            while (!allReady && current < maxRepeat)
            {
                currentPods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, true);
                List<Pod> currentPodsByLabel = currentPods.getPods();
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Retrieved pods '" + currentPods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(currentPodsByLabel, null));
                toBeWatchedPods = getListOfExpectedPods(toBeDeletedPods, currentPodsByLabel);
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Found pods matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(currentPodsByLabel, null) + " - Pods to be watched for started " + getPodNames(toBeWatchedPods, null) + (currentPodsByLabel.size() != toBeWatchedPods.size() ? " (Removed pods to be deleted from watchlist)" : ""));

                // Readiness is checked only once exactly as many replacement pods exist as were
                // deleted. Until then the attempt still counts towards maxRepeat. If no pods
                // matched, 0 == 0 holds and an empty status counts as all ready on the first pass.
                if (toBeWatchedPods.size() == numberOfPods)
                {
                    status = getStatus(log, isFineLoggable, toBeWatchedPods);
                    allReady = areAllPodsReady(log, isFineLoggable, numberOfPods, status);
                    if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", "Status for pods matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(toBeWatchedPods, status) + " - allReady '" + allReady + "'");
                }

                current++;
                // No sleep after the last attempt, so the wait between polls adds up to at most
                // (maxRepeat-1)*sleepSeconds. For example, 10 attempts at 5 seconds give 45
                // seconds plus request time.
                if (!allReady && current < maxRepeat)
                {
                    // The product is an int, so sleepSeconds must stay within 0..2147483. Larger
                    // values overflow, and a negative sleep makes Thread.sleep throw.
                    try {Thread.sleep(sleepSeconds * 1000);}
                    catch (InterruptedException e) {e.printStackTrace();}
                }
            }

            // A timeout here throws. The two wait methods below report the same condition as a
            // returned message instead.
            if (!allReady)
            {
                throw new RuntimeException("Not all pods ready (starting pods may take longer than expected, check the status of the pods in OpenShift web console and try again once started) - Status: " + getPodNames(toBeWatchedPods, status));
            }
        }
        finally
        {
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "deletePodsAndWaitForRestart", System.currentTimeMillis()-start, "< Exiting");
        }
    }

    /**
     * Returns the current pods that are not one of the deleted pods, i.e. whose name or uid is not among those of the deleted pods<br>
     */
    private static List<Pod> getListOfExpectedPods(List<Pod> toBeDeletedPods, List<Pod> currentPods)
    {
        List<Pod> result = new ArrayList<>();

        // Names and uids share one map, because a lookup only needs to know whether the key
        // belonged to some deleted pod.
        Map<String, Pod> toBeDeletedPodsByNameAndUID = new HashMap<>();
        for (Pod pod : toBeDeletedPods)
        {
            toBeDeletedPodsByNameAndUID.put(pod.name, pod);
            toBeDeletedPodsByNameAndUID.put(pod.uid , pod);
        }

        // A current pod is skipped only when both its name and its uid are among the deleted pods.
        // A pod recreated under the same name but with a new uid is kept, so it is watched as a
        // replacement.
        for (int i=0, size=currentPods.size(); i<size; i++)
        {
            Pod pod = currentPods.get(i);
            Pod toBeDeletedPodByName = toBeDeletedPodsByNameAndUID.get(pod.name);
            Pod toBeDeletedPodByUid  = toBeDeletedPodsByNameAndUID.get(pod.uid);

            if (toBeDeletedPodByName == null) result.add(pod);
            else
            {
                if (toBeDeletedPodByUid == null) result.add(pod);
            }
        }

        return result;
    }

    /**
     * Wait for the pods with given label to be ready<br>
     */
    public static String waitForPodsToBeReady(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, String labelName, String labelSelector, int maxRepeat, int sleepSeconds)
    {
        final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        final long start = System.currentTimeMillis();
        if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", "> Entering");

        try
        {
            Pods pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, true);
            List<Pod> podsToWaitForReadyState = pods.getPods();
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", "Retrieved pods '" + pods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForReadyState, null));

            // The pod count is fixed from the first listing. If pods later appear or disappear,
            // areAllPodsReady returns false until the count matches again.
            final int numberOfPods = podsToWaitForReadyState.size();
            int current = 0;
            boolean allReady = false;
            boolean[] status = null;

            // Each pass checks the list fetched at the end of the previous pass, so the pods are
            // re-listed after every sleep rather than only once.
            while (!allReady && current < maxRepeat)
            {
                status = getStatus(log, isFineLoggable, podsToWaitForReadyState);
                allReady = areAllPodsReady(log, isFineLoggable, numberOfPods, status);
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", "Status for pods matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForReadyState, status) + " - allReady '" + allReady + "'");
                if (allReady) break;

                current++;
                if (!allReady && current < maxRepeat)
                {
                    try {Thread.sleep(sleepSeconds * 1000);}
                    catch (InterruptedException e) {e.printStackTrace();}
                }
                pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, true);
                podsToWaitForReadyState = pods.getPods();
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", "Retrieved pods '" + pods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForReadyState, null));
            }

            if (!allReady)
            {
                return "Not all pods ready - Status: " + getPodNames(podsToWaitForReadyState, status);
            }
        }
        finally
        {
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeReady", System.currentTimeMillis()-start, "< Exiting");
        }

        return null;
    }

    /**
     * Wait for the pods with given label to be deleted<br>
     */
    public static String waitForPodsToBeDeleted(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, String labelName, String labelSelector, int maxRepeat, int sleepSeconds)
    {
        final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        final long start = System.currentTimeMillis();
        if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", "> Entering");

        try
        {
            Pods pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, false);
            List<Pod> podsToWaitForDeletion = pods.getPods();
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", "Retrieved pods '" + pods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForDeletion, null));

            int current = 0;
            while(current < maxRepeat && podsToWaitForDeletion.size() != 0)
            {
                if (isFineLoggable)
                {
                    // The status array is discarded. The call only writes each pod's readiness to
                    // the FINE log.
                    getStatus(log, isFineLoggable, podsToWaitForDeletion);
                    log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", "Status for pods matching label selector '" + labelName + "=" + labelSelector + "'");
                }

                current++;
                if (current < maxRepeat)
                {
                    try {Thread.sleep(sleepSeconds * 1000);}
                    catch (InterruptedException e) {e.printStackTrace();}
                }

                // The re-listing also follows the last sleep-free attempt, so the final count
                // reflects the state after maxRepeat checks.
                pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion, namespace, labelName, labelSelector, false);
                podsToWaitForDeletion = pods.getPods();
                if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", "Retrieved pods '" + pods.getPodCount(namespace) + "' matching label selector '" + labelName + "=" + labelSelector + "' " + getPodNames(podsToWaitForDeletion, null));
            }

            if (podsToWaitForDeletion.size() > 0)
            {
                return "Not all pods were deleted - Remaining '" + podsToWaitForDeletion.size() + "'";
            }
        }
        finally
        {
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "waitForPodsToBeDeleted", System.currentTimeMillis()-start, "< Exiting");
        }
        return null;
    }

    /**
     * Builds a log text such as "[a=ready, b=not ready]". When status is given, it must have an
     * entry for every index of pods.
     */
    private static String getPodNames(List<Pod> pods, boolean[] status)
    {
        StringBuilder sb = new StringBuilder();

        int size = pods.size();
        sb.append("[");
        for (int i=0; i<size; i++)
        {
            sb.append(pods.get(i).name);
            if (status != null)
            {
                sb.append("=").append(status[i] ? "ready" : "not ready");
            }
            if (i<size-1) sb.append(", ");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * The returned array is parallel to pods. status[i] is the readiness of pods.get(i). The
     * per-pod log text is only built when FINE logging is enabled.
     */
    private static boolean[] getStatus(ILog log, boolean isFineLoggable, List<Pod> pods)
    {
        final StringBuilder sb = isFineLoggable ? new StringBuilder() : null;

        final int numberOfPods = pods.size();
        boolean[] status = new boolean[numberOfPods];

        for (int i=0; i<numberOfPods; i++)
        {
            status[i] = pods.get(i).areAllReady();
            if (sb != null)
            {
                sb.append("Pod name '").append(pods.get(i).name).append("' - Status '").append(pods.get(i).areAllReady()).append("'");
                if (i < numberOfPods-1) sb.append("\n");
            }
        }

        if (sb != null) log.log(LogLevel.FINE, CLASSNAME, "getStatus", sb.toString());

        return status;
    }

    /**
     * A size mismatch counts as not ready rather than as an error. An empty status with zero
     * expected pods counts as ready.
     */
    private static boolean areAllPodsReady(ILog log, boolean isFineLoggable, int numberOfExpectedPods, boolean[] status)
    {
        if (status.length != numberOfExpectedPods)
        {
            if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "areAllPodsReady", "Number of pods '" + status.length + "' for which a status exists is not equal the number of expected pods which is '" + numberOfExpectedPods + "'");
            return false;
        }

        for (boolean entry : status)
        {
            if (!entry) return false;
        }

        return true;
    }

    /**
     * Gets Services in defaultNamespace. If defaultNamespace is null gets Services in all Namespaces<br>
     */
    public static Services getServices(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String defaultNamespace)
    {
        JSONObject servicesJSON;
        try
        {
            if (!readFromLocal)
            {
                // A null namespace switches to the cluster-wide endpoint instead of the namespaced
                // one.
                String url = defaultNamespace != null ?
                                String.format(ocpBaseUrl + "/api/v1/namespaces/%s/services", defaultNamespace) :
                                ocpBaseUrl + "/api/v1/services";

                HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Services");

                // Only 200 is accepted. Any other code, including other 2xx codes, is reported as
                // an error.
                if (response.getResponseCode() != 200)
                {
                    return new Services(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
                }
                else if (!response.isJSON())
                {
                    return new Services(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
                }

                servicesJSON = response.getAsJSONObject();
            }
            else
            {
                String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "services_2102.json" : "services_2103.json";
                servicesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
            }
        }
        catch (Exception e)
        {
            return new Services(cp4baversion, defaultNamespace, "Error retrieving Secrets - Exception: " + e + "\n" + Util.getStacktrace(e));
        }

        Services result = Services.parse(cp4baversion, servicesJSON, defaultNamespace);

        return result;
    }

    /**
     * Create a Service as defined in body in Namespace namespace<br>
     * Parameter body is passed as is to the OpenShift REST API and must be in the format it expects<br>
     */
    public static Service createService(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String namespace, JSONObject body)
    {
        if (isOCPReadOnly)
        {
            // The name comes from metadata.name of the request body. It is used only for messages,
            // and is empty when the body has none.
            String serviceName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";
            log.log(LogLevel.WARNING, CLASSNAME, "createService", "OCP access is set to read-only, will not create Service '" + serviceName + "'");
            SysOut.println("OCP access is set to read-only, will not create Service");
            return new Service(ACTION.CREATE, serviceName, namespace, "OCP access is set to read-only, will not create Service");
        }

        final HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
        String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/services", namespace);
        JSONObject serviceJSON;

        HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Service", httpEntity);

        // Success here is 201 Created. Any other status, 200 included, is returned as an error
        // Service.
        if (response.getResponseCode() == 201)
        {
            if (response.isJSON())
            {
                serviceJSON = response.getAsJSONObject();
                Service service = Service.parse(ACTION.CREATE, serviceJSON, namespace);
                return service;
            }
            else
            {
                String serviceName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";
                return new Service(ACTION.CREATE, serviceName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
            }
        }
        else
        {
            String serviceName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";
            return new Service(ACTION.CREATE, serviceName, namespace, "Response code is not 200 - " + response);
        }
    }

    /**
     * Delete the Service defined in serviceToBeDeleted
     */
    public static Service deleteService(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Service serviceToBeDeleted)
    {
        if (isOCPReadOnly)
        {
            log.log(LogLevel.WARNING, CLASSNAME, "deleteService", "OCP access is set to read-only, will not delete Service '" + serviceToBeDeleted.getName() + "'");
            SysOut.println("OCP access is set to read-only, will not delete Service '" + serviceToBeDeleted.getName() + "'");
            // In read-only mode the passed object itself gets the error message and is returned.
            // Callers see that change on their own instance.
            serviceToBeDeleted.setErrorMessage("OCP access is set to read-only, will not delete Service '" + serviceToBeDeleted.getName() + "'");
            return serviceToBeDeleted;
        }

        String url = ocpBaseUrl + String.format("/api/v1/namespaces/%s/services/%s", serviceToBeDeleted.getNamespace(), serviceToBeDeleted.getName());
        JSONObject serviceJSON;

        HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Service", null);

        // A 200 response is parsed into a new Service object, which is not the instance that was
        // passed in.
        if (response.getResponseCode() == 200)
        {
            if (response.isJSON())
            {
                serviceJSON = response.getAsJSONObject();
                return Service.parse(ACTION.DELETE, serviceJSON, serviceToBeDeleted.getNamespace());
            }
            else
            {
                return new Service(ACTION.DELETE, serviceToBeDeleted.getName(), serviceToBeDeleted.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
            }
        }
        else
        {
            return new Service(ACTION.DELETE, serviceToBeDeleted.getName(), serviceToBeDeleted.getNamespace(), "Response code is not 200 - " + response);
        }
    }
}
