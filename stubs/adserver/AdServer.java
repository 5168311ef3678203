package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ad network's batch server (not rebuilt), on 127.0.0.1 at a free port. It serves a
 * catalogue its caller gives it: ad units and engagement flows in the SDK's wire format (each maybe
 * with a "campaign" key) and asset bytes by path. A POST to /batch answers each body line by its
 * request type (z) and keeps the stats it receives; a GET serves an asset. When told to fail, it
 * answers 500 to everything.
 */
public class AdServer {
	private final HttpServer _server;
	private final List<JSONObject> _adUnits = new CopyOnWriteArrayList<JSONObject>();
	private final List<JSONObject> _flows = new CopyOnWriteArrayList<JSONObject>();
	private final Map<String, byte[]> _assets = new ConcurrentHashMap<String, byte[]>();
	private final List<String> _batchUrls = new CopyOnWriteArrayList<String>();
	private final List<String> _lines = new CopyOnWriteArrayList<String>();
	private final List<JSONObject> _stats = new CopyOnWriteArrayList<JSONObject>();
	private volatile boolean _failing;

	public AdServer() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", this::handle);
		_server.start();
	}

	/** The server's address, for msOverride and for asset URLs. */
	public String url() {
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	public void addAdUnit(JSONObject adUnit) {
		_adUnits.add(adUnit);
	}

	public void addFlow(JSONObject flow) {
		_flows.add(flow);
	}

	public void putAsset(String path, byte[] bytes) {
		_assets.put(path, bytes);
	}

	public void setFailing(boolean failing) {
		_failing = failing;
	}

	/** The URL (path and query) of each batch POST received, in order, failed ones too. */
	public List<String> batchUrls() {
		return _batchUrls;
	}

	/** Each request line answered, form-encoded as sent. */
	public List<String> lines() {
		return _lines;
	}

	/** Each stat received in a STAT_FLUSH line. */
	public List<JSONObject> stats() {
		return _stats;
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			boolean batch = exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/batch");
			if (batch) {
				_batchUrls.add(exchange.getRequestURI().toString());
			}
			if (_failing) {
				answer(exchange, 500, new byte[0]);
			} else if (batch) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JSONArray results = new JSONArray();
				for (String line : body.split("\n")) {
					if (!line.isEmpty()) {
						_lines.add(line);
						results.put(answerLine(params(line)));
					}
				}
				JSONObject response = new JSONObject();
				response.put("t", System.currentTimeMillis() / 1000L);
				response.put("r", results);
				answer(exchange, 200, response.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] asset = _assets.get(exchange.getRequestURI().getPath());
				answer(exchange, asset == null ? 404 : 200, asset == null ? new byte[0] : asset);
			}
		} catch (Exception e) {
			answer(exchange, 500, new byte[0]);
		}
	}

	private JSONArray answerLine(Map<String, String> line) throws Exception {
		switch (Integer.parseInt(line.get("z"))) {
		case 0:
			return new JSONArray(_adUnits);
		case 2:
		case 5:
			return new JSONArray(matching(_adUnits, "i", line.get("i")));
		case 4:
			return new JSONArray(matching(_adUnits, "campaign", line.get("b")));
		case 6:
			return flowsAnswer(_flows, null);
		case 7:
			return flowsAnswer(matching(_flows, "i", line.get("i")), null);
		case 8:
			return flowsAnswer(matching(_flows, "campaign", line.get("b")), null);
		case 12:
			return flowsAnswer(_flows, _adUnits);
		case 11:
			JSONArray stats = new JSONArray(line.get("a"));
			for (int i = 0; i < stats.length(); i++) {
				_stats.add(stats.getJSONObject(i));
			}
			return new JSONArray();
		default:
			return new JSONArray();
		}
	}

	private static JSONArray flowsAnswer(List<JSONObject> flows, List<JSONObject> adUnits) throws Exception {
		// an empty list is left out of the answer
		JSONObject answer = new JSONObject();
		if (!flows.isEmpty()) {
			answer.put("a", new JSONArray(flows));
		}
		if (adUnits != null && !adUnits.isEmpty()) {
			answer.put("b", new JSONArray(adUnits));
		}
		return new JSONArray().put(answer);
	}

	private static List<JSONObject> matching(List<JSONObject> objects, String key, String value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject object : objects) {
			if (object.optString(key).equals(value)) {
				found.add(object);
			}
		}
		return found;
	}

	private static Map<String, String> params(String line) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : line.split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
