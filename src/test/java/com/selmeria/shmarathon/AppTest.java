package com.selmeria.shmarathon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shm.server.MarathonServer;

/**
 * Base of the tests that talk to the server: starts the server replacement once (Robolectric reuses the
 * sandbox, and with it this class, for every test class of the same configuration) and points the app at
 * it before any app class loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static MarathonServer server;

	static {
		server = MarathonServer.shared();
		System.setProperty("shm.server", server.clientUrl());
	}

	/** Lets the main looper run, with short sleeps, until the condition holds; fails after 10 s. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
