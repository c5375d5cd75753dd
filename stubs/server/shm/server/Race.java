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
		s.on("shm.competition.navigation", c -> ok("获取成功").put("data", part(s, c, "navigation")));
		s.on("shm.competition.storageCar", c -> ok("获取成功").put("data", part(s, c, "storageCar")));
		s.on("shm.competition.packagePoint", c -> ok("获取成功").put("data", part(s, c, "packagePoint")));
		s.on("shm.competition.routeMap", c -> ok("获取成功").put("data", obj("routeMap", part(s, c, "routeMap"),
				"pois", part(s, c, "pois"), "competitionDate", part(s, c, "competitionDate"))));
		s.on("shm.competition.realtimeTrack", c -> ok("获取成功").put("realtimeTrack_href", part(s, c, "realtimeTrack_href")));
	}

	/** A part of the race named by competitionCode (the text before any "&" flags), for a member. */
	static Object part(MarathonServer s, Call c, String key) throws JSONException {
		c.member();
		JSONObject race = s.world().getJSONObject("races").optJSONObject(c.need("competitionCode"));
		if (race == null) {
			throw bad("赛事不存在");
		}
		return s.expand(race.get(key));
	}
}
