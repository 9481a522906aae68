/*
 * Checks connectivity to three services in a fixed order (BA Studio through BAS, a Git server,
 * then ADS) and stops at the first failure. createFromJSON chooses between Git credentials from
 * the configuration and the local Gitea. Gitea is chosen only when none of gitServerUrl, userName
 * and apiKey is present and localConfig reports Gitea as available. run then takes the Git URL,
 * user, password and token either from localConfig or from the fields. Each step logs at FINE when
 * enabled and always prints its outcome through SysOut; isTestConnectionSubAction returns true.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ADSManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.StudioConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TestADSConnectionAction extends AbstractActionSubActionBase implements ISubAction
{
  @SuppressWarnings("unused")
  public static final String CLASSNAME = TestADSConnectionAction.class.getName();

  public static final String IDENTIFIER = "TESTCONNECTION";


  /**
   * Required only when an external Git server is used; with the local Gitea, validation expects no
   * parameters, which is why the Gitea list below is null.
   */
  private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("gitServerUrl", "userName", "apiKey");
  private static final List<String> EXPECTEDCONFIGPARAMS_LOCALGITEA = null;
  
  private boolean useGitea;
  private String gitServerUrl;
  private String gitUserName;
  private String gitApiKey;

  public static TestADSConnectionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
                                         IAction parent, AutomationScriptValidationStats stats, JSONObject config)
  {
    CommonData commonData = getCommonData(debug, parent, localConfig, config);

    // Each value is resolved through localConfig; a missing key leaves null, which feeds the Gitea
    // decision below.
    String gitServerUrl = config.has("gitServerUrl") ? resolve(debug, localConfig, config.getString("gitServerUrl")) : null;
    String gitUserName = config.has("userName") ? resolve(debug, localConfig, config.getString("userName")) : null;
    String gitApiKey = config.has("apiKey") ? resolve(debug, localConfig, config.getString("apiKey")) : null;

    // Either placeholder, in any letter case, is replaced by the local Gitea API key. With only
    // apiKey given as a placeholder and a local key "k", gitApiKey becomes "k". Not all three
    // values are then null, so useGitea is false, and an enabled run throws for the missing
    // gitServerUrl.
    if ( "$GITREPOAPIKEY$".equalsIgnoreCase(gitApiKey) || "$ADSGITREPOAPIKEY$".equalsIgnoreCase(gitApiKey) )
    {
      gitApiKey = localConfig.getLocalGiteaRepoAPIKey();
    }
    
    boolean useGitea = false;
    // Gitea is considered only when all three Git values are absent; otherwise the configured
    // server is always used.
    if ( gitServerUrl == null && gitUserName == null && gitApiKey == null )
    {
      useGitea = localConfig.isLocalGiteaAvailable(); //no Git server configured - use the local Gitea if available
    }
    else
    {
      useGitea = false;
    }
    
    // The expected-parameter list follows the Gitea decision, so validation does not report
    // missing Git parameters when Gitea is used.
    List<String> expectedConfigParams = useGitea ? EXPECTEDCONFIGPARAMS_LOCALGITEA :  EXPECTEDCONFIGPARAMS;

    if (localConfig.isOnlyValidation())
    {
      validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "TestADSConnectionAction", 
          localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, expectedConfigParams, null, null);
    }
    else
    {
      Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
      if ( isEnabled != null && isEnabled.booleanValue() )
      {
        // In Gitea mode the credentials come from localConfig inside run, so no parameters are
        // required here.
        if ( !useGitea )
        {
          if ( gitServerUrl == null )
          {
            throw new IllegalArgumentException("Parameter 'gitServerUrl' is missing or could not be resolved");
          }
          if ( gitUserName == null )
          {
            throw new IllegalArgumentException("Parameter 'userName' is missing or could not be resolved");
          }
          if ( gitApiKey == null )
          {
            throw new IllegalArgumentException("Parameter 'apiKey' is missing or could not be resolved");
          }
        }
      }
    }
    
    return new TestADSConnectionAction(commonData, useGitea, gitServerUrl, gitUserName, gitApiKey);
  }

  public TestADSConnectionAction(CommonData commonData, boolean useGitea, String gitServerUrl, String gitUserName, String gitApiKey)
  {
    super(commonData, false);
    this.useGitea = useGitea;
    this.gitServerUrl = gitServerUrl;
    this.gitUserName = gitUserName;
    this.gitApiKey = gitApiKey;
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
    return true;
  }

  @Override
  public JSONObject toJSON()
  {
    // Writes the values as resolved in createFromJSON, not the raw configuration text, and leaves
    // out null ones. useGitea is not written; reading the JSON back derives it again from which
    // keys are present.
    JSONObject result = toJSONCommon();

    if ( this.gitServerUrl != null )
    {
      result.put("gitServerUrl", this.gitServerUrl);
    }
    if ( this.gitUserName != null )
    {
      result.put("userName", this.gitUserName);
    }    
    if ( this.gitApiKey != null )
    {
      result.put("apiKey", this.gitApiKey);
    }

    return result;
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

    final String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
    final String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();


    try
    {
      // A null studio configuration is the only failure signal checked for BA Studio.
      StudioConfig studioConfig = BASManagerFacade.getStudioConfig(debug, rConfig, basRESTEndpointUrl);

      if (studioConfig == null)
      {
        if ( isFineLoggable )
        {
          debug.log(LogLevel.FINE, CLASSNAME, "run", "Failed to succesfully perform connection test to BA Studio");
        }
        SysOut.println(indentStr + "Failed to succesfully perform connection test to BA Studio");
        // A BA Studio failure stops the sequence, so Git and ADS are not tested.
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE; 
      }
      else
      {
        if ( isFineLoggable )
        {
          debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfuly performed connection test to BA Studio");
        }
        SysOut.println(indentStr + "Successfuly performed connection test to BA Studio");
      }
      
      String localGitServerUrl = null;
      String localGitUserName = null;
      String localGitUserPwd = null;
      String localGitToken = null;
      // Gitea supplies user, password and token from localConfig; an external server gets no
      // password, and the configured apiKey is passed as the token.
      if ( this.useGitea )
      {
        localGitServerUrl = localConfig.getGiteaRESTEndpointUrl() ;
        localGitUserName = localConfig.getLocalGiteaRepoUser() ;
        localGitToken = localConfig.getLocalGiteaRepoAPIKey();
        localGitUserPwd = localConfig.getLocalGiteaRepoPwd();
      }
      else
      {
        localGitServerUrl = this.gitServerUrl;
        localGitUserName = this.gitUserName;
        localGitUserPwd = null;
        localGitToken = this.gitApiKey;
      }
      
      // The Git check reports success with the string "OK"; the case-insensitive compare treats
      // any other value, including null, as failure.
      String result = GitManagerUtil.canConnectToGit(debug, isFineLoggable, rConfig.disableSSLCheck, useGitea, 
                  localGitServerUrl, localGitUserName, localGitUserPwd, localGitToken);

      if (!"OK".equalsIgnoreCase(result))
      {
        if ( isFineLoggable )
        {
          debug.log(LogLevel.FINE, CLASSNAME, "run", "Failed to succesfully perform connection test to Git server '" + localGitServerUrl + "'");
        }
        SysOut.println(indentStr + "Failed to succesfully perform connection test to Git server '" + localGitServerUrl + "'");
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
      }
      else
      {
        if ( isFineLoggable )
        {
          debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfuly performed connection test to Git server '" + localGitServerUrl + "'");
        }
        SysOut.println(indentStr + "Successfuly performed connection test to Git server '" + localGitServerUrl + "'");
      }
      
      // The same result variable now holds the ADS check outcome, read with the same "OK" rule.
      result = ADSManagerUtil.testADSConnection( debug, rConfig, adsRESTEndpointUrl ); 

      if ("OK".equalsIgnoreCase(result))
      {
        if ( isFineLoggable )
        {
          debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfuly performed connection test to ADS");
        }
        SysOut.println(indentStr + "Successfuly performed connection test to ADS");
      }
      else
      {
        if ( isFineLoggable )
        {
          debug.log(LogLevel.FINE, CLASSNAME, "run", "Failed to succesfully perform connection test to ADS");
        }
        SysOut.println(indentStr + "Failed to succesfully perform connection test to ADS");
        return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;          
      }
    }
    finally
    {
      // Runs on every exit from the try block, including the failure returns and exceptions from
      // the three checks.
      printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
    }

    // Reached only after all three connection checks have passed.
    return AutomationActionStatus.SUCCESS;
  }
}
