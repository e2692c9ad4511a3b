package kkyhserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's server, which can't be had. It answers POST /v4/<Call.Name> with the
 * form-encoded request variables, the session in the header X-Session, and replies text/plain, one
 * key=value a line (value URL-encoded), "code" and "msg" among them. GET /clouds/... answers
 * every file reference with one placeholder PNG. Seed data comes from seed.json; the state (users,
 * sessions, ...) is kept in memory and changed by the calls. Each area of calls registers its
 * handlers from a class of its own in this package.
 */
public class KkyhServer {
	/** One server call. */
	public interface Call {
		void handle(Request req, Reply reply);
	}

	/** The running instance of this JVM (tests read its state). */
	public static KkyhServer instance;

	public final Map<String, Call> calls = new HashMap<>();
	public final JsonObject seed;
	/** Users by phone; each user is a JSON object whose fields the areas add as they need. */
	public final Map<String, JsonObject> users = new LinkedHashMap<>();
	/** Sessions: id to the signed-in phone ("" when nobody is signed in) and its location. */
	public final Map<String, JsonObject> sessions = new HashMap<>();
	private HttpServer http;

	public KkyhServer() {
		seed = JsonParser.parseReader(new InputStreamReader(
				KkyhServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		reset();
		calls.put("Session.Init", (req, reply) -> {
			String id = UUID.randomUUID().toString();
			JsonObject s = new JsonObject();
			s.addProperty("phone", "");
			sessions.put(id, s);
			reply.put("session", id);
			reply.put("server", seed.get("serverName").getAsString());
		});
		Call order = (req, reply) -> {
			Call c = calls.get(req.get("apiName2"));
			if (c == null) {
				reply.error(1, "未知的调用 " + req.get("apiName2"));
			} else {
				c.handle(req, reply);
			}
		};
		calls.put("Common.Order", order);
		calls.put("System.Order", order);
		BaseCalls.register(this);
		AccountCalls.register(this);
		ScanCalls.register(this);
		CardCalls.register(this);
		StoreCalls.register(this);
		DealsCalls.register(this);
		MoreCalls.register(this);
		MallCalls.register(this);
	}

	/** Back to the seed's users, with every session signed out (tests start from here). */
	public synchronized void reset() {
		users.clear();
		for (JsonElement u : seed.getAsJsonArray("users")) {
			users.put(u.getAsJsonObject().get("phone").getAsString(), u.getAsJsonObject().deepCopy());
		}
		for (JsonObject session : sessions.values()) {
			session.addProperty("phone", "");
		}
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/v4/", this::serveCall);
		http.createContext("/clouds/", this::serveFile);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Starts one server for this JVM on a free port and points the app at it (kkyh.server). */
	public static synchronized KkyhServer startForTests() {
		if (instance == null) {
			try {
				KkyhServer s = new KkyhServer();
				s.start(0);
				System.setProperty("kkyh.server", "http://127.0.0.1:" + s.port());
				instance = s;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	public static void main(String[] args) throws IOException {
		KkyhServer s = new KkyhServer();
		s.start(Integer.parseInt(args.length > 0 ? args[0] : "8642"));
		instance = s;
		System.out.println("server stand-in on http://127.0.0.1:" + s.port());
	}

	private void serveCall(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/v4/".length());
		Map<String, String> vars = new LinkedHashMap<>();
		try (InputStream in = ex.getRequestBody()) {
			String form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					vars.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		Reply reply = new Reply();
		synchronized (this) {
			Request req = new Request(this, name, vars, sessions.get(ex.getRequestHeaders().getFirst("X-Session")));
			Call c = calls.get(name);
			if (c == null) {
				reply.error(1, "未知的调用 " + name);
			} else if (req.session == null && !name.equals("Session.Init")) {
				reply.error(5, "会话已失效");
			} else {
				try {
					c.handle(req, reply);
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply.error(2, "服务器错误");
				}
			}
		}
		byte[] body = reply.text().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private void serveFile(HttpExchange ex) throws IOException {
		byte[] png;
		try (InputStream in = KkyhServer.class.getResourceAsStream("/placeholder.png")) {
			png = in.readAllBytes();
		}
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(png);
		}
	}

	/** One request: its call name, variables and session. */
	public static class Request {
		public final KkyhServer server;
		public final String name;
		public final Map<String, String> vars;
		public final JsonObject session;

		Request(KkyhServer server, String name, Map<String, String> vars, JsonObject session) {
			this.server = server;
			this.name = name;
			this.vars = vars;
			this.session = session;
		}

		public String get(String key) {
			return vars.getOrDefault(key, "");
		}

		public double getDouble(String key) {
			try {
				return Double.parseDouble(get(key));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public int getInt(String key, int def) {
			try {
				return Integer.parseInt(get(key));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The signed-in user of this session, or null. */
		public JsonObject user() {
			return session == null ? null : server.users.get(session.get("phone").getAsString());
		}
	}

	/** One reply: flat keys, rows as "i/field", nested values as "a/b/c". */
	public static class Reply {
		public final Map<String, String> values = new LinkedHashMap<>();

		public Reply() {
			values.put("code", "0");
			values.put("msg", "");
		}

		public void put(String key, Object val) {
			values.put(key, String.valueOf(val));
		}

		public void error(int code, String msg) {
			values.put("code", String.valueOf(code));
			values.put("msg", msg);
		}

		/** Puts a JSON value under key: objects and arrays become key/field and key/i. */
		public void put(String key, JsonElement val) {
			if (val == null || val.isJsonNull()) {
				return;
			}
			String prefix = key.isEmpty() ? "" : key + "/";
			if (val.isJsonObject()) {
				for (Map.Entry<String, JsonElement> e : val.getAsJsonObject().entrySet()) {
					put(prefix + e.getKey(), e.getValue());
				}
			} else if (val.isJsonArray()) {
				JsonArray a = val.getAsJsonArray();
				for (int i = 0; i < a.size(); i++) {
					put(prefix + i, a.get(i));
				}
			} else {
				values.put(key, val.getAsString());
			}
		}

		/** Puts the page of rows that "start" and "count" ask for, and total = all rows. */
		public void rows(Request req, List<? extends JsonElement> rows) {
			int start = Math.max(0, req.getInt("start", 0));
			int count = req.getInt("count", rows.size());
			put("total", rows.size());
			for (int i = start; i < rows.size() && i < start + count; i++) {
				put(String.valueOf(i - start), rows.get(i));
			}
		}

		public String text() {
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> e : values.entrySet()) {
				text.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('\n');
			}
			return text.toString();
		}
	}

	/** The elements of a seed array as a list of objects. */
	public List<JsonObject> list(String seedKey) {
		List<JsonObject> list = new ArrayList<>();
		if (seed.has(seedKey)) {
			for (JsonElement e : seed.getAsJsonArray(seedKey)) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	/** The id part of an "<id>-<name>" value. */
	public static String idOf(String val) {
		int i = val.indexOf('-');
		return i < 0 ? val : val.substring(0, i);
	}

	/** The distance in metres between two points. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = Math.PI / 180;
		double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
