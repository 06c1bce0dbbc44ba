/*
 * Collects dashboard report images into a map keyed by report id plus PNG_EXT. getImages reads
 * report ids of the form dashboardId_queryId from "dashboardDashboardElementMap" in the shared
 * store. For each one, getImage downloads the query's PNG into a temp file and stores an open
 * stream to it, or a null value records the name without content. Ids in "dashboardImages" are
 * added with null values. The map is a field, so entries build up across calls and the caller gets
 * the same map instance.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIImageProvider;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LookerImageProvider implements BIImageProvider {

	private final String DEFAULT_URL = "api/3.1/login?";
	private final String API_URL = "api/3.1/queries/";
	private final String IMAGE_URL = "/run/png";
	private File baseFolder = null;
	private Logger logger = Logger.getLogger(LookerImageProvider.class);
	private GBMConfig config = new GBMConfig();
	/**
	 * Values are open FileInputStreams or null; nothing in this class closes the streams.
	 */
	private Map<String, InputStream> imageFilesMap = new HashMap<String, InputStream>();

	public LookerImageProvider(File baseFolder, GBMConfig config) {
		this.setBaseFolder(baseFolder);
		this.config = config;
	}

	@Override
	public Map<String, InputStream> getImages() {
		try {
			Map<String, String> dashboardDashboardElementMap = (Map<String, String>) GBMObjectStore.getStore()
					.get("dashboardDashboardElementMap");
			Set<String> dashboardImages = (Set<String>) GBMObjectStore.getStore().get("dashboardImages");
			if (dashboardDashboardElementMap != null) {
				for (String key : dashboardDashboardElementMap.keySet()) {
					String reportId = dashboardDashboardElementMap.get(key);
					String reportIdSplit[] = reportId.split("_");
					// "12_345" fetches query 345's image under "12_345"+PNG_EXT; "12_3_4" splits
					// into three parts and gets only a null entry, as does every id when image
					// loading is off.
					if (reportIdSplit.length == 2 && this.config.isLoadImages())
						getImage(reportIdSplit[1], reportId);
					else
						this.imageFilesMap.put(reportId + PNG_EXT, null);

				}
				if(dashboardImages != null){
					// An id equal to a report id overwrites that report's stream with null,
					// because these puts run after the fetch loop.
					for (String id : dashboardImages) {
						this.imageFilesMap.put(id + PNG_EXT, null);
					}
				}
			} else {
				LookerUtils.logMessage(null, "No widgets found!!", Level.WARN);
			}

		} catch (Exception ex) {
			LookerUtils.logMessage(ex, "Error Processing Image Files"+ex, Level.ERROR);
			// The original exception is only logged; callers see an IllegalArgumentException
			// without it as the cause.
			throw new IllegalArgumentException("Error Processing Image Files");
		}

		return this.imageFilesMap;
	}

	private void getImage(String queryId, String reportId) {
		try {

			// A new access token is requested for every image.
			String accessToken = LookerUtils.getAccessToken(this.config.getBiApiURL(), DEFAULT_URL, this.config.getClientId(),
					this.config.getClientSecret());
			String requestStr = API_URL + queryId + IMAGE_URL;
			LookerUtils.logMessage(null, "(POLLING) for Image with queryId: " + queryId, Level.INFO);
			HttpResponse response = ApiUtils.doGET(this.config.getBiApiURL(), "Bearer " + accessToken, requestStr);
			LookerUtils.logMessage(null, "(AFTER POLL) Response : " + response.getEntity(), Level.INFO);

			String fileName = reportId + PNG_EXT;
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				File localFile = FileUtils.getTempFile(PNG_EXT);
				// try-with-resources closes the file before it is reopened below, so the stored
				// stream reads the complete download.
				try (InputStream responseStream = response.getEntity().getContent(); OutputStream persistStream = new FileOutputStream(localFile)) {
					IOUtils.copy(responseStream, persistStream);
				}
				this.imageFilesMap.put(fileName, new FileInputStream(localFile));
				LookerUtils.logMessage(null, localFile.getName() + "- bytes written: " + localFile.length(), Level.INFO);
			} else {
				// A non-200 status still records the key with a null value, so the report appears
				// in the result.
				this.imageFilesMap.put(fileName, null);
				LookerUtils.logMessage(null, "FAILED> :  Getting image for query with id: " + queryId, Level.ERROR);
				LookerUtils.logMessage(null, response.getEntity(), Level.ERROR);
			}
		} catch (Exception e) {
			LookerUtils.logMessage(null, "Error Processing Image File for query ID: " + queryId, Level.ERROR);
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
			String fileName = reportId + PNG_EXT;
			// An entry already stored, such as a stream put before a later logging failure, is
			// kept rather than replaced with null.
			if (!this.imageFilesMap.containsKey(fileName))
				this.imageFilesMap.put(fileName, null);
		}
	}

	public File getBaseFolder() {
		return baseFolder;
	}

	private void setBaseFolder(File baseFolder) {
		this.baseFolder = baseFolder;
	}

}
