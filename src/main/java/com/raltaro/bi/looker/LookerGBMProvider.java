/*
 * Connects a BI server to the catalog: setupProviders builds the provider objects that the getters
 * hand out, and generateLineage turns report-to-table data into lineage records. generateLineage
 * reads two maps from the shared GBMObjectStore. The first, "reportTablesMap", is keyed by report
 * ids of the form dashboardId_queryId. The second, "dashboardDatabaseMap", is keyed by dashboard
 * id. It resolves each report's tables against the tables of data sources whose titles match the
 * dashboard's databases. For each match it fetches the query SQL, posts it to query-log ingestion
 * and appends one JSON lineage line, posting all lines together at the end. The provider getters
 * return null until setupProviders has run.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.RaltaroTable;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.gbm.BIAttributeProvider;
import com.raltaro.api.utils.gbm.BIDataColumnProvider;
import com.raltaro.api.utils.gbm.BIDataSourceProvider;
import com.raltaro.api.utils.gbm.BIDataTableProvider;
import com.raltaro.api.utils.gbm.BIDimensionProvider;
import com.raltaro.api.utils.gbm.BIFactProvider;
import com.raltaro.api.utils.gbm.BIFolderProvider;
import com.raltaro.api.utils.gbm.BIImageProvider;
import com.raltaro.api.utils.gbm.BILogicalTableProvider;
import com.raltaro.api.utils.gbm.BIMeasureProvider;
import com.raltaro.api.utils.gbm.BIReportProvider;
import com.raltaro.api.utils.gbm.BIUserProvider;
import com.raltaro.api.utils.gbm.GBMObjectStore;
import com.raltaro.api.utils.gbm.GBMProviderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class LookerGBMProvider extends GBMProviderFactory {
	private final Logger logger = Logger.getLogger(LookerGBMProvider.class);
	/**
	 * DEFAULT_URL is the login path given to getAccessToken, while DEFAULT_API prefixes the
	 * per-query run/sql path built in getQuery.
	 */
	private final String DEFAULT_URL = "api/3.1/login?";
	private final String DEFAULT_API = "api/3.1";
	private LookerFolderProvider folderProvider;
	private LookerUserProvider userProvider;
	private LookerDatasourceProvider dataSourceProvider;
	private LookerDimensionProvider dimProvider;
	private LookerMeasureProvider measureProvider;
	private LookerReportProvider reportProvider;
	private LookerImageProvider imageProvider;

	ApiUtils apiUtils = new ApiUtils();
	/**
	 * Singleton shared with the other providers; the two maps read by generateLineage must be in
	 * it before that call, or no lineage is built.
	 */
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();

	@Override
	public void setupProviders() throws Exception {
		// The property is only logged: initializeProviders receives null, so every provider is
		// built without a base folder.
		String lookerFilesBaseFolder = getConfig().getProperties().getProperty("looker_files_base_folder");
		LookerUtils.logMessage(null, "Verifying looker_files_base_folder=" + lookerFilesBaseFolder, Level.INFO);
		initializeProviders(null);
	}

	@Override
	public void generateLineage() {
		try
		{
			// Fetched once per run and reused for every report and database name.
			List<RaltaroTable> dataSources = apiUtils.getDataSources();
			LookerUtils.logMessage(null, "generateLineage() started", Level.INFO);
			// Unchecked casts; a value of another type throws ClassCastException, which the outer
			// catch logs, ending the whole run.
			Map<String, Set<String>> reportTableMap = (Map<String, Set<String>>) gbmObjectStore.get("reportTablesMap");
			Map<String, Set<String>> dashboardDatabaseMap = (Map<String, Set<String>>) gbmObjectStore.get("dashboardDatabaseMap");

			StringBuffer lineageStringBuffer = new StringBuffer();
			if (reportTableMap != null) {
				for (String reportId : reportTableMap.keySet()){
					List<RaltaroTable> raltaroTables = new ArrayList<RaltaroTable>();
					// For report id "12_345" the dashboard id is "12", and getQuery later uses
					// "345" as the query id.
					String dashboardId = reportId.split("_")[0];
					if (dashboardDatabaseMap != null) {
						// If dashboardDatabaseMap is absent, raltaroTables stays empty, so every
						// table of the report is logged as missing and skipped.
						List<Integer> datasourceIds = new ArrayList<Integer>();
						Set<String> databases = dashboardDatabaseMap.get(dashboardId);
						for(String db : databases) {
							// Only the first data source whose title matches the database is used
							for (RaltaroTable raltaroDataSource : dataSources ){
								if(db.equalsIgnoreCase(raltaroDataSource.getTitle())) {
									datasourceIds.add(raltaroDataSource.getId());
									break;
								}
							}
						}
						// Tables of all matched data sources are pooled; if two share a name,
						// getMappedTableFromRaltaro returns the one from the earlier data source.
						for(int id : datasourceIds) {
							raltaroTables.addAll(apiUtils.getTablesByDataSource(id));
						}
					}
					Set<String> tableNamesList = reportTableMap.get(reportId);
					for (String table : tableNamesList){
						// Only the text before the first dot is matched against Raltaro table
						// names; for "orders.id" the lookup name is "orders".
						String tablesSplit[] = table.split("\\.");
						String tableName = tablesSplit[0];
						RaltaroTable raltaroTable = getMappedTableFromRaltaro(raltaroTables, tableName);
						if (raltaroTable == null) {
							LookerUtils.logMessage(null, "This table: "  + tableName + " doesn't exist in Raltaro for report id: " + reportId, Level.INFO );
							continue;
						}
						LookerUtils.logMessage(null, "Building lineage", Level.INFO);

						// Called once per matched table, so a report with three matched tables
						// requests a token and its SQL three times.
						String query = getQuery(reportId);
						JSONObject lineage = new JSONObject();
						JSONArray sourceTables = new JSONArray();
						JSONArray targetTables = new JSONArray();
						JSONObject sourceTable = new JSONObject();
						JSONObject targetTable = new JSONObject();
						// Source key is dsId.schema.table, e.g. "7.public.orders"; the target key
						// is biId.bi_report.reportId.
						sourceTable.put("key", raltaroTable.getDsId() + "." + raltaroTable.getSchemaName()+"."+tableName);
						sourceTable.put("type", "perm");
						sourceTables.add(sourceTable);
						targetTable.put("key", getConfig().getBiId()+"."+"bi_report"+"."+reportId);
						targetTable.put("type", "bi_report");
						targetTables.add(targetTable);
						lineage.put("source_tables", sourceTables);
						lineage.put("target_tables", targetTables);
						lineage.put("query", query);

						// postQuery catches its own errors, so a failed post does not stop the
						// lineage line from being appended.
						if (query != null && !query.isEmpty())
							this.postQuery(query, raltaroTable.getDsId(), raltaroTable.getSchemaName());
						// One JSON object per line; the trim before posting drops the final
						// separator.
						lineageStringBuffer.append(lineage).append(System.lineSeparator());
					}
				}
			}

			// The lineage post is skipped when no table matched in any report.
			if(!lineageStringBuffer.toString().isEmpty())
			{
				LookerUtils.logMessage(null, lineageStringBuffer.toString(), Level.INFO);
				apiUtils.postLineage(lineageStringBuffer.toString().trim());
				LookerUtils.logMessage(null, "generateLineage() completed", Level.INFO);
			}
			else {
				LookerUtils.logMessage(null, "No lineage data available to post", Level.WARN);
			}

		} catch (Exception e) {
			// Because postLineage is only reached after the loops, any exception inside them means
			// none of the collected lineage is posted.
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}
	}

	/**
	 * Returns the run/sql response body with newlines and tabs turned into spaces, or null
	 * on any status other than 200. A new access token is requested on every call.
	 */
	private String getQuery(String reportId) throws Exception {
		LookerUtils.logMessage(null, "getQuery() started", Level.INFO);
		// A report id without "_" makes splitReportId[1] throw ArrayIndexOutOfBoundsException,
		// which propagates to generateLineage's catch.
		String[] splitReportId = reportId.split("_");
		String accessToken = LookerUtils.getAccessToken(getConfig().getBiApiURL(), DEFAULT_URL, getConfig().getClientId(), getConfig().getClientSecret());
		HttpResponse response = ApiUtils.doGET(getConfig().getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + "/queries/" + splitReportId[1] + "/run/sql");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			LookerUtils.logMessage(null, "Got an invalid HTTP Response, returning null for API: " + DEFAULT_API + "/queries/" + splitReportId[1] + "/run/sql", Level.ERROR);
			LookerUtils.logMessage(null, response, Level.ERROR);
			return null;
		}
		String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
		// Both are literal characters in the regex, so "\r\n" becomes "\r " and carriage returns
		// remain.
		jsonResponse = jsonResponse.replaceAll("\n", " ");
		jsonResponse = jsonResponse.replaceAll("\t", " ");
		LookerUtils.logMessage(null, "getQuery() completed", Level.INFO);

		return jsonResponse;
	}

	/**
	 * Case-insensitive linear search returning the first table whose name matches, or null when
	 * none does.
	 */
	private RaltaroTable getMappedTableFromRaltaro(List<RaltaroTable> raltaroTables, String tableName) {

		LookerUtils.logMessage(null, "getMappedTableFromRaltaro() start", Level.INFO);
		for(RaltaroTable raltaroTable: raltaroTables)
		{
			if(raltaroTable.getName().equalsIgnoreCase(tableName))
				return raltaroTable;
		}
		LookerUtils.logMessage(null, "getMappedTableFromRaltaro() completed", Level.INFO);
		return null;
	}

	@Override
	public void setFilePath(File file) {
	}

	/**
	 * Builds a query-log record in which the client, user, duration and start time are fixed
	 * values. Only the text, the session id ("sess" plus dsId) and the default database vary. The
	 * record is posted to the ingestion endpoint for dsId, and failures are logged, not rethrown.
	 */
	private void postQuery(String query, int dsId, String schemaName) {
		try {
			LookerUtils.logMessage(null, "postQuery() start", Level.INFO);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("clientAddr", "0.0.0.0");
			jsonObject.put("text", query);
			jsonObject.put("userName", "default_user");
			jsonObject.put("secondsTaken", 3);
			jsonObject.put("sessionId", "sess" +dsId);
			jsonObject.put("startTime", "2019-04-01 00:00:12.123455");
			jsonObject.put("defaultDatabases", schemaName);

			ApiUtils.doPOST(new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON), "/api/v1/bulk_metadata/query_log_ingestion/" + dsId + "/");
			LookerUtils.logMessage(null, "Posted query: " +query, Level.INFO);
		} catch (Exception ex) {
			LookerUtils.logMessage(null, "Error posting query: " +query, Level.ERROR);
			LookerUtils.logMessage(ex, ex.getMessage(), Level.ERROR);
		}

		LookerUtils.logMessage(null, "postquery() completed", Level.INFO);
	}
	/**
	 * All providers share one folder and the same GBMConfig, so getConfig must return a configured
	 * object before setupProviders is called.
	 */
	private void initializeProviders(File baseFolder) {
		this.userProvider = new LookerUserProvider(baseFolder, getConfig());
		this.folderProvider = new LookerFolderProvider(baseFolder, getConfig());
		this.dataSourceProvider =  new LookerDatasourceProvider(baseFolder, getConfig());
		this.dimProvider = new LookerDimensionProvider(baseFolder, getConfig());
		this.measureProvider = new LookerMeasureProvider(baseFolder, getConfig());
		this.reportProvider = new LookerReportProvider(baseFolder, getConfig());
		this.imageProvider= new LookerImageProvider(baseFolder, getConfig());
	}

	// User Providers	
	@Override
	public BIFolderProvider getBIFolder() {
		return folderProvider;
	}

	@Override
	public BIUserProvider getBIUser() {
		return userProvider;
	}	

	// Data Source Providers
	@Override
	public BIDataSourceProvider getBIDataSource() {
		return dataSourceProvider;
	}

	@Override
	public BIDimensionProvider getBIDimensionProvider() {
		return dimProvider;
	}

	@Override
	public BIMeasureProvider getBIMeasure() {
		return this.measureProvider;
	}

	// Report Providers
	@Override
	public BIReportProvider getBIReport() {
		return reportProvider;
	}

	@Override
	public BIImageProvider getImages() {
		return imageProvider;
	}	

	/**
	 * This getter and the four after it return null: this factory builds no fact, data table, data
	 * column, logical table or attribute provider.
	 */
	@Override
	public BIFactProvider getBIFact() {
		return null;
	}

	@Override
	public BIDataTableProvider getBIDataTable() {		
		return null;
	}

	@Override
	public BIDataColumnProvider getBIDataColumn() {		
		return null;
	}

	@Override
	public BILogicalTableProvider getBILogicalTable() {
		return null;
	}

	@Override
	public BIAttributeProvider getBIAttribute() {
		return null;
	}
}
