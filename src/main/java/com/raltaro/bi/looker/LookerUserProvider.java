package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIUser;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIUserProvider;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Loads every Looker user in one call and stores an id-to-email map under "users", which the
 * report provider uses for owners and permissions.
 */
public class LookerUserProvider implements BIUserProvider{

	private Logger logger = Logger.getLogger(LookerUserProvider.class);

	private static final String DEFAULT_URL = "api/3.1/login?";
	private static final String DEFAULT_API = "api/3.1";
	private static final String USERS_API = "/users";

	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String ID = "id";
	private static final String EMAIL = "email";

	private File baseFolder= null;
	private GBMConfig gbmConfig ;	
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();

	public LookerUserProvider(File baseFolder, GBMConfig gbmConfig) {
		setBaseFolder(baseFolder);
		this.gbmConfig = gbmConfig; 
	}

	@Override
	public InputStream getUsers() {
		try {
			List<BIUser> biUserList = new ArrayList<>();
			Map<String, String> usersMap = new HashMap<>();
			// Any failure, including a parse error or a user with no "id", is caught, and null is
			// returned without "users" being stored.
			String accessToken =LookerUtils.getAccessToken(gbmConfig.getBiApiURL(),DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());
			HttpResponse httpResponse = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + USERS_API);

			// A non-200 status returns null without "users" being stored. On a non-array body, an
			// empty list is still serialized and an empty "users" map is stored.
			if(httpResponse.getStatusLine().getStatusCode()  != HttpStatus.SC_OK) {
				LookerUtils.logMessage(null, "Got an invalid HTTP Response, returning null for API: " + DEFAULT_API + USERS_API, Level.ERROR);
				return null;
			} else {
				String response = ApiUtils.convert(httpResponse.getEntity().getContent());
				//Convert Json to Object
				JSONParser parser = new JSONParser();
				Object userJson = parser.parse(response);

				if(userJson instanceof JSONArray) {
					JSONArray jsonResponse = (JSONArray) userJson;
					LookerUtils.logMessage(null,"Total Users from Response : " + jsonResponse.size() , Level.INFO);

					for(int index = 0; index < jsonResponse.size(); index++) {
						JSONObject jsonUserObject = (JSONObject) jsonResponse.get(index);

						//Generate BIUser object from response object.
						BIUser biUser = getBIUser(jsonUserObject);
						biUserList.add(biUser);
						// Users are keyed by their email address in the map, not by display name,
						// so owners and permissions show emails.
						usersMap.put(jsonUserObject.get(ID).toString(),Objects.toString(jsonUserObject.get(EMAIL), null));	
						LookerUtils.logMessage(null,"Added user: " + biUser.toString(), Level.INFO);
					}
				}

			}
			this.gbmObjectStore.put("users", usersMap);
			String str = FileUtils.serialize(biUserList);
			return new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));

		} catch (Exception e) {		
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}
		LookerUtils.logMessage(null,"Unable to locate any users. Returning null", Level.ERROR);
		return null;
	}	

	
	/**
	 * A user with no firstName takes their email as the name, which is null when the email is. A
	 * lastName without a firstName is ignored.
	 */
	private BIUser getBIUser(JSONObject userJson) {
		BIUser biUser= new BIUser();
		biUser.setKey(userJson.get(ID).toString());

		//Name = Firstname + " " + Lastname -> if exists
		//		if firstname doesnt exist -> email
		String name ;
		if(userJson.get(FIRST_NAME)!=null) {
			name = userJson.get(FIRST_NAME).toString();
			if(userJson.get(LAST_NAME)!=null)
				name += " " + userJson.get(LAST_NAME).toString();
		} else {
			name = Objects.toString(userJson.get(EMAIL), null);
		}
		biUser.setName(name);

		return biUser;

	}

	public File getBaseFolder() {
		return baseFolder;
	}

	private void setBaseFolder(File baseFolder) {
		this.baseFolder = baseFolder; 
	}
}
