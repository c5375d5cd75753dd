// Part of the marathon server's stand-in (see MarathonServer): the app's version and configuration, home
// banners and grid, news pages, cities and nationalities, suggestions and the policy page.
package shm.server;

import static shm.server.MarathonServer.esc;
import static shm.server.MarathonServer.html;
import static shm.server.MarathonServer.obj;
import static shm.server.MarathonServer.ok;
import static shm.server.MarathonServer.today;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

final class Home {
	static void register(final MarathonServer s) {
		s.on("shm.common.appLatestVersion", c -> ok("获取成功").put("data", s.expand(s.world().get("version"))));
		s.on("shm.common.appConfiguration", c -> ((JSONObject) s.expand(s.world().get("configuration")))
				.put("successful", true).put("msg", "获取成功"));
		s.on("shm.common.appBanners", c -> ok("获取成功").put("data", s.expand(s.world().get("banners"))));
		s.on("shm.common.cityList", c -> {
			c.member();
			JSONArray cities = s.world().getJSONArray("cities");
			Map<String, JSONArray> byLetter = new TreeMap<String, JSONArray>();
			JSONArray hot = new JSONArray();
			for (int i = 0; i < cities.length(); i++) {
				JSONObject city = cities.getJSONObject(i);
				JSONObject row = obj("name", city.getString("name"), "cityCode", city.getString("cityCode"));
				if (city.optBoolean("hot")) {
					hot.put(row);
				}
				if (!byLetter.containsKey(city.getString("alpha"))) {
					byLetter.put(city.getString("alpha"), new JSONArray());
				}
				byLetter.get(city.getString("alpha")).put(row);
			}
			JSONArray index = new JSONArray();
			for (Map.Entry<String, JSONArray> e : byLetter.entrySet()) {
				index.put(obj("cityFirstAlphabet", e.getKey(), "cities", e.getValue()));
			}
			return ok("获取成功").put("data", obj("cityIndex", index, "hotCities", hot));
		});
		s.on("shm.common.nationalityList", c -> ok("获取成功").put("data", s.world().getJSONArray("nationalities")));
		s.on("shm.suggestion.submit", c -> {
			JSONObject m = c.memberOrNull();
			JSONObject row = obj("detail", c.need("detail"), "date", today("yyyy-MM-dd HH:mm:ss"));
			if (m != null) {
				row.put("member", m.getString("id"));
			} else {
				row.put("name", c.need("name")).put(c.opt("email").isEmpty() ? "mobile" : "email",
						c.need(c.opt("email").isEmpty() ? "mobile" : "email"));
			}
			s.world().getJSONArray("suggestions").put(row);
			return ok("感谢您的宝贵意见！");
		});
		s.on("shm.mobile.policyandterms.list", c -> s.page("/pages/policy.html", c));
		s.path("/news/", c -> news(s, c.path.substring("/news/".length())));
	}

	/**
	 * A news source as pages ("name" the first, "name_1" the next, ...) of newsPageSize rows with the
	 * total count, or one article ("name/3.html").
	 */
	static Object news(MarathonServer s, String name) throws JSONException {
		JSONObject news = s.world().getJSONObject("news");
		int slash = name.indexOf('/');
		if (slash > 0) {
			JSONArray rows = news.optJSONArray(name.substring(0, slash));
			String n = name.substring(slash + 1).replace(".html", "");
			JSONObject row = rows == null || !n.matches("\\d+") ? null : rows.optJSONObject(Integer.parseInt(n));
			return row == null ? null : html(row.getString("title"), "<p>" + esc(row.getString("date")) + "</p><p>"
					+ esc(row.getString("digest")) + "</p>");
		}
		int page = 0;
		int mark = name.lastIndexOf('_');
		if (mark > 0 && name.substring(mark + 1).matches("\\d+")) {
			page = Integer.parseInt(name.substring(mark + 1));
			name = name.substring(0, mark);
		}
		JSONArray rows = news.optJSONArray(name);
		if (rows == null) {
			return null;
		}
		int size = s.world().getInt("newsPageSize");
		JSONArray list = new JSONArray();
		for (int i = page * size; i < rows.length() && i < (page + 1) * size; i++) {
			list.put(((JSONObject) s.expand(rows.getJSONObject(i))).put("detailUrl", s.baseUrl() + "/news/" + name + "/" + i + ".html"));
		}
		return ok("获取成功").put("page", obj("count", rows.length(), "list", list));
	}
}
