package com.ibm.dba.swat.cp4ba.tools.ocp;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ACTION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.AbstractRoleBinding;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ClusterRole;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ClusterRoleBinding;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.RoleBinding;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * OCP util class
 *
 */
public class OCPManagerUtil extends Constants {

	/*
	 * True means that OCP REST API access is only reading data
	 * but not modifying anything
	 *
	 */
	public static boolean isOCPReadOnly = false;

	/**
	 * Used as the class name in log entries.
	 */
	public static final String CLASSNAME = OCPManagerUtil.class.getName();


	/**
	 *
	 * Get ClusterRole with name "system:openshift:scc:"+sccName
	 * Eg. "anyuid" means "system:openshift:scc:anyuid"
	 *
	 */
	public static ClusterRole getClusterRole(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String sccName) {
		// ocpBaseUrl is joined without a separator, so it is expected without a trailing slash.
		// For example, sccName "anyuid" gives ".../clusterroles/system:openshift:scc:anyuid".
		String url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterroles/system:openshift:scc:%s", sccName);

		HTTPResponseWrapper response = executeGetRequest(debug, disableSSLCheck, url, ocpBearerToken, "Get ClusterRole Name '"+sccName+"'");
		ClusterRole clusterRole = ClusterRole.parse(sccName, response);

		return clusterRole;
	}


	/**
	 *
	 * Get ClusterRoleBinding with name "system:openshift:scc:"+clusterRoleBindingName
	 * Eg. "anyuid" means "system:openshift:scc:anyuid"
	 *
	 */
	public static ClusterRoleBinding getClusterRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String clusterRoleBindingName) {
		// The binding name gets the same prefix as the role, e.g. "anyuid" gives
		// ".../clusterrolebindings/system:openshift:scc:anyuid".
		String url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s", clusterRoleBindingName);

		HTTPResponseWrapper response = executeGetRequest(debug, disableSSLCheck, url, ocpBearerToken, "Get ClusterRoleBinding Name '"+clusterRoleBindingName+"'");
		ClusterRoleBinding clusterRoleBinding = ClusterRoleBinding.parse(ACTION.GET, clusterRoleBindingName, response);

		return clusterRoleBinding;
	}


	/**
	 *
	 * Create ClusterRoleBinding with name "system:openshift:scc:"+clusterRoleBindingName
	 * Eg. "anyuid" means "system:openshift:scc:anyuid"
	 *
	 * If the ClsuterRoleBinnding already exists then make sure that the sa group "default" is added
	 *
	 * Returns the ClusterRoleBinding object. Check success
	 *
	 */
	public static ClusterRoleBinding createOrUpdateClusterRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			                                                          String namespace, String clusterRoleBindingName) {

		// In read-only mode no request is sent, not even the lookup; the caller gets a locally
		// built result with all flags false and the reason as its message.
		if(isOCPReadOnly == true) {
			debug.log(LogLevel.WARNING, CLASSNAME, "createOrUpdateClusterRoleBinding", "OCP access is set to read-only, will not create or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not create or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
			return new ClusterRoleBinding(ACTION.CREATE, clusterRoleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not create or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		ClusterRoleBinding clusterRoleBindings = getClusterRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, clusterRoleBindingName);
		// Only a successful lookup of an existing binding leads to the PUT path; any other
		// outcome, including a failed GET, falls through to the POST that creates the binding.
		if(clusterRoleBindings.success == true && clusterRoleBindings.alreadyExists == true) {
			// ClusterRoleBinding already exists
			if(clusterRoleBindings.isAssignedToDefaultAndNamespace(namespace) == false) {
				// but is does not have the right subjects, let's update it
				JSONObject jsonMetadata = new JSONObject();
				jsonMetadata.put("name", "system:openshift:scc:" + clusterRoleBindingName);
				// JSONObject.NULL serializes as an explicit JSON null, whereas putting a Java null
				// would remove the key from the object.
				jsonMetadata.put("creationTimestamp", JSONObject.NULL);

				JSONArray jsonSubjects = new JSONArray();
				// The PUT replaces the whole object, so every existing subject is copied back
				// here; leaving this loop out would drop them from the binding.
				for (AbstractRoleBinding.Subject exSubject : clusterRoleBindings.subjects) {
					JSONObject jsonSubject = new JSONObject();
					jsonSubject.put("kind", exSubject.kind);
					jsonSubject.put("name", exSubject.name);
					jsonSubject.put("namespace", exSubject.namespace);
					jsonSubjects.put(jsonSubject);
				}
				JSONObject jsonSubject = new JSONObject();
				jsonSubject.put("kind", "ServiceAccount");
				jsonSubject.put("name", "default");
				jsonSubject.put("namespace", namespace);
				// This branch runs only when the subject check reported false, so "default" of the
				// namespace is appended once, after the copied subjects.
				jsonSubjects.put(jsonSubject);

				JSONObject jsonRoleRef = new JSONObject();
				jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
				jsonRoleRef.put("kind", "ClusterRole");
				// The roleRef of an existing binding cannot be changed by an update, so this must
				// name the same ClusterRole the binding already refers to, or the API server
				// rejects the PUT.
				jsonRoleRef.put("name", "system:openshift:scc:" + clusterRoleBindingName);

				JSONObject jsonRoot = new JSONObject();
				jsonRoot.put("kind", "ClusterRoleBinding");
				jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
				jsonRoot.put("metadata", jsonMetadata);
				jsonRoot.put("subjects", jsonSubjects);
				jsonRoot.put("roleRef", jsonRoleRef);

				// ContentType.APPLICATION_JSON sends the body as application/json with a UTF-8
				// charset.
				httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

				// An update is a PUT to the named resource, while a create is a POST to the
				// collection URL with the name taken from the body's metadata.
				url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s", clusterRoleBindingName);
				response = executePutRequest(debug, disableSSLCheck, url, ocpBearerToken, "Update ClusterRoleBinding '"+clusterRoleBindingName+"'", httpEntity);
				ClusterRoleBinding clusterRoleBinding = ClusterRoleBinding.parse(ACTION.UPDATE, clusterRoleBindingName, response);
				return clusterRoleBinding;
			}
			else {
				// ClusterRoleBinding already exists and has the right subjects,
				clusterRoleBindings.created = false;
				clusterRoleBindings.updated = false;
				return clusterRoleBindings;
			}

		}
		else {
			// ClusterRoleBinding does not yet exist, lets create it
			JSONObject jsonMetadata = new JSONObject();
			jsonMetadata.put("name", "system:openshift:scc:"+clusterRoleBindingName);
			jsonMetadata.put("creationTimestamp", JSONObject.NULL);

			JSONObject jsonSubject = new JSONObject();
			jsonSubject.put("kind", "ServiceAccount");
			jsonSubject.put("name", "default");
			jsonSubject.put("namespace", namespace);
			JSONArray jsonSubjects = new JSONArray();
			jsonSubjects.put(jsonSubject);

			JSONObject jsonRoleRef = new JSONObject();
			jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
			jsonRoleRef.put("kind", "ClusterRole");
			jsonRoleRef.put("name", "system:openshift:scc:"+clusterRoleBindingName);

			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put("kind", "ClusterRoleBinding");
			jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
			jsonRoot.put("metadata", jsonMetadata);
			jsonRoot.put("subjects", jsonSubjects);
			jsonRoot.put("roleRef", jsonRoleRef);

			httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

			// POST goes to the collection URL, and the new binding gets its name from
			// metadata.name, here "system:openshift:scc:" plus the given name.
			url = ocpBaseUrl + "/apis/rbac.authorization.k8s.io/v1/clusterrolebindings";
			response = executePostRequest(debug, disableSSLCheck, url, ocpBearerToken, "Create ClusterRoleBinding Name '"+clusterRoleBindingName+"'", httpEntity);
			ClusterRoleBinding cluterRoleBinding = ClusterRoleBinding.parse(ACTION.CREATE, clusterRoleBindingName, response);
			return cluterRoleBinding;
		}
	}


	/**
	 *
	 * Delete ClusterRoleBinding with name "system:openshift:scc:"+clusterRoleBindingName
	 * Eg. "anyuid" means "system:openshift:scc:anyuid"
	 *
	 * If the ClsuterRoleBinnding has more subject groups than "default" then only remove "default" from the subjects
	 *
	 * Returns the ClusterRoleBinding object. Check success
	 *
	 */
	public static ClusterRoleBinding deleteOrUpdateClusterRoleBindingDefault(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
                                                                             String namespace, String clusterRoleBindingName) {

		// In read-only mode no request is sent, not even the lookup; the caller gets a locally
		// built result with all flags false and the reason as its message.
		if(isOCPReadOnly == true) {
			debug.log(LogLevel.WARNING, CLASSNAME, "deleteOrUpdateClusterRoleBindingDefault", "OCP access is set to read-only, will not delete or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not delete or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
			return new ClusterRoleBinding(ACTION.DELETE, clusterRoleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not delete or update ClusterRoleBinding '"+clusterRoleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		ClusterRoleBinding clusterRoleBindings = getClusterRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, clusterRoleBindingName);
		// Unlike the create method, any outcome other than a successful lookup of an existing
		// binding is returned unchanged and no further request is sent.
		if(clusterRoleBindings.success == true && clusterRoleBindings.alreadyExists == true) {
			// ClusterRoleBinding already exists
			if(clusterRoleBindings.isAssignedToDefaultAndNamespace(namespace) == false) {
				// but "default" of the namespace is not in the subjects, nothing to remove
				clusterRoleBindings.created = false;
				clusterRoleBindings.updated = false;
				clusterRoleBindings.deleted = false;
				return clusterRoleBindings;
			}
			else {
				// ClusterRoleBinding exists with the right subjects
				if(clusterRoleBindings.subjects.size() == 1) {
					// There is only group in subjects, lets delete the entire ClusterRoleBinding
					url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s", clusterRoleBindingName);
					// A DELETE carries no body, so null is passed as the entity.
					response = executeDeleteRequest(debug, disableSSLCheck, url, ocpBearerToken, "Delete ClusterRoleBinding Name '"+clusterRoleBindingName+"'", null);
					ClusterRoleBinding clusterRoleBinding = ClusterRoleBinding.parse(ACTION.DELETE, clusterRoleBindingName, response);
					return clusterRoleBinding;
				}
				else {
					// There are more subject groups, lets remove only "default" from it
					JSONObject jsonMetadata = new JSONObject();
					jsonMetadata.put("name", "system:openshift:scc:" + clusterRoleBindingName);
					jsonMetadata.put("creationTimestamp", JSONObject.NULL);

					JSONArray jsonSubjects = new JSONArray();
					for (AbstractRoleBinding.Subject exSubject : clusterRoleBindings.subjects) {
						// Every subject named "default" in this namespace is dropped whatever its
						// kind; all other subjects are copied with kind, name and namespace.
						if(exSubject.namespace.equals(namespace) && exSubject.name.equals("default"))
							continue;
						JSONObject jsonSubject = new JSONObject();
						jsonSubject.put("kind", exSubject.kind);
						jsonSubject.put("name", exSubject.name);
						jsonSubject.put("namespace", exSubject.namespace);
						jsonSubjects.put(jsonSubject);
					}

					JSONObject jsonRoleRef = new JSONObject();
					jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
					jsonRoleRef.put("kind", "ClusterRole");
					jsonRoleRef.put("name", "system:openshift:scc:" + clusterRoleBindingName);

					JSONObject jsonRoot = new JSONObject();
					jsonRoot.put("kind", "ClusterRoleBinding");
					jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
					jsonRoot.put("metadata", jsonMetadata);
					jsonRoot.put("subjects", jsonSubjects);
					jsonRoot.put("roleRef", jsonRoleRef);

					httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

					url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/clusterrolebindings/system:openshift:scc:%s", clusterRoleBindingName);
					response = executePutRequest(debug, disableSSLCheck, url, ocpBearerToken, "Update ClusterRoleBinding Name '"+clusterRoleBindingName+"'", httpEntity);
					ClusterRoleBinding clusterRoleBinding = ClusterRoleBinding.parse(ACTION.UPDATE, clusterRoleBindingName, response);
					return clusterRoleBinding;
				}
			}
		}
		else {
			// ClusterRoleBinding does not exists
			return clusterRoleBindings;
		}
	}


	/**
	 *
	 * Get RoleBinding with name roleBindingName in given namespace
	 *
	 */
	public static RoleBinding getRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String roleBindingName) {
		// Both namespace and name are put into the path unescaped, so they must already be valid
		// Kubernetes names.
		String url = ocpBaseUrl + String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s", namespace, roleBindingName);
		HTTPResponseWrapper response = executeGetRequest(debug, disableSSLCheck, url, ocpBearerToken, "Get RoleBinding Name '"+roleBindingName+"'");
		RoleBinding roleBinding = RoleBinding.parse(ACTION.GET, roleBindingName, response);

		return roleBinding;
	}


	/**
	 *
	 * Create RoleBinding with name roleBindingName in given namespace
	 *
	 * If the RoleBinding already exists then make sure that the sa group "default" is added
	 *
	 */
	public static RoleBinding createOrUpdateRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			                                            String namespace, String roleBindingName) {

		if(isOCPReadOnly == true) {
			debug.log(LogLevel.WARNING, CLASSNAME, "createOrUpdateRoleBinding", "OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
			return new RoleBinding(ACTION.CREATE, roleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		// A failed or empty lookup sends the method to the create branch, the same as for the
		// ClusterRoleBinding variant.
		RoleBinding roleBindings = getRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, roleBindingName);
		if(roleBindings.success == true && roleBindings.alreadyExists == true) {
			// RoleBinding already exists
			if(roleBindings.isAssignedToDefault() == false) {
				// but it does not have the right subjects, let's update it
				JSONObject jsonMetadata = new JSONObject();
				jsonMetadata.put("name", "system:openshift:scc:" + roleBindingName);
				jsonMetadata.put("creationTimestamp", JSONObject.NULL);

				JSONArray jsonSubjects = new JSONArray();
				for (AbstractRoleBinding.Subject exSubject : roleBindings.subjects) {
					JSONObject jsonSubject = new JSONObject();
					jsonSubject.put("kind", exSubject.kind);
					jsonSubject.put("name", exSubject.name);
					jsonSubjects.put(jsonSubject);
				}
				JSONObject jsonSubject = new JSONObject();
				jsonSubject.put("kind", "ServiceAccount");
				jsonSubject.put("name", "default");
				jsonSubjects.put(jsonSubject);

				JSONObject jsonRoleRef = new JSONObject();
				jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
				jsonRoleRef.put("kind", "ClusterRole");
				jsonRoleRef.put("name", "system:openshift:scc:" + roleBindingName);

				JSONObject jsonRoot = new JSONObject();
				jsonRoot.put("kind", "RoleBinding");
				jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
				jsonRoot.put("metadata", jsonMetadata);
				jsonRoot.put("subjects", jsonSubjects);
				jsonRoot.put("roleRef", jsonRoleRef);

				httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

				url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s", namespace, roleBindingName);
				response = executePutRequest(debug, disableSSLCheck, url, ocpBearerToken, "Update RoleBinding Name '"+roleBindingName+"'", httpEntity);
				RoleBinding roleBinding = RoleBinding.parse(ACTION.UPDATE, roleBindingName, response);
				return roleBinding;
			}
			else {
				// RoleBinding already exists and has the right subjects,
				roleBindings.created = false;
				roleBindings.updated = false;
				return roleBindings;
			}

		}
		else {
			// RoleBinding does not yet exist, lets create it
			JSONObject jsonMetadata = new JSONObject();
			// A RoleBinding is namespaced, so metadata carries the namespace; it must match the
			// namespace in the POST URL below.
			jsonMetadata.put("name", roleBindingName);
			jsonMetadata.put("namespace", namespace);
			jsonMetadata.put("creationTimestamp", JSONObject.NULL);

			JSONObject jsonSubject = new JSONObject();
			jsonSubject.put("kind", "ServiceAccount");
			jsonSubject.put("name", "default");
			JSONArray jsonSubjects = new JSONArray();
			jsonSubjects.put(jsonSubject);

			JSONObject jsonRoleRef = new JSONObject();
			jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
			jsonRoleRef.put("kind", "ClusterRole");
			jsonRoleRef.put("name", "system:openshift:scc:"+roleBindingName);

			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put("kind", "RoleBinding");
			jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
			jsonRoot.put("metadata", jsonMetadata);
			jsonRoot.put("subjects", jsonSubjects);
			jsonRoot.put("roleRef", jsonRoleRef);

			httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

			url = ocpBaseUrl + String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings", namespace);
			response = executePostRequest(debug, disableSSLCheck, url, ocpBearerToken, "Create RoleBinding Name '"+roleBindingName+"'", httpEntity);
			RoleBinding roleBinding = RoleBinding.parse(ACTION.CREATE, roleBindingName, response);
			return roleBinding;
		}
	}


	/**
	 *
	 * Create RoleBinding with given bodyJSON
	 *
	 */
	public static RoleBinding createRoleBinding(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			                                            String namespace, JSONObject body) {

		if(isOCPReadOnly == true) {
			// The name is read from metadata.name and falls back to an empty string when the body
			// lacks it. It is only used for the lookup, the log text and the result object.
			String roleBindingName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";
			debug.log(LogLevel.WARNING, CLASSNAME, "createRoleBinding", "OCP access is set to read-only, will not create RoleBinding '"+roleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not create RoleBinding '"+roleBindingName+"'");
			return new RoleBinding(ACTION.CREATE, roleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not create RoleBinding '"+roleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		String roleBindingName = (body.has("metadata") && body.getJSONObject("metadata").has("name")) ? body.getJSONObject("metadata").getString("name") : "";

		RoleBinding roleBinding = getRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, roleBindingName);
		// An existing binding is reported as a failure, with success set to false, rather than as
		// a no-op, so the caller can tell the given body was not applied.
		if(roleBinding.success == true && roleBinding.alreadyExists == true) {
			// RoleBinding already exists
			roleBinding.success = false;
			roleBinding.created = false;
			roleBinding.updated = false;
			return roleBinding;
		}

		// The body is posted exactly as given; the namespace in the URL comes from the parameter,
		// and Kubernetes rejects a body whose metadata.namespace names a different one.
		httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
		url = ocpBaseUrl + String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings", namespace);
		response = executePostRequest(debug, disableSSLCheck, url, ocpBearerToken, "Create RoleBinding Name '"+roleBindingName+"'", httpEntity);
		roleBinding = RoleBinding.parse(ACTION.CREATE, roleBindingName, response);
		return roleBinding;
	}


	/**
	 *
	 * Delete RoleBinding with name roleBindingName in given namespace
	 *
	 * If the RoleBinding has other groups than "default" then the default group is removed from the subjects
	 *
	 */
	public static RoleBinding deleteOrUpdateRoleBindingDefault(ILog debug, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
															   String namespace, String roleBindingName) {

		// In read-only mode no request is sent, not even the lookup; the caller gets a locally
		// built result with all flags false and the reason as its message.
		if(isOCPReadOnly == true) {
			debug.log(LogLevel.WARNING, CLASSNAME, "deleteOrUpdateRoleBindingDefault", "OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
			SysOut.println("OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
			return new RoleBinding(ACTION.DELETE, roleBindingName, false, false, false, false, false, false, "OCP access is set to read-only, will not delete or update RoleBinding '"+roleBindingName+"'");
		}

		HttpEntity httpEntity = null;
		HTTPResponseWrapper response = null;
		String url = null;

		// Any outcome other than a successful lookup of an existing binding is returned unchanged
		// and no further request is sent.
		RoleBinding roleBindings = getRoleBinding(debug, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, roleBindingName);
		if(roleBindings.success == true && roleBindings.alreadyExists == true) {
			// RoleBinding already exists
			if(roleBindings.isAssignedToDefault() == false) {
				// RoleBinding does not have "default" in list
				roleBindings.created = false;
				roleBindings.updated = false;
				roleBindings.deleted = false;
				return roleBindings;
			}
			else {
				// RoleBinding has "default" in list
				if(roleBindings.subjects.size() == 1) {
					// There is only group in subjects, lets delete the entire RoleBinding
					url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s", namespace, roleBindingName);
					response = executeDeleteRequest(debug, disableSSLCheck, url, ocpBearerToken, "Delete RoleBinding Name '"+roleBindingName+"'", null);
					RoleBinding roleBinding = RoleBinding.parse(ACTION.DELETE, roleBindingName, response);
					return roleBinding;
				}
				else {
					// There are more subject groups, lets remove only "default" from it
					JSONObject jsonMetadata = new JSONObject();
					// Here the metadata name is the plain binding name, the same one used in the
					// PUT URL below.
					jsonMetadata.put("name", roleBindingName);
					jsonMetadata.put("namespace", namespace);
					jsonMetadata.put("creationTimestamp", JSONObject.NULL);

					JSONArray jsonSubjects = new JSONArray();
					for (AbstractRoleBinding.Subject exSubject : roleBindings.subjects) {
						// Do not add "default" to json
						if(exSubject.namespace.equals(namespace) && exSubject.name.equals("default"))
							continue;
						JSONObject jsonSubject = new JSONObject();
						jsonSubject.put("kind", exSubject.kind);
						jsonSubject.put("name", exSubject.name);
						jsonSubject.put("namespace", exSubject.namespace);
						jsonSubjects.put(jsonSubject);
					}

					JSONObject jsonRoleRef = new JSONObject();
					jsonRoleRef.put("apiGroup", "rbac.authorization.k8s.io");
					jsonRoleRef.put("kind", "ClusterRole");
					jsonRoleRef.put("name", "system:openshift:scc:" + roleBindingName);

					JSONObject jsonRoot = new JSONObject();
					jsonRoot.put("kind", "RoleBinding");
					jsonRoot.put("apiVersion", "rbac.authorization.k8s.io/v1");
					jsonRoot.put("metadata", jsonMetadata);
					jsonRoot.put("subjects", jsonSubjects);
					jsonRoot.put("roleRef", jsonRoleRef);

					httpEntity = new StringEntity(jsonRoot.toString(), ContentType.APPLICATION_JSON);

					url = ocpBaseUrl+String.format("/apis/rbac.authorization.k8s.io/v1/namespaces/%s/rolebindings/%s", namespace, roleBindingName);
					response = executePutRequest(debug, disableSSLCheck, url, ocpBearerToken, "Update RoleBinding Name '"+roleBindingName+"'", httpEntity);
					RoleBinding roleBinding = RoleBinding.parse(ACTION.UPDATE, roleBindingName, response);
					return roleBinding;
				}
			}
		}
		else {
			// RoleBinding does not exists
			return roleBindings;
		}
	}

}
