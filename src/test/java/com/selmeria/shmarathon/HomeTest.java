/*
 * Gives the home-area tests one setup step, configure, which copies the configuration's page
 * addresses from the server's world into the app's settings.
 */
package com.selmeria.shmarathon;

import com.selmeria.shmarathon.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/** The home area's tests: they store the configuration's pages as the start does. */
public abstract class HomeTest extends AppTest {

	protected void configure() throws JSONException {
		JSONObject config = server.world().getJSONObject("configuration");
		JSONObject urls = config.getJSONObject("urls");
		// The configuration's values are paths, so each is joined to the test server's base URL.
		// wonderfulRecommendedUrl sits on the configuration itself; the others sit under its urls
		// object.
		Tools.setWonderfulRecommendedUrl(app, server.baseUrl() + config.getString("wonderfulRecommendedUrl"));
		Tools.setThirdPartyBindingUrl(app, server.baseUrl() + urls.getString("thirdpartyBindingUrlNike"));
		Tools.setCompRegistrationUrl(app, server.baseUrl() + urls.getString("myCompRegistrationUrl"));
		Tools.setScoreUrl(app, server.baseUrl() + urls.getString("myScoreUrl"));
		Tools.setPhotoUrl(app, server.baseUrl() + urls.getString("myPhotoUrl"));
		Tools.setCertificateUrl(app, server.baseUrl() + urls.getString("myCertificateUrl"));
	}
}
