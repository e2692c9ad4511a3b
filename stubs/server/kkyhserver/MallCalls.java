package kkyhserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Server stand-in: the points mall and purchases (see KkyhServer). Goods: seed "mallGoods" (the
 * platform's mall is company 2318's) and "webMall" (stored-value goods), each row with name
 * "<id>-<name>", cop, itemcode, buy, expiry, payType (CardCalls.PT_ACT points / SV_ACT stored
 * value) and masterType ("5-..." needs a delivery address). Group-buys are the deals area's
 * "groupons"; a coupon's options (StoreCalls.options) are found by id and item code as well, and
 * buying one gives the user the coupon. A purchase takes the price off the member card's account
 * with CardCalls.debit (user "members", their balances and trades are the card area's, as are
 * Member.Req, Member.ReqAccountStats, Member.ReqPayAccounts and Trade.Register); an Alipay order is
 * added to user "orders" in the card area's shape, where its Trade.Detail finds it. Common.SMSToken
 * with masterType 17 (a member) is answered here (the code sent is kept as the user's "smsToken"),
 * the rest by the account area.
 */
class MallCalls {
	/** SMS tokens for members by reqKey: memberID and token. */
	private static final Map<String, String[]> memberTokens = new HashMap<>();
	private static final Random random = new Random();

	static void register(KkyhServer s) {
		s.calls.put("Complex.KKTPointsMall.Req", (req, reply) -> reply.rows(req, orOption(s, req, "57", goods(s, "mallGoods", req.get("id"), "2318"))));
		s.calls.put("Complex.PointsMall.Req", (req, reply) -> reply.rows(req, orOption(s, req, "55", goods(s, "mallGoods", req.get("id"), req.get("copNo")))));
		s.calls.put("Complex.WebMall.Req", (req, reply) -> reply.rows(req, orOption(s, req, "60", goods(s, "webMall", req.get("id"), req.get("copNo")))));

		KkyhServer.Call userToken = s.calls.get("Common.SMSToken");
		s.calls.put("Common.SMSToken", (req, reply) -> {
			if (!"17".equals(req.get("masterType"))) {
				userToken.handle(req, reply);
				return;
			}
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			if (CardCalls.memberById(user, req.get("masterNo")) == null) {
				reply.error(10, "会员不存在");
				return;
			}
			String token = String.format("%06d", random.nextInt(1000000));
			String reqKey = UUID.randomUUID().toString();
			memberTokens.put(reqKey, new String[] {req.get("masterNo"), token});
			// the text message the user's phone receives
			user.addProperty("smsToken", token);
			reply.put("reqKey", reqKey);
		});

		KkyhServer.Call buy = (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			JsonObject member = CardCalls.memberById(user, req.get("memberID"));
			String[] token = memberTokens.get(req.get("mobTokenKey"));
			if (member == null) {
				reply.error(10, "会员不存在");
				return;
			}
			if (token == null || !token[0].equals(req.get("memberID")) || !token[1].equals(req.get("mobTokenPin"))) {
				reply.error(12, "验证码错误");
				return;
			}
			JsonObject item = item(s, req.get("itemCode"), "Trade.BuyCouponKKTMall".equals(req.get("apiName2")));
			if (item == null) {
				reply.error(20, "商品不存在");
				return;
			}
			if (expired(item)) {
				reply.error(21, "该商品已过期");
				return;
			}
			boolean sv = CardCalls.SV_ACT.equals(str(item, "payType"));
			if (!CardCalls.debit(member, str(item, "payType"), Double.parseDouble(str(item, "buy")), str(item, "cop"),
					"兑换 " + str(item, "tinyCap"))) {
				reply.error(22, "余额不足");
				return;
			}
			memberTokens.remove(req.get("mobTokenKey"));
			JsonObject coupon = StoreCalls.couponSelling(s, req.get("itemCode"));
			if (coupon != null) {
				StoreCalls.give(s, user, coupon, req.get("itemCode"));
			}
			JsonArray trades = member.getAsJsonArray("trades");
			JsonObject trade = trades.get(trades.size() - 1).getAsJsonObject();
			reply.put("stance", str(trade, "stance"));
			reply.put("cop", str(member, "cop"));
			reply.put(sv ? "tradeAmount" : "tradePoints", str(trade, "volume"));
			reply.put(sv ? "svBalance" : "ptBalance", str(member, sv ? "svBal" : "ptBal"));
			reply.put("cardNo", str(member, "cardNo"));
			reply.put("memberNo", str(member, "cardNo"));
			reply.put("mobile", str(member, "mobile"));
			reply.put("time", str(trade, "time"));
		};
		s.calls.put("Trade.BuyCoupon", (req, reply) -> { if ("1".equals(req.get("free"))) StoreCalls.getFree(s, req, reply); else buy.handle(req, reply); });
		s.calls.put("Trade.BuyCouponKKTMall", buy);

		// preview=1: records the unpaid order that the payment page is opened for
		s.calls.put("Trade.BuyCouponAlipay", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			JsonObject item = item(s, req.get("itemCode").split(" ")[0], false);
			if (item == null || CardCalls.memberById(user, req.get("memberID")) == null) {
				reply.error(20, item == null ? "商品不存在" : "会员不存在");
				return;
			}
			if (expired(item)) {
				reply.error(21, "该商品已过期");
				return;
			}
			String stance = stance();
			JsonObject order = new JsonObject();
			order.addProperty("id", stance);
			order.addProperty("stance", stance);
			order.addProperty("name", req.get("name"));
			order.addProperty("tradeName", str(item, "tinyCap"));
			order.addProperty("cop", str(item, "cop"));
			order.addProperty("vendor", str(item, "cop"));
			order.addProperty("ctime", now());
			order.addProperty("time", now());
			order.addProperty("status", "1-未付款");
			order.addProperty("buy", str(item, "buy"));
			JsonArray enjoy = new JsonArray();
			enjoy.add(str(item, "tinyCap"));
			order.add("enjoy", enjoy);
			JsonObject log = new JsonObject();
			log.addProperty("address", req.get("logiAddr"));
			log.addProperty("recver", req.get("logiRecver"));
			log.addProperty("mobile", req.get("logiMob"));
			log.addProperty("status", "1-未付款");
			order.add("log", log);
			array(user, "orders").add(order);
			reply.put("stance", stance);
			reply.put("pvHash", Integer.toHexString((stance + str(item, "buy")).hashCode()));
		});
	}

	/** The seed goods of key with this id (any, if empty) at this company (any, if empty). */
	static List<JsonObject> goods(KkyhServer s, String key, String id, String copNo) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject g : s.list(key)) {
			if ((id.isEmpty() || id.equals(KkyhServer.idOf(str(g, "name"))))
					&& (copNo.isEmpty() || copNo.equals(KkyhServer.idOf(str(g, "cop"))))) {
				rows.add(g);
			}
		}
		return rows;
	}

	/** The rows found, or else, for one id, the coupon options of this type with that id. */
	static List<JsonObject> orOption(KkyhServer s, KkyhServer.Request req, String type, List<JsonObject> rows) {
		return rows.isEmpty() && !req.get("id").isEmpty() ? StoreCalls.options(s, type, req.get("id")) : rows;
	}

	/**
	 * The goods of this item code: the platform mall's and the coupon options paid with its points
	 * (type 57) only, or any mall's, group-buys and coupon options.
	 */
	static JsonObject item(KkyhServer s, String itemCode, boolean platformOnly) {
		List<JsonObject> all = goods(s, "mallGoods", "", platformOnly ? "2318" : "");
		all.addAll(StoreCalls.options(s, platformOnly ? "57" : "", ""));
		if (!platformOnly) {
			all.addAll(s.list("webMall"));
			all.addAll(s.list("groupons"));
		}
		for (JsonObject g : all) {
			if (str(g, "itemcode").equals(itemCode)) {
				return g;
			}
		}
		return null;
	}

	static boolean expired(JsonObject item) {
		return str(item, "expiry").compareTo(now()) < 0;
	}

	static JsonArray array(JsonObject o, String key) {
		if (!o.has(key)) {
			o.add(key, new JsonArray());
		}
		return o.getAsJsonArray(key);
	}

	static String str(JsonObject o, String key) {
		return DealsCalls.str(o, key);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String stance() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", random.nextInt(10000));
	}
}
