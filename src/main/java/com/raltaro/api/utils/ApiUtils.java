package com.raltaro.api.utils;

import com.raltaro.api.models.RaltaroTable;
import com.raltaro.api.utils.gbm.GBMObjectStore;
import com.raltaro.bi.looker.LookerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Level;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * HTTP calls to the Looker API and to the Raltaro catalog server. Catalog calls take the base URL
 * and token from PropHelper and send the token in the "token" header.
 */
public class ApiUtils {

	private static final String DATASOURCE_API = "/integration/v1/datasource/";
	private static final String TABLE_API = "/integration/v1/table/?ds_id=";
	private static final String LINEAGE_API = "/api/v1/bulk_metadata/lineage/";

	/**
	 * Automatic retries are off, so request.retry.count alone decides how often a request is sent
	 * again.
	 */
	private static final HttpClient client = HttpClientBuilder.create().disableAutomaticRetries().build();

	public static HttpResponse doGET(String baseURL, String authorization, String path) throws IOException {
		return send(new HttpGet(join(baseURL, path)), "Authorization", authorization);
	}

	public static HttpResponse doPOST(String baseURL, HttpEntity entity, String path) throws IOException {
		HttpPost post = new HttpPost(join(baseURL, path));
		post.setEntity(entity);
		return send(post, "Authorization", null);
	}

	public static HttpResponse doPOST(StringEntity entity, String path) throws Exception {
		return postToCatalog(entity, path);
	}

	/**
	 * Uploads the files in one multipart POST, each as a part named by its file name, with the
	 * remove_old field. An answer other than 2xx throws.
	 */
	public static void doPOSTFiles(List<String> files, String path, boolean removeOld) throws Exception {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (String file : files) {
			File localFile = new File(file);
			builder.addBinaryBody(localFile.getName(), localFile, ContentType.DEFAULT_BINARY, localFile.getName());
		}
		builder.addTextBody("remove_old", String.valueOf(removeOld));
		readAnswer(postToCatalog(builder.build(), path), path);
	}

	public static String convert(InputStream inputStream) throws IOException {
		return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
	}

	public List<RaltaroTable> getDataSources() throws Exception {
		return getCatalogList(DATASOURCE_API);
	}

	public List<RaltaroTable> getTablesByDataSource(int dsId) throws Exception {
		return getCatalogList(TABLE_API + dsId);
	}

	/**
	 * Posts lineage as JSON lines, one object per line. An answer other than 2xx throws.
	 */
	public void postLineage(String lines) throws Exception {
		readAnswer(postToCatalog(new StringEntity(lines, ContentType.create("application/x-ndjson", StandardCharsets.UTF_8)), LINEAGE_API), LINEAGE_API);
	}

	/**
	 * Joins a base URL and a path with exactly one '/'.
	 */
	static String join(String baseURL, String path) {
		return StringUtils.removeEnd(baseURL, "/") + "/" + StringUtils.removeStart(path, "/");
	}

	/**
	 * Sends the request, and sends it again up to request.retry.count more times while it throws
	 * an IOException or is answered 5xx. The answer's body is buffered, so the connection is free
	 * again and the caller can read the body at any time.
	 */
	static HttpResponse send(HttpRequestBase request, String header, String value) throws IOException {
		if (value != null) {
			request.setHeader(header, value);
		}
		int retries = getRetryCount();
		for (int attempt = 0;; attempt++) {
			try {
				HttpResponse response = client.execute(request);
				if (response.getEntity() != null) {
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
				if (response.getStatusLine().getStatusCode() < 500 || attempt >= retries) {
					return response;
				}
				LookerUtils.logMessage(null, request.getURI().getPath() + " answered " + response.getStatusLine().getStatusCode() + ", sending it again", Level.WARN);
			} catch (IOException e) {
				if (attempt >= retries) {
					throw e;
				}
				LookerUtils.logMessage(null, request.getURI().getPath() + " failed: " + e + ", sending it again", Level.WARN);
			}
		}
	}

	/**
	 * An empty setting, or one that is not a number, means no retry.
	 */
	private static int getRetryCount() {
		Object count = GBMObjectStore.getStore().get("prop_request.retry.count");
		try {
			return count == null ? 0 : Integer.parseInt(count.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static HttpResponse postToCatalog(HttpEntity entity, String path) throws Exception {
		PropHelper helper = PropHelper.getHelper();
		HttpPost post = new HttpPost(join(helper.getBaseURL(), path));
		post.setEntity(entity);
		return send(post, "token", helper.getToken());
	}

	/**
	 * Logs the catalog's answer and returns its body; an answer other than 2xx throws.
	 */
	private static String readAnswer(HttpResponse response, String path) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		String answer = response.getEntity() == null ? "" : convert(response.getEntity().getContent());
		LookerUtils.logMessage(null, path + " answered " + status + ": " + answer, Level.INFO);
		if (status / 100 != 2) {
			throw new IOException(path + " answered " + status + ": " + answer);
		}
		return answer;
	}

	/**
	 * Reads a JSON array of data sources ({id, title}) or tables ({id, ds_id, schema_name, name}).
	 */
	private List<RaltaroTable> getCatalogList(String path) throws Exception {
		PropHelper helper = PropHelper.getHelper();
		String answer = readAnswer(send(new HttpGet(join(helper.getBaseURL(), path)), "token", helper.getToken()), path);
		List<RaltaroTable> list = new ArrayList<>();
		for (Object item : (JSONArray) new JSONParser().parse(answer)) {
			JSONObject json = (JSONObject) item;
			list.add(new RaltaroTable(toInt(json.get("id")), Objects.toString(json.get("title"), null), toInt(json.get("ds_id")),
					Objects.toString(json.get("schema_name"), null), Objects.toString(json.get("name"), null)));
		}
		return list;
	}

	private static int toInt(Object value) {
		return value == null ? 0 : Integer.parseInt(value.toString());
	}
}
