package kkyhserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Server stand-in: the scanner's product codes (see KkyhServer). Seed "prodCodes": {prodNum,
 * copNo, prodName, tradePoints, extInfo}. Registering a code credits its points to the user's
 * card at its company (CardCalls' members; a card by phone is made when there is none) as a trade
 * that carries the prodNum, which is how a used code is known.
 */
class ScanCalls {

	static void register(KkyhServer s) {
		// (Common.Order) prodNum at copNo for userName, else the signed-in user
		s.calls.put("Distro.LTKJ.ProdReg", (req, reply) -> {
			JsonObject user = s.users.containsKey(req.get("userName")) ? s.users.get(req.get("userName"))
					: BaseCalls.signedIn(req, reply);
			if (user == null) {
				return;
			}
			JsonObject code = null;
			for (JsonObject c : s.list("prodCodes")) {
				if (c.get("prodNum").getAsString().equals(req.get("prodNum"))
						&& c.get("copNo").getAsString().equals(req.get("copNo"))) {
					code = c;
				}
			}
			if (code == null) {
				reply.error(165, "没有找到此产品码");
				return;
			}
			for (JsonObject other : s.users.values()) {
				for (JsonObject m : CardCalls.members(other)) {
					for (JsonElement t : m.getAsJsonArray("trades")) {
						if (req.get("prodNum").equals(DealsCalls.str(t.getAsJsonObject(), "prodNum"))) {
							reply.error(164, "此产品码已被使用");
							return;
						}
					}
				}
			}
			if (CardCalls.mobileMember(user, req.get("copNo")) == null) {
				s.calls.get("Trade.Register").handle(req, new KkyhServer.Reply());
			}
			JsonObject member = CardCalls.mobileMember(user, req.get("copNo"));
			long points = code.get("tradePoints").getAsLong();
			member.addProperty("ptBal", member.get("ptBal").getAsLong() + points);
			int n = member.getAsJsonArray("trades").size() + 1;
			JsonObject t = new JsonObject();
			t.addProperty("id", String.valueOf(n));
			t.addProperty("stance", "S" + member.get("id").getAsString() + String.format("%04d", n));
			t.addProperty("actType", CardCalls.PT_ACT);
			t.addProperty("tradeType", "1-扫码积分");
			t.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			t.addProperty("volume", String.valueOf(points));
			t.addProperty("company", member.get("cop").getAsString());
			t.addProperty("terminal", req.get("type"));
			t.addProperty("opt", "");
			t.addProperty("posStance", "");
			t.addProperty("tradeAmount", "0");
			t.addProperty("tradePoints", String.valueOf(points));
			t.addProperty("tradeCash", "0");
			t.addProperty("enjoy", code.get("prodName").getAsString());
			t.addProperty("remark", "");
			t.addProperty("prodNum", req.get("prodNum"));
			member.getAsJsonArray("trades").add(t);
			reply.put("mobile", user.get("phone").getAsString());
			reply.put("cop", member.get("cop").getAsString());
			reply.put("id", t.get("stance").getAsString());
			reply.put("prodName", code.get("prodName").getAsString());
			reply.put("tradePoints", points);
			reply.put("ptBalance", member.get("ptBal").getAsLong());
			reply.put("extInfo", code.get("extInfo").getAsString());
		});
	}
}
