/*
 * Checks a mainland ID number step by step and returns the first failure's message: length, digits
 * (X only as the 18th character), a real birth date within range, then for 18-character numbers
 * the check character from the weighted sum.
 */
package com.selmeria.shmarathon.personal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 身份证号码校验
 */
public class IDCard {
	private static final int[] WEIGHT = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK = "10X98765432";

	/**
	 * 校验中国大陆身份证号码（15位或18位）：格式、出生日期、校验位。通过时返回"YES"，否则返回原因。
	 */
	public static String IDCardValidate(String idNo) {
		// A null idNo throws NullPointerException here; upper-casing lets a lower-case x pass as
		// X.
		String no = idNo.trim().toUpperCase();
		if (no.length() != 15 && no.length() != 18) {
			return "身份证号码长度应该为15位或18位";
		}
		String body = no.length() == 18 ? no.substring(0, 17) : no;
		if (!body.matches("\\d+") || (no.length() == 18 && !no.substring(17).matches("[0-9X]"))) {
			return "身份证号码除18位的最后一位可为X外，都应为数字";
		}
		// A 15-character number carries only a two-digit year, which is read as 19xx.
		String birth = no.length() == 18 ? no.substring(6, 14) : "19" + no.substring(6, 12);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		try {
			Date date = format.parse(birth);
			if (date.after(new Date()) || date.before(format.parse("19000101"))) {
				return "身份证号码中的出生日期不在有效范围内";
			}
		} catch (ParseException e) {
			return "身份证号码中的出生日期无效";
		}
		if (no.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (no.charAt(i) - '0') * WEIGHT[i];
			}
			// The remainder indexes CHECK, so a remainder of 2, for example, requires the last
			// character to be X.
			if (CHECK.charAt(sum % 11) != no.charAt(17)) {
				return "身份证号码校验位错误，不是合法的身份证号码";
			}
		}
		return "YES";
	}
}
