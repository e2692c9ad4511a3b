package kkyhserver;

import com.google.gson.JsonObject;

import java.util.UUID;

/** Server stand-in: signing in and out (see KkyhServer). */
class AccountCalls {

	static void register(KkyhServer s) {
		// optNo with optPass (the password) or refreshToken (from an earlier sign-in)
		KkyhServer.Call signIn = (req, reply) -> {
			JsonObject user = s.users.get(req.get("optNo"));
			boolean byPassword = req.vars.containsKey("optPass");
			String given = byPassword ? req.get("optPass") : req.get("refreshToken");
			String expected = user == null ? null : user.get(byPassword ? "password" : "refreshToken").getAsString();
			if (user == null || !given.equals(expected)) {
				if (byPassword) {
					reply.error(3, "用户名或密码错误");
				} else {
					reply.error(7, "登录已过期, 请重新登录");
				}
				return;
			}
			boolean already = req.get("optNo").equals(req.session.get("phone").getAsString());
			String token = "rt-" + UUID.randomUUID();
			user.addProperty("refreshToken", token);
			req.session.addProperty("phone", req.get("optNo"));
			reply.put("userName", req.get("optNo"));
			reply.put("refreshToken", token);
			if (already) {
				reply.error(501, "已经登录");
			}
		};
		s.calls.put("Common.SignIn", signIn);
		s.calls.put("Distro.HT.CommonSignIn", signIn);
		s.calls.put("Common.SignOut", (req, reply) -> {
			if (req.user() == null) {
				reply.error(501, "已经退出");
			}
			req.session.addProperty("phone", "");
		});
	}
}
