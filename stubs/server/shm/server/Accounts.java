// Part of the marathon server's stand-in (see MarathonServer): registration, login and passwords, the
// profile with its avatar and completeness, the ID-card check, bindings of mobile and e-mail, the emergency
// contact and the running-account (Nike) binding page.
package shm.server;

import static shm.server.MarathonServer.bad;
import static shm.server.MarathonServer.esc;
import static shm.server.MarathonServer.find;
import static shm.server.MarathonServer.html;
import static shm.server.MarathonServer.obj;
import static shm.server.MarathonServer.ok;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import shm.server.MarathonServer.Call;
import shm.server.MarathonServer.Fail;

final class Accounts {
	static final String[] TEXTS = {"name", "wholeNamePin", "nickname", "idCard", "birth", "nationalityCode", "cityCode", "address",
			"firstFullDate", "fullGoodResult", "firstHalfDate", "halfGoodResult", "runningShoesBrand", "runningClothingBrand",
			"sportsWatchBrand", "sportsDrinkBrand", "runningApp"};
	static final String[] NUMBERS = {"gender", "idCardType", "physicalCondition", "yearsRunning", "weeklyRunningNumber",
			"monthlyRunningDistance", "education", "profession", "industry", "yearlySalaries", "blood", "startNumber"};
	/** Profile choices and the configuration list that holds their values. */
	static final String[][] CHOICES = {{"physicalCondition", "physicalCondition"}, {"yearsRunning", "yearsForRunning"},
			{"education", "education"}, {"profession", "profession"}, {"industry", "industry"}, {"yearlySalaries", "yearlySalaries"},
			{"blood", "blood"}};
	static final String[] URGENT = {"urgentName", "urgentRelation", "urgentMobile", "urgentPhone", "urgentAddress"};

	static void register(final MarathonServer s) {
		s.on("shm.member.registration.checkUniqueData", c -> {
			unused(s, c.need("dataType").equals("mobile"), c.need("dataValue"));
			return ok("可以注册");
		});
		s.on("shm.member.registration.generateCode", c -> {
			boolean mobile = c.byMobile();
			String to = unused(s, mobile, c.need(mobile ? "mobile" : "email"));
			s.send("register:" + to, to, 6);
			return ok(mobile ? "验证码已发送，请查收短信" : "激活码已发送，请查收邮件");
		});
		s.on("shm.member.registration.submit", c -> {
			boolean mobile = c.byMobile();
			String to = unused(s, mobile, c.need(mobile ? "mobile" : "email"));
			String password = c.need("password");
			s.check("register:" + to, c.need("registrationCode"), true);
			return join(s, mobile ? to : null, mobile ? null : to, password);
		});
		s.on("shm.member.registration.generateCodeImage", c -> picture(s, s.randomText(24)));
		s.on("shm.member.registration.regenerateCodeImage", c -> {
			String key = c.need("imageToken");
			if (!s.issued("picture:" + key)) {
				throw bad("请求参数错误：imageToken无效");
			}
			return picture(s, key);
		});
		s.on("shm.member.registration.submitByImageCode", c -> {
			String to = unused(s, true, c.need("mobile"));
			String password = c.need("password");
			s.check("picture:" + c.need("imageToken"), c.need("registrationCode"), true);
			return join(s, to, null, password);
		});
		s.on("shm.member.login", c -> {
			String user = c.need("username");
			String password = c.need("password");
			// a picture code is checked when the app sends one, and used up only by a login that passes
			String picture = "picture:" + c.opt("imageToken");
			boolean withPicture = !c.opt("imageToken").isEmpty() || !c.opt("registrationCode").isEmpty();
			if (withPicture) {
				s.check(picture, c.opt("registrationCode"), false);
			}
			JSONObject m = s.memberBy("mobile", user);
			if (m == null) {
				m = s.memberBy("email", user);
			}
			if (m == null || !m.getString("password").equalsIgnoreCase(password)) {
				throw new Fail("40001", "用户名或密码错误");
			}
			if (withPicture) {
				s.check(picture, c.opt("registrationCode"), true);
			}
			return ok("登录成功").put("token", s.issueToken(m));
		});
		s.on("shm.member.password.reset.generateCode", c -> {
			boolean mobile = c.byMobile();
			String to = address(mobile, c.need(mobile ? "mobile" : "email"));
			known(s, mobile, to);
			s.send("reset:" + to, to, 6);
			return ok(mobile ? "验证码已发送，请查收短信" : "验证码已发送，请查收邮件");
		});
		s.on("shm.member.password.reset.submitNewPassword", c -> {
			boolean mobile = c.byMobile();
			String to = c.need(mobile ? "mobile" : "email");
			JSONObject m = known(s, mobile, to);
			String password = c.need("newPassword");
			s.check("reset:" + to, c.need("resetCode"), true);
			m.put("password", password.toLowerCase());
			return ok("密码已重置，请用新密码登录");
		});
		s.on("shm.member.password.modify", c -> {
			JSONObject m = c.member();
			if (!m.getString("password").equalsIgnoreCase(c.need("originalPassword"))) {
				throw new Fail("40001", "原密码错误");
			}
			m.put("password", c.need("newPassword").toLowerCase());
			return ok("密码修改成功");
		});

		s.on("shm.member.profile.get", c -> ok("获取成功").put("data", profile(s, c.member())));
		s.on("shm.member.checkStatus", c -> ok("获取成功").put("memberInfoIsComplete", complete(s, c.member())));
		s.on("shm.member.profile.update2", c -> {
			JSONObject m = c.member();
			JSONObject changed = new JSONObject(m.toString());
			for (String k : TEXTS) {
				if (c.p.containsKey(k)) {
					changed.put(k, c.opt(k));
				}
			}
			for (String k : NUMBERS) {
				if (c.p.containsKey(k)) {
					changed.put(k, c.num(k));
				}
			}
			validate(s, changed);
			for (String k : TEXTS) {
				m.put(k, changed.optString(k));
			}
			for (String k : NUMBERS) {
				m.put(k, changed.optInt(k, -1));
			}
			return ok("保存成功").put("memberInfoIsComplete", complete(s, m));
		});
		s.on("shm.member.profile.updateAvator", c -> {
			JSONObject m = c.member();
			byte[] img;
			try {
				img = Base64.getMimeDecoder().decode(c.need("avatorBase64"));
			} catch (IllegalArgumentException e) {
				img = new byte[0];
			}
			if (img.length == 0 || ImageIO.read(new ByteArrayInputStream(img)) == null) {
				throw bad("头像不是图片");
			}
			String path = "/files/avatar-" + m.getString("id") + "-" + s.randomText(6) + (img[0] == (byte) 0x89 ? ".png" : ".jpg");
			s.files.put(path, img);
			m.put("avator", path);
			return ok("上传成功").put("avatorUrl", s.baseUrl() + path);
		});
		// only a number in the resident-ID form is checked by its rules; other documents' numbers pass
		s.on("shm.member.checkIdCard", c -> {
			String id = c.need("idCard").toUpperCase();
			String problem = id.matches(RESIDENT_ID) ? idCardProblem(id) : null;
			if (problem != null) {
				throw bad(problem);
			}
			return ok("证件号码有效");
		});

		// binding with proof: a code to the bound address, then a code to the new one
		s.on("shm.member.profile.binding.original.generateCode", c -> {
			JSONObject m = c.member();
			boolean mobile = c.byMobile();
			String to = c.need(mobile ? "mobile" : "email");
			if (!to.equalsIgnoreCase(m.optString(mobile ? "mobile" : "email"))) {
				throw new Fail("40015", mobile ? "该手机号不是账号绑定的手机号" : "该邮箱不是账号绑定的邮箱");
			}
			s.send("original:" + m.getString("id") + ":" + mobile, to, 6);
			return ok("验证码已发送");
		});
		s.on("shm.member.profile.binding.original.verify", c -> {
			JSONObject m = c.member();
			s.check("original:" + m.getString("id") + ":" + c.byMobile(), c.need("verificationCode"), true);
			m.put("verificationToken", s.randomText(24));
			return ok("验证成功").put("memberVerificationToken", m.getString("verificationToken"));
		});
		s.on("shm.member.profile.binding.new.generateCode", c -> {
			JSONObject m = c.member();
			if (!m.has("verificationToken") || !m.getString("verificationToken").equals(c.opt("memberVerificationToken"))) {
				throw new Fail("40015", "请先验证原手机或邮箱");
			}
			boolean mobile = c.byMobile();
			String to = unused(s, mobile, c.need(mobile ? "mobile" : "email"));
			s.send("new:" + m.getString("id") + ":" + to, to, 6);
			return ok("验证码已发送");
		});
		for (final boolean mobile : new boolean[] {true, false}) {
			final String field = mobile ? "mobile" : "email";
			s.on(mobile ? "shm.member.profile.binding.bindMobile" : "shm.member.profile.binding.bindEmail", c -> {
				JSONObject m = c.member();
				String to = unused(s, mobile, c.need(field));
				s.check("new:" + m.getString("id") + ":" + to, c.need("verificationCode"), true);
				m.put(field, to);
				m.remove("verificationToken");
				return ok("绑定成功");
			});
			// binding without codes: type 1 adds an address, type 2 replaces the one named as old
			final String cap = mobile ? "Mobile" : "Email";
			s.on("shm.member.profile.binding.bind" + cap + "NoAuth", c -> {
				JSONObject m = c.member();
				boolean add = c.num("type") == 1;
				if (add ? !m.optString(field).isEmpty() : !c.need("old" + cap).equalsIgnoreCase(m.optString(field))) {
					throw new Fail("40015", add ? (mobile ? "账号已绑定手机号" : "账号已绑定邮箱") : (mobile ? "原手机号不正确" : "原邮箱不正确"));
				}
				m.put(field, unused(s, mobile, c.need("new" + cap)));
				return ok("绑定成功");
			});
		}

		s.on("shm.member.profile.applicantMandatoryInfo.get", c -> {
			JSONObject m = c.member();
			JSONObject data = new JSONObject();
			for (String k : URGENT) {
				data.put(k, m.optString(k));
			}
			return ok("获取成功").put("data", data);
		});
		s.on("shm.member.profile.applicantMandatoryInfo.update", c -> {
			JSONObject m = c.member();
			for (String k : URGENT) {
				if (!k.equals("urgentPhone")) {
					c.need(k);
				}
			}
			if (!c.opt("urgentMobile").matches("1\\d{10}")) {
				throw bad("紧急联系人手机号格式不正确");
			}
			for (String k : URGENT) {
				m.put(k, c.opt(k));
			}
			return ok("保存成功");
		});

		s.on("shm.member.profile.thirdpartyAccounts.bindingStatus.nike", c ->
				ok("获取成功").put("data", obj("nikeIsBinded", !c.member().optString("nike").isEmpty())));
		s.path("/pages/nike-binding.html", c -> nikePage(s, c));
	}

	static JSONObject join(MarathonServer s, String mobile, String email, String password) throws JSONException {
		return ok("注册成功").put("token", s.issueToken(s.newMember(mobile, email, password)));
	}

	static JSONObject picture(MarathonServer s, String key) throws Exception {
		return ok("获取成功").put("data", obj("imageToken", key, "registrationCodeImage", s.pictureCode(key)));
	}

	static String address(boolean mobile, String value) {
		if (!value.matches(mobile ? "1\\d{10}" : "[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw bad(mobile ? "手机号格式不正确" : "邮箱格式不正确");
		}
		return value;
	}

	/** A well-formed address that no member holds yet (40003 otherwise). */
	static String unused(MarathonServer s, boolean mobile, String value) throws JSONException {
		if (s.memberBy(mobile ? "mobile" : "email", address(mobile, value)) != null) {
			throw new Fail("40003", "该手机号或邮箱已注册");
		}
		return value;
	}

	static JSONObject known(MarathonServer s, boolean mobile, String value) throws JSONException {
		JSONObject m = s.memberBy(mobile ? "mobile" : "email", value);
		if (m == null) {
			throw new Fail("40012", "用户不存在");
		}
		return m;
	}

	/** The profile as the app reads it; names of the chosen city and nationality come from the world. */
	static JSONObject profile(MarathonServer s, JSONObject m) throws JSONException {
		JSONObject d = new JSONObject();
		for (String k : TEXTS) {
			d.put(k, m.optString(k));
		}
		for (String k : NUMBERS) {
			d.put(k, m.optInt(k, -1));
		}
		d.put("mobile", m.optString("mobile"));
		d.put("email", m.optString("email"));
		d.put("avator", m.optString("avator").isEmpty() ? "" : s.baseUrl() + m.optString("avator"));
		JSONObject city = find(s.world().getJSONArray("cities"), "cityCode", m.optString("cityCode"));
		d.put("cityName", city == null ? "" : city.getString("name"));
		d.put("areaFullName", city == null ? "" : city.getString("areaFullName"));
		JSONObject nation = find(s.world().getJSONArray("nationalities"), "nationalityCode", m.optString("nationalityCode"));
		d.put("nationalityName", nation == null ? "" : nation.getString("name"));
		d.put("memberInfoIsComplete", String.valueOf(complete(s, m)));
		return d;
	}

	/** Complete when every field the world lists as required is set. */
	static boolean complete(MarathonServer s, JSONObject m) throws JSONException {
		for (int i = 0; i < s.world().getJSONArray("requiredProfileFields").length(); i++) {
			String v = m.optString(s.world().getJSONArray("requiredProfileFields").getString(i));
			if (v.isEmpty() || v.equals("-1")) {
				return false;
			}
		}
		return true;
	}

	static void validate(MarathonServer s, JSONObject p) throws JSONException {
		JSONObject config = s.world().getJSONObject("configuration");
		for (String[] choice : CHOICES) {
			int v = p.optInt(choice[0], -1);
			if (v != -1 && find(config.getJSONArray(choice[1]), "value", String.valueOf(v)) == null) {
				throw bad("请求参数错误：" + choice[0] + "取值无效");
			}
		}
		int gender = p.optInt("gender", -1);
		int idType = p.optInt("idCardType", -1);
		if (gender != -1 && gender != 1 && gender != 2 || idType != -1 && (idType < 1 || idType > 5)) {
			throw bad("请求参数错误：性别或证件类型无效");
		}
		if (idType == 1 && !p.optString("idCard").isEmpty() && idCardProblem(p.optString("idCard")) != null) {
			throw bad(idCardProblem(p.optString("idCard")));
		}
		for (String k : new String[] {"birth", "firstFullDate", "firstHalfDate"}) {
			if (!p.optString(k).isEmpty() && !pastDate(p.optString(k))) {
				throw bad("请求参数错误：" + k + "不是有效日期");
			}
		}
		for (String k : new String[] {"fullGoodResult", "halfGoodResult"}) {
			if (!p.optString(k).matches("(\\d{1,2}:\\d{1,2}:\\d{1,2})?")) {
				throw bad("请求参数错误：" + k + "应为时:分:秒");
			}
		}
		if (!p.optString("cityCode").isEmpty() && find(s.world().getJSONArray("cities"), "cityCode", p.optString("cityCode")) == null
				|| !p.optString("nationalityCode").isEmpty()
				&& find(s.world().getJSONArray("nationalities"), "nationalityCode", p.optString("nationalityCode")) == null) {
			throw bad("请求参数错误：城市或国籍代码无效");
		}
	}

	/** A real day written yyyyMMdd, from 1900 to today. */
	static boolean pastDate(String yyyyMMdd) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setLenient(false);
		try {
			Date d = f.parse(yyyyMMdd);
			return yyyyMMdd.length() == 8 && !d.after(new Date()) && yyyyMMdd.compareTo("19000101") >= 0;
		} catch (ParseException e) {
			return false;
		}
	}

	/** The form of a mainland resident ID number: 15 digits, or 17 digits and a digit or X. */
	static final String RESIDENT_ID = "\\d{17}[\\dX]|\\d{15}";

	/** Why a mainland resident ID number is not valid (form, region, birth date, check digit), or null. */
	static String idCardProblem(String id) {
		id = id.toUpperCase();
		if (!id.matches(RESIDENT_ID)) {
			return "身份证号码应为18位（或15位）数字";
		}
		if (!"11 12 13 14 15 21 22 23 31 32 33 34 35 36 37 41 42 43 44 45 46 50 51 52 53 54 61 62 63 64 65 71 81 82".contains(id.substring(0, 2))) {
			return "身份证号码的地区码无效";
		}
		if (!pastDate(id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14))) {
			return "身份证号码中的出生日期无效";
		}
		if (id.length() == 18) {
			int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (id.charAt(i) - '0') * weights[i];
			}
			if ("10X98765432".charAt(sum % 11) != id.charAt(17)) {
				return "身份证号码校验位错误";
			}
		}
		return null;
	}

	/** The running-account binding page, opened with the member's token; a known account name binds it. */
	static String nikePage(MarathonServer s, Call c) throws JSONException {
		JSONObject m = c.memberOrNull();
		if (m == null) {
			return html("数据关联", "<p>请先登录</p>");
		}
		String account = c.opt("account");
		String note = "";
		if (!account.isEmpty()) {
			if (s.world().getJSONObject("nikeAccounts").has(account)) {
				m.put("nike", account);
			} else {
				note = "<p>账号不存在</p>";
			}
		}
		if (!m.optString("nike").isEmpty()) {
			return html("数据关联", "<p>已关联跑步账号：" + esc(m.getString("nike")) + "</p>");
		}
		return html("数据关联", note + "<form method=\"get\"><input type=\"hidden\" name=\"token\" value=\"" + esc(c.opt("token"))
				+ "\"><p>跑步账号 <input name=\"account\"></p><p><input type=\"submit\" value=\"关联\"></p></form>");
	}
}
