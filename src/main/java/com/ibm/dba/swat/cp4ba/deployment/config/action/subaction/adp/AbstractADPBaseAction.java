/*
 * Declares, as string constants, the keys under which ADP sub-actions read their configuration
 * parameters and store entries in a shared context. It adds no behaviour of its own to
 * AbstractAction: its only member besides the constants is a constructor that hands the common
 * data and action flag straight to the superclass. Subclasses therefore share one spelling for
 * each key.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;

public abstract class AbstractADPBaseAction extends AbstractAction{

	 ///////////////////////////////////////////////////////////////////////////
	 //Parameter / context keys
		
	    // Configuration parameters
	    public static final String CONFIG_OCPBASEURL = "ocpBaseUrl";
	    /**
	     * The URL prefixes and the ADP server credentials are read under these keys; the object
	     * store name key is the same string that ModifyObjectStoreSecurityAction looks up.
	     */
	    public static final String CONFIG_IAMURL  = "iamUrlPrefix";
	    public static final String CONFIG_CPDURL  = "cpdUrlPrefix";
	    public static final String CONFIG_CPEURL  = "cpeUrlPrefix";
	    public static final String CONFIG_ADPURL  = "adpUrlPrefix";
	    public static final String CONFIG_ADPUSERNAME = "adpServerUserName";
	    public static final String CONFIG_ADPUSERPWD = "adpServerUserPassword";
	    public static final String CONFIG_OBJECTSTORENAME = "objectStoreName";
	    
	    public static final String CONFIG_GITSERVERURL   = "gitServerUrl";
	    public static final String CONFIG_GITUSERNAME   = "gitUserName";
	    public static final String CONFIG_GITAAPIKEY    = "gitApiKey";
	 
	    public static final String CONFIG_GITORGNAME   = "gitOrgName";
	    
	    public static final String CONFIG_ORGDESCR     = "gitOrgDescription";
	    
	    public static final String CONFIG_PROJECTDISPLAYNAME  = "projectDisplayName";
	    public static final String CONFIG_PROJECTDESCRIPTION  = "projectDescription";
	    
	    public static final String CONFIG_PROJECTACRONYM = "projectAcronym";
	    
	    public static final String CONFIG_TYPES       = "types";
	    public static final String CONFIG_SETUNDEPLOYFOROTHERS = "setUndeployForOthers";
	    public static final String CONFIG_PROPERTYDEFINITIONSBYTYPE = "propertyDefinitionsByType";
	    
	    // Parameters for project deployment
	    public static final String CONFIG_VERSION_COMMENT = "versionComment";
	    /**
	     * Polling and retry settings for deployment; note that the delay key string is
	     * "maxDelayBetweenPolls", so configurations must use that exact text.
	     */
	    public static final String CONFIG_VERSION_MAXPOLLTIMES = "maxPollTimes";
	    public static final String CONFIG_VERSION_DELAYBETWEENPOLLS = "maxDelayBetweenPolls";
	    public static final String CONFIG_MAXBASRETRIES = "maxBASQueryRetries";
	           
	    // Context identifiers
	    public static final String CONTEXT_PROJECT       = "project";
	    /**
	     * Context keys name entries placed in a context map rather than read from configuration.
	     */
	    public static final String CONTEXT_PROJECTMODIFIED = "projectModified";
	    public static final String CONTEXT_CREATEDSNAPSHOT = "createdSnapshot";

		/**
		 * Passes both arguments unchanged to AbstractAction.
		 */
		public AbstractADPBaseAction(CommonData commonData, boolean isAction) {
			super(commonData, isAction);
		}

	    
}
