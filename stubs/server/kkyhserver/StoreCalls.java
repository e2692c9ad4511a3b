package kkyhserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Server stand-in: store pages, their coupons and posters, and followed stores (see KkyhServer).
 * Seed: "stores" (cpnID, name "<cpnID>-<name>", copNo, city, phone, address, coordinates), the
 * company of each in "companies", "coupons" (kind disc/gift/sign, name "<csID>-<name>", the stores
 * they hold for in cpnList, activities to get or buy them) and "posters" (Company.Req and
 * Complex.Poster.Req are in DealsCalls). The user's "favorites" are rows {fid, name, cop,
 * masterType, masterNo}; the coupons a user got are rows of the user's "coupons".
 */
class StoreCalls {

	static void register(KkyhServer s) {
		s.calls.put("Company.Activity.DiscCup", (req, reply) -> reply.rows(req, coupons(s, "disc", req.get("cpnID"))));
		s.calls.put("Company.Activity.GiftCup", (req, reply) -> reply.rows(req, coupons(s, "gift", req.get("cpnID"))));
		s.calls.put("Company.Activity.SignCup", (req, reply) -> reply.rows(req, coupons(s, "sign", req.get("cpnID"))));
		s.calls.put("CouponSample.Req", (req, reply) -> {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject c : s.list("coupons")) {
				if (KkyhServer.idOf(c.get("name").getAsString()).equals(req.get("sampleID"))) {
					rows.add(c);
				}
			}
			reply.rows(req, rows);
		});
		s.calls.put("CardUser.Favorite.Add", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			JsonObject store = store(s, req.get("masterNo"));
			if (store == null) {
				reply.error(1, "没有这家门店");
			} else if (favorite(user, req.get("masterNo")) != null) {
				reply.error(1, "已经关注过了");
			} else {
				int fid = 0;
				for (JsonElement f : user.getAsJsonArray("favorites")) {
					fid = Math.max(fid, f.getAsJsonObject().get("fid").getAsInt());
				}
				JsonObject f = new JsonObject();
				f.addProperty("fid", String.valueOf(fid + 1));
				f.addProperty("name", store.get("name").getAsString());
				f.addProperty("cop", company(s, store.get("copNo").getAsString()).get("name").getAsString());
				f.addProperty("masterType", req.get("masterType"));
				f.addProperty("masterNo", req.get("masterNo"));
				user.getAsJsonArray("favorites").add(f);
				reply.put("fid", fid + 1);
			}
		});
		s.calls.put("CardUser.Favorite.Drop", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user != null) {
				JsonArray favorites = user.getAsJsonArray("favorites");
				for (int i = 0; i < favorites.size(); i++) {
					if (favorites.get(i).getAsJsonObject().get("fid").getAsString().equals(req.get("id"))) {
						favorites.remove(i);
						return;
					}
				}
				reply.error(1, "没有这条关注");
			}
		});
	}

	/** A store's row as the screens read it: its fields, its company's, counts, distance, follow. */
	static JsonObject storeRow(KkyhServer s, JsonObject store, KkyhServer.Request req) {
		String cpnID = store.get("cpnID").getAsString();
		JsonObject cop = company(s, store.get("copNo").getAsString());
		JsonObject row = store.deepCopy();
		row.addProperty("cop", cop.get("name").getAsString());
		for (String key : new String[] {"copImage1", "copImage2", "copDesc"}) {
			row.addProperty(key, cop.get(key).getAsString());
		}
		JsonObject counts = new JsonObject();
		int sum = 0;
		for (String kind : new String[] {"disc", "gift", "sign"}) {
			counts.addProperty(kind, coupons(s, kind, cpnID).size());
			sum += coupons(s, kind, cpnID).size();
		}
		counts.addProperty("show", heldAt(s.list("posters"), cpnID).size());
		counts.addProperty("prod", heldAt(s.list("groupons"), cpnID).size());
		row.add("activityCount", counts);
		row.addProperty("sum", sum + counts.get("show").getAsInt() + counts.get("prod").getAsInt());
		row.addProperty("distance", Math.round(BaseCalls.distanceTo(req, store)));
		JsonObject user = req.user();
		row.addProperty("fav", user != null && favorite(user, cpnID) != null ? "1" : "0");
		return row;
	}

	/** The rows of a seed list whose cpnList holds the store. */
	static List<JsonObject> heldAt(List<JsonObject> list, String cpnID) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject o : list) {
			if (o.has("cpnList") && Arrays.asList(o.get("cpnList").getAsString().split(",")).contains(cpnID)) {
				rows.add(o);
			}
		}
		return rows;
	}

	static List<JsonObject> coupons(KkyhServer s, String kind, String cpnID) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject c : heldAt(s.list("coupons"), cpnID)) {
			if (kind.equals(c.get("kind").getAsString())) {
				rows.add(c);
			}
		}
		return rows;
	}

	static JsonObject store(KkyhServer s, String cpnID) {
		for (JsonObject store : s.list("stores")) {
			if (store.get("cpnID").getAsString().equals(cpnID)) {
				return store;
			}
		}
		return null;
	}

	static JsonObject company(KkyhServer s, String copNo) {
		for (JsonObject c : s.list("companies")) {
			if (c.get("copNo").getAsString().equals(copNo)) {
				return c;
			}
		}
		return null;
	}

	static JsonObject favorite(JsonObject user, String cpnID) {
		for (JsonElement f : user.getAsJsonArray("favorites")) {
			if (f.getAsJsonObject().get("masterNo").getAsString().equals(cpnID)) {
				return f.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * The coupons' options (their activities) of this type and id (any, if empty), as the checkout
	 * reads them: the coupon's fields with the option's name, price, item code and expiry; points
	 * (types 55, 57) or stored value (54, 60) pay for them, and they are electronic coupons.
	 */
	static List<JsonObject> options(KkyhServer s, String type, String id) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject c : s.list("coupons")) {
			for (JsonElement e : c.getAsJsonArray("activities")) {
				JsonObject a = e.getAsJsonObject();
				if ((type.isEmpty() || type.equals(KkyhServer.idOf(a.get("type").getAsString())))
						&& (id.isEmpty() || id.equals(KkyhServer.idOf(a.get("name").getAsString())))) {
					JsonObject row = c.deepCopy();
					row.remove("activities");
					for (String key : new String[] {"name", "buy", "itemcode", "expiry", "purCount"}) {
						row.add(key, a.get(key));
					}
					String t = KkyhServer.idOf(a.get("type").getAsString());
					row.addProperty("payType", t.equals("55") || t.equals("57") ? CardCalls.PT_ACT : CardCalls.SV_ACT);
					row.addProperty("masterType", "1-电子券");
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** The coupon one of whose options sells itemCode, or null. */
	static JsonObject couponSelling(KkyhServer s, String itemCode) {
		for (JsonObject c : s.list("coupons")) {
			for (JsonElement a : c.getAsJsonArray("activities")) {
				if (a.getAsJsonObject().get("itemcode").getAsString().equals(itemCode)) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Common.Order Trade.BuyCoupon with free=1 (MallCalls hands it here): gives the signed-in user
	 * the coupon whose activity sells itemCode for nothing, once while it is unused.
	 */
	static void getFree(KkyhServer s, KkyhServer.Request req, KkyhServer.Reply reply) {
		JsonObject user = BaseCalls.signedIn(req, reply);
		if (user == null) {
			return;
		}
		JsonObject coupon = couponSelling(s, req.get("itemCode"));
		JsonObject activity = null;
		if (coupon != null) {
			for (JsonElement a : coupon.getAsJsonArray("activities")) {
				if (a.getAsJsonObject().get("itemcode").getAsString().equals(req.get("itemCode"))) {
					activity = a.getAsJsonObject();
				}
			}
		}
		if (activity == null) {
			reply.error(20, "没有这张优惠券");
		} else if (Double.parseDouble(activity.get("buy").getAsString()) > 0) {
			reply.error(23, "这张优惠券不能免费领取");
		} else {
			for (JsonElement e : MallCalls.array(user, "coupons")) {
				JsonObject m = e.getAsJsonObject();
				if (m.get("itemcode").getAsString().equals(req.get("itemCode")) && "0".equals(m.get("used").getAsString())) {
					reply.error(24, "您已经领取过了");
					return;
				}
			}
			reply.put("no", give(s, user, coupon, req.get("itemCode")).get("no").getAsString());
		}
	}

	/** Adds the coupon to the user's; its number follows the last one the company gave anyone. */
	static JsonObject give(KkyhServer s, JsonObject user, JsonObject coupon, String itemCode) {
		JsonArray mine = MallCalls.array(user, "coupons");
		String copNo = KkyhServer.idOf(coupon.get("cop").getAsString());
		long last = 10000;
		int id = 0;
		for (JsonObject u : s.users.values()) {
			for (JsonElement e : MallCalls.array(u, "coupons")) {
				String no = e.getAsJsonObject().get("no").getAsString();
				if (no.startsWith(copNo) && no.length() == copNo.length() + 8) {
					last = Math.max(last, Long.parseLong(no.substring(copNo.length())));
				}
			}
		}
		for (JsonElement e : mine) {
			id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
		}
		JsonObject row = new JsonObject();
		row.addProperty("id", String.valueOf(id + 1));
		row.addProperty("no", String.format("%s%08d", copNo, last + 1));
		row.addProperty("sample", coupon.get("name").getAsString());
		row.addProperty("sampleRemark", coupon.get("cap").getAsString());
		row.addProperty("cop", coupon.get("cop").getAsString());
		row.addProperty("cardCop", copNo);
		row.addProperty("copImage2", company(s, copNo).get("copImage2").getAsString());
		row.addProperty("valueDesc", coupon.get("content").getAsString());
		row.addProperty("itemcode", itemCode);
		row.addProperty("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		row.addProperty("expiry", coupon.get("expiry").getAsString());
		row.addProperty("used", "0");
		mine.add(row);
		return row;
	}
}
