/*
 * Two independent checks on a password, a kinds-and-length test and a keyboard-run test, which
 * callers combine.
 */
package com.selmeria.shmarathon.util;

/**
 * The password rules the registration and password screens print: 8 to 16 characters, three of
 * the four kinds upper case, lower case, digit and symbol, and no run of 3 keys in keyboard order.
 */
public class SecurityUtils {

	// The keyboard's rows, unshifted and shifted; a key keeps its row and column in both.
	private static final String[] ROWS = { "`1234567890-=", "qwertyuiop[]\\", "asdfghjkl;'", "zxcvbnm,./",
			"~!@#$%^&*()_+", "QWERTYUIOP{}|", "ASDFGHJKL:\"", "ZXCVBNM<>?" };

	/** True when the password has 8 to 16 characters of at least three of the four kinds. */
	public static boolean checkPassword(String password) {
		// A null password throws NullPointerException.
		if (password.length() < 8 || password.length() > 16) {
			return false;
		}
		boolean upper = false, lower = false, digit = false, symbol = false;
		for (char c : password.toCharArray()) {
			if (c >= 'A' && c <= 'Z') {
				upper = true;
			} else if (c >= 'a' && c <= 'z') {
				lower = true;
			} else if (c >= '0' && c <= '9') {
				digit = true;
			} else {
				symbol = true;
			}
		}
		return (upper ? 1 : 0) + (lower ? 1 : 0) + (digit ? 1 : 0) + (symbol ? 1 : 0) >= 3;
	}

	/**
	 * True when three characters in a row are neighbouring keys of one keyboard row, read either
	 * way ("123", "qwe", "Asd", "!@#", "321", "ewq"). Alphabetical runs such as "abc" are not keyboard order.
	 */
	public static boolean isKeyBoardContinuousChar(String password) {
		for (int i = 2; i < password.length(); i++) {
			int a = key(password.charAt(i - 2)), b = key(password.charAt(i - 1)), c = key(password.charAt(i));
			// For "qwe", the keys are 100, 101 and 102, with steps 1 and 1, so it matches. "qwq"
			// gives steps 1 and -1 and does not match.
			if (a >= 0 && Math.abs(b - a) == 1 && c - b == b - a) {
				return true;
			}
		}
		return false;
	}

	// Row * 100 + column of the key that types c, or -1000 for a character off the keyboard.
	private static int key(char c) {
		for (int row = 0; row < ROWS.length; row++) {
			int column = ROWS[row].indexOf(c);
			if (column >= 0) {
				// The row % 4 folds shifted rows onto unshifted ones. Times 100 keeps keys in
				// different rows at least 88 apart, so a difference of 1 always means neighbours
				// in one row.
				return row % 4 * 100 + column;
			}
		}
		return -1000;
	}
}
