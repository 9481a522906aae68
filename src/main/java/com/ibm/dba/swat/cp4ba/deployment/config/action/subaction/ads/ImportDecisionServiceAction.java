/*
 * Imports a decision service archive into a decision project through ADS REST calls, as one
 * sub-action of a larger automation action. createFromJSON reads the configuration, taking the
 * project name and retry count from the parent action when they are not given. It then either
 * validates the configuration or checks the required parameters, and builds the instance; toJSON
 * writes the same keys back. run finds the project through BAS, or reuses the one stored under
 * "project" in the internal context, and skips when ADS already has the service. It then finds the
 * local file, optionally falling back to an earlier available version, reads it and uploads it.
 * Each failure returns FAILURE or FAILUREANDSKIPREMAINING, depending on isSkipSubactionsOnFailure.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ADSManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.HasDecisionServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ImportDecisionServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADS_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ImportDecisionServiceAction extends AbstractActionSubActionBase implements ISubAction
{
  @SuppressWarnings("unused")
  public static final String CLASSNAME = ImportDecisionServiceAction.class.getName();

  public static final String IDENTIFIER = "IMPORTDECISIONSERVICES";

  private static final String DECISIONPRJDISPLAYNAME = "decisionsPrjDisplayName";
  private static final String DECISIONSERVICENAME = "decisionServiceName";
  private static final String USECURRENTOREARLIERFILEVERSION = "useCurrentOrEarlierFileVersion";
  private static final String FILE = "file";
  /**
   * Only the project display name may be inherited from the parent action; these lists and maps
   * are used only by validateConfig in validation mode.
   */
  private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList( DECISIONPRJDISPLAYNAME);
  private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(DECISIONSERVICENAME, FILE);
  private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
  private static final Map<String, Optional> OPTIONALCONFIGPARAMSWITHPARENT = new HashMap<String, Optional>();
  static
  {
    // The string default "false" matches the false used by createFromJSON when the key is absent.
    OPTIONALCONFIGPARAMS.put(USECURRENTOREARLIERFILEVERSION, new Optional(true, "false"));
    
    // The string default "5" matches the fallback applied in createFromJSON when neither config
    // nor parent supplies a value.
    OPTIONALCONFIGPARAMSWITHPARENT.put("maxBASQueryRetries", new Optional(true, "5"));
  }

  private String decisionsPrjDisplayName;
  private String decisionServiceName;
  /**
   * run unboxes this value, so it must be non-null by then; createFromJSON always passes true or
   * false.
   */
  private Boolean useCurrentOrEarlierFileVersion;
  /**
   * run may replace this with the name of an earlier file version, so later uploads and toJSON use
   * the substituted name.
   */
  private String file;
  
  private int maxBASQueryRetries;

  public static ImportDecisionServiceAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
                                     IAction parent, AutomationScriptValidationStats stats, JSONObject config)
  {
    CommonData commonData = getCommonData(debug, parent, localConfig, config);

    // A value in this sub-action's config wins and is resolved through localConfig; otherwise the
    // parent's value is used, which may be null.
    String decisionsPrjDisplayName = config
                                    .has(DECISIONPRJDISPLAYNAME) ? resolve(debug, localConfig,
                                                                config.getString(DECISIONPRJDISPLAYNAME))
                                                                : parent.getValue(DECISIONPRJDISPLAYNAME);

    // Validation mode only records findings in stats and throws nothing here; the
    // required-parameter checks below apply only to real runs.
    if (localConfig.isOnlyValidation())
    {
      validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
                     "ImportDecisionServiceAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config,
                     EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMSWITHPARENT,
                     OPTIONALCONFIGPARAMS);
    }
    else
    {
      Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
      // A null enabled flag counts as disabled, so a disabled sub-action may omit its required
      // parameters without an exception.
      if ( isEnabled != null && isEnabled.booleanValue() )
      {
        if ( decisionsPrjDisplayName == null )
        {
          throw new IllegalArgumentException("Parameter '" + DECISIONPRJDISPLAYNAME+ "' is missing and no value available from parent action");
        }
        if ( !config.has(DECISIONSERVICENAME) )
        {
          throw new IllegalArgumentException("Parameter '" + DECISIONSERVICENAME+ "' is missing");
        }
        if ( !config.has(FILE) )
        {
          throw new IllegalArgumentException("Parameter '" + FILE+ "' is missing");
        }
      }
    }
    
    // Missing values stay null here; that is reachable only in validation mode or when the
    // sub-action is disabled.
    String decisionServiceName = config.has(DECISIONSERVICENAME) ? resolve(debug, localConfig, config.getString(DECISIONSERVICENAME)) : null;
    
    // org.json getBoolean accepts a boolean or the strings "true"/"false" and throws a
    // JSONException for anything else.
    Boolean useCurrentOrEarlierFileVersion = config.has(USECURRENTOREARLIERFILEVERSION) ? config.getBoolean(USECURRENTOREARLIERFILEVERSION) : false;
    String file = config.has(FILE) ? resolve(debug, localConfig, config.getString(FILE)) : null;
    
    // Resolution order is this config, then the parent, then 5; for example, no key here and a
    // parent returning null gives 5 retries.
    Integer maxBASQueryRetries = config.has("maxBASQueryRetries") ? Integer.valueOf(config.getInt("maxBASQueryRetries")) : parent.getValueInt("maxBASQueryRetries"); 
    if ( maxBASQueryRetries == null )
    {
      maxBASQueryRetries = 5;
    }

    return new ImportDecisionServiceAction(commonData, decisionsPrjDisplayName, 
                                           decisionServiceName, useCurrentOrEarlierFileVersion, file, maxBASQueryRetries);
  }

  public ImportDecisionServiceAction(CommonData commonData, String decisionsPrjDisplayName, 
                                     String decisionServiceName, Boolean useCurrentOrEarlierFileVersion, String file, int maxBASQueryRetries)
  {
    super(commonData, false);
    this.decisionsPrjDisplayName = decisionsPrjDisplayName;
    this.decisionServiceName = decisionServiceName;
    this.useCurrentOrEarlierFileVersion = useCurrentOrEarlierFileVersion; 
    this.file = file;
    this.maxBASQueryRetries = maxBASQueryRetries;
  }

  @Override
  public String getIdentifier()
  {
    return IDENTIFIER;
  }

  @Override
  public boolean isDownloadResourceSubAction()
  {
    return false;
  }

  @Override
  public boolean isTestConnectionSubAction()
  {
    return false;
  }

  @Override
  public JSONObject toJSON()
  {
    // The project name is written even when it came from the parent, so a round trip stores it
    // explicitly; org.json drops keys whose value is null.
    JSONObject result = toJSONCommon();

    result.put(DECISIONPRJDISPLAYNAME, decisionsPrjDisplayName);
    
    result.put(DECISIONSERVICENAME, decisionServiceName);
    if ( useCurrentOrEarlierFileVersion != null )
    {
      result.put(USECURRENTOREARLIERFILEVERSION, useCurrentOrEarlierFileVersion);
    }
    result.put(FILE, file);
    result.put("maxBASQueryRetries", maxBASQueryRetries);

    return result;
  }
  
  @Override
  protected String getSubActionLabel(ILog debug, @SuppressWarnings("rawtypes") Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext)
  {
    String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
    // For a service named "Loan" the label reads "<base label> - Service Loan".
    return superLabel + " - Service " + decisionServiceName;
  }
  
  @SuppressWarnings("unused")
  @Override
  public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext)
  {
    final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

    String indentStr = getIndent(indent);

    long start = System.currentTimeMillis();

    // A non-null status means the sub-action is disabled; it returns before the try block, so no
    // completion message is printed.
    AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, 
        localConfig, globalContext, internalContext);
    if ( disabledCheckResult != null )
    {
      return disabledCheckResult;
    }
    
    printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

    String methodName = "run";

    String basePath = localConfig.getResourcesBasePath();

    String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
    String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();


    try
    {
      //Search for decision project to import into
      ADS_PRJ prj = null;

      //use the project from the internal context if it is the one named, otherwise search for it and remember it
      if (internalContext.containsKey("project") && decisionsPrjDisplayName.equals(((ADS_PRJ)internalContext.get("project")).displayName))
      {
        // Reuses the project stored by an earlier lookup in this internal context, saving a BAS
        // search when the display name matches.
        prj = (ADS_PRJ)internalContext.get("project");
      }
      else
      {
        // The BAS search is bounded by maxBASQueryRetries; a null result means the project was not
        // found.
        prj = BASManagerFacade.searchForADSProject(debug, rConfig, basRESTEndpointUrl, decisionsPrjDisplayName, maxBASQueryRetries);

        if (prj == null)
        {
          printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, methodName, 
              "Failure to find decision project '" + decisionsPrjDisplayName + "'");
          return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
        }
        else
        {
          // Stores the project so later runs that share this internal context and name the same
          // project skip the search.
          internalContext.put("project", prj);
        }
      }

      // Checks for an existing service before any file work, so a missing file does not matter
      // when the service is already present.
      HasDecisionServiceResult hasDecisionService = ADSManagerUtil.hasDecisionService(debug, rConfig, 
          adsRESTEndpointUrl, prj, this.decisionServiceName);
      if (hasDecisionService.isFailure())
      {
        printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, methodName, 
            "Failed to import decision service '" + this.decisionServiceName + "' - Error: " + hasDecisionService.getErrorMessage());                  
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
      }
      if (hasDecisionService.hasDecisionService)
      {
        printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, methodName, 
            "Skipping import of decision service '" + this.decisionServiceName + "' into decision project '" + 
        prj.displayName +"' - Decision service already exists");
        // An existing service yields SKIP rather than failure, so rerunning the import leaves the
        // project unchanged.
        return AutomationActionStatus.SKIP;
      }

      
      // Plain string concatenation: basePath "/res", relative path "/ads" and file "svc.zip" give
      // "/res/ads/svc.zip".
      String localFileName = basePath + parent.getRelativeBasePath() + "/" + file;
      
      if ( useCurrentOrEarlierFileVersion )
      {
        String updatedLocalFileName = findLatestFileForCP4Version(localFileName);
        // A null result means neither the requested file nor an earlier IF-level version of it was
        // found.
        if ( updatedLocalFileName == null )
        {
          printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, methodName, 
              "Failure - DecisionService (" + localFileName + ") '" + this.decisionServiceName + "' could not be imported - The file or an earlier IF-level of it was not found");                  
          return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
        }
        else
        {
          String newFile = new File(updatedLocalFileName).getName();
          if ( !localFileName.equals(updatedLocalFileName) )
          {
            printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, methodName,
                "Information - Modified file for DecisionService from '" + file + "' to '" + newFile + "' as the latest available version of the file with an IF-level prior to the requested version which was not found");
          }
          // Updating both the field and the path keeps the uploaded name consistent with the bytes
          // actually read.
          file = newFile;
          localFileName = updatedLocalFileName;
        }
      }
      else
      {
        // Without the version fallback the exact file must exist; this check reports a clear
        // message before any read is tried.
        if ( !new File(localFileName).exists() )
        {
          printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, methodName, 
              "Failure - DecisionService (" + localFileName + ") '" + this.decisionServiceName + "' could not be imported - The file was not found");                  
          return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
        }
      }
      
      // A FileNotFoundException thrown here is turned into a failure status by the catch below.
      byte[] content = FileUtil.readFileIntoByteArray( localFileName );
      
      // The archive is uploaded under the possibly substituted file name, not the configured one.
      ImportDecisionServiceResult result = ADSManagerUtil.importDecisionService(debug, rConfig, 
          adsRESTEndpointUrl, prj, file, content);
      if (result.isSucess())
      {
        printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, methodName, 
            "Successfully imported decision service '" + decisionServiceName + "'");    
      }
      else
      {
        printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, methodName, 
            "Failed to import decision service '" + this.decisionServiceName + "' - Error: " + result.getErrorMessage());                  
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
      }
    }
    catch (FileNotFoundException e)
    {
      // The path in this message is rebuilt from the current file field, which may already hold a
      // substituted name.
      printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, methodName, 
          "Failed to import decision service '" + decisionServiceName + 
          "'\nError: File '" + file + " (Path: " + basePath + parent.getRelativeBasePath() + "/" + file + ") not found");
      return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
    }
    finally
    {
      // Runs on every exit from the try block, including the skip and failure returns.
      printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
    }

    // Reached only when the upload reports success.
    return AutomationActionStatus.SUCCESS;
  }


}
