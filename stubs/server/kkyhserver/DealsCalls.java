package kkyhserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Server stand-in: the deals area (see KkyhServer). Company.Req (stores near the session's
 * location, one store or a company's stores, as StoreCalls.storeRow shows them),
 * Complex.Groupon.Req (group-buys of a city, held at a store, or one by id, which may be a coupon's
 * group-buy option) and Complex.Poster.Req (a store's posters). Seed "groupons" and "posters" name
 * the stores they hold at in cpnList; a company's "tag" is its category.
 */
class DealsCalls {

	static void register(KkyhServer s) {
		// filters: cpnNo (one store), copNo (a company's stores), cpnList (ids, comma separated),
		// cityNo, tag (category), hasActivity=1, fuzzyName (in the store or company name),
		// distance (metres from the session's location); order=distance sorts by it
		s.calls.put("Company.Req", (req, reply) -> {
			List<JsonObject> rows = new ArrayList<>();
			List<String> cpnList = Arrays.asList(req.get("cpnList").split(","));
			for (JsonObject store : s.list("stores")) {
				JsonObject cop = StoreCalls.company(s, str(store, "copNo"));
				JsonObject row = StoreCalls.storeRow(s, store, req);
				if (!matches(req, "cpnNo", str(store, "cpnID")) || !matches(req, "copNo", str(store, "copNo"))
						|| !matches(req, "cityNo", str(store, "city")) || !matches(req, "tag", str(cop, "tag"))
						|| (!req.get("cpnList").isEmpty() && !cpnList.contains(str(store, "cpnID")))
						|| ("1".equals(req.get("hasActivity")) && row.get("sum").getAsInt() == 0)
						|| !(str(store, "name") + str(cop, "name")).contains(req.get("fuzzyName"))
						|| (req.getInt("distance", 0) > 0 && row.get("distance").getAsInt() > req.getInt("distance", 0))) {
					continue;
				}
				if (cop.has("copCurAct")) {
					row.add("copCurAct", cop.get("copCurAct"));
				}
				rows.add(row);
			}
			if ("distance".equals(req.get("order"))) {
				rows.sort(Comparator.comparingDouble(r -> r.get("distance").getAsDouble()));
			}
			reply.rows(req, rows);
		});
		s.calls.put("Complex.Groupon.Req", (req, reply) -> {
			List<JsonObject> rows = new ArrayList<>();
			List<JsonObject> held = StoreCalls.heldAt(s.list("groupons"), req.get("useCpnID"));
			for (JsonObject g : s.list("groupons")) {
				if (matches(req, "id", KkyhServer.idOf(str(g, "name"))) && matches(req, "metro", str(g, "metro"))
						&& (req.get("useCpnID").isEmpty() || held.contains(g))) {
					rows.add(g);
				}
			}
			reply.rows(req, MallCalls.orOption(s, req, "54", rows));
		});
		s.calls.put("Complex.Poster.Req", (req, reply) -> reply.rows(req, StoreCalls.heldAt(s.list("posters"), req.get("cpnID"))));
	}

	/** True when the request leaves key empty or gives this value. */
	static boolean matches(KkyhServer.Request req, String key, String val) {
		return req.get(key).isEmpty() || req.get(key).equals(val);
	}

	static String str(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
	}
}
