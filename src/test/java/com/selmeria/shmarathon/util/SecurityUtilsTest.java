/*
 * Pins SecurityUtils' password rule, 8 to 16 characters of at least three kinds, and its test for
 * three neighbouring keys of one keyboard row.
 */
package com.selmeria.shmarathon.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityUtilsTest {

	@Test
	public void passwordNeeds8To16CharactersOfThreeKinds() {
		assertTrue(SecurityUtils.checkPassword("Ab1xYz9k"));
		assertTrue(SecurityUtils.checkPassword("ab1#xyz9kmnp7rs%"));
		assertTrue(SecurityUtils.checkPassword("AB#CD!E1"));
		assertFalse(SecurityUtils.checkPassword("Ab1xYz9"));
		assertFalse(SecurityUtils.checkPassword("Ab8kKh3zkca5pbvk3"));
		assertFalse(SecurityUtils.checkPassword("abcd1234"));
		assertFalse(SecurityUtils.checkPassword("ABCD#$%^"));
	}

	@Test
	public void threeNeighbouringKeysOfARowAreARun() {
		// Shifted symbols count as their digit keys (!@# as 123), case is ignored (Asd), and a run
		// may go right to left (321, ewq).
		for (String run : new String[] { "x123y", "qwe", "Asd8", "9!@#", "zx321", "jkl;", "ewq", "m,." }) {
			assertTrue(run, SecurityUtils.isKeyBoardContinuousChar(run));
		}
		// Alphabetical order (abc), a column (1qa) and two keys (qw) are no runs.
		for (String none : new String[] { "abc", "135", "1qa", "qw", "p[0", "Ab1xYz9k", "" }) {
			assertFalse(none, SecurityUtils.isKeyBoardContinuousChar(none));
		}
	}
}
