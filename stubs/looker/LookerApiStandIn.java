/*
 * STAND-IN for the Looker API 3.1, for tests and tries on a machine without Looker: it is not
 * Looker. It serves the users, folders, dashboards, LookML models, connections and queries of a
 * JSON content file, issues bearer tokens for the content's client id and secret, and computes a
 * query's field details, SQL and (blank) PNG from the query's explore.
 *
 * Run: looker.LookerApiStandIn <port> <content.json>
 */
package looker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LookerApiStandIn {

	private static final String API = "/api/3.1";
	private static final String[] FIELD_KINDS = { "dimensions", "measures" };

	private final HttpServer server;
	private final JSONObject content;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		LookerApiStandIn standIn = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Looker API stand-in on http://localhost:" + standIn.getPort() + "/ serving " + args[1]);
	}

	public static LookerApiStandIn start(int port, String contentFile) throws Exception {
		return new LookerApiStandIn(port, contentFile);
	}

	private LookerApiStandIn(int port, String contentFile) throws Exception {
		try (Reader reader = new FileReader(contentFile, StandardCharsets.UTF_8)) {
			content = (JSONObject) new JSONParser().parse(reader);
		}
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
		Object answer;
		try {
			answer = answer(exchange, path);
		} catch (Refusal refusal) {
			status = refusal.status;
			answer = refusal.getMessage();
		} catch (RuntimeException e) {
			status = 500;
			answer = e.toString();
		}
		byte[] body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		String type = answer instanceof byte[] ? "image/png" : answer instanceof String ? "text/plain" : "application/json";
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
		System.out.println("looker: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
	}

	private Object answer(HttpExchange exchange, String path) throws IOException {
		String method = exchange.getRequestMethod();
		if (path.equals(API + "/login") && method.equals("POST")) {
			return login(Objects.toString(exchange.getRequestURI().getRawQuery(), "") + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			throw new Refusal(401, "A bearer token from " + API + "/login is needed");
		}
		// Every method but GET is refused here apart from the login, while Looker's API also takes
		// POST, PATCH and DELETE on many of these resources.
		if (!method.equals("GET")) {
			throw new Refusal(405, method + " is not served on " + path);
		}
		Matcher m;
		if (path.equals(API + "/users") || path.equals(API + "/folders") || path.equals(API + "/connections")) {
			// Query parameters such as fields or paging are ignored here and the whole list is
			// always returned, unlike Looker, which applies them.
			return content.get(path.substring(API.length() + 1));
		}
		if (path.equals(API + "/dashboards")) {
			JSONArray dashboards = new JSONArray();
			for (Object dashboard : list("dashboards")) {
				JSONObject summary = new JSONObject((JSONObject) dashboard);
				summary.remove("dashboard_elements");
				dashboards.add(summary);
			}
			return dashboards;
		}
		if ((m = match("/dashboards/([^/]+)", path)) != null) {
			return find(list("dashboards"), "id", m.group(1), "dashboard");
		}
		if (path.equals(API + "/lookml_models")) {
			JSONArray models = new JSONArray();
			for (Object model : list("lookml_models")) {
				models.add(withExploresCut((JSONObject) model));
			}
			return models;
		}
		if ((m = match("/lookml_models/([^/]+)", path)) != null) {
			return withExploresCut(find(list("lookml_models"), "name", m.group(1), "model"));
		}
		if ((m = match("/lookml_models/([^/]+)/explores/([^/]+)", path)) != null) {
			return findExplore(m.group(1), m.group(2));
		}
		if ((m = match("/merge_queries/([^/]+)", path)) != null) {
			return find(list("merge_queries"), "id", m.group(1), "merge query");
		}
		if ((m = match("/queries/([^/]+)/run/(json_detail|sql|png)", path)) != null) {
			return run(findQuery(m.group(1)), m.group(2));
		}
		throw new Refusal(404, "No such path: " + path);
	}

	/**
	 * The client id and secret come in the query string or in a form-encoded body.
	 */
	private JSONObject login(String query) {
		JSONObject given = new JSONObject();
		for (String pair : query.split("&")) {
			String[] entry = pair.split("=", 2);
			given.put(entry[0], entry.length > 1 ? URLDecoder.decode(entry[1], StandardCharsets.UTF_8) : "");
		}
		if (!content.get("client_id").equals(given.get("client_id")) || !content.get("client_secret").equals(given.get("client_secret"))) {
			throw new Refusal(404, "Unknown client_id or client_secret");
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		JSONObject answer = new JSONObject();
		answer.put("access_token", token);
		// The answer has no expires_in and the token is kept for the server's whole life, whereas
		// Looker's login also returns expires_in and its tokens expire.
		answer.put("token_type", "Bearer");
		return answer;
	}

	/**
	 * The query's fields looked up in its explore: as json_detail, split into dimensions and
	 * measures; as SQL, a SELECT of their sql from the explore's table, grouped by the dimensions
	 * when there are measures; as PNG, a blank image.
	 */
	private Object run(JSONObject query, String format) {
		if (format.equals("png")) {
			return blankPng();
		}
		String view = (String) query.get("view");
		JSONObject explore = findExplore((String) query.get("model"), view);
		JSONArray queryFields = (JSONArray) query.get("fields");
		JSONObject fields = new JSONObject();
		List<String> select = new ArrayList<>();
		List<String> groupBy = new ArrayList<>();
		for (String kind : FIELD_KINDS) {
			JSONArray found = new JSONArray();
			for (Object name : queryFields) {
				JSONObject field = find((JSONArray) ((JSONObject) explore.get("fields")).get(kind), "name", name, null);
				if (field != null) {
					JSONObject detail = new JSONObject(field);
					detail.put("view", name.toString().substring(0, name.toString().indexOf('.')));
					found.add(detail);
					String sql = field.get("sql").toString().replace("${TABLE}", view);
					select.add(sql);
					if (kind.equals("dimensions")) {
						groupBy.add(sql);
					}
				}
			}
			fields.put(kind, found);
		}
		if (select.size() != queryFields.size()) {
			throw new Refusal(404, "Fields " + queryFields + " are not all in explore " + view);
		}
		if (format.equals("sql")) {
			boolean grouped = !groupBy.isEmpty() && groupBy.size() < select.size();
			return "SELECT " + String.join(", ", select) + "\nFROM " + explore.get("sql_table_name") + " AS " + view
					+ (grouped ? "\nGROUP BY " + String.join(", ", groupBy) : "");
		}
		JSONObject detail = new JSONObject();
		detail.put("fields", fields);
		// data is always an empty array here, whereas Looker's json_detail returns the query's
		// result rows in data.
		detail.put("data", new JSONArray());
		return detail;
	}

	private static byte[] blankPng() {
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB), "png", png);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A query is found in every dashboard element, as its query or its result_maker's query, and
	 * in the content's queries.
	 */
	private JSONObject findQuery(String id) {
		JSONArray queries = new JSONArray();
		queries.addAll(list("queries"));
		for (Object dashboard : list("dashboards")) {
			for (Object element : (JSONArray) ((JSONObject) dashboard).get("dashboard_elements")) {
				JSONObject resultMaker = (JSONObject) ((JSONObject) element).get("result_maker");
				queries.add(((JSONObject) element).get("query"));
				queries.add(resultMaker == null ? null : resultMaker.get("query"));
			}
		}
		queries.removeIf(query -> query == null);
		return find(queries, "id", id, "query");
	}

	private JSONObject findExplore(String model, String explore) {
		JSONArray explores = (JSONArray) find(list("lookml_models"), "name", model, "model").get("explores");
		return find(explores, "name", explore, "explore");
	}

	private static JSONObject withExploresCut(JSONObject model) {
		JSONObject cut = new JSONObject(model);
		JSONArray explores = new JSONArray();
		for (Object explore : (JSONArray) model.get("explores")) {
			JSONObject summary = new JSONObject();
			for (String key : new String[] { "name", "label", "description" }) {
				summary.put(key, ((JSONObject) explore).get(key));
			}
			explores.add(summary);
		}
		cut.put("explores", explores);
		return cut;
	}

	private JSONArray list(String name) {
		return content.get(name) == null ? new JSONArray() : (JSONArray) content.get(name);
	}

	/**
	 * The item whose key has the given value; when none has, null if what is null, else 404.
	 */
	private static JSONObject find(JSONArray items, String key, Object value, String what) {
		for (Object item : items) {
			if (String.valueOf(((JSONObject) item).get(key)).equals(String.valueOf(value))) {
				return (JSONObject) item;
			}
		}
		if (what == null) {
			return null;
		}
		throw new Refusal(404, "No " + what + " " + value);
	}

	private static Matcher match(String pattern, String path) {
		Matcher matcher = Pattern.compile(Pattern.quote(API) + pattern).matcher(path);
		return matcher.matches() ? matcher : null;
	}

	private static class Refusal extends RuntimeException {
		private final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
