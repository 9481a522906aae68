/*
 * Obtains an authorization header for a CP4BA deployment by opening an HTTP client and handing the
 * login to loginToCP from the base class. getCP4BAAuthHeader does the core work: getCP4BAAuthToken
 * returns just its header value, and canLoginToCP4BA turns any failure into false. main runs the
 * login twice, once with explicit URLs and credentials and once with values parsed from a
 * retrieval configuration JSON, and prints each resulting header.
 */
package com.ibm.dba.swat.cp4ba.util.http;

import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Base64;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.Header;
import org.json.JSONObject;

public class GenerateBearerToken extends BaseCP4BAHttpRetriever
{
    /**
     * Main method to execute application as script from command line.
     */
    public static void main(final String[] args)
    {
        // Debug-only logger built from the pattern *=FINEST; it is passed into every call below
        // and used by the catch block.
        final ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");

        // Login with explicitly given values.
        final String cp4baCPDUrl = "https://cpd.cluster-a.example";
        final String cp4baCPConsole = "https://cp-console.cluster-a.example";
        final String adminUserName = "cp4badmin";
        final String adminUserPwd = "";
        // Passing true as the last argument turns off the SSL certificate check for the client
        // built inside getCP4BAAuthHeader.
        final Header header = getCP4BAAuthHeader(log, cp4baCPDUrl, cp4baCPConsole, adminUserName, adminUserPwd, true);
        System.out.println(new StringBuilder(String.valueOf(header.getName())).append(" / ").append(header.getValue()).toString());

        // Login with values read from a retrieval configuration JSON.
        final String rConfigJSON = "{\r\n" + 
                " \"graphQLUrl\": \"https://cpd.cluster-b.example\",\r\n" + 
                " \"otherData\": {\"cpeUrlPrefixStateless\": \"cpe-stless-ibm-cp4ba\"},\r\n" + 
                " \"cp4baVersionWithFP\": \"23.0.1-IF005\",\r\n" + 
                " \"statefulBASReqs\": false,\r\n" + 
                " \"cp4baVersion\": \"23.0.1\",\r\n" + 
                " \"geo\": \"DEFAULT\",\r\n" + 
                " \"cpdUrl\": \"https://cpd.cluster-b.example\",\r\n" + 
                " \"protocol\": \"https://\",\r\n" + 
                " \"readFromFile\": false,\r\n" + 
                " \"cp4baAdminUserName\": \"cn=cp4badmin,dc=example,dc=com\",\r\n" + 
                " \"ocpBaseUrl\": \"cluster-b.example\",\r\n" + 
                " \"disableSSLCheck\": true,\r\n" + 
                " \"basUrl\": \"https://cpd.cluster-b.example/bas\",\r\n" + 
                " \"cp4baAdminPassword\": \"\",\r\n" + 
                " \"cp4baAdminGroup\": \"cn=cp4badmins,dc=example,dc=com\",\r\n" + 
                " \"cmisUrl\": \"https://cpd.cluster-b.example\",\r\n" + 
                " \"iamIdentityUrl\": \"https://cp-console.cluster-b.example\"\r\n" + 
                "}";

        HttpUtil.trustAllCerts();
        final JSONObject rConfigJSONObj = new JSONObject(rConfigJSON);
        // Fields absent from the JSON, such as umsSSOUrl, umsClientId, zenAdminUserName and
        // adsRuntimeUserName, are still read from rConfig below, so their values depend on what
        // readConfigForLocalUsageFromJSON sets.
        final RetrievalConfig rConfig = RetrievalConfig.readConfigForLocalUsageFromJSON(log, rConfigJSONObj);
        // Prints a Base64 encoded user / API key pair.
        System.out.println(new String(Base64.getEncoder().encode("sample-user:ZENAPIKey".getBytes())));

        // Try-with-resources closes the client once the login finishes, whether it succeeds or
        // fails.
        try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, rConfig.disableSSLCheck, HttpUtil.TARGET.CP, null, null))
        {
            // All URL and credential arguments are Strings, so only their position tells them
            // apart: IAM identity URL, CPD URL, UMS SSO URL, then the UMS client, Zen admin, CP4BA
            // admin and ADS runtime pairs, in the order loginToCP declares them.
            final Header oauthHeader = loginToCP(log, rConfig.cp4baVersion, AUTHTARGET.CP4BA, httpclient
                    , rConfig.iamIdentityUrl, rConfig.cpdUrl, rConfig.umsSSOUrl
                    , rConfig.umsClientId, rConfig.umsClientSecret
                    , rConfig.zenAdminUserName, rConfig.zenAdminPassword
                    , rConfig.cp4baAdminUserName, rConfig.cp4baAdminPassword
                    , rConfig.adsRuntimeUserName, rConfig.adsRuntimePassword
                    , rConfig.disableSSLCheck);
            System.out.println(new StringBuilder(String.valueOf(oauthHeader.getName())).append(" - ").append(oauthHeader.getValue()).toString());
        }
        catch (final Exception ex)
        {
            log.log(LogLevel.SEVERE, CLASSNAME, "executeRESTRequest", ex + "\n" + Util.getStacktrace(ex));
            // Any failure, including in client creation or close, is logged with its stack trace
            // and rethrown unchecked, which ends main.
            throw new RuntimeException("Error executing request - " + ex, ex);
        }
    }

    public static boolean canLoginToCP4BA(final ILog log, final String cp4baCPDUrl, final String cp4baCPConsole,
            final String adminUserName, final String adminUserPwd, final boolean disableSSLCheck)
    {
        try
        {
            // Success means only that no exception was thrown; the returned header is discarded.
            getCP4BAAuthHeader(log, cp4baCPDUrl, cp4baCPConsole, adminUserName, adminUserPwd, disableSSLCheck);
            return true;
        }
        catch (final Exception ex)
        {
            // Every exception maps to false, so the cause shows up only in the SEVERE entry that
            // getCP4BAAuthHeader logs before rethrowing.
            return false;
        }
    }

    public static String getCP4BAAuthToken(final ILog log, final String cp4baCPDUrl, final String cp4baCPConsole,
            final String adminUserName, final String adminUserPwd, final boolean disableSSLCheck)
    {
        final Header header = getCP4BAAuthHeader(log, cp4baCPDUrl, cp4baCPConsole, adminUserName, adminUserPwd, disableSSLCheck);
        // Only the value is returned; the header name is dropped.
        return header.getValue();
    }

    public static Header getCP4BAAuthHeader(final ILog log, final String cp4baCPDUrl, final String cp4baCPConsole,
            final String adminUserName, final String adminUserPwd, final boolean disableSSLCheck)
    {
        // A new client is built for each call and closed when the method returns.
        try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, disableSSLCheck, HttpUtil.TARGET.CP, null, null))
        {
            // The version is fixed to CP4BA24_0_0. The console URL fills the IAM identity slot and
            // the CPD URL the CPD slot, and only the CP4BA admin pair is supplied, with the UMS,
            // Zen and ADS values left null.
            return loginToCP(log, CP4BAVERSION.CP4BA24_0_0, AUTHTARGET.CP4BA, httpclient
                    , cp4baCPConsole, cp4baCPDUrl, null
                    , null, null
                    , null, null
                    , adminUserName, adminUserPwd
                    , null, null
                    , disableSSLCheck);
        }
        catch (final Exception ex)
        {
            log.log(LogLevel.SEVERE, CLASSNAME, "getCP4BAAuthHeader", ex + "\n" + Util.getStacktrace(ex));
            // Failures come out as an unchecked RuntimeException, so callers need no checked
            // exception handling; canLoginToCP4BA relies on catching it.
            throw new RuntimeException("Error executing request - " + ex, ex);
        }
    }
}
