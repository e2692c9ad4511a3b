package kkyhserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Server stand-in: accounts (see KkyhServer). Signing in and out, SMS tokens, creating users,
 * password reset, profile, delivery addresses, regions, and third-party sign-in and bindings. The
 * third-party sign-in page is a service that isn't here: the code its page hands back names the
 * user's account at that service.
 */
public class AccountCalls {
	/** The last SMS sent to each phone: its token (the phone's inbox, which tests read). */
	public static final Map<String, String> sms = new HashMap<>();
	/** SMS tokens by reqKey: phone and token. */
	private static final Map<String, JsonObject> smsTokens = new HashMap<>();
	/** Third-party sign-in keys (addrKey / rand / exRand): vendor, and openid once bound. */
	private static final Map<String, JsonObject> rands = new HashMap<>();
	private static final Random random = new Random();

	/** Whether verifyCode is the SMS token sent to this phone under reqKey (used up then); else replies 12. */
	private static boolean smsChecked(KkyhServer.Request req, String phone, KkyhServer.Reply reply) {
		JsonObject token = smsTokens.get(req.get("reqKey"));
		if (token == null || !token.get("phone").getAsString().equals(phone)
				|| !token.get("token").getAsString().equals(req.get("verifyCode"))) {
			reply.error(12, "验证码错误");
			return false;
		}
		smsTokens.remove(req.get("reqKey"));
		return true;
	}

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
			startSession(req, reply, user);
		};
		s.calls.put("Common.SignIn", signIn);
		// with exRand: the third-party account bound to that key; code 5 when no user has it yet
		s.calls.put("Distro.HT.CommonSignIn", (req, reply) -> {
			if (!req.vars.containsKey("exRand")) {
				signIn.handle(req, reply);
				return;
			}
			JsonObject key = rands.get(req.get("exRand"));
			if (key == null || !key.has("openid")) {
				reply.error(6, "授权已失效, 请重新登录");
				return;
			}
			JsonObject user = snsOwner(s, key.get("vendor").getAsString(), key.get("openid").getAsString());
			if (user == null) {
				reply.error(5, "第一次登录, 请完善账号信息");
				return;
			}
			startSession(req, reply, user);
		});
		s.calls.put("Common.SignOut", (req, reply) -> {
			if (req.user() == null) {
				reply.error(501, "已经退出");
			}
			req.session.addProperty("phone", "");
		});

		// (System.Order) the users with this mobile
		s.calls.put("CardUser.ReqWithMobile", (req, reply) -> {
			List<JsonObject> rows = new ArrayList<>();
			JsonObject user = s.users.get(req.get("mobile"));
			if (user != null) {
				JsonObject row = new JsonObject();
				row.addProperty("userName", req.get("mobile"));
				row.addProperty("uid", uid(user));
				rows.add(row);
			}
			reply.rows(req, rows);
		});
		s.calls.put("Common.SMSToken", (req, reply) -> {
			if (!req.get("masterNo").matches("[0-9]{11}")) {
				reply.error(10, "手机号不正确");
				return;
			}
			JsonObject token = new JsonObject();
			token.addProperty("phone", req.get("masterNo"));
			token.addProperty("token", String.format("%06d", random.nextInt(1000000)));
			String reqKey = UUID.randomUUID().toString();
			smsTokens.put(reqKey, token);
			sms.put(req.get("masterNo"), token.get("token").getAsString());
			reply.put("reqKey", reqKey);
		});
		// mode "mobile": checked against the SMS token; mode "sns": tied to a bound third-party key
		s.calls.put("CardUser.Create", (req, reply) -> {
			String phone = req.get("userName");
			if (!phone.matches("[0-9]{11}") || req.get("pwd").isEmpty()) {
				reply.error(10, "手机号或密码不正确");
				return;
			}
			if (s.users.containsKey(phone)) {
				reply.error(11, "该手机号已注册");
				return;
			}
			JsonObject sns = null;
			if ("sns".equals(req.get("mode"))) {
				JsonObject key = rands.get(req.get("exRand"));
				if (key == null || !key.has("openid")) {
					reply.error(6, "授权已失效, 请重新登录");
					return;
				}
				sns = new JsonObject();
				sns.addProperty("id", "1");
				sns.addProperty("vendor", key.get("vendor").getAsString());
				sns.addProperty("openid", key.get("openid").getAsString());
			} else {
				if (!smsChecked(req, phone, reply)) {
					return;
				}
			}
			JsonObject user = new JsonObject();
			user.addProperty("phone", phone);
			user.addProperty("password", req.get("pwd"));
			user.addProperty("refreshToken", "");
			user.addProperty("nick", "");
			user.addProperty("email", "");
			user.addProperty("birthday", "");
			user.add("favorites", new JsonArray());
			user.addProperty("uid", String.valueOf(1000 + s.users.size() + 1));
			user.add("addresses", new JsonArray());
			user.add("sns", new JsonArray());
			if (sns != null) {
				user.getAsJsonArray("sns").add(sns);
			}
			s.users.put(phone, user);
			reply.put("uid", uid(user));
		});
		// (Common.Order) a new password, with the SMS code; the refresh token of the old one stops working
		s.calls.put("CardUser.PinReset", (req, reply) -> {
			JsonObject user = s.users.get(req.get("userName"));
			if (user == null) {
				reply.error(13, "用户不存在");
			} else if (!smsChecked(req, req.get("userName"), reply)) {
				return;
			} else if (!req.get("newPin").matches("[0-9]{6,8}")) {
				reply.error(10, "密码为6-8位数字");
			} else {
				user.addProperty("password", req.get("newPin"));
				user.addProperty("refreshToken", "");
			}
		});

		s.calls.put("CardUser.Get", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user != null) {
				reply.put("userName", user.get("phone").getAsString());
				reply.put("uid", uid(user));
				for (String f : new String[] {"nick", "email", "birthday"}) {
					reply.put(f, user.has(f) ? user.get(f).getAsString() : "");
				}
			}
		});
		s.calls.put("CardUser.SetInfo", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user != null) {
				for (String f : new String[] {"nick", "email", "birthday"}) {
					user.addProperty(f, req.get(f));
				}
			}
		});

		// the regions under parentID (a region's regionID, else its id); the countries without one
		s.calls.put("Common.RegionReq", (req, reply) -> {
			List<JsonObject> rows = new ArrayList<>();
			JsonObject root = new JsonObject();
			root.add("children", s.seed.getAsJsonArray("regions"));
			JsonObject parent = req.get("parentID").isEmpty() ? root : findRegion(root, req.get("parentID"), true);
			if (parent != null) {
				for (JsonElement child : BaseCalls.children(parent)) {
					JsonObject row = new JsonObject();
					row.addProperty("id", BaseCalls.id(child));
					row.addProperty("name", BaseCalls.id(child) + "-" + BaseCalls.name(child));
					rows.add(row);
				}
			}
			reply.rows(req, rows);
		});
		s.calls.put("CardUser.ReqAddress", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user != null) {
				List<JsonObject> rows = new ArrayList<>();
				for (JsonElement a : list(user, "addresses")) {
					JsonObject row = a.getAsJsonObject().deepCopy();
					String[] path = districtPath(s, row.get("districtNo").getAsString());
					row.addProperty("province", path[0]);
					row.addProperty("city", path[1]);
					row.addProperty("area", path[2]);
					rows.add(row);
				}
				reply.rows(req, rows);
			}
		});
		s.calls.put("CardUser.AddAddress", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user != null && checkAddress(s, req, reply)) {
				JsonArray addresses = list(user, "addresses");
				int id = 0;
				for (JsonElement a : addresses) {
					id = Math.max(id, Integer.parseInt(a.getAsJsonObject().get("id").getAsString()));
				}
				JsonObject address = new JsonObject();
				address.addProperty("id", String.valueOf(id + 1));
				fillAddress(req, address);
				addresses.add(address);
				reply.put("id", id + 1);
			}
		});
		s.calls.put("CardUser.SetAddress", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user != null && checkAddress(s, req, reply)) {
				for (JsonElement a : list(user, "addresses")) {
					if (a.getAsJsonObject().get("id").getAsString().equals(req.get("addressID"))) {
						fillAddress(req, a.getAsJsonObject());
						return;
					}
				}
				reply.error(14, "地址不存在");
			}
		});

		// third-party sign-in: a key for the sign-in page, then the page's code bound to it
		String[][] vendors = {{"QQ", "qq"}, {"Sina", "sina"}, {"Tencent", "tencent"}, {"RenRen", "renren"}};
		for (String[] v : vendors) {
			s.calls.put("Resource." + v[0] + ".LoginAddr", (req, reply) -> {
				String key = UUID.randomUUID().toString().replace("-", "");
				JsonObject rand = new JsonObject();
				rand.addProperty("vendor", v[1]);
				rands.put(key, rand);
				reply.put("addrKey", key);
			});
			// signed in: binds the account to the signed-in user as well
			s.calls.put("Resource." + v[0] + ".BindTokenClient", (req, reply) -> {
				JsonObject rand = rands.get(req.get("rand"));
				if (rand == null || !rand.get("vendor").getAsString().equals(v[1]) || req.get("code").isEmpty()) {
					reply.error(6, "授权失败");
					return;
				}
				JsonObject user = req.user();
				JsonObject owner = snsOwner(s, v[1], req.get("code"));
				if (user != null && owner != null && owner != user) {
					reply.error(15, "该账号已绑定其他用户");
					return;
				}
				rand.addProperty("openid", req.get("code"));
				if (user != null && owner == null) {
					JsonArray sns = list(user, "sns");
					int id = 0;
					for (int i = sns.size() - 1; i >= 0; i--) {
						JsonObject b = sns.get(i).getAsJsonObject();
						id = Math.max(id, Integer.parseInt(b.get("id").getAsString()));
						if (b.get("vendor").getAsString().equals(v[1])) {
							sns.remove(i);
						}
					}
					JsonObject b = new JsonObject();
					b.addProperty("id", String.valueOf(id + 1));
					b.addProperty("vendor", v[1]);
					b.addProperty("openid", req.get("code"));
					sns.add(b);
				}
			});
		}
		s.calls.put("CardUser.SNS.ReqToken", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user != null) {
				List<JsonObject> rows = new ArrayList<>();
				for (JsonElement b : list(user, "sns")) {
					JsonObject row = new JsonObject();
					row.addProperty("id", b.getAsJsonObject().get("id").getAsString());
					row.addProperty("vendor", b.getAsJsonObject().get("vendor").getAsString());
					rows.add(row);
				}
				reply.rows(req, rows);
			}
		});
		s.calls.put("CardUser.SNS.UnbindToken", (req, reply) -> {
			JsonObject user = BaseCalls.signedIn(req, reply);
			if (user != null) {
				JsonArray sns = list(user, "sns");
				for (int i = 0; i < sns.size(); i++) {
					if (sns.get(i).getAsJsonObject().get("id").getAsString().equals(req.get("id"))) {
						sns.remove(i);
						return;
					}
				}
				reply.error(14, "未绑定");
			}
		});
	}

	/** Signs the session in as user with a new refresh token; 501 when it already was. */
	private static void startSession(KkyhServer.Request req, KkyhServer.Reply reply, JsonObject user) {
		String phone = user.get("phone").getAsString();
		boolean already = phone.equals(req.session.get("phone").getAsString());
		String token = "rt-" + UUID.randomUUID();
		user.addProperty("refreshToken", token);
		req.session.addProperty("phone", phone);
		reply.put("userName", phone);
		reply.put("refreshToken", token);
		if (already) {
			reply.error(501, "已经登录");
		}
	}

	private static String uid(JsonObject user) {
		return user.has("uid") ? user.get("uid").getAsString() : user.get("phone").getAsString();
	}

	/** The user's array field, made when missing. */
	private static JsonArray list(JsonObject user, String field) {
		if (!user.has(field)) {
			user.add(field, new JsonArray());
		}
		return user.getAsJsonArray(field);
	}

	private static JsonObject snsOwner(KkyhServer s, String vendor, String openid) {
		for (JsonObject user : s.users.values()) {
			for (JsonElement b : list(user, "sns")) {
				if (b.getAsJsonObject().get("vendor").getAsString().equals(vendor)
						&& b.getAsJsonObject().get("openid").getAsString().equals(openid)) {
					return user;
				}
			}
		}
		return null;
	}

	/** The region of this id (or regionID) under parent, depth first. */
	private static JsonObject findRegion(JsonObject parent, String id, boolean byRegionID) {
		String own = byRegionID && parent.has("regionID") ? parent.get("regionID").getAsString()
				: parent.has("id") ? parent.get("id").getAsString() : null;
		if (id.equals(own)) {
			return parent;
		}
		for (JsonElement child : BaseCalls.children(parent)) {
			JsonObject found = findRegion(child.getAsJsonObject(), id, byRegionID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** "<id>-<name>" of the province, city and district above a district's id; "" when unknown. */
	private static String[] districtPath(KkyhServer s, String districtNo) {
		for (JsonElement country : s.seed.getAsJsonArray("regions")) {
			for (JsonElement province : BaseCalls.children(country)) {
				for (JsonElement city : BaseCalls.children(province)) {
					for (JsonElement district : BaseCalls.children(city)) {
						if (BaseCalls.id(district).equals(districtNo)) {
							return new String[] {idName(province), idName(city), idName(district)};
						}
					}
				}
			}
		}
		return new String[] {"", "", ""};
	}

	private static String idName(JsonElement region) {
		return BaseCalls.id(region) + "-" + BaseCalls.name(region);
	}

	private static boolean checkAddress(KkyhServer s, KkyhServer.Request req, KkyhServer.Reply reply) {
		if (districtPath(s, req.get("districtNo"))[2].isEmpty()) {
			reply.error(16, "请选择地区");
			return false;
		}
		if (req.get("reciever").isEmpty() || req.get("mobile").isEmpty() || req.get("address").isEmpty()) {
			reply.error(17, "地址信息不完整");
			return false;
		}
		return true;
	}

	private static void fillAddress(KkyhServer.Request req, JsonObject address) {
		for (String f : new String[] {"districtNo", "reciever", "mobile", "address", "postcode"}) {
			address.addProperty(f, req.get(f));
		}
	}
}
