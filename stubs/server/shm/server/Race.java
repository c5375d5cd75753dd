// Part of the marathon server's stand-in (see MarathonServer): the race services of a competition from the
// world file (navigation rows, storage car, package points, route map with points of interest, live tracking).
package shm.server;

import static shm.server.MarathonServer.bad;
import static shm.server.MarathonServer.obj;
import static shm.server.MarathonServer.ok;

import org.json.JSONException;
import org.json.JSONObject;

import shm.server.MarathonServer.Call;

final class Race {
	static void register(final MarathonServer s) {
		s.on("shm.competition.navigation", c -> ok("获取成功").put("data", race(s, c).get("navigation")));
		s.on("shm.competition.storageCar", c -> ok("获取成功").put("data", race(s, c).get("storageCar")));
		s.on("shm.competition.packagePoint", c -> ok("获取成功").put("data", race(s, c).get("packagePoint")));
		s.on("shm.competition.routeMap", c -> {
			JSONObject race = race(s, c);
			return ok("获取成功").put("data", obj("routeMap", race.get("routeMap"), "pois", race.get("pois"),
					"competitionDate", race.get("competitionDate")));
		});
		s.on("shm.competition.realtimeTrack", c -> ok("获取成功").put("realtimeTrack_href", race(s, c).get("realtimeTrack_href")));
	}

	/** The race named by competitionCode (the text before any "&" flags), its addresses made absolute, for a member. */
	static JSONObject race(MarathonServer s, Call c) throws JSONException {
		c.member();
		JSONObject race = s.world().getJSONObject("races").optJSONObject(c.need("competitionCode"));
		if (race == null) {
			throw bad("赛事不存在");
		}
		return (JSONObject) s.expand(race);
	}
}
