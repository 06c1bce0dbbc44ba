package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIFolder;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.DateUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIFolderProvider;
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
 * This will implement the BI folder provider to provide the folder
 * entity hierarchy
 * 
 */
public class LookerFolderProvider implements BIFolderProvider
{
	/**
	 * API to get the access token from Looker BI
	 */
	private static final String DEFAULT_URL = "api/3.1/login?";

	/**
	 * Default API to fetch the dashboard API
	 */
	private static final String DEFAULT_API="api/3.1";
	
	/**
	 * API for final dashboards
	 */
	private static final String DASHBOARDS_API="/dashboards";
	
	/**
	 * API for final folders
	 */
	private static final String FOLDERS_API="/folders";

	/**
	 * Attribute for content metadata ID which is required in further
	 * Querying
	 */
	private static final String CONTENT_METADATA_ID = "content_metadata_id";
	
	/**
	 * The id attribute
	 */
	private static final String ID = "id";
	
	/**
	 * Title of the dashboard or the folder
	 */
	private static final String TITLE = "title";
	
	private static final String USER_ID = "user_id";
	
	/**
	 * Attribute for Created date
	 */
	private static final String CREATED_AT = "created_at";
	
	/**
	 * Attribute string for Last updated
	 */
	private static final String LAST_ACCESSED_AT = "last_accessed_at";

	
	/**
	 * Folder type set on the folder objects
	 */
	private static final String  PROJECT = "project";
	
	/**
	 * The base folder for the provider
	 */
	private File baseFolder = null;
	
	/**
	 * Logger for this class
	 */
	private Logger logger = Logger.getLogger(LookerFolderProvider.class);
	
	/**
	 * An object of GBM Config
	 */
	private GBMConfig gbmConfig;
	
	/**
	 * List of folders for the provider
	 */
	private List<BIFolder> folders = new ArrayList<>();
	
	/**
	 * Store class
	 */
	private GBMObjectStore gbmObjectStore =GBMObjectStore.getStore();

	/**
	 * List of dashboard ids
	 */
	private  List<String> dashboardIds = new ArrayList<>();
	
	/**
	 * List of folder IDs
	 */
	private  List<String> folderIds = new ArrayList<>();
	
	/**
	 * Map of dashboard and model
	 */
	private Map<String, Set<String>> dashboardModelMap = new HashMap<>();
	
	/**
	 * Map of models and dashboards
	 * 
	 */
	private Map<String, Set<String>> modelDashboardMap = new HashMap<>();
	
	/**
	 * Dashboard database map
	 */
	private Map<String, Set<String>> dashboardDatabaseMap = new HashMap<>();
	
	
	/**
	 * Constructor for the Looker folder provider 
	 * @param baseFolder The base folder for the provider
	 * @param config The GBM Configuration object
	 */
	public LookerFolderProvider(File baseFolder,GBMConfig config)	
	{
		setBaseFolder(baseFolder);
		//Set the GBM Config object
		gbmConfig = config;
	}

	/**
	 * Returns the folders serialized as UTF-8, or null when the dashboard listing fails or any
	 * exception escapes. As a side effect, the dashboard and folder ids and the model and database
	 * maps are put in the object store.
	 */
	@Override
	public InputStream getFolders()
	{
		InputStream in = null;
		try
		{
			//Get the user info from the user object store
			Map<String, String> biUsers = (Map<String, String>) gbmObjectStore.get("users");

			/*First get the access_token from the BI instance so that we can query the BI*/
			String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());
			
			// A non-200 response to the dashboard list ends the whole call with null, before any
			// folders are read.
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(),"Bearer "+accessToken,DEFAULT_API+DASHBOARDS_API);
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	        {
	        	LookerUtils.logMessage(null, "Got an invalid HTTP Response, returning null for API: "+DEFAULT_API+DASHBOARDS_API, Level.ERROR);
	        	LookerUtils.logMessage(null, response, Level.ERROR);
	            //Return null data in case we don't get a valid response.
	        	return null;
	        }	        
	        else
	        {
	        	//The response is valid, now read the JSON Content
	        	String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
	        	//Parse the JSON response to get the content metadata id
	            JSONParser parser = new JSONParser();
	            Object object = parser.parse(jsonResponse);
	            //We will get an JSONArray on querying the dashboards
	            if(object instanceof JSONArray)
	            {
	            	JSONArray dashboardsJsonArray = (JSONArray) object;            	
	            	for (int i=0;i<dashboardsJsonArray.size();i++)
	            	{
	            		JSONObject jsonObject = (JSONObject) dashboardsJsonArray.get(i);
	            		// Only dashboards with a non-null content metadata id are fetched in
	            		// detail. Entries without one add nothing to the ids or maps.
	            		if(jsonObject.containsKey(CONTENT_METADATA_ID) && jsonObject.get(CONTENT_METADATA_ID)!=null)
		            	{
		            		// fetchDashboard catches its own failures, so one bad dashboard is
		            		// logged and skipped rather than aborting the whole listing.
		            		fetchDashboard(jsonObject, biUsers, accessToken);
		            	}
	            	}
	            }
	            else
	            {
	            	//Most probably will not be used, but defensive code put here
	            	JSONObject jsonObject = (JSONObject) object;
	            	if(jsonObject.containsKey(CONTENT_METADATA_ID) && jsonObject.get(CONTENT_METADATA_ID)!=null)
	            	{
	            		fetchDashboard(jsonObject, biUsers, accessToken);
	            	}
	            }
	        }
	        
	        // Folders are fetched only after every dashboard has been processed. Errors in the
	        // folder call are logged inside it, so the ids and maps are still stored and the
	        // folder list may be empty.
	        getFoldersFromFolderAPI(biUsers,accessToken);
	        
	        //Place the dashboard ids in Object store
	        gbmObjectStore.put("dashboardIds", dashboardIds);
	        //Place the folder ids in the Object store
	        gbmObjectStore.put("folderIds", folderIds);
	        
	        //Place the maps in object store
	        gbmObjectStore.put("dashboardModelMap", dashboardModelMap);
	        gbmObjectStore.put("modelDashboardMap", modelDashboardMap);
	        gbmObjectStore.put("dashboardDatabaseMap", dashboardDatabaseMap);
	        
            //Now serialize the list of objects
            String serializedString = FileUtils.serialize(folders);
            //Set this to input stream and return
            in =  new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));
            LookerUtils.logMessage(null, "Fetching folders completed", Level.INFO);
		}
		catch (Exception ex)
		{
			// Any failure in this method, including a failed login or a parse error, returns null
			// instead of a stream. Nothing is placed in the object store in that case.
			LookerUtils.logMessage(ex, ex.getMessage(), Level.ERROR);
			LookerUtils.logMessage(null, "Unable to locate any Folders. Returning null", Level.FATAL);
			return null;
		}
		return in;
	}

	/**
	 * Fetches one dashboard by id and records its model and database links. The id is added to
	 * dashboardIds only when the detail response parses as a JSON object.
	 */
	private void fetchDashboard(Object object,Map<String, String> biUsers,String accessToken)
	{
		JSONObject dashboardJsonObject = (JSONObject) object;
		String dashboardId = dashboardJsonObject.get(ID).toString();
		try
		{
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(),"Bearer "+accessToken,DEFAULT_API+DASHBOARDS_API+"/"+dashboardId);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				//Throw exception from here when the response is not 200
				throw new IllegalArgumentException("Error fetching dashboard data with ID: "+dashboardJsonObject.get(ID).toString());
			}
			else
			{
				//The response is valid
				String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
				//parse the response content to get the required data
				JSONParser parser = new JSONParser();
				object = parser.parse(jsonResponse);
				if(object instanceof JSONObject)
				{
					JSONObject responseObject = (JSONObject) object;
					logger.info("Dashboard ID: "+dashboardId);
					dashboardIds.add(dashboardJsonObject.get(ID).toString());
					//Get the dashboard mappings
					
					mapDashboardsAndModels(accessToken, responseObject,dashboardId);
				}
				else
				{
					LookerUtils.logMessage(null, "Got dashboard JSONArray instead of object", Level.ERROR);
				}
			}					        
		}
		catch(Exception ex)
		{
			LookerUtils.logMessage(ex, "Error in fetching Dashboard: "+ex.getMessage(), Level.ERROR);
		}
	}

	/**
	 * Lists all folders and builds one BIFolder per folder with its full path as the name.
	 * Failures are logged and swallowed, so any folders added before the error are kept.
	 */
	private void getFoldersFromFolderAPI(Map<String, String> biUsers,String accessToken)
	{
		try
		{
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(),"Bearer "+accessToken,DEFAULT_API+FOLDERS_API);
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	        {
	        	logger.fatal("Got an invalid HTTP Response, returning null for API: "+DEFAULT_API+FOLDERS_API);
	        	LookerUtils.logMessage(null, response, Level.FATAL);
	        }	        
	        // The body is read and parsed even when the status check above fails, because that
	        // branch only logs. A non-array body adds no folders.
	        String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
	        JSONParser parser = new JSONParser();
	        Object object = parser.parse(jsonResponse);
	        if(object instanceof JSONArray)
	        {
	        	Map<String,String>  folderIdVsNames = new HashMap<>();
	        	Map<String,String>  folderIdVsParentId = new HashMap<>();
	        	
	        	JSONArray  foldersJsonArray = (JSONArray) object;
	        	// The first pass fills both lookup maps for all folders before any folder is
	        	// built, because a child may be listed before its parent.
	        	for(Object folderObj:foldersJsonArray)
	        	{
	        		JSONObject  folder = (JSONObject) folderObj;
	        		// Every name gets a leading "/" so that concatenating parent and child names
	        		// yields a path. Example: parent "a" and child "b" give "/a/b".
	        		folderIdVsNames.put(folder.get("id").toString(),"/"+folder.get("name").toString());
	        		String parentId=null;
	        		if(folder.get("parent_id") !=null)
	        		{
	        			parentId=folder.get("parent_id").toString();
	        		}
	        		// A null parent id is stored explicitly; getFolderName treats it as the root
	        		// and stops recursing there.
	        		folderIdVsParentId.put(folder.get("id").toString(),parentId);
	        	}
	        	
	        	for(Object folderObj:foldersJsonArray)
	        	{
	        		JSONObject  folder = (JSONObject) folderObj;
	        		System.out.println("name == "+folder.get("name") +"  id == "+folder.get("id")+"  parent FOlder =="+folder.get("parent_id"));
	        		
	        		addFolder(folderObj,biUsers,folderIdVsParentId,folderIdVsNames);
	        	}
	        }
		}
		catch(Exception ex)
		{
			LookerUtils.logMessage(null, "Error while getting the folder from Folders API", Level.ERROR);
			LookerUtils.logMessage(ex, ex.getMessage(), Level.ERROR);
		}
	}


	/**
	 * Builds a BIFolder from one folder JSON object and appends it to folders, adding its key to
	 * folderIds.
	 */
	private void addFolder(Object object,Map<String, String> biUsers,Map<String,String> folderIdVsParentFolderId,Map<String,String> folderIdNames) 
	throws Exception
	{
		JSONObject folderJsonObject = (JSONObject) object;
		String folderId = folderJsonObject.get(ID).toString();
		
		//Create a folder object for this folder
		BIFolder  biFolder = new BIFolder();
		//Set the unique key
		biFolder.setKey(folderJsonObject.get(ID).toString());
		
		//Set the full path name of the folder
		biFolder.setName(getFolderName(folderIdNames, folderIdVsParentFolderId, biFolder.getKey()));
		
		LookerUtils.logMessage(null, "Constructing folder object: "+folderJsonObject.get("name"), Level.INFO);
		//Set the owner of the folder
		if(folderJsonObject.get(USER_ID) != null && biUsers.containsKey(folderJsonObject.get(USER_ID).toString()))
		{
			biFolder.setOwner(biUsers.get(folderJsonObject.get(USER_ID).toString()));
		}
		else
		{
			LookerUtils.logMessage(null,"User doesn't exist with ID: "+folderJsonObject.get(USER_ID),Level.WARN);
			LookerUtils.logMessage(null,"Setting owner to null",Level.WARN);
			biFolder.setOwner(null);
		}
		//Now read created date
		if(folderJsonObject.get(CREATED_AT)!=null)
		{
			String date = DateUtils.getDateInStringFormat(folderJsonObject.get(CREATED_AT).toString());
			biFolder.setCreated_at(date);
		}
		else
		{
			LookerUtils.logMessage(null,"Created date not found in: "+folderJsonObject,Level.WARN);
			LookerUtils.logMessage(null,"Setting Created date to null",Level.WARN);
			biFolder.setCreated_at(null);
		}
		
		//Now read last updated 
		if(folderJsonObject.get(LAST_ACCESSED_AT)!=null)
		{
			String date = DateUtils.getDateInStringFormat(folderJsonObject.get(LAST_ACCESSED_AT).toString());
			biFolder.setLast_updated(date);
		}
		else
		{
			LookerUtils.logMessage(null,"Last updated date not found in: "+folderJsonObject,Level.WARN);
			LookerUtils.logMessage(null,"Setting Last Updated date to null",Level.WARN);
			biFolder.setLast_updated(null);
		}
			
		//Number of report accesses, currently set to 0
		biFolder.setNum_report_accesses(0);
		//Number of reports, currently set to 0
		biFolder.setNum_reports(0);
			
		//Folder type
		biFolder.setFolder_type(PROJECT);
		//Parent folder key
		biFolder.setParent_folder_key(null);
			
		//Set the permission as JSONObject as this will be the placeholder for Any instance specific attributes
		List<String> users = new ArrayList<>();
		// The user list is empty, so the permissions are built with no users.
		JSONObject permissions = LookerUtils.getPermissions(users,biUsers);
		biFolder.setPermissions(permissions);
			
		// This null is overwritten below by the folders URL built from the folder id.
		biFolder.setSource_url(null);
			
		//Set the description at source to the folder name
		biFolder.setDescription_at_source(folderJsonObject.get("name").toString());
		// The source url is the folder's id under the folders path.
		biFolder.setSource_url(gbmConfig.getBiBaseURL()+FOLDERS_API+"/"+folderId);
		folderIds.add(biFolder.getKey());
		//Add this folder in the list
		folders.add(biFolder);
	}
	
	//Recursive method to return the complete path of folder hierarchy
	//like /business/romania/data/dimension/xy
	private String getFolderName(Map<String,String> folderIdVsNamesMap,Map<String,String> folderIdVsParentIdMap,String folderId) 
	{
		StringBuilder folderName = new StringBuilder("");

		//Check to see if this folder is belonging to a parent folder
		if(folderIdVsParentIdMap.get(folderId)!=null)
		{
			// The parent path is built first so that the result reads from root to leaf. A parent
			// id that is missing from the names map appends "null" to the path, and a cycle in the
			// parent ids recurses until the stack overflows.
			folderName.append(getFolderName(folderIdVsNamesMap, folderIdVsParentIdMap, folderIdVsParentIdMap.get(folderId)));
		}

		//Append the folder name to this
		folderName.append(folderIdVsNamesMap.get(folderId));
		return folderName.toString();
	}

	/**
	 * Records the dashboard-to-model and model-to-dashboard links for each dashboard element that
	 * has a query.
	 */
	private void mapDashboardsAndModels(String accessToken, JSONObject dashboardObject, String dashboardId) 
	{
		//Get the dashboard elements from the object
		JSONArray dashboardElements = (JSONArray) dashboardObject.get("dashboard_elements");
		//Iterate over the dashboard elements
		
		for(int i=0;i<dashboardElements.size();i++)
		{
			LookerUtils.logMessage(null, dashboardElements.get(i).toString(), Level.INFO);
			LookerUtils.logMessage(null, "Mapping dashboard and Models", Level.INFO);
			JSONObject element = (JSONObject) dashboardElements.get(i);
			
			//Get the query
			JSONObject query = (JSONObject) element.get("query");
			
			// An element may carry its query either directly or under "result_maker". Elements
			// with neither are skipped.
			if(query ==null)
			{
				JSONObject resultMaker = (JSONObject) element.get("result_maker");
				if(resultMaker!=null)
				{
					query =(JSONObject) resultMaker.get("query");
					if(query==null)
					{
						//No query available for this element
						continue;
					}
				}
				else
				{
					//No query available for this element
					continue;
				}
			}
			
			//Extract the name of the model
			String model  = query.get("model").toString();
			
			//Use these models for further processing
			Set<String> models = new HashSet<>();
			// The existing set is reused so that models from every element of the dashboard
			// accumulate. Duplicates collapse because it is a set.
			if(dashboardModelMap.containsKey(dashboardId))
			{
				//Existing entry for dashboard
				models = dashboardModelMap.get(dashboardId);
			}
			models.add(model);
			
			//Put into dashboard model map
			dashboardModelMap.put(dashboardId, models);
		
			
			//Next we should put these models in model dashboard mapping
			Set<String> dashboards = new HashSet<>();
			if(modelDashboardMap.containsKey(model))
			{
				dashboards= modelDashboardMap.get(model);
			}
			dashboards.add(dashboardId);
			//Place into dashboard map
			modelDashboardMap.put(model, dashboards);
			
			// The model is requested once per element, so a model used by several elements is
			// fetched several times. The set in getLookmlModel absorbs the repeats.
			getLookmlModel(accessToken, dashboardId, model);
		}
	}

	/**
	 * Looks up the model's allowed database connections and adds them to the dashboard's database
	 * set. A failure is logged, and the dashboard then keeps only whatever databases earlier
	 * models supplied.
	 */
	private void getLookmlModel(String accessToken, String dashboardId, String model)
	{
		try
		{
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(),"Bearer "+accessToken,DEFAULT_API+"/lookml_models/"+model);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				//Throw exception from here when the response is not 200
				throw new IllegalArgumentException("Error fetching model data with name: "+model);
			}
			else
			{
				//The response is valid
				String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
				//parse the response content to get the required data
				JSONParser parser = new JSONParser();
				Object object = parser.parse(jsonResponse);
				if(object instanceof JSONObject)
				{
					JSONObject jsonObject = (JSONObject) object;
					JSONArray dbs = (JSONArray) jsonObject.get("allowed_db_connection_names");
					//Place these in the map
					Set<String> databases = new HashSet<>();
					if(dashboardDatabaseMap.containsKey(dashboardId))
					{
						databases = dashboardDatabaseMap.get(dashboardId);
					}
					// The connection names from every model of the dashboard accumulate into one
					// set for that dashboard.
					databases.addAll(dbs);
					dashboardDatabaseMap.put(dashboardId, databases);
				}
				else
				{
					LookerUtils.logMessage(null, "Expected JSON object but instead got a JSON Array", Level.WARN);
				}
			}
		}
		catch(Exception e)
		{
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
			LookerUtils.logMessage(null, "Error parsing lookml model", Level.ERROR);
		}
	}

	/**
	 * Return the base folder set
	 * @return The base folder
	 */
	public File getBaseFolder() 
	{
		return baseFolder;
	}

	/**
	 * Set the base folder for the provider
	 * @param baseFolder The base folder
	 */
	private void setBaseFolder(File baseFolder) 
	{
		this.baseFolder = baseFolder;
	}
}
