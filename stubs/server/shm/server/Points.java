// Part of the marathon server's stand-in (see MarathonServer): the daily check-in, points and their history,
// applications for points of other races, and the running rankings of bound running accounts.
package shm.server;

import static shm.server.MarathonServer.bad;
import static shm.server.MarathonServer.find;
import static shm.server.MarathonServer.obj;
import static shm.server.MarathonServer.ok;
import static shm.server.MarathonServer.today;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import shm.server.MarathonServer.Fail;

final class Points {
	static void register(final MarathonServer s) {
		s.on("shm.member.daily.checkin", c -> {
			JSONObject m = c.member();
			String today = today("yyyy-MM-dd");
			if (today.equals(m.optString("checkin"))) {
				throw new Fail("40013", "您已签到");
			}
			int points = s.world().getInt("checkinPoints");
			m.put("checkin", today);
			m.getJSONArray("points").put(obj("title", "每日签到", "points", points, "date", today));
			return ok("签到成功，积分+" + points);
		});
		// the history, newest first, a page of pageSize rows; pageIndex counts from 1
		s.on("shm.member.points.page", c -> {
			JSONArray history = c.member().getJSONArray("points");
			int index = c.num("pageIndex");
			int size = c.num("pageSize");
			if (index < 1 || size < 1) {
				throw bad("请求参数错误：分页参数无效");
			}
			int total = 0;
			int thisYear = 0;
			JSONArray list = new JSONArray();
			for (int n = 0; n < history.length(); n++) {
				JSONObject row = history.getJSONObject(history.length() - 1 - n);
				total += row.getInt("points");
				thisYear += row.getString("date").startsWith(today("yyyy")) ? row.getInt("points") : 0;
				if (n >= (index - 1) * size && n < index * size) {
					list.put(row);
				}
			}
			return ok("获取成功").put("page", obj("points", total, "pointsThisYear", thisYear, "count", history.length(), "list", list));
		});
		// other races by the member's application: 0 not applied, 1 waiting, 2 finished
		s.on("shm.member.points.other.competition", c -> {
			JSONObject apps = c.member().getJSONObject("applications");
			int status = c.num("status");
			JSONArray races = s.world().getJSONArray("otherRaces");
			JSONArray data = new JSONArray();
			for (int i = 0; i < races.length(); i++) {
				JSONObject row = new JSONObject(races.getJSONObject(i).toString());
				JSONObject app = apps.optJSONObject(row.getString("otherCompetitionCode"));
				if (app != null) {
					for (Iterator<String> k = app.keys(); k.hasNext(); ) {
						String key = k.next();
						row.put(key, app.get(key));
					}
				}
				if (row.optInt("status", 0) == status) {
					data.put(row.put("status", status));
				}
			}
			return ok("获取成功").put("data", data);
		});
		s.on("shm.member.points.other.apply", c -> {
			JSONObject apps = c.member().getJSONObject("applications");
			String code = c.need("otherCompetitionCode");
			if (find(s.world().getJSONArray("otherRaces"), "otherCompetitionCode", code) == null) {
				throw bad("赛事不存在");
			}
			if (apps.has(code)) {
				throw new Fail("40015", "该赛事已提交过申请");
			}
			String score = c.need("score");
			if (!score.matches("\\d{2}:[0-5]\\d:[0-5]\\d")) {
				throw bad("成绩格式应为时:分:秒");
			}
			apps.put(code, obj("status", 1, "competitionNumber", c.need("competitionNumber"), "score", score));
			return ok("提交成功，请等待审核");
		});
		// runners of the world and members with a bound running account, by distance of the period
		s.on("shm.rank.thirdparty.nike", c -> {
			JSONObject me = c.member();
			int type = c.num("rankType");
			int start = c.num("rankStart");
			int end = c.num("rankEnd");
			if (type < 1 || type > 3 || start < 1 || end < start) {
				throw bad("请求参数错误：排行参数无效");
			}
			final String period = new String[] {"today", "week", "month"}[type - 1];
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray runners = s.world().getJSONArray("rankRunners");
			for (int i = 0; i < runners.length(); i++) {
				JSONObject r = runners.getJSONObject(i);
				rows.add(obj("avatorUrl", s.expand(r.getString("avator")), "nickname", r.getString("nickname"), "area", r.getString("area"),
						"gender", r.getInt("gender"), "total_length", r.getString(period), "member", ""));
			}
			JSONArray members = s.world().getJSONArray("members");
			for (int i = 0; i < members.length(); i++) {
				JSONObject m = members.getJSONObject(i);
				JSONObject run = s.world().getJSONObject("nikeAccounts").optJSONObject(m.optString("nike"));
				if (run != null) {
					JSONObject p = Accounts.profile(s, m);
					rows.add(obj("avatorUrl", p.getString("avator"), "nickname", MarathonServer.displayName(m), "area", p.getString("cityName"),
							"gender", p.getInt("gender"), "total_length", run.getString(period), "member", m.getString("id")));
				}
			}
			for (Iterator<JSONObject> i = rows.iterator(); i.hasNext(); ) {
				if (Double.parseDouble(i.next().optString("total_length")) <= 0) {
					i.remove();
				}
			}
			Collections.sort(rows, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(Double.parseDouble(b.optString("total_length")), Double.parseDouble(a.optString("total_length")));
				}
			});
			int myRank = 0;
			JSONArray list = new JSONArray();
			for (int i = 0; i < rows.size(); i++) {
				JSONObject row = rows.get(i).put("rank", i + 1);
				if (row.remove("member").equals(me.getString("id"))) {
					myRank = i + 1;
				}
				if (i + 1 >= start && i + 1 <= end) {
					list.put(row);
				}
			}
			return ok("获取成功").put("data", obj("myRank", myRank, "list", list));
		});
	}
}
