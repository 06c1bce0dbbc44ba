/*
 * STAND-IN for the Raltaro catalog server, for tests and tries on a machine without it: it is not
 * the catalog. It lists the data sources and tables of a JSON content file and writes what it
 * receives (bi_* uploads, bulk metadata payloads, query logs, lineage) under an output folder,
 * which is what a user reads after a sync. Every request needs the content's token in the
 * "token" header.
 *
 * Run: raltaro.CatalogStandIn <port> <content.json> <output folder>
 */
package raltaro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CatalogStandIn {

	private static final String BULK = "/api/v1/bulk_metadata";

	private final HttpServer server;
	private final JSONObject content;
	private final File out;

	public static void main(String[] args) throws Exception {
		CatalogStandIn standIn = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Catalog stand-in on http://localhost:" + standIn.getPort() + "/ serving " + args[1]
				+ ", writing to " + standIn.out.getAbsolutePath());
	}

	public static CatalogStandIn start(int port, String contentFile, String outFolder) throws Exception {
		return new CatalogStandIn(port, contentFile, outFolder);
	}

	private CatalogStandIn(int port, String contentFile, String outFolder) throws Exception {
		try (Reader reader = new FileReader(contentFile, StandardCharsets.UTF_8)) {
			content = (JSONObject) new JSONParser().parse(reader);
		}
		out = new File(outFolder);
		out.mkdirs();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		int status = 200;
		String answer;
		try {
			answer = answer(exchange, path);
		} catch (Refusal refusal) {
			status = refusal.status;
			answer = refusal.getMessage();
		} catch (RuntimeException e) {
			status = 500;
			answer = e.toString();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
		System.out.println("catalog: " + exchange.getRequestMethod() + " " + path + " -> " + status);
	}

	private String answer(HttpExchange exchange, String path) throws IOException {
		if (!content.get("token").equals(exchange.getRequestHeaders().getFirst("token"))) {
			throw new Refusal(403, "The token header is missing or wrong");
		}
		String request = exchange.getRequestMethod() + " " + path;
		Matcher m;
		if (request.equals("GET /integration/v1/datasource")) {
			return ((JSONArray) content.get("datasources")).toJSONString();
		}
		if (request.equals("GET /integration/v1/table")) {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			JSONArray tables = new JSONArray();
			for (Object table : (JSONArray) content.get("tables")) {
				if (query.equals("ds_id=" + ((JSONObject) table).get("ds_id"))) {
					tables.add(table);
				}
			}
			return tables.toJSONString();
		}
		if (!exchange.getRequestMethod().equals("POST")) {
			throw new Refusal(404, "No such path: " + request);
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if ((m = Pattern.compile(BULK + "/bi_server/([^/]+)").matcher(path)).matches()) {
			return upload(m.group(1), exchange.getRequestHeaders().getFirst("Content-Type"), body);
		}
		body = new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		if (path.equals(BULK + "/bi_server")) {
			parse(body, "payload");
			return received(append("bi_server_payloads", body.trim()));
		}
		if ((m = Pattern.compile(BULK + "/query_log_ingestion/([^/]+)").matcher(path)).matches()) {
			if (find("datasources", "id", m.group(1)) == null) {
				throw new Refusal(404, "No data source " + m.group(1));
			}
			parse(body, "query log");
			return received(append("query_log_" + m.group(1), body.trim()));
		}
		if (path.equals(BULK + "/lineage")) {
			for (String line : body.trim().split("\n")) {
				JSONObject lineage = parse(line, "lineage line");
				for (Object source : (JSONArray) lineage.get("source_tables")) {
					checkTableKey(String.valueOf(((JSONObject) source).get("key")));
				}
			}
			return received(append("lineage", body.trim()));
		}
		throw new Refusal(404, "No such path: " + request);
	}

	/**
	 * A multipart/form-data upload: each part is written to bi_server_<id>/ under its file name,
	 * or its field name; a bi_* file must hold JSON lines of objects. The body is read as
	 * ISO-8859-1, so that each byte stays one character and images are written back unchanged.
	 */
	private String upload(String biServer, String contentType, String body) throws IOException {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (!boundary.find()) {
			throw new Refusal(400, "Not multipart/form-data: " + contentType);
		}
		File folder = new File(out, "bi_server_" + biServer);
		folder.mkdirs();
		JSONObject objects = new JSONObject();
		JSONObject answer = new JSONObject();
		answer.put("bi_server", biServer);
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			String data = part.substring(headersEnd + 4, part.length() - 2);
			Matcher name = Pattern.compile("; (?:file)?name=\"([^\"]*)\"").matcher(headers);
			String fileName = null;
			while (name.find()) {
				fileName = new File(name.group(1)).getName();
			}
			if (!headers.contains("filename=")) {
				answer.put(fileName, data);
			} else if (fileName.startsWith("bi_")) {
				String text = new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				int count = 0;
				for (String line : text.split("\n")) {
					if (!line.isBlank()) {
						parse(line, fileName + " line");
						count++;
					}
				}
				objects.put(fileName, count);
			} else {
				objects.put(fileName, 1);
			}
			Files.write(new File(folder, fileName).toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
		}
		answer.put("objects", objects);
		return answer.toJSONString();
	}

	private void checkTableKey(String key) {
		for (Object item : (JSONArray) content.get("tables")) {
			JSONObject table = (JSONObject) item;
			if (key.equals(table.get("ds_id") + "." + table.get("schema_name") + "." + table.get("name"))) {
				return;
			}
		}
		throw new Refusal(400, "No table " + key + " in the catalog");
	}

	private static JSONObject parse(String text, String what) {
		try {
			return (JSONObject) new JSONParser().parse(text);
		} catch (ParseException | ClassCastException e) {
			throw new Refusal(400, "The " + what + " is not a JSON object: " + text);
		}
	}

	/**
	 * Appends the lines to the output file and gives how many lines it holds now.
	 */
	private int append(String file, String lines) throws IOException {
		File target = new File(out, file);
		Files.writeString(target.toPath(), lines + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return Files.readAllLines(target.toPath()).size();
	}

	private static String received(int lines) {
		JSONObject answer = new JSONObject();
		answer.put("received", lines);
		return answer.toJSONString();
	}

	private JSONObject find(String list, String key, String value) {
		for (Object item : (JSONArray) content.get(list)) {
			if (String.valueOf(((JSONObject) item).get(key)).equals(value)) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	private static class Refusal extends RuntimeException {
		private final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
