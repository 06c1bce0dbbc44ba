/*
 * Static helpers shared by the Looker providers: fetching a bearer token, turning user IDs into a
 * permissions object, expanding a merge result into its source query IDs, and logging with the
 * caller's class, line and method. getAccessToken and getMergeQueries catch their own errors,
 * report them through logMessage and return a fallback value instead of throwing.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.utils.ApiUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LookerUtils {

	/**
	 * Private so the class is only used through its static methods.
	 */
	private LookerUtils() {

	}
	private static final Logger logger = Logger.getLogger(LookerUtils.class);

	/**
	 * Gets access Token using API
	 *
	 * @param url
	 * @param defaultUrl
	 * @param clientId
	 * @param clientSecret
	 * @return the access token, or an empty string if none was obtained
	 */
	public static String getAccessToken(String url, String defaultUrl, String clientId, String clientSecret) {

		HttpResponse httpResponse =null;
		try {
			// The credentials are sent form-encoded in the body of the POST, not in the query string.
			httpResponse = ApiUtils.doPOST(url, new UrlEncodedFormEntity(List.of(new BasicNameValuePair("client_id", clientId),
					new BasicNameValuePair("client_secret", clientSecret)), StandardCharsets.UTF_8), defaultUrl);
			JSONParser parser =new JSONParser();
			// The status code is not checked, so an error body is parsed too. A body that is not a
			// JSON object throws ClassCastException, which the catch turns into the empty-string
			// result.
			JSONObject json =(JSONObject) parser.parse(ApiUtils.convert(httpResponse.getEntity().getContent()));
			// Only the key names are logged, so the token value does not reach the log.
			LookerUtils.logMessage(null,  "Token response keys: " + json.keySet() ,Level.INFO);
			if(json.containsKey("access_token"))
				return json.get("access_token").toString();
			else
				LookerUtils.logMessage(null, "Error fetching initial token", Level.FATAL);
		} catch (Exception e) {
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}
		return "";
	}

	
	//Format
	/*
	 *		"permissions": {
            "view": [
                "tom",
                "sam",
                "keith",
                "brittany"
            ]
        }
	*/
	public static JSONObject getPermissions(List<String> viewPermissionIDs , Map<String,String> biUsers) {
		
		JSONObject permissionJSON = new JSONObject();
		List<String> viewArray = new ArrayList<>();												

		List<String> writeArray = new ArrayList<>();		
		
		// A null ID list gives an empty object. Unknown IDs are logged and dropped. For example,
		// IDs ["5","9"] with users {"5":"ann"} give {"view":["ann"]}.
		if( viewPermissionIDs != null) {
			for(int idx=0;idx<viewPermissionIDs.size();idx++) {
				String userId = viewPermissionIDs.get(idx);
				if(biUsers.containsKey(userId))  {
					String userName = biUsers.get(userId);
					viewArray.add(userName);
				} else
				{					
					LookerUtils.logMessage(null,"Could not find user with ID: " +userId, Level.WARN);
				}
			}
		}
		if(!viewArray.isEmpty()) {
			permissionJSON.put("view",viewArray);
		}
		if(!writeArray.isEmpty()) {
			permissionJSON.put("write",writeArray);
		}
		return permissionJSON;
	}
	/**
	 * mergeId only labels the log messages; the request goes to uri. IDs keep the order of
	 * "source_queries". On a non-200 status, a non-object body or any exception, the IDs collected
	 * so far are returned, possibly none.
	 */
	public static List<String> getMergeQueries(String mergeId, String url, String accessToken,String uri){
		List<String> queryIds = new ArrayList<>();
		
		try {
			HttpResponse	httpResponse = ApiUtils.doGET(url, "Bearer " + accessToken,  uri);
							
			if(httpResponse.getStatusLine().getStatusCode()  == HttpStatus.SC_OK) {
				String response = ApiUtils.convert(httpResponse.getEntity().getContent());
				JSONParser parser =new JSONParser();
				
				Object mergeJson =   parser.parse(response);
				if(mergeJson instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) mergeJson;
				JSONArray sourceQueries = (JSONArray) jsonObject.get("source_queries");
				for(int i=0;i<sourceQueries.size();i++) {
					JSONObject sourceQuery = (JSONObject) sourceQueries.get(i);
					queryIds.add(sourceQuery.get("query_id").toString());
				}
				return queryIds;
				}
				else {					
					LookerUtils.logMessage(null,"Error parsing data for Merge Request: " + mergeId,Level.ERROR);
				}
			}
			else {				
				LookerUtils.logMessage(null,"Error parsing data for Merge Request: " + mergeId,Level.ERROR);
			}
		}
		catch(Exception e) {
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}
		return queryIds;
	}

    /**
     * Prints the raw message, without the caller prefix, to standard output.
     */
    private static void out(Object str) {System.out.println(str); }   

    public static void logMessage(Exception ex,Object msg,Level severity) {
		try {
			// Every message goes to standard output first, whatever its level.
			out(msg);
			// Frame 0 is getStackTrace and frame 1 is logMessage, so frame 2 is the caller. This
			// yields a prefix such as "LookerReportProvider:64  -- getReports()".
			String className = Thread.currentThread().getStackTrace()[2].getClassName();
			msg = className.substring(className.lastIndexOf(".")+1)+":"+Thread.currentThread().getStackTrace()[2].getLineNumber()+"  -- "+ Thread.currentThread().getStackTrace()[2].getMethodName()+"() "+" "+msg;
				
			if(severity.equals(Level.INFO))
				logger.info(msg);
			else if(severity.equals(Level.ERROR)){
				if (ex!=null)
					logger.error(msg, ex);
				else
					logger.error(msg);
			} else if(severity.equals(Level.WARN))
				logger.warn(msg);
			else if(severity.equals(Level.FATAL))
				logger.fatal(msg, ex);
			else
			{
				// Any level other than INFO, ERROR, WARN and FATAL reaches the logger only when an
				// exception is passed; otherwise it is only printed.
				if (ex!=null)
					logger.debug(msg, ex);
			}
			
		} catch (Exception e) 
		{
			// A failure while logging is itself logged and never thrown back to the caller.
			logger.error(e.getMessage(), e);
		}
	}
}
