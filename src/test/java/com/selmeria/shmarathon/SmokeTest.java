package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertEquals("城市马拉松", a.getString(R.string.app_name));
	}
}
