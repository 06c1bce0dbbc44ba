/*
 * Builds BI measure metadata from a Looker instance and returns it as a serialized UTF-8 stream.
 * getMeasures logs in for a bearer token and reads the dashboard ids and a folder-to-data-source
 * map from the shared GBMObjectStore, both of which must be stored before it runs. It then fetches
 * each dashboard and collects query ids for each element. For each query id, fetchQueryById gets
 * the query detail and populateBIMeasures turns its measure fields into BIMeasure objects, using
 * getDescription for explore metadata and mapMeasuresToDashboard to record which element shows
 * which measure. The resulting element-to-measure map is put back in the store under
 * "measuresMap".
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIMeasure;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIMeasureProvider;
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
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A concrete implementation of the BIMeasureProvider to source metadata for BI measures from Looker API.
 */
public class LookerMeasureProvider implements BIMeasureProvider {

	/**
	 * Set by the constructor and returned by getBaseFolder; nothing in measure building reads it.
	 */
	private File baseFolder = null;
	private Logger logger = Logger.getLogger(LookerMeasureProvider.class);

	/**
	 * Login path passed with the base URL to LookerUtils.getAccessToken; every other request path
	 * starts with DEFAULT_API instead.
	 */
	private static final String DEFAULT_URL = "api/3.1/login?";
	private static String DEFAULT_API = "api/3.1";
	private static String DASHBOARD_API = "/dashboards/";
	/**
	 * Query detail paths are built as DEFAULT_API + PARTIAL_QUERY_API + id + QUERY_API, so id 42
	 * gives "api/3.1/queries/42/run/json_detail/".
	 */
	private final String PARTIAL_QUERY_API = "/queries/";
	private final String QUERY_API = "/run/json_detail/";
	private static String MERGE_RESULT_API = "/merge_queries/";

	private GBMConfig gbmConfig;
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();

	/**
	 * Keys are "dashboardId_elementId" and values are measure keys; the map is never cleared, so a
	 * second getMeasures call on the same instance adds to the first call's entries.
	 */
	private Map<String, Set<String>> dashboardMeasureSet = new HashMap<>();
	private Map<String, String> dashboardDataSourceMap = new HashMap<>();

	public LookerMeasureProvider(File folderPath, GBMConfig config) {
		setBaseFolder(folderPath);
		gbmConfig = config;
	}

	@Override
	public InputStream getMeasures() {

		HttpResponse response;
		JSONParser parser;

		// Taken once before the loop; the merge query lookup, query fetches and description
		// lookups all use whichever token is current at that point.
		String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(),
				gbmConfig.getClientSecret());
		try {

			@SuppressWarnings("unchecked")
			List<String> dashboardIds = (List<String>) gbmObjectStore.get("dashboardIds");

			@SuppressWarnings("unchecked")
			Map<String, String> dashboardDataSourceMap = (Map<String, String>) gbmObjectStore
					.get("dashboardDataSourceMap");

			// The local variable shadows the field, so the field must be assigned here for
			// populateBIMeasures to resolve data source keys by folder id.
			this.dashboardDataSourceMap = dashboardDataSourceMap;

			// Shared across all dashboards, so a measure reached from several dashboards is listed
			// once but is still mapped to every element that shows it.
			Set<String> measureIds = new HashSet<String>();
			List<BIMeasure> biMeasureList = new ArrayList<BIMeasure>();

			// With no stored ids the loop is skipped, and an empty list is serialized and
			// returned.
			if (dashboardIds != null) {
				for (String dashboardId : dashboardIds) {
					response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken,
							DEFAULT_API + DASHBOARD_API + dashboardId);

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						String jsonResponse = ApiUtils.convert(response
								.getEntity().getContent());
						parser = new JSONParser();
						Object object = parser.parse(jsonResponse);

						if (object instanceof JSONObject) {
							//Refreshing token
							accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(),
									gbmConfig.getClientSecret());
							
							JSONObject jsonObject = (JSONObject) object;
							LookerUtils.logMessage(null, "Dashboard ID: " + dashboardId, Level.INFO);

							JSONObject folderObject = (JSONObject) jsonObject.get("folder");
							// Stays empty when the dashboard has no folder id, and the data source
							// lookup then uses the empty string as its key.
							String folderId = "";
							if (folderObject != null && folderObject.containsKey("id")) {
								folderId = folderObject.get("id").toString();
							}

							JSONArray dashboardElements = (JSONArray) jsonObject.get("dashboard_elements");

							for (int i = 0; i < dashboardElements.size(); i++) {
								LookerUtils.logMessage(null, dashboardElements.get(i), Level.INFO);
								LookerUtils.logMessage(null, "Constructing Measure object", Level.INFO);

								JSONObject element = (JSONObject) dashboardElements.get(i);

								JSONObject query = (JSONObject) element.get("query");

								List<String> queryIds = new ArrayList<String>();

								// An element with its own query yields one id; otherwise the
								// result_maker query and any merge result sources are used, and an
								// element with neither is skipped.
								if (query == null) {
									JSONObject resultMaker = (JSONObject) element.get("result_maker");

									if (resultMaker == null) {
										continue;
									}

									query = (JSONObject) resultMaker.get("query");

									String mergeResultId = null;

									if (element.get("merge_result_id") != null) {
										mergeResultId = element.get("merge_result_id").toString();
									}

									if (query == null && mergeResultId == null) {
										continue;
									}

									String queryId = (query != null) ? query.get("id").toString() : null;

									if (queryId != null) {
										queryIds.add(queryId);
									}

									if (mergeResultId != null) {
										// A merge result adds one query id for each of its source
										// queries. After this step, query is still the
										// result_maker query (or null), and its view is later used
										// in every measure key.
										queryIds.addAll(LookerUtils.getMergeQueries(mergeResultId, gbmConfig.getBiApiURL(), accessToken, DEFAULT_API + MERGE_RESULT_API + mergeResultId));
									}

								} else {
									queryIds.add(query.get("id").toString());
								}

								// Each id is fetched and parsed separately, so an element with a
								// direct query "12" makes exactly one fetch and one
								// populateBIMeasures call.
								for (String queryId : queryIds) {

									Object responseObj = fetchQueryById(queryId, accessToken);

									// A failed fetch skips only this query; the other ids of the
									// element still run.
									if (responseObj == null) {
										continue;
									}
									populateBIMeasures(folderId, dashboardId, element, responseObj, query, queryId, measureIds,
											biMeasureList, accessToken);

								}

							}
							LookerUtils.logMessage(null, "Measures : " + biMeasureList, Level.INFO);

						} else if (object instanceof JSONArray) {
							LookerUtils.logMessage(null, "(SKIPPING) Got JSON Array - No parsing available",
									Level.ERROR);
							LookerUtils.logMessage(null, object, Level.ERROR);
						}

					} else {
						LookerUtils.logMessage(null, "(Skipping) Got an invalid response from server", Level.ERROR);
						LookerUtils.logMessage(null, response, Level.ERROR);
					}

				}
			}
			// Only reached when no exception escaped, so a failed run stores no measuresMap.
			gbmObjectStore.put("measuresMap", dashboardMeasureSet);

			String serializedString = FileUtils.serialize(biMeasureList);

			InputStream stream = new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));

			LookerUtils.logMessage(null, "Construction of measure objects completed", Level.INFO);
			return stream;

		} catch (Exception ex) {
			LookerUtils.logMessage(ex, ex.getMessage(), Level.ERROR);
		}
		LookerUtils.logMessage(null, "Returning null - Unable to locate any Measure(s)", Level.INFO);
		return null;

	}

	/**
	 * Errors are caught here, so a bad response or missing field stops only the remaining measures
	 * of this query; measures already added stay in the list and the map.
	 */
	private void populateBIMeasures(String folderId, String dashboardId, JSONObject dashboardElement,
			Object responseObject, JSONObject query, String queryId, Set<String> measureIds, List<BIMeasure> biMeasureList,
			String accessToken) {

		try {

			JSONObject jsonObject = (JSONObject) responseObject;

			JSONObject fields = (JSONObject) jsonObject.get("fields");
			JSONArray measures = (JSONArray) fields.get("measures");

			for (int k = 0; k < measures.size(); k++) {
				JSONObject measure = (JSONObject) measures.get(k);

				BIMeasure biMeasure = new BIMeasure();

				// For queryId "12" and view "orders", the measure at position 2 gets the key
				// "12orders2".
				if (query != null) {
					// The key is the id of the query that returned the measure, the query view and
					// the measure's position k. It is stable across runs and is what deduplicates
					// measures in measureIds. When query is null (a merge-only element), a random
					// UUID is used, so those measures are never deduplicated and change key on
					// every run.
					biMeasure.setKey(queryId + query.get("view").toString() + k);
				} else {
					biMeasure.setKey(UUID.randomUUID().toString());
				}
				biMeasure.setName(measure.get("name").toString());

				// Null when the dashboard's folder id is not in the stored map.
				biMeasure.setData_source_key(dashboardDataSourceMap.getOrDefault(folderId, null));

				biMeasure.setExpression(measure.get("type").toString());

				// Merge-only elements get no description; the query's model is paired with the
				// measure's own view as the explore name.
				if (query != null) {
					String description = getDescription(measure.get("name").toString(),
							query.get("model").toString(), measure.get("view").toString(), accessToken);

					biMeasure.setDescription_at_source(description);
				}
				biMeasure.setFact_keys(null);

				// Recorded before the duplicate check, so an element keeps the key even when
				// another element already listed the measure.
				mapMeasuresToDashboard((dashboardId + "_" + dashboardElement.get("id").toString()), biMeasure.getKey());

				if (!measureIds.contains(biMeasure.getKey())) {
					biMeasureList.add(biMeasure);
					measureIds.add(biMeasure.getKey());
				}

			}

		} catch (Exception e) {
			LookerUtils.logMessage(null, "Error populating BI Measure", Level.ERROR);
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}

	}

	/**
	 * Returns the parsed JSON for the query, or null on a non-200 status or any exception; callers
	 * skip null.
	 */
	private Object fetchQueryById(String id, String accessToken) {

		try {
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken,
					DEFAULT_API + PARTIAL_QUERY_API + id + QUERY_API);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LookerUtils.logMessage(null, "Got an invalid HTTP Response, returning null for API: " + DEFAULT_API
						+ PARTIAL_QUERY_API + id + QUERY_API, Level.ERROR);
				LookerUtils.logMessage(null, response, Level.ERROR);
				return null;
			}

			String jsonResponse = ApiUtils.convert(response.getEntity().getContent());

			JSONParser parser = new JSONParser();
			return parser.parse(jsonResponse);

		} catch (Exception e) {
			LookerUtils.logMessage(null, "Error fetching query with id: " + id, Level.ERROR);
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}
		return null;
	}

	/**
	 * The dashboardId parameter receives the composite "dashboardId_elementId" key; the set for
	 * that key is fetched or created, then the measure key is added.
	 */
	private void mapMeasuresToDashboard(String dashboardId, String measureKey) {

		Set<String> measureSet = new HashSet<String>();

		if (this.dashboardMeasureSet.containsKey(dashboardId)) {
			measureSet = this.dashboardMeasureSet.get(dashboardId);
		}
		measureSet.add(measureKey);
		this.dashboardMeasureSet.put(dashboardId, measureSet);
	}

	private String getDescription(String measureName, String model, String view, String accessToken){

		try {
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken,
					DEFAULT_API + "/lookml_models/" + model + "/explores/" + view);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LookerUtils.logMessage(null, "Got an invalid HTTP Response, returning null for: " + DEFAULT_API
						+ "/lookml_models/" + model + "/explores/" + view, Level.ERROR);
				LookerUtils.logMessage(null, response, Level.ERROR);
				return null;
			}

			String jsonResponse = ApiUtils.convert(response.getEntity().getContent());

			JSONParser parser = new JSONParser();
			Object object = parser.parse(jsonResponse);
			JSONObject jObject = (JSONObject) object;
			JSONObject fields = (JSONObject) jObject.get("fields");

			JSONArray measures = (JSONArray) fields.get("measures");
			for (int i = 0; i < measures.size(); i++) {
				JSONObject explore = (JSONObject) measures.get(i);
				if (measureName.equalsIgnoreCase(explore.get("name").toString())) {
					String tableName = jObject.get("sql_table_name").toString();
					// Only the first space-separated token is kept, and then only its part before
					// the first dot, so "shop.orders AS o" gives "shop".
					String[] tableNameSplit = tableName.split(" ");
					String description = "";
					if (explore.get("label") != null) {
						description = explore.get("label").toString();
					}
					if (explore.get("description") != null) {
						description = description + "  -  " + explore.get("description").toString();
					}
					description = description + "  -  @" + tableNameSplit[0].split("\\.")[0] + "."
							+ explore.get("suggest_dimension").toString();
					return description;
				}
			}

		} catch (Exception e) {
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}
		return "";
	}


	/**
	 * @return the baseFolder
	 */
	public File getBaseFolder() {
		return baseFolder;
	}

	/**
	 * @param baseFolder the baseFolder to set
	 */
	private void setBaseFolder(File baseFolder) {
		// Private, so the folder can only be set through the constructor.
		this.baseFolder = baseFolder;
	}
}
