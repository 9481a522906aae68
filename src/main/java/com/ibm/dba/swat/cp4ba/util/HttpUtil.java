package com.ibm.dba.swat.cp4ba.util;

import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {
	
	public static final String AUTHORIZATION_HEADER = "Authorization";
	
	/**
	 * Gets the Apache Http client
	 * @param disableSSLCheck pass false here to handle SSL check. The method {@link #getAlwaysTrustSSLConnectionManager} is then not called.
	 * @return a configured HTTP client, trusting all SSL certs if disableSSLCheck is true
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException
	 */
    public static CloseableHttpClient getHttpclient(boolean disableSSLCheck) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    	
    	return getHttpclient(disableSSLCheck, null, null);
    }
    
	/**
	 * @param disableSSLCheck pass false here to handle SSL check. The method {@link #getAlwaysTrustSSLConnectionManager} is then not called.
	 * @param redirectStrategy the redirect strategy to use. Can be null.
	 * @param cookieStore provide a cookie store if you want to retain cookies. Can be null.
	 * @return a configured HTTP client, trusting all SSL certs if disableSSLCheck is true
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException
	 */
    public static CloseableHttpClient getHttpclient(boolean disableSSLCheck, RedirectStrategy redirectStrategy, CookieStore cookieStore) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    	
    	HttpClientBuilder httpBuilder = HttpClients.custom();
    	
    	//in case SSL check is disabled, we must trust all certs
    	if(disableSSLCheck){
    		httpBuilder = httpBuilder.setConnectionManager(getAlwaysTrustSSLConnectionManager());
    	}
		if(cookieStore!=null){
			httpBuilder = httpBuilder.setDefaultCookieStore(cookieStore);
		}
		if(redirectStrategy != null){
			httpBuilder = httpBuilder.setRedirectStrategy(redirectStrategy);
		}
		
		return httpBuilder.build();
    }
    
    public static HttpClientConnectionManager getAlwaysTrustSSLConnectionManager() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    	
    	 SSLContext sslcontext = SSLContexts.custom()
                 .loadTrustMaterial(new TrustStrategy() {
					@Override
					public boolean isTrusted(X509Certificate[] chain, String authType)
							throws CertificateException {
						return true;
					}
                 })
                 .build();
 		
 		SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
                 .setSslContext(sslcontext)
                 .setTlsVersions(TLS.V_1_2)
                 .setHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                 .build();
 		
 		return PoolingHttpClientConnectionManagerBuilder.create()
                 .setSSLSocketFactory(sslSocketFactory)
         		.build();

    }

    public static Header getBasicAuthHeader(String userName, String password){
    	String auth = userName + ":" + password;
    	String authHeader = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes());
		return new BasicHeader(AUTHORIZATION_HEADER, authHeader); 
    }
    
    public static Header getOAuthHeader(String token){
		return new BasicHeader(AUTHORIZATION_HEADER, "Bearer "+token); 
    }
    
    public static Header getAuthorizationHeader(String token){
		return new BasicHeader(AUTHORIZATION_HEADER, token); 
    }
    
    public static String printResponseDetailsAsString(CloseableHttpResponse response){
    	StringBuilder sb = new StringBuilder();
    	sb.append("Code " + response.getCode() + " - Reason " + response.getReasonPhrase() + "\n");
        printHeaders(response, sb);
        
        return sb.toString();
    }
    
    public static void printResponseDetails(CloseableHttpResponse response, StringBuilder sb){
    	sb.append("Code " + response.getCode() + " - Reason " + response.getReasonPhrase() + "\n");
        printHeaders(response, sb);
    }

    public static void printResponseDetails(CloseableHttpResponse response){
    	System.out.println("Code " + response.getCode() + " - Reason " + response.getReasonPhrase());
        printHeaders(response);
    }
    
    public static void printHeaders(CloseableHttpResponse response){
        Header[] headers = response.getHeaders();
        System.out.println("Response Headers:");
        for (int i = 0; i < headers.length; i++) {
            System.out.println(headers[i].getName() + " : " + headers[i].getValue());
            }
    }
    
    public static void printHeaders(CloseableHttpResponse response, StringBuilder sb){
        Header[] headers = response.getHeaders();
        sb.append("Response Headers:" + "\n");
        for (int i = 0; i < headers.length; i++) {
            sb.append(headers[i].getName() + " : " + headers[i].getValue() + "\n");
            }
    }
    
    public static ContentType getContentType(CloseableHttpResponse response) {
    	Header contentType = response.getFirstHeader("Content-Type");
    	return contentType!=null ? ContentType.parse(contentType.getValue()) : null;
	}

	/**
	 * @param contentTypeObj
	 * @param defaultMimeType potentially null
	 * @return the mime type of the contentTypeObj, or the default mime type if contentTypeObj is null
	 */
	public static String getMimeType(ContentType contentTypeObj, String defaultMimeType) {
		return contentTypeObj!=null ? contentTypeObj.getMimeType() : defaultMimeType;
	}
	
	/**
	 * @param contentTypeObj
	 * @param defaultCharset potentially null
	 * @return the charset found as part of the contentTypeObj, or the default charset if not found or contentTypeObj is null
	 * or NULL if this charset is null
	 */
	public static Charset getCharset(ContentType contentTypeObj, Charset defaultCharset) {
		
		if(contentTypeObj==null) return defaultCharset;
		
		return contentTypeObj.getCharset()!=null ? contentTypeObj.getCharset() : defaultCharset;
	}


    /**
     * URL encode the parameter value part of the query string, but not the '&' (important!)
     * If no '?' is given, the input is not modified at all.
     * @param input an URL, if it contains query string, the parameter values get URL encoded
     * @return the URL with potentially URL encoded parameter values except &
     */
    public static String urlEncode(String input) {

        try{

            int posQuestionMark = input.indexOf('?');

            if (posQuestionMark == -1)
                return input;

            StringBuffer sb = new StringBuffer();

            sb.append(input.substring(0, posQuestionMark + 1));

            String[] args = input.substring(posQuestionMark + 1).split("&");

            for (int i = 0; i < args.length; i++) {

                String[] splittedParam = args[i].split("=", 2);

                sb.append(splittedParam[0]);
                if (splittedParam.length > 1)
                    sb.append("=").append(URLEncoder.encode(splittedParam[1], "UTF-8"));

                if (i < args.length - 1)
                    sb.append("&");
            }

            return sb.toString();
        } catch (Exception e){
            throw new RuntimeException("Error encoding URL parameters of URL '" + input + "' " + e, e);
        }
    }
	
    /**
     * URL decode the parameter value part of the query string. So only the parameters values, not the '&'
     * If no '?' is given, the input is not modified at all.
     * @param input an URL, if it contains query string, the parameter values need to be URL pre-encoded
     * @return the URL with potentially URL decoded parameter values
     */
    public static String urlDecode(String input) {

    	try{
    		
			int posQuestionMark = input.indexOf('?');
			
			if(posQuestionMark == -1)
				return input;
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(input.substring(0, posQuestionMark + 1));
			
			String[] args = input.substring(posQuestionMark + 1).split("&");
			
			for(int i = 0; i < args.length; i++){
				
				String[] splittedParam = args[i].split("=", 2);
				
				sb.append(splittedParam[0]);
				if(splittedParam.length > 1)
					sb.append("=").append(URLDecoder.decode(splittedParam[1], "UTF-8"));
				
				if(i < args.length -1)
					sb.append("&");
				}
			
			return sb.toString();
        } catch (Exception e){
            throw new RuntimeException("Error decoding URL parameters of URL '" + input + "' " + e, e);
        }
	}
    
    /**
     * Take a given base URL and build URLs from the names with earlier CP4BA versions
     * derived from its last path segment
     * @param baseUrl an URL
     * @return the URLs built from the names returned by {@link SemanticVersion#getListOfNamesWithEarlierVersions(String)}
     */
    public static List<String> generateURLsWithPriorCP4BAIFLevels(final String baseUrl){
		
		List<String> result = new ArrayList<String>();
		
		try {
			URL url = new URL(baseUrl);
			
			String path = url.getPath();
			
			String baseServer = url.getProtocol() +  "://" + url.getAuthority();
			String firstPart = path.substring(0, path.lastIndexOf("/"));
			String lastPart = path.substring(path.lastIndexOf("/"));
			
			List<String> previousIFVersionNames = SemanticVersion.getListOfNamesWithEarlierVersions(lastPart);
			
			for(String version : previousIFVersionNames) {
				result.add(baseServer + firstPart + version);
			}
			
			return result;
			
		}catch(MalformedURLException e) {
			throw new RuntimeException("Error parsing provided URL '" + baseUrl + "'");
		}
	} 
    
	/**
	 * Used for debugging purposes
	 * @param label
	 * @param cookieStore
	 */
	public static void printCookies(String label, CookieStore cookieStore){
		
		System.out.println(label);
		
		List<Cookie> cookies = cookieStore.getCookies();
		
		if(!cookies.isEmpty()){
			for(int i=0;i<cookies.size();i++){
	        	Cookie cookie = cookies.get(i);
	        	System.out.println("- Name: "+cookie.getName()+", Domain: "+cookie.getDomain()+", Value: "+cookie.getValue()+", Path: "+cookie.getPath()+", expiry: "+ cookie.getExpiryDate());
			}
        } else {
        	System.out.println("None");
        }
	}
	
	/**
	 * Returns a pretty formatted string from the given response string value.
	 * @param isJSON true if the response body is JSON
	 * @param responseBody
	 * @return The pretty string or the body if not JSON
	 * @see JSONObject#toString(int)
	 */
	public static String getFormattedResponse(boolean isJSON, String responseBody){
		if(responseBody!=null && responseBody.trim().length()!=0 && isJSON){
	    	if(responseBody.trim().charAt(0) == '['){
				return new JSONArray(responseBody).toString(1);
	    	} else if (responseBody.trim().charAt(0) == '{'){
				return new JSONObject(responseBody).toString(1);
			} else {
				return responseBody;
			}
	    } else {
			return responseBody;
		}
	
	}
	
	public static void trustAllCerts(){

		 try{
			 
		        TrustManager[] trustAllCerts = new TrustManager[] {
		        		new X509TrustManager() {
		        			@Override
		        			public X509Certificate[] getAcceptedIssuers() {
		        				return null;
		        			}

		        			@Override
		        			public void checkClientTrusted(X509Certificate[] certs, String authType) {
		        			}

		        			@Override
		        			public void checkServerTrusted(X509Certificate[] certs, String authType) {
		        			} 
		        		} 
		        };

		        SSLContext sc = SSLContext.getInstance("SSL");
		        sc.init(null, trustAllCerts, new SecureRandom());
		        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		        HostnameVerifier allHostsValid = new HostnameVerifier() {
		        	@Override
		        	public boolean verify(String hostname, SSLSession session) {
		        		return true;
		        	}
		        };

		      HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);

		    }catch (Exception e){
		       throw new RuntimeException(e);
		    } 	
	}


	public static void main(String args[]) {

		String baseUrl = "https://files.example/sample-org/sample-scenario/main/$cp4baVersion$/Solution%20Exports/Automation%20Decision%20Services/ML/runModelExpectedResult-21.0.3-IF005.json";
		
		List<String> versionedURLs = generateURLsWithPriorCP4BAIFLevels(baseUrl);
		
		System.out.println(versionedURLs);
		
	}
	
}
