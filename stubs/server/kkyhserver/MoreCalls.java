package kkyhserver;

import com.google.gson.JsonObject;

/**
 * Server stand-in: the share reward (see KkyhServer). Each claim is counted per user and channel
 * (user field "shareRewards": channel to count); total is that count with this claim.
 * Distro.HT.TradeAccumulate names its channel; Common.Order Trade.Accumulate has none, and counts
 * under its remark, which names the channel it was shared to.
 */
class MoreCalls {

	static void register(KkyhServer s) {
		s.calls.put("Distro.HT.TradeAccumulate", (req, reply) -> {
			if (req.get("channel").isEmpty()) {
				reply.error(4, "缺少分享渠道");
				return;
			}
			accumulate(s, req, reply, req.get("channel"));
		});
		s.calls.put("Trade.Accumulate", (req, reply) -> accumulate(s, req, reply, req.get("remark")));
	}

	private static void accumulate(KkyhServer s, KkyhServer.Request req, KkyhServer.Reply reply, String channel) {
		JsonObject user = s.users.get(req.get("userName"));
		if (user == null) {
			reply.error(3, "用户不存在");
			return;
		}
		if (!user.has("shareRewards")) {
			user.add("shareRewards", new JsonObject());
		}
		JsonObject rewards = user.getAsJsonObject("shareRewards");
		int total = rewards.has(channel) ? rewards.get(channel).getAsInt() + 1 : 1;
		rewards.addProperty(channel, total);
		reply.put("total", total);
	}
}
