package kkyhserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
			JsonObject t = CardCalls.addTrade(member, CardCalls.PT_ACT, "1-扫码积分", String.valueOf(points),
					member.get("cop").getAsString(), req.get("type"), "0", String.valueOf(points),
					code.get("prodName").getAsString(), "");
			t.addProperty("prodNum", req.get("prodNum"));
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
