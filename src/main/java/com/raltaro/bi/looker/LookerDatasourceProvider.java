/*
 * Builds the bi_datasource payload for Looker. It logs in with the configured client id and
 * secret, fetches the connections, and turns them into BIDataSources, each parented to a dashboard
 * that uses the connection's database and padded with copies of the first connection up to the
 * number of folder ids. Its inputs come from the shared GBMObjectStore (users, folderIds and
 * dashboardDatabaseMap), and the resulting folder-to-data-source map is written back there under
 * dashboardDataSourceMap. The list is serialized with its parent keys cleared and returned as a
 * UTF-8 stream.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIDataSource;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.DateUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIDataSourceProvider;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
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

public class LookerDatasourceProvider implements BIDataSourceProvider  {

	private Logger logger = Logger.getLogger( LookerDatasourceProvider.class);
	/**
	 * Login path passed to LookerUtils.getAccessToken; the other two strings join into the
	 * connections endpoint, api/3.1/connections.
	 */
	private final String DEFAULT_URL = "api/3.1/login?";
	private final String DEFAULT_API = "api/3.1";
	private final String DATASOURCE_API = "/connections";

	private File baseFolder = null;
	private GBMConfig gbmConfig;

	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();
	/**
	 * Maps a folder or dashboard id to a data source key; as an instance field it keeps entries
	 * from earlier calls on the same provider, and a later put for the same id overwrites the
	 * earlier one.
	 */
	private Map<String, String> dashboardDataSourceMap = new HashMap<String, String>();

	public LookerDatasourceProvider(File baseFolder,GBMConfig gbmConfig) {
		setBaseFolder(baseFolder);
		this.gbmConfig = gbmConfig;
	}

	@Override
	public InputStream getDataSources() {
		try {
			String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(),DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());
			HttpResponse response = ApiUtils.doGET( gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + DATASOURCE_API);
			// A non-200 reply yields null rather than an exception.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LookerUtils.logMessage( null , "Got an invalid HTTP Response, returning null for API: " + DEFAULT_API + DATASOURCE_API, Level.ERROR );
				LookerUtils.logMessage( null , response, Level.ERROR );
				return null;
			}

			List<BIDataSource> dataSources = new ArrayList<>();
			Map<String, String> biUsers  = (Map<String, String>) gbmObjectStore.get("users");
			List<String> dashboardIds  = (List<String>) gbmObjectStore.get("dashboardIds");
			List<String> folderIds = (List<String>) gbmObjectStore.get("folderIds");
			Map<String, Set<String>> dashboardDatabaseMap  = (Map<String, Set<String>>) gbmObjectStore.get("dashboardDatabaseMap");
			Gson gson = new Gson();
			// The JSON round trip makes a deep copy of dashboardDatabaseMap, so removing matched
			// databases below leaves the stored map unchanged.
			String jsonString = gson.toJson(dashboardDatabaseMap);
			Type type = new TypeToken<HashMap<String, Set<String>>>(){}.getType(); 
			HashMap<String, Set<String>> clonedDashboardDatabaseMap = gson.fromJson(jsonString, type );
			int folderCount = folderIds.size();
			// Folder ids still free to receive a data source; entries are removed as dashboards
			// are matched and as unmatched sources are placed.
			List<String> folderIdsCopy = new ArrayList<>();
			for(String folderId: folderIds) {
				folderIdsCopy.add(folderId);
			}
			JSONParser parser = new JSONParser();
			Object object = parser.parse(ApiUtils.convert(response.getEntity().getContent()));

			if (object instanceof JSONArray) {
				JSONArray connectionsJsonArray = (JSONArray) object;
				for(int i=0; i<connectionsJsonArray.size(); i++){

					JSONObject obj = (JSONObject)connectionsJsonArray.get(i);
					// The index suffix keeps keys distinct when connection names repeat: two
					// connections named db give db_0 and db_1.
					String id = obj.get("name").toString() + "_" +i;
					String database = obj.get("name").toString().toLowerCase();
					String dashboardId = "";
					// Takes the first dashboard, in HashMap iteration order, whose database set
					// holds the lowercased connection name. With {d1:[sales], d2:[sales]} and two
					// connections named Sales, the first goes to one dashboard; because sales is
					// then removed from that dashboard's set, the second goes to the other.
					for(String dashboard : clonedDashboardDatabaseMap.keySet()) {
						Set<String> dashboardDbSet = clonedDashboardDatabaseMap.get(dashboard);
						if(dashboardDbSet.contains(database)) {
							dashboardId = dashboard;
							// dashboardId is a String, so this is remove(Object), which drops the
							// first equal entry, unlike the index-based remove(0) further down.
							folderIdsCopy.remove(dashboardId);
							dashboardDbSet.remove(database); // To not map same db for multiple dashboards
							break;
						}
					}
					if(dashboardId.isEmpty()){ 
						dashboardId ="0"; //Assign to root parent
					}
					this.getIndividualDataSource(obj, id, dataSources,biUsers, dashboardId);

				}
				// Pads with copies of the first connection, when there is one, until the count
				// reaches the number of folder ids. These copies use the "database" field rather
				// than "name" for matching.
				if(dataSources.size() < folderCount && !connectionsJsonArray.isEmpty()) {
					// For example, with 3 folder ids and one data source built, this adds two more
					// entries keyed name_1 and name_2.
					for(int i=dataSources.size(); i<folderCount; i++){
						JSONObject obj = (JSONObject)connectionsJsonArray.get(0);
						String id = obj.get("name").toString() + "_" +i;
						// A connection without a database field throws here, and the outer catch
						// rethrows that as IllegalArgumentException.
						String database = obj.get("database").toString().toLowerCase();
						String dashboardId = "";
						for(String dashboard : clonedDashboardDatabaseMap.keySet()) {
							Set<String> dashboardDbSet = clonedDashboardDatabaseMap.get(dashboard);
							if(dashboardDbSet.contains(database)) {
								dashboardId = dashboard;
								folderIdsCopy.remove(dashboardId);
								dashboardDbSet.remove(database); // To not map same db for multiple dashboards
								break;
							}
						}
						if(dashboardId.isEmpty()){ 
							dashboardId ="0"; //Assign to root parent
						}
						this.getIndividualDataSource(obj, id, dataSources,biUsers, dashboardId);
					}
				}
			} else if (object instanceof JSONObject) {
				LookerUtils.logMessage( null , "(Skipping) Invalid response! Got a JSONObject", Level.ERROR );
				LookerUtils.logMessage( null , object, Level.ERROR );
			}
			// Each source still parented to root 0 takes the next unused folder id in list order,
			// so unmatched connections are spread over the folders that no dashboard claimed.
			for(BIDataSource dataSource : dataSources) {
				if(dataSource.getParent_folder_key().equals("0") && !folderIdsCopy.isEmpty()) {
					dataSource.setParent_folder_key(folderIdsCopy.get(0));
					dashboardDataSourceMap.put(folderIdsCopy.get(0), dataSource.getKey());
					folderIdsCopy.remove(0);
				}
			}
			gbmObjectStore.put("dashboardDataSourceMap", dashboardDataSourceMap);
			// Parent keys are cleared after the map has been stored, so the serialized output
			// carries none.
			for(BIDataSource dataSource : dataSources) {
				dataSource.setParent_folder_key(null);
			} 
			String serializedString =  FileUtils.serialize( dataSources) ;
			return new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));
			
		} catch (Exception ex) {
			LookerUtils.logMessage(ex, "Error Processing > bi_datasource" , Level.ERROR);
			// Every exception, including JSON parse errors, is logged and rethrown as
			// IllegalArgumentException carrying only the message.
			throw new IllegalArgumentException ("Error Processing > bi_datasource, exception=" + ex.getMessage());
		}
	}

	public File getBaseFolder() {
		return baseFolder;
	}

	private void setBaseFolder(File baseFolder) {
		this.baseFolder = baseFolder;
	}

	/**
	 * Adds one BIDataSource for a connection object and records its parent folder in
	 * dashboardDataSourceMap. Any failure, such as a missing name or user_id, is logged and the
	 * connection is skipped; this leaves dataSources shorter and can trigger the padding loop.
	 */
	private void getIndividualDataSource(Object object, String id, List<BIDataSource> dataSources, Map<String,String> biUsers, String folderId) {
		try {
			if (object instanceof JSONObject) {
				logger.info("Constructing data source object");
				JSONObject connectionJsonObject = (JSONObject) object;
				BIDataSource biDataSource = new BIDataSource();
				biDataSource.setKey(id);
				biDataSource.setName(connectionJsonObject.get("name").toString()); 
				biDataSource.setDescription_at_source(connectionJsonObject.get("name").toString()); 
				biDataSource.setData_source_type(null);
				biDataSource.setParent_folder_key(folderId);
				if(connectionJsonObject.get("created_at") != null) {
					String date = DateUtils.getDateInStringFormat(connectionJsonObject.get("created_at").toString()) ;

					biDataSource.setCreated_at(date);
				}else {
					LookerUtils.logMessage( null , "Created date not found in: " + connectionJsonObject, Level.WARN );
					LookerUtils.logMessage( null , "Setting Created date to null", Level.WARN );
					biDataSource.setCreated_at(null);
				}

				// Last updated is also filled from created_at.
				if(connectionJsonObject.get("created_at") != null) {
					String date = DateUtils.getDateInStringFormat(connectionJsonObject.get("created_at").toString()) ;
					biDataSource.setLast_updated(date);
				}else {
					LookerUtils.logMessage( null , "Last updated date not found in: " + connectionJsonObject, Level.WARN );
					LookerUtils.logMessage( null , "Setting Last Updated date to null", Level.WARN );
					biDataSource.setLast_updated( null);
				}

				String userId = connectionJsonObject.get("user_id").toString();
				List<String> userIds = new ArrayList<>();
				userIds.add(userId);
				// Permissions are built from this single user_id, looked up in the users map from
				// the object store.
				JSONObject permissions = LookerUtils.getPermissions(userIds, biUsers);
				biDataSource.setPermissions(permissions);
				dashboardDataSourceMap.put(biDataSource.getParent_folder_key(), biDataSource.getKey());
				dataSources.add(biDataSource);
				LookerUtils.logMessage( null , "Constructing data source object completed: " + biDataSource.toString(), Level.INFO );
			} else {
				LookerUtils.logMessage( null , "Not parsing!! Got an Array", Level.ERROR );
				LookerUtils.logMessage( null , object, Level.ERROR );
			}
		} catch(Exception ex) {
			LookerUtils.logMessage( ex , ex.getMessage(), Level.ERROR );
		} 

	}
	
	/**
	 * Lists LookML model names; returns null on a non-200 reply and an empty list when the body is
	 * not a JSON array, and skips models without a name.
	 */
	private List<String> getModels( String accessToken) throws Exception {
		HttpResponse response = ApiUtils.doGET( gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + "/lookml_models/");
		List<String> models = new ArrayList<>();
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			LookerUtils.logMessage( null , "Got an invalid HTTP Response, returning null for API: " + DEFAULT_API + "/lookml_models/", Level.ERROR );
			LookerUtils.logMessage( null , response, Level.ERROR );
			return null;
		} else {
			String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
			JSONParser parser = new JSONParser();
			Object object = parser.parse(jsonResponse);
			if (object instanceof JSONArray) {
				JSONArray modelsJsonArray  = (JSONArray) object;
				for(int i=0; i<modelsJsonArray.size(); i++){
					JSONObject modelObject = (JSONObject)modelsJsonArray.get(i);
					if(modelObject.containsKey("name") && modelObject.get("name")!=null)
						models.add(modelObject.get("name").toString());
				}
			} 
			return models;
		}
	}

}
