package kkyhserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Server stand-in: the card pack (see KkyhServer). Member cards, their accounts and trades, VIP
 * cards, the user's coupons and orders.
 *
 * The user's fields this class keeps (seed users carry them; users without them have none):
 * - "members": the user's member cards, one object each:
 *   {id (the memberID, no '-'), cop "<copNo>-<name>", mobile (the phone for a card registered by
 *   phone, else ""), cardNo (a bound VIP card's 16-digit number, else ""), pin,
 *   ptAct "1-_PT" and svAct "2-_SV" (the account types: points and stored value, the same at every
 *   company), ptBal (points, a whole number), svBal (stored value, a number), optional ud1..ud4,
 *   trades [...]}.
 *   A trade: {id, stance (its number, unique), actType (ptAct or svAct), tradeType "<id>-<name>",
 *   time "yyyy-MM-dd HH:mm", volume (signed change of the balance), company "<id>-<store>",
 *   terminal, opt, posStance, tradeAmount, tradePoints, tradeCash, enjoy, remark}.
 *   A purchase that pays from an account takes the price off ptBal / svBal and adds a trade
 *   (see debit below).
 * - "coupons": the coupons the user got (the deals area adds them): {id, no, sample
 *   "<id>-<name>", sampleRemark, cop "<copNo>-<name>", cardCop, copImage2, valueDesc, sendTime,
 *   expiry "yyyy-MM-dd HH:mm", used "0"/"1"}.
 * - "orders": {id, stance, name, tradeName, cop, ctime, status "<id>-<name>", vendor, time,
 *   enjoy [item names], log {address, recver, mobile, status}}.
 * Seed "vipCards": the VIP cards that can be bound: {no, pass, copNo, ptBal, svBal}.
 */
class CardCalls {
	static final String PT_ACT = "1-_PT";
	static final String SV_ACT = "2-_SV";

	static void register(KkyhServer s) {
		// companies whose card the user holds: cop, image2, num (cards there)
		s.calls.put("CardUser.ReqMemberCop", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject m : members(user)) {
				JsonObject row = null;
				for (JsonObject r : rows) {
					if (r.get("cop").getAsString().equals(m.get("cop").getAsString())) {
						row = r;
					}
				}
				if (row == null) {
					row = new JsonObject();
					row.addProperty("cop", m.get("cop").getAsString());
					row.addProperty("image2", StoreCalls.company(s, copNo(m)).get("copImage2").getAsString());
					row.addProperty("num", 0);
					rows.add(row);
				}
				row.addProperty("num", row.get("num").getAsInt() + 1);
			}
			reply.rows(req, rows);
		});
		// the member cards at copNo: of the holder of "mobile" (any user), of userName, or of the
		// signed-in user; cardType=mobile keeps the cards registered by phone
		KkyhServer.Call memberReq = (req, reply) -> {
			List<JsonObject> rows = new ArrayList<>();
			List<JsonObject> users = new ArrayList<>();
			if (!req.get("mobile").isEmpty()) {
				users.addAll(s.users.values());
			} else if (!req.get("userName").isEmpty()) {
				if (s.users.containsKey(req.get("userName"))) {
					users.add(s.users.get(req.get("userName")));
				}
			} else {
				JsonObject user = BaseCalls.signedIn(req, reply);
				if (user == null) {
					return;
				}
				users.add(user);
			}
			for (JsonObject user : users) {
				for (JsonObject m : members(user)) {
					if ((req.get("copNo").isEmpty() || copNo(m).equals(req.get("copNo")))
							&& (req.get("mobile").isEmpty() || req.get("mobile").equals(m.get("mobile").getAsString()))
							&& (!"mobile".equals(req.get("cardType")) || !m.get("mobile").getAsString().isEmpty())) {
						rows.add(memberRow(s, m));
					}
				}
			}
			reply.put("ptAct", PT_ACT);
			reply.put("svAct", SV_ACT);
			reply.rows(req, rows);
		};
		s.calls.put("Member.Req", memberReq);
		// one account of a member: sum PT or SV
		s.calls.put("Member.ReqAccountStats", (req, reply) -> {
			if (req.user() == null) {
				reply.error(501, "未登录");
				return;
			}
			JsonObject m = memberById(req.user(), req.get("memberID"));
			if (m == null) {
				reply.error(501, "会员不存在");
				return;
			}
			boolean sv = "SV".equals(req.get("sum"));
			reply.put("total", 1);
			reply.put("0/actType", sv ? SV_ACT : PT_ACT);
			reply.put("0/balance", m.get(sv ? "svBal" : "ptBal").getAsString());
		});
		// the user's cards at copNo that can pay from account type actType, with its balance
		s.calls.put("Member.ReqPayAccounts", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			boolean sv = KkyhServer.idOf(SV_ACT).equals(KkyhServer.idOf(req.get("actType")));
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject m : members(user)) {
				if (copNo(m).equals(req.get("copNo"))) {
					JsonObject row = memberRow(s, m);
					String balance = m.get(sv ? "svBal" : "ptBal").getAsString();
					row.addProperty("card", m.get("cardNo").getAsString());
					row.addProperty("actType", sv ? SV_ACT : PT_ACT);
					row.addProperty("balance", balance);
					row.addProperty("amount", balance);
					rows.add(row);
				}
			}
			reply.rows(req, rows);
		});
		// (Common.Order) a card by phone at copNo for userName / userID / mobile / the signed-in user
		s.calls.put("Trade.Register", (req, reply) -> {
			JsonObject user = findUser(s, req);
			JsonObject cop = StoreCalls.company(s, req.get("copNo"));
			if (user == null) {
				reply.error(5, "请先登录");
				return;
			}
			if (cop == null) {
				reply.error(1, "商户不存在");
				return;
			}
			String phone = user.get("phone").getAsString();
			for (JsonObject m : members(user)) {
				if (copNo(m).equals(req.get("copNo")) && !m.get("mobile").getAsString().isEmpty()) {
					reply.put("memberID", m.get("id").getAsString());
					reply.error(42, "您已经是该商户的会员");
					return;
				}
			}
			JsonObject m = newMember(cop, req.get("copNo") + phone, phone, "", 0, 0);
			m.addProperty("pin", req.get("newPin"));
			add(user, "members", m);
			reply.put("memberID", m.get("id").getAsString());
		});
		// the user's bound VIP cards
		s.calls.put("Card.Req", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject m : members(user)) {
				if (!m.get("cardNo").getAsString().isEmpty()) {
					JsonObject row = memberRow(s, m);
					row.addProperty("no", m.get("cardNo").getAsString());
					rows.add(row);
				}
			}
			reply.rows(req, rows);
		});
		s.calls.put("CardUser.BindCard", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			JsonObject card = null;
			for (JsonObject c : s.list("vipCards")) {
				if (c.get("no").getAsString().equals(req.get("cardNo"))) {
					card = c;
				}
			}
			if (card == null || !card.get("pass").getAsString().equals(req.get("pass"))) {
				reply.error(21, "卡号或密码错误");
				return;
			}
			for (JsonObject other : s.users.values()) {
				if (memberByCard(other, req.get("cardNo")) != null) {
					reply.error(22, "该卡已被绑定");
					return;
				}
			}
			String copNo = card.get("copNo").getAsString();
			add(user, "members", newMember(StoreCalls.company(s, copNo), card.get("no").getAsString(), "",
					card.get("no").getAsString(), card.get("ptBal").getAsLong(), card.get("svBal").getAsDouble()));
		});
		s.calls.put("CardUser.BindUndo", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			JsonObject m = memberByCard(user, req.get("cardNo"));
			if (m == null) {
				reply.error(23, "未绑定该卡");
				return;
			}
			user.getAsJsonArray("members").remove(m);
		});
		// one member's trades in one account, newest first; rows also carry tradeTime, stanceNo
		s.calls.put("Trade.AccountChange", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			JsonObject m = memberById(user, req.get("memberID"));
			List<JsonObject> rows = new ArrayList<>();
			if (m != null) {
				for (JsonElement t : m.getAsJsonArray("trades")) {
					JsonObject row = t.getAsJsonObject().deepCopy();
					if (req.get("actType").isEmpty()
							|| KkyhServer.idOf(row.get("actType").getAsString()).equals(req.get("actType"))) {
						row.addProperty("tradeTime", row.get("time").getAsString());
						row.addProperty("stanceNo", row.get("stance").getAsString());
						rows.add(0, row);
					}
				}
			}
			reply.rows(req, rows);
		});
		// one trade (with its card's cop, cardNo, mobile) or one order, by its number
		s.calls.put("Trade.Detail", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			String stance = req.get("stanceNo");
			for (JsonObject m : members(user)) {
				for (JsonElement t : m.getAsJsonArray("trades")) {
					if (t.getAsJsonObject().get("stance").getAsString().equals(stance)) {
						reply.put("", t);
						reply.put("cop", m.get("cop").getAsString());
						reply.put("cardNo", m.get("cardNo").getAsString());
						reply.put("mobile", m.get("mobile").getAsString());
						return;
					}
				}
			}
			for (JsonObject o : list(user, "orders")) {
				if (o.get("stance").getAsString().equals(stance)) {
					reply.put("", o);
					return;
				}
			}
			reply.error(24, "没有该交易");
		});
		s.calls.put("Trade.Logistics.Req", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user != null) {
				reply.rows(req, list(user, "orders"));
			}
		});
		// the user's coupons of cardCop: used=1 the used ones; activated=1 the unused ones, with
		// endDate=now only those not yet expired
		s.calls.put("Coupon.Req", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject c : list(user, "coupons")) {
				boolean used = "1".equals(c.get("used").getAsString());
				if ((req.get("cardCop").isEmpty() || KkyhServer.idOf(c.get("cop").getAsString()).equals(req.get("cardCop")))
						&& (!"1".equals(req.get("used")) || used)
						&& (!"1".equals(req.get("activated")) || !used)
						&& (used || !"now".equals(req.get("endDate")) || c.get("expiry").getAsString().compareTo(now) > 0)) {
					rows.add(c);
				}
			}
			reply.rows(req, rows);
		});
	}

	/**
	 * Takes amount off the member's account of the given type (PT_ACT or SV_ACT, or its id) and
	 * records the trade; false, and nothing changed, when the balance is too low.
	 */
	static boolean debit(JsonObject member, String actType, double amount, String company, String remark) {
		boolean sv = KkyhServer.idOf(SV_ACT).equals(KkyhServer.idOf(actType));
		String field = sv ? "svBal" : "ptBal";
		double balance = member.get(field).getAsDouble();
		if (balance < amount) {
			return false;
		}
		if (sv) {
			member.addProperty(field, Math.round((balance - amount) * 100) / 100.0);
		} else {
			member.addProperty(field, Math.round(balance - amount));
		}
		String volume = sv ? String.valueOf(amount) : String.valueOf(Math.round(amount));
		addTrade(member, sv ? SV_ACT : PT_ACT, sv ? "3-储值消费" : "2-积分兑换", "-" + volume, company, "",
				String.valueOf(amount), sv ? "0" : volume, "", remark);
		return true;
	}

	/** Records a trade of the member's, numbered on from its last one, and returns it. */
	static JsonObject addTrade(JsonObject member, String actType, String tradeType, String volume, String company,
			String terminal, String amount, String points, String enjoy, String remark) {
		JsonArray trades = member.getAsJsonArray("trades");
		JsonObject t = new JsonObject();
		t.addProperty("id", String.valueOf(trades.size() + 1));
		t.addProperty("stance", "S" + member.get("id").getAsString() + String.format("%04d", trades.size() + 1));
		t.addProperty("actType", actType);
		t.addProperty("tradeType", tradeType);
		t.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		t.addProperty("volume", volume);
		t.addProperty("company", company);
		t.addProperty("terminal", terminal);
		t.addProperty("opt", "");
		t.addProperty("posStance", "");
		t.addProperty("tradeAmount", amount);
		t.addProperty("tradePoints", points);
		t.addProperty("tradeCash", "0");
		t.addProperty("enjoy", enjoy);
		t.addProperty("remark", remark);
		trades.add(t);
		return t;
	}

	/** The user's member card at copNo registered by phone, or null. */
	static JsonObject mobileMember(JsonObject user, String copNo) {
		for (JsonObject m : members(user)) {
			if (copNo(m).equals(copNo) && !m.get("mobile").getAsString().isEmpty()) {
				return m;
			}
		}
		return null;
	}

	static JsonObject memberById(JsonObject user, String memberID) {
		for (JsonObject m : members(user)) {
			if (m.get("id").getAsString().equals(memberID)) {
				return m;
			}
		}
		return null;
	}

	static List<JsonObject> members(JsonObject user) {
		return list(user, "members");
	}

	private static JsonObject memberByCard(JsonObject user, String cardNo) {
		for (JsonObject m : members(user)) {
			if (!cardNo.isEmpty() && m.get("cardNo").getAsString().equals(cardNo)) {
				return m;
			}
		}
		return null;
	}

	private static JsonObject newMember(JsonObject cop, String id, String mobile, String cardNo, long ptBal, double svBal) {
		JsonObject m = new JsonObject();
		m.addProperty("id", id);
		m.addProperty("cop", cop.get("name").getAsString());
		m.addProperty("mobile", mobile);
		m.addProperty("cardNo", cardNo);
		m.addProperty("pin", "");
		m.addProperty("ptAct", PT_ACT);
		m.addProperty("svAct", SV_ACT);
		m.addProperty("ptBal", ptBal);
		m.addProperty("svBal", svBal);
		m.add("trades", new JsonArray());
		return m;
	}

	/** A member card as a reply row: its fields without the trades, and its company's images. */
	private static JsonObject memberRow(KkyhServer s, JsonObject m) {
		JsonObject row = m.deepCopy();
		row.remove("trades");
		JsonObject cop = StoreCalls.company(s, copNo(m));
		for (String image : new String[] {"copImage1", "copImage2"}) {
			if (cop != null && cop.has(image)) {
				row.addProperty(image, cop.get(image).getAsString());
			}
		}
		return row;
	}

	/** The user named by userName, userID (uid) or mobile, else the signed-in user. */
	private static JsonObject findUser(KkyhServer s, KkyhServer.Request req) {
		for (JsonObject user : s.users.values()) {
			String phone = user.get("phone").getAsString();
			if (phone.equals(req.get("userName"))
					|| (user.has("uid") && user.get("uid").getAsString().equals(req.get("userID")))
					|| (req.get("userName").isEmpty() && req.get("userID").isEmpty() && phone.equals(req.get("mobile")))) {
				return user;
			}
		}
		return req.user();
	}

	private static String copNo(JsonObject member) {
		return KkyhServer.idOf(member.get("cop").getAsString());
	}

	private static List<JsonObject> list(JsonObject user, String field) {
		List<JsonObject> list = new ArrayList<>();
		if (user.has(field)) {
			for (JsonElement e : user.getAsJsonArray(field)) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	private static void add(JsonObject user, String field, JsonObject item) {
		if (!user.has(field)) {
			user.add(field, new JsonArray());
		}
		user.getAsJsonArray(field).add(item);
	}
}
