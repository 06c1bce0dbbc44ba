/*
 * Builds the list of report records for a Looker-style REST API and returns it as serialized UTF-8
 * text. getReports reads its inputs from the shared GBMObjectStore: dashboard IDs, the users map
 * (put there by LookerUserProvider), the dimension and measure maps, and a
 * dashboard-to-data-source map. It fetches each dashboard with one bearer token. Each usable
 * dashboard element becomes a "simple" report, and each dashboard becomes a "dashboard" report
 * that lists them. Afterwards it stores two results for later steps: element keys mapped to report
 * keys, and the set of processed dashboard keys.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIReport;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.DateUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIReportProvider;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LookerReportProvider implements BIReportProvider {
	private static final String LAST_ACCESSED_AT = "last_accessed_at";
	private File baseFolder = null;
	private Logger logger = Logger.getLogger(LookerReportProvider.class);
	private GBMConfig gbmConfig ;
	private static final String DEFAULT_URL = "api/3.1/login?";
	private static String DEFAULT_API = "api/3.1";
	private static String DASHBOARD_API = "/dashboards/";
	private static String MERGE_RESULT_API= "/merge_queries/";
	private List<String> dashboardIds = new ArrayList<>();
	/**
	 * Instance field, so entries from earlier calls on the same provider stay in it; it maps
	 * "dashboardId_elementId" to the report key "dashboardId_queryId".
	 */
	private Map<String,String> dashboardDashboardElementMap = new HashMap<>();
	/**
	 * Holds the key of each dashboard that was turned into a report; it is published under
	 * "dashboardImages".
	 */
	private Set<String> dashboardImages = new HashSet<>();
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();

	public LookerReportProvider(File baseFolder, GBMConfig gbmConfig) {
		this.setBaseFolder(baseFolder);
		this.gbmConfig = gbmConfig;
	}
	@Override
	public InputStream getReports() {

		List<BIReport> biReports  = new ArrayList<>();
		// The casts are unchecked. A missing "dashboardIds", "users" or "dashboardDataSourceMap"
		// entry causes a NullPointerException inside the try block, so the method returns null. A
		// missing dimensionsMap or measuresMap is tolerated.
		dashboardIds = (List<String>) this.gbmObjectStore.get("dashboardIds");
		Map<String,String> biUsers= (Map<String, String>) this.gbmObjectStore.get("users");
		Map<String,Set<String>>dimensionsMap = (Map<String, Set<String>>) this.gbmObjectStore.get("dimensionsMap");
		Map<String,Set<String>>measuresMap = (Map<String, Set<String>>) this.gbmObjectStore.get("measuresMap");
		Map<String,String > dashboardDataSourceMap = (Map<String, String>) this.gbmObjectStore.get("dashboardDataSourceMap");
		try {

			//Get AccessToken
			String accessToken =LookerUtils.getAccessToken(gbmConfig.getBiApiURL(),DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());

			for(String dashboardId : dashboardIds) {
				LookerUtils.logMessage(null,"Scanning dashboardId=" + dashboardId , Level.INFO);
				// A dashboard whose response is not 200 is skipped without logging. If the token
				// call failed, the token is an empty string and this usually skips every
				// dashboard.
				HttpResponse httpResponse = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API +DASHBOARD_API + dashboardId);

				if(httpResponse.getStatusLine().getStatusCode()  == HttpStatus.SC_OK) {
					String response = ApiUtils.convert(httpResponse.getEntity().getContent());
					JSONParser parser =new JSONParser();
					
					Object dashboardJson =   parser.parse(response);
					if(dashboardJson instanceof JSONObject) {
						JSONObject jsonResponse = (JSONObject) dashboardJson;

						//We process one dashboard at a time.

						LookerUtils.logMessage(null,"Dashboard ID: " + dashboardId , Level.INFO);
						BIReport biDashboard = new BIReport();
						// A missing "id", "title" or "user_id" throws here and aborts the whole
						// run, not just this dashboard.
						biDashboard.setKey(jsonResponse.get("id").toString());
						biDashboard.setName(jsonResponse.get("title").toString());
						if(biUsers.containsKey(jsonResponse.get("user_id").toString()))
						biDashboard.setOwner(biUsers.get(jsonResponse.get("user_id").toString()));
												
						biDashboard.setReport_type("dashboard");
						// If the dashboard has no "folder" object, or the folder has no id, the
						// reports keep an empty folder key.
						JSONObject folderObj = (JSONObject) jsonResponse.get("folder");
						String folderId="";
						if(folderObj != null && folderObj.containsKey("id")) {
							folderId = folderObj.get("id").toString();
							biDashboard.setParent_folder_key(folderId);
						}
						// A dashboard without "dashboard_elements" throws and aborts the run,
						// because size() is called on null.
						JSONArray dashboardElements = (JSONArray) jsonResponse.get("dashboard_elements");
						Set<String> reportIds = new HashSet<>();
						Set<String> dataSourceIds = new HashSet<>();
						for (int i = 0; i < dashboardElements.size(); i++) {
							LookerUtils.logMessage(null,dashboardElements.get(i), Level.INFO);
							LookerUtils.logMessage(null,"Constructing Measure object", Level.INFO);
							JSONObject dashboardElement = (JSONObject) dashboardElements.get(i);

							// The query comes from the element itself or else from
							// result_maker.query. An element with neither a query nor a
							// result_maker is skipped even when it has a merge_result_id.
							JSONObject query = (JSONObject) dashboardElement.get("query");

							if (query == null) {
								query = (JSONObject) dashboardElement.get("result_maker");
								if (query == null) {
									continue;
								}
								query = (JSONObject) query.get("query");
							}
							String mergeId = null;
							if (dashboardElement.get("merge_result_id")!=null) {
								mergeId = dashboardElement.get("merge_result_id").toString();								
							}
							if ((query == null)&&(mergeId==null)) {
								continue;
							}
							String queryId;
							if ( query!=null) {
								queryId= query.get("id").toString();
							}
							else {
								queryId = null;
							}
							
							// A merge result overrides any direct query ID. If getMergeQueries
							// returns an empty list after an error, get(0) throws and the whole
							// run returns null.
							if (mergeId!=null) {
								List<String> queryIds = LookerUtils.getMergeQueries(mergeId,this.gbmConfig.getBiApiURL(),accessToken,DEFAULT_API+MERGE_RESULT_API+ mergeId );
								queryId = queryIds.get(0);//Only the first query ID of the merge is used.
							}
							
							//Construct BI Report
							BIReport biReport = new BIReport();

							String dashboardElementId = dashboardElement.get("id").toString();

							// The report key joins the dashboard and query IDs, e.g. dashboard
							// "12" and query "345" give "12_345". Two elements with the same query
							// share one key in reportIds, yet both reports are still added.
							biReport.setKey(dashboardId+"_"+queryId);
							reportIds.add(biReport.getKey());
							// The name comes from the linked look's title, else from the element
							// title, else "NA". The description below uses the element title, or
							// "".
							if (dashboardElement.get("look") !=null) {
								JSONObject look = (JSONObject) dashboardElement.get("look");
								biReport.setName(look.get("title").toString());
							} else {
								biReport.setName((dashboardElement.get("title")!=null)?dashboardElement.get("title").toString():"NA");
							}
							
							biReport.setDescription_at_source((dashboardElement.get("title")!=null)?dashboardElement.get("title").toString():"");
							LookerUtils.logMessage(null,"Parsing report data", Level.INFO);
							LookerUtils.logMessage(null,dashboardId+":"+"dashboard.title : "+ dashboardElement.get("title"),Level.INFO);
							JSONObject visConfig = (query!=null) ?(JSONObject) query.get("vis_config") : null;							
							
							biReport.setReport_type("simple");
							// Reports take the dashboard's owner, not a per-element owner.
							if(biUsers.containsKey(jsonResponse.get("user_id").toString()))
								biReport.setOwner(biUsers.get(jsonResponse.get("user_id").toString()));
							else
							{								
								LookerUtils.logMessage(null,"User doesn't exist with ID: " + dashboardElement, Level.WARN);
								LookerUtils.logMessage(null,"Setting owner to null" , Level.WARN);
								biReport.setOwner(null);							
							}
							if(dashboardElement.get("created_at")!=null) {															
								String date = DateUtils.getDateInStringFormat(dashboardElement.get("created_at").toString());								
								biReport.setCreated_at(date);
							} else {								
								LookerUtils.logMessage(null,"Created date not found in: " + dashboardElement, Level.WARN);
								LookerUtils.logMessage(null,"Setting Created date to null" , Level.WARN);
								biReport.setCreated_at(null);
							}
							if(dashboardElement.get(LAST_ACCESSED_AT)!=null) {															
								String date = DateUtils.getDateInStringFormat(dashboardElement.get(LAST_ACCESSED_AT).toString());								
								biReport.setLast_updated(date);
							} else {								
								LookerUtils.logMessage(null,"Last updated date not found in: " + dashboardElement, Level.WARN);
								LookerUtils.logMessage(null,"Setting Created date to null" , Level.WARN);
								biReport.setLast_updated(null);
							}
							biReport.setParent_folder_key(folderId);
							String [] datasources =new String[1] ;
							datasources[0]=dashboardDataSourceMap.getOrDefault(dashboardId, null);
							if(datasources[0]!=null)
							biReport.setData_source_keys(datasources);

							dataSourceIds.add(datasources[0]);
							List<String > userIds = new ArrayList<>();
							String userId = jsonResponse.get("user_id").toString();
							userIds.add(userId);
							// Permissions list only the dashboard owner's entry from the users
							// map. If the owner is unknown, the object is empty.
							JSONObject permissions = LookerUtils.getPermissions(userIds,biUsers);
							biReport.setPermissions(permissions);							
							/*
							Populate measures and dimensions
							 */							
							
							if (dimensionsMap!=null && dimensionsMap.containsKey(dashboardId +"_"+ dashboardElementId)) {
								// Dimensions and measures are keyed by dashboard ID plus element
								// ID, e.g. "12_7", not by the report key "12_345". The set's
								// iteration order decides the array order.
								Set<String> dimensions = dimensionsMap.get(dashboardId+"_"+dashboardElementId);
								String[] dimensionsArray = dimensions.stream().toArray(String[]::new);							
								biReport.setDimension_keys(dimensionsArray );
							}
														
							if (measuresMap!=null&& measuresMap.containsKey(dashboardId +"_"+ dashboardElementId)) {
								Set<String> measures = measuresMap.get(dashboardId+"_"+dashboardElementId);
								String[] measuresArray = measures.stream().toArray(String[]::new);							
								biReport.setMeasure_keys(measuresArray );
							}
							// Elements without a query (merge-only ones) get an empty source URL.
							biReport.setSource_url((query!=null) ? query.get("share_url").toString(): "");
							biReports.add(biReport);
							
							if (queryId!=null) {
								// Records the link from element to report, e.g. "12_7" to
								// "12_345", for later steps that read
								// "dashboardDashboardElementMap".
								dashboardDashboardElementMap.put(dashboardId+"_"+ dashboardElement.get("id").toString(),dashboardId+"_"+queryId);
							}
							
							LookerUtils.logMessage(null,"Parsing report data Completed", Level.INFO);
						}
						// The dashboard record is appended after its element reports.
						String[] reportArray = new String[reportIds.size()];
						biDashboard.setSub_report_keys(reportIds.toArray(reportArray));
						biReports.add(biDashboard);
						// Dashboard data source keys are set only when no element lacked a data
						// source. With zero elements the set is empty, so an empty array is set.
						if(!dataSourceIds.contains(null)) {
							biDashboard.setData_source_keys(dataSourceIds.toArray(new String[dataSourceIds.size()]));
						}
						dashboardImages.add(biDashboard.getKey());
						LookerUtils.logMessage(null,"Reports : " +dashboardIds, Level.INFO);
					} 
					else if(dashboardJson instanceof JSONArray) {
						LookerUtils.logMessage(null,"(SKIPPING) Got JSON Array - No parsing available", Level.ERROR);
						LookerUtils.logMessage(null,dashboardJson, Level.ERROR);
					}
				}
			}
			// Both maps are stored only when the loop finishes. After an exception nothing is
			// stored and null is returned.
			this.gbmObjectStore.put("dashboardDashboardElementMap", this.dashboardDashboardElementMap);
			this.gbmObjectStore.put("dashboardImages", dashboardImages);
			LookerUtils.logMessage(null,"Reports: "+ biReports, Level.INFO);
			String str = FileUtils.serialize(biReports);
			return new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}

		LookerUtils.logMessage(null,"\"Returning 'null' - Unable to locate anything here!\"", Level.ERROR);
		return null;

	}

	public File getBaseFolder() {
		return baseFolder;
	}

	private void setBaseFolder(File baseFolder) {
		this.baseFolder = baseFolder;
	}

}
