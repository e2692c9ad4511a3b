package kkyh;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the work of the app's native library (libkkyh.so), which can't be had.
 * stubs/kkyh/kkyh.c forwards each native of com.welmelor.nv.KkyhNativeService to the static
 * method of the same name here. It keeps the calls, their request variables and replies and the
 * data providers, sends a call to the server stand-in and translates file references to URLs.
 * The server's address comes from -Dkkyh.server, else KKYH_SERVER.
 *
 * Wire: POST {server}/v4/<Call.Name>, form-encoded request variables, the session in the header
 * "X-Session"; the reply is text/plain, one key=value a line with the value URL-encoded.
 */
public final class KkyhNative {
	private static final Map<String, Map<String, String>> requests = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, String>> replies = new ConcurrentHashMap<>();
	private static final Map<String, String> names = new ConcurrentHashMap<>();
	private static final AtomicInteger next = new AtomicInteger();
	private static volatile String session = "";
	private static volatile String serverName = "";

	private KkyhNative() {
	}

	public static String server() {
		String s = System.getProperty("kkyh.server", System.getenv("KKYH_SERVER"));
		if (s == null || s.isEmpty()) {
			s = "http://127.0.0.1:8642";
		}
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	public static String serviceInit() {
		return "";
	}

	/** Opens a session; "" when the server can't be reached. */
	public static String v4callInit(String sessionName) {
		Map<String, String> req = new LinkedHashMap<>();
		req.put("name", sessionName);
		Map<String, String> reply = post("Session.Init", req);
		if (!"0".equals(reply.get("code"))) {
			return "";
		}
		session = reply.getOrDefault("session", "");
		serverName = reply.getOrDefault("server", "");
		return session;
	}

	public static String getCurrentServer() {
		return serverName;
	}

	public static String createV4Call(String name) {
		String id = "call" + next.incrementAndGet();
		names.put(id, name == null ? "" : name);
		requests.put(id, new LinkedHashMap<>());
		replies.put(id, new LinkedHashMap<>());
		return id;
	}

	public static String pushReqVar(String call, String variable, String val) {
		Map<String, String> req = requests.get(call);
		synchronized (req) {
			req.put(variable, val == null ? "" : val);
		}
		return "";
	}

	public static String v4callSend(String call, int flags) {
		Map<String, String> req;
		synchronized (requests.get(call)) {
			req = new LinkedHashMap<>(requests.get(call));
		}
		Map<String, String> reply = post(names.get(call), req);
		replies.put(call, reply);
		return reply.getOrDefault("code", "");
	}

	public static String v4CallGetVal(String call, String key) {
		return replies.get(call).getOrDefault(key, "");
	}

	public static String v4CallFlatten(String call) {
		return encode(replies.get(call));
	}

	public static String v4CallUnFlatten(String call, String flat) {
		replies.put(call, decode(flat));
		return "";
	}

	public static String createDataProvider() {
		String id = "dp" + next.incrementAndGet();
		replies.put(id, new LinkedHashMap<>());
		return id;
	}

	/** Copies the values under "section/" of the call's reply, keyed relative to the section. */
	public static String copyDataProviderFromV4Call(String dp, String call, String section) {
		String prefix = section + "/";
		Map<String, String> rows = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : replies.get(call).entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				rows.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		replies.put(dp, rows);
		return "";
	}

	public static String dataProviderGetVal(String dp, String key) {
		return v4CallGetVal(dp, key);
	}

	/** "<bucket>.<file>.<ext>" becomes {server}/clouds/<bucket>/<file>.<ext>. */
	public static String translateCloudsURL(String ref) {
		int dot = ref.indexOf('.');
		if (ref.contains("://") || dot < 0) {
			return ref;
		}
		return server() + "/clouds/" + ref.substring(0, dot) + "/" + ref.substring(dot + 1);
	}

	private static Map<String, String> post(String name, Map<String, String> req) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(server() + "/v4/" + name).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(15000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setRequestProperty("X-Session", session);
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : req.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				in.transferTo(buf);
				return decode(buf.toString("UTF-8"));
			}
		} catch (Exception e) {
			Map<String, String> failed = new LinkedHashMap<>();
			failed.put("code", "-1");
			failed.put("msg", "网络连接失败");
			return failed;
		}
	}

	public static String encode(Map<String, String> values) {
		StringBuilder text = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : values.entrySet()) {
				text.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('\n');
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return text.toString();
	}

	public static Map<String, String> decode(String text) {
		Map<String, String> values = new LinkedHashMap<>();
		try {
			for (String line : text.split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					values.put(line.substring(0, eq), URLDecoder.decode(line.substring(eq + 1), "UTF-8"));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}
}
