/*
 * Collects dimension metadata for dashboards from the BI REST API and returns it as a UTF-8 stream
 * of serialized BIDimension objects. getDimensions reads dashboard ids and a folder-to-data-source
 * map from the shared GBMObjectStore and fetches each dashboard. For each tile that has a query, a
 * result_maker query or a merge result, it resolves one or more query ids. populateBIDimensions
 * then runs each query's detail endpoint, builds one dimension per returned field and asks
 * getDescription for a description. The tile and query maps filled along the way are put back into
 * the store as "dimensionsMap" and "reportTablesMap" before the stream is returned.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIDimension;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIDimensionProvider;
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

/**
 * 
 * This class exposes methods for interacting with Looker BI API to pull and process dimension and other associated information 
 * of dashboards using API calls.
 *
 */
public class LookerDimensionProvider implements BIDimensionProvider {

	private File baseFolder = null;

	private Logger logger = Logger.getLogger(LookerDimensionProvider.class);

	//API for login
	private final String DEFAULT_URL = "api/3.1/login?";

	/**
	 * Relative prefix joined with the resource paths below and sent against
	 * gbmConfig.getBiApiURL(), so dashboard 7 is requested as "api/3.1/dashboards/7".
	 */
	private final String DEFAULT_API = "api/3.1";

	private final String DASHBOARD_API = "/dashboards/";

	/**
	 * Combined with QUERY_API as "api/3.1/queries/42/run/json_detail/" for query 42.
	 */
	private final String PARTIAL_QUERY_API = "/queries/";

	//API to get the dimensions and other dashboard Queries information
	private final String QUERY_API = "/run/json_detail/";

	/**
	 * Builds "api/3.1/merge_queries/<id>", which LookerUtils.getMergeQueries turns into the query
	 * ids behind a merged tile.
	 */
	private static String MERGE_RESULT_API = "/merge_queries/";

	private GBMConfig gbmConfig;

	/**
	 * Shared store that supplies the inputs "dashboardIds" and "dashboardDataSourceMap" and
	 * receives the two maps below as outputs.
	 */
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();

	/**
	 * Keyed by "dashboardId_elementId" and holding dimension keys; it is an instance field that
	 * getDimensions does not clear, so entries from earlier calls on the same provider remain.
	 */
	private Map<String, Set<String>> dashboardDimensionSet = new HashMap<>();

	/**
	 * Keyed by "dashboardId_queryId" and holding the dimension names of that query; a later query
	 * with the same key replaces the earlier set.
	 */
	private Map<String, Set<String>> reportTablesSet = new HashMap<>(); 

	public LookerDimensionProvider(final File baseFolder, final GBMConfig config) {
		this.setBaseFolder(baseFolder);
		this.gbmConfig = config;
	}

	@Override
	public InputStream getDimensions() {

		String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());

		try {

			@SuppressWarnings("unchecked")
			List<String> dashboardIds = (List<String>) gbmObjectStore.get("dashboardIds");

			@SuppressWarnings("unchecked")
			Map<String,String> dashboardDataSourceMap = (Map<String,String>) gbmObjectStore.get("dashboardDataSourceMap");
			
			// Deduplicates by dimension key across every dashboard in this call, so a query shared
			// by two dashboards adds its dimensions to the list once.
			Set<String> dimensionIds = new HashSet<>();

			List<BIDimension> biDimensionList = new ArrayList<>();

			// When no ids are stored, the loop is skipped and an empty list is still serialized
			// and both maps are stored.
			if(dashboardIds!=null) {
				for (String dashboardId : dashboardIds) {
					//API to get dashboard information
					HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + DASHBOARD_API + dashboardId);

					//HTTPResponse not OK
					if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						// A non-200 reply for any dashboard ends the whole call with null,
						// dropping dimensions already gathered and skipping the store updates.
						LookerUtils.logMessage(null, "Got an invalid HTTP Response, returning null for API: " + DEFAULT_API + DASHBOARD_API + dashboardId, Level.ERROR);
						LookerUtils.logMessage(null, response, Level.ERROR);
						return null;
					}

					String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
					JSONParser parser = new JSONParser();
					Object object = parser.parse(jsonResponse);
					
					//if response is JSON
					if (object instanceof JSONObject) {

						// API for reinitializing access token
						accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());

						JSONObject responseObject = (JSONObject) object;

						LookerUtils.logMessage(null, "Dashboard ID: "+dashboardId , Level.INFO);
						
						JSONObject folderObject = (JSONObject) responseObject.get("folder");
						
						// Stays empty when the dashboard has no folder or the folder has no id;
						// the value is only used to look up the data source key.
						String folderId = "";
						if(folderObject != null && folderObject.containsKey("id")) {
							folderId = folderObject.get("id").toString();
						}

						JSONArray dashboardElements = (JSONArray) responseObject.get("dashboard_elements");

						// Iterate through each element in dashboard
						int i = 0;
						// The index is advanced by hand, so each skip path below must increment i
						// before continue or the loop would not end.
						while (i < dashboardElements.size()) {

							LookerUtils.logMessage(null, dashboardElements.get(i), Level.INFO);
							LookerUtils.logMessage(null, "Constructing dimension object", Level.INFO);

							JSONObject element = (JSONObject) dashboardElements.get(i);
							JSONObject query = (JSONObject) element.get("query");
							
							List<String> queryIds = new ArrayList<>();

							// A tile without its own query falls back to result_maker, taking its
							// query id and any merge result ids; a tile with neither is skipped as
							// having no dimensions.
							if(query == null) {
								JSONObject resultMaker = (JSONObject) element.get("result_maker");
								if (resultMaker == null) { //tile has no dimensions
									i++;
									continue;
								} else {
									query = (JSONObject) resultMaker.get("query");
									
									String mergeResultId = null;
									if(element.get("merge_result_id")!=null) {
										mergeResultId = element.get("merge_result_id").toString();
									}
									
									if (query == null && mergeResultId == null) {//tile has no dimensions
										i++;
										continue;
									}
									
									String queryId = query!=null ? query.get("id").toString(): null;
									if(queryId!=null ) {
										queryIds.add(queryId);
									}
									
									if(mergeResultId!=null) {
										queryIds.addAll(LookerUtils.getMergeQueries(mergeResultId, gbmConfig.getBiApiURL(), accessToken, DEFAULT_API + MERGE_RESULT_API + mergeResultId));
									}
								}
							} else {
								queryIds.add(query.get("id").toString());
							}
							
							// Each resolved id is run with the same query object, so merged ids
							// use the tile's model for descriptions, and get no description when
							// that query is null.
							for(String queryId : queryIds) {
								populateBIDimensions(folderId, dashboardId, element, query, queryId, dimensionIds, biDimensionList, dashboardDataSourceMap, accessToken);
							}
							i++;
						}
						LookerUtils.logMessage(null, "Dimensions : "+biDimensionList, Level.INFO);

					} else if (object instanceof JSONArray) {
						LookerUtils.logMessage(null, "(SKIPPING) Got JSON Array - No parsing available", Level.ERROR);
						LookerUtils.logMessage(null, object, Level.ERROR);
					}
				}
			}
			gbmObjectStore.put("dimensionsMap", dashboardDimensionSet);
			gbmObjectStore.put("reportTablesMap", reportTablesSet);
			
			String serializedString = FileUtils.serialize(biDimensionList);
			InputStream stream = new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));
			LookerUtils.logMessage(null, "Constructed dimension objects completed", Level.INFO);
			return stream;
		} catch (Exception ex) {
			// Parse errors, failed casts and missing fields anywhere in the loop end up here and
			// lead to the null return below.
			LookerUtils.logMessage(ex, ex.getMessage(), Level.ERROR);
		}

		LookerUtils.logMessage(null, "Returning null - Unable to locate any Dimension(s)", Level.ERROR);
		return null;
	}

	/**
	 * Runs one query, adds its new dimensions to biDimensionList and records the tile and query
	 * mappings; exceptions propagate to getDimensions.
	 */
	@SuppressWarnings("unchecked")
	private void populateBIDimensions(final String folderId, final String dashboardId, JSONObject element, 
			JSONObject query, String queryId, Set<String> dimensionIds, List<BIDimension> biDimensionList,
			final Map<String, String> dashboardDataSourceMap, final String accessToken) throws Exception {

		HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " +  accessToken, DEFAULT_API+ PARTIAL_QUERY_API + 
				queryId + QUERY_API);

		//HTTPResponse not OK
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			LookerUtils.logMessage(null, "Got an invalid HTTP Response, returning null for API: " + DEFAULT_API +  PARTIAL_QUERY_API + 
					queryId + QUERY_API, Level.ERROR);
			LookerUtils.logMessage(null, response, Level.ERROR);
			// Unlike a dashboard failure, a failing query only skips that query and the other
			// tiles continue.
			return;
		}

		String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
		JSONParser parser = new JSONParser();
		Object object = parser.parse(jsonResponse);

		JSONObject jsonObject = (JSONObject) object;
		// Assumes both "fields" and "dimensions" are present; a missing one throws and aborts
		// getDimensions.
		JSONObject fields = (JSONObject) jsonObject.get("fields");

		JSONArray dimensions = (JSONArray) fields.get("dimensions");

		Set<String> tablesNames = new HashSet<>();

		for(int d=0; d < dimensions.size(); ++d) {

			JSONObject dimension = (JSONObject) dimensions.get(d);

			BIDimension biDimension = new BIDimension();
			// The key is the query id and the dimension's position joined with "_", so query "42"
			// with three dimensions yields keys "42_0", "42_1" and "42_2".
			biDimension.setKey(queryId + "_" + d);
			biDimension.setName(dimension.get("name").toString());
			// Missing folder ids give a null data source key.
			biDimension.setData_source_key(dashboardDataSourceMap.getOrDefault(folderId, null));

			// Only tiles with a query object carry a model, so descriptions are fetched only in
			// that case.
			if(query!=null) {
				String description = getDescription(dimension.get("name").toString(), query.get("model").toString(), dimension.get("view").toString(),
						accessToken);
				biDimension.setDescription_at_source(description);
			}

			// The tile is mapped to the key even when the dimension is a duplicate, so every tile
			// that uses it is recorded.
			mapDimensionToDashboard( dashboardId+"_"+element.get("id").toString(), biDimension.getKey());

			// First occurrence wins; later dimensions with the same key keep the earlier name and
			// description.
			if(!dimensionIds.contains(biDimension.getKey())) {
				biDimensionList.add(biDimension);
				dimensionIds.add(biDimension.getKey());
			}

			// Despite the variable name, the set holds dimension names, which become the values of
			// reportTablesSet.
			tablesNames.add(dimension.get("name").toString());
		}

		if(!tablesNames.isEmpty() ) {
			reportTablesSet.put(dashboardId + "_" + queryId, tablesNames);
		} else {
			LookerUtils.logMessage(null, "No dimensions for query id: " + queryId, Level.WARN);
		}
	}

	private String getDescription(String dimensionName, String model, String view, String accessToken) {
		try {
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " +  accessToken, DEFAULT_API +"/lookml_models/"+model+"/explores/" + view);

			//HTTPResponse not OK
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LookerUtils.logMessage(null, "Got an invalid HTTP Response, returning null for API: " + DEFAULT_API + "/lookml_models/"+model+"/explores/" + view, Level.ERROR);
				LookerUtils.logMessage(null, response, Level.ERROR);
				return null;
			} 

			String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
			JSONParser parser = new JSONParser();
			Object object = parser.parse(jsonResponse);
			JSONObject jObject = (JSONObject) object;

			JSONObject fields = (JSONObject) jObject.get("fields");
			JSONArray dimensions = (JSONArray) fields.get("dimensions");
			for (int i=0; i<dimensions.size(); i++) {
				JSONObject explore = (JSONObject) dimensions.get(i);
				if (dimensionName.equalsIgnoreCase(explore.get("name").toString())) {
					String tableName = jObject.get("sql_table_name").toString();
					String[] tableNameSplit = tableName.split(" ");
					String description ="";

					if(explore.get("label")!=null) {
						description += " "+explore.get("label").toString();
					}
					if(explore.get("description")!=null) {
						description += "  -  " +explore.get("description").toString();
					}
					// Only the text before the first space and then before the first dot of
					// sql_table_name is kept as the prefix.
					description += "  -  "+"@"+tableNameSplit[0].split("\\.")[0] +"."+ explore.get("suggest_dimension").toString();

					return description;
				} 
			}
		} catch (Exception e) {
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}

		return "";
	}

	public File getBaseFolder() {
		return baseFolder;
	}

	private void setBaseFolder(final File baseFolder) {
		this.baseFolder = baseFolder;
	}

	/**
	 * Records the dimension key under the dashboard element where the dimension is used.
	 * @param dashboardId dashboard and element identifier
	 * @param dimensionKey key of the dimension
	 */
	private void mapDimensionToDashboard(final String dashboardId, final String dimensionKey){

		// A new set is created only for an unseen key; otherwise the existing set is extended, and
		// put simply stores it again.
		Set<String> dimensionSet = new HashSet<>();

		if (dashboardDimensionSet.containsKey(dashboardId)) {
			dimensionSet = dashboardDimensionSet.get(dashboardId);
		}

		dimensionSet.add(dimensionKey);

		dashboardDimensionSet.put(dashboardId, dimensionSet);
	}
}
