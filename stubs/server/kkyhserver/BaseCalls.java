package kkyhserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Server stand-in: location, cities, version and followed companies (see KkyhServer). */
class BaseCalls {

	static void register(KkyhServer s) {
		s.calls.put("Common.SetLocal", (req, reply) -> {
			req.session.addProperty("latitude", req.getDouble("latitude"));
			req.session.addProperty("longitude", req.getDouble("longitude"));
		});
		s.calls.put("Common.MetropolisReq", (req, reply) -> {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject m : s.list("metropolises")) {
				JsonObject row = m.deepCopy();
				row.addProperty("distance", Math.round(distanceTo(req, m)));
				rows.add(row);
			}
			if ("distance".equals(req.get("orderby"))) {
				rows.sort(Comparator.comparingDouble(r -> r.get("distance").getAsDouble()));
			}
			reply.rows(req, rows);
		});
		s.calls.put("System.Version.Req", (req, reply) -> {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject v : s.list("versions")) {
				if (v.get("platform").getAsString().equals(req.get("platform"))) {
					rows.add(v);
				}
			}
			reply.rows(req, rows);
		});
		s.calls.put("CardUser.Favorite.ReqCompany", (req, reply) -> {
			// signed out: no followed companies (the More tab then shows "not signed in")
			JsonObject user = req.user();
			List<JsonObject> rows = new ArrayList<>();
			if (user != null) {
				for (JsonElement f : user.getAsJsonArray("favorites")) {
					if (req.get("cpnID").isEmpty() || req.get("cpnID").equals(f.getAsJsonObject().get("masterNo").getAsString())) {
						rows.add(f.getAsJsonObject());
					}
				}
			}
			reply.rows(req, rows);
		});
		s.calls.put("Resource.LBS.AddrSeek", (req, reply) -> {
			String[] path = nearestDistrict(s, req);
			reply.put("country", path[0]);
			reply.put("province", path[1]);
			reply.put("city", path[2]);
			reply.put("district", path[3]);
			reply.put("simpleAddr", path[2] + path[3]);
			reply.put("address", path[1] + path[2] + path[3]);
		});
		// the regions named country, province and city, each as "<id>-<name>"
		s.calls.put("Common.RegionReqPath", (req, reply) -> {
			JsonArray level = s.seed.getAsJsonArray("regions");
			for (String key : new String[] {"country", "province", "city"}) {
				JsonElement found = null;
				for (JsonElement region : level) {
					if (name(region).equals(req.get(key))) {
						found = region;
					}
				}
				if (found == null) {
					reply.error(10, "地区不存在");
					return;
				}
				reply.put(key, id(found) + "-" + name(found));
				level = children(found);
			}
		});
	}

	/** The signed-in user, or null after replying code 5. */
	static JsonObject signedIn(KkyhServer.Request req, KkyhServer.Reply reply) {
		JsonObject user = req.user();
		if (user == null) {
			reply.error(5, "请先登录");
		}
		return user;
	}

	static double distanceTo(KkyhServer.Request req, JsonObject place) {
		JsonObject here = req.session;
		double lat = req.vars.containsKey("latitude") ? req.getDouble("latitude")
				: here.has("latitude") ? here.get("latitude").getAsDouble() : 0;
		double lon = req.vars.containsKey("longitude") ? req.getDouble("longitude")
				: here.has("longitude") ? here.get("longitude").getAsDouble() : 0;
		return KkyhServer.distance(lat, lon, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
	}

	/** Names of country, province, city and district of the seed's district nearest the point. */
	static String[] nearestDistrict(KkyhServer s, KkyhServer.Request req) {
		String[] path = {"", "", "", ""};
		double nearest = Double.MAX_VALUE;
		for (JsonElement country : s.seed.getAsJsonArray("regions")) {
			for (JsonElement province : children(country)) {
				for (JsonElement city : children(province)) {
					for (JsonElement district : children(city)) {
						double d = distanceTo(req, district.getAsJsonObject());
						if (d < nearest) {
							nearest = d;
							path = new String[] {name(country), name(province), name(city), name(district)};
						}
					}
				}
			}
		}
		return path;
	}

	static JsonArray children(JsonElement region) {
		JsonObject o = region.getAsJsonObject();
		return o.has("children") ? o.getAsJsonArray("children") : new JsonArray();
	}

	static String id(JsonElement region) {
		return region.getAsJsonObject().get("id").getAsString();
	}

	static String name(JsonElement region) {
		return region.getAsJsonObject().get("name").getAsString();
	}
}
