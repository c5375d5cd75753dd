/*
 * Exercises AsyncHttpRequest against a JDK HttpServer started once per class on a free loopback
 * port. Each test sets status and reply before sending; the server's handler, on its own thread,
 * stores the raw request body and answers with those two. Replies that reach the success Handler
 * land in got on the main looper, while refusals and failures show up as an AlertDialog, and
 * alertOrReply waits for whichever comes first.
 */
package com.selmeria.shmarathon.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.selmeria.shmarathon.AppTest;
import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.TestActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The POST helper against a plain local server that keeps the body it gets and answers with a set status and reply. */
public class AsyncHttpRequestTest extends AppTest {
	private static HttpServer http;
	/**
	 * Volatile because the server thread writes body and reads status and reply while the test
	 * thread does the opposite.
	 */
	private static volatile String body;
	private static volatile int status;
	private static volatile String reply;
	private final Activity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
	/** The replies the success handler got. */
	private final List<String> got = new ArrayList<String>();
	/**
	 * Runs on the main looper; String.valueOf turns a null obj into "null" rather than failing.
	 */
	private final Handler success = new Handler(Looper.getMainLooper(), m -> got.add(String.valueOf(m.obj)));

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, read back through url(); a backlog of 0 takes
		// the system default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			try (Scanner in = new Scanner(ex.getRequestBody(), "UTF-8")) {
				// The \A delimiter makes the whole body one token; an empty body gives "".
				body = in.useDelimiter("\\A").hasNext() ? in.next() : "";
			}
			byte[] out = reply.getBytes("UTF-8");
			ex.sendResponseHeaders(status, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		http.start();
	}

	@AfterClass
	public static void stop() {
		http.stop(0);
	}

	private static String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private static HashMap<String, Object> form(String value) {
		HashMap<String, Object> form = new HashMap<String, Object>();
		form.put("detail", value);
		return form;
	}

	/** Waits for the success handler or an alert, and answers the alert's message, or null. */
	private CharSequence alertOrReply() {
		waitFor(() -> !got.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage();
	}

	@Test
	public void formValuesArriveAsTyped() throws Exception {
		status = 200;
		reply = "{\"successful\":true}";
		new AsyncHttpRequest().AsyncGetRequest(screen, "", url(), form("1+1 = 2 & 100%"), success);
		waitFor(() -> !got.isEmpty());
		assertEquals(reply, got.get(0));
		// The body is "detail=" plus the URL-encoded value; decoding it back to the exact text
		// shows that +, &, = and % were escaped and did not split or alter the form.
		assertEquals("1+1 = 2 & 100%", URLDecoder.decode(body.substring("detail=".length()), "UTF-8"));
	}

	@Test
	public void aRefusalWithStatus400ShowsItsDescriptionInsteadOfPassingAsAReply() {
		status = 400;
		reply = "{\"successful\":false,\"errorCode\":\"40011\",\"errorDesc\":\"令牌无效或已过期\"}";
		new AsyncHttpRequest().AsyncGetRequest(screen, "", url(), form("x"), success);
		// A 400 status with errorDesc is shown as an alert and never reaches the success handler.
		assertEquals("令牌无效或已过期", alertOrReply());
		assertTrue(got.isEmpty());
	}

	@Test
	public void aRequestThatFailsReachesNoSuccessHandler() throws Exception {
		int closed;
		// Binding port 0 and closing the socket at once yields a port on which nothing listens, so
		// the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		new AsyncHttpRequest().AsyncRequest(screen, "", "{}", "http://127.0.0.1:" + closed + "/", success);
		// A connection failure shows the network_fail string in an alert.
		assertEquals(app.getString(R.string.network_fail), alertOrReply());
		assertTrue(got.isEmpty());
	}
}
